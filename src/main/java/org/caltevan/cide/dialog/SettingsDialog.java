/*
 * Shows the settings layout in an untitled dialog, docked to the end edge in landscape and
 * stretched along the bottom otherwise.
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

public class SettingsDialog extends DialogFragment {



	public static void showDialog(Activity activity) {
		DialogFragment dialog = new SettingsDialog();
		dialog.show(activity.getFragmentManager(), "SettingsDialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window win = dialog.getWindow();
		if (win != null) {
			// The no-title feature must be requested before setContentView below adds the content.
			win.requestFeature(Window.FEATURE_NO_TITLE);
			win.setGravity(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
					Gravity.END : Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
		}
		dialog.setContentView(R.layout.settings);
		return dialog;
	}
}
