/*
 * Drives the SDL touch controls under Robolectric and checks the events they hand to libSDLproxy,
 * then checks that the preferences list the key names alongside their codes.
 */
package libSDL.jni;

import android.preference.ListPreference;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SDLTest
{
	private static String events()
	{
		// Events are compared through their list string form.
		return libSDLproxy.takeEvents().toString();
	}

	@Test
	public void joystickAndButtonsSendKeys()
	{
		new libSDLview(RuntimeEnvironment.getApplication());
		SDLUtils.Joystick stick = new SDLUtils.Joystick(android.R.drawable.btn_star);
		stick.SetSize(100, 100, 50);
		SDLUtils.Finger finger = new SDLUtils.Finger(stick, 0);
		finger.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 140, 100, 0));
		finger.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 140, 60, 0));
		finger.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 140, 60, 0));
		// Down at x 140 presses 275, moving up to y 60 adds 273 (SDLK_UP, per the last assertion),
		// and lifting releases 273 before 275.
		assertEquals("[key(1,275), key(1,273), key(0,273), key(0,275)]", events());

		SDLUtils.Button space = new SDLUtils.Button(android.R.drawable.btn_star, 32, 0, true, false);
		space.onTouchEvent(0, 0, 1);
		space.onTouchEvent(0, 0, -1);
		SDLUtils.Button shift = new SDLUtils.Button(android.R.drawable.btn_star, 304, 2, true, true);
		shift.onTouchEvent(0, 0, 1);
		shift.onTouchEvent(0, 0, -1);
		// Three touches of shift yield only one press and one release in the expected events.
		shift.onTouchEvent(0, 0, 1);
		SDLUtils.Button mouse = new SDLUtils.Button(android.R.drawable.btn_star, 1, 0, true, false);
		mouse.onTouchEvent(10, 10, 1);
		mouse.onTouchEvent(15, 12, 0);
		// The mouse button's down gives trackpad(1,1,0,0) and its move to 15,12 gives deltas 5 and
		// 2, that is 15-10 and 12-10.
		assertEquals("[key(1,32), key(0,32), key(1,304), key(0,304), trackpad(1,1,0,0), trackpad(0,-1,0,0), trackpad(0,-1,5,2)]", events());
	}

	@Test
	public void prefsListTheKeyNames()
	{
		SDLPrefs prefs = Robolectric.setupActivity(SDLPrefs.class);
		for (int i = 1; i <= 6; i++) {
			ListPreference lp = (ListPreference) prefs.findPreference("btn" + i + "pref");
			// Each of buttons 1 to 6 offers every key name, with its code as a string for the
			// value.
			assertArrayEquals(libSDLkeycodes.names, lp.getEntries());
			assertArrayEquals(libSDLkeycodes.valuesstr, lp.getEntryValues());
		}
		// Finding code 273's index and reading the name there ties the two arrays together
		// position by position.
		assertEquals("SDLK_UP", Arrays.asList(libSDLkeycodes.names).get(Arrays.asList(libSDLkeycodes.valuesstr).indexOf("273")));
	}
}
