/*
 * Drives the launched app through Start to check three account behaviours. With no user set,
 * clicking the project bar's image buttons must show "未登录" (not signed in). Typing into the editor
 * must be dropped while the static User.currentUser holds an unverified user. The gift prompt must
 * store a future nextCheckTime, and "领取" must copy the stored gift_number to the clipboard; a
 * GiftQueryListener answer with an empty GiftInfo must still run its callback.
 */
package org.caltevan.cide;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;

import free.tools.user.GiftInfo;
import free.tools.user.GiftQueryListener;
import free.tools.user.User;

import org.c.ide.R;
import org.c.ide.Start;
import org.caltevan.cide.dialog.GiftPromptDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The account state, the gate on edits, and the gift prompt. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	@Test
	public void theAccountButtonShowsThatNobodyIsSignedIn() throws Exception
	{
		Start app = new Start();
		app.launch();
		app.run("back");
		app.run("drawer");
		android.view.ViewGroup bar = (android.view.ViewGroup) app.top().findViewById(R.id.projectBar);
		// Every ImageButton in the bar is clicked, since the test does not pick out which one
		// opens the account view.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof android.widget.ImageButton)
				bar.getChildAt(i).performClick();
		app.settle(300);
		app.find("未登录");
	}

	@Test
	public void editsAreRefusedOnlyForAFlaggedUser() throws Exception
	{
		Start app = new Start();
		app.launch();
		app.run("back");
		MainActivity main = (MainActivity) app.top();
		main.editor.requestFocus();
		app.run("type:a");
		assertEquals("a", main.editor.getText());
		User flagged = new User();
		flagged.verified = false;
		// Puts the unverified user straight into User's static currentUser field, so the next
		// keystroke is checked against it.
		ReflectionHelpers.setStaticField(User.class, "currentUser", flagged);
		app.run("type:b");
		// Cleared before asserting, so the planted user is gone whether or not the check passes.
		User.clearCachedUser();
		assertEquals("a", main.editor.getText());
	}

	@Test
	public void theGiftPromptAsksTheCloudOnceADayAndHandsOverTheGift() throws Exception
	{
		Start app = new Start();
		app.launch();
		GiftPromptDialog.showDialog(app.top(), "gift", null, 0);
		app.settle(300);
		app.find("gift");
		long next = PreferenceManager.getDefaultSharedPreferences(app.top()).getLong("nextCheckTime", 0);
		// Any time after now passes; the length of the interval is not checked here.
		assertTrue(next > System.currentTimeMillis());
		app.run("tap:关闭");
		// The second prompt runs with lastGiftTime at Long.MAX_VALUE and a stored gift_number;
		// tapping "领取" must then copy that exact string.
		PreferenceManager.getDefaultSharedPreferences(app.top()).edit()
				.putLong("lastGiftTime", Long.MAX_VALUE).putString("gift_number", "20261218").commit();
		GiftPromptDialog.showDialog(app.top(), "gift", null, 0);
		app.settle(300);
		app.run("tap:领取");
		ClipboardManager clip = (ClipboardManager) app.top().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("20261218", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// an answer whose record holds no time still sets the next check and runs the prompt
		final boolean[] ran = new boolean[1];
		new GiftQueryListener(app.top(), "lastGiftTime", "giftDesc", new Runnable()
		{
			@Override
			public void run()
			{
				ran[0] = true;
			}
		}).done(new GiftInfo(), null);
		assertTrue(ran[0]);
	}
}
