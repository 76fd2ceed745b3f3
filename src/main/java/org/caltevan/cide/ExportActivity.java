/*
 * Collects export settings and builds an installable APK from a template bundled in the app's
 * assets, or copies the built binary directly when bin mode is checked. buildApk reads a binary
 * manifest template and overwrites its placeholder byte runs through patchManifestValue. It then
 * writes a new zip containing the native libraries for the chosen ABI, the patched manifest, the
 * program binary, the template's entries with icons rescaled, and optional resource, terminfo and
 * overlay files, and finally may sign it. ExportTask runs buildApk off the UI thread and shows
 * progress as toasts. On success it puts the output path into the activity's intent, which finish
 * returns to the caller with RESULT_OK.
 */
package org.caltevan.cide;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.c.ide.R;
import org.c.ide.Callbacks.Task;
import org.caltevan.common.SigningConfig;
import org.caltevan.export.ApkSigner;
import org.caltevan.export.SignSetupActivity;
import org.caltevan.util.FileUtil;
import org.caltevan.util.ThemeUtils;

/**
 * Settings come from the intent extras "mode", "flag", "path", "name" and "bin". The sign and
 * install checkboxes are kept in step through onCheckedChanged and onActivityResult, so checking
 * install also checks sign, and install is unchecked when no signing config can be loaded.
 */
