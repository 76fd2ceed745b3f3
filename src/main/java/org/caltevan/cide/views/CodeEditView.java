/*
 * A code-editing View that keeps source text in a SpannableStringBuilder, lays it out with a
 * DynamicLayout, and draws a numbered gutter, current-line tint, message squiggles, the selection
 * and a cursor drawable. Keys and the input method edit the text through one BaseInputConnection.
 * Committed text can trigger an external formatter, whose output reader calls back onReplace.
 * onReplace queues Replacement objects and marks their ranges. onFinished then runs formatAsync,
 * which applies the queue to the full text in the background while a copy of the visible lines is
 * drawn. Undo and redo go through TextUndoManager, and large groups take the same background
 * route. The suppressChanges flag is raised around every batch edit so that selection,
 * caret-scroll and formatting reactions skip the intermediate states.
 */
package org.caltevan.cide.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.c.ide.FormatterPath;
import org.caltevan.cide.EditorHost;
import org.caltevan.cide.dialog.ProgressNotifier;
import org.caltevan.edit.callback.ActionModeHandler;
import org.caltevan.edit.callback.EditorListener;
import org.caltevan.edit.process.ProcessOutputReader;
import org.caltevan.edit.process.StreamDrainer;
import org.caltevan.edit.process.StreamWriter;

