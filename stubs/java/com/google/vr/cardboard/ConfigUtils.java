// Stands in for the GVR SDK's ConfigUtils: viewer and display parameters kept in files under <external storage>/Cardboard.
package com.google.vr.cardboard;

import android.os.Environment;
import android.util.Log;

import com.google.vr.sdk.proto.nano.CardboardDevice;
import com.google.vr.sdk.proto.nano.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ConfigUtils {
    private static final String TAG = "ConfigUtils";

    public static final String CARDBOARD_CONFIG_FOLDER = "Cardboard";
    public static final String DEVICE_PARAMS_FILE = "current_device_params";
    public static final String DISPLAY_PARAMS_FILE = "phone_params";

    private ConfigUtils() {
    }

    /** <external storage>/Cardboard/name. */
    public static File getConfigFile(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), CARDBOARD_CONFIG_FOLDER), name);
    }

    /** The stored viewer, or null when there is none or the file cannot be read. */
    public static CardboardDevice.DeviceParams readDeviceParams() {
        byte[] data = readFile(getConfigFile(DEVICE_PARAMS_FILE));
        try {
            return data == null ? null : CardboardDevice.DeviceParams.parseFrom(data);
        } catch (IOException e) {
            Log.w(TAG, "Unreadable device params: " + e);
            return null;
        }
    }

    /** Stores the viewer; true when it was written. */
    public static boolean writeDeviceParams(CardboardDevice.DeviceParams deviceParams) {
        return writeFile(getConfigFile(DEVICE_PARAMS_FILE), deviceParams.toByteArray());
    }

    /** Removes the stored viewer; true when none is stored afterwards. */
    public static boolean clearDeviceParams() {
        File file = getConfigFile(DEVICE_PARAMS_FILE);
        return !file.exists() || file.delete();
    }

    /** The stored display parameters, or null when there are none or the file cannot be read. */
    public static Display.DisplayParams readDisplayParams() {
        byte[] data = readFile(getConfigFile(DISPLAY_PARAMS_FILE));
        try {
            return data == null ? null : Display.DisplayParams.parseFrom(data);
        } catch (IOException e) {
            Log.w(TAG, "Unreadable display params: " + e);
            return null;
        }
    }

    private static byte[] readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + file + ": " + e);
            return null;
        }
    }

    private static boolean writeFile(File file, byte[] data) {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot make " + dir);
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file + ": " + e);
            return false;
        }
    }
}
