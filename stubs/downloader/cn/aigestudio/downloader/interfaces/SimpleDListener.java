/*
 * Stand-in for the download library's listener (cn.aigestudio.downloader), which no registry
 * here serves: an adapter whose callbacks do nothing until a subclass overrides them.
 */
package cn.aigestudio.downloader.interfaces;

import java.io.File;

public class SimpleDListener {
    public void onPrepare() {
    }

    public void onStart(String url, String fileName, int fileSize) {
    }

    public void onProgress(int progress) {
    }

    public void onStop(int progress) {
    }

    public void onFinish(File file) {
    }

    public void onError(int errorCode, String errorMsg) {
    }
}
