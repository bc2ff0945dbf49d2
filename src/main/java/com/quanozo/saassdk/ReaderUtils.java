package com.quanozo.saassdk;

import android.util.Log;

import cn.quanozo.QuanoZoViewer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The SDK's own helpers: logging, error texts and the engine calls shared by its controls.
 */
class ReaderUtils {
    /** Set by EllaReaderApi.isDebug; only debug output depends on it. */
    static volatile boolean debug;

    static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Deletes the partial zip of DownloadControl's current book. */
    static void cleanDownload() {
        String bookId = DownloadControl.getInstance().bookId;
        if (bookId != null) {
            new File(EllaReaderApi.getInstance().getRootPath(), bookId + ".zip").delete();
        }
    }

    /** The "msg" of a JSON error body; an empty string for anything else. */
    static String parseErrorMessage(String text) {
        if (text == null) {
            return "";
        }
        try {
            return new JSONObject(text).optString("msg");
        } catch (JSONException e) {
            return "";
        }
    }

    static void finishReader() {
        QuanoZoViewer.endBookViewer();
    }

    static void prepareRestore(ReaderControl2 control) {
        QuanoZoViewer.setBookViewerCallback(control);
    }
}
