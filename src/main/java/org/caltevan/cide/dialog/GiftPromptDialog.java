/*
 * Shows an alert with either a plain message or a gift offer, chosen by whether the layout
 * argument is -1; layout is used only as that flag. In gift mode showDialog first reads the stored
 * lastGiftTime: once the current time reaches it, the dialog is handed to GiftStore.startGiftFlow
 * as a Runnable along with the fragment manager it will need, and run shows it. Otherwise, and in
 * message mode, it is shown at once.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.c.ide.store.GiftStore;
import free.tools.auth.AuthHelper;
import org.c.ide.R;

public class GiftPromptDialog extends DialogFragment implements DialogInterface.OnClickListener, Runnable
{
    private FragmentManager fragmentManager;

    public static void showDialog(Activity activity, final String title, final String message, final int layout)
    {
        // A fragment already tagged with this title means the prompt is open, so no second one is
        // added.
        Fragment f = activity.getFragmentManager().findFragmentByTag(title);
        if (f != null) {
            return;
        }

        GiftPromptDialog d = new GiftPromptDialog();
        Bundle arg = new Bundle(2);
        arg.putString("title", title);
        arg.putString("message", message);
        arg.putInt("layout", layout);
        d.setArguments(arg);

        if (layout != -1) {
            long lastGiftTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("lastGiftTime", GiftStore.DEFAULT_LAST_GIFT_TIME);
            if (System.currentTimeMillis() >= lastGiftTime) {
                d.fragmentManager = activity.getFragmentManager();
                GiftStore.startGiftFlow(activity, "lastGiftTime", "giftDesc", d);
                return;
            }
        }

        d.show(activity.getFragmentManager(), title);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which) {
            // The positive button asks AuthHelper for the gift; the negative one stores 0 under
            // check.
            case Dialog.BUTTON_POSITIVE: {
                AuthHelper.requestGift(this, true);
                break;
            }
            case Dialog.BUTTON_NEGATIVE: {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("check", 0).apply();
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int layout = getArguments().getInt("layout", -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setNeutralButton(R.string.close, null);

        if (layout != -1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long lastGiftTime = sp.getLong("lastGiftTime", GiftStore.DEFAULT_LAST_GIFT_TIME);
            // The gift text and button appear only while the current time is before lastGiftTime;
            // the get-gift button also needs haveGift, which counts as true when unset.
            if (System.currentTimeMillis() < lastGiftTime) {
                builder.setMessage(sp.getString("giftDesc", getString(R.string.alipay_gift)) + "\n" + getString(R.string.about_gift));
                if (sp.getBoolean("haveGift", true)) {
                    builder.setPositiveButton(R.string.get_gift, this);
                }
            }
        } else {
            builder.setMessage(getArguments().getString("message"));
        }

        return builder.create();
    }

    @Override
    public void run()
    {
        Log.v("dateFormat.dialog", "builder.run");
        String title = getArguments().getString("title");
        // fragmentManager is set only on the path through startGiftFlow, so run depends on
        // showDialog having taken that path.
        show(fragmentManager, title);
    }
}
