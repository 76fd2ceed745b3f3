/*
 * Shows the format layout as an untitled dialog under the FormatSettingsDialog tag, placed
 * according to screen orientation.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import org.c.ide.R;

public class FormatSettingsDialog extends DialogFragment
{
    public static void showDialog(Activity activity) {
        new FormatSettingsDialog().show(activity.getFragmentManager(), "FormatSettingsDialog");
    }

    /**
     * Adds nothing to the default creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature is requested before the content is set, as Android requires.
            window.requestFeature(Window.FEATURE_NO_TITLE);

            int orientation = getActivity().getResources().getConfiguration().orientation;
            // In landscape the dialog sits at the end edge; in portrait it is docked to the bottom
            // at full width.
            window.setGravity(orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.END : Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        }

        dialog.setContentView(R.layout.format);
        return dialog;
    }
}
