/*
 * Implements on-screen touch controls. A Finger follows one pointer id and hands its pixel
 * position and a press (1), move (0) or release (-1) code to a TouchListener, and each listener
 * turns that into calls on libSDLproxy. Joystick maps the touch direction onto up to two of four
 * raw keys. Button sends a key, a latched key, a virtual keyboard toggle or trackpad buttons with
 * drag motion, and MouseControl acts as a relative trackpad with tap-to-click. Joystick and Button
 * extend Paintable, which needs LoadImg, a target rectangle and UpdateBitmap before it can draw on
 * libSDLview.canvas.
 */
package libSDL.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.InputStream;
import java.util.ArrayList;

public class SDLUtils {
    /**
     * Click button for a tap, indexed by how many fingers were down when the tapping finger
     * lifted, that finger included: one gives 1, two give 3, three give 2.
     */
    public static final int[] alrdyd2b = {0,1,3,2,0,0,0,0,0,0,0};
    /**
     * Keycodes latched down by hold-type Buttons; it is static, so any Button with the same
     * keycode releases a key that another one latched.
     */
    static ArrayList<Integer> heldarr = new ArrayList<Integer>(0);

    // action: 1 = pressed, -1 = released, 0 = moved
    public static abstract interface TouchListener
    {
        public abstract void onTouchEvent(int x,int y,int action);
        public abstract boolean isInside(int x, int y);
    }

    public static class Finger
    {
        public TouchListener target;
        int id;

        public Finger(TouchListener targ,int id1)
        {
            id=id1;
            target = targ;
        }

        public void onTouchEvent(MotionEvent event)
        {
            int state=0;
            // Only an action whose pointer is this finger's id yields press or release; any other
            // event, including another finger going down, reaches the target as a move with this
            // finger's current position.
            if (event.getPointerId(getActionIndex(event)) == id)
            {
                if ((getActionMasked(event) == MotionEvent.ACTION_DOWN)||(getActionMasked(event) == MotionEvent.ACTION_POINTER_DOWN)) state = 1;
                if ((getActionMasked(event) == MotionEvent.ACTION_UP)||(getActionMasked(event) == MotionEvent.ACTION_POINTER_UP)||(getActionMasked(event)==MotionEvent.ACTION_CANCEL)) state = -1;
            }
            // The index is looked up by id on every event because pointer indices shift as other
            // fingers come and go, while ids stay fixed.
            target.onTouchEvent((int)event.getX(event.findPointerIndex(id)),(int)event.getY(event.findPointerIndex(id)),state);
        }
    }

    public static class Joystick extends Paintable implements TouchListener
    {
        int cx,cy;
        int size;
        public boolean enabled=true;
        /**
         * Keys for the four flag groups in enarr order: the upper, right, lower and left sectors.
         */
        int[] codes = {273, 275, 274, 276};
        /**
         * Last state sent for each key, so setenabled notifies only on a change.
         */
        boolean keys[] = new boolean[4];
        boolean enarr[] = new boolean[4];

        public Joystick(int resId)
        {
            LoadImg(libSDLview.My.getContext(),resId);
        }

        @Override
        public void Paint()
        {
            if (enabled) super.Paint();
        }

        public void SetSize(int cx1, int cy1, int size1)
        {
            cx = cx1; cy = cy1;
            // size1 acts as a radius and size is the diameter, so tgtrect is a square of side
            // 2*size1 centred on cx, cy.
            size = size1*2;
            tgtrect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        }

        @Override
        public boolean isInside(int x, int y)
        {
            // Inside means within size/2 of the centre; squared distances avoid a square root.
            if (enabled)
            { if ((cx-x)*(cx-x)+(cy-y)*(cy-y)<=size*size/4) return true; }
            return false;
        }

