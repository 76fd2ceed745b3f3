/*
 * Picks a platform label and a bit set of optional libraries from a list of include paths,
 * matching each path by its ending and keeping the results in static fields that every call
 * resets.
 */
package org.caltevan.common;

import java.util.List;

public class PlatformDetector {

    public static String platform = "Console";

    public static int flags = 0;

    /**
     * Bits: 1 for the Box2D world header, 2 for the SDL mixer header, 4 for the SDL2 mixer header,
     * 8 for curses. An SDL or SDL2 main header sets the platform only if its mixer bit is not yet
     * set, so order counts, and any later match overwrites platform; e.g. SDL2/SDL.h then vr/VR.h
     * gives "VR".
     */
    public static void detectPlatform(List<String> includes) {
        platform = "Console";
        flags = 0;

        for (String include : includes) {
            if (include.endsWith("/SDL2/SDL.h")) {
                if ((flags & 4) == 0) {
                    platform = "SDL2";
                }
            } else if (include.endsWith("/SDL2/SDL_mixer.h")) {
                flags |= 4;
            } else if (include.endsWith("/SDL/SDL.h")) {
                if ((flags & 2) == 0) {
                    platform = "SDL";
                }
            } else if (include.endsWith("/SDL/SDL_mixer.h")) {
                flags |= 2;
            } else if (include.endsWith("/android_native_app_glue.h")) {
                platform = "Native";
            } else if (include.endsWith("/vr/VR.h")) {
                platform = "VR";
            } else if (include.endsWith("/Box2D/Dynamics/b2World.h")) {
                flags |= 1;
            } else if (include.endsWith("/curses.h")) {
                flags |= 8;
            }
        }
    }
}
