/*
 * Robolectric tests of toolchain setup and settings. They cover installing gcc and running the
 * installed binary, listing C standards in settings, and saving a donation image. They also cover
 * unpacking a finished zip download into the app's home folder and choosing the download folder
 * for packages a local plugin lacks. DownloadRows is registered as a shadow for every test here.
 * Tests on the settings screen go through settings, which opens SettingsActivity over a launched
 * app, and clickItem, which finds list items by their intent action.
 */
package org.caltevan.cide;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.c.ide.DownloadRows;
import org.c.ide.R;
import org.c.ide.Start;
import org.caltevan.util.FileUtil;
import org.caltevan.util.ImageStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadRows.class)
public class ToolchainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installsTheToolchainFromTheReleaseServer() throws Exception
	{
		Start app = new Start();
		app.launch();
		app.run("tap:OK");
		app.run("wait:1000");
		File files = app.top().getFilesDir();
		// Besides the recorded plugin version, the installed compiler must actually run on the
		// host: -dumpversion has to exit with status 0.
		assertEquals("6.1.0", GccInstaller.readPluginVersion(files));
		Process gcc = new ProcessBuilder(new File(files, "gcc/bin/arm-linux-androideabi-gcc").getPath(), "-dumpversion").start();
		assertEquals(0, gcc.waitFor());
	}

	@Test
	public void settingsListTheCStandardsOfGcc() throws Exception
	{
		Start app = settings();
		clickItem(app, "action.INSTALL");
		app.run("tap:OK");
		app.run("wait:1000");
		// The C standards are read only after the install step here; the entry found below shows
		// c99 together with its aliases, while the values checked after it are the short names.
		app.run("tap:C 标准");
		app.find("c99 / c9x / iso9899:1999");
		SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) app.top().getFragmentManager().findFragmentById(android.R.id.content);
		List<CharSequence> values = Arrays.asList(((ListPreference) settings.findPreference("c_std")).getEntryValues());
		// containsAll leaves order and any further standards free; only these six values must be
		// present.
		assertTrue(values.toString(), values.containsAll(Arrays.asList("None", "c90", "c99", "c11", "c17", "gnu99")));
	}

	@Test
	public void weChatDonateSavesTheCodeForTheGalleryAndSaysWeChatIsMissing() throws Exception
	{
		Start app = settings();
		// as on Android, starting an activity that no app here has fails
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		clickItem(app, "action.SHOW_WEI_CHAT_DONATE");
		app.run("tap:保存二维码并打开微信");
		// The image must still be saved, and not be empty, even though the app could not be
		// opened.
		assertEquals("无法打开微信", ShadowToast.getTextOfLatestToast());
		File saved = ImageStore.imageFile(app.top(), "wx_donate.png");
		assertTrue(saved.length() > 0);
		// Advancing the main looper by up to 60 seconds of virtual time lets the media scan of the
		// saved image run before its path is checked.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
	}

	@Test
	public void aFinishedZipDownloadUnpacksIntoHomeAndOpensItsFile() throws Exception
	{
		Start app = new Start();
		app.launch();
		Context context = app.top();
		File zip = tmp.newFile("tour.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("f/_02.c"));
			out.write("int main() { return 0; }\n".getBytes());
		}
		// The request is never fetched: its shadow is marked successful and the completion
		// broadcast is sent by hand, addressed to this package with the queued id.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/tour.zip"))
				.setMimeType("application/zip").setDestinationUri(Uri.fromFile(zip));
		long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.setPackage(context.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		app.settle(500);
		// The entry path f/_02.c is expected under filesDir/home, and the top activity's intent
		// must open that file with the resource string as its message extra.
		File opened = new File(context.getFilesDir(), "home/f/_02.c");
		assertEquals("int main() { return 0; }", FileUtil.readText(opened));
		assertEquals(Uri.fromFile(opened), app.top().getIntent().getData());
		assertEquals(context.getString(R.string.change_your_termux), app.top().getIntent().getStringExtra("message"));
	}

	/**
	 * A local gcc plugin of version 620 signed as this app leaves the packages it lacks to the
	 * server's 620 folder; one signed otherwise is not used.
	 */
	@Test
	public void packagesMissingFromTheLocalPluginComeInItsVersion() throws Exception
	{
		Start app = new Start();
		app.launch();
		// The app's own signature is set to '0a', so of the two plugin signers only the matching
		// one counts as signed as this app.
		shadowOf(app.top().getPackageManager()).getInternalMutablePackageInfo(app.top().getPackageName()).signatures = new Signature[]{new Signature("0a")};
		Bundle choice = new Bundle();
		choice.putBoolean("gcc", true);
		// Each pass installs a plugin of the same package name and version code 620 with a
		// different signer, then collects the messages checkLocalGcc reports.
		for (String signer : new String[]{"0b", "0a"})
		{
			PackageInfo plugin = new PackageInfo();
			plugin.packageName = "com.example.gcc4droid";
			plugin.versionCode = 620;
			plugin.signatures = new Signature[]{new Signature(signer)};
			shadowOf(app.top().getPackageManager()).installPackage(plugin);
			List<String> said = new ArrayList<>();
			GccInstaller.checkLocalGcc(app.top(), choice, said::add);
			// The download line naming the 620 folder must appear exactly when the signer matches
			// the app's.
			assertEquals(said.toString(), signer.equals("0a"), said.contains("准备下载... /download/arm-620/gcc.zip"));
		}
	}

	/**
	 * Launches the app, opens SettingsActivity over it and waits, so its fragment is in place for
	 * clickItem.
	 */
	private Start settings() throws Exception
	{
		Start app = new Start();
		app.launch();
		app.top().startActivity(new Intent(app.top(), SettingsActivity.class));
		app.settle(300);
		return app;
	}

	/** Clicks the settings item whose intent has this action, through its list as a finger would. */
	private void clickItem(Start app, String action) throws Exception
	{
		ListView list = (ListView) app.top().getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
		{
			// Every item whose intent has the action is clicked, not only the first; items without
			// an intent are skipped, and the wait runs once after the loop.
			Intent intent = ((Preference) list.getItemAtPosition(i)).getIntent();
			if (intent != null && action.equals(intent.getAction()))
				list.performItemClick(null, i, 0);
		}
		app.settle(300);
	}
}