public class ExportActivity extends android.support.v7.app.AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Export kind from the "mode" extra; it selects which native libraries and binary layout
     * buildApk writes, and a VR export needs KitKat or later.
     */
    private String mode;
    /**
     * Bit flags from the "flag" extra; buildApk only tests bit 0x8, together with Console mode, to
     * bundle terminfo.
     */
    private int flags;
    /**
     * Base directory that every relative path typed in the form is resolved against, e.g.
     * "icon.png" becomes projectDir + "/icon.png".
     */
    private String projectDir;
    /**
     * Signing settings from SignSetupActivity.loadSigningConfig; null means no config is stored,
     * in which case buildApk skips signing and the sign checkbox is kept unchecked.
     */
    private SigningConfig signConfig;
    /**
     * One adapter created on first use and shared by every path field, so all fields suggest from
     * the same list.
     */
    private FileListAdapter pathAdapter;
    private Toast toast;

    /**
     * Creates the shared adapter lazily from projectDir and the app's files directory, then
     * attaches it; onCreate calls this once for each path field.
     */
    private void attachPathAdapter(AutoCompleteTextView view) {
        if (pathAdapter == null)
            pathAdapter = FileListAdapter.create(projectDir, getFilesDir(), true);
        view.setAdapter(pathAdapter);
    }

    /**
     * Reuses a single Toast, so a rapid stream of progress messages replaces the visible text
     * instead of queueing one toast per message. Text is trimmed, which drops the trailing newline
     * that showProgressMessages appends.
     */
    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message.trim(), Toast.LENGTH_SHORT);
        } else {
            toast.setText(message.trim());
        }
        toast.show();
    }

    /**
     * Depth-first walk that adds only non-directory paths to result. A path that is not a
     * directory, including one that does not exist, is added as it is, and callers then skip it
     * through their canRead check.
     */
    private void collectFiles(ArrayList<String> result, File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                collectFiles(result, f);
            }
        } else {
            result.add(file.toString());
        }
    }

    /**
     * Finds the first occurrence of a placeholder byte run in the manifest buffer and overwrites
     * it in place, leaving the buffer's size unchanged. It returns the placeholder's index, or -1
     * when it is absent or the value is longer than it, in which case nothing is written.
     */
    public int patchManifestValue(ArrayList<Byte> buffer, String find, String value) {
        ArrayList<Byte> find_byte = new ArrayList<>();
        ArrayList<Byte> match_byte = new ArrayList<>();

        // Stays 0 for the numeric case, so only string placeholders get their length byte
        // rewritten.
        byte len = 0;

        // Numeric placeholder: both the search bytes and the replacement are the little-endian
        // bytes of an int, lowest byte first.
        if (find.equals("999999999")) {
            for (int i = 999999999; i > 0; i >>= 8)
                find_byte.add((byte) (i & 0xff));

            // For example, value "258" (0x102) gives bytes 02 01, padded to 02 01 00 00. A value
            // of "0" gives four zero bytes. A value that does not parse leaves match_byte empty,
            // so the placeholder is found but left unchanged.
            try {
                int argInt = Integer.parseInt(value);
                for (int i = argInt; i > 0; i >>= 8)
                    match_byte.add((byte) (i & 0xff));
                while (match_byte.size() < 4)
                    match_byte.add((byte) 0);
            } catch (NumberFormatException ignored) {

            }
        } else {
            // String placeholder: both sides are UTF-16LE bytes, the encoding of a compiled
            // manifest's string pool, and the replacement is written over the start of the
            // placeholder; a value longer than the placeholder is refused below, as its bytes would
            // overwrite the strings that follow.
            byte[] find_bytes = find.getBytes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_16LE : Charset.forName("UTF-16LE"));
            for (byte aByte : find_bytes)
                find_byte.add(aByte);

            byte[] match_bytes = value.getBytes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_16LE : Charset.forName("UTF-16LE"));
            for (byte aByte : match_bytes)
                match_byte.add(aByte);

            // Two zero bytes, a UTF-16 NUL, end the new string inside the old slot; any
            // placeholder bytes left after them stay in the buffer.
            match_byte.add((byte) 0);
            match_byte.add((byte) 0);
            // The length is counted in chars and cast to a byte, then stored two bytes before the
            // string (the low byte of its 16-bit length). For example, "MyApp" writes 5 there,
            // followed by the five letters and 00 00.
            // An empty value gives 0, so that length byte is not touched.
            len = (byte) value.length();
        }
        // The new bytes must fit in the placeholder, a string's NUL in the NUL after it.
        if (match_byte.size() > find_byte.size() + 2) return -1;

        int index = Collections.indexOfSubList(buffer, find_byte);
        // A match at index 0 to 2 is treated like no match, because the length byte at index - 2
        // must lie inside the buffer.
        if (index > 2) {
            // find. string length: word
            if (len > 0) buffer.set(index - 2, len);

            int i = index;
            for (Byte aMatch_byte : match_byte) {
                buffer.set(i, aMatch_byte);
                i++;
            }
        }

        return index;
    }

    /**
     * Runs on ExportTask's background thread and reports each zip entry name through task.run. It
     * returns null on a validation or I/O failure. Otherwise it returns the string held by
     * result, which starts out as the unsigned APK's path and is replaced only by a signer's
     * result.
     * ExportTask.showResult maps null to "failed", an empty string to "sign failed", and any other
     * string to a successful output path.
     */
    public String buildApk(Task task) {
        if (mode.equals("VR") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            runOnUiThread(() -> showToast(getString(R.string.no_support_vr))); return null;
        }
        TextView path = (TextView) findViewById(R.id.export_path);
        String apkPath = path.getText().toString().trim();

        String icon = ((TextView) findViewById(R.id.export_app_icon)).getText().toString().trim();
        String icon_r = ((TextView) findViewById(R.id.export_app_icon_round)).getText().toString().trim();
        String xres = ((TextView) findViewById(R.id.export_app_resource)).getText().toString().trim();

        String libs;
        // An empty output path is flagged on the field itself, on the UI thread, and stops the
        // export before any file is touched.
        if (TextUtils.isEmpty(apkPath)) {
            runOnUiThread(() -> path.setError(getString(R.string.error_if_empty)));
            return null;
        }

        try {
            AssetManager am = getAssets();
            // The manifest template is read whole into a list of bytes so patchManifestValue can
            // search it with Collections.indexOfSubList and overwrite it in place.
            InputStream amf = am.open("AndroidManifest");

            int r;
            byte[] c = new byte[1024];
            ArrayList<Byte> buffers = new ArrayList<>();

            while ((r = amf.read(c)) > 0)
                for (int i = 0; i < r; i++)
                    buffers.add(c[i]);
            amf.close();

            // An empty template skips the whole build, and the method falls through to return
            // null.
            if (buffers.size() > 0) {
                Log.e("ExportAPK-lib", getPackageCodePath());
                Log.e("ExportAPK-lib", getApplicationInfo().nativeLibraryDir);
                String[] abis;
                // The ABI directory is the first device ABI that is also in supportedArch. For
                // example, {"arm64-v8a", "armeabi-v7a"} gives "lib/arm64-v8a".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    abis = Build.SUPPORTED_ABIS;
                else // deprecated
                    abis = new String[] {Build.CPU_ABI, Build.CPU_ABI2};
                String librarySubdir = null;
                String[] supportedArch = {"armeabi-v7a", "arm64-v8a", "x86"};
                for (String abi : abis) {
                    Log.e("ExportAPK-abi", abi);
                    for (String arch : supportedArch)
                        if (arch.equals(abi)) {
                            librarySubdir = "lib/" + abi;
                            break;
                        }
                    if (librarySubdir != null) break;
                }
                // When no device ABI matches, os.arch is mapped instead: "armv8l" becomes
                // lib/armeabi-v7a, "aarch64" becomes lib/arm64-v8a, and an unknown value is used
                // as the directory name as it is.
                if (librarySubdir == null) {
                    String arch = System.getProperty("os.arch");
                    if (arch.startsWith("arm"))
                        librarySubdir = "lib/armeabi-v7a";
                    else if (arch.equals("x86_64") || arch.equals("i686"))
                        librarySubdir = "lib/x86";
                    else if (arch.equals("aarch64"))
                        librarySubdir = "lib/arm64-v8a";
                    else
                        librarySubdir = "lib/" + arch;

                    Log.e("ExportAPK-lib", librarySubdir + " from " + arch);
                }

                // A relative output path is resolved against projectDir, e.g. "out/app.apk"
                // becomes projectDir/out/app.apk.
                if (!apkPath.startsWith(File.separator))
                    apkPath = projectDir + File.separator + apkPath;

                File apk = new File(apkPath);
                // An existing directory at the output path is replaced by a file only if it can be
                // deleted. An existing file must be writable or the export returns null.
                if (apk.exists()) {
                    if (apk.isDirectory() && apk.delete()) {
                        if (!apk.createNewFile()) {
                            return null; // can't create the file
                        }
                    } else if (!apk.canWrite()) {
                        return null; // can't write file
                    }
                } else {
                    // A missing output file is created after its parent directories; a failed
                    // createNewFile aborts with null.
                    if ((apk.getParentFile().exists() || apk.getParentFile().mkdirs()) && !apk.createNewFile()) {
                        return null; // can't create the file
                    }
                }

                String packageName = ((TextView) findViewById(R.id.export_package_name)).getText().toString().trim().toLowerCase();
                String nameString = ((TextView) findViewById(R.id.export_app_name)).getText().toString().trim();
                String versionCode = ((TextView) findViewById(R.id.export_version)).getText().toString().trim();
                String versionString = ((TextView) findViewById(R.id.version_string)).getText().toString().trim();

                Bitmap bmpIcon = null, bmpIconRound = null;
                if (!TextUtils.isEmpty(icon)) {
                    if (!icon.startsWith(File.separator))
                        icon = projectDir + File.separator + icon;
                    bmpIcon = BitmapFactory.decodeFile(icon);
                }
                if (!TextUtils.isEmpty(icon_r)) {
                    if (!icon_r.startsWith(File.separator))
                        icon_r = projectDir + File.separator + icon_r;
                    bmpIconRound = BitmapFactory.decodeFile(icon_r);
                }

                // The manifest mode value gets a suffix when a visible option box is checked, e.g.
                // "SDL2" becomes "SDL2_no_back" and "Console" becomes "Console_". Both checks are
                // made in turn, so the later one wins if both apply.
                String modeString = mode;
                View cb;
                cb = findViewById(R.id.sdl2_back_mode);
                if (cb.getVisibility() == View.VISIBLE && ((CheckBox) cb).isChecked())
                    modeString = mode + "_no_back";
                cb = findViewById(R.id.console_just_finish);
                if (cb.getVisibility() == View.VISIBLE && ((CheckBox) cb).isChecked())
                    modeString = mode + "_";

                // Each call patches one placeholder in the same buffer; one left unpatched fails
                // the export, and the returned indexes are otherwise used only for the log below.
                int indexPackage = patchManifestValue(buffers, "org.c.export.AAAAAAAAAAAAAAAAAAA", packageName);
                int indexName = patchManifestValue(buffers, "APP_NAME_AAAAAAAAAAAAAAAAAAAAAAA", nameString);
                int indexVersion = patchManifestValue(buffers, "999999999", versionCode);
                int indexMode = patchManifestValue(buffers, "export_mode_AAAAAAAAAAAAAAAAAAAA", modeString);
                int indexVersionString = patchManifestValue(buffers, "0.00000000000000-all", versionString);
                if (indexPackage < 0 || indexName < 0 || indexVersion < 0 || indexMode < 0 || indexVersionString < 0)
                    return null;

                Log.v("ExportAPK-lib", "AndroidManifest.xml ok: \n" +
                        "index_package: " + indexPackage + " : " + buffers.get(indexPackage - 2) + "\n" +
                        "index_name: " + indexName + " : " + buffers.get(indexName - 2) + "\n" +
                        "index__mode: " + indexMode + " : " + buffers.get(indexMode - 2) + "\n" +
                        "index_version: " + indexVersion + "\n" +
                        "index_version_text: " + indexVersionString + " : " + buffers.get(indexVersionString - 2));

                // Unboxes the patched list into the byte array that becomes the zip's
                // AndroidManifest.xml entry.
                byte[] manifestData = new byte[buffers.size()];
                int manifestIndex = 0;
                for (Byte buffer : buffers) {
                    manifestData[manifestIndex] = buffer;
                    manifestIndex++;
                }

                // Entries are written in a fixed order: libraries, manifest, binary, template
                // entries, then extras. ZipOutputStream refuses a second entry with the same name,
                // so whichever entry is written first owns that path.
                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
                zip.setLevel(Deflater.BEST_COMPRESSION); // highest compression level
                ZipEntry entry;
                // Each mode maps to a ';'-separated list of library files copied from this app's
                // own nativeLibraryDir. An empty list splits to a single empty name, which the
                // loop skips.
                switch (mode) {
                    case "Console":
                        libs = "libtermux.so";
                        break;
                    case "SDL":
                        libs = "";
                        break;
                    case "SDL2":
                        libs = "libsdl2util.so";
                        break;
                    case "Native":
                        libs = "libsdl2util.so";
                        break;
                    case "VR":
                        libs = "libsdk.so;libgvr.so;libgvr_audio.so";
                        break;
                    default:
                        libs = "";
                        break;
                }
                for (String so : libs.split(";")) {
                    if (so.length() == 0) continue;
                    task.run("so: " + librarySubdir + File.separator + so);
                    entry = new ZipEntry(librarySubdir + File.separator + so);
                    zip.putNextEntry(entry);
                    FileInputStream r_copy = new FileInputStream(new File(getApplicationInfo().nativeLibraryDir, so));
                    FileUtil.copyStream(r_copy, zip);
                    r_copy.close();
                }

                entry = new ZipEntry("AndroidManifest.xml");
                zip.putNextEntry(entry);
                zip.write(manifestData);
                zip.closeEntry();

                FileInputStream fis;
                // The built program comes from the "bin" extra. If that file is absent, no
                // executable entry is written and the build continues.
                File bin = new File(getIntent().getStringExtra("bin"));

                if (bin.exists()) {
                    // Console exports store the binary as an asset, along with every .ttf file at
                    // the root of this app's assets. Every other mode stores it as
                    // lib/<abi>/libapplication.so.
                    if (mode.equals("Console")) {
                        // Copy the executable binary
                        fis = new FileInputStream(bin);
                        zip.putNextEntry(new ZipEntry("assets/executable"));
                        task.run("assets/executable");
                        FileUtil.copyStream(fis, zip);
                        fis.close();
                        zip.closeEntry();
                        // Copy fonts
                        for (String fontName : am.list("")) {
                            if (!fontName.endsWith(".ttf"))
                                continue;
                            zip.putNextEntry(new ZipEntry("assets/" + fontName));
                            InputStream font = am.open(fontName);
                            FileUtil.copyStream(font, zip);
                            font.close();
                            zip.closeEntry();
                        }
                    } else {
                        // Copy the executable binary
                        fis = new FileInputStream(bin);
                        zip.putNextEntry(new ZipEntry(librarySubdir + File.separator + "libapplication.so"));
                        task.run(librarySubdir + File.separator + "libapplication.so");
                        FileUtil.copyStream(fis, zip);
                        fis.close();
                        zip.closeEntry();
                    }
                }

                // Copies every non-directory entry of the bundled template APK under the same name
                // and timestamp.
                ZipInputStream apkInput = new ZipInputStream(am.open("export-out-release.apk"));
                while ((entry = apkInput.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        apkInput.closeEntry();
                        continue;
                    }
                    String name = entry.getName();

                    task.run(name);
                    ZipEntry outputEntry = new ZipEntry(name);
                    outputEntry.setTime(entry.getTime());
                    zip.putNextEntry(outputEntry);

                    // A template launcher icon under res/mipmap* is replaced by the chosen bitmap
                    // scaled for that density; all other entries are copied byte for byte.
                    if ((bmpIcon != null) && name.startsWith("res/mipmap") && name.endsWith("/icon.png"))
                        writeScaledIcon(bmpIcon, zip, name);
                    else if ((bmpIconRound != null) && name.startsWith("res/mipmap") && name.endsWith("/icon_round.png"))
                        writeScaledIcon(bmpIconRound, zip, name);
                    else
                        FileUtil.copyStream(apkInput, zip);

                    apkInput.closeEntry();
                    zip.closeEntry();
                }
                apkInput.close();

                // A resources directory is packed as one nested zip entry, assets/resources.zip,
                // and is silently skipped if the path is not a directory.
                if (!TextUtils.isEmpty(xres)) {
                    if (!xres.startsWith(File.separator))
                        xres = projectDir + File.separator + xres;
                    File xresDir = new File(xres);
                    if (xresDir.isDirectory())
                        addDirectoryToZip(zip, xresDir, "assets/resources.zip", task);
                }

                if ((flags & 0x8) == 0x8 && "Console".equals(mode)) { // console and need terminfo
                    File terminfo = new File(getFilesDir(), "gcc/terminfo");
                    if (terminfo.exists()) {
                        // add TERMINFO to the apk.
                        addDirectoryToZip(zip, terminfo, "assets/terminfo.zip", task);
                    }
                }

                TextView overlayResource = (TextView) findViewById(R.id.overlay_resource);
                String overlayResourcePath = overlayResource.getText().toString();
                if (!TextUtils.isEmpty(overlayResourcePath)) {
                    if (!overlayResourcePath.startsWith(File.separator))
                        overlayResourcePath = projectDir + File.separator + overlayResourcePath;
                    File dir = new File(overlayResourcePath);
                    if (dir.isDirectory()) {
                        // Overlay files keep their path relative to the overlay directory, with
                        // "libs/" renamed to "lib/". For example, overlay/libs/arm64-v8a/libfoo.so
                        // becomes lib/arm64-v8a/libfoo.so.
                        for (File overlayEntry : new File[]{new File(dir, "assets"), new File(dir, "libs")}) {
                            ArrayList<String> files = new ArrayList<>();
                            collectFiles(files, overlayEntry);
                            for (String pathFile : files) {
                                File file = new File(pathFile);

                                if (!file.canRead())
                                    continue;
                                // Strips the overlay directory and its separator, leaving a path
                                // that starts with "assets/" or "libs/".
                                String nameFile = pathFile.substring(dir.toString().length() + 1);
                                if (nameFile.startsWith("libs/"))
                                    nameFile = "lib/" + nameFile.substring("libs/".length());

                                // putNextEntry throws ZipException for a name already written, so
                                // an overlay file is ignored whenever that path was already added
                                // earlier.
                                try {
                                    zip.putNextEntry(new ZipEntry(nameFile));
                                    task.run(nameFile);
                                    FileUtil.copyStream(new FileInputStream(file), zip);
                                    zip.closeEntry();
                                } catch (ZipException ignored) {
                                    // ignore duplicates
                                }
                            }
                        }
                    }
                }
                // The zip must be closed before signing, because ApkSigner works on the finished
                // file at apkPath.
                zip.close();

                String result = apkPath;
                if (signConfig != null && ((CheckBox) findViewById(R.id.sign_apk)).isChecked()) {
                    ApkSigner apkSigner = new ApkSigner(apkPath);

                    // Which signer call runs depends only on the config's testMode field. The
                    // keystore call needs all four of its string fields to be non-null, otherwise
                    // result stays the unsigned path.
                    if (signConfig.testMode) {
                        if (signConfig.mode != null)
                            result = apkSigner.signWithMode(signConfig.mode);
                    } else if (signConfig.keyStorePath != null
                            && signConfig.keyStorePassword != null
                            && signConfig.alias != null
                            && signConfig.aliasPassword != null) {
                        result = apkSigner.signWithKeystore(
                                signConfig.keyStorePath,
                                signConfig.keyStorePassword,
                                signConfig.alias,
                                signConfig.aliasPassword,
                                signConfig.algorithm
                        );
                    }
                }

                // The signer's result is passed back as it is; ExportTask.showResult treats an
                // empty string as a signing failure.
                return result;
            }
        } catch (IOException e) {
            // Any I/O failure during the build is logged and ends in a null result.
            Log.e("ExportAPK", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Writes a PNG of the bitmap into the currently open zip entry; the caller opens and closes
     * the entry.
     */
    public void writeScaledIcon(Bitmap icon, ZipOutputStream zipOutputStream, String entryName)
    {
        int width = icon.getWidth();
        int height = icon.getHeight();
        // The longer side is scaled to the density's target size and the other side keeps the
        // ratio, using integer division. For example, 512x256 in a "-xhdpi" entry becomes 96x48.
        // An entry name with none of these qualifiers keeps the bitmap's own size.
        int max = Math.max(width, height);

        // Scale the icon and write it into the zip stream.
        if (entryName.contains("-hdpi")) {
            width = width * 72 / max;
            height = height * 72 / max;
        } else if (entryName.contains("-mdpi")) {
            width = width * 48 / max;
            height = height * 48 / max;
        } else if (entryName.contains("-xhdpi")) {
            width = width * 96 / max;
            height = height * 96 / max;
        } else if (entryName.contains("-xxhdpi")) {
            width = width * 144 / max;
            height = height * 144 / max;
        } else if (entryName.contains("-xxxhdpi")) {
            width = width * 192 / max;
            height = height * 192 / max;
        }

        // Scaling is done without filtering before the result is compressed as PNG.
        icon = Bitmap.createScaledBitmap(icon, width, height, false);
        icon.compress(Bitmap.CompressFormat.PNG, 100, zipOutputStream);
    }

    /**
     * Packs every readable file under xresDir into a zip that is written as the content of a
     * single outer entry named entryName.
     */
    public void addDirectoryToZip(ZipOutputStream zipOutputStream, File xresDir, String entryName, Task task) throws IOException {
        ArrayList<String> files = new ArrayList<>();
        collectFiles(files, xresDir);

        ZipEntry entry = new ZipEntry(entryName);
        zipOutputStream.putNextEntry(entry);
        task.run(entryName);

        // The inner stream writes straight into the outer entry, so the nested archive's bytes
        // become the content of entryName.
        ZipOutputStream resourcesZipStream = new ZipOutputStream(zipOutputStream);
        resourcesZipStream.setLevel(Deflater.BEST_COMPRESSION); // highest compression level

        for (String pathFile : files) {
            File file = new File(pathFile);

            if (!file.canRead())
                continue;
            // Inner names are relative to the directory's parent, so they keep the directory's own
            // name. For example, /p/resources/img/a.png becomes resources/img/a.png.
            String nameFile = pathFile.substring(xresDir.getParent().length() + 1);

            // A repeated inner name raises ZipException and is skipped, keeping the first file.
            try {
                entry = new ZipEntry(nameFile);
                task.run(nameFile);
                resourcesZipStream.putNextEntry(entry);
                FileUtil.copyStream(new FileInputStream(file), resourcesZipStream);
                resourcesZipStream.closeEntry();
            } catch (ZipException ignored) {
                // ignore duplicates
            }
        }
        // Ends the nested archive with its central directory, leaving the APK stream open.
        resourcesZipStream.finish();

        // Closes only the outer entry; the APK stream stays open for the entries that follow.
        zipOutputStream.closeEntry();
    }

    /**
     * Always reports RESULT_OK with the activity's own intent, so any "new_file" and "install"
     * extras set by ExportTask reach the caller. A cancelled export returns the same result
     * without them.
     */
    public void finish() {
        setResult(Activity.RESULT_OK, getIntent());
        super.finish();
    }

    /**
     * Request 101 comes from checking sign_apk or the sign_setup menu item, and 102 from checking
     * install_apk. Any other code is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After setup for signing: with no config stored, sign_apk is unchecked and execution
        // falls through to uncheck install_apk as well.
        if (requestCode == 101) {
            signConfig = SignSetupActivity.loadSigningConfig(this);
            if (signConfig != null)
                return;
            ((CheckBox) findViewById(R.id.sign_apk)).setChecked(false);
        } else if (requestCode == 102) {
            // After setup for install: a stored config checks sign_apk too; otherwise install_apk
            // is unchecked below.
            signConfig = SignSetupActivity.loadSigningConfig(this);
            if (signConfig != null) {
                ((CheckBox) findViewById(R.id.sign_apk)).setChecked(true);
                return;
            }
        } else {
            return;
        }
        ((CheckBox) findViewById(R.id.install_apk)).setChecked(false);
    }

    /**
     * Handles export_bin_mode, sign_apk and install_apk. setChecked calls made here fire this
     * listener again for the other box.
     */
    public void onCheckedChanged(CompoundButton cb, boolean ischeck) {
        int id = cb.getId();
        // Bin mode hides the APK-only options and switches the default output name between tmp.out
        // and tmp.apk.
        if (id == R.id.export_bin_mode) {
            findViewById(R.id.no_bin_layout)
                    .setVisibility(ischeck ? View.GONE : View.VISIBLE);
            findViewById(R.id.no_bin_layout2)
                    .setVisibility(ischeck ? View.GONE : View.VISIBLE);
            findViewById(R.id.sdl2_back_mode)
                    .setVisibility(ischeck ? View.GONE : View.VISIBLE);

            AutoCompleteTextView exportPath = (AutoCompleteTextView) findViewById(R.id.export_path);
            String text = String.format("%s/tmp.%s", projectDir, ischeck ? "out" : "apk");
            // setText with false, available from API 17, sets the path without opening the
            // suggestion dropdown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                exportPath.setText(text, false);
            } else {
                exportPath.setText(text);
            }

        } else {
            // Checking sign or install reloads the config. If none is stored, setup is started
            // with code 102 for install and 101 for sign, and onActivityResult settles both boxes.
            if (ischeck) {
                signConfig = SignSetupActivity.loadSigningConfig(this);
                if (signConfig == null) {
                    if (id == R.id.install_apk) {
                        Intent intent = new Intent(this, SignSetupActivity.class);
                        startActivityForResult(intent, 102);
                    } else {
                        Intent intent = new Intent(this, SignSetupActivity.class);
                        startActivityForResult(intent, 101);
                    }
                } else {
                    if (id == R.id.install_apk) {
                        ((CheckBox) findViewById(R.id.sign_apk)).setChecked(true);
                    }
                }
            } else {
                // Unchecking sign also unchecks install, so install is never left checked without
                // sign.
                if (id == R.id.sign_apk) {
                    ((CheckBox) findViewById(R.id.install_apk)).setChecked(false);
                }
            }
        }
    }

    /**
     * Reads the launch extras, derives a default package name, applies the theme before inflating
     * the layout, and pre-fills the form from files found in projectDir.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra("mode");
        flags = getIntent().getIntExtra("flag", 0);
        projectDir = getIntent().getStringExtra("path");
        String appName = getIntent().getStringExtra("name");

        // For example, mode "SDL2" with name "My Game" gives "com.sdl2.my_game", and a name
        // starting with a space gives "com.sdl2._game", which then becomes "com.sdl2_game".
        String packageName = String.format("com.%s.%s", mode, appName);
        packageName = packageName.trim().toLowerCase().replace(' ', '_');
        packageName = packageName.replace("._", "_");

        // With no mode there is nothing to export, so the activity closes at once with RESULT_OK.
        if (TextUtils.isEmpty(mode)) {
            finish();
            return;
        }

        // Theme preference "0", "1" or "2" selects the theme; any other value leaves the
        // activity's default. The call must come before setContentView to take effect.
        switch (PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0")) {
            case "0":
                ThemeUtils.applyDefaultTheme(this);
                break;
            case "1":
                setTheme(R.style.Theme_AppCompat);
                ThemeUtils.applySelectedTheme(this);
                break;
            case "2":
                setTheme(R.style.AppTheme_BAD);
                ThemeUtils.applySelectedTheme(this);
                break;
        }
        setContentView(R.layout.export_main);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mode);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((CheckBox) findViewById(R.id.export_bin_mode)).setOnCheckedChangeListener(this);

        CheckBox checkBox = (CheckBox) findViewById(R.id.sign_apk);
        signConfig = SignSetupActivity.loadSigningConfig(this);
        // Unchecked before the listener is attached, so this change does not start the signing
        // setup flow.
        if (signConfig == null) {
            checkBox.setChecked(false);
        }
        checkBox.setOnCheckedChangeListener(this);

        checkBox = (CheckBox) findViewById(R.id.install_apk);
        checkBox.setOnCheckedChangeListener(this);

        // Only the option box for the current mode is made visible; buildApk reads a box only
        // while it is visible.
        if ("SDL2".equals(mode)) {
            checkBox = (CheckBox) findViewById(R.id.sdl2_back_mode);
            checkBox.setVisibility(View.VISIBLE);
            boolean handleBackPressed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("handleBackPressed", false);
            if (handleBackPressed) {
                checkBox.setChecked(true);
            }
        } else if ("Console".equals(mode)) {
            checkBox = (CheckBox) findViewById(R.id.console_just_finish);
            checkBox.setVisibility(View.VISIBLE);
            boolean justFinishConsole = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("justFinishConsole", false);
            if (justFinishConsole) {
                checkBox.setChecked(true);
            }
        }

        AutoCompleteTextView overlayResource = (AutoCompleteTextView) findViewById(R.id.overlay_resource);
        AutoCompleteTextView xres = (AutoCompleteTextView) findViewById(R.id.export_app_resource);
        AutoCompleteTextView icon = (AutoCompleteTextView) findViewById(R.id.export_app_icon);
        AutoCompleteTextView icon_r = (AutoCompleteTextView) findViewById(R.id.export_app_icon_round);
        AutoCompleteTextView path = (AutoCompleteTextView) findViewById(R.id.export_path);
        TextView appPackage = ((TextView) findViewById(R.id.export_package_name));
        TextView appNameTextView = (TextView) findViewById(R.id.export_app_name);

        if (!TextUtils.isEmpty(appName)) {
            appNameTextView.setText(appName);
        }

        // Default output is tmp.apk in projectDir; buildApk resolves it as it stands since it is
        // already absolute when projectDir is.
        String apkPath = String.format("%s/tmp.apk", projectDir);
        appPackage.setText(packageName.trim().toLowerCase());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            path.setText(apkPath, false);
        } else {
            path.setText(apkPath);
        }

        // Conventional project entries are filled in by their short names, which buildApk later
        // resolves against projectDir.
        if (!TextUtils.isEmpty(projectDir)) {
            File folderRes = new File(projectDir, "resources");
            if (folderRes.isDirectory()) {
                xres.setTextKeepState(folderRes.getName());
            }
            File folderApkOverlay = new File(projectDir, "apkoverlay");
            if (folderApkOverlay.isDirectory()) {
                overlayResource.setTextKeepState(folderApkOverlay.getName());
            }
            File nicon = new File(projectDir, "icon.png");
            if (nicon.exists()) {
                icon.setTextKeepState(nicon.getName());
            }
            File nicon_round = new File(projectDir, "icon_round.png");
            if (nicon_round.exists()) {
                icon_r.setTextKeepState(nicon_round.getName());
            }
        }

        // All five fields share one suggestion adapter.
        attachPathAdapter(xres);
        attachPathAdapter(icon);
        attachPathAdapter(icon_r);
        attachPathAdapter(overlayResource);
        attachPathAdapter(path);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.export_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Export either copies the raw binary or starts ExportTask; sign_setup opens setup with code
     * 101; home closes the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.export_apk:
                View binMode = findViewById(R.id.export_bin_mode);

                // In bin mode the "bin" extra is copied to the typed path with the system cp
                // command, after any existing file there is deleted. Nothing happens if that
                // delete fails or the parent directory cannot be made.
                if (binMode instanceof Checkable && ((Checkable) binMode).isChecked()) {
                    TextView path = (TextView) findViewById(R.id.export_path);
                    File exportBin = new File(path.getText().toString());
                    if (!exportBin.exists() || exportBin.delete()) {
                        if (exportBin.getParentFile().isDirectory() || exportBin.getParentFile().mkdirs()) {
                            File bin = new File(getIntent().getStringExtra("bin"));
                            if (bin.exists()) {
                                String[] cmdRun = new String[]{"/system/bin/cp", bin.toString(), exportBin.toString()};
                                try {
                                    Process process = Runtime.getRuntime().exec(cmdRun);
                                    int r = process.waitFor();

                                    // An exit code of 0 from cp counts as done; any other code
                                    // counts as failed.
                                    showToast(r == 0 ? getString(R.string.done) : getString(R.string.failed));
                                } catch (IOException | InterruptedException e) {
                                    showToast(e.getLocalizedMessage());
                                }
                            }
                        }

                    }
                } else {
                    // The APK path runs on a background task so the UI thread is not blocked while
                    // the archive is written.
                    Snackbar.make(findViewById(android.R.id.content), R.string.wait_for_process, Snackbar.LENGTH_SHORT).show();
                    new ExportTask(this).execute();
                }
                break;
            case R.id.sign_setup:
                Intent intent = new Intent(this, SignSetupActivity.class);
                startActivityForResult(intent, 101);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Increment the version code and derive the version string from it
    public void plus_version(View view) {
        TextView vcode = (TextView) findViewById(R.id.export_version);
        TextView vstring = (TextView) findViewById(R.id.version_string);
        try {
            // For example, version code "7" becomes 8 and the version string "8.0"; "12" becomes
            // 13 and "1.3"; "105" becomes 106 and "1.06". A non-numeric code leaves both fields
            // unchanged.
            int ivcode = Integer.parseInt(vcode.getText().toString().trim()) + 1;

            StringBuilder svcode = new StringBuilder(String.valueOf(ivcode));
            vcode.setText(svcode.toString());

            while (svcode.length() < 2) svcode.append("0");
            // The first digit goes before the point and the rest after it, with a "0" appended
            // first when the code has a single digit.
            vstring.setText(String.format("%c.%s", svcode.charAt(0), svcode.substring(1)));
        } catch (NumberFormatException ignored) {

        }
    }

    /**
     * Holds the activity only weakly, so a running export does not keep a closed activity in
     * memory. Every callback checks the activity is still alive before using it.
     */
    public static class ExportTask extends AsyncTask {
        private final WeakReference<ExportActivity> activityRef;

        ExportTask(ExportActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns null once the activity has been collected, is finishing, or, from API 17, is
         * destroyed.
         */
        private ExportActivity getActivity() {
            ExportActivity activity = activityRef.get();

            if (activity == null) {
                return null;
            }

            if (activity.isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return null;
            }

            return activity;
        }

        /**
         * Runs buildApk on the background thread and forwards each progress string through
         * publishProgress, which delivers it to onProgressUpdate on the UI thread.
         */
        protected String runBuild(Object... strings) {
            final ExportActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            return activity.buildApk(new Task() {
                @Override
                public void run(String progress) {
                    publishProgress(new String[]{progress});
                }
            });
        }

        /**
         * A non-empty result is taken as the output path: it is stored as "new_file", also stored
         * as "install" when install is checked and the path ends in ".apk", and the activity then
         * finishes to return it.
         */
        protected void showResult(String result) {
            ExportActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Default message for a null result; an empty result switches it to the signing
            // failure message.
            int idError = R.string.failed;
            if (result != null) {
                if (result.length() == 0) {
                    idError = R.string.sign_failed;
                } else {
                    activity.showToast(activity.getString(R.string.done));
                    activity.getIntent().putExtra("new_file", result);
                    if (((CheckBox) activity.findViewById(R.id.install_apk)).isChecked()) {
                        if (result.endsWith(".apk"))
                            activity.getIntent().putExtra("install", result);
                    }
                    activity.finish();
                    return;
                }
            }
            activity.showToast(activity.getString(idError));
        }

        /**
         * Joins all messages of one update, one per line, into a single toast.
         */
        protected void showProgressMessages(String... messages) {
            final ExportActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            for (String message : messages) {
                sb.append(message);
                sb.append("\n");
            }
            activity.showToast(sb.toString());
        }

        /**
         * Runs on the background thread; the activity lookup happens inside runBuild.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return runBuild(objects);
        }

        /**
         * Runs on the UI thread with the string returned by runBuild.
         */
        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        /**
         * Receives the String arrays passed to publishProgress in runBuild.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgressMessages((String[]) values);
        }
    }
}
