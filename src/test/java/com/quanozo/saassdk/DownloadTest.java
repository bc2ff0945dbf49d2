/*
 * Calls the SDK's download, unpack and order entry points directly, passing one Recorder as every
 * listener, and checks the events it records as strings. run binds the recorder to DownloadControl
 * under id b, makes one engine call, runs six steps and returns the last event. The tests cover
 * refusing a second download, mapping engine state and permission notices to error codes, stopping
 * and deleting a partial zip, unpack success and failure, and the order answer before and after
 * payment.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import cn.valsanor.read.AppTestBase;

public class DownloadTest extends AppTestBase {
    /**
     * Filled by every recorder callback in call order; each test instance starts with an empty
     * list.
     */
    private final List<String> events = new ArrayList<>();
    private final Recorder recorder = new Recorder();
    private final EllaReaderApi api = EllaReaderApi.getInstance();
    private final DownloadControl control = DownloadControl.getInstance();

    /**
     * One object serves as download, unpack and request listener. Each callback appends one line
     * except onProgress, which records nothing, so progress never becomes the last event that run
     * reads.
     */
    private class Recorder implements IDownloadListener, IDecompressionListener, IRequestListener {
        public void onStart(String id) { events.add("start " + id); }
        public void onProgress(String id, float progress) { }
        public void onFinish(String id) { events.add("finish " + id); }
        public void onError(String id, int code, String msg) { events.add(code + " " + msg); }
        /**
         * Records whether the reported path equals the target folder's path.
         */
        public void onSuccess(String code, String path, File dir) { events.add("unpacked " + code + " " + path.equals(dir.getPath())); }
        public void onFail(String code, String tip, int progress) { events.add("fail " + code + " " + progress); }
        public void onSuccess(String data) { events.add("paid " + data); }
        public void onError(String code, String errCode, String msg) { events.add("unpaid " + code + " " + errCode + " " + msg); }
    }

    /**
     * Removes and returns the last event, so the next call reads a fresh one; it throws
     * IndexOutOfBoundsException if nothing was recorded.
     */
    private String run(Runnable engineCall) throws Exception {
        control.bindListener("b", recorder);
        engineCall.run();
        harness.run(6);
        return events.remove(events.size() - 1);
    }

    @Test
    public void secondDownloadIsRefusedWhileOneRuns() throws Exception {
        // The second start is refused at once with 1023, before any step and before the first
        // download has reported its start.
        api.startDownload(null, "demo", "s", recorder);
        api.startDownload(null, "demo", "s", recorder);
        assertEquals("[1023 下载中]", events.toString());
        assertTrue(harness.runUntil(() -> events.contains("finish demo"), 100));
        assertTrue(root("demo.zip").isFile());
    }

    @Test
    public void engineFailuresMapToErrors() throws Exception {
        // State codes 8, 9 and 10 map to 1020, 1024 and 1025. Permission notice 12 maps a JSON 404
        // body to 1021 with its msg, 联网超时 to 1020, and any other text to 1021 carrying that text.
        assertEquals("1020 书籍下载失败", run(() -> control.onStateCodeNotice(8)));
        assertEquals("1024 获取签名密钥失败", run(() -> control.onStateCodeNotice(9)));
        assertEquals("1025 流量订单失败", run(() -> control.onStateCodeNotice(10)));
        assertEquals("1021 书籍不存在", run(() -> control.onViewerReadPermissionNotice(12, "{\"code\":404,\"msg\":\"书籍不存在\"}")));
        assertEquals("1020 联网超时", run(() -> control.onViewerReadPermissionNotice(12, "联网超时")));
        assertEquals("1021 refused", run(() -> control.onViewerReadPermissionNotice(12, "refused")));
        // State code 4 must produce no event at all.
        control.onStateCodeNotice(4);
        harness.run(6);
        assertTrue(events.isEmpty());
    }

    @Test
    public void stopWhileRunningPausesAndDeletesThePartialZip() throws Exception {
        root("").mkdirs();
        // A partial file named after the bound id b; stopping during progress must delete it.
        Files.writeString(root("b.zip").toPath(), "part");
        assertEquals("1022 下载已暂停", run(() -> {
            control.onBookDownloadProgress(10);
            api.stopDownload();
        }));
        assertFalse(root("b.zip").exists());
        // Stopping again with nothing running still reports the same paused error.
        assertEquals("1022 下载已暂停", run(api::stopDownload));
    }

    @Test
    public void unpackOutcomes() throws Exception {
        root("").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(root("z.zip")))) {
            zip.putNextEntry(new ZipEntry("book.json"));
            zip.write("{}".getBytes());
        }
        Files.writeString(root("bad.zip").toPath(), "broken");
        // Before unpacking, z does not count as downloaded for mode 1.
        assertFalse(api.checkIsDownloaded("z", 1));
        api.decompressionQuanoZo(null, root("z.zip").getPath(), "z", recorder);
        api.decompressionQuanoZo(null, root("bad.zip").getPath(), "bad", recorder);
        // The two results may arrive in either order, so the check below uses contains.
        harness.runUntil(() -> events.size() == 2, 100);
        assertTrue(events.contains("unpacked z true") && events.contains("fail bad 0"));
        // After unpacking, z counts for mode 1 but not for mode 0, while bad, whose unpack failed,
        // counts for mode 0.
        assertTrue(api.checkIsDownloaded("z", 1) && !api.checkIsDownloaded("z", 0) && api.checkIsDownloaded("bad", 0));
    }

    @Test
    public void orderIsUnpaidUntilAccepted() throws Exception {
        api.requestOrder(null, "demo", "s", recorder);
        // Waits for the first answer before paying, so each request is answered with the payment
        // state it expects.
        harness.runUntil(() -> events.size() == 1, 100);
        service.setPaid(true);
        api.requestOrder(null, "demo", "s", recorder);
        harness.runUntil(() -> events.size() == 2, 100);
        assertEquals("[unpaid demo 1025 订单未支付, paid {\"code\":\"demo\",\"state\":\"PAID\"}]", events.toString());
    }
}
