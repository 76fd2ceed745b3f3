package org.c.ide.store;

import android.content.Context;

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
}
