/*
 * Stores one APK record and delivers a package-added intent for its package straight to
 * PackageAddedReceiver, then checks the report and what becomes of the record.
 */
package com.zcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import com.zcw.ad.AdConfig;
import com.zcw.ad.PackageAddedReceiver;
import com.zcw.core.ApiConfig;
import org.json.JSONObject;
import org.junit.Test;

public class PackageAddedReceiverTest extends HostTest {
    private SharedPreferences records;

    private void install() {
        records = context.getSharedPreferences(AdConfig.apkPrefsName, 0);
        records.edit().putString("7", ApkManagerTest.RECORD.replace("@desc@", "@mail@example.com@")).commit();
        new PackageAddedReceiver().onReceive(context,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.adapp")));
    }

    @Test
    public void reportsAnInstalledAdAndDropsItsRecord() throws Exception {
        install();
        // Waits until the record disappears, which this test expects after a successful report.
        waitFor(() -> records.getAll().isEmpty());
        JSONObject report = new JSONObject(server.reports.get(0));
        assertEquals(3, report.getInt("action"));
        assertEquals(7, report.getInt("id"));
        assertEquals("com.example.adapp", report.getString("packageName"));
    }

    @Test
    public void failedReportKeepsTheRecordAndIsLogged() throws Exception {
        server.stop();
        // baseUrl now names the stopped server, so the report's post fails.
        ApiConfig.baseUrl = server.baseUrl();
        install();
        // Waits for the failure entry in the general log.
        waitFor(() -> FileLoggerTest.todaysLog(storage, "").contains("ReportAction_result:e="));
        assertTrue(records.contains("7"));
    }
}
