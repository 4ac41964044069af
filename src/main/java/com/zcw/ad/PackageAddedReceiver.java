package com.zcw.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** When an app is installed, reports the ad whose downloaded APK it came from (ReportTask, action 3). */
public final class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String addedPackage = intent.getData().getSchemeSpecificPart();
        for (Object value : context.getSharedPreferences(AdConfig.apkPrefsName, 0).getAll().values()) {
            // id@desc@adPackageName@kind@fileName@channel@position@style@archivePackageName
            String[] parts = String.valueOf(value).split("@");
            if (parts[parts.length - 1].equals(addedPackage)) {
                AdInfo adInfo = new AdInfo();
                adInfo.id = Integer.parseInt(parts[0]);
                adInfo.desc = parts[1];
                adInfo.packageName = parts[2];
                adInfo.kind = Integer.parseInt(parts[3]);
                adInfo.channel = Integer.parseInt(parts[5]);
                adInfo.position = Integer.parseInt(parts[6]);
                adInfo.style = Integer.parseInt(parts[7]);
                new Thread(new ReportTask(context, adInfo)).start();
            }
        }
    }
}
