/*
 * Runs the library end to end against the test ad server. It starts a download of ad.apk and pumps
 * the main looper until the handler gets message 5 and the server holds two reports. It then
 * prints the install intent, the APK and auth records and the reports. Finally it asks ImageLoader
 * for ad.png with a cache path under the temporary storage and waits for the callback's bitmap.
 */
package com.zcw.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import com.zcw.HostTest;
import com.zcw.ad.AdConfig;
import com.zcw.adnet.ApkManager;
import com.zcw.adnet.ImageLoader;
import java.io.File;
import org.junit.Test;

/** Plays the host app under Robolectric: downloads an advertised APK and an ad image from the ad server stand-in. */
public class HostExample extends HostTest {
    @Test
    public void run() throws Exception {
        // A one-element array lets the handler lambda set the flag; message 5 is the finished
        // signal.
        boolean[] finished = new boolean[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> finished[0] = msg.what == 5);
        ApkManager.getInstance().startDownload(context, ad("ad.apk"), handler, 0);
        waitFor(() -> finished[0] && server.reports.size() == 2);
        Intent install = shadowOf((Application) context).getNextStartedActivity();
        System.out.println("install intent: " + install + " for " + install.getData());
        System.out.println("APK records: " + context.getSharedPreferences(AdConfig.apkPrefsName, 0).getAll());
        System.out.println("auth records: " + context.getSharedPreferences("auth", 0).getAll());
        System.out.println("reports received: " + server.reports);

        Bitmap[] image = new Bitmap[1];
        String cached = new File(storage, "llc/images/ad.png").getPath();
        ImageLoader.loadImage(cached, server.baseUrl() + "/ad.png", (bitmap, url) -> image[0] = bitmap);
        waitFor(() -> image[0] != null);
        System.out.println("image: " + image[0].getWidth() + "x" + image[0].getHeight() + " cached at " + cached);
    }
}
