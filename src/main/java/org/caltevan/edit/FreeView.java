package org.caltevan.edit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.myopicmobile.mywarrior.android.TouchTarget;
import com.myopicmobile.mywarrior.common.AbstractDocument;
import com.myopicmobile.mywarrior.common.ColorScheme;
import com.myopicmobile.mywarrior.common.ColorScheme.Colorable;
import com.myopicmobile.mywarrior.common.Lexer;
import com.myopicmobile.mywarrior.common.Pair;
import com.myopicmobile.mywarrior.common.TextBuffer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.c.ide.R;
import org.c.ide.store.GiftStore;
import org.caltevan.cide.ClangCompletion;
import org.caltevan.cide.DiagnosticTask;
import org.caltevan.common.MutableColorScheme;
import org.caltevan.edit.callback.DocumentBuffer;
import org.caltevan.edit.callback.EditorView;

/**
 * The code editor. Shows its EditorBuffer row by row (a row is a line, rows do not wrap) in the
 * colours of a ColorScheme by the lexer's spans, with the caret, the selection and the buffer's
 * annotations; takes typing from the input method and from hardware keys; scrolls with
 * EditorGestureListener; shows ClangCompletion's completions in a CompletionPopup.
 * <p>
 * The selection runs between the caret and the mark (the marked offset); without a mark it is
 * empty, at the caret.
 */
public class FreeView extends View implements EditorView, TouchTarget, DocumentBuffer {

   /** A parameter left to fill in a completion, as clang's completion text writes it: '<int x>'. */
   public static final Pattern PLACEHOLDER = Pattern.compile("'<[^\\n]*?>'");

   /** The theme's accent colour, for the marks of the completion list. */
   public static ColorStateList accentColors = ColorStateList.valueOf(0xFFFF4081);

