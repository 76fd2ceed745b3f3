// Stands in for the terminal library's path holder: home is the terminal's home folder, the target of "~/".
package com.termux;

import android.app.Application;

import java.io.File;

public final class TerminalPaths {
    /** Where the app's home folder is on a device when the running Application cannot be asked. */
    static final String DEFAULT_HOME = "/data/data/org.c.ide/files/home";

    /**
     * The home folder "~/" stands for: the running app's files/home (getFilesDir()/home), worked out
     * when this class is first loaded. Not final, so a test whose app folder differs can set it.
     */
    public static String home = findHome();

    private TerminalPaths() {
    }

    private static String findHome() {
        try {
            // The running Application, asked without a Context (android.app.ActivityThread.currentApplication()).
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return new File(app.getFilesDir(), "home").getPath();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // fall through to the fixed path
        }
        return DEFAULT_HOME;
    }
}
