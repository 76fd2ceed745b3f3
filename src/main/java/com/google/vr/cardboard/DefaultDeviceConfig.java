/*
 * Provides device configuration to the SDK from locally stored values: viewer params are read,
 * written or cleared through ConfigUtils, and display params fall back to defaults derived from
 * the application context when the stored read yields null. SDK configuration params and user
 * prefs come back as null, and release holds nothing to free.
 */
package com.google.vr.cardboard;

import android.content.Context;

import com.google.common.logging.nano.Vr;
import com.google.vr.sdk.proto.nano.CardboardDevice;
import com.google.vr.sdk.proto.nano.Display;
import com.google.vr.sdk.proto.nano.Preferences;
import com.google.vr.sdk.proto.nano.SdkConfiguration;

public final class DefaultDeviceConfig implements DeviceConfigSource {
  private static final String TAG = "DefaultDeviceConfig";
  
  private final Context appContext;
  
  public DefaultDeviceConfig(Context context) {
    // Keeps the application context rather than the given one, so an Activity passed in is not
    // retained for this object's lifetime.
    this.appContext = context.getApplicationContext();
  }
  
  @Override
  public final CardboardDevice.DeviceParams getDeviceParams() {
    return ConfigUtils.readDeviceParams();
  }
  
  /** A null value clears the stored device params instead of writing them. */
  @Override
  public final boolean updateDeviceParams(CardboardDevice.DeviceParams deviceParams) {
    return (deviceParams == null) ? ConfigUtils.clearDeviceParams() : ConfigUtils.writeDeviceParams(deviceParams);
  }
  
  @Override
  public final Display.DisplayParams getDisplayParams() {
    Display.DisplayParams displayParams = ConfigUtils.readDisplayParams();
    return (displayParams != null) ? displayParams : DisplayUtils.getDefaultDisplayParams(this.appContext);
  }
  
  @Override
  public final Vr.VREvent.SdkConfigurationParams getSdkConfigurationParams(SdkConfiguration.SdkConfigurationRequest request) {
    return null;
  }
  
  @Override
  public final Preferences.UserPrefs getUserPrefs() {
    return null;
  }
  
  @Override
  public final void release() {}
}