        @Override
        public void onTouchEvent(int x, int y, int action)
        {
            if (!enabled) return;
            int angle;
            if (action!=-1) {
                // Screen y grows downward, hence cy-y. Subtracting the angle from 112.5 measures
                // it clockwise from straight up, offset by half a sector, so after dividing by 45
                // sector 0 is up, 2 right, 4 down, 6 left, and odd sectors are the diagonals.
                // Example: a touch straight right gives atan2 0, 112 after the cast, then sector
                // 2.
                angle = (int)(112.5-Math.atan2(cy-y,x-cx)/Math.PI*180);
                // Touches up and to the left give negative values; this wraps them into 0..359.
                if (angle<0) angle+=360;
                angle/=45;
                // Each flag covers three adjacent sectors, so a diagonal sets two keys: sector 1
                // sets flags 0 and 1. angle%7 folds sector 7 to 0, so the upper flag covers 7, 0
                // and 1.
                enarr[0]=(angle%7<2);
                enarr[1]=(angle>0&&angle<4);
                enarr[2]=(angle>2&&angle<6);
                enarr[3]=(angle>4);
            }
            else {
                // A release clears all four flags, so any key still down is released.
                enarr[0]=false;
                enarr[1]=false;
                enarr[2]=false;
                enarr[3]=false;
            }
            setenabledarr(enarr);
        }

        public void setenabled(int key, boolean v)
        {
            if (keys[key]!=v) {
                keys[key]=v;
                libSDLproxy.libSDLnotifyrawkey(v?1:0, codes[key]);
            }
        }

        public void setenabledarr(boolean[] v)
        {
            int i;
            for (i=0;i<=3;i++) setenabled(i,v[i]);
        }
    }

    public static class Button extends Paintable implements TouchListener {
        int cx, cy;
        int width, height;
        int lastx=0,lasty=0;
        boolean canbeheld=false;
        int style;
        int keycode;
        public boolean enabled;
        public Button(int resId, int key, int sty, boolean canbeon, boolean held)
        {
            keycode=key;
            style=sty;
            canbeheld=held;
            enabled=canbeon;
            LoadImg(libSDLview.My.getContext(),resId);
        }


        @Override
        public void Paint()
        {
            if (enabled) super.Paint();
        }

        public void SetKeycode(int key)
        {
            // Keycode 0 disables the button: it is not painted and it ignores touches.
            enabled=(key!=0);
            keycode=key;
        }

        public void SetSize(int cx1, int cy1, int w, int h)
        {
            cx = cx1; cy = cy1;
            width = w;
            height = h;
            tgtrect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
        }

        @Override
        public boolean isInside(int x, int y)
        {
            if (enabled)
            {
                if (style==0)
                {
                    if ((cx-x)*(cx-x)+(cy-y)*(cy-y)<=width*width/4) return true;
                }
                else if (style==1)
                {
                    // Triangle: inside the box and on or below-right of the diagonal through the
                    // centre, since cy-y counts upward and must not exceed x-cx. Any style other
                    // than 0, 1 or 2 is never inside.
                    if ((cy-y)<=(x-cx)&&Math.abs(x-cx)*2<width&&Math.abs(cy-y)*2<height) return true;
                }
                else if (style==2)
                {
                    if (Math.abs(cx-x)*2<width&&Math.abs(cy-y)*2<height) return true;
                }
            }
            return false;
        }

        public void onTouchEvent(int x, int y, int action)
        {
            if (!enabled) return;
            // Keycode -100 toggles the virtual keyboard, on press only.
            if (keycode==-100)
            {
				// vkbd toggle
                if (action==1) libSDLview.togglevkbd();
            }
            else
            {
                // Hold mode: each press toggles the key between down and up, and releases are
                // ignored.
                if (canbeheld)
                {
                    if (action==1)
                    {
                        if (!heldarr.contains(keycode))
                        {
                            // not held yet, press
                            libSDLproxy.libSDLnotifyrawkey(1,keycode);
                            heldarr.add(keycode);
                        }
                        else
                        {
                            // already held, release
                            libSDLproxy.libSDLnotifyrawkey(0,keycode);
                            // Boxing the keycode makes remove drop the matching value; remove(int)
                            // would treat it as a list index.
                            heldarr.remove(new Integer(keycode));
                        }
                    }
                }
                else
                {
                    if (action == 1)
                    {
                        // Keycodes above 7 are raw keys. Keycodes 0 to 7 go to the trackpad as
                        // button numbers, with 1 for press and 2 for release.
                        if (keycode > 7) {
                            libSDLproxy.libSDLnotifyrawkey(1,keycode);
                        } else {
                            libSDLproxy.libSDLnotifytrackpad(1, keycode, 0,0);
                        }
                    }
                    if (action == -1)
                    {
                        if (keycode > 7) {
                            libSDLproxy.libSDLnotifyrawkey(0,keycode);
                        } else {
                            libSDLproxy.libSDLnotifytrackpad(2, keycode, 0,0);
                        }
                    }
                    // Trackpad buttons also drag. A press resets lastx and lasty so the first
                    // delta is 0, each move sends the step from the previous event, and a release
                    // sends its last step without storing the position.
                    if (keycode<=7)
                    {
                        if (action==1) {lastx=x;lasty=y;}
                        libSDLproxy.libSDLnotifytrackpad(0, -1, x-lastx, y-lasty);
                        if (action!=-1) {lastx=x;lasty=y;}
                    }
                }
            }
        }

    }

