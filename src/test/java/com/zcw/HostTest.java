/*
 * Every test gets the Robolectric application as context, a fresh temporary external storage and
 * an apkDirectory inside it. Each test also gets its own AdServer on a free port, whose address
 * becomes ApiConfig.baseUrl; the server is stopped after each test. Subclasses build ads with ad()
 * and wait for worker-thread results through waitFor.
 */
package com.zcw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.os.Looper;
import com.zcw.ad.AdInfo;
import com.zcw.adnet.ApkManager;
import com.zcw.core.ApiConfig;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Robolectric plays the host app: external storage in a folder without '-', the ad server stand-in serving target/served. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Relative to the working directory; the tests expect ad.apk, ad.png and vector.apk there.
     */
    protected static final File SERVED = new File("target/served");
    protected Context context;
    protected File storage;
    protected AdServer server;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        storage = Files.createTempDirectory(Paths.get("/tmp"), "zcwstorage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Kept with a trailing slash, since tests build paths as apkDirectory + name.
        ApkManager.apkDirectory = storage + "/llc/apk/";
        server = new AdServer(SERVED);
        ApiConfig.baseUrl = server.baseUrl();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /**
     * Values match ApkManagerTest.RECORD: id 7, kind 1, channel 2, position 3, style 4.
     */
    protected AdInfo ad(String file) {
        AdInfo ad = new AdInfo();
        ad.url = server.baseUrl() + "/" + file;
        ad.title = "Ad App";
        ad.packageName = "com.example.adapp";
        ad.desc = "desc";
        ad.id = 7;
        ad.channel = 2;
        ad.position = 3;
        ad.style = 4;
        ad.kind = 1;
        return ad;
    }

    /** Runs the main looper one task at a time until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Fails with timed out after 10 seconds; when the looper is idle it sleeps 5 ms so worker
        // threads can post their callbacks.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }
}
