/*
 * Bound to the main looper, so callbacks always run on the main thread whichever thread sends the
 * message. msg.obj must be a Boolean; true decodes the cached file afresh. Because decodeFile
 * returns null for an unreadable file, the callback can still receive null on success.
 */
package com.zcw.adnet;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Hands a loaded (true) or failed (false) image to its callback on the main thread. */
final class ImageLoadHandler extends Handler {
    private final ImageCallback callback;
    private final String cachedPath;
    private final String url;

    ImageLoadHandler(ImageCallback callback, String cachedPath, String url) {
        super(Looper.getMainLooper());
        this.callback = callback;
        this.cachedPath = cachedPath;
        this.url = url;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (((Boolean) msg.obj).booleanValue()) {
            this.callback.imageLoaded(BitmapFactory.decodeFile(this.cachedPath), this.url);
        } else {
            this.callback.imageLoaded(null, this.url);
        }
    }
}
