// Stands in for the GVR SDK's logging message holder com.google.common.logging.nano.Vr: VR events and the SDK configuration they carry.
package com.google.common.logging.nano;

public final class Vr {
    private Vr() {
    }

    /** A logged VR event. */
    public static final class VREvent {
        /** The SDK configuration answered to an SdkConfigurationRequest; no caller reads a field of it. */
        public static final class SdkConfigurationParams {
        }
    }
}
