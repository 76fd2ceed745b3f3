/*
 * Confirms a delete with an OK/Cancel alert. The id of the view holding the selection travels in
 * the fragment arguments, and OK finds that view in the activity and hands it to DeleteFilesTask
 * as a FileActionCallback.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.c.ide.R;

/**
 * Asks before deleting the files that the view with the given id has selected.
 */
public class DeleteDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    public static void showDeleteDialog(Activity activity, int viewId) {
        DeleteDialog dialog = new DeleteDialog();
        // The id goes in the arguments rather than a field because the framework restores
        // arguments when it recreates the fragment.
        Bundle args = new Bundle(1);
        args.putInt("view", viewId);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "DeleteDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Only the OK button has this listener, so which needs no check; Cancel just dismisses.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        // The view with that id must exist in the current activity and implement
        // FileActionCallback, or the cast fails.
        new DeleteFilesTask(activity, (FileActionCallback) activity.findViewById(getArguments().getInt("view"))).execute();
    }
}
