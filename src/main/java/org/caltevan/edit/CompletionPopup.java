/*
 * Shows completion items in a popup list fed by a CompletionAdapter, which setData fills and
 * filter narrows. show places the popup below the caret line, or above it when cursor equals
 * anchorY. The editor forwards keys to handleKeyDown, handleKeyUp and handleBackKey, which move
 * and wrap the selection and dismiss the popup on Back. The background alpha starts from the
 * "alpha" preference and animateAlpha changes it.
 */
package org.caltevan.edit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.c.ide.R;
import org.caltevan.cide.ClangCompletion;
import org.caltevan.edit.callback.EditorView;

public class CompletionPopup extends PopupWindow
    implements ValueAnimator.AnimatorUpdateListener
  {

  private final EditorView editor;
  private ValueAnimator alphaAnimator;
  private ListView listView;
  private CompletionAdapter adapter;
  /**
   * Current background alpha, 0-255 as Drawable.setAlpha takes it; animations start from this
   * value.
   */
  private int alpha;
  /**
   * -1 means no selection.
   */
  public int selectedPosition = -1;
  /**
   * True from setData until selectedPosition next changes.
   */
  public boolean dataChanged;

  public CompletionPopup(Context ctx, AttributeSet attrs, int style, EditorView editor)
  {
    super(ctx, attrs, style);
    this.editor = editor;
    init(ctx, attrs);
  }

  private void init(Context ctx, AttributeSet attrs)
  {
    // Keeps the soft keyboard up while the popup shows.
    setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    setAnimationStyle(android.R.style.Animation_Dialog);
    setTouchable(true);
    setOutsideTouchable(false);
    listView = new PopupListView(ctx, attrs);
    adapter = new CompletionAdapter(editor);
    listView.setAdapter(adapter);
    setContentView(listView);
    if(Build.VERSION.SDK_INT >= 21)
      setBackgroundDrawable(ctx.getDrawable(R.drawable.half_panel));
    // Stored alpha preference, 210 when unset.
    alpha = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("alpha", 210);
    getBackground().setAlpha(alpha);
  }

  public void filter(int pos, CharSequence text)
  {
    adapter.filter(pos, text);
  }

  /**
   * Sets to at once when the popup is hidden or immediate is true. Otherwise one animator is
   * reused and restarted from time zero at the current alpha, so if a fade from 210 to 80 is at
   * 150, a call with to 255 runs from 150 to 255.
   */
  public void animateAlpha(int to, boolean immediate)
    {
    if(!isShowing() || immediate)
      {
      alpha = to;
      getBackground().setAlpha(alpha);
      return;
      }
    if(alphaAnimator != null)
      {
      alphaAnimator.setIntValues(alpha, to);
      alphaAnimator.setCurrentPlayTime(0);
      if(!alphaAnimator.isStarted())
        alphaAnimator.start();
      }
    else
      {
      ValueAnimator ani = ValueAnimator.ofInt(alpha, to);
      ani.addUpdateListener(this);
      ani.start();
      alphaAnimator = ani;
      }
    }

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
  {
    listView.setOnItemClickListener(listener);
  }

  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
  {
    listView.setOnItemLongClickListener(listener);
  }

  public void setData(String[] source)
  {
    adapter.setSourceItems(source);
    dataChanged = true;
  }

  /**
   * When cursor equals anchorY the popup goes above: anchorY 500 and height 300 give posy 200,
   * placing its top at 200 + lineHeight. x is shifted left by itemPaddingLeft. Returns true only
   * when this call first shows the popup.
   */
  public boolean show(final int cursor, int posy, int anchorY, int width, int posx, int lineHeight)
  {
    PopupListView view = (PopupListView) getContentView();
    final int height = view.measureContentHeight(width, anchorY, this);
    if(cursor == anchorY)
      {
      posy = anchorY - height;
      view.focusable = false; // Up
      }
    else
      view.focusable = true; // Down
    width = Math.min(width, view.maxWidth);
    if(isShowing())
      {
      // Already visible: only position and size change, and the selection stays.
      update(posx - view.itemPaddingLeft, posy + lineHeight, width, height);
      return false;
      }
    else
      {
      setWidth(width);
      setHeight(height);
      showAtLocation(editor.getAnchorView(),
          Gravity.START | Gravity.TOP,
          posx - view.itemPaddingLeft,
          posy + lineHeight);
      // A new popup clears touchEnabled, takes focus out of touch mode and selects the first item.
      view.touchEnabled = false;
      view.requestFocusFromTouch();
      view.setSelection(0);
      return true;
      }
  }

  public boolean hide()
  {
    if(isShowing())
      {
      dismiss();
      return true;
      }
    return false;
  }

  /**
   * Returns true only when pos differs from the stored position; a change also clears dataChanged.
   */
  public boolean setSelectedPosition(int pos)
  {
    if(selectedPosition != pos)
      {
      selectedPosition = pos;
      dataChanged = false;
      return true;
      }
    return false;
  }

  public int getSelectedPosition()
  {
    return selectedPosition;
  }

  /**
   * Returns true when the key was consumed. Space, and Enter or DPAD center in touch mode, skip
   * list handling and reach only the Tab check.
   */
  public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
    if(!isShowing())
      return false;
    PopupListView list = (PopupListView) getContentView();
    boolean touch = list.isInTouchMode();
    if(keyCode != KeyEvent.KEYCODE_SPACE && (!touch || keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER))
      {
      int selected = list.getSelectedItemPosition();
      // First Process Navigation
      if(keyCode == KeyEvent.KEYCODE_DPAD_UP && selected == 0
          || keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selected == list.getAdapter().getCount() - 1)
        {
        // Up on the first item or Down on the last: with touchEnabled set, the selection jumps to
        // count-1-selected (with 5 items, 0 goes to 4); otherwise only touchEnabled is set, so the
        // next such press wraps.
        if(list.touchEnabled)
          {
          list.touchEnabled = false;
          list.setSelection(list.getAdapter().getCount() - 1 - selected);
          list.refreshDrawableState();
          }
        else
          {
          list.touchEnabled = true;
          }
        list.refreshDrawableState();
        return true;
        }
      else if(touch && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
        {
        // In touch mode an existing selection swallows Up and Down. With none, Up after
        // touchEnabled jumps to the last item, and the key is consumed once an item is selected.
        final boolean wasTouchEnabled = list.touchEnabled;
        list.touchEnabled = false;
        if(selected >= 0)
          {
          list.refreshDrawableState();
          return true;
          }
        list.requestFocusFromTouch();
        list.refreshDrawableState();
        if(wasTouchEnabled && keyCode == KeyEvent.KEYCODE_DPAD_UP)
          list.setSelection(list.getAdapter().getCount() - 1);
        selected = list.getSelectedItemPosition();
        if(selected >= 0)
          return true;
        }
      // Keys not handled above go to the ListView; only Enter, center, Up and Down count as
      // consumed.
      if(list.onKeyDown(keyCode, event) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_DPAD_UP
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
        return true;
      }
    // While the popup shows, Tab without modifiers is reported as handled.
    return keyCode == KeyEvent.KEYCODE_TAB && event.hasNoModifiers();
  }

  /**
   * Forwards the key to the list only while an item is selected.
   */
  public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
    ListView list = (ListView) getContentView();
    int selected = list.getSelectedItemPosition();
    if(selected >= 0 && list.onKeyUp(keyCode, event))
      return true;
    return keyCode == KeyEvent.KEYCODE_TAB && event.hasNoModifiers();
  }

  /**
   * The first Back down is tracked and consumed. On up, only a tracked, uncancelled press
   * dismisses the popup and, unless ClangCompletion.clangDisabled, hides the keyboard.
   */
  public boolean handleBackKey(int keyCode, KeyEvent event, View dispatcher)
    {
    if(keyCode == KeyEvent.KEYCODE_BACK && isShowing())
      {
      if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
        {
        KeyEvent.DispatcherState state = dispatcher.getKeyDispatcherState();
        if(state != null)
          state.startTracking(event, dispatcher);
        return true;
        }
      else if(event.getAction() == KeyEvent.ACTION_UP)
        {
        KeyEvent.DispatcherState state = dispatcher.getKeyDispatcherState();
        if(state != null)
          state.handleUpEvent(event);
        if(event.isTracking() && !event.isCanceled())
          {
          dismiss();
          if(!ClangCompletion.clangDisabled)
            editor.hideKeyboard();
          return true;
          }
        }
      }
    return false;
    }

  @Override
  public void onAnimationUpdate(ValueAnimator animation)
  {
    // Keeps alpha in step so a later animateAlpha starts from the value on screen.
    alpha = (int) animation.getAnimatedValue();
    getBackground().setAlpha(alpha);
  }

  }
