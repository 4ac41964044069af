/*
 * Single callback; url is the address the load was asked for.
 */
package com.zcw.adnet;

import android.graphics.Bitmap;

/** Told when ImageLoader has an image: the bitmap, or null when it could not be had. */
public interface ImageCallback {
    void imageLoaded(Bitmap bitmap, String url);
}
