/*
 * Follows one APK ad download through the DLManager callbacks and keeps the persisted in-progress
 * list, the progress notification and server reports in step with it. onPrepare sends report code
 * 102. onStart adds the ad to ApkManager's saved list, sets up the notification and records the
 * file size. onProgress then redraws the notification against that size. onFinish removes the ad
 * from the list, opens the install prompt, stores an install record in the APK preferences, sends
 * report code 2 and may add a home screen shortcut. onError only clears the notification.
 */
package com.zcw.adnet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

import com.zcw.core.ApiConfig;
import com.zcw.ad.AdConfig;
import com.zcw.ad.AdInfo;
import com.zcw.event.EventClickBoardcast;

import java.io.File;
import java.util.List;

/** DLManager listener that handles download progress, completion, and install for APK ads. */
final class ApkDownloadListener extends SimpleDListener {
    final ApkManager owner;
    private final Context context;
    private final AdInfo adInfo;
    private final Notification.Builder builder;
    /**
     * A one-element array written by onStart with the file size and read by onProgress as the
     * progress bar's maximum. onStart must run before onProgress, or the maximum stays 0.
     */
    private final int[] progressHolder;
    private final NotificationManager notifyManager;
    /**
     * Used directly as the notification id, so every callback of this download updates or cancels
     * the same notification.
     */
    private final int notifyId;
    private final String fileName;

    ApkDownloadListener(ApkManager owner, Context context, AdInfo adInfo,
            Notification.Builder builder, int[] progressHolder,
            NotificationManager notifyManager, int notifyId, String fileName) {
        this.owner = owner;
        this.context = context;
        this.adInfo = adInfo;
        this.builder = builder;
        this.progressHolder = progressHolder;
        this.notifyManager = notifyManager;
        this.notifyId = notifyId;
        this.fileName = fileName;
    }

    @Override
    public final void onError(int errorCode, String errorMsg) {
        Log.i("SDSDSDSDSD", errorMsg);
        // The notification was set ongoing in onStart, so it has to be cancelled here or it would
        // stay on screen.
        this.notifyManager.cancel(this.notifyId);
        super.onError(errorCode, errorMsg);
    }

    public final void onFinish(File downloadedFile) {
        // The ad is looked up by URL, so removal works even though this list holds freshly parsed
        // copies rather than the original AdInfo object.
        List adList = this.owner.loadAdList(this.context);
        int adIndex = ApkManager.indexOfAd(adList, this.adInfo);
        if (adIndex >= 0) {
            adList.remove(adIndex);
        }
        this.owner.saveAdList(this.context, adList);
        this.notifyManager.cancel(this.notifyId);
        // The path is rebuilt from ApkManager.apkDirectory plus the file's name, so it matches the
        // directory the download was started in rather than downloadedFile's own path.
        String apkPath = new StringBuilder(String.valueOf(ApkManager.apkDirectory)).append(downloadedFile.getName()).toString();
        ApkManager.installApk(apkPath, this.context);
        PackageManager pm = this.context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        // If the archive cannot be parsed, the install prompt has still been attempted, but no
        // record, report or shortcut follows.
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            String packageName = packageInfo.packageName;
            AuthRecorder.record(this.context, "auth", this.fileName, appInfo.packageName);
            ApkManager.prefs = this.context.getSharedPreferences(AdConfig.apkPrefsName, Context.MODE_PRIVATE);
            ApkManager.editor = ApkManager.prefs.edit();
            // The record is keyed by the ad id and holds nine "@"-separated fields: id, desc,
            // packageName, kind, fileName, channel, position, style, and the package name read
            // from the archive. For example, id 7 with file "game.apk" gives a value that starts
            // "7@" and has "game.apk" as its fifth field. The field order differs from the Status_
            // entries in ApkManager.
            ApkManager.editor.putString(String.valueOf(this.adInfo.id),
                    new StringBuilder(String.valueOf(this.adInfo.id)).append("@").append(this.adInfo.desc).append("@")
                            .append(this.adInfo.packageName).append("@").append(this.adInfo.kind).append("@")
                            .append(this.fileName).append("@").append(this.adInfo.channel).append("@")
                            .append(this.adInfo.position).append("@").append(this.adInfo.style).append("@")
                            .append(packageName).toString());
            ApkManager.editor.commit();
            String reportUrl = new StringBuilder(String.valueOf(ApiConfig.baseUrl)).append("/sdk/reportAD/v3").toString();
            String jsonData = AdRequestBuilder.buildReportRequest(this.context, 2,
                    this.adInfo);
            AdRequestBuilder.reportAsync(reportUrl, jsonData);
            SharedPreferences prefs = this.context.getSharedPreferences(AdConfig.settingsPrefsName, Context.MODE_PRIVATE);
            // A missing setting counts as 1, so a shortcut is created unless auto_logo has been
            // stored as something else.
            if (prefs.getInt("auto_logo", 1) == 1) {
                ApkManager.createShortcut(this.context, apkPath);
            }
        }
    }

    public final void onProgress(int progress) {
        // setProgress takes the maximum first; with size 2048 and progress 512, the bar shows a
        // quarter full.
        this.builder.setProgress(this.progressHolder[0], progress, false);
        this.notifyManager.notify(this.notifyId, this.builder.build());
    }

    public final void onStart(String url, String fileName, int fileSize) {
        List adList = this.owner.loadAdList(this.context);
        // The ad is only appended if its URL is not already listed, so a restarted download does
        // not create a duplicate entry.
        if (ApkManager.indexOfAd(adList, this.adInfo) == -1) {
            adList.add(this.adInfo);
        }
        this.owner.saveAdList(this.context, adList);
        Intent clickIntent = new Intent(this.context, EventClickBoardcast.class);
        clickIntent.setAction("CLICK_NOTIFY");
        // Request code 0 and no flags mean every download's notification uses an equal
        // PendingIntent, so the broadcast cannot tell which download was tapped.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, clickIntent, 0);
        this.builder.setContentIntent(pendingIntent);
        this.builder.setContentTitle(this.adInfo.title);
        this.builder.setOngoing(true);
        this.progressHolder[0] = fileSize;
    }

    @Override
    public final void onStop(int stoppedProgress) {
        super.onStop(stoppedProgress);
    }

    @Override
    public final void onPrepare() {
        super.onPrepare();
        String reportUrl = new StringBuilder(String.valueOf(ApiConfig.baseUrl)).append("/sdk/reportAD/v3").toString();
        String reportData = AdRequestBuilder.buildReportRequest(this.context, 102,
                this.adInfo);
        AdRequestBuilder.reportAsync(reportUrl, reportData);
    }
}
