package org.caltevan.export;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import calridor.security.zipsigner.ZipSigner;
import calridor.security.zipsigner.optional.JksKeyStore;
import calridor.security.zipsigner.optional.PasswordObfuscator;

import org.c.ide.R;
import org.caltevan.cide.FileListAdapter;
import org.caltevan.common.SigningConfig;
import org.caltevan.util.ThemeUtils;

public class SignSetupActivity
		extends AppCompatActivity
		implements
		AdapterView.OnItemSelectedListener,
		RadioGroup.OnCheckedChangeListener,
		TextView.OnEditorActionListener
{
	
	/**
	 * Links the picker started by open() to its result in onActivityResult.
	 */
	private static final int PICK_REQUEST_CODE = 0x67;
	/**
	 * 加载签名配置
	 * @return {@code null}-缺少有效配置信息<br/>
	 * 	{@link SigningConfig#testMode 测试模式}<br/>
	 * 	{@link SigningConfig#mode 签名模式}<br/>
	 * 	{@link SigningConfig#keyStorePath 签名文件路径}<br/>
	 * 	{@link SigningConfig#keyStorePassword 签名文件密码}<br/>
	 * 	{@link SigningConfig#alias 密钥别名}<br/>
	 * 	{@link SigningConfig#aliasPassword 密钥别名密码}<br/>
	 * 	{@link SigningConfig#algorithm 签名算法}
	 */
	public static SigningConfig loadSigningConfig(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SigningConfig ss = new SigningConfig();
		// Test mode defaults to true, so with nothing stored this returns a test-mode config with
		// mode "testkey" and no keystore fields.
		ss.testMode = sp.getBoolean("test_mode", true);
		ss.mode = sp.getString("mode", "testkey");
		// In keystore mode each remaining key must hold a real value; the first empty string or
		// "none" placeholder makes the whole result null.
		if (ss.testMode) return ss;
		
		ss.keyStorePath = sp.getString("key_store_path", "");
		if (TextUtils.isEmpty(ss.keyStorePath)) return null;
		
		ss.keyStorePassword = sp.getString("key_store_pw", "");
		if (TextUtils.isEmpty(ss.keyStorePassword)) return null;
		
		ss.alias = sp.getString("alias", "none");
		// "none" is the placeholder entry the alias list starts with, so storing it counts as no
		// alias.
		if (TextUtils.equals(ss.alias, "none")) return null;
		
		ss.aliasPassword = sp.getString("key_alias_pw", "");
		if (TextUtils.isEmpty(ss.aliasPassword)) return null;
		
		ss.algorithm = sp.getString("algorithm", "none");
		if (TextUtils.equals(ss.algorithm, "none")) return null;
		
		return ss;
	}
	
	// region 成员变量
	private ArrayList<String> aliases = new ArrayList<>();
	/**
	 * Set by the last successful password submit; null before that or after a failed load, which
	 * makes onEditorAction load it again.
	 */
	private JksKeyStore keyStore;
	/**
	 * Last values written to preferences; listeners compare against them to skip writes when a
	 * spinner reports the same selection again, and lastAliasPassword is the alias password last
	 * checked against the keystore.
	 */
	private String algorithm, mode, alias, lastAliasPassword;
	// endregion
	
	// region 保存别名密码
	public void saveAliasPassword() {
		String alias_pw = ((TextView) findViewById(R.id.alias_pw)).getText().toString();
		// An unchanged field holding the password onEditorAction already checked and stored is not
		// written again; any other text, empty included, is encoded and stored as typed.
		if (alias_pw.equals(lastAliasPassword)) return;
		
		String keyStorePath = ((TextView) findViewById(R.id.keystore_path)).getText().toString();
		// The encoding takes the keystore path and alias, matching how onCreate decodes it with
		// the stored path and alias.
		String aliasPw = PasswordObfuscator.getInstance().encodeAliasPassword(keyStorePath, alias, alias_pw);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("key_alias_pw", aliasPw).apply();
	}
	// endregion
	
	// region onActivityResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picker's result is handled; the path of the picked URI goes into the path
		// field.
		if (requestCode == PICK_REQUEST_CODE && resultCode == RESULT_OK) {
			AutoCompleteTextView tv = (AutoCompleteTextView) findViewById(R.id.keystore_path);
			// From API 17, setText with filter false fills the field without popping up the
			// completion list.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				tv.setText(data.getData().getPath(), false);
			} else tv.setText(data.getData().getPath());
		}
	}
	// endregion
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the sign_mode button means test mode; any other id, including -1 when the group is
		// cleared, stores test_mode false and shows the keystore fields.
		boolean isTestMode = checkedId == R.id.sign_mode;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("test_mode", isTestMode)
				.apply();
		
		if (isTestMode) {
			findViewById(R.id.keystore_mode_layout).setVisibility(View.GONE);
			findViewById(R.id.test_mode_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.keystore_mode_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.test_mode_layout).setVisibility(View.GONE);
		}
	}
	
	// region OnCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any theme value other than "0", "1" or "2" applies no theme here.
		switch (prefs.getString("theme", "0")) {
			case "0": ThemeUtils.applyDefaultTheme(this); break;
			case "1":
				this.setTheme(R.style.Theme_AppCompat);
				ThemeUtils.applySelectedTheme(this);
				break;
			case "2":
				this.setTheme(R.style.AppTheme_BAD);
				ThemeUtils.applySelectedTheme(this);
				break;
		}
		
		setContentView(R.layout.sign_setting);
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
		
		RadioGroup radio_group_mode = (RadioGroup) findViewById(R.id.radio_mode);
		// Placeholder alias kept when nothing is read from preferences.
		this.alias = "none";
		
		// 如果传入了 jks_path，获取传入的签名文件路径
		String keyStore_path = null;
		// A jks_path extra equal to the stored path counts as absent, so stored settings load; a
		// different path opens keystore mode with empty passwords and alias "none".
		if (getIntent().hasExtra("jks_path")) {
			String preference_ks_path = prefs.getString("key_store_path", "");
			keyStore_path = getIntent().getStringExtra("jks_path");
			if (preference_ks_path.equals(keyStore_path)) keyStore_path = null;
		}
		
		// 存储路径未发生变化时才读取配置
		boolean isTestMode = false;
		String itemKsPath, itemKsPw, key_alias_pw = "";
		if (keyStore_path == null) {
			isTestMode = prefs.getBoolean("test_mode", true);
			itemKsPath = prefs.getString("key_store_path", "");
			itemKsPw = prefs.getString("key_store_pw", "");
			this.alias = prefs.getString("alias", "none");
			key_alias_pw = prefs.getString("key_alias_pw", "");
		} else {
			itemKsPath = keyStore_path;
			itemKsPw = "";
		}
		
		this.algorithm = prefs.getString("algorithm", "none");
		this.mode = prefs.getString("mode", "testkey");
		
		// The listener comes first so that checking the key store button also stores test_mode
		// false, as it must when a new key store path was passed in.
		radio_group_mode.setOnCheckedChangeListener(this);
		// In test mode only the keystore fields are hidden, and the radio group is not checked
		// here.
		if (isTestMode) findViewById(R.id.keystore_mode_layout).setVisibility(View.GONE);
		else {
			radio_group_mode.check(R.id.sign_key);
			findViewById(R.id.test_mode_layout).setVisibility(View.GONE);
		}
		
		// The id hidden as the test-mode layout is this spinner, so hiding that layout hides the
		// mode list.
		Spinner test_modes = (Spinner) findViewById(R.id.test_mode_layout);
		test_modes.setAdapter(modeAdapter);
		// i counts up to the stored mode's index, e.g. a mode at index 2 gives setSelection(2);
		// with no match i ends at KEY_MODES.length and the selection is left alone.
		int i = 0;
		for (String m : ZipSigner.KEY_MODES)
			if (m.equals(mode)) break;
			else i++;
		if (i != ZipSigner.KEY_MODES.length) test_modes.setSelection(i);
		
		// 去掉混淆处理
		if (!TextUtils.isEmpty(itemKsPw) && !TextUtils.isEmpty(itemKsPath)) {
			char[] ksPw = PasswordObfuscator.getInstance().decodeKeystorePassword(itemKsPath, itemKsPw);
			itemKsPw = ksPw != null ? new String(ksPw) : "";
		}
		
		// The alias password was encoded with path and alias, so both must be present to decode
		// it.
		if (!TextUtils.isEmpty(itemKsPath) && !TextUtils.isEmpty(this.alias) && !TextUtils.isEmpty(key_alias_pw)) {
			char[] aliasPw = PasswordObfuscator.getInstance().decodeAliasPassword(itemKsPath, this.alias, key_alias_pw);
			key_alias_pw = aliasPw != null ? new String(aliasPw) : "";
		}
		
		// 填充别名
		Set<String> keystoreAliases = prefs.getStringSet("key_aliases", new HashSet<String>());
		// "none" always sits at index 0, followed by the aliases saved by the last keystore load.
		aliases.add("none");
		for (String alias : keystoreAliases) aliases.add(alias);
		
		Spinner spinner = (Spinner) findViewById(R.id.alias);
		spinner.setAdapter(aliasAdapter);
		
		i = aliases.indexOf(this.alias);
		// A stored alias missing from the list leaves the spinner's default selection.
		if (i >= 0) spinner.setSelection(i);
		
		// 填充签名文件路径以及密码
		AutoCompleteTextView keystore_path = (AutoCompleteTextView) findViewById(R.id.keystore_path);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) keystore_path.setText(itemKsPath, false);
		else keystore_path.setText(itemKsPath);
		keystore_path.setAdapter(FileListAdapter.create(null, getFilesDir(), isTestMode));
		((TextView) findViewById(R.id.keystore_pw)).setText(itemKsPw);
		((TextView) findViewById(R.id.alias_pw)).setText(key_alias_pw);
		
		// 填充签名算法
		Spinner signAlgorithm = (Spinner) findViewById(R.id.algorithm);
		String[] algorithms = getResources().getStringArray(R.array.signatureAlgorithm);
		i = 0;
		for (String m : algorithms)
			if (m.equals(this.algorithm)) break;
			else i++;
		// A stored algorithm that is not in the array, such as "none", leaves the default
		// selection.
		if (i != algorithms.length) signAlgorithm.setSelection(i);
		
		// 设置监听器
		((EditText) findViewById(R.id.keystore_pw)).setOnEditorActionListener(this);
		((EditText) findViewById(R.id.alias_pw)).setOnEditorActionListener(this);
		spinner.setOnItemSelectedListener(this);
		signAlgorithm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selectedAlgorithm = parent.getItemAtPosition(position).toString();
				// Android spinners also report their first selection after layout; comparing with
				// the value loaded in onCreate keeps that report from rewriting the preference,
				// unless the stored value was not found, in which case the first entry gets
				// stored.
				if (selectedAlgorithm.equals(SignSetupActivity.this.algorithm)) return;// 没变
				SignSetupActivity.this.algorithm = selectedAlgorithm;
				PreferenceManager.getDefaultSharedPreferences(SignSetupActivity.this).edit().putString("algorithm", selectedAlgorithm).apply();
				Toast.makeText(SignSetupActivity.this, "algorithm set " + selectedAlgorithm, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With the key gone, loadSigningConfig reads "none" and returns null outside test
				// mode.
				PreferenceManager.getDefaultSharedPreferences(SignSetupActivity.this).edit().remove("algorithm").apply();
				Toast.makeText(SignSetupActivity.this, "algorithm removed", Toast.LENGTH_SHORT).show();
			}
		});
		test_modes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String selectedMode = parent.getItemAtPosition(position).toString();
				if (selectedMode.equals(mode)) return;// 没变
				mode = selectedMode;
				PreferenceManager.getDefaultSharedPreferences(SignSetupActivity.this).edit().putString("mode", selectedMode).apply();
				Toast.makeText(SignSetupActivity.this, "mode set " + selectedMode, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With the key gone, loadSigningConfig and onCreate fall back to "testkey".
				PreferenceManager.getDefaultSharedPreferences(SignSetupActivity.this).edit().remove("mode").apply();
				Toast.makeText(SignSetupActivity.this, "mode removed", Toast.LENGTH_SHORT).show();
			}
		});
	}
	// endregion
	
	// region OnCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sign_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}
	// endregion
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A null event comes from an IME action such as Done and counts as a press; for a hardware
		// Enter only the down event goes on, and the up event is still consumed.
		int action = event != null ? event.getAction() : KeyEvent.ACTION_DOWN;
		if (action != KeyEvent.ACTION_DOWN) return true;
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		String pw = v.getText().toString();
		String path = ((TextView) findViewById(R.id.keystore_path)).getText().toString();
		// The keystore is loaded from whichever password field is submitted first and reused for
		// the alias password; a submitted keystore password always loads it again, so that password
		// is checked against the current path. On a load failure it is reset to null so the next
		// submit tries again.
		if (keyStore == null || v.getId() == R.id.keystore_pw) {
			keyStore = new JksKeyStore();
			try (FileInputStream in = new FileInputStream(path)) {
				keyStore.load(in, pw.toCharArray());
				Toast.makeText(this, "keystore loaded", Toast.LENGTH_SHORT).show();
			} catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
				keyStore = null;
				return true;
			}
		}
		// Path and password are saved together because the password is encoded against this path.
		if (v.getId() == R.id.keystore_pw) try {
			editor.putString("key_store_path", path);
			editor.putString("key_store_pw", PasswordObfuscator.getInstance().encodeKeystorePassword(path, pw)).apply();
			
			Enumeration<String> aliases = keyStore.aliases();
			// A new list is assigned rather than cleared; aliasAdapter reads this field on every
			// call, so notifyDataSetChanged shows the new entries, and the set is saved for the
			// next onCreate.
			this.aliases = new ArrayList<>();
			this.aliases.add("none");
			HashSet<String> stringSet = new HashSet<>();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				this.aliases.add(alias);
				stringSet.add(alias);
			}
			editor.putStringSet("key_aliases", stringSet).apply();
			aliasAdapter.notifyDataSetChanged();
		} catch (KeyStoreException ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
		else if (v.getId() == R.id.alias_pw) {
			if (keyStore == null) return true;
			
			Spinner spinner = (Spinner) findViewById(R.id.alias);
			try {
				String alias = spinner.getSelectedItem().toString();
				// A wrong password throws UnrecoverableKeyException, which shows a toast and
				// stores nothing.
				Key key = keyStore.getKey(alias, pw.toCharArray());
				// The placeholder "none", or any alias the key store lacks, has no key.
				if (key == null) throw new KeyStoreException("no key " + alias);
				Toast.makeText(this, "key Algorithm :" + key.getAlgorithm(), Toast.LENGTH_SHORT).show();
				// Recording the checked password lets saveAliasPassword skip storing it again.
				lastAliasPassword = pw;
				editor.putString("key_alias_pw", PasswordObfuscator.getInstance().encodeAliasPassword(path, alias, pw)).apply();
			} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
		return true;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String alias = parent.getItemAtPosition(position).toString();
		if (alias.equals(this.alias)) return;// 没变
		// A new alias makes the old alias password meaningless, so both the field and the stored
		// value are cleared.
		this.alias = alias;
		
		((TextView) findViewById(R.id.alias_pw)).setText("");
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("alias", alias);
		editor.remove("key_alias_pw").apply();
		Toast.makeText(this, "alias set " + alias, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With the key gone, loadSigningConfig reads "none" and returns null outside test mode.
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("alias").apply();
		Toast.makeText(this, "alias removed", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Both items save the typed alias password first; only done sets RESULT_OK, so leaving
			// by up returns the default canceled result.
			case R.id.sign_setup_done: {
				saveAliasPassword();
				setResult(RESULT_OK);
				finish();
			}
			return true;
			case android.R.id.home: {
				saveAliasPassword();
				finish();
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	// region 别名适配器
	private BaseAdapter aliasAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Reads the aliases field on each call, so replacing the list in onEditorAction is
			// picked up after notifyDataSetChanged.
			return aliases.size();
		}
		
		@Override
		public Object getItem(int position) {
			return aliases.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(aliases.get(position));
			return convertView;
		}
	};
	// endregion
	
	// region 模式适配器
	private BaseAdapter modeAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Lists KEY_MODES in array order, so positions match the index search in onCreate.
			return ZipSigner.KEY_MODES.length;
		}
		
		@Override
		public Object getItem(int position) {
			return ZipSigner.KEY_MODES[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(ZipSigner.KEY_MODES[position]);
			return convertView;
		}
	};
	// endregion
	
	public void open(View view) {
		// Any MIME type is accepted; resolveActivity checks for a picker first, and the catch
		// still covers start failing, with the two messages differing only by the trailing mark to
		// tell which check failed.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("*/*");
		String msg;
		if (i.resolveActivity(getPackageManager()) != null) {
			msg = "没有可用的文件管理器来选择文件";
			try {
				startActivityForResult(i, PICK_REQUEST_CODE);
				return;
			} catch (ActivityNotFoundException ignored) {
			}
		} else msg = "没有可用的文件管理器来选择文件！";
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
