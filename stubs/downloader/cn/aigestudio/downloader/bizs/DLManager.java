/*
 * Stand-in for the download library's DLManager (cn.aigestudio.downloader), which no registry
 * here serves. It downloads for real over HTTP on worker threads, at most maxTask at once,
 * and calls the listener on the main thread.
 */
package cn.aigestudio.downloader.bizs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DLManager {
    private static DLManager instance;
    private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static synchronized DLManager getInstance(Context context) {
        if (instance == null) {
            instance = new DLManager();
        }
        return instance;
    }

    public synchronized DLManager setMaxTask(int maxTask) {
        if (maxTask > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(maxTask);
        }
        executor.setCorePoolSize(maxTask);
        executor.setMaximumPoolSize(maxTask);
        return this;
    }

    /** Downloads url into dirPath/fileName; a url that is already downloading is not started again. */
    public void dlStart(final String url, final String dirPath, final String fileName,
            final Map<String, String> headers, final SimpleDListener listener) {
        if (!running.add(url)) {
            return;
        }
        executor.execute(() -> {
            File file = new File(dirPath, fileName);
            HttpURLConnection conn = null;
            try {
                post(listener::onPrepare);
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    headers.forEach(conn::setRequestProperty);
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                int length = conn.getContentLength();
                post(() -> listener.onStart(url, fileName, length));
                new File(dirPath).mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        total += read;
                        int progress = total;
                        post(() -> listener.onProgress(progress));
                    }
                }
                post(() -> listener.onFinish(file));
            } catch (IOException e) {
                file.delete();
                post(() -> listener.onError(-1, String.valueOf(e)));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                running.remove(url);
            }
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
