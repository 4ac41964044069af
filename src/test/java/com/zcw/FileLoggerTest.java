/*
 * Checks FileLogger's daily log files and its APK lookup inside the temporary storage set up by
 * HostTest.
 */
package com.zcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zcw.adnet.FileLogger;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

public class FileLoggerTest extends HostTest {
    /**
     * Reads today's log, named yyyyMMdd plus the suffix under llc/log, or gives an empty string
     * when it doesn't exist yet; PackageAddedReceiverTest polls it too.
     */
    static String todaysLog(File storage, String suffix) {
        File log = new File(storage, "llc/log/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + suffix);
        try {
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void writesLogsAndFindsCachedApks() throws Exception {
        FileLogger.writeLog("first");
        FileLogger.writeLog("second");
        FileLogger.writeAdLog("request");
        String log = todaysLog(storage, "");
        // Each entry is expected as msg: plus the text and a newline, and the ad log goes to the
        // file with the AdRequest suffix.
        assertTrue(log.contains("msg:first\n") && log.contains("msg:second\n"));
        assertTrue(todaysLog(storage, "AdRequest").contains("msg:request\n"));
        new File(storage, "llc/apk").mkdirs();
        assertTrue(new File(storage, "llc/apk/there.apk").createNewFile());
        assertTrue(FileLogger.apkExists("there.apk"));
        assertFalse(FileLogger.apkExists("absent.apk"));
    }
}
