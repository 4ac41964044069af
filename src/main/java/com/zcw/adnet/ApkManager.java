/*
 * Handles APK ads from start to install: it starts DLManager downloads into a fixed external
 * directory, keeps a persisted list of in-progress ads, opens the system install prompt and adds
 * home screen shortcuts. startDownload picks one of three paths: launch the app if it is
 * installed, reinstall from a cached file, or start a fresh download. resumeDownloads restarts
 * every listed ad. The download listeners call back into loadAdList and saveAdList and write
 * through the static prefs and editor fields, so those fields hold whichever preferences were
 * opened last.
 */
package com.zcw.adnet;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.aigestudio.downloader.bizs.DLManager;

import com.zcw.ad.AdConfig;
import com.zcw.ad.AdInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Manages APK ad downloads: downloading, tracking, persisting ad list, and installing. */
public final class ApkManager {
    /**
     * Ends with a slash so that file names can be appended directly; it points to the same folder
     * that FileLogger.apkExists checks.
     */
    public static String apkDirectory;
    private static ApkManager instance;
    /**
     * Set from the APK preferences both here and by ApkDownloadListener before each write; it is
     * not initialised until one of them runs.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;
    SharedPreferences listPrefs;

    static {
        apkDirectory = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append("/llc/apk/").toString();
    }

    /** Returns the index of the ad matching the given url in the list, or -1 if not found. */
    public static int indexOfAd(List list, AdInfo adInfo) {
        for (int i = 0; i < list.size(); i++) {
            if (((AdInfo) list.get(i)).url.equals(adInfo.url)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the singleton instance of ApkManager. */
    public static ApkManager getInstance() {
        // The instance is created on the first call, and later calls return the same object.
        if (instance == null) {
            instance = new ApkManager();
        }
        return instance;
    }

    /** Installs an APK from the given path. */
    public static void installApk(String filePath, Context context) {
        try {
            File apkFile = new File(filePath);
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            // The install prompt only opens when the file parses as an APK. Every failure,
            // including a missing activity, is swallowed, so the caller gets no signal.
            if (packageInfo != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /** Opens an APK file by showing the system install prompt. */
    public static void openApkInDirectory(String apkFileName, Context context) {
        // Unlike installApk, this does not check that the file parses; the prompt opens even for a
        // missing or broken file if an activity accepts it.
        try {
            File apkFile = new File(new StringBuilder(String.valueOf(apkDirectory)).append(apkFileName).toString());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /** Creates a home screen shortcut for the given APK file. */
    public static void createShortcut(Context context, String apkFilePath) {
        // The label can be null when the archive does not parse; the icon lookup below also fails
        // then, and no shortcut is sent.
        String appName = loadApkLabel(apkFilePath, context);
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        Drawable icon = loadApkIcon(apkFilePath, context);
        if (icon != null) {
            int iconSize = getIconSize(context);
            Bitmap bitmap;
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                // adaptive and vector icons hold no bitmap: draw them into one
                bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, iconSize, iconSize);
                icon.draw(new Canvas(bitmap));
            }
            // The bitmap is rescaled to the density's launcher size. For example, a 192×192 icon
            // at density 1.5 (size 96) is scaled by 0.5 on both axes.
            if (bitmap != null) {
                float scaleX = (float) iconSize / bitmap.getWidth();
                float scaleY = (float) iconSize / bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            // Asks the launcher not to add a second shortcut with the same name.
            intent.putExtra("duplicate", false);
            Intent shortcutIntent = new Intent();
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            // Tapping the shortcut opens the install prompt for the APK file, not an installed
            // app, so it only works while the file remains on storage.
            shortcutIntent.setDataAndType(Uri.fromFile(new File(apkFilePath)),
                    "application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Does a linear scan over every installed package.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo pkg : packages) {
            if (pkg.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private static Drawable loadApkIcon(String apkPath, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // getPackageArchiveInfo leaves these source paths unset for an uninstalled
                // archive. Setting them lets PackageManager load the icon's resources from the APK
                // file itself.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                return appInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the archive cannot be parsed or loading fails, and logs the exception.
     */
    private static String loadApkLabel(String apkPath, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                return pm.getApplicationLabel(appInfo).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Returns the launcher icon size in pixels for the screen density. */
    private static int getIconSize(Context context) {
        // The thresholds map density to size: 0.75 or less gives 48, up to 1.0 gives 72, up to 1.5
        // gives 96, and anything higher gives 144. Density 2.0 therefore gives 144. If reading the
        // metrics throws, 72 is used.
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (metrics.density <= 0.75f) {
                return 48;
            }
            if (metrics.density <= 1.0f) {
                return 72;
            }
            if (metrics.density <= 1.5f) {
                return 96;
            }
            return 144;
        } catch (Exception e) {
            e.printStackTrace();
            return 72;
        }
    }

    /** Loads the list of ads currently being downloaded from SharedPreferences. */
    public final List loadAdList(Context context) {
        List adList = new ArrayList();
        // Entries live in the "arrayList" preferences as a Status_size count plus keys Status_0 to
        // Status_(size-1). An absent count gives an empty list.
        listPrefs = context.getSharedPreferences("arrayList", Context.MODE_PRIVATE);
        int size = listPrefs.getInt("Status_size", 0);
        for (int i = 0; i < size; i++) {
            String key = listPrefs.getString("Status_" + i, null);
            if (key != null) {
                AdInfo adInfo = new AdInfo();
                // The split limit of 9 keeps any "@" after the eighth separator inside desc, so
                // "u@t@7@1@2@3@0@p@a@b" gives desc "a@b". An entry must have at least nine parts,
                // or the field reads below throw.
                String[] parts = key.split("@", 9);
                adInfo.url = parts[0];
                adInfo.title = parts[1];
                // Each numeric field falls back to 0 when its text does not parse, so one bad
                // number does not drop the whole entry.
                adInfo.id = 0;
                try {
                    adInfo.id = Integer.parseInt(parts[2]);
                } catch (Exception e) {
                }
                adInfo.channel = 0;
                try {
                    adInfo.channel = Integer.parseInt(parts[3]);
                } catch (Exception e) {
                }
                adInfo.position = 0;
                try {
                    adInfo.position = Integer.parseInt(parts[4]);
                } catch (Exception e) {
                }
                adInfo.style = 0;
                try {
                    adInfo.style = Integer.parseInt(parts[5]);
                } catch (Exception e) {
                }
                adInfo.kind = 0;
                try {
                    adInfo.kind = Integer.parseInt(parts[6]);
                } catch (Exception e) {
                }
                adInfo.packageName = parts[7];
                adInfo.desc = parts[8];
                adList.add(adInfo);
            }
        }
        return adList;
    }

    /** Saves the list of ads currently being downloaded to SharedPreferences. */
    public final boolean saveAdList(Context context, List adList) {
        listPrefs = context.getSharedPreferences("arrayList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = listPrefs.edit();
        // Only indices below the new size are rewritten. Older keys beyond it remain stored, but
        // they are ignored because loadAdList reads only up to Status_size.
        editor.putInt("Status_size", adList.size());
        for (int i = 0; i < adList.size(); i++) {
            editor.remove("Status_" + i);
            // Fields are written in the order loadAdList expects. A null title, packageName or
            // desc is stored as the text "null" and comes back as that string.
            editor.putString("Status_" + i,
                    new StringBuilder(String.valueOf(((AdInfo) adList.get(i)).url)).append("@")
                            .append(((AdInfo) adList.get(i)).title).append("@")
                            .append(((AdInfo) adList.get(i)).id).append("@")
                            .append(((AdInfo) adList.get(i)).channel).append("@")
                            .append(((AdInfo) adList.get(i)).position).append("@")
                            .append(((AdInfo) adList.get(i)).style).append("@")
                            .append(((AdInfo) adList.get(i)).kind).append("@")
                            .append(((AdInfo) adList.get(i)).packageName).append("@")
                            .append(((AdInfo) adList.get(i)).desc).toString());
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * Starts a download for each ad in the list.
     */
    public final void resumeDownloads(Context context, List adList) {
        for (Object item : adList) {
            AdInfo adInfo = (AdInfo) item;
            // The file name is the URL's last path segment plus ".apk". For example,
            // ".../files/game" gives "game.apk", and ".../game.apk" gives "game.apk.apk".
            String fileName = new StringBuilder(String.valueOf(adInfo.url.substring(adInfo.url.lastIndexOf('/') + 1))).append(".apk").toString();
            int adId = adInfo.id;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            int[] progressHolder = new int[1];
            // This cap is applied again on each loop pass; each ad gets its own notification
            // builder and progress array, and the ad id is used as the notification id.
            DLManager.getInstance(context).setMaxTask(5);
            DLManager.getInstance(context).dlStart(adInfo.url, apkDirectory,
                    fileName, null,
                    new ApkDownloadListener(this, context, adInfo, builder,
                            progressHolder, notificationManager, adId, fileName));
        }
    }

    /**
     * Starts downloading an APK ad. If the app is already installed,
     * launches it. If downloaded but not installed, opens the APK.
     * Otherwise starts a new download with notification progress.
     */
    public final void startDownload(Context context, AdInfo adInfo, Handler handler,
            int adIndex) {
        String downloadUrl = adInfo.url;
        System.out.println(new StringBuilder("downurl===").append(adInfo.url).toString());
        int notifyId = adInfo.id;
        try {
            String fileName = new StringBuilder(String.valueOf(downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1))).append(".apk").toString();
            System.out.println(new StringBuilder("filename=====").append(fileName).toString());
            // The cached file is parsed before the installed check, and the result decides between
            // reinstalling and downloading again.
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                    new StringBuilder(String.valueOf(apkDirectory)).append(fileName).toString(),
                    PackageManager.GET_ACTIVITIES);
            // An installed app is launched and the handler gets message 5. If it has no launch
            // intent, the method returns without any message.
            if (adInfo.packageName != null && !adInfo.packageName.trim().equals("")
                    && isPackageInstalled(context, adInfo.packageName)) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(adInfo.packageName);
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                    handler.sendEmptyMessage(5);
                    return;
                }
                return;
            }
            // A fresh download starts when the file is missing or does not parse. This path uses
            // ApkDownloadHandlerListener, which is also given adIndex and the handler.
            if (!FileLogger.apkExists(fileName) || packageInfo == null) {
                Toast.makeText(context, "\u5f00\u59cb\u4e0b\u8f7d",
                        Toast.LENGTH_SHORT).show();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(android.R.drawable.stat_sys_download);
                int[] progressHolder = new int[1];
                DLManager.getInstance(context).setMaxTask(5);
                System.out.println(new StringBuilder("path===").append(apkDirectory).toString());
                System.out.println(new StringBuilder("filename==").append(fileName).toString());
                DLManager.getInstance(context).dlStart(downloadUrl,
                        apkDirectory, fileName, null,
                        new ApkDownloadHandlerListener(this, context, adInfo, builder,
                                progressHolder, notificationManager, notifyId,
                                fileName, adIndex, handler));
            } else {
                // A valid cached file is installed directly and recorded in the same nine-field
                // format as ApkDownloadListener.onFinish, but no report is sent. Any exception in
                // this method is swallowed.
                installApk(new StringBuilder(String.valueOf(apkDirectory)).append(fileName).toString(), context);
                prefs = context.getSharedPreferences(AdConfig.apkPrefsName, Context.MODE_PRIVATE);
                editor = prefs.edit();
                String pkgName = packageInfo.packageName;
                editor.putString(String.valueOf(adInfo.id),
                        new StringBuilder(String.valueOf(adInfo.id)).append("@").append(adInfo.desc).append("@")
                                .append(adInfo.packageName).append("@").append(adInfo.kind).append("@")
                                .append(fileName).append("@").append(adInfo.channel).append("@")
                                .append(adInfo.position).append("@").append(adInfo.style).append("@")
                                .append(pkgName).toString());
                editor.commit();
                handler.sendEmptyMessage(5);
            }
        } catch (Exception e) {
        }
    }
}
