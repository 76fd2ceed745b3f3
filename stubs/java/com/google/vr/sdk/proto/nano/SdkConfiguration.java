// Stands in for the GVR SDK's message holder com.google.vr.sdk.proto.nano.SdkConfiguration: asking for the SDK's configuration.
package com.google.vr.sdk.proto.nano;

public final class SdkConfiguration {
    private SdkConfiguration() {
    }

    /** A request for the SDK configuration; no caller reads a field of it. */
    public static final class SdkConfigurationRequest {
    }
}
