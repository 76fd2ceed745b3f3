package org.c.ide;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: lets TabHost run its own code (Robolectric's default shadow keeps tabs in a list
 * of its own and builds no tab views, which the tab strip draws and taps).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}
}
