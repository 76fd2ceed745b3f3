// Stands in for the GVR SDK's DeviceConfigSource: where the viewer, display and SDK settings come from.
package com.google.vr.cardboard;

import com.google.common.logging.nano.Vr;
import com.google.vr.sdk.proto.nano.CardboardDevice;
import com.google.vr.sdk.proto.nano.Display;
import com.google.vr.sdk.proto.nano.Preferences;
import com.google.vr.sdk.proto.nano.SdkConfiguration;

public interface DeviceConfigSource {
    /** The viewer in use, or null when none is stored. */
    CardboardDevice.DeviceParams getDeviceParams();

    /** Stores the viewer (null clears it); true when that worked. */
    boolean updateDeviceParams(CardboardDevice.DeviceParams deviceParams);

    Display.DisplayParams getDisplayParams();

    /** Null when this source has no SDK configuration. */
    Vr.VREvent.SdkConfigurationParams getSdkConfigurationParams(SdkConfiguration.SdkConfigurationRequest request);

    /** Null when this source has no user preferences. */
    Preferences.UserPrefs getUserPrefs();

    void release();
}
