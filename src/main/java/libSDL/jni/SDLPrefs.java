/*
 * Shows the preference screen from R.xml.sdlprefs, then fills each of the six button list
 * preferences, btn1pref to btn6pref, with display entries from libSDLkeycodes.names and stored
 * values from libSDLkeycodes.valuesstr.
 */
package libSDL.jni;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.c.ide.R;

public class SDLPrefs extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sdlprefs);
        setlp("btn1pref");
        setlp("btn2pref");
        setlp("btn3pref");
        setlp("btn4pref");
        setlp("btn5pref");
        setlp("btn6pref");
    }

    public void setlp(String name) {
        ListPreference lp = (ListPreference) findPreference(name);
        lp.setEntries(libSDLkeycodes.names);
        lp.setEntryValues(libSDLkeycodes.valuesstr);
    }

}
