// Stands in for the SDL runner's bridge libSDL.jni.libSDLproxy: hands key and trackpad events to the attached SDL program.
package libSDL.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class libSDLproxy {
    /** One event handed over: "key" (state, keycode) or "trackpad" (action, button, dx, dy). */
    public static final class Event {
        public final String kind;
        public final int[] args;

        Event(String kind, int... args) {
            this.kind = kind;
            this.args = args;
        }

        /** E.g. "key(1,273)" or "trackpad(0,-1,5,-3)". */
        @Override
        public String toString() {
            String a = Arrays.toString(args);
            return kind + "(" + a.substring(1, a.length() - 1).replace(" ", "") + ")";
        }
    }

    /** Events not yet taken by the SDL program, oldest first. */
    private static final List<Event> queue = new ArrayList<Event>();

    private libSDLproxy() {
    }

    /** A key: state 1 = pressed, 0 = released; keycode is an SDL 1.2 SDLKey value (libSDLkeycodes). */
    public static void libSDLnotifyrawkey(int state, int keycode) {
        add(new Event("key", state, keycode));
    }

    /** The trackpad: action 0 = move by (dx,dy), 1 = button pressed, 2 = button released; button -1 for a move. */
    public static void libSDLnotifytrackpad(int action, int button, int dx, int dy) {
        add(new Event("trackpad", action, button, dx, dy));
    }

    private static void add(Event e) {
        synchronized (queue) {
            queue.add(e);
        }
    }

    /** Takes every waiting event, oldest first, and empties the queue: what the SDL program reads. */
    public static List<Event> takeEvents() {
        synchronized (queue) {
            List<Event> out = new ArrayList<Event>(queue);
            queue.clear();
            return out;
        }
    }
}
