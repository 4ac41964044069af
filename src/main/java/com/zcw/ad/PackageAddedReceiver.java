/*
 * Scans every stored APK record and matches the installed package against the record's last field,
 * the package name read from the archive. Each match is parsed back into an AdInfo, the id from
 * the front and the rest counted from the end. Each one is then reported on its own new thread, so
 * one install can yield several reports.
 */
package com.zcw.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Arrays;

/** When an app is installed, reports the ad whose downloaded APK it came from (ReportTask, action 3). */
public final class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String addedPackage = intent.getData().getSchemeSpecificPart();
        for (Object value : context.getSharedPreferences(AdConfig.apkPrefsName, Context.MODE_PRIVATE).getAll().values()) {
            // id@desc@adPackageName@kind@fileName@channel@position@style@archivePackageName;
            // desc may hold '@', so the fields after it are counted from the end
            String[] parts = String.valueOf(value).split("@");
            int n = parts.length;
            if (parts[n - 1].equals(addedPackage)) {
                AdInfo adInfo = new AdInfo();
                adInfo.id = Integer.parseInt(parts[0]);
                adInfo.desc = TextUtils.join("@", Arrays.copyOfRange(parts, 1, n - 7));
                adInfo.packageName = parts[n - 7];
                adInfo.kind = Integer.parseInt(parts[n - 6]);
                adInfo.channel = Integer.parseInt(parts[n - 4]);
                adInfo.position = Integer.parseInt(parts[n - 3]);
                adInfo.style = Integer.parseInt(parts[n - 2]);
                new Thread(new ReportTask(context, adInfo)).start();
            }
        }
    }
}
