/*
 * Turns an AdInfo into a flat JSON report carrying the action code and the host's package name. It
 * posts such strings through HttpClient on a fresh thread per call, writing the request, then the
 * answer or the error, to the ad log.
 */
package com.zcw.adnet;

import android.content.Context;

import com.zcw.ad.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the reports sent to the ad server and sends them. */
public final class AdRequestBuilder {
    /** A JSON report of the given action (102 prepare, 2 downloaded, 3 installed) for the ad. */
    public static String buildReportRequest(Context context, int action, AdInfo adInfo) {
        try {
            // JSONObject.put with a null value drops the key, so an AdInfo without packageName
            // yields a report with no packageName field.
            return new JSONObject().put("action", action).put("id", adInfo.id)
                    .put("channel", adInfo.channel).put("position", adInfo.position)
                    .put("style", adInfo.style).put("kind", adInfo.kind)
                    .put("packageName", adInfo.packageName)
                    .put("appPackage", context.getPackageName()).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Posts the report on a background thread and logs request and answer. */
    public static void reportAsync(final String url, final String data) {
        // Any exception from the post is logged and swallowed; there is no retry, and the caller
        // never learns the outcome.
        new Thread() {
            @Override
            public final void run() {
                FileLogger.writeAdLog(new StringBuilder("request:").append(url).append(" ").append(data).toString());
                try {
                    FileLogger.writeAdLog(new StringBuilder("response:").append(HttpClient.post(url, data)).toString());
                } catch (Exception e) {
                    FileLogger.writeAdLog(new StringBuilder("error:").append(e).toString());
                }
            }
        }.start();
    }
}
