/*
 * Static checks on Android packages: whether an installed package carries a system flag, and
 * whether a name falls under the com.google. prefix.
 */
package com.google.vr.cardboard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageChecks {

  public static boolean isSystemPackage(Context context, String packageName) {
    boolean isSystemPackage = false;

    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
      // Null info counts as no flags, so the check below yields false.
      int flags = (appInfo != null) ? appInfo.flags : 0;

      if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0
          || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
        isSystemPackage = true;
      }
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {}

    return isSystemPackage;
  }

  public static boolean isGooglePackage(String packageName) {
    return packageName != null && packageName.startsWith("com.google.");
  }

}
