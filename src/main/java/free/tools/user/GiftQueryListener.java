/*
 * Receives a Bmob gift query result and stores it in default shared preferences. It then sets the
 * next check a day ahead and runs the callback. The caller chooses the keys for the time and the
 * description, while the haveGift and gift_number keys are fixed.
 */
package free.tools.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import free.tools.auth.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class GiftQueryListener extends QueryListener<GiftInfo> {

	private final Context context;
	private final String timeKey;
	private final String descKey;
	private final Runnable callback;

	public GiftQueryListener(Context cx, String time, String desc, Runnable runnable) {
		this.context = cx;
		this.timeKey = time;
		this.descKey = desc;
		callback = runnable;
	}

	public void handleResult(GiftInfo giftInfo, BmobException e) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		// Gift data is stored only when the query succeeded and both the date and the description
		// are non-empty.
		if (e == null && !TextUtils.isEmpty(giftInfo.getLastTime())
			&& !TextUtils.isEmpty(giftInfo.getDesc()))
		{

			try {
				// Parses with the shared DateUtils format; a parse failure leaves the gift keys
				// unset, but the next check is still scheduled.
				Date date = DateUtils.dateFormat.parse(giftInfo.getLastTime());
				editor.putLong(timeKey, date.getTime()).putString(descKey, giftInfo.getDesc());
				editor.putBoolean("haveGift", giftInfo.isHaveGift());
				editor.putString("gift_number", giftInfo.getGiftNumber());
			}
			catch (ParseException e1) {
			}
		}

		// 24*60*60*1000 = 86,400,000 ms, one day; apply writes this value together with any gift
		// values queued above.
		editor.putLong("nextCheckTime", System.currentTimeMillis()+ 24*60*60*1000).apply();
		callback.run();
	}



	@Override
	public void done(GiftInfo object, BmobException e) {
		handleResult(object, e);
	}
}
