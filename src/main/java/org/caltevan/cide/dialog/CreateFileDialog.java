/*
 * Asks for a name and either creates a file or folder in the project's current directory or saves
 * an open text under a new path. The two static helpers pick the mode, save mode being marked by a
 * "save" argument that onCreateDialog turns into savePath and saveMode. onShow runs before any
 * button can be pressed; it sets currentDir, prefills the name in save mode and restores the
 * remembered extension choice. onClick then builds the full path, asks Project.createEntry for the
 * entry and either opens it or moves the stored text to it and saves, passing this class to
 * App.save as the listener.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.c.ide.App;
import org.c.ide.Callbacks;
import org.c.ide.R;
import org.caltevan.cide.FileListAdapter;
import org.caltevan.cide.MainActivity;
import org.caltevan.cide.views.Project;

public class CreateFileDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, AdapterView.OnItemSelectedListener, Callbacks.FileSaveListener
{
    /**
     * saveMode is true exactly when savePath was given; currentDir is filled in by onShow.
     */
    private boolean saveMode;
    private String savePath, currentDir;

    public static void showCreateFileDialog(Activity activity) {
        new CreateFileDialog().show(activity.getFragmentManager(), "CreateFileDialog");
    }

    public static void showSaveFileDialog(Activity activity, String path) {
        CreateFileDialog d = new CreateFileDialog();
        Bundle arg = new Bundle(1);
        arg.putString("save", path);
        d.setArguments(arg);
        d.show(activity.getFragmentManager(), "CreateFileDialogForSave");
    }

    @Override
    public void onSaved(String fragmentId, CharSequence text) {
    }

    /**
     * Always lets the save go ahead; onSaved does nothing.
     */
    @Override
    public boolean shouldSave(String fragmentId, CharSequence text) {
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Nothing happens unless the activity has a Project view to create the entry in.
        View view = getActivity().findViewById(R.id.project);
        if (view instanceof Project) {
            String name = ((TextView) getDialog().findViewById(R.id.file_name)).getText().toString();
            // Relative names are resolved against currentDir, which onShow sets; absolute ones are
            // used as typed, and an empty one stays empty for createEntry to refuse.
            if (!name.isEmpty() && !name.startsWith(File.separator)) {
                name = currentDir + File.separator + name;
            }

            String ext = "文件夹";
            // Only the positive button reads the spinner; for other buttons ext keeps its default
            // and goes to createEntry unchanged. An extension is appended only if it starts with a
            // dot and the name lacks it, so with .c selected, main becomes currentDir/main.c while
            // main.c is left as is.
            if (which == Dialog.BUTTON_POSITIVE) {
                View tabs = getDialog().findViewById(R.id.project_createFile);
                if (tabs != null) {
                    ext = ((Spinner) tabs.findViewById(R.id.spinner)).getSelectedItem().toString();
                    if (!name.isEmpty() && ext.startsWith(".") && !name.endsWith(ext)) {
                        name = name + ext;
                    }
                }
            }

            // A null result from createEntry skips both branches below.
            File f = ((Project)view).createEntry(name, saveMode, ext);
            // A new file opens in a tab.
            if (savePath == null && f != null) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), getActivity(), MainActivity.class));
            }

            // In save mode the text kept under the old path is moved to the new file's path before
            // saving, and the file has to be writable.
            if (savePath != null && f != null && f.canWrite()) {
                Application app = getActivity().getApplication();
                if (app instanceof App) {
                    CharSequence text = ((App) app).getValue(savePath);
                    ((App) app).removeValue(savePath);
                    name = f.toString();
                    ((App) app).putValue(name, text);
                    if (((App) app).save(name, this)) {
                        Toast.makeText(getActivity(), R.string.save_done, Toast.LENGTH_SHORT).show();

                        // After a successful save the activity's own intent is reused to view the
                        // new file, with from_save carrying the old path.
                        Intent intent = getActivity().getIntent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.fromFile(f));
                        intent.putExtra("from_save", savePath);
                        getActivity().startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null) {
            // Only save dialogs carry arguments; without them savePath stays null and saveMode
            // false.
            savePath = args.getString("save", null);
            saveMode = savePath != null;
        }

        // The neutral cancel button has no listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNeutralButton(android.R.string.cancel, null);

        if (saveMode) {
            builder.setPositiveButton(R.string.save_file, this);
        } else {
            builder.setPositiveButton(R.string.new_file, this)
                    .setNegativeButton(R.string.folder, this);
        }

        // setView with a layout id needs API 21; older versions inflate the view by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(R.layout.create_file);
        } else {
            View view = View.inflate(getActivity(), R.layout.create_file, null);
            builder.setView(view);
        }

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            int orientation = getActivity().getResources().getConfiguration().orientation;
            window.setGravity(orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.FILL_HORIZONTAL);
        }

        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The chosen position is remembered across dialogs and restored in onShow; losing the
        // selection clears it.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("spinner_selectedID", position).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("spinner_selectedID").apply();
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        Spinner spinner = (Spinner) ((Dialog) dialog).findViewById(R.id.spinner);

        spinner.setOnItemSelectedListener(this);

        // The spinner's own position is the default when nothing is stored.
        int id = spinner.getSelectedItemPosition();
        id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("spinner_selectedID", id);
        spinner.setSelection(id);

        AutoCompleteTextView acView = (AutoCompleteTextView) getDialog().findViewById(R.id.file_name);
        Project project = (Project) getActivity().findViewById(R.id.project);

        if (savePath != null) {
            // use the nearest existing directory of the save path, else the project's current one
            File file = new File(savePath);
            while (file != null && !file.isDirectory()) {
                file = file.getParentFile();
            }
            currentDir = null;
            if (file != null) {
                currentDir = file.toString();
            }
            if (TextUtils.isEmpty(currentDir)) {
                currentDir = project.getCurrent().getPath();
            }

            String s = savePath;
            // The prefill is made relative to currentDir when the path lies under it, so
            // /sdcard/proj/a.c becomes a.c, and the caret goes to its end.
            if (s.startsWith(currentDir + File.separator)) {
                s = s.substring(currentDir.length() + 1);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The two-argument setText from API 17 skips filtering, so the prefill does not
                // open the suggestion list.
                acView.setText(s, false);
            } else {
                acView.setText(s);
            }
            acView.setSelection(s.length());
        } else {
            currentDir = project.getCurrent().getPath();
        }

        TextView tv = (TextView) getDialog().findViewById(R.id.show_path);
        tv.setText(currentDir);

        // Name suggestions are built by FileListAdapter from currentDir, the app's files directory
        // and saveMode.
        acView.setAdapter(FileListAdapter.create(currentDir, getActivity().getFilesDir(), saveMode));
    }
}
