/*
 * Robolectric tests of CodeEditView with native graphics, so layout and drawing use real text
 * measurement. show puts a view into a fresh activity, runs layout and keeps its input connection
 * in ic. type then uses ic, so show must come before any typing. Tests feed text through the input
 * connection, key presses through dispatchKeyEvent and gestures as raw touch events. They then
 * check text, caret, selection, scroll, undo and formatting.
 */
package org.caltevan.cide.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.c.ide.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeEditViewTest
{
	private Activity activity;
	private InputConnection ic;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.AppTheme);
	}

	private <V extends CodeEditView> V show(V view)
	{
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		// The input connection is fetched after layout and stored for type; a later show replaces
		// it.
		ic = view.onCreateInputConnection(new EditorInfo());
		return view;
	}

	/** Types as an input method does, one character at a time. */
	private void type(String chars)
	{
		// Each character is committed on its own with the caret moved past it, mirroring
		// keystrokes rather than one paste.
		for (char c : chars.toCharArray())
			ic.commitText(String.valueOf(c), 1);
	}

	private static void key(View view, int code, int meta)
	{
		// Sends only a down event, with zero times and no repeat; meta adds modifiers such as Alt.
		view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
	}

	private static void settle(long millis) throws InterruptedException
	{
		// Idles the main looper every 20 ms of real time, so results that other threads post back
		// get run before the test reads them.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typingEnterKeepsIndentUndoAndRedo() throws Exception
	{
		CodeEditView view = show(new CodeEditView(activity));
		view.setFont(4);
		view.setFont(5);
		type("  int a");
		// The pause before Enter keeps the earlier typing apart from the edits that follow; one
		// undo is expected to take away the newline, its indent and 'b' together.
		Thread.sleep(800);
		key(view, KeyEvent.KEYCODE_ENTER, 0);
		type("b");
		assertEquals("  int a\n  b", view.getText().toString());
		// Drawing into a 360x640 bitmap between the edits and the undo runs the draw path on the
		// edited text.
		view.draw(new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)));
		view.undo();
		assertEquals("  int a", view.getText().toString());
		view.redo();
		assertEquals("  int a\n  b", view.getText().toString());
		// Caret 11 is the full length: '  int a' is 7 characters, the newline is 1 and '  b' is 3.
		assertEquals(11, view.getCaretPosition());
	}

	@Test
	public void enterLeavesTheCaretAfterTheIndent()
	{
		CodeEditView view = show(new CodeEditView(activity));
		type("\tx");
		key(view, KeyEvent.KEYCODE_ENTER, 0);
		// '\tx', the newline and the copied tab give 1 + 1 + 1 + 1 = 4, the end of the new line's
		// indent.
		assertEquals(4, view.getCaretPosition());
	}

	@Test
	public void altEnterShowsTheMessageOfTheCaretsLine() throws Exception
	{
		CodeEditView view = show(new CodeEditView(activity));
		type("int a;\nint b\nint c;");
		view.addMessage(2, 6, "expected ';'");
		// Offset 12 is just after 'int b', since the first line and its newline take 7, so the
		// caret is on the second line, whose message the assert expects; the unchanged text shows
		// Alt+Enter inserts nothing.
		view.setSelection(12);
		key(view, KeyEvent.KEYCODE_ENTER, KeyEvent.META_ALT_ON);
		settle(300);
		assertEquals("int a;\nint b\nint c;", view.getText().toString());
		TextView shown = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
		assertEquals("expected ';'", shown.getText().toString());
	}

	@Test
	public void draggingTheCaretSelectsUpToTheFinger()
	{
		CodeEditView view = show(new CodeEditView(activity));
		type("int value;");
		view.setSelection(0);
		float y = view.getPaddingTop() + view.getLayout().getLineBaseline(0) - 2;
		float x0 = view.getPaddingLeft();
		float x5 = x0 + view.getLayout().getPrimaryHorizontal(5);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x5) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x5, y, 0));
		assertEquals(0, view.getSelectionStart());
		assertEquals(5, view.getSelectionEnd());
	}

	@Test
	public void draggingPastTheTopLeftCornerScrollsToIt()
	{
		CodeEditView view = show(new CodeEditView(activity));
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 60; i++)
			lines.append("int a_rather_long_name_for_the_value_").append(i).append(" = ").append(i).append(";\n");
		// Sixty long lines are committed in one call, so the text overflows both ways and
		// scrolling to 30,30 is possible.
		ic.commitText(lines, 1);
		view.scrollTo(30, 30);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moving the finger 150 px right and down would scroll the content to 30 - 150 = -120 on
		// each axis; the view is expected to stop at 0.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 250, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 250, 0));
		assertEquals(0, view.getScrollX());
		assertEquals(0, view.getScrollY());
	}

	@Test
	public void pasteOfALinkInsertsItsText()
	{
		CodeEditView view = show(new CodeEditView(activity));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip holds only a URI and no text, so the paste must insert the URI's string form.
		clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://example.org/a.c")));
		ic.performContextMenuAction(android.R.id.paste);
		assertEquals("https://example.org/a.c", view.getText().toString());
	}

	@Test
	public void oneUndoBringsBackTwoBackspaces()
	{
		CodeEditView view = show(new CodeEditView(activity));
		type("  int a;");
		key(view, KeyEvent.KEYCODE_ENTER, 0);
		key(view, KeyEvent.KEYCODE_DEL, 0);
		key(view, KeyEvent.KEYCODE_DEL, 0);
		// Enter added a newline and two indent spaces; the two backspaces are expected to remove
		// those three characters and the ';', four in all, and one undo to restore the state right
		// after Enter.
		assertEquals("  int a", view.getText().toString());
		view.undo();
		assertEquals("  int a;\n  ", view.getText().toString());
	}

	@Test
	public void clangFormatRunsAfterSemicolon() throws Exception
	{
		CodeEditView view = show(new CodeEditView(activity)
		{
			// The override turns formatting on for this view, so the semicolon can trigger it.
			@Override
			boolean isFormatEnabled()
			{
				return true;
			}
		});
		type("int main(){\nint  x=1");
		// Nothing is reformatted before the semicolon is typed.
		assertEquals("int main(){\nint  x=1", view.getText().toString());
		type(";");
		// After up to a second of waiting, braces, spacing and a two-space indent are expected,
		// with the caret at the end of the formatted text.
		settle(1000);
		assertEquals("int main() {\n  int x = 1;", view.getText().toString());
		assertTrue(view.getCaretPosition() == view.getText().length());
	}
}
