package org.caltevan;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.myopicmobile.mywarrior.common.ColorScheme;

import java.util.Locale;

import free.tools.color.choosecolor.ColorPickerBoxView;

import org.c.ide.R;
import org.caltevan.cide.dialog.ColorSettingDialog;
import org.caltevan.cide.dialog.ColorSwatchDrawable;
import org.caltevan.edit.FreeView;

/**
 * One colour of the editor's scheme, under the key MutableColorScheme reads it back by
 * ("foreground", "include_file", ...), in ColorSettingDialog's list. Its row shows the colour the
 * editor draws with; a tap opens the dialog's picker on it, whose swatch previews the colour on
 * the editor and saves it under the key.
 */
public class ColorPreference extends Preference
{
	public ColorPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWidgetLayoutResource(R.layout.color_preference);
	}

	/**
	 * The colour of this key in the scheme of the editor at edit2.
	 */
	private int getSchemeColor()
	{
		FreeView editor = (FreeView) ((Activity) getContext()).findViewById(R.id.edit2);
		return editor.getColorScheme().getColor(ColorScheme.Colorable.valueOf(getKey().toUpperCase(Locale.ENGLISH)));
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		view.findViewById(R.id.color_preference).setBackgroundColor(getSchemeColor());
	}

	/**
	 * Shows the picker on this colour: the old one on left_color_sample, the new one on a swatch
	 * of this preference at color_right, which the pickers colour.
	 */
	@Override
	protected void onClick()
	{
		Activity activity = (Activity) getContext();
		ColorSettingDialog.showDialog(activity);
		Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ColorSettingDialog")).getDialog();
		View target = dialog.findViewById(R.id.color_right);
		target.setBackground(new ColorSwatchDrawable(this, target, (ColorSwatchDrawable) target.getBackground()));
		dialog.findViewById(R.id.left_color_sample).setBackgroundColor(getSchemeColor());
		dialog.findViewById(R.id.color_panel).setVisibility(View.VISIBLE);
		((ColorPickerBoxView) dialog.findViewById(R.id.color_view1)).setSelectedColor(getSchemeColor());
	}
}
