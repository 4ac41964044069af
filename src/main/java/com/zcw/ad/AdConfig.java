/*
 * Holds the two SharedPreferences file names, set when the class loads and left reassignable.
 */
package com.zcw.ad;

/** Names of the SharedPreferences the library keeps. */
public final class AdConfig {
    public static String apkPrefsName;
    public static String settingsPrefsName;

    static {
        apkPrefsName = "apkRecords";
        settingsPrefsName = "adSettings";
    }
}
