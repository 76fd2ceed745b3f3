/*
 * Draws an alpha slider: a checkerboard under a gradient that runs from fully transparent to fully
 * opaque in one colour, with a stroked bar marking the current alpha. The track is vertical when
 * the device is in landscape and horizontal otherwise. A single-finger touch sets the alpha as the
 * fraction along the track and writes the resulting colour into the background of a target view,
 * so setTargetView must be called before any touch, setBaseColor or setOpaqueColor. The alpha
 * field is the shared state: touches and setBaseColor write it, and onDraw derives the bar
 * position from it.
 */
package free.tools.color.choosecolor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerAlphaView extends View {

    private final Paint indicatorPaint = new Paint();
    private GradientDrawable gradient;
    private ShapeDrawable checkerboard;
    /**
     * Two stops: index 0 is the base RGB with its alpha cleared, and index 1 is the same RGB fully
     * opaque; applyAlphaToTarget relies on both.
     */
    private int[] colors;
    private View targetView;
    private float indicatorHalfWidth;
    private int width;
    private int height;
    private int inset;
    /**
     * Usable span of the track in pixels, set by onLayout and zero until the first layout.
     */
    private int trackLength;
    private boolean vertical;
    private float position;
    /**
     * Selected opacity as a fraction from 0 to 1.
     */
    private float alpha;

    public ColorPickerAlphaView(Context context) {
        super(context);
        initialize();
    }

    public ColorPickerAlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColorPickerAlphaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorPickerAlphaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        // Landscape turns the track vertical; the orientation is read only here, at construction.
        vertical = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        colors = new int[] { 0x00ffffff, 0xffffffff };
        gradient = vertical ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
                : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // Checkerboard background so the transparent part of the gradient is visible
        checkerboard = new ShapeDrawable(new RectShape());
        Bitmap b = Bitmap.createBitmap(new int[] { 0xffefefef, 0xff3f3f3f, 0xff3f3f3f, 0xffefefef}, 2, 2, Bitmap.Config.ARGB_8888);
        checkerboard.getPaint().setColor(Color.CYAN);
        BitmapShader bs = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        final float density = getResources().getDisplayMetrics().density;
        // Each bitmap pixel is stretched to an 8dp square, and with filtering and antialiasing off
        // the cells keep sharp edges instead of blurring together.
        m.setScale(8 * density, 8 * density);
        bs.setLocalMatrix(m);
        checkerboard.setFilterBitmap(false);
        checkerboard.getPaint().setShader(bs);
        checkerboard.getPaint().setAntiAlias(false);

        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(density * 2);

        position = 100;
    }

    private void updateAlphaFromTouch(MotionEvent event) {
        position = vertical ? event.getY() : event.getX();
        // Clamps the touch into inset..inset+trackLength so alpha stays within 0..1 even when the
        // finger leaves the track. Example: inset 16, trackLength 200 and a touch at 116 give
        // alpha 0.5.
        if (position < inset)
            position = inset;
        if (position > inset + trackLength)
            position = inset + trackLength;
        alpha = (position - inset) / trackLength;

        applyAlphaToTarget();
        invalidate();
    }

    private void applyAlphaToTarget() {
        // Color.alpha(colors[1]) is 255 because colors[1] is opaque, and colors[0] has its top
        // byte cleared, so the OR only supplies the new alpha. Example: alpha 0.5 gives 127, so a
        // base of 0x00336699 becomes 0x7f336699.
        final int targetColor = (int) (alpha * Color.alpha(colors[1])) << 24 | colors[0];
        Drawable bkg = targetView.getBackground();
        // An existing ColorDrawable is recoloured in place; any other background is replaced by a
        // plain colour.
        if (bkg instanceof ColorDrawable) {
            ((ColorDrawable) bkg).setColor(targetColor);
            targetView.refreshDrawableState();
        } else {
            targetView.setBackgroundColor(targetColor);
        }
    }

    public void setBaseColor(int color) {
        // Rebuilds the gradient for the new RGB and copies the checkerboard bounds, because a new
        // drawable has empty bounds and onLayout may not run again.
        colors = new int[] { color & 0x00ffffff, color | 0xff000000 };
        gradient = vertical ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
                : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setBounds(checkerboard.getBounds());
        // Unlike setOpaqueColor, this takes the alpha from the colour itself instead of keeping
        // the current one.
        alpha = Color.alpha(color) / 255.0f;
        // The target gets the colour unchanged; a background that is neither null nor a
        // ColorDrawable is left as it is.
        Drawable bkg = targetView.getBackground();
        if (bkg == null) {
            targetView.setBackgroundColor(color);
        } else if (bkg instanceof ColorDrawable) {
            ((ColorDrawable) bkg).setColor(color);
            targetView.refreshDrawableState();
        }
        // postInvalidate queues the redraw on the UI thread, so this also works when called from
        // another thread.
        postInvalidate();
    }

    public void setTargetView(View target) {
        targetView = target;
    }

    public void setOpaqueColor(int color) {
        // Same rebuild as setBaseColor, but the current alpha is kept and re-applied to the new
        // RGB.
        colors = new int[] { color & 0x00ffffff, color | 0xff000000 };
        gradient = vertical ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
                : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setBounds(checkerboard.getBounds());
        applyAlphaToTarget();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        checkerboard.draw(canvas);
        gradient.draw(canvas);
        // Recomputed from alpha on every draw so the bar follows values set by setBaseColor, not
        // only touches.
        position = inset + alpha * trackLength;
        if (vertical) {
            // The bar is inset wide (twice indicatorHalfWidth), centred on position and spanning
            // the full thickness of the view.
            canvas.drawRect(0, position - indicatorHalfWidth, width, position + indicatorHalfWidth, indicatorPaint);
        } else {
            canvas.drawRect(position - indicatorHalfWidth, 0, position + indicatorHalfWidth, height, indicatorPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The inset is 8dp; it sets both the bar width and the margin at each end of the track.
        inset = (int) (8 * getResources().getDisplayMetrics().density);
        indicatorHalfWidth = 0.5f * inset;
        if (vertical) {
            width = r - l;
            // Vertical track spans inset..height, so its length is the view height minus twice the
            // inset; the horizontal case mirrors this.
            height = b - t - inset;
            gradient.setBounds(0, inset, width, height);
            trackLength = height - inset;
        } else {
            width = r - l - inset;
            height = b - t;
            gradient.setBounds(inset, 0, width, height);
            // Example: a 300px-wide view at density 2 gives inset 16, width 284 and trackLength
            // 268, so the track spans x 16..284.
            trackLength = width - inset;
        }
        // The checkerboard shares the gradient's bounds so it shows only behind the track.
        checkerboard.setBounds(gradient.getBounds());
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only single-pointer events are handled here; multi-touch goes to the default View
        // handling.
        if (motionEvent.getPointerCount() == 1) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateAlphaFromTouch(motionEvent);
                    // Returning true on ACTION_DOWN is what lets the view receive the following
                    // MOVE and UP events.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateAlphaFromTouch(motionEvent);
                    // MOVE updates the alpha but then falls through to the default handling
                    // instead of being consumed.
                    break;
                case MotionEvent.ACTION_UP:
                    return true;
            }
        }
        return super.onTouchEvent(motionEvent);
    }

}
