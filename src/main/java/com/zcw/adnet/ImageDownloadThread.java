/*
 * Downloads one URL on its own thread into memory, writes the bytes to a file path and reports the
 * outcome to a Handler. The message's obj is Boolean true after the file is written, or false
 * after any exception. On failure, whatever file is at the path is deleted, including an older
 * copy that was there before the download began. ImageLoader starts this thread when its cache has
 * no usable bitmap.
 */
package com.zcw.adnet;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background thread that downloads an image from a URL and caches it to the
 * SD card, then notifies the handler when done (or on failure).
 */
final class ImageDownloadThread extends Thread {
    private final String url;
    private final String path;
    private final Handler handler;

    ImageDownloadThread(String url, String path, Handler handler) {
        this.url = url;
        this.path = path;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            URL u = new URL(this.url);
            URLConnection conn = u.openConnection();
            conn.connect();
            InputStream input = conn.getInputStream();

            byte[] buffer = new byte[8192];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The whole body is buffered in memory before anything touches the disk, so a network
            // failure during reading leaves the target file unchanged until the catch block runs.
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
            byte[] imageData = output.toByteArray();

            File targetFile = new File(this.path);
            if (!targetFile.exists()) {
                File parentDir = targetFile.getParentFile();
                // Missing parent folders are created first so that createNewFile and the stream
                // below can open the path.
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                targetFile.createNewFile();
            }

            // Opening the stream truncates any existing file, so the new bytes replace the old
            // content instead of being appended.
            FileOutputStream fileOutput = new FileOutputStream(this.path);
            fileOutput.write(imageData);
            fileOutput.flush();
            fileOutput.close();

            Message msg = handler.obtainMessage();
            msg.obj = Boolean.valueOf(true);
            handler.sendMessage(msg);
        } catch (Exception e) {
            // This runs for any failure, so a valid cached file at this path is removed as well,
            // and the next load downloads again.
            if (new File(this.path).exists()) {
                new File(this.path).delete();
            }
            Message msg = handler.obtainMessage();
            msg.obj = Boolean.valueOf(false);
            handler.sendMessage(msg);
        }
    }
}
