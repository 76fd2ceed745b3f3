package org.c.ide;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ActionMenuView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here, with Robolectric as its Android host: creates App, launches the manifest's
 * launcher activity through its MAIN/LAUNCHER intent, opens the optional file through ACTION_VIEW,
 * carries out the optional user actions, saves target/start.png and prints the texts on screen.
 * Activities that the app starts are launched, singleTop ones get onNewIntent, results go back.
 *
 * Actions (system property start.do, separated by ";;"): tap:TEXT, longtap:TEXT, tapat:X,Y,
 * type:TEXT, key:KEYCODE_NAME, menu:TITLE, drawer, back, recreate, wait:MILLIS, shot:FILE, print.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	/** The running activities, the top one last, with whom each expects a result from. */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void start() throws Exception
	{
		String arg = System.getProperty("start.file", "");
		String actions = System.getProperty("start.do", "");
		File file = new File(arg).getAbsoluteFile();
		if (!arg.isEmpty() && file.isDirectory())
			directory(file);
		launch();
		if (!arg.isEmpty() && file.isDirectory())
			openDrawer();
		else if (!arg.isEmpty())
		{
			view(file);
		}
		settle(1000);
		for (String action : actions.split(";;"))
			if (!action.trim().isEmpty())
				run(action.trim());
		shot("target/start.png");
		print();
	}

	/** Launches the manifest's launcher activity as Android does. */
	public Activity launch() throws Exception
	{
		// The app's native libraries are the ones the build makes in target/native.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		ReleaseServer.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		ActivityInfo info = found.get(0).activityInfo;
		main.setClassName(info.packageName, info.name);
		push(main);
		settle(500);
		return top();
	}

	/** Opens the file through the ACTION_VIEW intent the file browser sends. */
	public void view(File file) throws Exception
	{
		Activity top = top();
		top.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), top, top.getClass()));
		settle(1000);
	}

	/** The drawer will show this folder, as when it was the last one browsed. */
	public static void directory(File dir)
	{
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("project", dir.getPath()).commit();
	}

	public Activity top()
	{
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent) throws ClassNotFoundException
	{
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.add(Robolectric.buildActivity(cls, intent).setup().visible());
	}

	/**
	 * Runs the main looper, with its clock going on as real time does, and the app's own threads
	 * until nothing has happened for a while.
	 */
	public void settle(long quietMillis) throws Exception
	{
		long quietSince = SystemClock.uptimeMillis();
		long end = System.currentTimeMillis() + 60000;
		long quietReal = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietReal < quietMillis && System.currentTimeMillis() < end)
		{
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | route();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (busy)
				quietReal = System.currentTimeMillis();
			Thread.sleep(20);
		}
	}

	/** Delivers what the activities started and finished; true when something moved. */
	private boolean route() throws Exception
	{
		boolean moved = false;
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing() && i > 0)
			{
				ShadowActivity finished = shadowOf(controller.get());
				controller.pause().stop().destroy();
				stack.remove(i);
				Activity below = stack.get(i - 1).get();
				shadowOf(below).receiveResult(controller.getIntent(), finished.getResultCode(), finished.getResultIntent());
				stack.get(i - 1).resume();
				moved = true;
			}
		}
		Intent next = shadowOf(top()).getNextStartedActivity();
		if (next == null)
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
			return moved;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		if (next.getComponent() == null || pm.resolveActivity(next, 0) == null)
		{
			ResolveInfo resolved = pm.resolveActivity(next, 0);
			if (resolved == null)
			{
				System.out.println("(no app here handles " + next + ")");
				return true;
			}
			next.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
		}
		ActivityInfo info = pm.getActivityInfo(next.getComponent(), 0);
		if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top().getClass().getName().equals(info.name))
			stack.get(stack.size() - 1).newIntent(next);
		else
			push(next);
		return true;
	}

	public void run(String action) throws Exception
	{
		System.out.println("> " + action);
		int colon = action.indexOf(':');
		String verb = colon < 0 ? action : action.substring(0, colon);
		String arg = colon < 0 ? "" : action.substring(colon + 1);
		switch (verb)
		{
			case "tap":
				click(find(arg), false);
				break;
			case "longtap":
				click(find(arg), true);
				break;
			case "tapat":
				String[] xy = arg.split(",");
				tapAt(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			case "type":
				type(arg);
				break;
			case "key":
				key(KeyEvent.keyCodeFromString(arg));
				break;
			case "menu":
				menu(arg);
				break;
			case "drawer":
				openDrawer();
				break;
			case "back":
				// the back key goes to the newest window, as on a device
				List<View> roots = windows();
				View newest = roots.get(roots.size() - 1);
				newest.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				newest.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "recreate":
				// the top activity anew from its saved state, as after a configuration change
				stack.get(stack.size() - 1).recreate();
				break;
			case "wait":
				settle(Long.parseLong(arg));
				break;
			case "shot":
				shot(arg);
				break;
			case "print":
				print();
				break;
			default:
				throw new IllegalArgumentException(action);
		}
		settle(700);
	}

	public void openDrawer()
	{
		View drawer = top().findViewById(R.id.drawer);
		if (drawer instanceof DrawerLayout)
			((DrawerLayout) drawer).openDrawer(Gravity.START, false);
	}

	/**
	 * The windows on screen as they lie: the activities' first, then the others in the order
	 * they appeared, the newest last.
	 */
	public List<View> windows()
	{
		List<View> roots = new ArrayList<>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames())
		{
			View root = global.getRootView(name);
			if (root != null && root.isShown())
				roots.add(root);
		}
		roots.sort(java.util.Comparator.comparing(root -> !(root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams)
				|| ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type != android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
		return roots;
	}

	/**
	 * The shown view whose text is the given one, or else holds it; newest window first. TEXT@ID
	 * looks only inside the view with that id name, e.g. a.c@list.
	 */
	public View find(String text)
	{
		List<View> roots = windows();
		int at = text.lastIndexOf('@');
		if (at > 0)
		{
			int id = top().getResources().getIdentifier(text.substring(at + 1), "id", top().getPackageName());
			roots.clear();
			roots.add(top().findViewById(id));
			text = text.substring(0, at);
		}
		for (boolean exact : new boolean[]{true, false})
			for (int i = roots.size() - 1; i >= 0; i--)
			{
				View found = find(roots.get(i), text, exact);
				if (found != null)
					return found;
			}
		// Not on screen: a shown list is scrolled through, as a finger would, until its row shows.
		for (int i = roots.size() - 1; i >= 0; i--)
			for (android.widget.AbsListView list : lists(roots.get(i), new ArrayList<>()))
				for (int position = 0; position < list.getCount(); position += Math.max(1, list.getChildCount() - 1))
				{
					list.setSelection(position);
					shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
					for (boolean exact : new boolean[]{true, false})
					{
						View found = find(list, text, exact);
						if (found != null)
							return found;
					}
				}
		throw new AssertionError("nothing on screen says " + text);
	}

	private static List<android.widget.AbsListView> lists(View view, List<android.widget.AbsListView> found)
	{
		if (view.isShown() && view instanceof android.widget.AbsListView)
			found.add((android.widget.AbsListView) view);
		else if (view.isShown() && view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				lists(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	private View find(View view, String text, boolean exact)
	{
		if (!view.isShown())
			return null;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null)
					return found;
			}
		CharSequence said = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (view instanceof TextView && said.length() == 0)
			said = ((TextView) view).getHint();
		if (said == null)
			return null;
		return (exact ? said.toString().equals(text) : said.toString().contains(text)) ? view : null;
	}

	private void click(View view, boolean longPress)
	{
		// A row of a list is clicked through its list, as a finger on it would.
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent())
		{
			// A spinner opens its choices, as a finger on it does.
			if (child.getParent() instanceof android.widget.Spinner && !longPress)
			{
				((View) child.getParent()).performClick();
				return;
			}
			if (child.getParent() instanceof AdapterView)
			{
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				if (longPress && list instanceof android.widget.AbsListView
						&& ((android.widget.AbsListView) list).getChoiceMode() == android.widget.AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
					((android.widget.AbsListView) list).setItemChecked(position, true);
				else if (longPress)
					child.performLongClick();
				else
					list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// A finger on a field focuses it.
		if (view.isFocusableInTouchMode())
			view.requestFocus();
		for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null)
			if (longPress ? target.isLongClickable() : target.isClickable())
			{
				if (longPress)
					target.performLongClick();
				else
					target.performClick();
				return;
			}
		if (longPress)
			view.performLongClick();
		else
			view.performClick();
	}

	/** A finger down and up at a point of the newest window, in its pixels. */
	public void tapAt(float x, float y)
	{
		List<View> roots = windows();
		View root = roots.get(roots.size() - 1);
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Types into the focused view through its input connection, as the keyboard does. */
	public void type(String text)
	{
		View focused = focused();
		InputConnection connection = focused.onCreateInputConnection(new EditorInfo());
		connection.commitText(text.replace("\\n", "\n"), 1);
	}

	public void key(int keyCode)
	{
		View focused = focused();
		focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** The focused view the keyboard serves: a text editor, newest window first. */
	private View focused()
	{
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			View focused = roots.get(i).findFocus();
			if (focused != null && focused.onCheckIsTextEditor())
				return focused;
		}
		throw new AssertionError("no text editor has the focus");
	}

	/**
	 * Selects a menu item by title: the menus on screen first, newest window first (toolbars,
	 * action modes, action bars, with their overflow), then the options menu.
	 */
	public void menu(String title)
	{
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			Menu menu = menuWith(roots.get(i), title);
			if (menu != null)
			{
				menu.performIdentifierAction(find(menu, title).getItemId(), 0);
				return;
			}
		}
		Menu options = shadowOf(top()).getOptionsMenu();
		if (options == null)
		{
			top().openOptionsMenu();
			options = shadowOf(top()).getOptionsMenu();
		}
		for (int i = 0; options != null && i < options.size(); i++)
			if (title.contentEquals(options.getItem(i).getTitle()))
			{
				top().onOptionsItemSelected(options.getItem(i));
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	private static MenuItem find(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		return null;
	}

	private Menu menuWith(View view, String title)
	{
		if (view instanceof ActionMenuView && find(((ActionMenuView) view).getMenu(), title) != null)
			return ((ActionMenuView) view).getMenu();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Menu menu = menuWith(((ViewGroup) view).getChildAt(i), title);
				if (menu != null)
					return menu;
			}
		return null;
	}

	/** Draws the windows on screen, each at its place, into a PNG. */
	public void shot(String path) throws Exception
	{
		List<View> roots = windows();
		View main = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, main.getWidth()), Math.max(1, main.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : roots)
		{
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screen saved to " + path + ")");
	}

	/** The toasts printed so far. */
	private int toastsPrinted;

	/** Prints the texts on screen, window by window, and the toasts shown since the last print. */
	public void print()
	{
		List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsPrinted < toasts.size(); toastsPrinted++)
			System.out.println("--- Toast\n" + org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"));
		for (View root : windows())
		{
			System.out.println("--- " + root.getClass().getSimpleName() + " " + root.getWidth() + "x" + root.getHeight());
			print(root, "");
		}
	}

	private void print(View view, String indent)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		else if (view instanceof org.caltevan.edit.callback.EditorView)
			System.out.println(indent + "[editor]\n" + ((org.caltevan.edit.callback.EditorView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof AdapterView ? "  " : ""));
	}
}
