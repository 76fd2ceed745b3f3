/*
 * Moves the caret of the FreeView editor to a line chosen by typing a number or dragging a seek
 * bar. onActivityCreated reads the document, shows the line count as title, fills both controls
 * with the caret's current one-based line and only then attaches the listeners. Dragging writes
 * the progress into the edit box, and every edit change goes through afterTextChanged, which
 * clamps the line and moves the caret, so both inputs share one path.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;

import com.myopicmobile.mywarrior.common.AbstractDocument;

import org.c.ide.R;
import org.caltevan.edit.FreeView;

public class GotoLineDialog extends DialogFragment implements TextWatcher, SeekBar.OnSeekBarChangeListener
{
    private AbstractDocument document;
    private EditText lineEdit;
    private SeekBar seekBar;
    private FreeView editor;

    public static void showDialog(Activity activity) {
        new GotoLineDialog().show(activity.getFragmentManager(), "GotoLineDialog");
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // A blank box is ignored; a non-number shows the parse error on the TextInputLayout
        // instead.
        String txt = s.toString().trim();
        if (txt.length() == 0) {
            return;
        }

        TextInputLayout tilNumber = (TextInputLayout) getDialog().findViewById(R.id.line_number_lauout);
        try {
            // The typed one-based line becomes zero-based and is clamped to the line of the final
            // character. If that is 4, typing 12 moves to index 4 and typing 0 moves to index 0.
            int lineNumber = Integer.parseInt(txt) - 1;
            int maxLineNumber = document.findLineNumber(document.getTextLength() - 1);

            if (lineNumber < 0) {
                lineNumber = 0;
            }
            if (lineNumber > maxLineNumber) {
                lineNumber = maxLineNumber;
            }

            // The bar is moved only when the selection end is 0, so typing with the caret after
            // the digits leaves it where it is.
            int start = Selection.getSelectionEnd(s);
            if (start == 0) {
                seekBar.setProgress(lineNumber + 1);
            }

            // lineNumber now holds the line's start offset; a negative offset leaves the caret in
            // place.
            if ((lineNumber = document.getLineOffset(lineNumber)) >= 0) {
                editor.moveCaret(lineNumber);
            }

            tilNumber.setErrorEnabled(false);
        } catch (NumberFormatException e) {
            tilNumber.setError(e.getMessage());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        lineEdit = (EditText) getDialog().findViewById(R.id.go_to_line_edit);
        seekBar = (SeekBar) getDialog().findViewById(R.id.seekBar);

        editor = (FreeView) getActivity().findViewById(R.id.edit2);
        document = editor.getDocument();

        int lineNumber;
        // Adding one turns the last zero-based line into a count, which is also the bar's maximum.
        int maxLineNumber = document.findLineNumber(document.getTextLength() - 1) + 1;

        // title: line count
        getDialog().setTitle(getString(R.string.line_count) + ": " + maxLineNumber);

        // input box: current line
        int pos = editor.getCaretPosition();
        lineNumber = document.findLineNumber(pos) + 1;

        //range value
        seekBar.setMax(maxLineNumber);

        // The text is filled before the listener is attached so the initial value does not move
        // the caret; removing first keeps the listener from being registered twice.
        lineEdit.setText(String.valueOf(lineNumber));
        seekBar.setProgress(lineNumber);

        lineEdit.removeTextChangedListener(this);
        lineEdit.addTextChangedListener(this);

        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);

            // status bar icons follow the theme setting
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "0").equals("1")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    View decorView = window.getDecorView();
                    int flags = decorView.getSystemUiVisibility();
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    decorView.setSystemUiVisibility(flags);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    View decorView = window.getDecorView();
                    int flags = decorView.getSystemUiVisibility();
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    decorView.setSystemUiVisibility(flags);
                }
            }
        }

        dialog.setContentView(R.layout.go_to_line);
        return dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags are copied into the edit box; progress is already one-based, and 0
        // clamps to the first line.
        if (!fromUser) return;
        lineEdit.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
