/*
 * Draws the saturation and darkness square for the current hue: a left-to-right gradient from
 * white to the hue, overlaid by a top-to-bottom gradient from transparent to black, with a circle
 * at the selected point. saturation is the horizontal fraction and value the vertical one, where 0
 * means full brightness. ColorPickerBoxView supplies a new hue through updateFromColor or a full
 * colour through setSaturationValue; touches change saturation and value and re-run
 * updateFromColor with the current hue. Each path forwards its result to ColorPickerAlphaView, so
 * setAlphaView must be called first.
 */
package free.tools.color.choosecolor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    private final Paint indicatorPaint = new Paint();
    private GradientDrawable gradient;
    private GradientDrawable shadeGradient;
    /**
     * Index 0 is white and index 1 holds the current pure hue.
     */
    private int[] hueColors;
    private int width;
    private int height;
    private int inset;
    private boolean vertical;
    private float touchX;
    private float touchY;
    /**
     * Ranges 0..1, where 1 is the pure hue and 0 is white.
     */
    private float saturation;
    /**
     * Ranges 0..1, where 0 is full brightness and 1 is black.
     */
    private float value;
    private ColorPickerAlphaView alphaView;

    public ColorPickerView(Context context) {
        super(context);
        initialize();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        vertical = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        hueColors = new int[] { 0xffffffff, 0xffff0000 };
        gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hueColors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // Drawn over the hue gradient with the same bounds, darkening it towards the bottom.
        shadeGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000, 0xff000000 });
        shadeGradient.setShape(GradientDrawable.RECTANGLE);
        shadeGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);

        touchX = 100;
        touchY = 100;
    }

    /**
     * S and V are the 0..1 fractions from ColorPickerBoxView; pickerColor is the pure hue and
     * baseColor is forwarded to the alpha slider. Requires setAlphaView first.
     */
    public void setSaturationValue(float S, float V, int pickerColor, int baseColor) {
        hueColors = new int[] { 0xffffffff, pickerColor };
        // A new GradientDrawable has empty bounds, so the old bounds are carried over and the
        // square draws correctly without another onLayout.
        Rect bounds = gradient.getBounds();
        gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hueColors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setBounds(bounds);
        saturation = S;
        value = V;
        postInvalidate();
        // The untouched colour goes to the alpha slider, which takes both its RGB and its alpha
        // from it.
        alphaView.setBaseColor(baseColor);
    }

    public void updateFromColor(int color) {
        Rect bounds = gradient.getBounds();
        // The gradient is rebuilt only when the hue changes, so touches, which pass the same hue,
        // reuse it.
        if (color != hueColors[1]) {
            hueColors = new int[] { 0xffffffff, color };
            gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hueColors);
            gradient.setShape(GradientDrawable.RECTANGLE);
            gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradient.setBounds(bounds);
            postInvalidate();
        }
        // Blend with white by saturation, then towards black by value
        int r = (int) ((Color.red(color) * saturation + 255 * (1.0f - saturation)) * (1.0f - value) + 0 * value);
        int g = (int) ((Color.green(color) * saturation + 255 * (1.0f - saturation)) * (1.0f - value) + 0 * value);
        int b = (int) ((Color.blue(color) * saturation + 255 * (1.0f - saturation)) * (1.0f - value) + 0 * value);
        // The alpha slider keeps its own alpha and takes only this RGB.
        alphaView.setOpaqueColor(Color.rgb(r, g, b));
    }

    public void setAlphaView(ColorPickerAlphaView alphaView) {
        this.alphaView = alphaView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        gradient.draw(canvas);

        shadeGradient.draw(canvas);

        // Maps the fractions back into the inset..width and inset..height area, the inverse of the
        // touch mapping.
        touchX = inset + saturation * (width - inset);
        touchY = inset + value * (height - inset);
        // The radius is twice the inset, so 16dp.
        canvas.drawCircle(touchX, touchY, inset * 2, indicatorPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inset = (int) (8 * getResources().getDisplayMetrics().density);
        // width and height are far edges rather than sizes: the square spans inset..size-inset on
        // each axis.
        width = r - l - inset;
        height = b - t - inset;
        gradient.setBounds(inset, inset, width, height);
        shadeGradient.setBounds(gradient.getBounds());
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Single pointer only; multi-touch goes to the default View handling.
        if (motionEvent.getPointerCount() == 1) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                    // Clamps to the square so both fractions stay within 0..1.
                    if (touchX < inset)
                        touchX = inset;
                    if (touchY < inset)
                        touchY = inset;
                    if (touchX > width)
                        touchX = width;
                    if (touchY > height)
                        touchY = height;
                    // Example: inset 16 and width 316 put a touch at x 166 at saturation 0.5.
                    saturation = (touchX - inset) / (width - inset);
                    value = (touchY - inset) / (height - inset);
                    // Re-runs the colour mix with the unchanged hue to push the new shade to the
                    // alpha slider.
                    updateFromColor(hueColors[1]);
                    invalidate();
                    return true;
                // Same as DOWN, but the event then falls through to the default handling instead
                // of being consumed.
                case MotionEvent.ACTION_MOVE:
                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                    if (touchX < inset)
                        touchX = inset;
                    if (touchY < inset)
                        touchY = inset;
                    if (touchX > width)
                        touchX = width;
                    if (touchY > height)
                        touchY = height;
                    saturation = (touchX - inset) / (width - inset);
                    value = (touchY - inset) / (height - inset);
                    updateFromColor(hueColors[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    return true;
            }
        }
        return super.onTouchEvent(motionEvent);
    }

}
