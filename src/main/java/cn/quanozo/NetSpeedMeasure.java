package cn.quanozo;

import android.net.TrafficStats;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

class NetSpeedMeasure {

    public static byte[] getFileFromUrl(String urlStr, NetWorkSpeedInfo netWorkSpeedInfo) {
        InputStream is = null;
        // test the speed every 1 seconds.
        long speedCaluTime = 1000;
        long netBytesOneSeconds = 0;
        int secondsUsed = 0;
        long totalBytes;

        long startReadTime = 0;
        byte[] buf = null;
        try {

            Log.d("URL:", urlStr);

            URL url = new URL(urlStr);
            URLConnection uConn = url.openConnection();
            /*设置超时为20秒*/
            uConn.setConnectTimeout(20000);
            uConn.setReadTimeout(20000);
            totalBytes = uConn.getContentLength();
            // An unknown (-1) or empty length reports zero speeds and returns null before the
            // stream opens.
            if (totalBytes <= 0){
                XSNativeVoiceEvaluation.currentSpeed(0,0);
                XSNativeVoiceEvaluation.finishMeasure(0);

                return null;
            }
            is = uConn.getInputStream();

            netWorkSpeedInfo.totalBytes = totalBytes;

            // init buffer data; it grows with the received bytes up to the total byte;
            buf = new byte[(int) Math.min(totalBytes, 8192)];
            long startTime = System.currentTimeMillis();
            startReadTime = System.currentTimeMillis();
            // TrafficStats counts bytes sent by the whole device, so speed2server is the
            // device-wide upload rate, not this connection's.
            long netTotalBytesInit = TrafficStats.getTotalTxBytes();
            int index = 0;
            int byteValue = 0;
            while ((byteValue = is.read()) != -1) {
                netWorkSpeedInfo.hadFinishedBytes += 1;

                netBytesOneSeconds += 1;
                long elapsed = System.currentTimeMillis() - startReadTime;

                if (elapsed >= speedCaluTime) {
                    secondsUsed++;

                    // Bytes are scaled to a second before the division, so a link under 1000
                    // bytes per second still reports its speed.
                    netWorkSpeedInfo.speed = (netBytesOneSeconds * 1000) / elapsed;


                    long currentNetBytesNumber = TrafficStats.getTotalTxBytes();

                    long sent2server = currentNetBytesNumber - netTotalBytesInit;

                    long speed2server = (sent2server * 1000) / elapsed;

                    XSNativeVoiceEvaluation.currentSpeed(netWorkSpeedInfo.speed,(int) speed2server);
                    // Both baselines restart after each report, so every sample covers only the
                    // latest interval.
                    netTotalBytesInit = TrafficStats.getTotalTxBytes();
                    startReadTime = System.currentTimeMillis();

                    // stop measuring after five sampling intervals.
                    if (secondsUsed >= 5) {
                        long usedms = System.currentTimeMillis() - startTime;

                        long speed = netWorkSpeedInfo.hadFinishedBytes * 1000 / usedms;

                        XSNativeVoiceEvaluation.finishMeasure(speed);

                        break;
                    } else {
                        netBytesOneSeconds = 0;
                    }
                }


                // Every byte up to the content length is stored; once the count reaches it, the
                // overall average since startTime is reported and reading stops.
                if (netWorkSpeedInfo.hadFinishedBytes <= totalBytes) {
                    if (index >= buf.length) {
                        // Capacity doubles but never exceeds totalBytes, e.g. 8192, 16384, 32768,
                        // then totalBytes.
                        buf = Arrays.copyOf(buf, (int) Math.min(totalBytes, (long) buf.length * 2));
                    }
                    buf[index] = (byte) byteValue;
                    index++;

                }
                if (netWorkSpeedInfo.hadFinishedBytes >= totalBytes) {
                    // At least 1 ms, so a file read within the first millisecond gives a speed.
                    long usedms = Math.max(1, System.currentTimeMillis() - startTime);

                    long speed = netWorkSpeedInfo.hadFinishedBytes * 1000 / usedms;

                    XSNativeVoiceEvaluation.finishMeasure(speed);
                    break;

                }

            }
        } catch (Exception e) {
            Log.e("exception : ", "" + e.getMessage());
            // Read or connect failures use code 10000; close failures use 10001.
            XSNativeVoiceEvaluation.measureFailure(10000, e.getMessage());


        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Log.e("exception : ", e.getMessage());
                XSNativeVoiceEvaluation.measureFailure(10001, e.getMessage());

            }

        }

        // May be null or partly filled if reading stopped early.
        return buf;
    }
}
