/*
 * Drives ApkManager through Robolectric against the test ad server and checks its visible effects.
 * These are toasts, notifications, started install or launch intents, shortcut broadcasts,
 * SharedPreferences records, handler messages and the reports the server received. Downloads run
 * on worker threads, so tests that download pump the main looper with waitFor until the expected
 * message and report count arrive; tests that need no download idle the looper once. The handler
 * records each message as what/arg1, so order and ad index compare as strings.
 */
package com.zcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.zcw.ad.AdConfig;
import com.zcw.ad.AdInfo;
import com.zcw.adnet.ApkManager;
import com.zcw.event.EventClickBoardcast;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ApkManagerTest extends HostTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The record the tests expect for ad("ad.apk"), laid out as
     * id@desc@adPackage@kind@fileName@channel@position@style@archivePackage; the file name gets a
     * second .apk appended, and the last field is the package read from the served APK.
     */
    static final String RECORD = "7@desc@com.example.adapp@1@ad.apk.apk@2@3@4@com.example.adapp";
    private final List<String> messages = new ArrayList<String>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what + "/" + m.arg1));

    private ShadowApplication app() {
        return shadowOf((Application) context);
    }

    private void assertInstallIntent(String path) {
        Intent started = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(APK_TYPE, started.getType());
        assertEquals(Uri.fromFile(new File(path)), started.getData());
    }

    /**
     * True if any broadcast so far asked the launcher to add a shortcut;
     * notificationTapResumesSavedDownloads expects none.
     */
    private boolean shortcutSent() {
        return app().getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()));
    }

    @Test
    public void downloadsInstallsAndReportsAnAd() throws Exception {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Ad index 4 comes back as arg1, so completion shows up as the string 5/4.
        ApkManager.getInstance().startDownload(context, ad("ad.apk"), handler, 4);
        assertEquals("\u5f00\u59cb\u4e0b\u8f7d", ShadowToast.getTextOfLatestToast());
        boolean[] listed = new boolean[1];
        boolean[] notified = new boolean[1];
        // The saved ad list and the progress notification exist only while the download runs and
        // are gone by the end, so their presence is sampled on every pump instead of asserted
        // afterwards.
        waitFor(() -> {
            listed[0] |= ApkManager.getInstance().loadAdList(context).size() == 1;
            notified[0] |= shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> "Ad App".equals(shadowOf(n).getContentTitle()));
            // Two reports, whose actions are checked below to be exactly 102 and 2; nothing is
            // installed here, so there is no 3.
            return messages.contains("5/4") && server.reports.size() == 2;
        });
        assertTrue(listed[0] && notified[0]);
        assertTrue(new File(ApkManager.apkDirectory, "ad.apk.apk").isFile());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(ApkManager.getInstance().loadAdList(context).isEmpty());
        assertInstallIntent(ApkManager.apkDirectory + "ad.apk.apk");
        // The auth record maps the saved file name to the ad's package name.
        assertEquals("com.example.adapp", context.getSharedPreferences("auth", 0).getString("ad.apk.apk", null));
        assertEquals(RECORD, context.getSharedPreferences(AdConfig.apkPrefsName, 0).getString("7", null));
        Set<Integer> actions = new HashSet<Integer>();
        for (String report : server.reports) {
            JSONObject json = new JSONObject(report);
            assertEquals(7, json.getInt("id"));
            actions.add(json.getInt("action"));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(102, 2)), actions);
        assertTrue(shortcutSent());
    }

    @Test
    public void aFailedDownloadCancelsItsProgressNotification() throws Exception {
        // A server that promises a chunked 200 answer, sends 8192 zero bytes and then fails, so
        // the download breaks mid-body after some progress.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[8192]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        broken.start();
        AdInfo ad = ad("ad.apk");
        // The ad points at the broken server instead of AdServer.
        ad.url = "http://" + broken.getAddress().getAddress().getHostAddress() + ":" + broken.getAddress().getPort() + "/ad.apk";
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        boolean[] notified = new boolean[1];
        ApkManager.getInstance().startDownload(context, ad, handler, 0);
        waitFor(() -> {
            notified[0] |= !shadowOf(notifications).getAllNotifications().isEmpty();
            // Stops once anything is logged under that tag, sampling on the way whether a
            // notification was ever shown.
            return !ShadowLog.getLogsForTag("SDSDSDSDSD").isEmpty();
        });
        broken.stop(0);
        assertTrue(notified[0]);
        // The notification seen during the download must be gone after the failure.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void opensAnInstalledApp() {
        // Registering a launcher activity for the ad's package makes it look installed.
        ComponentName main = new ComponentName("com.example.adapp", "com.example.adapp.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ApkManager.getInstance().startDownload(context, ad("ad.apk"), handler, 0);
        // The test expects the launch and message 5/0 after a single idle, with no waiting for a
        // download.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main, app().getNextStartedActivity().getComponent());
        assertEquals(Arrays.asList("5/0"), messages);
    }

    @Test
    public void installsAnApkAlreadyDownloaded() throws Exception {
        new File(ApkManager.apkDirectory).mkdirs();
        // A file already sits at the target name; the test expects the install intent, the record
        // and 5/0 after one idle.
        Files.copy(new File(SERVED, "ad.apk").toPath(), new File(ApkManager.apkDirectory, "ad.apk.apk").toPath());
        ApkManager.getInstance().startDownload(context, ad("ad.apk"), handler, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertInstallIntent(ApkManager.apkDirectory + "ad.apk.apk");
        assertEquals(RECORD, context.getSharedPreferences(AdConfig.apkPrefsName, 0).getString("7", null));
        assertEquals(Arrays.asList("5/0"), messages);
    }

    @Test
    public void notificationTapResumesSavedDownloads() throws Exception {
        ApkManager.getInstance().saveAdList(context, Arrays.asList(ad("ad.apk")));
        // auto_logo 0 in the settings prefs goes with the expectation below that no shortcut is
        // sent on resume.
        context.getSharedPreferences(AdConfig.settingsPrefsName, 0).edit().putInt("auto_logo", 0).commit();
        context.sendBroadcast(new Intent(context, EventClickBoardcast.class).setAction("CLICK_NOTIFY"));
        waitFor(() -> ApkManager.getInstance().loadAdList(context).isEmpty() && server.reports.size() == 2);
        assertInstallIntent(ApkManager.apkDirectory + "ad.apk.apk");
        assertFalse(shortcutSent());
    }

    @Test
    public void adListRoundTripsAndFindsAdsByUrl() {
        AdInfo first = ad("a.apk");
        AdInfo second = ad("b.apk");
        second.title = "Other";
        // Checks that both a desc holding '@' and an empty desc survive the save and load.
        first.desc = "mail@example.com";
        second.desc = "";
        ApkManager.getInstance().saveAdList(context, Arrays.asList(first, second));
        List list = ApkManager.getInstance().loadAdList(context);
        AdInfo loaded = (AdInfo) list.get(1);
        assertEquals(Arrays.asList(second.url, "Other", 7, 2, 3, 4, 1, "com.example.adapp", ""),
                Arrays.asList(loaded.url, loaded.title, loaded.id, loaded.channel, loaded.position,
                        loaded.style, loaded.kind, loaded.packageName, loaded.desc));
        assertEquals("mail@example.com", ((AdInfo) list.get(0)).desc);
        // indexOfAd finds second at its position and gives -1 for an ad not in the list.
        assertEquals(1, ApkManager.indexOfAd(list, second));
        assertEquals(-1, ApkManager.indexOfAd(list, ad("c.apk")));
    }

    @Test
    public void opensAndInstallsApkFiles() throws Exception {
        // x.apk does not exist, yet the test expects an install intent for its path under
        // apkDirectory.
        ApkManager.openApkInDirectory("x.apk", context);
        assertInstallIntent(ApkManager.apkDirectory + "x.apk");
        String apk = new File(SERVED, "ad.apk").getAbsolutePath();
        ApkManager.installApk(apk, context);
        assertInstallIntent(apk);
        File notAnApk = new File(storage, "broken.apk");
        Files.write(notAnApk.toPath(), new byte[] {1, 2, 3});
        // Three bytes that are not an APK: no activity may be started.
        ApkManager.installApk(notAnApk.getPath(), context);
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void createsAShortcutForAnApk() {
        String apk = new File(SERVED, "ad.apk").getAbsolutePath();
        ApkManager.createShortcut(context, apk);
        Intent shortcut = app().getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Ad App", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The test expects the shortcut icon scaled to 72 pixels wide.
        assertEquals(72, icon.getWidth());
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Uri.fromFile(new File(apk)), open.getData());
        assertEquals(APK_TYPE, open.getType());
    }

    @Test
    public void drawsAVectorIconForTheShortcut() {
        // Same 72-pixel check, for an APK with a vector icon.
        ApkManager.createShortcut(context, new File(SERVED, "vector.apk").getAbsolutePath());
        Bitmap icon = app().getBroadcastIntents().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        assertEquals(72, icon.getWidth());
    }
}
