/*
 * Reads this app's own version from PackageManager.
 */
package com.drarozo.app.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Version {

    /**
     * @return {versionName, versionCode}
     */
    public static String[] getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode becomes a String so both values fit in one array: index 0 holds the name
            // and index 1 the code.
            return new String[]{info.versionName, String.valueOf(info.versionCode)};
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the running app's own package is not expected to fail, so the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
