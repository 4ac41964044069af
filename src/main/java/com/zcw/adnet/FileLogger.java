/*
 * Provides two file helpers on external storage. apkExists checks for a downloaded APK under
 * llc/apk, the same folder ApkManager downloads into. writeLog and writeAdLog append four-line
 * blocks (separator, time, message, separator) to one file per day under llc/log. writeLog only
 * writes while the static enabled flag is true; writeAdLog always writes, to a separate file with
 * an "AdRequest" suffix.
 */
package com.zcw.adnet;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes log messages and tracks downloaded APK availability on disk. */
public final class FileLogger {
    /**
     * Set to true in the static initialiser and only read by writeLog, so turning it off silences
     * writeLog but not writeAdLog.
     */
    static boolean enabled;
    public static String apkSubdir; // "/apk"

    static {
        enabled = true;
        apkSubdir = "/apk";
    }

    public FileLogger() {
    }

    /** Returns whether an APK file with the given name exists in the app's download cache directory. */
    public static boolean apkExists(String fileName) {
        // Builds external storage + "/llc" + apkSubdir + "/" + name, which resolves to the same
        // folder as ApkManager.apkDirectory.
        String filePath = Environment.getExternalStorageDirectory()
                + File.separator + "llc" + apkSubdir + File.separator
                + fileName;
        File file = new File(filePath);
        return file.exists();
    }

    /** Appends a timestamped log line to today's log file (if logging is enabled). */
    public static void writeLog(String msg) {
        FileWriter writer = null;
        try {
            // Returning inside the outer try still runs the finally block, but writer is null at
            // that point, so nothing is closed.
            if (!enabled) {
                return;
            }
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                String todayDate = dateFormat.format(new Date());
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String logDirPath = Environment.getExternalStorageDirectory().getPath() + "/llc/log";
                File logDir = new File(logDirPath);
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                // The daily file is named with the eight-digit year-month-day pattern, so all
                // messages from one day go into the same file.
                File logFile = new File(new StringBuilder().append(logDir).append("/").toString(), todayDate);
                // Appending only proceeds if the file exists or can be created; otherwise an error
                // is logged and the message is dropped.
                if (logFile.exists() || logFile.createNewFile()) {
                    writer = new FileWriter(logFile, true);
                    writer.write("----------Data---------\n");
                    writer.write("Time:" + timeFormat.format(new Date()) + "\n");
                    writer.write("msg:" + msg + "\n");
                    writer.write("-----------------------\n");
                } else {
                    Log.e("FILEUTILS", new StringBuilder().append("Create file error@ ").append(logDir).append(todayDate).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Appends a timestamped ad-request log line to today's AdRequest log file. */
    public static void writeAdLog(String msg) {
        FileWriter writer = null;
        try {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                String date = dateFormat.format(new Date());
                // The name is the day's date followed by "AdRequest", which keeps these entries
                // separate from writeLog's file in the same directory.
                String todayFileName = new StringBuilder().append(date).append("AdRequest").toString();
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String logDirPath = Environment.getExternalStorageDirectory().getPath() + "/llc/log";
                File logDir = new File(logDirPath);
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                File logFile = new File(logDir, todayFileName);
                // Unlike writeLog, this skips createNewFile and relies on FileWriter to create the
                // file, so a creation failure surfaces as an exception that is printed.
                writer = new FileWriter(logFile, true);
                writer.write("----------Data---------\n");
                writer.write("Time:" + timeFormat.format(new Date()) + "\n");
                writer.write("msg:" + msg + "\n");
                writer.write("-----------------------\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Closing happens in finally so a failed write still releases the file handle; errors
            // while closing are ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
