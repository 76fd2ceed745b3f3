/*
 * Shows a colour picker as an untitled dialog and keeps a swatch drawable on the color_right view
 * in step with it. onActivityCreated links the box view to the colour view and the colour view to
 * the alpha view, and the alpha view targets the swatch. OK calls persist on the swatch, while
 * cancel, or a dismissal while the panel is still visible, copies the colour of left_color_sample
 * back into it. After either button an animation hides the panel, and its end listener sets the
 * panel INVISIBLE, which is the state onDismiss checks.
 */
package org.caltevan.cide.dialog;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;

import free.tools.color.choosecolor.ColorPickerAlphaView;
import free.tools.color.choosecolor.ColorPickerBoxView;
import free.tools.color.choosecolor.ColorPickerView;

import org.c.ide.R;

public class ColorSettingDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Dismisses any fragment tagged SettingsDialog, then either adds a new instance under the
     * ColorSettingDialog tag or, when one is already attached, shows its existing dialog again
     * rather than adding a second.
     */
    public static void showDialog(Activity activity)
    {
        final Fragment settingsDialog = activity.getFragmentManager().findFragmentByTag("SettingsDialog");
        if (settingsDialog != null && settingsDialog instanceof DialogFragment) {
            ((DialogFragment) settingsDialog).dismiss();
        }

        final Fragment fragment = activity.getFragmentManager().findFragmentByTag("ColorSettingDialog");
        if (fragment == null) {
            new ColorSettingDialog().show(activity.getFragmentManager(), "ColorSettingDialog");
        } else if (fragment instanceof ColorSettingDialog) {
            ((ColorSettingDialog) fragment).getDialog().show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getDialog().findViewById(R.id.button_cancel).setOnClickListener(this);
        getDialog().findViewById(R.id.button_ok).setOnClickListener(this);

        ColorPickerBoxView boxView = (ColorPickerBoxView) getDialog().findViewById(R.id.color_view1);
        ColorPickerView colorView = (ColorPickerView) getDialog().findViewById(R.id.color_view2);
        ColorPickerAlphaView alphaView = (ColorPickerAlphaView) getDialog().findViewById(R.id.color_view3);

        // The swatch is installed only when the layout has an alpha picker, because only that view
        // is given color_right as its target.
        if (alphaView != null) {
            View right = getDialog().findViewById(R.id.color_right);

            ColorSwatchDrawable colorSwatch;
            Drawable drawable = right.getBackground();
            // A plain ColorDrawable background is passed to the swatch so its colour is kept; any
            // other background, including none, is replaced by a swatch built without one.
            if (drawable != null && drawable instanceof ColorDrawable) {
                colorSwatch = new ColorSwatchDrawable(getActivity(), (ColorDrawable) drawable);
            } else {
                colorSwatch = new ColorSwatchDrawable(getActivity());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                right.setBackground(colorSwatch);
            } else {
                right.setBackgroundDrawable(colorSwatch);
            }

            alphaView.setTargetView(right);
        }

        // Each link is made only when the view being configured exists in the layout.
        if (colorView != null) {
            colorView.setAlphaView(alphaView);
        }

        if (boxView != null) {
            boxView.setPickerView(colorView);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only a ColorSwatchDrawable background is updated: OK persists it, and any other button
        // restores the colour of left_color_sample's ColorDrawable.
        Drawable right = getDialog().findViewById(R.id.color_right).getBackground();

        if (right instanceof ColorSwatchDrawable) {
            Drawable left = getDialog().findViewById(R.id.left_color_sample).getBackground();
            if (v.getId() == R.id.button_ok) {
                ((ColorSwatchDrawable) right).persist();
            } else if (left instanceof ColorDrawable) {
                ((ColorSwatchDrawable) right).setColor(((ColorDrawable) left).getColor());
            }
        }

        final View panel = getDialog().findViewById(R.id.color_panel);
        Animator.AnimatorListener listener = new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // INVISIBLE keeps the panel's layout space and tells onDismiss that a button has
                // already handled the colour.
                getDialog().findViewById(R.id.color_panel).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Rect startBounds = new Rect();
            int[] startLocation = new int[2];

            int[] offset = new int[2];
            int width = panel.getWidth(), height = panel.getHeight();

            // Subtracting the panel's window position from the button's gives the button's
            // position inside the panel; offsetting its visible rect by that moves the rect into
            // panel coordinates, whose centre is the reveal centre.
            v.getLocationInWindow(startLocation);
            panel.getLocationInWindow(offset);

            startLocation[0] -= offset[0];
            startLocation[1] -= offset[1];

            v.getLocalVisibleRect(startBounds);
            startBounds.offset(startLocation[0], startLocation[1]);

            // The start radius reaches the farthest panel corner, so the shrinking circle first
            // covers the whole panel: for a 400 by 300 panel and centre (350, 280), w is 350, h is
            // 280 and the radius is about 448.
            int w = Math.max(width - startBounds.centerX(), startBounds.centerX());
            int h = Math.max(height - startBounds.centerY(), startBounds.centerY());

            float max = (float) Math.hypot(w, h);
            Animator anim = ViewAnimationUtils
                    .createCircularReveal(panel, startBounds.centerX(), startBounds.centerY(), max, 0);

            anim.addListener(listener);
            anim.start();
        } else {
            // Before API 21 there is no circular reveal, so the panel slides right by its own
            // width and the same listener hides it.
            panel.animate().translationX(panel.getWidth()).setListener(listener).start();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);

            int orientation = getActivity().getResources().getConfiguration().orientation;
            Log.v("ColorSettingDialog", "orientation: " + orientation);

            window.setGravity(orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.END : Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        }

        dialog.setContentView(R.layout.color_setting);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Dialog d = getDialog();
        if (d != null) {
            View panel = d.findViewById(R.id.color_panel);
            // A visible panel means no button has finished hiding it, so the dismissal counts as
            // cancel and the swatch gets the left sample's colour back.
            if (panel.getVisibility() == View.VISIBLE) {
                View left = panel.findViewById(R.id.left_color_sample);
                Drawable leftBk = left.getBackground();
                if (leftBk instanceof ColorDrawable) {
                    Drawable rightBk = d.findViewById(R.id.color_right).getBackground();
                    if (rightBk instanceof ColorSwatchDrawable) {
                        ((ColorSwatchDrawable) rightBk).setColor(((ColorDrawable) leftBk).getColor());
                    }
                }
            }
        }
        super.onDismiss(dialog);
    }
}
