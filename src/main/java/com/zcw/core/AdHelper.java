/*
 * Removes, in one commit, every APK record whose ad package name matches; several records for one
 * package all go.
 */
package com.zcw.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zcw.ad.AdConfig;

import java.util.Map;

/** Acts on the ad server's answers. */
public final class AdHelper {
    /** The server accepted the install report: drops the APK record of the ad with that package name. */
    public static void handleAdSuccess(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences(AdConfig.apkPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String[] parts = String.valueOf(entry.getValue()).split("@");
            // the ad's package name is the seventh field from the end: the desc before it may hold '@'
            if (parts[parts.length - 7].equals(packageName)) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }
}
