/*
 * Reads the saved ad list and hands it straight back to ApkManager to resume; ApkManagerTest
 * expects the list to empty and both reports to arrive.
 */
package com.zcw.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zcw.adnet.ApkManager;

/** Reached by a tap on the download notification (CLICK_NOTIFY): resumes the saved downloads. */
public final class EventClickBoardcast extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ApkManager manager = ApkManager.getInstance();
        manager.resumeDownloads(context, manager.loadAdList(context));
    }
}
