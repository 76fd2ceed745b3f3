/*
 * Robolectric tests, drawing with native graphics, of the FreeView editor and the C lexer. open
 * puts a FreeView at font size 40 into a fresh activity and lays it out at exactly 1200 by 400
 * pixels, the size of the bitmap the colour test draws into. The tests edit through an input
 * connection and keys, check the document's line offsets, drive the go-to-line dialog, and compare
 * the lexer's (start, type) spans with a fixed list.
 */
package org.caltevan.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.myopicmobile.mywarrior.common.AbstractDocument;
import com.myopicmobile.mywarrior.common.CLanguage;
import com.myopicmobile.mywarrior.common.ColorScheme.Colorable;
import com.myopicmobile.mywarrior.common.Lexer;
import com.myopicmobile.mywarrior.common.Pair;

import java.time.Duration;
import java.util.List;

import org.c.ide.R;
import org.caltevan.cide.dialog.GotoLineDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeViewTest
{
	private static FreeView open(String text)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FreeView view = new FreeView(activity);
		activity.setContentView(view);
		view.setFontSize(40);
		view.setText(text, "/tmp/a.c");
		view.requestFocus();
		// Exact measure specs give the view the same 1200 by 400 size as the bitmap drawn later,
		// so a text box maps onto the same pixels.
		view.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1200, 400);
		return view;
	}

	/**
	 * Checks one token: the span covering offset must have the given lexer type, that type must
	 * map to the colorable, and the box the view reports for the text at offset must hold at least
	 * one pixel of exactly the scheme's colour for it.
	 */
	private static void assertSpan(FreeView view, Bitmap screen, int offset, int type, Colorable colorable)
	{
		int found = -1;
		// Spans come in increasing start order, so the last one starting at or before offset
		// covers it; found stays -1 when none does, which fails the first assertion.
		for (Pair span : ((EditorBuffer) view.getDocument()).getSpans())
			if (span.getFirst() <= offset)
				found = span.getSecond();
		assertEquals(type, found);
		assertEquals(colorable, Lexer.colorable(found));
		int colour = view.getColorScheme().getColor(colorable);
		Rect box = new Rect();
		view.getBoundingBox(offset, 2, box);
		for (int x = box.left; x < box.right; x++)
			for (int y = box.top; y < box.bottom; y++)
				if (screen.getPixel(x, y) == colour)
					return;
		throw new AssertionError("no pixel of " + colorable + " at " + offset);
	}

	@Test
	public void typingAndDeletingChangeTheTextAndItIsDrawnInTheSchemesColours()
	{
		FreeView view = open("int main() {\n  return 0; /* done */\n}\n");
		InputConnection input = view.onCreateInputConnection(new EditorInfo());
		// Offset 15, the start of "return".
		view.moveCaret(view.getText().indexOf("return"));
		input.commitText("char *s = \"hi\";\n  ", 1);
		// The insert leaves "char *s = \"hi\";\n  return"; deleting the three characters before
		// the caret removes the "\n  ", and the committed space then separates the two statements,
		// giving the text checked below.
		input.deleteSurroundingText(3, 0);
		input.commitText(" ", 1);
		// Runs work posted to the main looper within the next 500 ms before the text and its
		// drawing are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String text = "int main() {\n  char *s = \"hi\"; return 0; /* done */\n}\n";
		assertEquals(text, view.getText());
		assertTrue(view.isModified());

		Bitmap screen = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// keyword, string, number, comment: the span's type, its colour, and pixels of that colour
		assertSpan(view, screen, text.indexOf("char"), Lexer.KEYWORD, Colorable.KEYWORD);
		assertSpan(view, screen, text.indexOf("\"hi\""), Lexer.LITERAL, Colorable.LITERAL);
		assertSpan(view, screen, text.indexOf("0;"), Lexer.NUMBER, Colorable.NUMBER);
		assertSpan(view, screen, text.indexOf("/*"), Lexer.COMMENT, Colorable.COMMENT);
	}

	@Test
	public void linesAndOffsetsOfTheDocument()
	{
		FreeView view = open("ab\ncd\n");
		// "ab\ncd\n" has 6 characters; the document counts one more, its end character, for 7.
		AbstractDocument doc = view.getDocument();
		// the text and its end character
		assertEquals(7, doc.getTextLength());
		// Lines start at 0, 3 and 6, the last one on the end character itself; a line past it
		// gives -1.
		assertEquals(0, doc.getLineOffset(0));
		assertEquals(3, doc.getLineOffset(1));
		assertEquals(6, doc.getLineOffset(2));
		assertEquals(-1, doc.getLineOffset(3));
		// a '\n' belongs to the line it ends; the end character to the last line
		assertEquals(0, doc.findLineNumber(2));
		assertEquals(1, doc.findLineNumber(3));
		assertEquals(2, doc.findLineNumber(doc.getTextLength() - 1));

		view.moveCaret(doc.getLineOffset(1));
		view.handleKey(KeyEvent.KEYCODE_ENTER);
		assertEquals("ab\n\ncd\n", view.getText());
		assertEquals(4, doc.getLineOffset(2));
		// Asking for offset 8, the document length, leaves the caret at 7, on the end character,
		// so the forward delete has nothing to remove and the length stays 8.
		view.moveCaret(doc.getTextLength());
		assertEquals(doc.getTextLength() - 1, view.getCaretPosition());
		view.handleKey(KeyEvent.KEYCODE_FORWARD_DEL);
		assertEquals("ab\n\ncd\n", view.getText());
		assertEquals(8, doc.getTextLength());
	}

	@Test
	public void goToLineMovesTheCaret()
	{
		FreeView view = open("a\nbb\nccc\n");
		// The editor's id, given so that the dialog's caret moves below land on this view.
		view.setId(R.id.edit2);
		Activity activity = (Activity) view.getContext();
		GotoLineDialog.showDialog(activity);
		activity.getFragmentManager().executePendingTransactions();
		Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("GotoLineDialog")).getDialog();
		EditText line = (EditText) dialog.findViewById(R.id.go_to_line_edit);
		assertEquals("1", line.getText().toString());
		line.setText("3");
		assertEquals(5, view.getCaretPosition());
		line.setText("99");
		// A line past the end puts the caret at offset 9, the text's length, after the last '\n'.
		assertEquals(9, view.getCaretPosition());
		line.setText("x");
		// Text that is not a number leaves the caret where it was and sets an error on the field's
		// layout.
		assertEquals(9, view.getCaretPosition());
		assertNotNull(((TextInputLayout) dialog.findViewById(R.id.line_number_lauout)).getError());
	}

	@Test
	public void theLexerSpans()
	{
		String text = "#include <stdio.h>\nint x = 0x1F; // c\nchar *s = \"a\\\"b\";";
		// Each span runs to the next span's start: "#include" at 0, "<stdio.h>" at 9, "int" at 19,
		// the hex "0x1F" as one number at 27, the comment "// c" from 33 to the '\n' at 37, "char"
		// at 38, and the string from 48 to 53 with ";" at 54.
		List<Pair> spans = Lexer.tokenize(text.toCharArray(), CLanguage.getInstance());
		// (start, type): 5 directive, 0 normal, 7 include file, 1 keyword, 4 number, 2 comment,
		// 3 string (its escaped quote inside it)
		assertEquals("[(0, 5), (8, 0), (9, 7), (18, 0), (19, 1), (22, 0), (27, 4), (31, 0), (33, 2), "
				+ "(37, 0), (38, 1), (42, 0), (48, 3), (54, 0)]", spans.toString());
	}
}
