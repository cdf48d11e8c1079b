/*
 * Reports the installed package's version name and version code through the PackageManager of
 * ShapeJam.instance, falling back to fixed defaults if the package lookup fails. It also guesses
 * whether the app runs in an emulator from the build product name.
 */
package com.gardatra.shapejam;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class AppConfig {
    public static String getAppVersion() {
        ShapeJam sj = ShapeJam.instance;
        String versionName = "0.0";
        try {
            versionName = sj.getPackageManager().getPackageInfo(sj.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static String getAppBuild() {
        ShapeJam sj = ShapeJam.instance;
        String packageName = sj.getPackageName();
        // The version code is returned as text, and "-1" is returned only if the package lookup
        // throws.
        String versionCode = "-1";
        try {
            int versionInt = sj.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            versionCode = String.valueOf(versionInt);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static boolean isSimulator() {
        Log.d("sj", Build.PRODUCT);
        return Build.PRODUCT.contains("sdk");
    }
}
