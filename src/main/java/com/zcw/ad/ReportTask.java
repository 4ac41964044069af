/*
 * Sends one ad report to the server's reportAD endpoint on whatever thread runs this task, using
 * report code 3 and the stored ad. Only a response body of exactly "ok" triggers
 * AdHelper.handleAdSuccess with the ad's package name. Any other reply is ignored, and any
 * exception is printed and appended to the file log instead of being thrown.
 */
package com.zcw.ad;

import android.content.Context;

import com.zcw.core.AdHelper;
import com.zcw.core.ApiConfig;
import com.zcw.adnet.AdRequestBuilder;
import com.zcw.adnet.FileLogger;
import com.zcw.adnet.HttpClient;

final class ReportTask implements Runnable {
    private final Context context;
    private final AdInfo adInfo;

    ReportTask(Context context, AdInfo adInfo) {
        this.context = context;
        this.adInfo = adInfo;
    }

    @Override
    public final void run() {
        try {
            String requestUrl = ApiConfig.baseUrl + "/sdk/reportAD/v3";
            String response = HttpClient.post(requestUrl,
                    AdRequestBuilder.buildReportRequest(this.context, 3,
                            this.adInfo));
            // The null check has to come first so that equals is never called on null. Since
            // equals("ok") already rejects the empty string, only an exact "ok" reaches the
            // success call.
            if (response != null && !response.equals("")
                    && response.equals("ok")) {
                AdHelper.handleAdSuccess(this.context, this.adInfo.packageName);
            }
        } catch (Exception e) {
            // Nothing is retried: a failed request or a failure while building it ends the task
            // after logging.
            e.printStackTrace();
            FileLogger.writeLog("ReportAction_result:e=" + e.toString());
        }
    }
}
