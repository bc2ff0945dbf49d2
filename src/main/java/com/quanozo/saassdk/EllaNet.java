/*
 * Sends form-encoded POST requests for words and for an order to the server address plus a path.
 * post joins name/value pairs into a UTF-8 form, writes it, reads the whole reply and parses it as
 * JSON. The callback runs on the worker thread, so callers must switch to the main thread before
 * touching views.
 */
package com.quanozo.saassdk;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the reader service at the system property "ella.server", made off the main thread.
 * An answer with code 0 is a success; any other code, or no answer, is an error.
 */
class EllaNet {

    static void requestWords(Context context, int linkMode, String sign, String words, ICallback callback) {
        post("/words", callback, "linkMode", String.valueOf(linkMode), "sign", sign, "words", words);
    }

    static void requestOrder(Context context, int linkMode, String bookCode, String sign, ICallback callback) {
        post("/order", callback, "linkMode", String.valueOf(linkMode), "code", bookCode, "sign", sign);
    }

    /**
     * params alternate name and value. For example, ("linkMode","1","sign","a b") gives
     * linkMode=1&sign=a+b. A null value is sent as the text null, and an odd count throws inside
     * the try and ends in onError.
     */
    private static void post(String path, ICallback callback, String... params) {
        new Thread(() -> {
            JSONObject answer;
            try {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < params.length; i += 2) {
                    form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ella.server") + path).openConnection();
                // Both timeouts are 10 seconds. An HTTP error status makes getInputStream throw,
                // so that case lands in the catch just like a timeout does.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                answer = new JSONObject(body.toString("UTF-8"));
            } catch (Exception e) {
                ReaderUtils.logError("EllaNet", path + " failed: " + e);
                // Every failure, from a malformed address to a reply that is not JSON, is reported
                // as code "-1" with the same fixed message.
                callback.onError("-1", "联网超时");
                return;
            }
            // A reply without a numeric code reads as -1 and is treated as an error. Its msg is an
            // empty string when the reply has none.
            if (answer.optInt("code", -1) == 0) {
                callback.onSuccess(answer);
            } else {
                callback.onError(String.valueOf(answer.optInt("code", -1)), answer.optString("msg"));
            }
        }).start();
    }
}
