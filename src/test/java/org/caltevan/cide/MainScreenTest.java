/*
 * Robolectric tests of the main screen and its compile-output and recent-items screens, driven
 * through Start, which launches the app and runs scripted steps such as taps. browse builds a
 * small temporary project and opens the drawer on it, and rows reads the drawer list back as file
 * names, so most tests assert on that listing. The last two tests build their activities directly.
 * The refresh and swipe tests reach private listener fields of support-library widgets by
 * reflection, so they can fire a refresh or a swipe as a gesture would.
 */
package org.caltevan.cide;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.c.ide.CompileOutput;
import org.c.ide.R;
import org.c.ide.RecentActivity;
import org.c.ide.Start;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the list with id list in the top activity; each item is cast to File, so a non-File
	 * item fails with ClassCastException.
	 */
	private List<String> rows(Start app)
	{
		ListView list = (ListView) app.top().findViewById(R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((File) list.getItemAtPosition(i)).getName());
		return names;
	}

	private Start browse() throws Exception
	{
		// The project holds one folder, two files and a dot file, so the expected listing can show
		// folders before files and '.hidden' left out.
		File dir = tmp.newFolder("proj");
		new File(dir, "sub").mkdir();
		new File(dir, "b.c").createNewFile();
		new File(dir, "a.txt").createNewFile();
		new File(dir, ".hidden").createNewFile();
		Start app = new Start();
		// The directory is set on Start before launch, so the first listing is of this project.
		Start.directory(dir);
		app.launch();
		app.openDrawer();
		app.settle(300);
		return app;
	}

	@Test
	public void startShowsTheDrawerListingAndTheNewTab() throws Exception
	{
		Start app = browse();
		// '.cide' is listed though the test never creates it, '..' comes first, and sub precedes
		// the files.
		assertEquals("[.., .cide, sub, a.txt, b.c]", rows(app).toString());
		assertEquals("New", ((MainActivity) app.top()).tabs.getCurrentTag());
		app.find("New");
	}

	@Test
	public void tappingAFolderEntersItAndDotDotGoesBack() throws Exception
	{
		Start app = browse();
		// inner.c is created after the first listing, so it shows only if entering sub reads the
		// folder again.
		new File(tmp.getRoot(), "proj/sub/inner.c").createNewFile();
		app.run("tap:sub");
		assertEquals("[.., .cide, inner.c]", rows(app).toString());
		app.run("tap:..");
		assertTrue(rows(app).contains("sub"));
	}

	@Test
	public void pullToRefreshReloads() throws Exception
	{
		Start app = browse();
		new File(tmp.getRoot(), "proj/new.c").createNewFile();
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) app.top().findViewById(R.id.swipeRefreshLayout);
		// The refresh listener is read from the private mListener field by reflection and called
		// directly, as a pull gesture would call it.
		java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		app.settle(300);
		assertTrue(rows(app).contains("new.c"));
	}

	@Test
	public void tabsAreStillSavedAfterTheActivitySavedItsState() throws Exception
	{
		Start app = browse();
		// Saves the view hierarchy first, so the tab list written to shared preferences under
		// 'tabs' is checked after state has been saved; the stored string must hold a.txt's full
		// path.
		app.top().getWindow().saveHierarchyState();
		app.run("tap:a.txt");
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app.top())
				.getString("tabs", "").contains(new File(tmp.getRoot(), "proj/a.txt").getPath()));
	}

	@Test
	public void compileOutputShowsAndCopiesItsText() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompileOutput.class).putExtra("info", "a.c:1: error");
		CompileOutput output = Robolectric.buildActivity(CompileOutput.class, intent).setup().get();
		TextView text = (TextView) output.findViewById(R.id.compile_output);
		assertEquals("a.c:1: error", text.getText().toString());
		// A long click on the output is expected to put the same text on the system clipboard as
		// the first item of the primary clip.
		text.performLongClick();
		ClipboardManager clip = (ClipboardManager) output.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("a.c:1: error", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void recentActivityOpensAndItsRowsFollowTheButtonsAndASwipe() throws Exception
	{
		RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
		RecyclerView list = (RecyclerView) recent.findViewById(R.id.recent_list);
		assertEquals(100, list.getAdapter().getItemCount());
		recent.findViewById(R.id.button2).performClick();
		recent.findViewById(R.id.button).performClick();
		// ItemTouchHelper attaches itself as an item decoration, so decoration 0 is taken as the
		// helper, and its private callback is fetched to swipe row 0 to the right.
		java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
		// Rebinds the rows and lets the main looper run, so view holders for the first six
		// positions exist before their text is read.
		list.getAdapter().notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			shown.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(99, list.getAdapter().getItemCount());
		// After both clicks and the swipe, the count drops by one, from 100 to 99, with 'New item'
		// at position 3 and no 'Item 5' among the first six rows.
		assertEquals("[Item 1, Item 2, Item 3, New item, Item 4, Item 6]", shown.toString());
	}
}
