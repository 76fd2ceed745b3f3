/*
 * Lets the user edit the clang-format settings kept in the app's files directory and applies their
 * tab width to the focused editor. The dialog's only content is an EditText that loads the text
 * whenever it is attached to a window; OK writes the text back, parses the tab width and hands it
 * to the activity's focused view.
 */
package org.caltevan.cide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.caltevan.cide.views.CodeEditView;
import org.caltevan.edit.callback.EditorView;
import org.caltevan.util.FileUtil;

public class EditFormatStringDialog extends DialogFragment
{
    public static void showDialog(FragmentManager fm) {
        new EditFormatStringDialog().show(fm, "EditFormatStringDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), getTheme()).setView(new EditText(getActivity())
        {
            @Override
            protected void onAttachedToWindow()
            {
                super.onAttachedToWindow();

                // Loading here means the text is read again each time the view is attached;
                // setTextKeepState keeps the current selection.
                String data = FileUtil.loadClangFormat(getActivity().getFilesDir());
                Log.v("Format Data", data);

                setTextKeepState(data, TextView.BufferType.NORMAL);
                setHorizontallyScrolling(true);
                setMinLines(3);
                setMaxLines(8);
                setGravity(Gravity.TOP);
                getPaint().setTypeface(Typeface.MONOSPACE);
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The text comes from the dialog's focused view, so nothing is saved unless the
                // EditText has focus.
                View view = ((AlertDialog) dialog).getCurrentFocus();
                if (view instanceof EditText) {
                    EditText edit = (EditText) view;

                    String txt = edit.getText().toString();
                    // If writing fails, the editor is left unchanged.
                    if (!FileUtil.writeClangFormat(txt, getActivity().getFilesDir())) {
                        return;
                    }

                    int tabWidth = FileUtil.parseTabWidth(txt);
                    view = getActivity().getCurrentFocus();
                    // A CodeEditView is checked first and also reformats its document with the new
                    // settings; an EditorView only gets the tab width.
                    if (view instanceof CodeEditView) {
                        CodeEditView codeView = (CodeEditView) view;

                        codeView.setTabWidth(tabWidth);
                        codeView.formatDocument();
                    } else if (view instanceof EditorView) {
                        EditorView editor = (EditorView) view;
                        editor.setTabWidth(tabWidth);
                    }
                }
            }
        }).create();

        Window window = dialog.getWindow();
        if (window != null) {
            // Landscape puts the dialog at the end edge, portrait at the bottom across the full
            // width.
            int orientation = getResources().getConfiguration().orientation;
            window.setGravity(orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.END : Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        }

        return dialog;
    }
}
