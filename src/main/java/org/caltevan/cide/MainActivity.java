package org.caltevan.cide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.util.Locale;

import org.c.ide.App;
import org.c.ide.R;
import org.caltevan.cide.views.Project;
import org.caltevan.cide.views.Tabs;
import org.caltevan.common.ProjectData;
import org.caltevan.edit.callback.ActionModeHandler;

/**
 * The main screen: the file browser in the drawer, the tab strip in the action bar and the
 * editor at edit2.
 */
public class MainActivity extends AppCompatActivity implements ActionModeHandler, Tabs.TabCallback,
		TabHost.OnTabChangeListener
{
	Tabs tabs;
	Project project;
	private ProjectData projectData;

	/**
	 * A size in bytes as B, K, M or G with one decimal above bytes, for example "1.5K".
	 */
	public static String formatMemory(long size)
	{
		if (size < 1024)
			return size + "B";
		double value = size;
		String units = "KMGT";
		int unit = -1;
		while (value >= 1024 && unit < units.length() - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ENGLISH, "%.1f%c", value, units.charAt(unit));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		project = (Project) findViewById(R.id.project);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(R.layout.tabs);
		tabs = (Tabs) bar.getCustomView();
		// Both are set before the tabs attach and restore the last session's tabs.
		tabs.setCallback(this);
		tabs.setOnTabChangedListener(this);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();
		if (action == null)
			return;
		switch (action)
		{
			case "action.SOME_FILE_DELETE":
				tabs.removeMissingTabs();
				break;
		}
	}

	@Override
	public void onTabChanged(String tag)
	{
	}

	@Override
	public void openMenu(View view)
	{
		openOptionsMenu();
	}

	@Override
	public boolean isModified(String path)
	{
		return false;
	}

	@Override
	public void onTapCurrentTab(View view)
	{
	}

	@Override
	public void onTabClosed(String path)
	{
		((App) getApplication()).removeValue(path);
	}

	@Override
	public boolean openFile(File file)
	{
		return false;
	}

	@Override
	public File getFile()
	{
		return null;
	}

	@Override
	public void save()
	{
	}

	@Override
	public void startActionModeByView(View v)
	{
		v.startActionMode(null);
	}

	@Override
	public ProjectData getProjectData()
	{
		return projectData;
	}

	@Override
	public void handleResult(Object result)
	{
	}

	@Override
	public boolean isProjectOpen(File file)
	{
		return projectData != null;
	}
}