   // #include <name or #include "name, up to the caret
   private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*(?:include|import)\\s*([<\"])([^>\"]*)$");
   // documents shorter than this relex after every typing pause, deletions included
   private static final int QUICK_REFRESH_LENGTH = 1 << 16;

   /** While set, EditorBuffer leaves the refresh of its edits to whoever set it. */
   public boolean batchEdit;
   /** Whether Tab goes to the next placeholder and a placeholder holds diagnostics back. */
   public boolean placeholdersEnabled = true;

   private EditorBuffer buffer;
   private ColorScheme colorScheme = new ColorScheme();
   private String filePath = "";
   private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint fillPaint = new Paint();
   private final Paint highlightPaint = new Paint();
   private final GestureDetector gestureDetector;
   private final TapGestureListener tapListener;
   private final Rect box = new Rect();
   private int lineHeight, ascent;
   private float caretWidth, textWidth;
   private int tabWidth = 4;
   private int caret, mark = -1;
   // the caret as getCursors gave it to an edit session of replaceRange calls
   private int[] cursors;
   private int batchDepth;
   private boolean contentDirty;
   private int highlightLine = -1;
   private boolean highlightError;

   private CompletionPopup popup;
   private int wordStart = -1;
   private boolean completing;
   // one bit per kind of completion set with setCompletionEnabled
   private int completionTypes = ~0;

   // the row measureRow measured last: its characters without the '\n', and the x of each
   // character and of the row's end
   private char[] rowChars = new char[0];
   private float[] rowX = new float[1], widths = new float[0];
   private int rowStart, rowLength;

   public FreeView(Context context) {
      this(context, null);
   }

   public FreeView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setFocusable(true);
      setFocusableInTouchMode(true);
      TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
      ColorStateList accent = a.getColorStateList(0);
      if (accent != null) {
         accentColors = accent;
      }
      a.recycle();
      caretWidth = 2 * getResources().getDisplayMetrics().density;
      textPaint.setTypeface(Typeface.MONOSPACE);
      textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
            getResources().getDisplayMetrics()));
      updateMetrics();
      buffer = new EditorBuffer(this);
      tapListener = new TapGestureListener(this);
      gestureDetector = new GestureDetector(context, new EditorGestureListener(this));
   }

   // ----- the document

   /**
    * Shows text as the document of the file at filePath, unmodified, the caret at its start.
    */
   public void setText(CharSequence text, String filePath) {
      removeCallbacks(buffer);
      hideCompletion();
      resetCompletion();
      this.filePath = filePath != null ? filePath : "";
      buffer = new EditorBuffer(new TextBuffer(text), this);
      caret = 0;
      mark = -1;
      scrollTo(0, 0);
      updateFrom(0, true);
   }

   /**
    * A file's text as OpenFileTask delivers it, read or kept.
    */
   @Override
   public void onEntryChanged(String path, boolean fromFile, CharSequence content) {
      setText(content, path);
   }

   public AbstractDocument getDocument() {
      return buffer;
   }

   /**
    * A copy of the text.
    */
   @Override
   public String getText() {
      return buffer.toString();
   }

   @Override
   public String getFilePath() {
      return filePath;
   }

   @Override
   public boolean isModified() {
      return buffer.modified;
   }

   /**
    * Marks the text as saved (false) or as changed since.
    */
   public void setModified(boolean modified) {
      buffer.modified = modified;
   }

   /**
    * Whether edits wait for their refresh (relexing, diagnostics).
    */
   @Override
   public boolean isContentDirty() {
      return contentDirty;
   }

   @Override
   public boolean isReadOnly() {
      return buffer.isLocked();
   }

   /**
    * Whether edits are dropped: the document is locked or the account restricted.
    */
   public boolean isEditLocked() {
      return buffer.isLocked() || GiftStore.isRestricted(true);
   }

   /**
    * Locks (false) or unlocks the document; returns whether it was editable.
    */
   @Override
   public boolean setEditable(boolean en) {
      boolean was = !buffer.isLocked();
      buffer.setLocked(!en);
      return was;
   }

   // ----- editing

   /**
    * Replaces start..end with text, the caret going after it. A locked or restricted document
    * drops the edit (EditorBuffer does) and the caret stays.
    */
   private void replace(int start, int end, CharSequence text) {
      if (isEditLocked()) {
         return;
      }
      long when = System.currentTimeMillis();
      if (end > start) {
         buffer.delete(start, end - start, when);
      }
      if (text.length() > 0) {
         buffer.insert(text.toString().toCharArray(), start, when);
      }
      if (batchEdit) {
         contentDirty = true;
      }
      mark = -1;
      caret = start + text.length();
      makeCaretVisible();
   }

   /**
    * Replaces start..end as one edit that this view refreshes at once; no completion follows it.
    */
   private void replaceNow(int start, int end, CharSequence text) {
      batchEdit = true;
      replace(start, end, text);
      batchEdit = batchDepth > 0;
      updateFrom(start, false);
   }

   /**
    * Types text over the selection. Text that does not end in a completion trigger closes the
    * completion list.
    */
   private void type(CharSequence text) {
      replace(getSelectionStart(), getSelectionEnd(), text);
      if (text.length() == 0 || !isCompletionTrigger(text.charAt(text.length() - 1))) {
         hideCompletion();
      }
   }

   /**
    * Deletes the selection or, without one, before characters before the caret and after
    * characters after it.
    */
   private void delete(int before, int after) {
      if (hasSelection()) {
         replace(getSelectionStart(), getSelectionEnd(), "");
      } else {
         replace(Math.max(0, caret - before), Math.min(buffer.length(), caret + after), "");
      }
      hideCompletion();
   }

   // ----- DocumentBuffer: RecordApplier's edits, as clang-format's

   /**
    * Replaces count characters at offset with text, in an edit session that endEdit ends.
    */
   @Override
   public void replaceRange(int offset, int count, String text) {
      batchEdit = true;
      replace(offset, offset + count, text);
   }

   /**
    * Replaces the whole text, as one edit.
    */
   @Override
   public void setText(String text) {
      replaceNow(0, buffer.length(), text);
   }

   /**
    * The text in the platform's charset, as RecordApplier reads its byte offsets.
    */
   @Override
   public byte[] getBytes() {
      return getText().getBytes();
   }

   /**
    * The caret, for an edit session to move along with its edits.
    */
   @Override
   public int[] getCursors() {
      cursors = new int[] { caret };
      return cursors;
   }

   /**
    * Ends the edit session: the text is refreshed once and the caret goes where the edits moved
    * it.
    */
   @Override
   public void endEdit(String kind) {
      batchEdit = batchDepth > 0;
      updateFrom(0, false);
      moveCaret(cursors[0]);
   }

   @Override
   public void setLineText(int index, CharSequence seq) {
      int start = buffer.getLineOffset(index);
      if (start >= 0) {
         replaceNow(start, start + buffer.getRowSize(index) - 1, seq);
      }
   }

   /**
    * Replaces the range range[0]..range[1] with text; range becomes the range of the new text.
    * False when the range is not in the document.
    */
   @Override
   public boolean findAndReplace(StringBuffer text, int[] range) {
      if (range[0] < 0 || range[0] > range[1] || range[1] > buffer.length()) {
         return false;
      }
      replaceNow(range[0], range[1], text);
      range[1] = range[0] + text.length();
      return true;
   }

   /**
    * Selects the next (isForward) or previous occurrence of data from the selection.
    */
   @Override
   public void findText(String data, boolean isForward) {
      String text = getText();
      int found = isForward ? text.indexOf(data, getSelectionEnd())
            : text.lastIndexOf(data, getSelectionStart() - 1);
      if (found >= 0) {
         selectRange(found, data.length());
      }
   }

   /**
    * Searches for query again, the text having changed maybe, marking and selecting its matches.
    */
   public void submitQuery(String query) {
      buffer.onQueryTextChange(query);
   }

   /**
    * EditorBuffer changed the text; it refreshes it after the typing pause.
    */
   public void onTextEdited() {
      contentDirty = true;
      invalidate();
   }

   /**
    * Whether each refresh relexes, deletions too, and comes sooner: short documents.
    */
   public boolean isQuickRefresh() {
      return buffer.getTextLength() < QUICK_REFRESH_LENGTH;
   }

   /**
    * Lexes the document again and redoes what follows from the text: the width of the widest
    * row, the diagnostics (force: even with no edit pending) and the caret. The lexer takes the
    * whole document, so offset, the first changed one, is not needed.
    */
   public void updateFrom(int offset, boolean force) {
      Lexer.tokenize(buffer);
      contentDirty = false;
      textWidth = 0;
      for (int row = 0; row < buffer.getRowCount(); row++) {
         measureRow(row);
         textWidth = Math.max(textWidth, rowX[rowLength]);
      }
      buffer.updateHighlights(force);
      updateCaret();
   }

   /**
    * Runs the buffer's diagnostics for this view when clang serves the file: for C and C++ files
    * ClangCompletion.setCompileOptions clears clangDisabled.
    */
   public void applyDiagnostics(DiagnosticTask task) {
      task.setEditor(this);
      if (!ClangCompletion.clangDisabled) {
         task.run();
      }
   }

   // ----- caret and selection

   @Override
   public int getCaretPosition() {
      return caret;
   }

   public int getSelectionStart() {
      return mark < 0 ? caret : Math.min(mark, caret);
   }

   public int getSelectionEnd() {
      return mark < 0 ? caret : Math.max(mark, caret);
   }

   @Override
   public boolean hasSelection() {
      return mark >= 0 && mark != caret;
   }

   @Override
   public String getSelectedText() {
      return buffer.subSequence(getSelectionStart(), getSelectionEnd()).toString();
   }

   @Override
   public void moveCaret(int offset) {
      hideCompletion();
      mark = -1;
      caret = clamp(offset);
      updateCaret();
   }

   /**
    * Selects length characters from start, the caret at their end.
    */
   public void selectRange(int start, int length) {
      mark = clamp(start);
      caret = clamp(start + length);
      updateCaret();
   }

   /**
    * range[0]..range[1] becomes the selection.
    */
   @Override
   public void setSelection(int[] range) {
      selectRange(range[0], range[1] - range[0]);
   }

   /**
    * Sets the selection's other end; -1 drops the selection.
    */
   public void setMarkedOffset(int offset) {
      mark = offset < 0 ? -1 : clamp(offset);
      invalidate();
   }

   /**
    * Shows the caret where it is: scrolled into view, the bracket matching its own marked.
    */
   public void updateCaret() {
      buffer.highlightMatchingBracket(caret);
      makeCaretVisible();
      invalidate();
   }

   /**
    * Tells the input method where the selection is, offset being the caret.
    */
   public void setEditInfo(int offset) {
      InputMethodManager imm = (InputMethodManager) getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
         int other = mark < 0 ? offset : mark;
         imm.updateSelection(this, Math.min(offset, other), Math.max(offset, other), -1, -1);
      }
   }

   private int clamp(int offset) {
      return Math.max(0, Math.min(offset, buffer.length()));
   }

   private void makeCaretVisible() {
      // not laid out yet
      if (getWidth() == 0) {
         return;
      }
      getBoundingBox(caret, 0, box);
      int x = Math.min(getScrollX(), box.left - getPaddingLeft());
      x = Math.max(x, box.left + (int) caretWidth + getPaddingRight() - getWidth());
      int y = Math.min(getScrollY(), box.top - getPaddingTop());
      y = Math.max(y, box.bottom + getPaddingBottom() - getHeight());
      scrollTo(Math.max(0, x), Math.max(0, y));
   }

   // ----- input

   @Override
   public boolean onCheckIsTextEditor() {
      return true;
   }

   @Override
   public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
      outAttrs.initialSelStart = getSelectionStart();
      outAttrs.initialSelEnd = getSelectionEnd();
      return new BaseInputConnection(this, false) {

         @Override
         public boolean commitText(CharSequence text, int newCursorPosition) {
            type(text);
            return true;
         }

         @Override
         public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            delete(beforeLength, afterLength);
            return true;
         }

         @Override
         public boolean sendKeyEvent(KeyEvent event) {
            // a text sent as one event
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE
                  && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
               type(event.getCharacters());
               return true;
            }
            return dispatchKeyEvent(event);
         }

         // the input method's batch is refreshed once, at its end
         @Override
         public boolean beginBatchEdit() {
            batchDepth++;
            batchEdit = true;
            return true;
         }

         @Override
         public boolean endBatchEdit() {
            if (batchDepth > 0 && --batchDepth == 0) {
               batchEdit = false;
               if (contentDirty) {
                  updateFrom(caret, false);
               }
            }
            return true;
         }
      };
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (popup != null && popup.handleKeyDown(keyCode, event)) {
         return true;
      }
      switch (keyCode) {
         case KeyEvent.KEYCODE_DEL:
            delete(1, 0);
            return true;
         case KeyEvent.KEYCODE_FORWARD_DEL:
            delete(0, 1);
            return true;
         case KeyEvent.KEYCODE_ENTER:
            type("\n");
            return true;
         case KeyEvent.KEYCODE_TAB:
            if (!buffer.jumpToTabMatch('\t', caret)) {
               type("\t");
            }
            return true;
         case KeyEvent.KEYCODE_DPAD_LEFT:
            moveCaret(caret - 1);
            return true;
         case KeyEvent.KEYCODE_DPAD_RIGHT:
            moveCaret(caret + 1);
            return true;
         case KeyEvent.KEYCODE_DPAD_UP:
         case KeyEvent.KEYCODE_DPAD_DOWN:
            int row = buffer.findRowNumber(caret);
            getBoundingBox(caret, 0, box);
            row += keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            row = Math.max(0, Math.min(row, buffer.getRowCount() - 1));
            moveCaret(offsetInRow(row, box.left - getPaddingLeft()));
            return true;
      }
      int c = event.getUnicodeChar(event.getMetaState());
      if (c > 0 && (c & KeyCharacterMap.COMBINING_ACCENT) == 0 && !event.isCtrlPressed()) {
         type(new String(Character.toChars(c)));
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (isCompletionVisible() && popup.handleKeyUp(keyCode, event)) {
         return true;
      }
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      if (popup != null && popup.handleBackKey(keyCode, event, this)) {
         return true;
      }
      return super.onKeyPreIme(keyCode, event);
   }

   /**
    * Presses the key keyCode; returns whether it did something.
    */
   @Override
   public boolean handleKey(int keyCode) {
      return onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
   }

   @Override
   public void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager) getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
         imm.hideSoftInputFromWindow(getWindowToken(), 0);
      }
   }

   @Override
   public boolean hasInputFocus() {
      InputMethodManager imm = (InputMethodManager) getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
      return isFocused() && imm != null && imm.isActive(this);
   }

   // ----- touch

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
   }

   /**
    * A click that no touch made (accessibility, a keyboard) is a tap at the caret.
    */
   @Override
   public boolean performClick() {
      super.performClick();
      getBoundingBox(caret, 0, box);
      long now = SystemClock.uptimeMillis();
      MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
            box.left - getScrollX(), box.exactCenterY() - getScrollY(), 0);
      tapListener.onSingleTapUp(tap);
      tap.recycle();
      return true;
   }

   /**
    * After a tap of TapGestureListener.
    */
   public void onSingleTapDone() {
      afterTap();
   }

   /**
    * After a tap moved the caret: the input method learns where it is.
    */
   public void afterTap() {
      setEditInfo(caret);
   }

   @Override
   public int getOffsetAt(float x, float y) {
      int row = (int) ((y + getScrollY() - getPaddingTop()) / lineHeight);
      row = Math.max(0, Math.min(row, buffer.getRowCount() - 1));
      return offsetInRow(row, x + getScrollX() - getPaddingLeft());
   }

   @Override
   public int getMaxScrollX() {
      return Math.max(0, (int) (textWidth + caretWidth) + getPaddingLeft() + getPaddingRight()
            - getWidth());
   }

   @Override
   public int getMaxScrollY() {
      return Math.max(0, buffer.getRowCount() * lineHeight + getPaddingTop() + getPaddingBottom()
            - getHeight());
   }

   // ----- layout and drawing

   public ColorScheme getColorScheme() {
      return colorScheme;
   }

   public void setColorScheme(ColorScheme scheme) {
      colorScheme = scheme;
      buffer.applyTheme(scheme.isDark());
      invalidate();
   }

   /**
    * The scheme written as MutableColorScheme.toJson writes it.
    */
   @Override
   public void setColorScheme(String json) {
      setColorScheme(new MutableColorScheme(json, false));
   }

   /**
    * Draws the text in typeface; null is the default one.
    */
   public void setTypeface(Typeface typeface) {
      textPaint.setTypeface(typeface);
      updateMetrics();
   }

   /**
    * The font of the settings' list: default, serif, sans serif, monospace, Courier, Menlo.
    */
   @Override
   public void setFont(int pos) {
      switch (pos) {
         case 0:
            setTypeface(null);
            break;
         case 1:
            setTypeface(Typeface.SERIF);
            break;
         case 2:
            setTypeface(Typeface.SANS_SERIF);
            break;
         case 3:
            setTypeface(Typeface.MONOSPACE);
            break;
         case 4:
            setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Courier.ttf"));
            break;
         case 5:
            setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Menlo-Regular.ttf"));
            break;
      }
   }

   /**
    * The text size in sp.
    */
   @Override
   public void setFontSize(float size) {
      textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
            getResources().getDisplayMetrics()));
      updateMetrics();
   }

   /**
    * Tab stops every width spaces.
    */
   @Override
   public void setTabWidth(int width) {
      tabWidth = Math.max(1, width);
      updateFrom(caret, false);
   }

   /**
    * Does nothing: rows are the document's lines, which do not wrap.
    */
   @Override
   public void setWordWrap(boolean enabled) {
   }

   /**
    * Marks the zero-based line, in the error colour if error.
    */
   @Override
   public void setLineHighlight(int line, boolean error) {
      highlightLine = line;
      highlightError = error;
      invalidate();
   }

   public float getAdvance(char c) {
      return textPaint.measureText(String.valueOf(c));
   }

   private void updateMetrics() {
      Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
      ascent = metrics.ascent;
      lineHeight = metrics.descent - metrics.ascent;
      if (buffer != null) {
         updateFrom(caret, false);
      }
   }

   private void measureRow(int row) {
      rowStart = buffer.getRowOffset(row);
      rowLength = buffer.getRowSize(row) - 1;
      rowChars = buffer.getChars(rowStart, rowLength);
      if (rowX.length <= rowLength) {
         rowX = new float[rowLength + 64];
         widths = new float[rowLength + 64];
      }
      textPaint.getTextWidths(rowChars, 0, rowLength, widths);
      float tab = tabWidth * textPaint.measureText(" ");
      float x = 0;
      for (int k = 0; k < rowLength; k++) {
         rowX[k] = x;
         x = rowChars[k] == '\t' ? (float) (Math.floor(x / tab) + 1) * tab : x + widths[k];
      }
      rowX[rowLength] = x;
   }

   /**
    * The offset in row nearest to x, from the row's left.
    */
   private int offsetInRow(int row, float x) {
      measureRow(row);
      int k = 0;
      while (k < rowLength && x >= (rowX[k] + rowX[k + 1]) / 2) {
         k++;
      }
      return rowStart + k;
   }

   /**
    * The box of length characters from offset, cut at the end of offset's row, as drawn (the
    * view's padding included, its scroll not). A line's end counts as one space wide.
    */
   public void getBoundingBox(int offset, int length, Rect out) {
      int row = buffer.findRowNumber(offset);
      measureRow(row);
      int from = Math.min(offset - rowStart, rowLength);
      int to = Math.max(from, Math.min(offset + length - rowStart, rowLength));
      float right = to > from || length == 0 ? rowX[to] : rowX[from] + textPaint.measureText(" ");
      int top = getPaddingTop() + row * lineHeight;
      out.set(getPaddingLeft() + (int) rowX[from], top,
            getPaddingLeft() + (int) Math.ceil(right), top + lineHeight);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      ColorScheme scheme = colorScheme;
      canvas.drawColor(scheme.getColor(Colorable.BACKGROUND));
      int left = getPaddingLeft(), top = getPaddingTop();
      int first = Math.max(0, (getScrollY() - top) / lineHeight);
      int last = Math.min(buffer.getRowCount() - 1, (getScrollY() + getHeight() - top) / lineHeight);
      if (first > last) {
         return;
      }
      if (highlightLine >= first && highlightLine <= last) {
         fillPaint.setColor(highlightError ? 0x40FF0000
               : scheme.getColor(Colorable.SELECTION_BACKGROUND) & 0x40FFFFFF);
         canvas.drawRect(getScrollX(), top + highlightLine * lineHeight,
               getScrollX() + getWidth(), top + (highlightLine + 1) * lineHeight, fillPaint);
      }
      int selStart = getSelectionStart(), selEnd = getSelectionEnd();
      List<Pair> spans = buffer.getSpans();
      int span = spanAt(spans, buffer.getRowOffset(first));
      for (int row = first; row <= last; row++) {
         measureRow(row);
         int y = top + row * lineHeight;
         int k = 0;
         // runs of one span, one side of the selection's ends, without tabs; a tab alone
         while (k < rowLength) {
            int offset = rowStart + k;
            while (span + 1 < spans.size() && spans.get(span + 1).getFirst() <= offset) {
               span++;
            }
            boolean selected = offset >= selStart && offset < selEnd;
            int end = rowLength;
            if (span + 1 < spans.size()) {
               end = Math.min(end, spans.get(span + 1).getFirst() - rowStart);
            }
            if (selected) {
               end = Math.min(end, selEnd - rowStart);
            } else if (selStart > offset) {
               end = Math.min(end, selStart - rowStart);
            }
            int tab = k;
            while (tab < end && rowChars[tab] != '\t') {
               tab++;
            }
            end = tab == k ? k + 1 : tab;
            if (selected) {
               fillPaint.setColor(scheme.getColor(Colorable.SELECTION_BACKGROUND));
               canvas.drawRect(left + rowX[k], y, left + rowX[end], y + lineHeight, fillPaint);
            }
            if (rowChars[k] != '\t') {
               textPaint.setColor(scheme.getColor(selected ? Colorable.SELECTION_FOREGROUND
                     : Lexer.colorable(spans.get(span).getSecond())));
               canvas.drawText(rowChars, k, end - k, left + rowX[k], y - ascent, textPaint);
            }
            k = end;
         }
         // a selected line end
         int end = rowStart + rowLength;
         if (end >= selStart && end < selEnd) {
            fillPaint.setColor(scheme.getColor(Colorable.SELECTION_BACKGROUND));
            canvas.drawRect(left + rowX[rowLength], y,
                  left + rowX[rowLength] + textPaint.measureText(" "), y + lineHeight, fillPaint);
         }
      }
      if (!hasSelection()) {
         getBoundingBox(caret, 0, box);
         fillPaint.setColor(scheme.getColor(Colorable.FOREGROUND));
         canvas.drawRect(box.left, box.top, box.left + caretWidth, box.bottom, fillPaint);
      }
      highlightPaint.setColor(scheme.getColor(Colorable.SELECTION_BACKGROUND) & 0x00FFFFFF | 0x60000000);
      buffer.drawAnnotations(canvas, first, last, (int) textPaint.getTextSize(), highlightPaint);
   }

   /**
    * Index of the span holding offset.
    */
   private static int spanAt(List<Pair> spans, int offset) {
      int low = 0, high = spans.size() - 1;
      while (low < high) {
         int mid = (low + high + 1) >>> 1;
         if (spans.get(mid).getFirst() <= offset) {
            low = mid;
         } else {
            high = mid - 1;
         }
      }
      return low;
   }

   @Override
   protected void onDetachedFromWindow() {
      hideCompletion();
      super.onDetachedFromWindow();
   }

   // ----- completion

   /**
    * Whether typing c asks for completions: word characters, and the . -> :: / &lt; " of members,
    * scopes, paths and #include.
    */
   public boolean isCompletionTrigger(char c) {
      return completionTypes != 0
            && (Character.isLetterOrDigit(c) || c == '_' || ".>:/<\"".indexOf(c) >= 0);
   }

   /**
    * Offers the completions at the caret. EditorBuffer.run does not refresh the text after a
    * trigger character, so this does first.
    */
   public void showCompletions() {
      updateFrom(caret, false);
      // After a member access (".", "->", "::") the members are offered before a letter is typed.
      char last = caret > 0 ? buffer.charAt(caret - 1) : ' ';
      ClangCompletion.showCompletions(caret, ".>:".indexOf(last) >= 0, this);
   }

   /**
    * Turns the kind type of completion on or off; completion works while any kind is on.
    */
   @Override
   public void setCompletionEnabled(int type, boolean en) {
      if (en) {
         completionTypes |= 1 << type;
      } else {
         completionTypes &= ~(1 << type);
      }
   }

   @Override
   public boolean isCompletionAllowed() {
      return completionTypes != 0;
   }

   @Override
   public boolean beginCompletion(boolean start) {
      completing = start && isCompletionAllowed();
      return completing;
   }

   @Override
   public boolean isFilterEnabled() {
      return completing;
   }

   @Override
   public boolean extractContext(StringBuffer row, int[] startIndex) {
      int lineStart = buffer.getRowOffset(buffer.findRowNumber(caret));
      String line = buffer.subSequence(lineStart, caret).toString();
      startIndex[0] = caret;
      startIndex[1] = 0;
      startIndex[2] = -1;
      Matcher include = INCLUDE.matcher(line);
      if (include.find()) {
         row.append(include.group(2));
         startIndex[0] = lineStart + include.start(2);
         startIndex[1] = include.group(1).equals("\"") ? 1 : 0;
         return true;
      }
      // a path: the word before the caret, when it holds a '/'
      int start = line.length();
      while (start > 0 && " \t\"'<>()=,;".indexOf(line.charAt(start - 1)) < 0) {
         start--;
      }
      int slash = line.indexOf('/', start);
      if (slash >= 0) {
         row.append(line, start, line.length());
         startIndex[0] = lineStart + start;
         startIndex[2] = lineStart + slash;
      }
      return false;
   }

   @Override
   public boolean setWordStart(int start) {
      boolean changed = start != wordStart;
      wordStart = start;
      return changed;
   }

   @Override
   public void setData(String[] data) {
      popup().setData(data);
   }

   @Override
   public void showCompletion(int start, CharSequence prefix) {
      hideProgress();
      showCompletionAt(start);
      popup().filter(start, prefix);
   }

   /**
    * Hides the progress that ClangCompletion shows while clang completes.
    */
   private void hideProgress() {
      View progress = getRootView().findViewById(R.id.popup_ing);
      if (progress != null) {
         progress.setVisibility(GONE);
      }
   }

   /**
    * Puts the list under the row of position, or above it when there is more room there.
    */
   @Override
   public void showCompletionAt(int position) {
      int[] location = new int[2];
      getLocationInWindow(location);
      getBoundingBox(position, 0, box);
      int x = location[0] + box.left - getScrollX();
      int top = location[1] + box.top - getScrollY();
      int below = location[1] + getHeight() - top - lineHeight;
      if (below >= top - location[1]) {
         popup().show(top, top, below, getWidth(), x, lineHeight);
      } else {
         popup().show(top - lineHeight, top, top - lineHeight, getWidth(), x, lineHeight);
      }
   }

   @Override
   public void hideCompletion() {
      hideProgress();
      if (popup != null) {
         popup.hide();
      }
   }

   @Override
   public void resetCompletion() {
      completing = false;
      wordStart = -1;
   }

   @Override
   public boolean isCompletionVisible() {
      return popup != null && popup.isShowing();
   }

   /**
    * The view the completion list shows against.
    */
   @Override
   public View getAnchorView() {
      return this;
   }

   private CompletionPopup popup() {
      if (popup == null) {
         popup = new CompletionPopup(getContext(), null, 0, this);
         popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               insertCompletion(parent.getItemAtPosition(position).toString());
            }
         });
      }
      return popup;
   }

   /**
    * Puts item's text (before its "↔") over the word being completed and selects its first
    * placeholder.
    */
   private void insertCompletion(String item) {
      String text = item.split("↔")[0];
      int start = wordStart >= 0 && wordStart <= caret ? wordStart : caret;
      hideCompletion();
      resetCompletion();
      replaceNow(start, getSelectionEnd(), text);
      if (placeholdersEnabled && PLACEHOLDER.matcher(text).find()) {
         buffer.jumpToTabMatch('\t', start);
      }
   }
}
