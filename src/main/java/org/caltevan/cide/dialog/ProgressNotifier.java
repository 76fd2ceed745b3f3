/*
 * Shows a title and message in a progress dialog the user can't cancel. The latest such fragment
 * is kept in a static field, so other code can close it with dismissCurrent.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressNotifier extends DialogFragment {
	public static void showProgress(Activity activity, String title, String msg) {
		DialogFragment dialog = new ProgressNotifier();
		Bundle bundle = new Bundle(2);
		bundle.putString("title", title);
		bundle.putString("msg", msg);
		dialog.setArguments(bundle);
		dialog.show(activity.getFragmentManager(), "waiting");
	}

	/**
	 * Set whenever a dialog is created and cleared on dismiss; a newer progress dialog replaces
	 * the reference, so dismissCurrent closes only the last one created.
	 */
	static ProgressNotifier current;
	/**
	 * 关闭当前进度窗口
	 */
	public static void dismissCurrent() {
		if (null != current) {
			current.dismiss();
			current = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dlg = new ProgressDialog(getActivity());
		dlg.setTitle(getArguments().getString("title"));
		dlg.setMessage(getArguments().getString("msg"));
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		setCancelable(false);
		current = this;
		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		// However it was dismissed, this fragment is no longer the current one.
		if (current == this)
			current = null;
		super.onDismiss(dlg);
	}

}
