package com.quanozo.saassdk;

/**
 * Answer of a request to the reader service, delivered on the main thread.
 */
public interface IRequestListener {
    void onSuccess(String data);

    void onError(String bookCode, String errCode, String errMsg);
}
