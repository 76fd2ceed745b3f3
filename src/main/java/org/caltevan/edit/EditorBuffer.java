package org.caltevan.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.myopicmobile.mywarrior.common.Document;
import com.myopicmobile.mywarrior.common.DocumentListener;
import com.myopicmobile.mywarrior.common.Lexer;
import com.myopicmobile.mywarrior.common.Pair;
import com.myopicmobile.mywarrior.common.TextBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.c.ide.R;
import org.c.ide.Callbacks.Clock;
import org.caltevan.cide.ClangCompletion;
import org.caltevan.cide.DiagnosticTask;
import org.caltevan.cide.EditorHost;
import org.caltevan.cide.views.MessageKind;
import org.caltevan.edit.callback.ActionModeHandler;
import org.c.ide.store.GiftStore;

public class EditorBuffer extends Document implements SearchView.OnQueryTextListener, CharSequence,
      Runnable, Clock, EditorHost {

   protected FreeView view;
   private DocumentListener listener;

   private char lastChar;
   private int pendingCaret, scroll;
   private boolean pendingRefresh;

   private long lastEditTime;
   public boolean modified;

   private int offsetX, offsetY;
   // supported (balanced) bracket characters; first two are square brackets,
   // next two are curly braces, and last two are parentheses
   String brackets = "[]{}()";

   private ArrayList<Annotation> pendingRemovals =
         new ArrayList<Annotation>();
   private List<Pair> sourceSpans = new ArrayList<Pair>();

   // markers for compiled error/warning messages
   private Paint errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
         notePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
         warningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private Path errorPath = new Path(), notePath = new Path(),
         warningPath = new Path();
   private ArrayList<Annotation> annotations =
         new ArrayList<Annotation>();
   // number of error annotations, search matches included
   private int errorCount = 0;

   // markers for onscreen highlights
   private Path highlightPath = new Path();
   private ArrayList<Annotation> searchResults =
         new ArrayList<Annotation>();
   private DiagnosticTask diagnosticTask;
   private int firstChangedOffset = Integer.MAX_VALUE;
   private Rect textBounds = new Rect();
   private boolean locked = false;

   /**
    * Creates a document for the given editor view.
    * 
    * @param textBuffer the text buffer passed to the superclass
    * @param txtView the editor view for which to create a document
    */
   EditorBuffer(TextBuffer textBuffer, FreeView txtView) {
      super(textBuffer);
      init(txtView);
   }

   /**
    * Creates a document for the given editor view.
    * 
    * @param txtView the editor view for which to create a document
    */
   EditorBuffer(FreeView txtView) {
      super(txtView);
      init(txtView);
   }

   private void init(FreeView txtView) {
      view = txtView;
      initState();
      applyTheme(view.getColorScheme().isDark());
      diagnosticTask = new DiagnosticTask(this);
      float lineSpace = txtView.getAdvance('0');
      Paint.Style style = Paint.Style.STROKE;
      errorPaint.setStyle(style);
      warningPaint.setStyle(style);
      notePaint.setStyle(style);
      float lineSize = view.getResources().getDimension(R.dimen.lineSize);
      errorPaint.setStrokeWidth(lineSize * 2);
      warningPaint.setStrokeWidth(lineSize);
      notePaint.setStrokeWidth(lineSize);
      DashPathEffect effect = new DashPathEffect(new float[] {
            lineSpace / 3f, lineSpace / 8f
      }, 0);
      errorPaint.setPathEffect(effect);
      warningPaint.setPathEffect(effect);
      notePaint.setPathEffect(effect);
      lastEditTime = System.currentTimeMillis();
   }

   /**
    * Starts the edit bookkeeping of a new document: unmodified, no refresh pending, no caret
    * target (-1) or typed character, nothing changed, scrolled to the top.
    */
   private void initState() {
      modified = false;
      pendingRefresh = false;
      pendingCaret = -1;
      lastChar = 0;
      firstChangedOffset = Integer.MAX_VALUE;
      scroll = 0;
      offsetX = 0;
      offsetY = 0;
   }

   private void shiftAfterInsert(int pos, int count) {
      for (Annotation a : annotations) {
         int startIndex = a.offset;
         int endIndex = a.offset + a.length;
         // An annotation starting exactly at the insertion point moves right with the text; its
         // stored message is dropped because it no longer describes that location.
         if (startIndex >= pos) {
            // shift start position to the right
            a.offset = startIndex + count;
            // invalidate message text stored at current location
            a.message = null;
         }
         // The end is compared with the old offset values, so an insertion inside an annotation
         // grows it, and one at its start moves the whole range; for offset 5, length 3, insert 2
         // at 6 gives offset 5, length 5.
         if (endIndex >= pos) {
            // recompute length relative to the (possibly shifted) offset
            a.length = endIndex + count - a.offset;
         }
      }
   }

   private void shiftAfterDelete(int pos, int count) {
      for (Annotation a : annotations) {
         int startIndex = a.offset;
         int endIndex = a.offset + a.length;
         // An end past the deleted range shifts left by count; an end inside the range is clamped
         // to its start, e.g. deleting 4 at 10 turns end 12 into 10 and end 20 into 16.
         if (endIndex > pos + count) {
            // change length (no offset change)
            endIndex -= count;
         } else if (endIndex > pos) {
            endIndex = pos;
         }
         // Only starts strictly after pos move, so an annotation starting at pos keeps its
         // message.
         if (startIndex > pos + count) {
            a.offset = startIndex - count;
            a.message = null;
         } else if (startIndex > pos) {
            a.offset = pos;
            a.message = null;
         }
         // length must now be zero due to deletions spanning entire annotation
         if (endIndex == a.offset) {
            // mark for removal
            pendingRemovals.add(a);
            // remove highlight from cached collection
            if (a instanceof HighlightMarker) {
               searchResults.remove(a);
            }
         } else {
            a.length = endIndex - a.offset;
         }
      }
      if (pendingRemovals.size() > 0) {
         for (Annotation a : pendingRemovals) {
            annotations.remove(a);
            // errorCount must stay in step with annotations of type error, search highlights
            // included, since hasErrors reports it.
            if (a.type == MessageKind.error) {
               errorCount--;
            }
         }
         pendingRemovals.clear();
      }
   }

   private void scheduleRefresh() {
      pendingRefresh = true;
      view.onTextEdited();
      // Replacing the pending callback coalesces rapid edits into one run() after the typing
      // pause.
      view.removeCallbacks(this);
      view.postDelayed(this, view.isQuickRefresh() ? 120 : 240);
   }

   @Override
   public MessageKind addMessage(int lineNum, int colNum, String message) {
      // skip if line or column is unspecified
      if (lineNum == 0 || colNum == 0) {
         return MessageKind.skip;
      }
      int lineStart = getLineOffset(lineNum);
      // A positive line start is the end of the line before it; -1 means the line is the last, so
      // the text end is used, excluding the trailing character that length() also leaves out.
      int lineEnd = lineStart == -1 ? getTextLength() - 1 : lineStart;
      int pos = getLineOffset(lineNum - 1);
      byte[] bytes = subSequence(pos, lineEnd).toString().getBytes();
      try {
         // colNum is a one-based byte column; decoding the first colNum - 1 bytes of the line
         // gives the character count before it, so for "é=1" and column 4 the three bytes before
         // it decode to two characters and pos moves by 2.
         pos += new String(bytes, 0, colNum - 1).length();
      } catch (StringIndexOutOfBoundsException oobEx) {
         // A column past the end of the line clamps the marker to the line end instead of failing.
         pos += new String(bytes).length();
      }
      Annotation a = new Annotation(pos, message);
      annotations.add(a);
      if (a.type == MessageKind.error) {
         errorCount++;
      }
      return a.type;
   }

   @Override
   public void insert(char ch, int i, long when) {
      // Locked or restricted documents silently ignore edits, leaving annotations and modified
      // untouched.
      if (!locked && !GiftStore.isRestricted(true)) {
         super.insert(ch, i, when);
         lastEditTime = System.currentTimeMillis();
         shiftAfterInsert(i, 1);
         modified = true;
         // During a batch edit the caret and refresh bookkeeping is skipped; the batch owner
         // refreshes once afterwards.
         if (!view.batchEdit) {
            lastChar = ch;
            pendingCaret = i + 1;
            // Keeps the smallest changed offset since the last refresh so run() can re-layout from
            // there; Integer.MAX_VALUE means nothing changed.
            if (firstChangedOffset > i) {
               firstChangedOffset = i;
            }
            // schedule update
            scheduleRefresh();
         }
      }
   }

   @Override
   public void delete(int i, int length, long when) {
      if (!locked && !GiftStore.isRestricted(true)) {
         super.delete(i, length, when);
         lastEditTime = System.currentTimeMillis();
         shiftAfterDelete(i, length);
         modified = true;
         if (!view.batchEdit) {
            // A zero lastChar never triggers completion in run(), and -1 tells run() no caret
            // target was set.
            lastChar = 0;
            pendingCaret = -1;
            if (firstChangedOffset > i) {
               firstChangedOffset = i;
            }
            // schedule update
            scheduleRefresh();
         }
      }
   }

   @Override
   public void delete(int i, long when) {
      if (!locked && !GiftStore.isRestricted(true)) {
         super.delete(i, when);
         lastEditTime = System.currentTimeMillis();
         shiftAfterDelete(i, 1);
         modified = true;
         if (!view.batchEdit) {
            lastChar = 0;
            pendingCaret = -1;
            if (firstChangedOffset > i) {
               firstChangedOffset = i;
            }
            // schedule update
            scheduleRefresh();
         }
      }
   }

   public void setLastEditTime(long time) {
      lastEditTime = time;
   }

   /**
    * Distributes rendering of error, warning, and note messages, and draws
    * highlights for search matches on visible rows.
    * 
    * @param canvas a canvas in the context of an onDraw or dispatchDraw call
    * @param startLine zero-based index of the first visible row
    * @param endLine zero-based index of the last visible row
    * @param textSize text size in pixels
    * @param highlightPaint the search highlight rendering style
    */
   void drawAnnotations(Canvas canvas, int startLine, int endLine,
         int textSize, Paint highlightPaint) {
      // Row numbers become character offsets, so only annotations starting in the visible rows are
      // drawn.
      startLine = getRowOffset(startLine);
      endLine = getRowOffset(endLine) + getRowSize(endLine);
      errorPaint.setTextSize(textSize);
      for (Annotation a : annotations) {
         if (startLine <= a.offset && a.offset < endLine) {
            int rowStart = findRowNumber(a.offset);
            int annotationEndOffset = a.offset + a.length;
            int rowEnd = findRowNumber(annotationEndOffset);
            // A multi-line annotation is drawn row by row, each row starting at the row offset or
            // the annotation start, whichever is later.
            for (int row = rowStart; row <= rowEnd; row++) {
               int rowOffset = getRowOffset(row);
               int annotationStartOffset = rowOffset > a.offset ? rowOffset
                     : a.offset;
               view.getBoundingBox(annotationStartOffset, annotationEndOffset
                     - annotationStartOffset, textBounds);
               if (a instanceof HighlightMarker) {
                  highlightPath.addRect(textBounds.left, textBounds.top,
                        textBounds.right, textBounds.bottom, Path.Direction.CW);
                  // Search highlights are also added to warningPath, so each gets a warning-style
                  // outline over its filled box.
                  warningPath.addRect(textBounds.left, textBounds.top,
                        textBounds.right, textBounds.bottom, Path.Direction.CW);
                  continue;
               }
               Path pathToUse;
               switch (a.type) {
                  case error:
                     errorPath.moveTo(textBounds.left, textBounds.bottom);
                     pathToUse = errorPath;
                     break;
                  case warning:
                     warningPath.moveTo(textBounds.left, textBounds.bottom);
                     pathToUse = warningPath;
                     break;
                  case note:
                     notePath.moveTo(textBounds.left, textBounds.bottom);
                     pathToUse = notePath;
                     break;
                  default:
                     continue;
               }
               pathToUse.lineTo(textBounds.right, textBounds.bottom);
            }
         }
      }
      // Paths are reset after drawing because they are fields reused for every frame; without it
      // shapes would accumulate.
      if (!errorPath.isEmpty()) {
         canvas.drawPath(errorPath, errorPaint);
         errorPath.reset();
      }
      if (!warningPath.isEmpty()) {
         canvas.drawPath(warningPath, warningPaint);
         warningPath.reset();
      }
      if (!notePath.isEmpty()) {
         canvas.drawPath(notePath, notePaint);
         notePath.reset();
      }
      if (!highlightPath.isEmpty()) {
         canvas.drawPath(highlightPath, highlightPaint);
         // reset but do not discard path
         highlightPath.reset();
      }
   }

   /**
    * Sets the listener of this document.
    * 
    * @param altListener the new listener
    */
   public void setListener(DocumentListener altListener) {
      listener = altListener;
   }

   @Override
   public void clearSpans(Class type) {
      // Clears compiler annotations but keeps search highlights and the bracket mark, which live
      // in searchResults.
      if (searchResults.size() > 0) {
         annotations.retainAll(searchResults);
      } else {
         annotations.clear();
      }
      // Counts again the kept search highlights, which count as errors.
      errorCount = 0;
      for (Annotation a : annotations) {
         if (a.type == MessageKind.error) {
            errorCount++;
         }
      }
   }

   @Override
   public void setSpans(List<Pair> sourceSpans) {
      // With clang off, spans pass straight to the superclass and skip-region merging is
      // not done.
      if (ClangCompletion.clangDisabled) {
         if (sourceSpans != null) {
            super.setSpans(sourceSpans);
         }
         return;
      }
      if (sourceSpans != null) {
         this.sourceSpans = sourceSpans;
      }
      // Rebuilds the superclass span list in place from the cached sourceSpans; a null argument
      // reuses the last ranges.
      List<Pair> ranges = super.getSpans();
      ranges.clear();
      Iterator<Pair> srcIterator = this.sourceSpans.iterator();
      // Only skip annotations are merged; each inserts a type 30 span at its start and drops
      // source spans inside its range.
      for (Annotation a : annotations) {
         if (a.type != MessageKind.skip) {
            continue;
         }
         boolean firstLine = true;
         while (srcIterator.hasNext()) {
            Pair current = srcIterator.next();
            if (current.getFirst() < a.offset) {
               ranges.add(current);
               continue;
            }
            if (firstLine) {
               // span of type 30 at the start of the skipped region
               ranges.add(new Pair(a.offset, Lexer.SKIPPED));
               firstLine = false;
            }
            if (current.getFirst() >= a.offset + a.length) {
               // first span after the skipped region
               ranges.add(current);
               break;
            }
         }
      }
      // add any remaining spans
      while (srcIterator.hasNext()) {
         ranges.add(srcIterator.next());
      }
      // The list is never left empty; highlightMatchingBracket calls next() on its iterator
      // without checking.
      if (ranges.size() == 0) {
         ranges.add(new Pair(0, Lexer.NORMAL));
      }
   }

   void removeAnnotationsOfType(MessageKind kind) {
      for (Annotation a : annotations) {
         if (a.type == kind) {
            pendingRemovals.add(a);
         }
      }
      if (pendingRemovals.size() > 0) {
         annotations.removeAll(pendingRemovals);
         if (kind == MessageKind.error) {
            errorCount -= pendingRemovals.size();
         }
      }
      pendingRemovals.clear();
   }

   @Override
   public void insert(char[] text, int i, long when) {
      // An empty insertion returns early so text[text.length - 1] below cannot fail.
      if (text.length == 0) {
         return;
      }
      if (!locked && !GiftStore.isRestricted(true)) {
         super.insert(text, i, when);
         lastEditTime = System.currentTimeMillis();
         shiftAfterInsert(i, text.length);
         modified = true;
         if (!view.batchEdit) {
            lastChar = text[text.length - 1];
            // set caret pos to characters inserted
            pendingCaret = i + text.length;
            if (firstChangedOffset > i) {
               firstChangedOffset = i;
            }
            // schedule update
            scheduleRefresh();
         }
      }
   }

   @Override
   public void addRange(int[] coords, MessageKind type) {
      // coords holds line and byte column pairs for start and end, as byteToCharIndex expects.
      int startIndex = byteToCharIndex(coords[0], coords[1]);
      int length = byteToCharIndex(coords[2], coords[3]) - startIndex;
      Annotation a = new Annotation(startIndex, length, type);
      annotations.add(a);
      if (type == MessageKind.error) {
         errorCount++;
      }
   }

   boolean jumpToTabMatch(char c, int cursorOffset) {
      if (!view.placeholdersEnabled || c != '\t') {
         return false;
      }
      boolean tabSeen = false;
      Matcher matcher = FreeView.PLACEHOLDER.matcher(this);
      // Selects the first placeholder at or after the cursor; otherwise wraps to the first one in
      // the document.
      while (matcher.find()) {
         if (matcher.start() >= cursorOffset && view.post(new SelectTask(view,
               matcher.start(), matcher.end()))) {
            return true;
         }
         tabSeen = true;
      }
      if (tabSeen && matcher.find(0) && view.post(new SelectTask(view,
            matcher.start(), matcher.end()))) {
         return true;
      }
      return false;
   }

   @Override
   public boolean onQueryTextSubmit(String query) {
      // Returns false with no current matches, leaving the query to be handled elsewhere.
      if (searchResults.size() == 0) {
         return false;
      }
      // the caret before the search again, which selects the first match
      int caretPos = view.getSelectionStart();
      if (query != null) {
         view.submitQuery(query);
         if (searchResults.size() == 0) {
            Context context = view.getContext();
            if (context instanceof ActionModeHandler) {
               ((ActionModeHandler) context).updateActionMode(this);
            }
            return false;
         }
      }
      Annotation next = null;
      for (Annotation a : searchResults) {
         // Picks the first match strictly after the caret, wrapping to the first match.
         if (a.offset > caretPos) {
            next = a;
            break;
         }
      }
      if (next == null) {
         next = searchResults.get(0);
      }
      view.selectRange(next.offset, next.length);
      // A null query only cycles matches and reports false.
      return query != null;
   }

   /**
    * Gets the index of the specified character within a line.
    * 
    * @param lineNum the number of the line to check
    * @param byteIndex the byte position to translate to a valid character
    *            offset
    * 
    * @return a valid character positioning, if byteIndex contains a multi-byte
    *         character then byteIndex cannot be used directly
    */
   public int byteToCharIndex(int lineNum, int byteIndex) {
      int lineStart = getLineOffset(lineNum);
      int lineEnd = lineStart == -1 ? getTextLength() - 1 : lineStart;
      int pos = getLineOffset(lineNum - 1);
      byte[] bytes = subSequence(pos, lineEnd).toString().getBytes();
      // convert byte position to a valid string index
      return pos + new String(bytes, 0, Math.min(bytes.length, byteIndex - 1))
            .length();
   }

   void updateHighlights(boolean force) {
      if (pendingRefresh || force) {
         pendingRefresh = false;
         if (view.placeholdersEnabled) {
            Matcher matcher = FreeView.PLACEHOLDER.matcher(this);
            // signal whether a placeholder is present
            diagnosticTask.stopped = matcher.find();
         }
         view.applyDiagnostics(diagnosticTask);
      }
   }

   /**
    * Searches for the query and highlights the matches, or moves the
    * selection to the nearest prior match when the query is null.
    * 
    * @param query the text to search for, or null to move to the previous
    *           match
    * 
    * @return true, always
    */
   @Override
   public boolean onQueryTextChange(String query) {
      if (query == null) {
         int matchCount = searchResults.size();
         if (matchCount == 0) {
            return true;
         }
         // Defaults to the last match, so going back from before the first match wraps around.
         Annotation previous = searchResults.get(matchCount - 1);
         int caretPos = view.getSelectionStart();
         for (Annotation a : searchResults) {
            if (a.offset >= caretPos) {
               break;
            }
            previous = a;
         }
         view.selectRange(previous.offset, previous.length);
         return true;
      }
      // remove any (previous) error highlights
      for (Annotation a : annotations) {
         if (a instanceof HighlightMarker &&
               a.type == MessageKind.error) {
            pendingRemovals.add(a);
         }
      }
      if (pendingRemovals.size() > 0) {
         annotations.removeAll(pendingRemovals);
         errorCount -= pendingRemovals.size();
         pendingRemovals.clear();
      }
      boolean hasMatches = searchResults.size() > 0;
      if (hasMatches) {
         searchResults.clear();
      }
      if (!TextUtils.isEmpty(query)) {
         boolean initialize = true;
         // use a simple search
         SharedPreferences prefs = PreferenceManager
               .getDefaultSharedPreferences(view.getContext());
         boolean isCaseSensitive = prefs.getBoolean("isCaseSensitive", true), isWholeWord;
         // Pattern.LITERAL makes the query match as plain text, never as a regular expression.
         Matcher matcher = Pattern.compile(query, (isCaseSensitive ?
               Pattern.LITERAL : Pattern.CASE_INSENSITIVE | Pattern.LITERAL)).matcher(this);
         while (matcher.find()) {
            int offset = matcher.start(),
               length = matcher.end() - offset;
            isWholeWord = prefs.getBoolean("isWholeWord", false);
            if (isWholeWord) {
               // Whole-word mode drops matches with a letter on either side; offset + length is in
               // range since charAt reaches the trailing character that length() excludes.
               if (Character.isLetter(charAt(offset + length)) ||
                     offset > 0 &&
                     Character.isLetter(charAt(offset - 1))) {
                  continue;
               }
            }
            Annotation a = new HighlightMarker(offset, length);
            annotations.add(a);
            searchResults.add(a);
            // Each match counts as an error, so hasErrors and errorCount include search matches.
            errorCount++;
            if (initialize) {
               view.selectRange(offset, length);
               initialize = false;
            }
         }
      }
      if (hasMatches || searchResults.size() > 0) {
         postInvalidate();
      }
      return true;
   }

   @Override
   public void postInvalidate() {
      view.postInvalidate();
      Context context = view.getContext();
      if (context instanceof ActionModeHandler) {
         ((ActionModeHandler) context).updateActionMode(this);
      }
      // Passing null rebuilds spans from the cached source spans so skip regions follow annotation
      // changes.
      setSpans(null);
   }

   void setOffset(int x, int y) {
      offsetX = Math.max(0, x);
      offsetY = Math.max(0, y);
   }

   void applyTheme(boolean darkTheme) {
      if (darkTheme) {
         errorPaint.setColor(0xFFFF3F3F);
         warningPaint.setColor(0xFFFF7F3F);
         notePaint.setColor(0xFF7F7F7F);
      } else {
         errorPaint.setColor(0xFFFF1F1F);
         warningPaint.setColor(0xFFFF7F1F);
         notePaint.setColor(0xFFAFAFAF);
      }
   }

   /**
    * Prevents further changes to the document.
    * 
    * @param lock whether changes are ignored
    */
   public void setLocked(boolean lock) {
      locked = lock;
   }

   @Override
   public boolean hasErrors() {
      return errorCount > 0;
   }

   boolean hasPlaceholders() {
      return diagnosticTask.stopped;
   }

   public void highlightMatchingBracket(int pos) {
      int bracketType = brackets.indexOf(charAt(pos));
      int matchingBracketOffset = -1;
      // Checks the character at pos and then the one before it, so a caret just after a bracket
      // also matches.
      if (bracketType > -1 || pos > 0 &&
            (bracketType = brackets.indexOf(charAt(--pos))) >
            -1) {
         // Rounds down to the even index of the opening bracket; for ')' index 5 gives open 4 and
         // close 5.
         int openType = bracketType - bracketType % 2;
         // token of the forward matching bracket
         int closeType = openType + 1;
         Iterator<Pair> rangeIt = getSpans().iterator();
         // indices of unmatched open brackets of the same type (as indicated
         // by openType)
         Stack<Integer> bracketStack = new Stack<Integer>();
         // pendingRange is the span being scanned; range is the span that
         // follows it
         Pair pendingRange = rangeIt.next(), range = null;
         boolean hasNext;
         do {
            hasNext = rangeIt.hasNext();
            if (hasNext) {
               range = rangeIt.next();
            } else {
               // last character
               range = new Pair(getTextLength() - 1, Lexer.NORMAL);
            }
            // only spans of type 0 are scanned
            if (pendingRange.getSecond() == Lexer.NORMAL) {
               for (int k = pendingRange.getFirst(); k < range.getFirst(); k++) {
                  int token = brackets.indexOf(charAt(k));
                  if (token == openType) {
                     bracketStack.push(k);
                  } else if (token == closeType && bracketStack.size() > 0) {
                     int openOffset = bracketStack.pop();
                     // A pop at pos means pos is a closing bracket matched to openOffset; popping
                     // an opener at pos means k closes it.
                     if (k == pos) {
                        matchingBracketOffset = openOffset;
                        hasNext = false;
                        break;
                     } else if (openOffset == pos) {
                        matchingBracketOffset = k;
                        hasNext = false;
                        break;
                     }
                  }
               }
            }
            pendingRange = range;
         } while (hasNext);
      }

      /*
       * Highlight only the current matching bracket by updating the mark
       * annotation instance. Remove the mark annotation if no matching
       * bracket was found.
       */

      // find previous mark (may be null)
      Annotation m = null;
      // Only one mark annotation is kept; it is moved, added or removed, never duplicated.
      for (Annotation a : annotations) {
         if (a.type == MessageKind.mark) {
            m = a;
         }
      }
      if (matchingBracketOffset == -1) {
         if (m != null) {
            annotations.remove(m);
            searchResults.remove(m);
         }
      } else if (m == null) {
         m = new HighlightMarker(matchingBracketOffset, 1,
               MessageKind.mark);
         searchResults.add(m);
         annotations.add(m);
      } else {
         m.update(matchingBracketOffset, 1);
      }
   }

   @Override
   public long getTimestamp() {
      return lastEditTime;
   }

   /**
    * Retrieves the messages of the annotations on the line containing the
    * given document position.
    * 
    * @param position the character offset whose line is checked for messages
    * 
    * @return the messages for the line, or null if the line does not have
    *         any messages to display
    */
   List<String> getMessagesForLine(int position) {
      if (annotations.size() > 0) {
         List<String> list = new ArrayList<String>();
         int lineNum = findLineNumber(position);
         for (Annotation a : annotations) {
            if (a.message != null &&
                  findLineNumber(a.offset) == lineNum) {
               list.add(a.message);
            }
         }
         if (list.size() > 0) {
            return list;
         }
      }
      return null;
   }

   void setScroll(int scrollY) {
      scroll = scrollY;
   }

   void gotoError(int errorIndex) {
      int e = 0;
      for (Annotation a : annotations) {
         if (a.type != MessageKind.error) {
            continue;
         }
         if (e == errorIndex) {
            // Annotations reaching the text end are not selected, to keep the range inside the
            // document.
            if (a.offset >= 0 && a.offset + a.length < getTextLength()) {
               view.selectRange(a.offset, a.length);
            }
            break;
         }
         e++;
      }
   }

   @Override
   public int length() {
      // The buffer holds one trailing character that is not part of the visible text.
      return getTextLength() - 1;
   }

   @Override
   public void run() {
      int offset = view.getCaretPosition();
      view.setEditInfo(offset);
      if (!view.hasFocus()) {
         return;
      }
      // A completion trigger character takes precedence over caret and layout updates.
      if (offset - 1 >= 0 && view.isCompletionTrigger(lastChar)) {
         view.showCompletions();
         return;
      }
      // A caret differing from the expected one only updates the caret; otherwise the layout is
      // redone from the first changed offset.
      if (pendingCaret != offset && !view.isQuickRefresh()) {
         if (pendingCaret == -1) {
            view.setMarkedOffset(-1);
         }
         view.updateCaret();
      } else {
         view.updateFrom(firstChangedOffset, false);
         // clear location of first change
         firstChangedOffset = Integer.MAX_VALUE;
      }
   }

   int getScroll() {
      return scroll;
   }

   @Override
   public CharSequence subSequence(int start, int end) {
      return new String(getChars(start, end - start));
   }

   int getOffsetX() {
      return offsetX;
   }

   @Override
   public String toString() {
      return new String(getChars(0, getTextLength() - 1));
   }

   int getOffsetY() {
      return offsetY;
   }

   public DocumentListener getListener() {
      return listener;
   }

   /**
    * Builds a display line for each error annotation, prefixed with its line
    * number and with the annotated range highlighted.
    * 
    * @return an array of styled lines, one per error annotation
    */
   CharSequence[] getErrorTexts() {
      List<CharSequence> titles = new ArrayList<CharSequence>();
      BackgroundColorSpan highlightSpan = new BackgroundColorSpan(0x7F3F3FFF);
      ForegroundColorSpan errorSpan = new ForegroundColorSpan(0xFFFF0000);
      for (int k = 0; k < annotations.size(); k++) {
         Annotation a = annotations.get(k);
         if (a.type != MessageKind.error)
            continue;
         int position = a.offset;
         int lineNumber = findRowNumber(position);
         int lineStart = getRowOffset(lineNumber);
         String lineNum = String.valueOf(findLineNumber(position) + 1);
         String lineNumPrefix = lineNum + ": ";
         SpannableString title = new SpannableString(lineNumPrefix + getRow(
               lineNumber).replace('\n', ' '));
         // Maps the document offset into the title string, past the "N: " prefix; with prefix "12:
         // " and the error 3 characters into its row, position2 is 7.
         int position2 = position - (lineStart - (lineNum.length() + 2));
         title.setSpan(highlightSpan, position2, Math.min(title.length(),
               position2 + a.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         if (!(a instanceof HighlightMarker)) {
            // Colors only the line number, excluding the ": " separator.
            title.setSpan(errorSpan, 0, lineNumPrefix.length() - 2,
                  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         titles.add(title);
      }
      return titles.toArray(new CharSequence[titles.size()]);
   }

   public boolean hasAnnotations() {
      return annotations.size() > 0;
   }

   /**
    * Indicates whether editing operations have been prohibited. Changes to the
    * document can be made when the return value is false.
    * @return whether changes are ignored
    */
   public boolean isLocked() {
      return locked;
   }

   class Annotation {

      private String message;
      private int offset, length;
      private final MessageKind type;

      Annotation(int offset, int length, MessageKind type) {
         message = null;
         this.offset = offset;
         this.length = length;
         this.type = type;
      }

      Annotation(int offset, String message) {
         this.offset = offset;
         // Message text is trimmed before classification; fatal errors count as errors.
         this.message = message.trim();
         // paint a line at least one character wide
         this.length = 1;
         type = this.message.contains(": error: ")
               || message.contains(": fatal error: ") ? MessageKind.error
               : this.message.contains(": warning: ") ? MessageKind.warning
                     : MessageKind.note;
      }

      public void update(int offset, int length) {
         this.offset = offset;
         this.length = length;
      }
   }

   /**
    * Search and bracket highlights, kept in searchResults and drawn filled rather than underlined.
    */
   private class HighlightMarker extends Annotation {

      HighlightMarker(int offset, int length) {
         super(offset, length, MessageKind.error);
      }

      HighlightMarker(int offset, int length, MessageKind type) {
         super(offset, length, type);
      }
   }
}