    public static class MouseControl implements TouchListener
    {
        /**
         * Before the first event is handled, button 0 is pressed and then released 50 ms later,
         * which blocks the calling thread.
         */
        public boolean inited=false;
        int odx=-1000,ody=-1000;

        /**
         * Finger count and last position are static, so all MouseControl instances share them.
         */
        public static int alreadydown=0;
        public static int lastx=0,lasty=0;

        public boolean isInside(int x, int y)
        {
            return true;
        }

        public void onTouchEvent(int x, int y,int action)
        {
            if (!inited)
            {
                libSDLproxy.libSDLnotifytrackpad(1, 0, -1, -1);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }
                libSDLproxy.libSDLnotifytrackpad(2, 0, -1, -1);
                inited=true;
            }
            if (action==1) {
                odx=x;ody=y;
                alreadydown++;
            }
            // The pointer follows only while exactly one finger is down; with more fingers down it
            // stays still.
            if (alreadydown==1) {
                if (action==1) {lastx=x;lasty=y;}
                libSDLproxy.libSDLnotifytrackpad(0, -1, x-lastx, y-lasty);
                if (action!=-1) {lastx=x;lasty=y;}
            }
            if (action==-1)
            {
                // A release within 4 pixels of the latest press in both axes is a tap, clicked
                // with alrdyd2b[alreadydown] before the count drops. Example: two fingers down,
                // one lifts unmoved, so button 3 is clicked.
                if (Math.abs(x-odx)<5&&Math.abs(y-ody)<5) {
                    libSDLproxy.libSDLnotifytrackpad(1, alrdyd2b[alreadydown], -1, -1);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {

                    }
                    libSDLproxy.libSDLnotifytrackpad(2, alrdyd2b[alreadydown], -1, -1);
                    // Clearing the origin stops the remaining fingers' releases from also counting
                    // as taps.
                    odx=-1000;ody=-1000;
                }
                alreadydown--;
            }
        }
    }

    public static class Paintable
    {
        Rect tgtrect = new Rect();
        Rect srcrect;
        Paint paint=new Paint();
        Bitmap img, orig_img;
        public void LoadImg(Context context, int resId)
        {
            orig_img=ResourceToBitmap(context, resId);
        }

        public void Paint()
        {
            libSDLview.canvas.drawBitmap(img, srcrect, tgtrect, paint);
        }

        public void UpdateBitmap()
        {
            // Paint uses img and srcrect, which are set only here, so this must follow LoadImg and
            // SetSize, come before the first Paint and run again after a resize. srcrect covers
            // the whole scaled bitmap, so it is drawn 1:1.
            img = Bitmap.createScaledBitmap(orig_img, tgtrect.width(), tgtrect.height(), true);
            srcrect = new Rect(0, 0, tgtrect.width(), tgtrect.height());
        }

    }

    public static int getActionIndex(MotionEvent e) {
        // Pointer index of the action, taken from the bits above the action code, the same value
        // MotionEvent.getActionIndex gives.
        return (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
    public static int getActionMasked(MotionEvent e) {
        // Action code without the pointer index bits, so ACTION_POINTER_DOWN compares equal for
        // every pointer.
        return e.getAction() & MotionEvent.ACTION_MASK;
    }

    public static Bitmap ResourceToBitmap(Context context, int resId)
    {
        InputStream is=context.getResources().openRawResource(resId);
        // decodeStream returns null when the data cannot be decoded.
        Bitmap bmp=BitmapFactory.decodeStream(is);
        try{
            // A failure to close is ignored, since the bitmap has already been decoded.
            is.close();
        }
        catch(Exception exc){
        }
        return bmp;
    }
}
