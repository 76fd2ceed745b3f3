// Stands in for the GVR SDK's message holder com.google.vr.sdk.proto.nano.Preferences: the VR user's preferences.
package com.google.vr.sdk.proto.nano;

public final class Preferences {
    private Preferences() {
    }

    /** The user's VR preferences; no caller reads a field of it. */
    public static final class UserPrefs {
    }
}
