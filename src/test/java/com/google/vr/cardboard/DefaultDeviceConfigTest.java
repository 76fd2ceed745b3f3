/*
 * Checks under Robolectric that device params written through one DefaultDeviceConfig come back
 * from a fresh instance, that the display width is positive, and that an update with null clears
 * the params.
 */
package com.google.vr.cardboard;

import com.google.vr.sdk.proto.nano.CardboardDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultDeviceConfigTest
{
	@Test
	public void deviceParamsAreWrittenAndReadBack()
	{
		DefaultDeviceConfig config = new DefaultDeviceConfig(RuntimeEnvironment.getApplication());
		CardboardDevice.DeviceParams params = new CardboardDevice.DeviceParams();
		params.vendor = "Google";
		params.model = "Cardboard v2";
		params.interLensDistance = 0.064f;
		assertTrue(config.updateDeviceParams(params));
		// A second instance is used, so the values cannot come from the first one's fields.
		CardboardDevice.DeviceParams read = new DefaultDeviceConfig(RuntimeEnvironment.getApplication()).getDeviceParams();
		assertEquals("Cardboard v2", read.model);
		// A delta of 0 demands the exact float back.
		assertEquals(0.064f, read.interLensDistance, 0f);
		assertTrue(config.getDisplayParams().widthPixels > 0);
		assertTrue(config.updateDeviceParams(null));
		assertNull(config.getDeviceParams());
	}
}
