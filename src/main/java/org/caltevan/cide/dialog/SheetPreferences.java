package org.caltevan.cide.dialog;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import org.c.ide.R;

/**
 * The preferences of a sheet, a fragment in the sheet's layout: settings_list in SettingsDialog's,
 * format_list in FormatSettingsDialog's, color_list in ColorSettingDialog's, each showing the
 * xml of its name. Inflated from a dialog's layout it joins the activity's fragments, so it leaves
 * them when its dialog goes, for the next dialog to inflate it again.
 */
public class SheetPreferences extends PreferenceFragment implements View.OnAttachStateChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		switch (getId())
		{
			case R.id.settings_list:
				addPreferencesFromResource(R.xml.settings_list);
				break;
			case R.id.format_list:
				addPreferencesFromResource(R.xml.format_list);
				break;
			case R.id.color_list:
				addPreferencesFromResource(R.xml.color_list);
				break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		view.addOnAttachStateChangeListener(this);
	}

	@Override
	public void onViewAttachedToWindow(View v)
	{
	}

	@Override
	public void onViewDetachedFromWindow(View v)
	{
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}
}
