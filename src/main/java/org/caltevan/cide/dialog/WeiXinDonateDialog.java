/*
 * A dialog shows an image and a button. Pressing the button saves the image once to the ImageStore
 * file "wx_donate.png" and then starts an external app through an explicit component. Sixty
 * seconds after the last press, run asks ImageStore to scan the saved file. Failures to save or to
 * launch are reported with toasts.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.c.ide.R;
import org.caltevan.util.ImageStore;

public class WeiXinDonateDialog extends DialogFragment implements View.OnClickListener, Runnable {


	public static void showDialog(Activity activity) {
		new WeiXinDonateDialog().show(activity.getFragmentManager(), "WeiXinDonateDialog");
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View openWXButton = getDialog().findViewById(R.id.open_wx);
		openWXButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		ImageView image = (ImageView) getDialog().findViewById(R.id.donate_image);
		// Only a bitmap drawable can be saved, so with any other drawable the press does nothing.
		if (image.getDrawable() instanceof BitmapDrawable) {
			File imageFile = ImageStore.imageFile(getActivity(), "wx_donate.png");
			// An existing file is reused: there is no save and no toast, and the press goes
			// straight to scheduling and launching.
			if (!imageFile.exists()) {
				try {
					ImageStore.saveBitmap(getActivity(), ((BitmapDrawable) image.getDrawable()).getBitmap(), "wx_donate.png");
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.save_error_msg, Toast.LENGTH_SHORT).show();
					// A failed save stops here, before the scan is scheduled or the app is
					// started.
					return;
				}
				Toast.makeText(getActivity(), R.string.save_ok_msg, Toast.LENGTH_LONG).show();
			}
			final View root = getActivity().findViewById(android.R.id.content);
			// Posted on the activity's content view rather than on the dialog, with any pending
			// run removed first. Repeated presses therefore leave a single scan, due 60 000 ms
			// after the last press.
			root.removeCallbacks(this);
			root.postDelayed(this, 60_000);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
			intent.setAction("com.tencent.mm.action.BIZSHORTCUT");
			// Any exception from starting the activity, such as the component being absent, shows
			// a toast instead.
			try {
				getActivity().startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.startup_wx_fail, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window win = dialog.getWindow();
		if (win != null) {
			win.requestFeature(Window.FEATURE_NO_TITLE);
			win.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP);
		}
		dialog.setContentView(R.layout.weixin);
		return dialog;
	}

	@Override
	public void run() {

		// android.app.Fragment.getContext exists only from API 23, so earlier versions use
		// getActivity. Both return null once the fragment is detached, and that case is logged
		// below.
		Context context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getContext() : getActivity();

		if (context != null)
			ImageStore.scanFile(context, ImageStore.imageFile(context, "wx_donate.png"));
		else
			Log.e("WeiXinDonateDialog", "", new NullPointerException("Context"));
	}
}
