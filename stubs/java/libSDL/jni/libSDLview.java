// Stands in for the SDL runner's view libSDL.jni.libSDLview: the surface an SDL program draws on, with its on-screen controls.
package libSDL.jni;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class libSDLview extends View {
    /** The view in use: the last one made. The touch controls load their images through its Context. */
    public static libSDLview My;
    /** The canvas the touch controls paint on (SDLUtils.Paintable.Paint); set by whoever draws a frame. */
    public static Canvas canvas;
    /** Whether togglevkbd last asked for the on-screen keyboard to be shown. */
    public static boolean vkbdShown;

    public libSDLview(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        My = this;
    }

    /** Shows the on-screen keyboard if it was hidden, hides it if it was shown. */
    public static void togglevkbd() {
        vkbdShown = !vkbdShown;
        if (My == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) My.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (vkbdShown) {
            My.requestFocus();
            imm.showSoftInput(My, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(My.getWindowToken(), 0);
        }
    }
}
