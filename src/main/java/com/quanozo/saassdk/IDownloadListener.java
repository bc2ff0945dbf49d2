package com.quanozo.saassdk;

/**
 * Download events of one book, delivered on the main thread.
 */
public interface IDownloadListener {
    void onStart(String bookID);

    void onProgress(String bookID, float progress);

    void onFinish(String bookID);

    void onError(String bookID, int errorCode, String errorMsg);
}
