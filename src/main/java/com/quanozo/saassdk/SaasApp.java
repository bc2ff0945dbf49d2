package com.quanozo.saassdk;

import android.content.Context;

/**
 * Holds the application context that EllaReaderApi.init was given.
 */
public class SaasApp {
    static Context context;

    public static Context getContext() {
        return context;
    }
}
