package com.quanozo.saassdk;

import org.json.JSONObject;

/**
 * Answer of EllaNet, called on its worker thread.
 */
public interface ICallback {
    void onSuccess(JSONObject object);

    void onError(String errCode, String msg);
}
