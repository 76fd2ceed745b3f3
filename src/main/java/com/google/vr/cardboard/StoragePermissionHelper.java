package com.google.vr.cardboard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class StoragePermissionHelper {
  private static final String TAG = "t";
  
  public void requestStoragePermission(Context context) {
    // Runtime permission requests exist only from API 23, and a result of 0 means the permission
    // is already granted.
    if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0)
      return; 
    Activity activity = ContextUtils.getActivity(context);
    if (activity == null) {
      Log.w(TAG, "An Activity Context is required, aborting storage permission request.");
      return;
    } 
    // Permission results arrive in the Activity's callback with request code 239.
    activity.requestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 239);
  }
}
