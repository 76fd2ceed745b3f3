// Stands in for the GVR SDK's DisplayUtils: display parameters measured from the phone's own screen.
package com.google.vr.cardboard;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.vr.sdk.proto.nano.Display;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The default display's full size in pixels (system bars included) and its density. */
    public static Display.DisplayParams getDefaultDisplayParams(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        Display.DisplayParams params = new Display.DisplayParams();
        params.widthPixels = metrics.widthPixels;
        params.heightPixels = metrics.heightPixels;
        params.xPpi = metrics.xdpi;
        params.yPpi = metrics.ydpi;
        return params;
    }
}