public class CodeEditView extends View
  implements
  EditorHost,
  EditorListener {
  /**
   * How many entries of cursorDrawables onDraw paints. getUpdatedHighlightPath sets it to 1 only
   * when the selection is collapsed, and to 0 otherwise.
   */
  private int cursorDrawableCount;
  /**
   * init allocates one slot, so slot 0 is the only cursor that drawCursor positions.
   */
  private Drawable[] cursorDrawables;
  /**
   * The theme's text cursor drawable, copied into an empty cursor slot the first time that slot is
   * drawn.
   */
  private Drawable defaultCursor;
  /**
   * Pixel width of the glyph "0" in textPaint. It is the unit for gutter spacing, the scroll
   * margin and the size of the error zigzag.
   */
  private int digitWidth;
  private float fontSize;
  /**
   * Left margin before the gutter, 4dp converted to pixels in init.
   */
  private int gutterMargin;
  /**
   * Width of the text "999" plus one digit, so labels up to three digits fit right-aligned with a
   * digit of space before the separator line.
   */
  private int gutterWidth;
  private int highlightColor;
  private Path highlightPath;
  /**
   * While true, updateMatchingSpans, formatAfterInput, formatDocument, scrollCaretIntoView and
   * onSelectionSpanChanged return at once. It is raised around linked edits, undo and redo, and
   * formatting, so their intermediate edits are not treated as user input.
   */
  boolean suppressChanges;
  Rect caretRect;
  Paint lineNumberPaint;
  Paint backgroundPaint;
  /**
   * Formatter edits queued by onReplace in arrival order; formatAsync applies them from last to
   * first and then empties the list.
   */
  ArrayList<Replacement> replacements;
  public int textAscent;
  public int textDescent;
  EditorGestureListener touchHandler;

  /**
   * Milliseconds between repeated selection steps posted by CaretRepeater.
   */
  protected static long repeatDelay = 250L;
  /**
   * Widest drawn line seen so far, plus gutterWidth and digitWidth. rebuildLayout resets it to 0,
   * onDraw grows it, and getMaxScrollX uses it when word wrap is off.
   */
  private int maxLineWidth;
  private Paint squigglePaint;
  private Path squigglePath;
  private TextPaint textPaint;
  private ActionModeHandler actionModeListener;
  private Layout layout;
  private int tabWidth;
  private boolean wordWrap;

  private SpannableStringBuilder text;

  /**
   * Places cursor slot at so it spans from top to bottom, expanded by the drawable's padding. Its
   * left edge is x minus half a pixel and never below 0.5 before padding. Example: x = 10.3 gives
   * max(0.5, 9.8) = 9.8, truncated to 9, minus the left padding.
   */
  private void drawCursor(int at,
      int top,
      int bottom,
      float x) {
    if (cursorDrawables[at] == null)
      cursorDrawables[at] = defaultCursor;
    // tempRect receives the padding here and is read immediately, so it needs no separate buffer.
    cursorDrawables[at].getPadding(tempRect);
    int width = cursorDrawables[at].getIntrinsicWidth();
    int left = (int) Math.max(0.5F, x - 0.5F) - tempRect.left;
    cursorDrawables[at].setBounds(left, top
        - tempRect.top, left + width, bottom
        + tempRect.bottom);
  }

  /**
   * Hands the source bytes to the formatter's standard input and its error stream to a drainer. It
   * then blocks in join until the reader of the formatter's output, which gets this view as its
   * callback, has finished.
   */
  private void pipeThroughFormatter(byte[] source,
      OutputStream formatterStdIn,
      InputStream formatterOut,
      InputStream formatterError)
      throws InterruptedException {
    new StreamWriter(source, formatterStdIn);
    new StreamDrainer(formatterError);
    new ProcessOutputReader(this, source, formatterOut).join();
  }

  /**
   * Linked editing of marked ranges. It runs only when the caret sits right after the changed
   * text, inside a BackgroundColorSpan. The text under the first span at the caret is then copied
   * over every other BackgroundColorSpan in the document.
   */
  protected void updateMatchingSpans(CharSequence sequence,
      int start,
      int before,
      int after) {

    if (suppressChanges)
      return;

    int position = getCaretPosition();
    // The caret must be at the end of the inserted text. Example: 2 chars inserted at 5 gives
    // start + after = 7, so the caret must be at 7.
    if (position != start + after)
      return;


    BackgroundColorSpan[] spans =
      text.getSpans(position, position, BackgroundColorSpan.class);

    if (spans.length <= 0)
      return;

    // Keeps only the first span at the caret; any others overlapping it are dropped, so they do
    // not also count as copy targets.
    for (int i = 1; i < spans.length; i++)
      text.removeSpan(spans[i]);

    // All copies form one undo group. suppressChanges stops the replace calls below from
    // re-entering this method through the text watcher.
    history.beginGroup();
    suppressChanges = true;
    BackgroundColorSpan initial = spans[0];
    // Read once before the loop. Each replace shifts later span positions, and the span bounds are
    // fetched fresh per iteration for that reason.
    String replacement =
      text.subSequence(
        text.getSpanStart(initial),
        text.getSpanEnd(initial)).toString();
    for (BackgroundColorSpan span : text
      .getSpans(0, text.length(),
        BackgroundColorSpan.class))
      if (span != initial)
        text.replace(text.getSpanStart(span),
          text.getSpanEnd(span),
          replacement);
    history.endGroup();
    suppressChanges = false;
    // The text now differs from what was last stored.
    dirty = true;
  }

  /**
   * Low 32 bits of a value built by packRange.
   */
  public static int unpackEnd(long range) {
    return (int) (range & 0xffffffffL);
  }

  /**
   * High 32 bits, read with an unsigned shift, so the end half never leaks into the start.
   */
  public static int unpackStart(long range) {
    return (int) (range >>> 32);
  }

  /**
   * Packs start into the high 32 bits and end into the low 32 bits. Example: packRange(3, 7) is
   * 0x0000000300000007, so unpackStart gives 3 and unpackEnd gives 7. End is not masked, so a
   * negative end fills the high half too: packRange(0, -1) is -1L, and both unpack calls then
   * return -1.
   */
  public static long packRange(int start,
      int end) {
    return ((long) start << 32)
        | end;
  }

  /**
   * Replaces the normalized selection range, then collapses the selection to the selection end
   * reported after the replacement.
   */
  private void replaceSelection(CharSequence replacement) {
    text.replace(getSelectionStart(), getSelectionEnd(),
      replacement);
    Selection.setSelection(text, getSelectionEnd());
  }

  /**
   * Formats after typing, when isFormatEnabled allows it. The trigger is a single committed '}' or
   * ';'. For '}', formatting runs from the nearest preceding '{', found by scanning back without
   * counting nested braces. For ';', it runs from the preceding newline. In both cases it ends at
   * the caret.
   */
  private void formatAfterInput(CharSequence source) {
    if (!isFormatEnabled())
      return;
    if (suppressChanges)
      return;

    final boolean atBlock = source.length() == 1 && source
      .charAt(0) == '}';

    if (!(atBlock || source.length() == 1 && source
      .charAt(0) == ';'))
      return;
    int position = Selection.getSelectionEnd(text);
    // Starts one before the caret, which is the character just typed. The scan then moves left
    // until it hits the stop character or offset 0.
    int lineStart = Math.max(0, position - 1);
    if (atBlock) {
      while (text.charAt(lineStart) != '{'
          && lineStart != 0)
        lineStart--;
    } else
      while (text.charAt(lineStart) != '\n'
          && lineStart != 0)
        lineStart--;

    int cursor = lineStart;
    try {
      // The formatter reads from stdin, writes its replacements as XML, and takes style settings
      // from a file. -offset and -length limit it to the new line or block. Example: caret 40 and
      // scan stop 30 give -offset=30 -length=10. The working directory is the app's files
      // directory.
      Process formatter =
        Runtime
          .getRuntime()
          .exec(
            new String[] {
              FormatterPath.getPath(),
              "-assume-filename=\"" + getFilePath()
                  + "\"",
              "-output-replacements-xml",
              "-",
              "-style=file",
              "-offset=" + cursor,
              "-length=" + (position - cursor)},
            null,
            getContext().getFilesDir());
      // Only the text up to the caret is sent. Its offsets match the full text from the start, so
      // the replacements reported back apply unchanged.
      pipeThroughFormatter(text
        .subSequence(0, position)
        .toString()
        .getBytes(),
        formatter.getOutputStream(),
        formatter.getInputStream(),
        formatter.getErrorStream());
      // Waits for the process to exit after its output has been read, so formatting is complete
      // when this method returns.
      formatter.waitFor();
    } catch (InterruptedException
        | IOException e) {
      e.printStackTrace();
    }
  }

  private void setSelectionRange(int start,
      int end) {
    Selection.setSelection(text, start, end);
  }

  /**
   * Inclusive at both ends and independent of direction. Example: anchor 5 and caret 2 give true
   * for 2 through 5. A collapsed selection gives false for every position.
   */
  private boolean isInSelection(int position) {
    int selectionStart = Selection.getSelectionStart(text);
    int selectionEnd = Selection.getSelectionEnd(text);
    if (selectionStart < selectionEnd)
      return selectionStart <= position
          && position <= selectionEnd;
    else if (selectionEnd < selectionStart)
      return selectionEnd <= position
          && position <= selectionStart;
    else
      return false;
  }

  /**
   * End-key target: the offset just after the last non-blank character of the caret's visual line,
   * or -1 when the caret is already there. The ';' put in front keeps leading blanks from being
   * trimmed. Example: line "  foo  \n" at 10 gives ";  foo" (length 6) and target 15.
   */
  private int getEndOffset() {
    int position = Selection.getSelectionEnd(text);
    int lineNumber = layout.getLineForOffset(position);
    int homeOffset = layout.getLineStart(lineNumber);
    int endOffset = layout.getLineEnd(lineNumber);
    CharSequence homeSpan =
      text.subSequence(homeOffset, endOffset);
    homeSpan = ";" + homeSpan;
    String trimmed = homeSpan.toString().trim();
    int at = homeOffset + trimmed.length() - 1;
    if (at == position)
      return -1;
    else
      return at;
  }
  /**
   * Home-key target: the first non-blank character of the caret's visual line, or -1 when the
   * caret is at or before it. The ';' appended keeps trailing blanks from shrinking the count.
   * Example: "  foo\n" at 10 gives an indent of 2 and target 12.
   */
  public int getHomeOffset() {
    int position = Selection.getSelectionEnd(text);
    int lineNumber = layout.getLineForOffset(position);
    int homeOffset = layout.getLineStart(lineNumber);
    int endOffset = layout.getLineEnd(lineNumber);
    CharSequence homeSpan =
      text.subSequence(homeOffset, endOffset);
    homeSpan = homeSpan + ";";
    int indent = homeSpan.length()
        - homeSpan.toString().trim().length();
    int at = homeOffset + indent;
    return (at >= position)
        ? -1
        : at;
  }

  private int getHighlightColor() {
    return highlightColor;
  }

  private Paint highlightPaint;
  /**
   * Rebuilds the shared selection path and prepares highlightPaint for layout.draw. A collapsed
   * selection gives a stroked caret path and positions cursor slot 0. A range gives a filled path.
   * highlightPaint is created once, as a copy of textPaint.
   */
  private Path getUpdatedHighlightPath() {
    if (highlightPath == null)
      highlightPath = new Path();
    else
      highlightPath.reset();
    if (highlightPaint == null) {
      highlightPaint = new Paint(textPaint);
    }
    Paint highlightPaint = this.highlightPaint;
    int highlightStart = getSelectionStart();
    int highlightEnd = getSelectionEnd();
    // Selection reports -1 when the text has no selection spans. Then nothing is highlighted and
    // no cursor is drawn.
    if (highlightEnd >= 0 && highlightStart >= 0) {
      getLayout().getSelectionPath(highlightStart,
        highlightEnd, highlightPath);
      if (highlightStart == highlightEnd) {
        highlightPaint.setStyle(Paint.Style.STROKE);
        // isCursorSupported returns true, so the platform version alone decides between the cursor
        // drawable and the stroked path.
        boolean useCursor =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && isCursorSupported();
        if (useCursor) {
          int line =
            getLayout()
            .getLineForOffset(highlightStart);
          float x =
            getLayout().getPrimaryHorizontal(
              highlightStart);
          drawCursor(0,
            getLayout().getLineTop(line),
            getLayout().getLineBottom(line),
            x);
          cursorDrawableCount = 1;
        } else
          cursorDrawableCount = 0;
      } else {
        cursorDrawableCount = 0;
        highlightPaint.setStyle(Paint.Style.FILL);
      }
      highlightPaint
        .setColor((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
            ? getHighlightColor()
            : 0x6633B5E5));
    } else
      cursorDrawableCount = 0;
    return highlightPath;
  }

  /**
   * Starts a smooth scroll that brings the caret's line and column into view. With word wrap it
   * also resets horizontal scroll to 0. The scroll offsets are applied frame by frame in
   * computeScroll.
   */
  private void scrollCaretIntoView() {
    if (suppressChanges)
      return;
    int position = getCaretPosition();
    int line = layout.getLineForOffset(position);
    int caretTop = layout.getLineTop(line);
    int caretBottom = layout.getLineBottom(line);
    int viewTop = getScrollY();
    int viewHeight =
      getMeasuredHeight() - getPaddingTop()
          - getPaddingBottom();
    int viewBottom = getScrollY() + viewHeight;
    int dx = 0;
    int dy = 0;

    // A caret line at or above the top edge aligns its top with the view top. A line below the
    // bottom edge scrolls up just enough to show its bottom.
    if (caretTop <= viewTop) {
      dy = caretTop - getScrollY();
    } else if (caretBottom > viewBottom) {
      dy = caretBottom - viewBottom;
    }
    if (wordWrap)
      dx = -getScrollX();
    else {
      int caretX =
        (int) layout.getPrimaryHorizontal(position);
      int viewLeft = getScrollX();
      int viewWidth =
        getMeasuredWidth() - gutterMargin
            - getPaddingRight();
      int viewRight = getScrollX() + viewWidth;
      // Left of the view, dx stays negative and scrolls back to the caret. Right of it, dx is how
      // far the caret plus gutter and a digit pass the right edge, and 0 if they do not. Example:
      // caretX 520, gutter 40, digit 10, right edge 500 gives dx = 70.
      dx = caretX - viewLeft;
      if (dx > 0) {
        dx =
          caretX
              + gutterWidth
              + digitWidth
              - viewRight;
        if (dx <= 0)
          dx = 0;
      }
    }
    if (dy != 0 || dx != 0)
      scroller
        .startScroll(getScrollX(),
          getScrollY(), dx, dy);
  }

  protected int getContentHeight() {
    return getHeight() - getPaddingTop()
        - getPaddingBottom();
  }

  protected int getContentWidth() {
    return getWidth() - getPaddingLeft()
        - getPaddingRight();
  }

  protected Editable getEditableText() {
    return text;
  }

  protected Layout getLayout() {
    return layout;
  }

  /**
   * Content width minus visible width. It is negative when the content is narrower than the view,
   * and fling passes it as the upper bound.
   */
  public int getMaxScrollX() {
    return (wordWrap
        ? layout.getWidth()
        : maxLineWidth)
        - (getMeasuredWidth() - getPaddingLeft()
            - getPaddingRight());
  }

  /**
   * Layout height minus the visible height reduced by gutterWidth. This lets the last line scroll
   * gutterWidth pixels further up than the plain difference.
   */
  public int getMaxScrollY() {
    return layout.getHeight()
        - (getMeasuredHeight() - getPaddingTop()
        - getPaddingBottom() - gutterWidth);
  }
  /**
   * Selection start and end may be in either order, with the anchor after the caret. These two
   * return the ordered bounds.
   */
  public int getSelectionEnd() {
    return Math.max(
      Selection.getSelectionStart(text),
      Selection.getSelectionEnd(text));
  }
  public int getSelectionStart() {
    return Math.min(
      Selection.getSelectionStart(text),
      Selection.getSelectionEnd(text));
  }

  public boolean hasSelection() {
    return Selection.getSelectionStart(text)
        != Selection.getSelectionEnd(text);
  }
  /**
   * When the anchor precedes the caret, swaps them so the caret, which getSelectionEnd and the
   * extend calls use, is at the left end of the range.
   */
  public void flipSelectionForward() {
    int start = Selection.getSelectionStart(text);
    int end = Selection.getSelectionEnd(text);
    if (start < end)
      Selection.setSelection(text, end, start);
  }

  /**
   * The reverse of flipSelectionForward: puts the caret at the right end when it was at the left.
   */
  public void flipSelectionBackward() {
    int start = Selection.getSelectionStart(text);
    int end = Selection.getSelectionEnd(text);
    if (start > end)
      Selection.setSelection(text, end, start);
  }

  /**
   * Recomputes sizes after a font change. The left padding becomes gutter plus margin. Callers
   * then rebuild the layout, since getContentWidth depends on that padding. The new ascent and
   * descent are passed to every ScaledDrawableSpan.
   */
  private void updateMetrics() {
    digitWidth = (int) textPaint.measureText("0");
    gutterWidth =
      (int) textPaint.measureText(String
        .valueOf(999)) + digitWidth;
    setPadding(gutterWidth + gutterMargin,
      getPaddingTop(), getPaddingRight(),
      getPaddingBottom());
    textAscent =
      textPaint.getFontMetricsInt().ascent;
    textDescent =
      textPaint.getFontMetricsInt().descent;
    for (ScaledDrawableSpan span : text
      .getSpans(0, text.length(),
        ScaledDrawableSpan.class))
      span.updateBounds(textDescent,
        textAscent);
  }
  /**
   * Set after linked edits in updateMatchingSpans.
   */
  protected boolean dirty;
  /**
   * Undo history bound to the builder it was created with; setText replaces it for each new text.
   */
  TextUndoManager history;
  /**
   * Scratch rectangle for clip bounds and drawable padding. visibleRangePacked locks on it while
   * reading.
   */
  private Rect tempRect;
  private Scroller scroller;

  /**
   * Created once in onCreateInputConnection. Until then onKeyDown handles only navigation keys.
   */
  protected BaseInputConnection inputConnection;

  /**
   * A DynamicLayout reflows as the text changes. With word wrap off, its width is
   * Integer.MAX_VALUE, so visual lines equal logical lines. maxLineWidth restarts at 0 and is
   * rebuilt by the next draws.
   */
  private void rebuildLayout() {
    layout =
      new DynamicLayout(text, textPaint,
          wordWrap
              ? getContentWidth()
              : Integer.MAX_VALUE,
          Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
          false);
    maxLineWidth = 0;
  }

  private Runnable downRepeater;
  private Runnable upRepeater;

  private boolean isCursorSupported() {
    return true;
  }

  /**
   * True on the last visual line. postCaretMove uses it to stop a repeated down move.
   */
  private boolean isOnLastLine() {
    return layout.getLineForOffset(Selection
      .getSelectionEnd(text)) >= layout
        .getLineCount() - 1;
  }

  private boolean isOnFirstLine() {
    return layout
      .getLineForOffset(Selection
        .getSelectionEnd(text)) == 0;
  }

  /**
   * Called with the whole text range after a text swap, or after appearance spans are cleared. It
   * does nothing here.
   */
  void onTextReplaced(CharSequence text,
      int start,
      int count) {
  }
  /**
   * The span covers start to start + length. Only replacements with a positive length get the red
   * background, but every call records a Replacement.
   */
  @Override
  public void onReplace(int start,
      int length,
      String replacement) {
    if (length > 0) {
      BackgroundColorSpan span =
        new BackgroundColorSpan(0xffff3f3f);
      text.setSpan(span, start, start + length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    // Recorded even for zero-length inserts. Applying the list from the back keeps earlier offsets
    // valid as long as calls arrive in increasing offset order.
    replacements.add(new Replacement(start, length,
      replacement));
  }

  private Runnable leftRepeater;

  /**
   * Null leaves the link color unchanged. A state without a color gives 0.
   */
  private void setLinkTextColor(ColorStateList colors) {
    if (colors != null) {
      textPaint.linkColor =
        colors.getColorForState(getDrawableState(),
          0);
    }
  }

  /**
   * Uses the color for the view's current drawable state, 0 if none matches.
   */
  private void setTextColor(ColorStateList colors) {
    textPaint.setColor(
      colors.getColorForState(getDrawableState(), 0));
  }

  private void setTypeface(Typeface typeface) {
    textPaint.setTypeface(typeface);
    postInvalidate();
  }

  private Runnable rightRepeater;

  private EditorTextWatcher textWatcher;

  /**
   * True when the caret is on the last character or past it. Example: length 10 gives true for 9
   * and 10. This keeps the position + 1 lookup in postCaretMove inside the text.
   */
  private boolean isCaretAtEnd() {
    return Selection.getSelectionEnd(text) >= text
      .length() - 1;
  }

  /**
   * x and y must already be in layout coordinates; no scroll or padding is subtracted here.
   */
  public int offsetAt(float x,
      float y) {
    int line = layout.getLineForVertical((int) y);
    return layout.getOffsetForHorizontal(line, x);
  }

  /**
   * Messages are String spans added by addMessage. Only the first one found on the offset's visual
   * line is shown, briefly, in a Snackbar.
   */
  public void showMessageAt(int offset) {
    int lineNumber = layout.getLineForOffset(offset);
    int start = layout.getLineStart(lineNumber);
    int end = layout.getLineEnd(lineNumber);
    String[] messages =
      text.getSpans(start, end, String.class);
    if (messages.length > 0) {
      Snackbar.make(this, messages[0],
        Snackbar.LENGTH_SHORT).show();
    }
  }

  /**
   * Packs the first and last layout lines touched by the canvas clip. packRange(0, -1) means
   * nothing is visible, either because the clip is empty or because it lies below the text.
   */
  public long visibleRangePacked(Canvas canvas) {
    int top, bottom;
    synchronized (tempRect) {
      if (!canvas.getClipBounds(tempRect))
        return packRange(0, -1);
      top = tempRect.top;
      bottom = tempRect.bottom;
    }

    // constrain the rectangle to the actually drawable region
    top = Math.max(top, 0); // don't look above the top line
    // The top of the line after the last one is the bottom of the text.
    bottom =
      Math.min(layout
        .getLineTop(layout.getLineCount()),
        bottom); // don't look below the last line
    if (top >= bottom)
      return packRange(0, -1);

    return packRange(layout.getLineForVertical(top),
      layout.getLineForVertical(bottom));
  }

  /**
   * Fills the rectangle with the text color's RGB at alpha 0x10. Example: text color 0xff202020
   * gives 0x10202020, a faint tint of the text color.
   */
  public void drawLineHighlight(Canvas canvas,
      Paint textPaint,
      int left,
      int right,
      int top,
      int bottom) {
    backgroundPaint
      .setColor(0x10000000
          | (textPaint.getColor() & 0x00ffffff));
    canvas.drawRect(left, top, right, bottom,
      backgroundPaint);
  }

  /**
   * Anchors a message as a zero-length String span. line is a 1-based logical line and column a
   * 1-based byte column. The result is always MessageKind.error.
   */
  @Override
  public MessageKind addMessage(int line,
      int column,
      String message) {
    if (wordWrap) {
      int logicalLine = 0;
      for (int i = 0, n = layout.getLineCount(); i < n; i++) {
        int offset = layout.getLineStart(i);
        int at = offset - 1;
        // only visual lines that start a logical line are counted
        if ((at < 0 || text.charAt(at) == '\n')
            && ++logicalLine == line) {
          // the column is given in bytes, convert it to chars
          byte[] encoded =
            text
              .subSequence(offset,
                Math.min(text.length(),
                  offset + column))
              .toString()
              .getBytes();
          int errorPlace =
            new String(encoded, 0, column - 1)
                .length() + offset;
          text.setSpan(message, errorPlace,
            errorPlace,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
          break;
        }
      }
    } else {
      // Without wrapping, each visual line is a logical line, so line - 1 indexes the layout
      // directly.
      int offset = layout.getLineStart(line - 1);
      byte[] encoded =
        text
          .subSequence(offset,
            Math.min(text.length(),
              offset + column))
          .toString()
          .getBytes();
      int errorPlace =
        new String(encoded, 0, column - 1).length()
            + offset;
      text.setSpan(message, errorPlace, errorPlace,
        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }
    return MessageKind.error;
  }

  @Override
  public void clearSpans(final Class spanClass) {
    // Removes every span of the given class over the whole text, including zero-length ones at
    // either end.
    Object[] spans = text.getSpans(0, text.length(), spanClass);
    for (Object span : spans)
      text.removeSpan(span);
  }

  @Override
  public void addRange(int[] colors,
      MessageKind kind) {
  }

  /**
   * Returns false here, so formatAfterInput and formatDocument return at once.
   */
  boolean isFormatEnabled() {
    return false;
  }

  public CodeEditView(Context context) {
    super(context);
    init(context);
  }

  public CodeEditView(Context context,
      AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public CodeEditView(Context context,
      AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * What every constructor sets up: paints in the theme's text colours, an empty text watched by
   * textWatcher with its undo history and layout, the scroller, the touch handler and the caret
   * repeaters that keep a dragged selection growing at the view's edges.
   */
  private void init(Context context) {
    // Read by index below: 0 primary text, 1 secondary for line numbers, 2 highlight, 3 link, 4
    // cursor drawable.
    TypedArray theme =
      context.obtainStyledAttributes(new int[] {
        android.R.attr.textColorPrimary,
        android.R.attr.textColorSecondary,
        android.R.attr.textColorHighlight,
        android.R.attr.textColorLink,
        android.R.attr.textCursorDrawable});
    DisplayMetrics metrics =
      getResources().getDisplayMetrics();
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    fontSize =
      TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, 14, metrics);
    textPaint.setTextSize(fontSize);
    setTypeface(Typeface.MONOSPACE);
    setTextColor(theme.getColorStateList(0));
    setLinkTextColor(theme.getColorStateList(3));
    highlightColor = theme.getColor(2, 0x6633B5E5);
    lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    lineNumberPaint.setColor(theme.getColor(1, 0xff808080));
    lineNumberPaint.setTypeface(Typeface.MONOSPACE);
    defaultCursor = theme.getDrawable(4);
    // Recycled only after all five values are read.
    theme.recycle();
    cursorDrawables = new Drawable[1];
    backgroundPaint = new Paint();
    squigglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    squigglePaint.setStyle(Paint.Style.STROKE);
    squigglePaint.setColor(0xffff3f3f);
    squigglePath = new Path();
    caretRect = new Rect();
    tempRect = new Rect();
    scroller = new Scroller(context);
    replacements = new ArrayList<Replacement>();
    gutterMargin =
      (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
    tabWidth = 4;
    textWatcher = new EditorTextWatcher(this);
    text = new SpannableStringBuilder();
    // Puts the caret at 0 so selection offsets are never -1 for this text.
    Selection.setSelection(text, 0);
    // The watcher covers the whole text and, being inclusive at both ends, keeps covering inserted
    // text. The high priority places it early in getSpans order.
    text.setSpan(textWatcher, 0, 0,
      Spanned.SPAN_INCLUSIVE_INCLUSIVE | (100 << Spanned.SPAN_PRIORITY_SHIFT));
    history = new TextUndoManager(text);
    // updateMetrics must precede rebuildLayout, because the gutter padding it sets decides the
    // wrap width.
    updateMetrics();
    rebuildLayout();
    setTabStop(tabWidth);
    touchHandler = new EditorGestureListener(this);
    upRepeater = new CaretRepeater(KeyEvent.KEYCODE_DPAD_UP);
    downRepeater = new CaretRepeater(KeyEvent.KEYCODE_DPAD_DOWN);
    leftRepeater = new CaretRepeater(KeyEvent.KEYCODE_DPAD_LEFT);
    rightRepeater = new CaretRepeater(KeyEvent.KEYCODE_DPAD_RIGHT);
    // Word selection starts action mode only when the hosting context implements
    // ActionModeHandler.
    if (context instanceof ActionModeHandler)
      actionModeListener = (ActionModeHandler) context;
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  /**
   * Extends the selection one step as shift and a cursor key would, and again every repeatDelay
   * ms while that still moves it, until cancelCallbacks.
   */
  private class CaretRepeater implements Runnable {
    private final KeyEvent shiftedKey;

    CaretRepeater(int keyCode) {
      // The shift meta state sends the event to onKeyDown's extend branch, so the selection grows
      // instead of the caret moving.
      shiftedKey =
        new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
          keyCode, 0, KeyEvent.META_SHIFT_ON);
    }

    @Override
    public void run() {
      int before = Selection.getSelectionEnd(text);
      onKeyDown(shiftedKey.getKeyCode(), shiftedKey);
      // Repeats only while the step moved the caret. At the text's edge it stops by itself.
      if (Selection.getSelectionEnd(text) != before)
        postDelayed(this, repeatDelay);
    }
  }

  /** The formatter has started; its replacements follow through onReplace. */
  @Override
  public void onStart() {
  }

  /** The formatter is done: its replacements are applied on the UI thread. */
  @Override
  public void onFinished() {
    // Runs formatAsync through the view's message queue. AsyncTask must be executed from the main
    // thread, which this ensures.
    post(new Runnable() {
      @Override
      public void run() {
        formatAsync();
      }
    });
  }



  /**
   * Lower bounds use min(0, current scroll), so a view already scrolled into negative space can
   * fling from there.
   */
  public void fling(int vx,
      int vy) {
    scroller.fling(getScrollX(), getScrollY(), vx,
      vy, Math.min(0, getScrollX()),
      getMaxScrollX(),
      Math.min(0, getScrollY()),
      getMaxScrollY());
    postInvalidate();
  }

  /**
   * A tap on an unfocused view only requests focus. Later taps show the soft keyboard, then either
   * run a ClickableSpan at the tapped offset, after selecting its range, or place the caret and
   * show any message on that line.
   */
  public void onTap(MotionEvent e) {
    if (!isFocused()) {
      requestFocus();
      return;
    }
    InputMethodManager imm =
      (InputMethodManager) getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(this,
      InputMethodManager.SHOW_IMPLICIT);
    // Converts touch coordinates into layout space by adding the scroll offsets and removing the
    // padding.
    int line =
      layout.getLineForVertical((int) e.getY()
          + getScrollY() - getPaddingTop());
    int offset =
      layout.getOffsetForHorizontal(line, e.getX()
          + getScrollX()
          - getPaddingLeft());
    ClickableSpan[] clickables =
      text
        .getSpans(offset, offset, ClickableSpan.class);
    if (clickables.length > 0) {
      setSelectionRange(
        text.getSpanStart(clickables[0]),
        text.getSpanEnd(clickables[0]));
      clickables[0].onClick(this);
    } else {
      setSelection(offset);
      showMessageAt(offset);
    }
  }

  // directions: 0 up, 1 down, 2 left, 3 right
  boolean postCaretMove(int direction) {
    switch (direction) {
    case 0:
      // Each case first cancels its pending repeater, so at most one per direction is queued. It
      // returns false without posting when the caret is already at the edge in that direction.
      removeCallbacks(upRepeater);
      if (isOnFirstLine())
        return false;
      post(upRepeater);
      return true;
    case 1:
      removeCallbacks(downRepeater);
      if (isOnLastLine())
        return false;
      post(downRepeater);
      return true;
    case 2:
      removeCallbacks(leftRepeater);
      int position = Selection.getSelectionEnd(text);
      int line =
        layout.getLineForOffset(position);
      // A left move stops at the start of the text, or when the previous character is on another
      // visual line.
      if (position <= 0
          || line != layout
            .getLineForOffset(position - 1))
        return false;
      post(leftRepeater);
      return true;
    case 3:
      removeCallbacks(rightRepeater);
      position = Selection.getSelectionEnd(text);
      line = layout.getLineForOffset(position);
      // A right move stops near the end of the text, or when the next character is on another
      // visual line.
      if (isCaretAtEnd()
          || line != layout
            .getLineForOffset(position + 1))
        return false;
      post(rightRepeater);
      return true;
    default:
      return false;
    }
  }
  /**
   * Returns the single shared caretRect, a zero-width rectangle in layout coordinates. Each call
   * overwrites what earlier callers got.
   */
  public Rect caretRectAt(int position) {
    int line = layout.getLineForOffset(position);
    caretRect.top = layout.getLineTop(line);
    caretRect.bottom = layout.getLineBottom(line);
    caretRect.left =
      (int) layout.getPrimaryHorizontal(position);
    caretRect.right = caretRect.left;
    return caretRect;
  }

  String getFilePath() {
    return null;
  }

  /**
   * Each non-intermediate selection change scrolls the caret into view and redraws.
   */
  protected void onSelectionMoved(int start,
      int end) {
    scrollCaretIntoView();
    postInvalidate();
  }

  @Override
  public void computeScroll() {
    // Applies the scroller's current position while an animation runs. scrollTo invalidates when
    // the position changes, which brings the next frame and the next call here.
    if (scroller.computeScrollOffset())
      scrollTo(scroller.getCurrX(),
        scroller.getCurrY());
  }

  @Override
  protected int computeVerticalScrollOffset() {
    return getScrollY();
  }

  @Override
  protected int computeVerticalScrollRange() {
    return layout.getHeight()
        + getPaddingTop()
        + getPaddingBottom();
  }

  /**
   * Same process as formatAfterInput, but without -offset and -length, so the whole text is sent
   * and formatted. Replacements arrive through onReplace and are applied once onFinished runs
   * formatAsync.
   */
  @Override
  public void formatDocument() {
    if (!isFormatEnabled())
      return;
    if (suppressChanges)
      return;
    try {
      Process formatter =
        Runtime
          .getRuntime()
          .exec(
            new String[] {
              FormatterPath.getPath(),
              "-assume-filename=\"" + getFilePath()
                  + "\"",
              "-output-replacements-xml",
              "-",
              "-style=file"},
            null,
            getContext().getFilesDir());
      pipeThroughFormatter(text.toString()
        .getBytes(), formatter
          .getOutputStream(), formatter
          .getInputStream(), formatter
          .getErrorStream());
      formatter.waitFor();
    } catch (InterruptedException
        | IOException e) {
      e.printStackTrace();
    }
  }

  public void extendSelectionTo(int offset) {
    Selection.extendSelection(text, offset);
  }

  /**
   * Shows a copy of only the visible lines while replacements are applied to the full text in the
   * background. The copy is padded with one '\n' per hidden leading line, so visible text keeps
   * its vertical position. onPostExecute swaps the full text and the old layout back in.
   */
  @Override
  public void formatAsync() {
    postInvalidate();
    new AsyncTask<Object, Object, Object>() {
      SpannableStringBuilder fullText;
      Layout oldLayout;
      boolean clearAppearance;

      @Override
      protected Object doInBackground(
          Object... arg) {
        try {
          // Waits 100 ms on the background thread before editing fullText.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // When clearAppearance is set, all appearance spans, colors included, are dropped, and
        // onPostExecute recolors the whole text through onTextReplaced. Otherwise only the
        // BackgroundColorSpan markers go.
        if (clearAppearance) {
          for (Object span : fullText
            .getSpans(0, fullText.length(),
              UpdateAppearance.class))
            fullText.removeSpan(span);
        } else {
          for (Object span : fullText
            .getSpans(0, fullText.length(),
              BackgroundColorSpan.class))
            fullText.removeSpan(span);
        }
        // Tab stops are removed here and rebuilt by setTabStop in onPostExecute.
        for (Object span : fullText.getSpans(0,
          fullText.length(),
          TabStopSpan.class))
          fullText.removeSpan(span);
        fullText.removeSpan(textWatcher);
        // Replacements are applied from last to first, then the list is emptied.
        for (int i = replacements.size(); --i >= 0;) {
          Replacement replacement = replacements.get(i);
          fullText.removeSpan(replacement);
          replacement.apply(fullText);
        }
        replacements.clear();
        return null;
      }

      @Override
      protected void onPostExecute(Object result) {
        // Closes the undo group opened in onPreExecute, so the whole format undoes in one step.
        suppressChanges = false;
        history.endGroup();
        // The old layout was built over fullText, so restoring both together keeps the layout and
        // the text paired.
        layout = oldLayout;
        text = fullText;
        // The text watcher is removed in the background, so it is put back over the full text
        // once formatting ends.
        text.setSpan(textWatcher, 0, text.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE | (100 << Spanned.SPAN_PRIORITY_SHIFT));
        setTabStop(tabWidth);
        if (clearAppearance)
          onTextReplaced(text, 0, text.length());
        scrollCaretIntoView();
        postInvalidate();
        ProgressNotifier.dismissCurrent();
      }

      @Override
      protected void onPreExecute() {
        // More than 10 pending replacements shows progress and clears all appearance spans. Exactly
        // 0 cancels, and then onPostExecute does not run, so no group is opened or closed.
        if (replacements.size() > 10) {
          ProgressNotifier
            .showProgress((Activity) getContext(),
              "formatting",
              "please wait for "
                  + replacements.size()
                  + " changes");
          clearAppearance = true;
        } else if (replacements.size() == 0) {
          cancel(false);
          return;
        } else {
          // With 1 to 10 pending replacements, only the first one decides whether appearance is
          // cleared.
          if (replacements.get(0).clearsAppearance())
            clearAppearance = true;
        }
        fullText = text;
        // Visible lines come from the current scroll and the measured height, before text is
        // replaced by the slice.
        int firstVisibleLine =
          layout.getLineForVertical(getScrollY());
        int lastVisibleLine =
          layout.getLineForVertical(getMeasuredHeight()
              - getPaddingBottom()
              + getScrollY());
        int firstVisibleOffset =
          layout.getLineStart(firstVisibleLine);
        int lastVisibleOffset =
          layout.getLineEnd(lastVisibleLine);
        // The copy keeps the spans of the visible range, so colors stay on screen while fullText
        // is edited.
        text =
          new SpannableStringBuilder(fullText,
            firstVisibleOffset, lastVisibleOffset);
        if (firstVisibleLine > 0) {
          StringBuffer buffer =
            new StringBuffer(firstVisibleLine);
          for (int i = 0; i < firstVisibleLine; i++)
            buffer.append('\n');
          text.insert(0, buffer);
        }
        oldLayout = layout;
        // The new layout is built over the slice, while oldLayout stays tied to fullText.
        rebuildLayout();
        // Edits made while the slice is shown are collected in one group, and suppressChanges
        // silences the reactions to them.
        history.beginGroup();
        suppressChanges = true;
      }
    }.execute();
  }

  /**
   * More than 10 undo groups are undone in the background. history edits the builder it was
   * created with, while the view draws a copy. Up to 10 are undone in place with suppressChanges
   * raised.
   */
  public void undo() {
    if (history.countUndoGroup() > 10) {
      new AsyncTask<Object, Object, Integer>() {
        SpannableStringBuilder fullText;
        Layout oldLayout;
        boolean clearAppearance;

        @Override
        protected Integer doInBackground(
            Object... arg) {
          if (clearAppearance) {
            for (Object span : fullText
              .getSpans(0, fullText.length(),
                UpdateAppearance.class))
              fullText.removeSpan(span);
          }
          // history.undo returns a caret position, or a negative value, which leaves the selection
          // as it is.
          return history.undo();
        }

        @Override
        protected void onPostExecute(
            Integer result) {
          suppressChanges = false;
          layout = oldLayout;
          text = fullText;
          if (clearAppearance)
            onTextReplaced(text, 0, text.length());
          if (result >= 0) {
            setSelection(result);
          }
          suppressChanges = false;
          postInvalidate();
          ProgressNotifier.dismissCurrent();
        }

        @Override
        protected void onPreExecute() {
          int count = history.countUndoGroup();
          // More than 200 groups also show progress and drop appearance spans, which are rebuilt
          // after the undo. From 11 to 200 neither happens.
          if (count > 200) {
            ProgressNotifier.showProgress(
              (Activity) getContext(), "undo",
              "please wait for " + count
                  + " changes");
            clearAppearance = true;
          } else if (count == 0) {
            cancel(false);
            return;
          }
          fullText = text;
          text =
            new SpannableStringBuilder(fullText);
          // The copy gets the same selection, so the caret does not jump while the undo runs.
          Selection.setSelection(text, Selection
            .getSelectionStart(fullText),
            Selection.getSelectionEnd(fullText));
          oldLayout = layout;
          rebuildLayout();
          suppressChanges = true;
        }
      }.execute();
    } else {
      // The fast path undoes directly on the live text. The flag keeps the per-change reactions
      // quiet.
      suppressChanges = true;
      int result = history.undo();
      if (result >= 0)
        setSelection(result);
      suppressChanges = false;
    }
  }

  /**
   * Mirrors undo, with the same thresholds of 10 and 200 groups and the same copy-and-swap steps,
   * using the redo history.
   */
  public void redo() {
    if (history.countRedoGroup() > 10) {
      new AsyncTask<Object, Object, Integer>() {
        SpannableStringBuilder fullText;
        Layout oldLayout;
        boolean clearAppearance;

        @Override
        protected Integer doInBackground(
            Object... arg) {
          if (clearAppearance) {
            for (Object span : fullText
              .getSpans(0, fullText.length(),
                UpdateAppearance.class))
              fullText.removeSpan(span);
          }
          return history.redo();
        }

        @Override
        protected void onPostExecute(
            Integer result) {
          suppressChanges = false;
          layout = oldLayout;
          text = fullText;
          if (clearAppearance)
            onTextReplaced(text, 0, text.length());
          if (result >= 0)
            setSelection(result);
          suppressChanges = false;
          postInvalidate();
          ProgressNotifier.dismissCurrent();
        }

        @Override
        protected void onPreExecute() {
          int count = history.countRedoGroup();
          if (count > 200) {
            ProgressNotifier.showProgress(
              (Activity) getContext(), "redo",
              "please wait for " + count
                  + " changes");
            clearAppearance = true;
          } else if (count == 0) {
            cancel(false);
            return;
          }
          fullText = text;
          text =
            new SpannableStringBuilder(fullText);
          Selection.setSelection(text, Selection
            .getSelectionStart(fullText),
            Selection.getSelectionEnd(fullText));
          oldLayout = layout;
          rebuildLayout();
          suppressChanges = true;
        }
      }.execute();
    } else {
      suppressChanges = true;
      int result = history.redo();
      if (result >= 0)
        setSelection(result);
      suppressChanges = false;
    }
  }

  /**
   * True when at least one message span is attached to the text.
   */
  @Override
  public boolean hasErrors() {
    return text.getSpans(0, text.length(),
      String.class).length > 0;
  }

  /**
   * The caret is the selection end, the moving side of a selection.
   */
  public int getCaretPosition() {
    return Selection.getSelectionEnd(text);
  }

  public Editable getText() {
    return text;
  }

  public boolean isFlinging() {
    return !scroller.isFinished();
  }

  public void stopFling() {
    scroller.forceFinished(true);
  }



  /**
   * Stops any pending repeated selection move in all four directions.
   */
  void cancelCallbacks() {
    removeCallbacks(downRepeater);
    removeCallbacks(upRepeater);
    removeCallbacks(leftRepeater);
    removeCallbacks(rightRepeater);
  }

  @Override
  public InputConnection onCreateInputConnection(
      final EditorInfo outAttrs) {
    if (inputConnection == null) {
      // Created once and reused. getEditable returns the field's current text, so swaps in
      // setText, formatAsync, undo and redo are seen by the input method.
      inputConnection = new BaseInputConnection(this, true) {

        @Override
        public Editable getEditable() {
          return text;
        }

        @Override
        public boolean performContextMenuAction(int id) {
          switch (id) {
          // button2 is mapped to redo and button1 to undo. The other ids are the standard
          // clipboard and select-all actions.
          case android.R.id.button2:
            redo();
            break;
          case android.R.id.button1:
            undo();
            break;
          case android.R.id.selectAll:
            Selection.selectAll(text);
            break;
          case android.R.id.cut:
            if (hasSelection()) {
              ClipboardManager clipboard =
                (ClipboardManager) getContext()
                  .getSystemService(
                    Context.CLIPBOARD_SERVICE);
              ClipData dataToCopy =
                ClipData
                  .newPlainText(
                    "cide",
                    text.subSequence(
                      getSelectionStart(),
                      getSelectionEnd()));
              clipboard
                .setPrimaryClip(dataToCopy);
              // Cut copies first and deletes only after the clip is set. With no selection, both
              // cut and copy do nothing.
              text.delete(getSelectionStart(),
                getSelectionEnd());
            }
            break;
          case android.R.id.copy:
            if (hasSelection()) {
              ClipboardManager clipboard =
                (ClipboardManager) getContext()
                  .getSystemService(
                    Context.CLIPBOARD_SERVICE);
              ClipData dataToCopy =
                ClipData
                  .newPlainText(
                    "cide",
                    text.subSequence(
                      getSelectionStart(),
                      getSelectionEnd()));
              clipboard
                .setPrimaryClip(dataToCopy);
            }
            break;
          case android.R.id.paste:
            ClipboardManager clipboard =
              (ClipboardManager) getContext()
                .getSystemService(
                  Context.CLIPBOARD_SERVICE);
            ClipData dataToPaste =
              clipboard.getPrimaryClip();
            // Pastes the first clip item, coerced to text, over the selection. An empty clipboard
            // is ignored.
            if (dataToPaste != null
                && dataToPaste.getItemCount() > 0)
              replaceSelection(dataToPaste
                .getItemAt(0).coerceToText(getContext()));
            break;
          default:
            return super
              .performContextMenuAction(id);
          }
          return true;
        }

        @Override
        public boolean commitText(
            CharSequence text,
            int newCursorPosition) {
          // The parameter text shadows the field. formatAfterInput receives only the committed
          // characters, which is how it recognizes a single '}' or ';'.
          boolean result =
            super.commitText(text, newCursorPosition);
          formatAfterInput(text);
          return result;
        }
      };
    }
    return inputConnection;
  }

  /**
   * Draws in this order: current-line tint, message squiggles, line numbers, gutter separator,
   * then, after shifting right by gutterWidth, the text with selection and cursor. Coordinates are
   * in layout space, with the margin and top padding applied by the translate.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    canvas.save();
    int scrollX = getScrollX();
    int scrollY = getScrollY();
    int visibleWidth =
      getMeasuredWidth() - getPaddingRight();
    int visibleHeight =
      getMeasuredHeight() - getPaddingBottom();

    canvas.clipRect(scrollX + gutterMargin, scrollY,
      scrollX + visibleWidth, scrollY
          + visibleHeight);
    canvas.translate(gutterMargin, getPaddingTop());

    // A last line below 0 means the clip is empty and nothing is drawn.
    long range = visibleRangePacked(canvas);
    int firstVisibleLine = unpackStart(range);
    int lastVisibleLine =
      unpackEnd(range);
    if (lastVisibleLine < 0)
      return;
    int selectionEnd =
      Selection.getSelectionEnd(text);
    if (selectionEnd >= 0) {
      // The caret's line is tinted from the gutter edge to the right of the visible area, and only
      // when it lies inside the visible range.
      int activeLine =
        layout.getLineForOffset(selectionEnd);
      if (activeLine >= firstVisibleLine
          && activeLine <= lastVisibleLine)
        drawLineHighlight(canvas, textPaint,
          gutterWidth, scrollX + visibleWidth,
          layout.getLineTop(activeLine),
          layout.getLineBottom(activeLine));
    }
    // Labels wider than three digits are shrunk by maxDigitSize / labelWidth and drawn at x 0.
    // Example: a four-digit label is drawn at 3/4 of the text size.
    float maxDigitSize =
      textPaint.measureText("000");
    lineNumberPaint.setTextSize(textPaint
      .getTextSize());

    int start = layout.getLineStart(firstVisibleLine);
    int end = layout.getLineEnd(lastVisibleLine);

    // Each message gets a zigzag one digit wide under its anchor: up a quarter width, down a half,
    // up a quarter. It adds gutterWidth itself, because this runs before the translate to the text
    // area.
    String[] lint =
      text.getSpans(start, end, String.class);
    for (int i = 0; i < lint.length; i++) {
      int offset = text.getSpanStart(lint[i]);
      int line = layout.getLineForOffset(offset);
      float x = layout.getPrimaryHorizontal(offset);
      squigglePath
        .moveTo(
          x + gutterWidth,
          layout.getLineBottom(line)
              + digitWidth / 4);
      squigglePath.rLineTo(digitWidth / 4,
        -digitWidth / 2);
      squigglePath.rLineTo(digitWidth / 2,
        digitWidth / 2);
      squigglePath.rLineTo(digitWidth / 4,
        -digitWidth / 2);
    }
    if (!squigglePath.isEmpty()) {
      canvas
        .drawPath(squigglePath, squigglePaint);
      squigglePath.reset();
    }
    boolean first = true;
    int lineIndex = 0;
    if (wordWrap) {
      // Counts the logical lines above the visible range. first records whether the last hidden
      // visual line ended in '\n', meaning the first visible line starts a new logical line.
      for (int i = 0; i < firstVisibleLine; i++) {
        int lineEnd = layout.getLineEnd(i);
        first = text.charAt(lineEnd - 1) == '\n';
        if (first)
          lineIndex++;
      }
      for (int i = firstVisibleLine; i <= lastVisibleLine; i++) {
        // With word wrap, only visual lines that start a logical line get a number. Continuation
        // lines stay unlabeled.
        if (first) {
          int baseline = getLayout().getLineBaseline(i);
          String label = String.valueOf(1 + lineIndex);
          float labelWidth = textPaint.measureText(label);
          if (maxDigitSize < labelWidth) {
            lineNumberPaint.setTextSize(textPaint.getTextSize()
                * maxDigitSize / labelWidth);
            canvas.drawText(label, 0, baseline,
              lineNumberPaint);

          } else
            canvas.drawText(label, gutterWidth - digitWidth
                - labelWidth, baseline,
              lineNumberPaint);
          first = false;
        }
        // Only drawn lines add to the width, so maxLineWidth reflects the widest line that has
        // been visible.
        maxLineWidth =
          Math
            .max(
              (int) layout.getLineWidth(i)
                  + gutterWidth
                  + digitWidth,
              maxLineWidth);
        int lineEnd = layout.getLineEnd(i);
        if (lineEnd > 0) {
          char last = text.charAt(lineEnd - 1);
          if (last == '\n') {
            lineIndex++;
            first = true;
          }
        }
      }
    } else {
      // Without wrapping, visual line i is logical line i + 1.
      for (int i = firstVisibleLine; i <= lastVisibleLine; i++) {
        int baseline = getLayout().getLineBaseline(i);
        String label = String.valueOf(1 + i);
        float labelWidth = textPaint.measureText(label);
        if (maxDigitSize < labelWidth) {
          lineNumberPaint.setTextSize(textPaint.getTextSize()
              * maxDigitSize / labelWidth);
          canvas.drawText(label, 0, baseline,
            lineNumberPaint);

        } else
          canvas.drawText(label, gutterWidth - digitWidth
              - labelWidth, baseline, lineNumberPaint);
        maxLineWidth =
          Math
            .max(
              (int) layout.getLineWidth(i)
                  + gutterWidth
                  + digitWidth,
              maxLineWidth);
      }
    }
    // The separator sits half a digit left of the gutter edge and ends at the last visible line's
    // bottom or at the clip, whichever is higher.
    canvas.getClipBounds(tempRect);
    canvas
      .drawLine(
        gutterWidth - digitWidth / 2,
        tempRect.top,
        gutterWidth - digitWidth / 2,
        Math.min(tempRect.bottom,
          layout.getLineBottom(lastVisibleLine)),
        lineNumberPaint);
    canvas.translate(gutterWidth, 0);

    Path highlight = getUpdatedHighlightPath();
    // The highlight path and paint prepared just above are drawn under the text, and the cursor
    // drawable is painted over it.
    layout.draw(canvas, highlight, highlightPaint, 0);

    for (int i = 0; i < cursorDrawableCount; i++)
      cursorDrawables[i].draw(canvas);

    canvas.restore();
    super.onDraw(canvas);
  }

  @Override
  public boolean onKeyDown(int keyCode,
      KeyEvent event) {
    if (inputConnection != null) {
      // Character keys go through the input connection, so its commitText override also runs
      // formatAfterInput.
      if (event.isPrintingKey()) {
        final String text =
          String.valueOf((char) event.getUnicodeChar());
        inputConnection.commitText(text, text
          .length());
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_SPACE) {
        inputConnection.commitText(" ", 1);
        return true;
      }
      // Inside a marker span, Tab removes that marker and selects the first remaining one in
      // getSpans order, which is not necessarily the next one after the caret. Without a marker it
      // inserts a tab.
      if (keyCode == KeyEvent.KEYCODE_TAB) {
        int position =
          Selection.getSelectionEnd(text);
        BackgroundColorSpan[] spanArray =
          text.getSpans(position, position,
            BackgroundColorSpan.class);
        if (spanArray.length > 0) {
          BackgroundColorSpan span = spanArray[0];
          text.removeSpan(span);
          spanArray =
            text.getSpans(0, text.length(),
              BackgroundColorSpan.class);
          // follow next marker
          if (spanArray.length > 0) {
            span = spanArray[0];
            position = text.getSpanStart(span);
            setSelectionRange(position, text
              .getSpanEnd(span));
          } else
            postInvalidate();
        } else
          inputConnection.commitText("\t", 1);
        return true;
      }

      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        int position =
          Selection.getSelectionEnd(text);
        // Enter inside a marker ends linked editing: all markers are removed and no newline is
        // inserted.
        if (text.getSpans(position, position,
          BackgroundColorSpan.class).length > 0) {
          for (BackgroundColorSpan span : text.getSpans(0,
            text.length(),
            BackgroundColorSpan.class))
            text.removeSpan(span);
          postInvalidate();
          return true;
        }
        if (event.isAltPressed()) {
          showMessageAt(position);
          return true;
        }
        // Shift+Enter first moves the caret to the end of its logical line, so the new line opens
        // below it.
        if (event.isShiftPressed()) {
          while (position < text.length()) {
            if (text.charAt(position) != '\n')
              position++;
            else
              break;
          }
          setSelection(position);
        }
        int currentLine =
          layout.getLineForOffset(position);
        int currentOffset =
          layout.getLineEnd(currentLine);
        // Walks back over wrapped visual lines to the start of the caret's logical line. Its
        // leading whitespace becomes the indent.
        while (layout.getLineStart(currentLine) > 0
            && text.charAt(layout
              .getLineStart(currentLine) - 1) != '\n')
          currentLine--;

        // The '\n' is turned into '-' and a ';' is appended so trim does not count them as
        // whitespace. Example: "   \n" becomes "   -;", which gives an indent of 3.
        String currentLineSpan =
          (text.subSequence(
            layout.getLineStart(currentLine),
            currentOffset) + ";")
            .replace('\n', '-');
        String autoIndent =
          "\n"
              + currentLineSpan.substring(
                0,
                currentLineSpan.length()
                    - currentLineSpan.trim()
                      .length());
        inputConnection.commitText(autoIndent, 1);
        return true;
      }

      if (keyCode == KeyEvent.KEYCODE_DEL) {
        if (hasSelection()) {
          int selectionStart = getSelectionStart();
          int selectionEnd = getSelectionEnd();
          text.delete(selectionStart,
            selectionEnd);
        } else {
          // When only whitespace precedes the caret on its visual line, that whitespace and the
          // character before it are removed together. Example: "foo\n    |" deletes 5 chars and
          // joins the caret to "foo".
          int caret = getCaretPosition();
          final int lineNumber =
            layout.getLineForOffset(caret);
          final int lineStart =
            layout.getLineStart(lineNumber);
          final CharSequence slice =
            text.subSequence(lineStart, caret);
          if (slice.toString().trim().length() == 0)
            inputConnection
              .deleteSurroundingText(
                slice.length() + 1, 0);
          else
            inputConnection
              .deleteSurroundingText(1, 0);
        }
        return true;
      }

      if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
        if (hasSelection()) {
          int selectionStart = getSelectionStart();
          int selectionEnd = getSelectionEnd();
          text.delete(selectionStart,
            selectionEnd);
        } else
          inputConnection
            .deleteSurroundingText(0, 1);
        return true;
      }
    }
    // Navigation works without an input connection. Shift extends the selection, and no shift
    // moves the caret.
    if (event.isShiftPressed()) {
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        Selection.extendLeft(text, layout);
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        Selection.extendRight(text, layout);
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        Selection.extendUp(text, layout);
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        Selection.extendDown(text, layout);
        return true;
      }


      // Home goes to the first non-blank character, or to the line edge when the caret is already
      // there or before it. End goes likewise to the last non-blank character or the right edge.
      if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
        int offset = getHomeOffset();
        if (offset < 0) {
          Selection.extendToLeftEdge(text, layout);
        } else {
          Selection.extendSelection(text,
            offset);
        }
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_MOVE_END) {
        int offset = getEndOffset();
        if (offset < 0) {
          Selection.extendToRightEdge(text,
            layout);
        } else {
          Selection.extendSelection(text,
            offset);
        }
        return true;
      }
    } else {

      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        Selection.moveLeft(text, layout);
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        Selection.moveRight(text, layout);
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        Selection.moveUp(text, layout);
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        Selection.moveDown(text, layout);
        return true;
      }
      //handle jump to first or last character in line
      //containing caret
      if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
        int offset = getHomeOffset();
        if (offset < 0) {
          Selection.moveToLeftEdge(text,
            layout);
        } else
          Selection.setSelection(text, offset);
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_MOVE_END) {
        int offset = getEndOffset();
        if (offset < 0) {
          Selection.moveToRightEdge(text,
            layout);
        } else
          Selection.setSelection(text, offset);
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Copy, cut, paste and select-all shortcuts reuse the input connection's context actions. They
   * are consumed even before a connection exists.
   */
  @Override
  public boolean onKeyShortcut(int keyCode,
      KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_C) {
      if (inputConnection != null)
        inputConnection.performContextMenuAction(android.R.id.copy);
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_X) {
      if (inputConnection != null)
        inputConnection.performContextMenuAction(android.R.id.cut);
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_V) {
      if (inputConnection != null)
        inputConnection.performContextMenuAction(android.R.id.paste);
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_A) {
      if (inputConnection != null)
        inputConnection.performContextMenuAction(android.R.id.selectAll);
      return true;
    }
    return super.onKeyShortcut(keyCode, event);
  }

  @Override
  protected void onLayout(boolean changed,
      int left,
      int top,
      int right,
      int bottom) {
    // With word wrap, the layout is only ever widened to the new content width. A narrower view
    // keeps the wider layout.
    if (changed && wordWrap) {
      int contentWidth = getContentWidth();
      if (layout.getWidth() < contentWidth)
        layout.increaseWidthTo(contentWidth);
    }
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The gesture handler gets the event first, and View's handling runs only when it declines.
    return touchHandler.onTouch(event) || super.onTouchEvent(event);
  }

  protected void setError(CharSequence ssb) {
  }

  /**
   * Index 0 selects the default typeface (null), 1 to 3 the built-in families, and 4 and 5 fonts
   * loaded from the app's assets. Any other index changes nothing.
   */
  public void setFont(int index) {
    Typeface typeface;
    switch (index) {
    case 0:
      typeface = null;
      break;
    case 1:
      typeface = Typeface.SERIF;
      break;
    case 2:
      typeface = Typeface.SANS_SERIF;
      break;
    case 3:
      typeface = Typeface.MONOSPACE;
      break;
    case 4:
      typeface =
        Typeface.createFromAsset(
          getResources().getAssets(),
          "Courier.ttf");
      break;
    case 5:
      typeface =
        Typeface.createFromAsset(
          getResources().getAssets(),
          "Menlo-Regular.ttf");
      break;
    default:
      return;
    }
    setTypeface(typeface);
  }

  public void setFontSize(float fontSize) {
    // The size is in sp. A value of 0 or less falls back to the 14sp size set in init. Equal sizes
    // skip the rebuild.
    float size =
      fontSize > 0
          ? TypedValue
            .applyDimension(
              TypedValue.COMPLEX_UNIT_SP,
              fontSize, getResources()
                .getDisplayMetrics())
          : this.fontSize;
    if (size != textPaint.getTextSize()) {
      textPaint.setTextSize(size);
      // updateMetrics must run before rebuildLayout, since it changes the gutter padding that sets
      // the wrap width.
      updateMetrics();
      rebuildLayout();
      postInvalidate();
    }
  }

  protected void setHorizontallyScrolling(
      boolean wrapMode) {
  }

  public void setSelection(int position) {
    Selection.setSelection(text, position);
  }

  protected void setText(final CharSequence text) {
    // Runs later on the view's thread. A different SpannableStringBuilder is taken over directly,
    // with its stored layout and scroll restored when it carries them. Any other CharSequence is
    // copied into a new builder. Every path ends with a caret of at least 0 and a fresh undo
    // history.
    post(new Runnable() {

      @Override
      public void run() {
        if (text instanceof SpannableStringBuilder) {
          if (CodeEditView.this.text != text) {
            final SpannableStringBuilder oldSpannable =
              CodeEditView.this.text;
            // The old text stops reporting to this view. Its current layout and scroll are stored
            // on it as a LayoutState span, so switching back to it restores them.
            oldSpannable.removeSpan(textWatcher);
            oldSpannable.setSpan(
              new LayoutState(layout,
                getScrollX(), getScrollY()),
              0, oldSpannable.length(),
              Spanned.SPAN_INCLUSIVE_INCLUSIVE | (100 << Spanned.SPAN_PRIORITY_SHIFT));
            CodeEditView.this.text =
              (SpannableStringBuilder) text;
            // Removes any text watcher already on the new text, so exactly one is attached over
            // its full length.
            clearSpans(EditorTextWatcher.class);
            CodeEditView.this.text.setSpan(
              textWatcher, 0,
              CodeEditView.this.text.length(),
              Spanned.SPAN_INCLUSIVE_INCLUSIVE | (100 << Spanned.SPAN_PRIORITY_SHIFT));

            LayoutState[] layoutSpans =
              CodeEditView.this.text.getSpans(0,
                CodeEditView.this.text.length(),
                LayoutState.class);
            if (layoutSpans.length > 0) {
              for (LayoutState layoutState : layoutSpans)
                CodeEditView.this.text
                  .removeSpan(layoutState);
              layout = layoutSpans[0].layout;
              scrollTo(layoutSpans[0].scrollX,
                layoutSpans[0].scrollY);
              // A stored layout built for another text object is not reused.
              if (layout.getText() != CodeEditView.this.text)
                rebuildLayout();
            } else
              rebuildLayout();
            // Appearance spans are rebuilt only for text that has none, such as text shown for the
            // first time.
            if (CodeEditView.this.text
              .getSpans(0,
                CodeEditView.this.text
                  .length(),
                UpdateAppearance.class).length == 0) {
              setTabStop(tabWidth);
              onTextReplaced(CodeEditView.this.text,
                0, CodeEditView.this.text.length());
            }
            postInvalidate();
          }
        } else {
          CodeEditView.this.text =
            new SpannableStringBuilder(text);
          rebuildLayout();
          setTabStop(tabWidth);
          onTextReplaced(CodeEditView.this.text,
            0, CodeEditView.this.text.length());
          postInvalidate();
        }
        if (Selection.getSelectionEnd(CodeEditView.this.text) < 0)
          Selection.setSelection(CodeEditView.this.text, 0);
        history =
          new TextUndoManager(CodeEditView.this.text);
      }
    });
  }



  public void setTabStop(int width) {
    // Sets ten tab stops at multiples of width spaces. Example: width 4 with an 8px space gives
    // stops at 32, 64, ..., 320. Old stops are removed first so repeated calls do not pile up.
    int px =
      (int) (width * textPaint.measureText(" "));
    for (TabStopSpan span : text.getSpans(0, text
      .length(), TabStopSpan.class))
      text.removeSpan(span);
    for (int i = 1; i < 11; i++) {
      TabStopSpan span = new TabStopSpan.Standard(px * i);
      text.setSpan(span, 0, text.length(),
        Spanned.SPAN_INCLUSIVE_INCLUSIVE | (100 << Spanned.SPAN_PRIORITY_SHIFT));
    }
  }

  public void setTabWidth(int tabWidth) {
    if (tabWidth != this.tabWidth) {
      this.tabWidth = tabWidth;
      setTabStop(tabWidth);
    }
  }

  /**
   * A change rebuilds the layout at the new width, then scrolls the caret into view. A repeated
   * value does nothing.
   */
  public void setWordWrap(boolean value) {
    if (value != wordWrap) {
      wordWrap = value;
      layout =
        new DynamicLayout(text, textPaint,
            wordWrap
                ? getContentWidth()
                : Integer.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL, 1.0f,
            0.0f, false);
      scrollCaretIntoView();
      postInvalidate();
    }
  }

  /**
   * Reacts only to the selection's own spans. Whichever side did not change is taken from the
   * buffer. Example: SELECTION_END moving to 12 gives onSelectionMoved(current start, 12). Changes
   * flagged SPAN_INTERMEDIATE are ignored until the final one.
   */
  void onSelectionSpanChanged(
      Spanned buffer,
      Object what,
      int oldStart,
      int newStart,
      int oldEnd,
      int newEnd) {
    if (suppressChanges)
      return;
    boolean isSelection = false;
    if (what == Selection.SELECTION_START)
      isSelection = true;
    else
      newStart = -1;
    if (what == Selection.SELECTION_END)
      isSelection = true;
    else
      newEnd = -1;
    if (isSelection
        && (buffer.getSpanFlags(what)
            & Spanned.SPAN_INTERMEDIATE) == 0)
      onSelectionMoved(
        newStart >= 0 ? newStart : Selection
          .getSelectionStart(buffer),
        newEnd >= 0 ? newEnd : Selection
          .getSelectionEnd(buffer));
  }

  /**
   * Long-press selection. Outside the current selection it selects the colored token, or the Java
   * identifier, at the touched offset. Inside the selection it selects the whole visual line
   * instead. Offsets at or past the end of the text are ignored.
   */
  public void selectWordAt(MotionEvent e) {
    if (actionModeListener != null)
      actionModeListener.startActionModeByView(this);
    int line =
      layout.getLineForVertical((int) e.getY()
          + getScrollY() - getPaddingTop());
    int offset =
      layout.getOffsetForHorizontal(line, e.getX()
          + getScrollX()
          - getPaddingLeft());
    if (offset >= text.length())
      return;
    if (isInSelection(offset)) {
      setSelectionRange(layout.getLineStart(line),
        layout.getLineEnd(line));
    } else {
      ForegroundColorSpan[] spans =
        text.getSpans(offset, offset,
          ForegroundColorSpan.class);
      int start;
      if (spans.length > 0)
      {
        // A ForegroundColorSpan at the offset is taken as the token, and its range is selected as
        // a whole.
        start = text.getSpanStart(spans[0]);
        offset = text.getSpanEnd(spans[0]);
      }
      else
      {
        // walk back to the first character of the identifier
        start = offset;
        int previous = start;
        // Steps left while characters are identifier parts, keeping the last good one. A
        // non-identifier at the offset itself leaves start at the offset. Example: "foo.bar"
        // touched at 5 gives start 4, because 3 is '.'.
        while (true) {
          if (!Character.isJavaIdentifierPart(text.charAt(start))) {
            start = previous;
            break;
          }
          if (start - 1 < 0)
            break;
          previous = start;
          start--;
        }

        // Steps right past identifier characters, stopping at the end of the text. Continuing the
        // example, offset runs to 7, so "bar" is selected.
        while (Character.isJavaIdentifierPart(text
          .charAt(offset))) {
          offset++;
          if (offset >= text.length())
            break;
        }
      }

      setSelectionRange(start, offset);
    }
  }

  /**
   * A span that stores a text's layout and scroll position while another text is shown. setText
   * removes it and restores from it when that text returns.
   */
  class LayoutState
  {
    Layout layout;
    int scrollX, scrollY;
    LayoutState(Layout layout, int x, int y) {
      this.layout = layout;
      this.scrollX = x;
      this.scrollY = y;
    }
  }
}
