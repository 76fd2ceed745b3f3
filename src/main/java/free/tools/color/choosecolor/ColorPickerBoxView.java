/*
 * Draws a hue slider: a seven-stop gradient that starts and ends at red, with a stroked bar at the
 * current hue, vertical in landscape and horizontal otherwise. hueValue, from 0 to 6, counts how
 * many stop intervals along the track the hue lies. A touch converts the position to hueValue,
 * interpolates the pure hue between the two nearest stops and passes it to
 * ColorPickerView.updateFromColor. setSelectedColor goes the other way, splitting an arbitrary
 * colour into hue, saturation and darkness and handing them to ColorPickerView.setSaturationValue.
 * setPickerView must be called before either path runs.
 */
package free.tools.color.choosecolor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerBoxView extends View {

    private final Paint indicatorPaint = new Paint();
    private GradientDrawable gradient;
    private int[] hueColors;
    private float indicatorHalfWidth;
    private int width;
    private int height;
    private int inset;
    private int trackLength;
    private boolean vertical;
    private float position;
    /**
     * Position among the hue stops, from 0 to 6; stop n sits at hueValue n.
     */
    private float hueValue;
    private ColorPickerView pickerView;

    public ColorPickerBoxView(Context context) {
        super(context);
        initialize();
    }

    public ColorPickerBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColorPickerBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorPickerBoxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        vertical = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // The stops run red, magenta, blue, cyan, green, yellow and back to red, evenly spaced;
        // the hue formulas in setSelectedColor assume this order.
        hueColors = new int[] { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 };
        gradient = vertical ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, hueColors)
                : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hueColors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);

        position = 100;
    }

    private void updateFromTouch(MotionEvent event) {
        // A null event reuses the last position.
        if (event != null)
            position = vertical ? event.getY() : event.getX();
        if (position < inset)
            position = inset;
        if (position > inset + trackLength)
            position = inset + trackLength;
        // Scales the clamped position to 0..6, one unit per gap between the seven stops.
        hueValue = (position - inset) * 6 / trackLength;

        // Interpolate between the two neighbouring hue stops
        int hueMajor = (int) hueValue;
        // At the far end hueValue is exactly 6; capping the index at 5 keeps hueMajor + 1 inside
        // the array and blends with ratio 1, landing on the last stop.
        if (hueMajor > 5) {
            hueMajor = 5;
        }
        final int leftColor = hueColors[hueMajor];
        final int rightColor = hueColors[hueMajor + 1];
        final float ratio = hueValue - hueMajor;
        // Example: hueValue 1.5 blends magenta and blue at ratio 0.5, giving r 127, g 0, b 255.
        final int r = (int) (Color.red(leftColor) * (1 - ratio) + Color.red(rightColor) * ratio);
        final int g = (int) (Color.green(leftColor) * (1 - ratio) + Color.green(rightColor) * ratio);
        final int b = (int) (Color.blue(leftColor) * (1 - ratio) + Color.blue(rightColor) * ratio);

        invalidate();
        // Only the pure hue is sent; the picker applies saturation and darkness itself.
        pickerView.updateFromColor(Color.rgb(r, g, b));
    }

    public void setSelectedColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        // V measures darkness, 0 for the brightest colours and 1 for black, matching how
        // ColorPickerView uses value.
        float V = (255.0f - max) / 255.0f;
        float S;
        // Normalise to full brightness, then stretch to full saturation to find the pure hue
        if (max != 0) {
            // Scales the channels so the largest one becomes 255.
            r = 255 * r / max;
            g = 255 * g / max;
            b = 255 * b / max;
            // max now holds the spread between the largest and smallest channels, which becomes
            // the saturation.
            max = 255 - Math.min(r, Math.min(g, b));
            if (max != 0) {
                // Stretches the channels so the smallest becomes 0 while the largest stays 255.
                // Example: 0xff808000 scales to 255, 255, 0 with spread 255, so S is 1, V is about
                // 0.5 and hue is 5 (yellow).
                r = 255 - 255 * (255 - r) / max;
                g = 255 - 255 * (255 - g) / max;
                b = 255 - 255 * (255 - b) / max;
            } else {
                // For grey there is no spread and r is already 255, so the hue falls back to red
                // with S 0.
                g = b = 0;
            }
        }
        // For black max stays 0, so S is 0 and none of the branches below match, leaving hueValue
        // unchanged.
        S = max / 255.0f;

        // Each branch picks the segment between two stops by which channel is 255 and which is 0,
        // then adds the remaining channel's fraction; r 255 with g 0 lies between red (0) and
        // magenta (1).
        if (r == 255) {
            if (g == 0) {
                hueValue = b / 255.0f;
            } else {
                hueValue = 5 + (255 - g) / 255.0f;
            }
        } else if (b == 255) {
            if (r == 0) {
                hueValue = 2 + g / 255.0f;
            } else {
                hueValue = 1 + (255 - r) / 255.0f;
            }
        } else if (g == 255) {
            if (b == 0) {
                hueValue = 4 + r / 255.0f;
            } else {
                hueValue = 3 + (255 - b) / 255.0f;
            }
        }

        postInvalidate();
        // The original colour is passed along so the alpha slider can take its alpha.
        pickerView.setSaturationValue(S, V, Color.rgb(r, g, b), color);
    }

    public void setPickerView(ColorPickerView view) {
        pickerView = view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        gradient.draw(canvas);
        // Inverse of the touch mapping, so the bar also moves when setSelectedColor changes
        // hueValue.
        position = inset + trackLength * hueValue / 6;
        if (vertical) {
            canvas.drawRect(0, position - indicatorHalfWidth, width, position + indicatorHalfWidth, indicatorPaint);
        } else {
            canvas.drawRect(position - indicatorHalfWidth, 0, position + indicatorHalfWidth, height, indicatorPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inset = (int) (8 * getResources().getDisplayMetrics().density);
        indicatorHalfWidth = 0.5f * inset;
        if (vertical) {
            width = r - l;
            // Same layout as the alpha slider: the track runs from the inset to the view size
            // minus the inset.
            height = b - t - inset;
            gradient.setBounds(0, inset, width, height);
            trackLength = height - inset;
        } else {
            width = r - l - inset;
            height = b - t;
            gradient.setBounds(inset, 0, width, height);
            trackLength = width - inset;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Single pointer only; DOWN returns true to keep receiving the gesture, while MOVE updates
        // and then falls through to the default handling.
        if (motionEvent.getPointerCount() == 1) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateFromTouch(motionEvent);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateFromTouch(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                    return true;
            }
        }
        return super.onTouchEvent(motionEvent);
    }

}
