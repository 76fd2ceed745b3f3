package org.c.ide.store;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import cn.bmob.v3.BmobQuery;
import free.tools.user.GiftInfo;
import free.tools.user.GiftQueryListener;
import free.tools.user.User;

/**
 * The gift state of the signed-in account.
 */
public class GiftStore
{
	/** Before any gift is known its time has passed, so the first prompt asks the cloud. */
	public static final long DEFAULT_LAST_GIFT_TIME = 0;
	/** The cloud row that holds the current gift. */
	private static final String GIFT_OBJECT_ID = "gift";
	private static Context context;

	public static void init(Context appContext)
	{
		context = appContext;
	}

	/**
	 * Asks the cloud for the current gift, at most once a day (preference nextCheckTime), keeps it
	 * under timeKey and descKey, then runs callback on the activity's UI thread.
	 */
	public static void startGiftFlow(final Activity activity, String timeKey, String descKey, final Runnable callback)
	{
		Runnable onUiThread = new Runnable()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(callback);
			}
		};
		if (System.currentTimeMillis() < PreferenceManager.getDefaultSharedPreferences(context).getLong("nextCheckTime", 0))
		{
			onUiThread.run();
			return;
		}
		new BmobQuery<GiftInfo>().getObject(GIFT_OBJECT_ID, new GiftQueryListener(context, timeKey, descKey, onUiThread));
	}

	/**
	 * Whether edits are refused: the signed-in user is flagged (not verified). With nobody signed
	 * in nothing is restricted. cached picks the user User keeps from its first read over the
	 * current one.
	 */
	public static boolean isRestricted(boolean cached)
	{
		User user = cached ? User.getCachedUser() : User.getCurrentUser(User.class);
		return user != null && !user.isVerified();
	}
}
