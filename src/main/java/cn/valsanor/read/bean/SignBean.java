/*
 * Holds five request values as immutable fields. The sign field stays null until genSign runs, and
 * after that the getters expose all six values.
 */
package cn.valsanor.read.bean;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Sign parameters; genSign sets sign to the lower-case hex MD5 of the five values in order
 * followed by the secret. The getters are what fastjson writes.
 */
public class SignBean {
    private final String oidcId;
    private final String appKey;
    private final String nonce;
    private final String timestamp;
    private final String callerAppKey;
    private String sign;

    public SignBean(String oidcId, String appKey, String nonce, String timestamp, String callerAppKey) {
        this.oidcId = oidcId;
        this.appKey = appKey;
        this.nonce = nonce;
        this.timestamp = timestamp;
        this.callerAppKey = callerAppKey;
    }

    /**
     * A null value enters the concatenation as the text "null". The order of the parts is fixed,
     * so swapping any two values changes the sign.
     */
    public void genSign(String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (oidcId + appKey + nonce + timestamp + callerAppKey + secret).getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, digest) reads the 16 bytes as a positive number, and %032x pads it
            // with zeros. A digest that starts with a zero byte therefore still gives 32 hex
            // digits.
            sign = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOidcId() {
        return oidcId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getNonce() {
        return nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getCallerAppKey() {
        return callerAppKey;
    }

    public String getSign() {
        return sign;
    }
}
