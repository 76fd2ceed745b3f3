/*
 * Reads the saved gift number from the default preferences, puts it on the clipboard with a toast,
 * and, when asked, launches the Alipay app so the user can paste it there.
 */
package free.tools.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.c.ide.R;

/**
 * Hands the user the gift: its number goes to the clipboard, then Alipay opens to redeem it.
 */
public class AuthHelper {
	public static void requestGift(DialogFragment dialog, boolean openApp) {
		Activity activity = dialog.getActivity();
		// An unset gift_number gives an empty string, which is still copied and toasted.
		String number = PreferenceManager.getDefaultSharedPreferences(activity).getString("gift_number", "");
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("gift_number", number));
		Toast.makeText(activity, R.string.gift_copied, Toast.LENGTH_SHORT).show();
		// With openApp false the flow ends after the copy and the toast.
		if (!openApp)
			return;
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
		// The intent is null when Alipay is not installed or has no launcher activity, so nothing
		// opens and no message appears.
		if (intent != null)
			activity.startActivity(intent);
	}
}
