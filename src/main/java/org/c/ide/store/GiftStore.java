package org.c.ide.store;

import android.content.Context;

import free.tools.user.User;

/**
 * The gift state of the signed-in account.
 */
public class GiftStore
{
	private static Context context;

	public static void init(Context appContext)
	{
		context = appContext;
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
