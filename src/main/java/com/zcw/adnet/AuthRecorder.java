/*
 * Writes one string synchronously with commit(), replacing any existing value under the key; the
 * success flag is ignored.
 */
package com.zcw.adnet;

import android.content.Context;

/** Stores a key/value record in the named SharedPreferences. */
public final class AuthRecorder {
    public static void record(Context context, String prefsName, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
