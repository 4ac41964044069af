/*
 * Wraps an ApkDownloadListener built from the same arguments and forwards every download callback
 * to it unchanged. Only onFinish adds anything: once the wrapped listener has handled the file, it
 * queues message 5 with arg1 set to the ad index on the caller's handler. That handler therefore
 * hears nothing on error or stop.
 */
package com.zcw.adnet;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

import com.zcw.ad.AdInfo;

import java.io.File;

/** ApkDownloadListener that also tells the caller's handler (message 5, arg1 = ad index) when the download has finished. */
final class ApkDownloadHandlerListener extends SimpleDListener {
    private final ApkDownloadListener listener;
    /**
     * Sent back as arg1 so the caller can tell which of its ads finished; ApkManagerTest passes 4
     * and expects 5/4.
     */
    private final int adIndex;
    private final Handler handler;

    ApkDownloadHandlerListener(ApkManager owner, Context context, AdInfo adInfo,
            Notification.Builder builder, int[] progressHolder,
            NotificationManager notifyManager, int notifyId, String fileName,
            int adIndex, Handler handler) {
        this.listener = new ApkDownloadListener(owner, context, adInfo, builder,
                progressHolder, notifyManager, notifyId, fileName);
        this.adIndex = adIndex;
        this.handler = handler;
    }

    @Override
    public final void onPrepare() {
        this.listener.onPrepare();
    }

    @Override
    public final void onStart(String url, String fileName, int fileSize) {
        this.listener.onStart(url, fileName, fileSize);
    }

    @Override
    public final void onProgress(int progress) {
        this.listener.onProgress(progress);
    }

    @Override
    public final void onStop(int progress) {
        this.listener.onStop(progress);
    }

    @Override
    public final void onError(int errorCode, String errorMsg) {
        this.listener.onError(errorCode, errorMsg);
    }

    @Override
    public final void onFinish(File file) {
        this.listener.onFinish(file);
        // Queued after the wrapped onFinish returns, so the handler runs only once that work is
        // done; arg2 is always 0.
        this.handler.sendMessage(this.handler.obtainMessage(5, this.adIndex, 0));
    }
}
