/*
 * Lets the user pick toolchain packages and then shows installation progress, using one fragment
 * in two modes. showInstallPrompt fills the argument bundle through GccInstaller.checkLocalGcc and
 * shows checkboxes. OK stores each choice in that bundle and starts InstallTask. The task's
 * onPreExecute shows the fragment again in installing mode, and its progress dialog is published
 * through the static InstallTask.progressDialog. The background call reports progress through a
 * callback; on completion the task dismisses that dialog, shows a toast and restarts the activity
 * with an update action.
 */
package org.caltevan.cide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;

import org.c.ide.R;
import org.c.ide.Callbacks.Task;

public class InstallDialogFragment extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnShowListener {
    public static void showInstallPrompt(Activity activity) {
        InstallDialogFragment install = new InstallDialogFragment();
        Bundle args = new Bundle();
        // checkLocalGcc is called with no callback before the dialog is shown; onShow later reads
        // gccResources from this bundle.
        GccInstaller.checkLocalGcc(activity, args, null);
        args.putBoolean("installing", false);
        install.setArguments(args);
        install.show(activity.getFragmentManager(), "install_gcc");
    }

    public static void showInstalling(Activity activity, Bundle args) {
        InstallDialogFragment install = new InstallDialogFragment();
        // The prompt's bundle is reused, so the selections stored by onClick stay with the
        // installing dialog.
        args.putBoolean("installing", true);
        install.setArguments(args);
        install.show(activity.getFragmentManager(), "installing");
    }

    @Override
    public void onClick(DialogInterface _dialog, int which) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Bundle args = getArguments();
            // The checkbox states become the gcc, sdl2, box2d and debugger flags that
            // checkLocalGcc receives in the task.
            args.putBoolean("gcc", ((CheckBox) dialog.findViewById(R.id.gcc)).isChecked());
            args.putBoolean("sdl2", ((CheckBox) dialog.findViewById(R.id.sdl2)).isChecked());
            args.putBoolean("box2d", ((CheckBox) dialog.findViewById(R.id.box2d)).isChecked());
            args.putBoolean("debugger", ((CheckBox) dialog.findViewById(R.id.debugger)).isChecked());

            new InstallTask(getActivity(), args).execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Installing mode is made non-cancelable on both the fragment and the dialog, so back
        // presses or outside taps cannot dismiss it mid-install.
        if (getArguments().getBoolean("installing")) {
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getString(R.string.installing_gcc_package));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(getString(R.string.need_time));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.create();
            }
            // The task reaches the dialog only through this static field.
            InstallTask.progressDialog = dialog;
            return dialog;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        Dialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = alert.setView(R.layout.install_gcc).setTitle(R.string.choose_data)
                    .setPositiveButton(android.R.string.ok, this).create();
        } else {
            dialog = alert.setView(LayoutInflater.from(getActivity()).inflate(R.layout.install_gcc, null))
                    .setTitle(R.string.choose_data).setPositiveButton(android.R.string.ok, this)
                    .create();
        }
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the dialog held by the task is cleared, so dismissing the prompt leaves an active
        // progress dialog reachable.
        if (InstallTask.progressDialog == dialog) {
            InstallTask.progressDialog = null;
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onShow(DialogInterface _dialog) {
        Bundle args = getArguments();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int abiIndex = GccInstaller.getAbiIndex();
            File filesDir = getActivity().getFilesDir();
            String prefix = GccInstaller.findToolchainPrefix(filesDir, abiIndex);
            boolean gccInstalled = new File(filesDir, "/gcc/plugin_version").exists();
            // Without gccResources, each package label gets its download size, and the gcc box is
            // enabled only when plugin_version exists.
            if (!args.getBoolean("gccResources")) {
                CheckBox gcc = dialog.findViewById(R.id.gcc);
                gcc.append(getString(R.string.download21m));
                gcc.setEnabled(gccInstalled);
                CheckBox sdl2 = dialog.findViewById(R.id.sdl2);
                sdl2.append(getString(R.string.download1m));
                CheckBox debugger = dialog.findViewById(R.id.debugger);
                debugger.append(getString(R.string.download2m));
            }
            if (gccInstalled) {
                CheckBox gcc = dialog.findViewById(R.id.gcc);
                gcc.append(getString(R.string.installed));
            }
            CheckBox box2d = dialog.findViewById(R.id.box2d);
            box2d.append(getString(R.string.download200k));
            // Installed markers come from files under filesDir/gcc, with Box2D and SDL2 looked up
            // in the toolchain prefix's include directory.
            if (new File(filesDir, "gcc/" + prefix + "/include/Box2D").exists()) {
                box2d.append(getString(R.string.installed));
            }
            CheckBox sdl2 = dialog.findViewById(R.id.sdl2);
            if (new File(filesDir, "gcc/" + prefix + "/include/SDL2").exists()) {
                sdl2.append(getString(R.string.installed));
            }
            CheckBox debugger = dialog.findViewById(R.id.debugger);
            if (new File(filesDir, "gcc/debugger").exists()) {
                debugger.append(getString(R.string.installed));
            }
        }
    }

    /**
     * This is a raw AsyncTask: parameters, progress values and the result are Objects, cast back
     * in onProgressUpdate and onPostExecute.
     */
    private static class InstallTask extends AsyncTask {
        private static ProgressDialog progressDialog;

        private final Activity activity;
        private final Bundle arguments;
        /**
         * Starts true and is only ever set false, so one failure report fails the whole install.
         */
        boolean success = true;

        InstallTask(Activity activity, Bundle args) {
            this.activity = activity;
            arguments = args;
        }

        /**
         * A null message signals failure; any other text is forwarded to the UI thread as
         * progress.
         */
        private void reportMessage(String msg) {
            if (msg == null) {
                success = false;
            } else {
                publishProgress(new String[]{msg});
            }
        }

        /**
         * Runs on the background thread and returns once checkLocalGcc has returned.
         */
        protected Boolean install(Object... params) {
            Task callback = (msg) -> reportMessage(msg);
            GccInstaller.checkLocalGcc(activity, arguments, callback);
            return success;
        }

        protected void onInstallFinished(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity, success ? activity.getString(R.string.install_ok) :
                    activity.getString(R.string.install_fail), Toast.LENGTH_SHORT).show();
            // A copy of the launching intent, with its action replaced by action.UPDATE_OPTION, is
            // started again from this activity.
            Intent intent = new Intent(activity.getIntent());
            intent.setAction("action.UPDATE_OPTION");
            activity.startActivity(intent);
        }

        protected void updateProgress(String... msg) {
            // Messages published before the installing dialog is created, or after it is
            // dismissed, are dropped.
            if (progressDialog == null || msg.length <= 0) {
                return;
            }
            progressDialog.setMessage(activity.getString(R.string.need_time) + msg[0]);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return install(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onInstallFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears through a fragment transaction, so progressDialog may
            // still be null when early messages arrive.
            InstallDialogFragment.showInstalling(activity, arguments);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }
}
