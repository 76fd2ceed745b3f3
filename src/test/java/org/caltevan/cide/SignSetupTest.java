/*
 * Checks the signing setup screen end to end. A JKS key store made by keytool is opened with its
 * store password and its alias is listed. Wrong key and store passwords are refused. The kept
 * SigningConfig then signs a minimal APK, and jarsigner must verify it as carrying the certificate
 * name CN=Test.
 */
package org.caltevan.cide;

import android.content.Intent;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.c.ide.R;
import org.c.ide.Start;
import org.caltevan.common.SigningConfig;
import org.caltevan.export.ApkSigner;
import org.caltevan.export.SignSetupActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignSetupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aKeyStoreListsItsAliasRefusesWrongPasswordsAndSigns() throws Exception
	{
		// The keytool arguments make a 2048-bit RSA key under alias 'release', with store password
		// 'store-pw' and key password 'key-pw'.
		File jks = new File(tmp.getRoot(), "release.jks");
		ExportTest.run("keytool", "-genkeypair", "-keystore", jks.getPath(), "-storetype", "JKS", "-storepass", "store-pw",
				"-alias", "release", "-keypass", "key-pw", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "365");

		Start app = new Start();
		app.launch();
		// As the file browser's "sign setup" action for a .jks file does.
		app.top().startActivity(new Intent(app.top(), SignSetupActivity.class).putExtra("jks_path", jks.getPath()));
		app.settle(300);
		ExportTest.retype(app, R.id.keystore_pw, "store-pw");
		app.run("key:KEYCODE_ENTER");
		Spinner aliases = (Spinner) app.top().findViewById(R.id.alias);
		// Position 0 holds the placeholder, so the store's only alias is expected at position 1.
		assertEquals("release", aliases.getItemAtPosition(1));
		// With the placeholder "none" still chosen there is no key to check the password against.
		ExportTest.retype(app, R.id.alias_pw, "key-pw");
		app.run("key:KEYCODE_ENTER");
		assertEquals("no key none", ShadowToast.getTextOfLatestToast());
		aliases.setSelection(1);
		((Spinner) app.top().findViewById(R.id.algorithm)).setSelection(1);
		app.settle(300);
		ExportTest.retype(app, R.id.alias_pw, "wrong");
		app.run("key:KEYCODE_ENTER");
		// A wrong key password leaves no signing config saved yet.
		assertNull(SignSetupActivity.loadSigningConfig(app.top()));
		ExportTest.retype(app, R.id.alias_pw, "key-pw");
		app.run("key:KEYCODE_ENTER");
		// A wrong store password given after a correct setup only raises a toast that mentions the
		// password; the config loaded after finishing still signs.
		ExportTest.retype(app, R.id.keystore_pw, "wrong");
		app.run("key:KEYCODE_ENTER");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("password"));
		// Finishing through the menu keeps the alias and the algorithm chosen at index 1, which
		// the next lines read back as SHA256withRSA.
		app.run("menu:完成");

		// What was kept signs an APK as ExportActivity does.
		SigningConfig config = SignSetupActivity.loadSigningConfig(app.top());
		assertEquals("release SHA256withRSA", config.alias + " " + config.algorithm);
		File apk = tmp.newFile("app.apk");
		// The archive to sign is the smallest the test builds: one entry holding one byte.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("assets/executable"));
			zip.write(1);
		}
		String signed = new ApkSigner(apk.getPath()).signWithKeystore(config.keyStorePath, config.keyStorePassword,
				config.alias, config.aliasPassword, config.algorithm);
		// jarsigner's verbose certificate output must include the name given to keytool, which
		// ties the signature to this key.
		assertTrue(ExportTest.run("jarsigner", "-verify", "-verbose", "-certs", signed).contains("CN=Test"));
	}
}
