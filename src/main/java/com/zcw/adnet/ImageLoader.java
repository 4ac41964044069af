/*
 * Provides two ways to get bitmaps: decoding an asset, or reading an image cached under llc/images
 * on external storage and downloading it when absent. loadImage decodes a cached file
 * synchronously and returns it, and also posts a true message to an ImageLoadHandler built with
 * the callback, path and URL. When there is no usable cache it returns null and starts an
 * ImageDownloadThread, which later posts true or false to the same handler.
 */
package com.zcw.adnet;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and caches images.
 * Checks the SD card cache first; if not found, downloads in a background thread.
 */
public class ImageLoader {
    private static final String imagesDir;

    static {
        imagesDir = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath()))
                .append("/llc/images/").toString();
    }

    /**
     * Loads an image from app assets.
     */
    public static Bitmap loadAsset(Context context, String assetName) {
        // Returns null when the asset cannot be opened; decodeStream can also return null for data
        // that is not an image.
        AssetManager assets = context.getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream inputStream = assets.open(assetName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Loads an image from SD card cache, downloading from URL if not cached.
     */
    public static Bitmap loadImage(String cachedPath, String url, ImageCallback callback) {
        File cacheFile = new File(cachedPath);
        Bitmap bitmap = null;
        if (cacheFile.exists()) {
            bitmap = BitmapFactory.decodeFile(cachedPath);
            // The file's modified time is refreshed on every read, so it records when the image
            // was last used.
            cacheFile.setLastModified(System.currentTimeMillis());
        }
        Handler handler = new ImageLoadHandler(callback, cachedPath, url);
        // A file that exists but fails to decode is treated like a missing one, so it is
        // downloaded again and overwritten.
        if (bitmap != null) {
            Message msg = handler.obtainMessage();
            msg.obj = Boolean.valueOf(true);
            handler.sendMessage(msg);
        } else {
            new ImageDownloadThread(url, cachedPath, handler).start();
        }
        // The caller gets the bitmap now only on a cache hit; otherwise the result is null, and
        // the outcome arrives later through the handler.
        return bitmap;
    }

    public static String getImagesDir() {
        return imagesDir;
    }
}
