/*
 * Requests runtime read access to external storage from the Activity behind a given Context,
 * skipping the request when it is unneeded or no Activity can be found.
 */
package com.google.vr.cardboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class StoragePermissionHelper {
  private static final String TAG = "StoragePermissionHelper";
  
  public void requestStoragePermission(Context context) {
    // Runtime permission requests exist only from API 23 (M), and PERMISSION_GRANTED means the
    // permission is already granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      return; 
    Activity activity = ContextUtils.getActivity(context);
    if (activity == null) {
      Log.w(TAG, "An Activity Context is required, aborting storage permission request.");
      return;
    } 
    // The request is asynchronous: the user's answer arrives later in the Activity's
    // onRequestPermissionsResult, tagged with request code 239.
    activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 239);
  }
}
