/*
 * Checks ImageLoader's asset loading and its cache-then-download path. load collects each
 * callback's bitmap and url in order. It returns what loadImage returns at once: the cached
 * bitmap, or null when a download is needed.
 */
package com.zcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import com.zcw.adnet.ImageLoader;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class ImageLoaderTest extends HostTest {
    private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private final List<String> urls = new ArrayList<String>();

    private Bitmap load(String cachedPath, String url) {
        return ImageLoader.loadImage(cachedPath, url, (bitmap, loadedUrl) -> {
            bitmaps.add(bitmap);
            urls.add(loadedUrl);
        });
    }

    @Test
    public void loadsAssetsAndNullForAMissingOne() {
        // banner.png is expected at 20x10, and a missing asset gives null rather than an
        // exception.
        Bitmap banner = ImageLoader.loadAsset(context, "banner.png");
        assertEquals(20, banner.getWidth());
        assertEquals(10, banner.getHeight());
        assertNull(ImageLoader.loadAsset(context, "missing.png"));
    }

    @Test
    public void returnsACachedImageAtOnce() throws Exception {
        File cached = new File(storage, "cached.png");
        Files.copy(new File(SERVED, "ad.png").toPath(), cached.toPath());
        // A valid cached file comes back at once, and the test still expects the callback with the
        // same image.
        Bitmap bitmap = load(cached.getPath(), "unused");
        assertEquals(48, bitmap.getWidth());
        waitFor(() -> !bitmaps.isEmpty());
        assertEquals(48, bitmaps.get(0).getWidth());
    }

    @Test
    public void downloadsAnImageIntoTheCache() throws Exception {
        String url = server.baseUrl() + "/ad.png";
        File cached = new File(storage, "llc/images/ad.png");
        // Nothing is cached yet, so null comes back and the image arrives through the callback,
        // then is kept at the cache path.
        assertNull(load(cached.getPath(), url));
        waitFor(() -> !bitmaps.isEmpty());
        assertEquals(48, bitmaps.get(0).getHeight());
        assertEquals(url, urls.get(0));
        assertTrue(cached.isFile());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy graphics shadows decode any file, corrupt or not
    public void replacesACorruptCachedImage() throws Exception {
        File cached = new File(storage, "corrupt.png");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        // Three bytes that no decoder accepts: loadImage returns null, and the test expects the
        // downloaded 48-pixel image instead.
        assertNull(load(cached.getPath(), server.baseUrl() + "/ad.png"));
        waitFor(() -> !bitmaps.isEmpty());
        assertEquals(48, bitmaps.get(0).getWidth());
    }

    @Test
    public void failedDownloadLeavesNoFileAndTellsTheCallback() throws Exception {
        String url = server.baseUrl() + "/missing.png";
        File cached = new File(storage, "llc/images/missing.png");
        // AdServer answers 404 for a missing file; the callback gets null with the url, and no
        // cache file may be left.
        load(cached.getPath(), url);
        waitFor(() -> !urls.isEmpty());
        assertNull(bitmaps.get(0));
        assertEquals(url, urls.get(0));
        assertFalse(cached.exists());
    }
}
