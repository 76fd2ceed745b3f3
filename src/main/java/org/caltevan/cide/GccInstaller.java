/*
 * Installs and probes an on-device GCC toolchain kept in the "gcc" folder of the app's files
 * directory. checkLocalGcc looks for a plugin package built for the device's ABI index and signed
 * with the same certificate as this app. With no callback it only records what it found in a
 * Bundle; with a callback it runs installLocalGcc, which clears the old folder, unzips the chosen
 * packages from the plugin's assets and downloads the rest from the release server. After that it
 * reads plugin_version and marks the known tool binaries executable, using the toolchain prefix
 * found on disk. The ABI index used throughout is 0 for arm, 1 for aarch64 and 2 for i686, and
 * listGccStandards runs the installed gcc to pull out its -std options.
 */
package org.caltevan.cide;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.caltevan.util.FileUtil;

public class GccInstaller {
	/**
	 * URL template for release files: "[file]" is replaced by a relative path under the base, and
	 * the base can be overridden with the system property org.c.ide.releaseServer.
	 */
	private static String releaseUrlTemplate=System.getProperty("org.c.ide.releaseServer","https://releases.example/download")+"/[file]";

	/**
	 * Walks the device's ABIs in preference order, and the first one in the map gives the index.
	 * Both x86 and x86_64 map to 2 (i686), and 64-bit ARM maps to 1. If no ABI matches, the result
	 * is 0.
	 */
	static int getAbiIndex() {
		HashMap<String,Integer>abiIndex=new HashMap<>();
		abiIndex.put("x86_64",2);
		abiIndex.put("x86",2);
		abiIndex.put("arm64-v8a",1);
		abiIndex.put("armeabi-v7a",0);
		abiIndex.put("armeabi",0);
		String[] abis;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			abis = Build.SUPPORTED_ABIS;
		} else {
			abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
		}
		int id = 0;
		for (String abi : abis) {
			if (abiIndex.containsKey(abi)) {
				return abiIndex.get(abi);
			}
		}
		return id;
	}
	/**
	 * For example, getReleaseUri("setup/gcc.txt") gives the base followed by "/setup/gcc.txt".
	 */
	public static Uri getReleaseUri(String file) {
		return Uri.parse(releaseUrlTemplate.replace("[file]",file));
	}
	/**
	 * Returns one line for each -std option found in gcc's help text, with line breaks inside a
	 * match folded into spaces. The result is empty when the probe failed, because runGccProbe
	 * clears the buffer in that case.
	 */
	static String listGccStandards(Context context) {
		StringBuffer gccMsg = new StringBuffer();
		runGccProbe(context, gccMsg);
		// A match starts at " -std=" and ends either at a "Same as -std=..." alias clause or at
		// the " C " or " C++ " word that comes before "standard" in the description. It never runs
		// past a '#' character or past a period that ends a line.
		Pattern p = Pattern.compile("\\s-std=([^#](?!\\.\\n))+((?<=Same) as\\s+-std=[^.]+|\\sC(\\+\\+)?\\s(?=(.+)?standard))");
		Matcher m = p.matcher(gccMsg);
		StringBuffer stdBuf = new StringBuffer();
		while (m.find()) {
			String match = m.group();
			stdBuf.append(match.trim().replace('\n',' '));
			stdBuf.append('\n');
		}
		return stdBuf.toString();
	}
	/**
	 * Returns the first line of gcc/plugin_version, or null if the file is missing, unreadable or
	 * starts with an empty line; installIfNeeded reads null as "not installed".
	 */
	static String readPluginVersion(File filesDir) {
		String loadVersion=null;
		try (BufferedReader reader=new BufferedReader(new FileReader(filesDir+"/gcc/plugin_version"))) {
			String ver=reader.readLine();
			if(!TextUtils.isEmpty(ver)) loadVersion=ver;
		} catch (IOException e2) { }
		return loadVersion;
	}
	/**
	 * Returns the target triple whose bin/gcc file exists for the given ABI index. The result is
	 * null when that file is absent or the index is not 0, 1 or 2.
	 */
	static String findToolchainPrefix(File filesDir, int abiIndex) {
		String ret = null;
		switch (abiIndex) {
			case 0:
				File compiler = new File(filesDir, "gcc/arm-linux-androideabi/bin/gcc");
				if (compiler.isFile()) ret = "arm-linux-androideabi";
				break;
			case 1:
				compiler = new File(filesDir, "gcc/aarch64-linux-android/bin/gcc");
				if (compiler.isFile()) ret = "aarch64-linux-android";
				break;
			case 2:
				compiler = new File(filesDir, "gcc/i686-linux-android/bin/gcc");
				if (compiler.isFile()) ret = "i686-linux-android";
				break;
		}
		return ret;
	}
	private static void installLocalGcc(Context context, Resources res, org.c.ide.Callbacks.Task showText, String loadVersion, int abiIndex, Bundle result){
		// Package choices come from the boolean keys in result; a key that is absent reads as
		// false.
		boolean sdl2=result.getBoolean("sdl2");
		boolean box2d=result.getBoolean("box2d");
		boolean debugger=result.getBoolean("debugger");
		boolean gcc=result.getBoolean("gcc");
		File filesDir = context.getFilesDir();
		File localGccDir=new File(filesDir,"gcc");
		// A plain file named gcc would block the folder; if it cannot be deleted, the install
		// stops here.
		if(localGccDir.isFile())
		if (!localGccDir.delete()) return;
		showText.run("删除本地gcc目录");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(localGccDir.isDirectory())
			try {
				Os.remove(localGccDir.getPath());
			} catch (Exception e1) {}
		} else {
			FileUtil.deleteRecursive(localGccDir);
		}
		// Queues packages for download: assets that failed to open or unzip, every chosen package
		// when there are no plugin resources, and box2d.zip whenever it is chosen, since it is not
		// in the asset list.
		ArrayList<String> downloads=new ArrayList<>();
		if(res!=null){
			AssetManager asset=res.getAssets();
			String[] pkgs={"gcc.zip","configs.zip","sdl2.zip","debugger.zip"};
			// gcc.zip and configs.zip always go together under the gcc choice; null entries are
			// skipped below.
			if(!gcc)pkgs[0]=pkgs[1]=null;
			if(!sdl2)pkgs[2]=null;
			if(!debugger)pkgs[3]=null;
			for(String pkg:pkgs){
				if(pkg!=null)
				try {
					unzipTo(filesDir,asset.open(pkg), showText);
				} catch (IOException e1) {
					// An IOException from opening the asset or from unzipping it queues that
					// package for download. The later unzip writes over the same folder and
					// rewrites entries whose size or time differ.
					downloads.add(pkg);
				}
			}
		}else{
			if(gcc){
				downloads.add("gcc.zip");
				downloads.add("configs.zip");
			}
			if(debugger)downloads.add("debugger.zip");
			if(sdl2)downloads.add("sdl2.zip");
		}
		if(box2d)downloads.add("box2d.zip");
		if (downloads.size() >0)
			downloadGccPackages(filesDir, downloads, abiIndex, loadVersion, showText);
		// plugin_version comes from the unpacked packages; if it is absent, nothing is marked
		// executable.
		String ver=readPluginVersion(filesDir);
		if(ver!=null)
			markExecutables(ver, findToolchainPrefix(filesDir, abiIndex), filesDir);
	}
	/**
	 * The mode depends on showText. When it is null, the method only stores gccResources,
	 * loadVersion and supportArch in result. Otherwise it installs, and reads the package choices
	 * from the same Bundle.
	 */
	static void checkLocalGcc(Context context, Bundle result, org.c.ide.Callbacks.Task showText){
		int abiIndex = getAbiIndex();
		if (showText != null) showText.run("查找本地gcc插件");
		String loadVersion=null;
		Resources res=null;
		try {
			PackageManager pm=context.getPackageManager();
			PackageInfo info = pm.getPackageInfo("com.example.gcc4droid", 0);
			// versionCode packs the ABI index in the thousands and the gcc version in the last
			// three digits: 1610 gives archIndex 1 (aarch64) and version 610.
			int version = info.versionCode % 1000;
			int archIndex = info.versionCode / 1000;
			// the plugin's files are run, so only one signed as this app is used
			if (archIndex == abiIndex && pm.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH) {
				res = pm.getResourcesForApplication(info.packageName);
				loadVersion = String.valueOf(version);
			}
		} catch (PackageManager.NameNotFoundException e) { }
		if(showText==null){
			result.putBoolean("gccResources",res!=null);
			result.putString("loadVersion",loadVersion);
			result.putInt("supportArch",abiIndex);
		}else{
			installLocalGcc(context, res, showText, loadVersion, abiIndex, result);
		}
	}
	/**
	 * Runs "<gcc> -v --help" in external storage, or in files/home when external storage is not
	 * writable. Both the error and output streams are gathered into gccMsg. The two gobblers are
	 * joined before waitFor, and on a non-zero exit the text is logged and then cleared, so
	 * callers get either all of the output or none.
	 */
	private static void runGccProbe(Context context, StringBuffer gccMsg) {
		try {
			String gccCommand = getGccPath(context) + " -v --help";
			if (gccMsg.length() > 0) gccMsg.delete(0, gccMsg.length());
			Process gccProbeProcess;
			File homeDir=Environment.getExternalStorageDirectory();
			if (!homeDir.canWrite())
				homeDir = new File(context.getFilesDir(),"home");
			gccProbeProcess = Runtime.getRuntime().exec(gccCommand, null, homeDir);
			StreamGobbler errGobbler = new StreamGobbler(gccProbeProcess.getErrorStream(), gccMsg);
			StreamGobbler outGobbler = new StreamGobbler(gccProbeProcess.getInputStream(), gccMsg);
			// Closing stdin tells gcc that no input will come.
			gccProbeProcess.getOutputStream().close();
			errGobbler.join();
			outGobbler.join();
			if (0 != gccProbeProcess.waitFor()) {
				Log.e("InstallGcc", gccMsg.toString());
				if (gccMsg.length() > 0) gccMsg.delete(0, gccMsg.length());
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unpacks a zip stream into destDir and skips entries that would land outside it. A file entry
	 * is rewritten only if it is missing, if its known size differs, or if its modified time
	 * differs from the entry's time. The time is then copied to the file so that a rerun skips
	 * unchanged files. Zero-size entries are created but not written. The stream is closed at the
	 * end, but not when an exception is thrown.
	 */
	public static void unzipTo(File destDir, InputStream is, org.c.ide.Callbacks.Task showText) throws IOException {
		byte[] buf = new byte[4096];
		ZipInputStream zipinputstream = new ZipInputStream(is);
		ZipEntry zipentry;
		while ((zipentry = zipinputstream.getNextEntry()) != null) {
			String entryName = zipentry.getName();
			File decompressFile = new File(destDir, entryName);
			// An entry such as "../x" resolves outside destDir and is skipped.
			if (!isInsideDir(destDir, decompressFile)) {
				zipinputstream.closeEntry();
				continue;
			}
			if (zipentry.isDirectory()) {
				// 文件夹
				if (decompressFile.exists() || decompressFile.mkdirs())
					showText.run(decompressFile.getName() + " is directory");
			} else {
				// 文件
				long size;
				// getSize returns -1 when the size is unknown; then only the missing-file and time
				// checks decide.
				if (!decompressFile.exists() || ((size = zipentry.getSize()) != -1L && decompressFile.length() != size ) || decompressFile.lastModified()!=zipentry.getTime()) {
					showText.run(decompressFile.getName());
					if (decompressFile.getParentFile().exists() || decompressFile.getParentFile().mkdirs()) {
						if((decompressFile.exists() || decompressFile.createNewFile()) && zipentry.getSize()!=0){
							showText.run(decompressFile.getName());
							try (FileOutputStream fileoutputstream = new FileOutputStream(decompressFile)) {
								int nByte;
								while ((nByte = zipinputstream.read(buf, 0, 4096)) > 0) fileoutputstream.write(buf, 0, nByte);
							}
						}
					}
					if (!decompressFile.setLastModified(zipentry.getTime()))
						showText.run(decompressFile.getName() + " setLastModified failed");
				}
			}
			zipinputstream.closeEntry();
		}
		zipinputstream.close();
	}
	/**
	 * Canonical paths resolve ".." and symlinks. Adding the separator keeps "/data/gcc2" from
	 * counting as inside "/data/gcc".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	/**
	 * Downloads each package to a temp file and unzips it into filesDir. If a package fails,
	 * showText(null) is sent and the loop goes on to the next one. The temp file is deleted
	 * whether or not the download worked.
	 */
	private static void downloadGccPackages(File filesDir, ArrayList<String> packages, int abiIndex, String loadVersion, org.c.ide.Callbacks.Task showText) {
		showText.run("链接下载地址");
		String gccPrefix;
		switch (abiIndex) {
			case 0:
				gccPrefix = "arm";
				break;
			case 1:
				gccPrefix = "aarch64";
				break;
			case 2:
				gccPrefix = "i686";
				break;
			default:
				// An ABI index outside 0–2 reports null and downloads nothing.
				showText.run(null);
				return;
		}
		String givenVersion = loadVersion;
		String gccVersion = null;
		// Without a plugin version, the version comes from setup/gcc.txt and reading stops at the
		// first empty line. For the lines "610" and "aarch64:700" with prefix aarch64, the first
		// line sets 610 and the arch line overrides it, giving 700; arm keeps 610. If nothing is
		// read, the version is "610".
		if (givenVersion == null) {
			BufferedReader br = null;
			try {
				URL url = new URL(releaseUrlTemplate.replace("[file]","setup/gcc.txt"));
				br = new BufferedReader(new InputStreamReader(url.openStream()));
				String line;
				gccVersion = loadVersion;
				// the first line is the fallback, a line "<arch>:<version>" overrides it
				while (!TextUtils.isEmpty(line = br.readLine())) {
					if (loadVersion == null) loadVersion = line;
					if (line.startsWith(gccPrefix + ":")) {
						gccVersion = line.substring(gccPrefix.length() + 1);
					}
				}
			} catch (IOException e) {
				loadVersion = gccVersion;
			} finally {
				if (br != null) try {
					br.close();
				} catch (IOException e2) { }
			}
			if (gccVersion != null) loadVersion = gccVersion;
			if (TextUtils.isEmpty(loadVersion)) loadVersion = "610";
		}else {
			loadVersion = givenVersion;
		}
		for (String pkg : packages) {
			File tempZip = null;
			try {
				// For example, prefix arm, version 610 and gcc.zip give the base followed by
				// "/arm-610/gcc.zip".
				URL url = new URL(releaseUrlTemplate.replace("[file]",gccPrefix+"-"+loadVersion+"/"+pkg));
				showText.run("准备下载... " + url.getPath());
				URLConnection conn = url.openConnection();
				// The length is -1 when the server does not send it; progress is then shown
				// without a percentage.
				long total = conn.getContentLength();
				InputStream is = conn.getInputStream();
				try {
					tempZip = File.createTempFile("cide", ".zip");
				}catch(Exception e){
					// Falls back to filesDir when the default temp folder cannot be used.
					tempZip = File.createTempFile("cide", ".zip", filesDir);
				}
				FileOutputStream fos = new FileOutputStream(tempZip);
				String text = "下载中... " + url.getPath();
				showText.run(text);
				int nByte;
				byte[] buf = new byte[4096];
				long download = 0;
				while ((nByte = is.read(buf, 0, 4096)) > 0) {
					fos.write(buf, 0, nByte);
					download += nByte;
					// For example, 512 of 2048 bytes shows "(25%)".
					showText.run(total > 0 ? text + "(" + (100 * download / total) + "%)" : text);
				}
				fos.close();
				is.close();
				showText.run(text + "(100%)");
				unzipTo(filesDir, new FileInputStream(tempZip), showText);
			} catch (IOException e) {
				e.printStackTrace();
				showText.run(null);
			}
			if (tempZip != null && tempZip.exists()) {
				tempZip.delete();
			}
		}
	}
	/**
	 * Sets the executable bit on each listed path that exists and skips the others. gccVersion
	 * names the libexec/gcc/<prefix>/<version> folder and falls back to "6.1.0" when empty. Paths
	 * that depend on the prefix are added only when a toolchain was found.
	 */
	private static void markExecutables(String gccVersion, CharSequence prefix, File filesDir) {
		ArrayList<String> exefiles = new ArrayList<>();
		if (TextUtils.isEmpty(gccVersion)) gccVersion = "6.1.0";
		exefiles.add("tcc");exefiles.add("indent");exefiles.add("busybox");
		exefiles.add("gcc/bin/make");
		exefiles.add("gcc/bin/m4");
		exefiles.add("gcc/bin/sdl-config");
		exefiles.add("gcc/bin/sdl2-config");
		exefiles.add("gcc/bin/smpeg2-config");
		exefiles.add("gcc/bin/pkg-config");
		exefiles.add("gcc/qt/bin/qmake");
		exefiles.add("gcc/qt/bin/rcc");
		exefiles.add("gcc/qt/bin/moc");
		exefiles.add("gcc/qt/bin/uic");
		exefiles.add("gcc/debugger/debugproxy");
		exefiles.add("gcc/debugger/gdb");
		exefiles.add("gcc/debugger/strip");
		if (!TextUtils.isEmpty(prefix)) {
			exefiles.add("gcc/bin/" + prefix + "-ar");
			exefiles.add("gcc/bin/" + prefix + "-as");
			exefiles.add("gcc/bin/" + prefix + "-g++");
			exefiles.add("gcc/bin/" + prefix + "-gcc");
			exefiles.add("gcc/bin/" + prefix + "-ld");
			exefiles.add("gcc/bin/" + prefix + "-nm");
			exefiles.add("gcc/bin/" + prefix + "-ranlib");
			exefiles.add("gcc/bin/" + prefix + "-strip");
			exefiles.add("gcc/bin/" + prefix + "-gcov-dump");
			exefiles.add("gcc/bin/" + prefix + "-gcov-tool");
			exefiles.add("gcc/libexec/gcc/" + prefix + "/" + gccVersion + "/cc1");
			exefiles.add("gcc/libexec/gcc/" + prefix + "/" + gccVersion + "/cc1plus");
			exefiles.add("gcc/libexec/gcc/" + prefix + "/" + gccVersion + "/collect2");
			exefiles.add("gcc/" + prefix + "/bin/ar");
			exefiles.add("gcc/" + prefix + "/bin/as");
			exefiles.add("gcc/" + prefix + "/bin/g++");
			exefiles.add("gcc/" + prefix + "/bin/gcc");
			exefiles.add("gcc/" + prefix + "/bin/ld");
			exefiles.add("gcc/" + prefix + "/bin/nm");
			exefiles.add("gcc/" + prefix + "/bin/ranlib");
			exefiles.add("gcc/" + prefix + "/bin/strip");
			exefiles.add("gcc/debugger/" + prefix + "-g++");
			exefiles.add("gcc/debugger/" + prefix + "-gcc");
			exefiles.add("gcc/" + prefix + "/bin/cc");
			exefiles.add("gcc/" + prefix + "/bin/cmake");
		}
		for (String exefile : exefiles) {
			File f = new File(filesDir, exefile);
			if (f.exists()) f.setExecutable(true);
		}
	}
	/**
	 * Returns true when it shows the install prompt: when a reinstall is asked for, or when
	 * plugin_version is missing or empty.
	 */
	static boolean installIfNeeded(Activity activity,boolean reinstall) {
		final File filesDir=activity.getFilesDir();
		if (!reinstall && readPluginVersion(filesDir) != null) {
			return false;
		}else{
			InstallDialogFragment.showInstallPrompt(activity);
			return true;
		}
	}
	/**
	 * Uses the same ABI preference as getAbiIndex, but returns the architecture name used in
	 * release paths, falling back to "arm".
	 */
	public static String getSupportedArchName(){
		HashMap<String,String>archName=new HashMap<>();
		archName.put("x86_64","i686");
		archName.put("x86","i686");
		archName.put("arm64-v8a","aarch64");
		archName.put("armeabi-v7a","arm");
		archName.put("armeabi","arm");
		String[] abis;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			abis = Build.SUPPORTED_ABIS;
		} else {
			abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
		}
		String id = "arm";
		for (String arch : abis) {
			if (archName.containsKey(arch)) {
				return archName.get(arch);
			}
		}
		return id;
	}
	private static String getGccPath(Context context) {
		File filesDir = context.getFilesDir();
		int abiIndex=getAbiIndex();
		// The prefix is that of the toolchain found on disk for this device's ABI.
		String prefix = findToolchainPrefix(filesDir, abiIndex);
		return filesDir +"/gcc/bin/"+prefix+"-gcc";
	}
}
