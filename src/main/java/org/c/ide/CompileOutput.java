/*
 * Shows the text passed in the intent extra "info" in one TextView, copies it to the clipboard on
 * a long press, and closes when the action bar's up arrow is tapped.
 */
package org.c.ide;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CompileOutput extends Activity implements View.OnLongClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored theme of "1" switches to the device default theme, while any other value or
		// none (default "0") keeps the manifest theme; setTheme is called before setContentView so
		// the layout is inflated with it.
		String value=pre.getString("theme","0");
		if (value.equals("1"))setTheme(android.R.style.Theme_DeviceDefault);
		ActionBar actionBar=getActionBar();
		if(actionBar!=null)
			actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_compile_output);
		String info=getIntent().getStringExtra("info");
		// A missing extra shows an empty view instead of failing on the null.
		if(info==null)info="";
		TextView text=findViewById(R.id.compile_output);
		text.setText(info);
		text.setOnLongClickListener(this);
    }

	@Override
	public boolean onLongClick(View view)
	{
		String txt = ((TextView)view).getText().toString();
		// Returning false on empty text leaves the clipboard untouched and lets the long press go
		// on to other handlers.
		if (TextUtils.isEmpty(txt)) return false;
		ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("compile_output",txt));
		Toast.makeText(this,"已复制到剪贴板",Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
}
