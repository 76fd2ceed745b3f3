/*
 * Edits a list of snippets kept as JSON in snippet.json in the app's files directory.
 * onCreateDialog sets the layout. onActivityCreated loads the file into a PairList through Gson
 * and binds it to a SnippetAdapter, which also handles the toolbar menu. onDismiss writes the
 * whole list back, so edits are saved only when the dialog closes.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.c.ide.R;
import org.caltevan.cide.snippet.SnippetAdapter;
import org.caltevan.common.PairList;

public class SnippetDialog extends DialogFragment {


	public static void showDialog(Activity activity) {
		DialogFragment dialog = new SnippetDialog();
		dialog.show(activity.getFragmentManager(), "SnippetDialog");
	}


	/**
	 * Finds views in the dialog's content, which exists only after onCreateDialog has set it;
	 * onActivityCreated runs after that.
	 */
	public View findView(int id) {
		return getDialog().findViewById(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View list = findView(R.id.snippet_list);
		File file = new File(getActivity().getFilesDir(), "snippet.json");
		if (file.exists()) {
			// A file that is empty, or that cannot be read or parsed (e.g. cut off by an interrupted
			// write), also starts an empty list.
			try (FileReader reader = new FileReader(file)) {
				snippets = new Gson().fromJson(reader, PairList.class);
			} catch (IOException | JsonParseException e) {
				e.printStackTrace();
				snippets = new PairList();
			}
			if (snippets == null)
				snippets = new PairList();
		} else {
			snippets = new PairList();
		}
		Toolbar toolbar = (Toolbar) findView(R.id.menu);
		toolbar.inflateMenu(R.menu.edit_snippet);
		// The adapter takes the toolbar's menu and handles list clicks, long presses and menu
		// items, all on the same snippets object that onDismiss saves.
		SnippetAdapter adapter = new SnippetAdapter(snippets, toolbar.getMenu());
		((ListView) list).setAdapter(adapter);
		((ListView) list).setOnItemClickListener(adapter);
		((ListView) list).setOnItemLongClickListener(adapter);
		toolbar.setOnMenuItemClickListener(adapter);
		final Dialog dialog = getDialog();
		final Window window = dialog.getWindow();
		// Adjust-resize shrinks the window when the keyboard opens, keeping the list and the
		// toolbar in view.
		if (window != null)
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window win = dialog.getWindow();
		if (win != null) {
			win.requestFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setContentView(R.layout.snippet_list);
		return dialog;
	}

	private PairList snippets;

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Opening the stream truncates the file, so a write that fails leaves it empty or partial,
		// which the loader turns into an empty list. If snippets is still null, Gson writes the
		// text null, which also loads as an empty list.
		try (FileOutputStream out = new FileOutputStream(new File(getActivity().getFilesDir(), "snippet.json"))) {
			out.write(new Gson().toJson(snippets).getBytes());

		} catch (IOException e) {
			e.printStackTrace();
		}

		super.onDismiss(dialog);
	}

}
