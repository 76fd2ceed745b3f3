/*
 * Shows the app's preference screen and tells its caller which kinds of settings changed. The
 * activity applies the stored "theme" before creating itself and adds one SettingsFragment. On
 * finish it returns an "action.UPDATE_OPTION" result whose "args" and "options" extras mirror two
 * flags. The fragment fills the C and C++ standard lists from compiler output kept in static
 * arrays and binds summaries and change listeners to text and list preferences, and those
 * listeners set the args flag. A new intent with the UPDATE_OPTION action sets the options flag
 * and forces the standard lists to be rebuilt.
 */
package org.caltevan.cide;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;

import org.c.ide.R;
import org.caltevan.cide.dialog.WeiXinDonateDialog;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Set through markArgsChanged by the fragment's listeners when a compiler standard or a text
     * argument changes; returned as the "args" extra.
     */
    private boolean argsChanged = false;
    /**
     * Set only when an UPDATE_OPTION intent reaches onNewIntent; returned as the "options" extra.
     */
    private boolean optionsChanged = false;

    private void markArgsChanged() {
        this.argsChanged = true;
    }

    /**
     * Starts for a result so the caller receives the change flags reported in finish.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        // With no change no result is set, so the caller gets the default cancelled result without
        // data.
        if (this.argsChanged || this.optionsChanged) {
            Intent result = new Intent("action.UPDATE_OPTION");
            if (this.argsChanged) {
                result.putExtra("args", true);
            }

            if (this.optionsChanged) {
                result.putExtra("options", true);
            }

            // The result has to be set before super.finish for the caller to receive it.
            this.setResult(RESULT_OK, result);
        }

        super.finish();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme is stored as a string key; "0" or any value other than "1" and "2" keeps the
        // manifest theme.
        String themeIndex = sharedPrefs.getString("theme", "0");
        int theme = -1;
        switch (themeIndex) {
            case "0": {
                theme = 0;
            }
            break;
            case "1": {
                theme = 1;
            }
            break;
            case "2": {
                theme = 2;
            }
            break;
        }

        // setTheme must run before super.onCreate so the chosen theme applies to the views created
        // afterwards.
        switch (theme) {
            case 1:
                setTheme(android.R.style.Theme_DeviceDefault);
                break;
            case 2:
                setTheme(android.R.style.Theme_Holo);
            default:
                break;
        }
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        // After recreation the restored fragment is already attached, so a new one is added only
        // when none is found.
        if (fm.findFragmentById(android.R.id.content) == null)
            fm.beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            int choice = -1;
            // Dispatches on the action's hash code first, and each case still compares the full
            // string, so only an exact action name picks a choice.
            switch (action.hashCode()) {
                case 1261480387:
                    if (action.equals("action.INSTALL")) {
                        choice = 1;
                    }
                    break;
                case 1902097832:
                    if (action.equals("action.SHOW_WEI_CHAT_DONATE")) {
                        choice = 0;
                    }
                    break;
                case 1958390515:
                    if (action.equals("action.UPDATE_OPTION")) {
                        choice = 2;
                    }
                    break;
            }

            switch (choice) {
                case 0:
                    WeiXinDonateDialog.showDialog(this);
                    break;
                case 1:
                    GccInstaller.installIfNeeded(this, true);
                    break;
                case 2:
                    // Rebuilds the standard lists from fresh compiler output instead of the static
                    // cache.
                    optionsChanged = true;
                    Fragment f = getFragmentManager().findFragmentById(android.R.id.content);
                    if (f instanceof SettingsFragment) {
                        ((SettingsFragment) f).reloadCompilerStandards(true);
                    }

            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button finishes the activity, which also delivers the change result.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Static caches shared by every fragment instance: values are what gets stored, entries
         * are the labels shown. They are filled on first use and rebuilt only when a reload is
         * forced.
         */
        private static CharSequence[] cStdValues;
        private static CharSequence[] cxxStdValues;
        private static CharSequence[] cStdEntries;
        private static CharSequence[] cxxStdEntries;
        final Preference.OnPreferenceChangeListener changeListener = new DefaultChangeListener();

        /**
         * Rebuilds the cached lists when any value array is null or force is true, then installs
         * them into the c_std and cxx_std list preferences and binds their summaries. Each list
         * starts with the do-not-set label as both entry and value.
         */
        public void reloadCompilerStandards(boolean force) {
            Preference item;

            if (cStdValues == null || cxxStdValues == null || force) {
                String output = GccInstaller.listGccStandards(getActivity());
                if (TextUtils.isEmpty(output)) {
                    // Fallback when no list can be read; the entries are the values then.
                    cStdEntries = cStdValues = new CharSequence[]{"None", "c11"};
                    cxxStdEntries = cxxStdValues = new CharSequence[]{"None", "c++0x"};
                } else {
                    // Each output line is split at its first space. A line ending in "C" or "C++"
                    // adds a standard, and any other line whose rest mentions "Same as" records an
                    // alias. The first five characters of the first word are dropped, so "-std=c99
                    // ... C" adds "c99". The suffix tests come first, so an alias line ending in
                    // "C" is added as a standard.
                    String[] cstdlines = output.split("\n");
                    ArrayList<String> cStdSet = new ArrayList<>();
                    ArrayList<String> cxxStdSet = new ArrayList<>();
                    ArrayList<String> moreStds = new ArrayList<>();
                    String none = getString(R.string.do_not_set);
                    cStdSet.add(none);
                    cxxStdSet.add(none);

                    for (String stdline : cstdlines) {
                        String[] tuple = stdline.split(" ", 2);
                        if (tuple.length == 2) {
                            if (stdline.endsWith("C")) {
                                cStdSet.add(tuple[0].substring(5));
                            } else if (stdline.endsWith("C++")) {
                                cxxStdSet.add(tuple[0].substring(5));
                            } else if (tuple[1].contains("Same as")) {
                                // Stored as "alias\ntarget"; "-std=c1x Same as -std=c11" gives
                                // "c1x\nc11".
                                moreStds.add(tuple[0].substring(5) + '\n' + stdline.split("Same as", 2)[1].trim().substring(5));
                            }
                        }
                    }
                    cStdValues = cStdSet.toArray(new String[cStdSet.size()]);
                    cxxStdValues = cxxStdSet.toArray(new String[cxxStdSet.size()]);
                    // Entries are arrays separate from the values, so the alias labels appended
                    // below change only what the list shows, not the value that gets saved.
                    cStdEntries = cStdSet.toArray(new String[cStdSet.size()]);
                    cxxStdEntries = cxxStdSet.toArray(new String[cxxStdSet.size()]);
                    for (String alias : moreStds) {
                        String[] line = alias.split("\n", 2);
                        // The C list is tried first and the C++ list only when the target is not a
                        // C standard; with the pair above, the entry "c11" becomes "c11 / c1x". An
                        // alias whose target is in neither list is dropped.
                        int index = cStdSet.indexOf(line[1]);
                        if (index >= 0) {
                            cStdEntries[index] += " / " + line[0];
                        } else {
                            index = cxxStdSet.indexOf(line[1]);
                            if (index >= 0) {
                                cxxStdEntries[index] += " / " + line[0];
                            }
                        }
                    }
                }
            }
            item = findPreference("c_std");
            if (item instanceof ListPreference) {
                if (cStdEntries != null)
                    ((ListPreference) item).setEntries(cStdEntries);
                if (cStdValues != null)
                    ((ListPreference) item).setEntryValues(cStdValues);
            }

            item = findPreference("cxx_std");
            if (item instanceof ListPreference) {
                if (cxxStdEntries != null)
                    ((ListPreference) item).setEntries(cxxStdEntries);
                if (cxxStdValues != null)
                    ((ListPreference) item).setEntryValues(cxxStdValues);
            }

            // Binding after the arrays are installed lets the summary be looked up among the new
            // entries.
            bindListPreference("c_std", getString(R.string.do_not_set));
            bindListPreference("cxx_std", getString(R.string.do_not_set));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML has to be loaded first, because every binding below looks up its key.
            this.addPreferencesFromResource(R.xml.preferences);
            // Only the shell preference shows its value as its summary.
            bindStringPreference("shell", R.string.shell, true);
            reloadCompilerStandards(false);
            bindStringPreference("env", R.string.env, false);
            bindStringPreference("c_arg", R.string.c_arg, false);
            bindStringPreference("cxx_arg", R.string.cxx_arg, false);
            bindStringPreference("sdl_arg", R.string.sdl_arg, false);
            bindStringPreference("sdl2_arg", R.string.sdl2_arg, false);
            bindStringPreference("mode_arg", R.string.mode_arg, false);
            bindStringPreference("native_arg", R.string.native_arg, false);
            bindStringPreference("box2d_arg", R.string.box2d_arg, false);
            // When this external activity is installed, the three link preferences are pointed at
            // it with a "name" extra. If it is absent, getActivityInfo throws and their XML
            // intents stay unchanged.
            ComponentName tiebaName = new ComponentName("com.baidu.tieba", "com.baidu.tieba.frs.FrsActivity");
            try {
                if (getActivity().getPackageManager().getActivityInfo(tiebaName, 0) != null) {
                    Preference p = findPreference("cide");
                    Intent intent = p.getIntent();
                    intent.setComponent(tiebaName);
                    intent.putExtra("name", "cide");
                    p = findPreference("aide");
                    intent = p.getIntent();
                    intent.setComponent(tiebaName);
                    intent.putExtra("name", "aide");
                    p = findPreference("c4droid");
                    intent = p.getIntent();
                    intent.setComponent(tiebaName);
                    intent.putExtra("name", "c4droid");
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            Preference p = findPreference("zfb");
            Intent intent = p.getIntent();
            // When nothing handles the preference's intent, its data is replaced by a web address
            // and then by a store address, stopping at the first that resolves. The store fallback
            // keeps the page out of history and adds the clear-when-reset flag only on API 15 and
            // later.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                intent.setData(Uri.parse("https://mobilecodec.alipay.com/client_download.htm?qrcode=YOUR_QR_CODE"));
                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                    intent.setData(Uri.parse("market://details?id=com.eg.android.AlipayGphone"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                }
            }

        }

        /**
         * Installs a listener holding the default text, then calls it once with the stored value
         * (or the default when unset) so the summary is right before any edit.
         */
        private void bindStringPreference(String preference, int defId, boolean showSummary) {
            String defValue = getString(defId);
            EditTextChangeListener listener = new SettingsFragment.EditTextChangeListener(defValue, showSummary);
            Preference pref = findPreference(preference);
            pref.setOnPreferenceChangeListener(listener);
            SharedPreferences sp = pref.getSharedPreferences();
            String value = sp.getString(preference, defValue);
            listener.onPreferenceChange(pref, value);
        }

        /**
         * A list preference shows the entry for its current value, or a fixed not-found text when
         * that value is not among the entries. Other kinds go through the shared listener with
         * their stored string.
         */
        private void bindListPreference(String preference, String defValue) {
            Preference pref = findPreference(preference);
            pref.setOnPreferenceChangeListener(changeListener);
            if (pref instanceof ListPreference) {
                ListPreference lsp = (ListPreference) pref;
                // String.valueOf turns a null value into "null", which then matches no entry.
                String value = String.valueOf(lsp.getValue());
                int index = lsp.findIndexOfValue(value);
                pref.setSummary(index < 0 ? "值索引没有找到" : lsp.getEntries()[index]);
            } else {
                SharedPreferences sp = pref.getSharedPreferences();
                String value = sp.getString(preference, defValue);
                changeListener.onPreferenceChange(pref, value);
            }

        }

        private class DefaultChangeListener implements Preference.OnPreferenceChangeListener {
            private DefaultChangeListener() {
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference instanceof ListPreference) {
                    ListPreference lsp = (ListPreference) preference;
                    // The summary is updated even when the change is rejected just below.
                    int index = lsp.findIndexOfValue(String.valueOf(newValue));
                    preference.setSummary(index < 0 ? "值索引没有找到" : lsp.getEntries()[index]);
                    String value = String.valueOf(newValue);
                    // Choosing the value already stored returns false, so nothing is saved and no
                    // change is flagged.
                    if (lsp.getValue().equals(value)) {
                        return false;
                    }

                    // Only a new compiler standard counts as an argument change for the caller.
                    switch (preference.getKey()) {
                        case "c_std":
                        case "cxx_std":
                            if (getActivity() instanceof SettingsActivity) {
                                ((SettingsActivity) getActivity()).markArgsChanged();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (!(preference instanceof CheckBoxPreference)) {
                    // Other non-checkbox preferences show the new value as plain text.
                    preference.setSummary(String.valueOf(newValue));
                }

                return true;
            }
        }

        /**
         * Keeps a text preference from being saved empty and flags an argument change when its
         * text really differs.
         */
        private class EditTextChangeListener implements Preference.OnPreferenceChangeListener {
            private final String defaultValue;
            private final boolean updateSummary;

            EditTextChangeListener(String defaultValue, boolean showSummary) {
                this.defaultValue = defaultValue;
                this.updateSummary = showSummary;
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean modify = true;
                if (preference instanceof EditTextPreference) {
                    EditTextPreference etp = (EditTextPreference) preference;
                    String editText = etp.getText();
                    // An empty input is replaced by the default: setText stores the default
                    // itself, and returning false stops the empty string from being saved
                    // afterwards.
                    if ("".equals(newValue)) {
                        etp.setText(this.defaultValue);
                        newValue = this.defaultValue;
                        modify = false;
                        if (updateSummary) {
                            preference.setSummary(this.defaultValue);
                        }
                    } else if (updateSummary) {
                        preference.setSummary(String.valueOf(newValue));
                    }

                    // Compares with the text held before this change; resetting an empty text to
                    // the default counts as a change when the two differ.
                    if (!editText.equals(String.valueOf(newValue)) && getActivity() instanceof SettingsActivity) {
                        ((SettingsActivity) getActivity()).markArgsChanged();
                    }
                } else {
                    // Any other preference kind is logged, and the change is accepted.
                    Log.e("SettingsActivity", "EditTextPreference : " + preference.getClass());
                }

                return modify;
            }
        }
    }
}
