package org.caltevan.edit;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupListView extends ListView {

   public PopupListView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   private void measureItem(View itemView, int widthMeasureSpec) {
      // Items without layout params get full width and wrap content so they can be measured
      // outside layout.
      AbsListView.LayoutParams p = (AbsListView.LayoutParams) itemView.getLayoutParams();
      if (p == null) {
         p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.WRAP_CONTENT, 0);
         itemView.setLayoutParams(p);
      }
      int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
            getListPaddingLeft() + getListPaddingRight(), p.width);
      int h = p.height;
      int childHeightSpec;
      // A fixed height is used exactly; otherwise the item measures at its natural height.
      if (h > 0) {
         childHeightSpec = MeasureSpec.makeMeasureSpec(h,
               MeasureSpec.EXACTLY);
      } else {
         childHeightSpec = MeasureSpec.makeMeasureSpec(0,
               MeasureSpec.UNSPECIFIED);
      }
      itemView.measure(childWidthSpec, childHeightSpec);
   }

   int measureHeight(int widthMeasureSpec, int startPosition, int endPosition,
         int maxHeight, int disallowPartialChildPosition) {
      final ListAdapter adapter = getAdapter();
      if (endPosition == -1) {
         endPosition = adapter.getCount() - 1;
      }
      int returnedHeight = getListPaddingTop() + getListPaddingBottom();
      final boolean shouldAddDividerHeight = getDividerHeight() > 0 && getDivider() != null;
      final int divider = getDividerHeight();

      maxWidth = 0;

      View itemView;
      int prevHeightWithoutPartialChild = 0;
      int i;
      int
            viewType;
      View
            previousView = null;

      for (i = startPosition, viewType = 0; i <= endPosition; ++i) {
         int itemType = adapter.getItemViewType(i);
         // Recycles the previous view only for items of the same view type; a different type would
         // make the adapter get a view it cannot reuse.
         if (itemType != viewType) {
            viewType = itemType;
            previousView = null;
         }

         itemView = adapter.getView(i, previousView, this);
         previousView = itemView;
         measureItem(itemView, widthMeasureSpec);

         // Add divider between views
         if (i > 0) {
            returnedHeight += shouldAddDividerHeight ? divider : 0;
         } else {
            // required for width measurement below
            itemPaddingLeft = itemView.getPaddingLeft();
         }

         returnedHeight += itemView.getMeasuredHeight();
         maxWidth = Math.max(itemView.getMeasuredWidth(), maxWidth);

         // Measured views are not kept as children of the list.
         removeViewInLayout(itemView);

         // Past maxHeight the remaining items are not measured; their width is estimated from
         // their text, using the part after the separator if present.
         if (returnedHeight >= maxHeight) {
            // We went over, figure out which height to return. If returnedHeight >
            // maxHeight,
            // then the i'th position did not fit completely.
            if (itemView instanceof TextView) {
               Paint paint = ((TextView) itemView).getPaint();
               int paddingRight = itemPaddingLeft + itemView.getPaddingRight();
               for (int index = i + 1; index <= endPosition; ++index) {
                  // measure the text after the separator when present
                  String[] parts = adapter.getItem(index).toString().split("\u2194");
                  maxWidth =
                        Math.max((int) paint.measureText(parts.length > 1 ? parts[1] : parts[0])
                              + paddingRight, maxWidth);
               }
            }
            // Returns the last full-item height when partial children are disallowed past that
            // position, otherwise maxHeight.
            return (disallowPartialChildPosition >= 0) // Disallowing part position
                  && (i > disallowPartialChildPosition) // We've past the min pos
                  && (prevHeightWithoutPartialChild > 0) // We have a prev height
                  && (returnedHeight != maxHeight) // i'th is actually taller
                  ? prevHeightWithoutPartialChild
                  : maxHeight;
         }

         if ((disallowPartialChildPosition >= 0) && (i >= disallowPartialChildPosition)) {
            prevHeightWithoutPartialChild = returnedHeight;
         }
      }

      return returnedHeight;
   }

   /**
    * The left padding of items in pixels.
    */
   public int itemPaddingLeft;

   public int maxWidth;
   private Rect backgroundPadding = new Rect();

   /**
    * Measures the height of the list's content and updates maxWidth and
    * itemPaddingLeft, including the padding of the popup's background.
    *
    * @param width
    *           horizontal size available to the items
    * @param maxHeight
    *           maximum caller-allowed height of the view
    * @param popup
    *           the popup whose background padding is taken into account
    *
    * @return the height, at most maxHeight
    */
   public int measureContentHeight(int width, int maxHeight,
         PopupWindow popup) {
      // The width is measured unbounded, so items report their natural widths for maxWidth.
      int widthSpec = MeasureSpec.makeMeasureSpec(width,
            MeasureSpec.UNSPECIFIED);

      int returnedHeight =
            measureHeight(widthSpec, 0, -1, maxHeight,
                  -1);
      // Add padding to inflated background, if present
      int backgroundHeight;
      Drawable d = popup.getBackground();
      if (d != null) {
         d.getPadding(backgroundPadding);
         backgroundHeight = backgroundPadding.top + backgroundPadding.bottom;
         maxWidth += backgroundPadding.left + backgroundPadding.right;
         itemPaddingLeft += backgroundPadding.left;
      } else {
         backgroundHeight = 0;
      }
      // Add padding only if the list has items in it, that way an empty list
      // will have no extra padding added.
      if (returnedHeight > 0) {
         returnedHeight += backgroundHeight;
      }

      // The result never exceeds maxHeight, even after background padding is added.
      return Math.min(maxHeight, returnedHeight);
   }

   public boolean focusable = true;

   /**
    * Always reporting focus keeps the list drawing selected items while the editor keeps real
    * focus.
    */
   @Override
   public boolean hasFocus() {
      return true;
   }

   @Override
   public boolean hasWindowFocus() {
      return true;
   }

   @Override
   public boolean isFocused() {
      return true;
   }

   public boolean touchEnabled = true;

   @Override
   public boolean isInTouchMode() {
      // While touchEnabled is set the list reports touch mode regardless of the real state.
      return touchEnabled || super.isInTouchMode();
   }
}
