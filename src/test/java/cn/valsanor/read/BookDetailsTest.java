/*
 * Drives BookDetailsActivity against the reader service. The tests cover downloading with
 * progress, failure for an unknown code, opening a zip or an unpacked folder already on disk,
 * replacing a corrupt zip, and the paid check in link mode 2. readerShown requires both the
 * reader's success log for demo and the details screen being gone. It also checks the warning
 * shown for the always-finish-activities setting and the fields and MD5 of genSign.
 */
package cn.valsanor.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanozo.saassdk.EllaReaderActivity;
import com.quanozo.saassdk.EllaReaderApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BookDetailsTest extends AppTestBase {

    private static String tip(BookDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.tip_loading)).getText().toString();
    }

    /**
     * Both parts must hold: the reader logged success for demo, and no live details screen
     * remains.
     */
    private boolean readerShown() {
        return logs().contains("onReaderSuccess demo") && harness.find(BookDetailsActivity.class) == null;
    }

    @Test
    public void downloadShowsProgressThenOpensTheReaderAndCloses() throws Exception {
        BookDetailsActivity details = details("demo", 0);
        // The tip must reach the full 100% before the reader opens.
        assertTrue(harness.runUntil(() -> tip(details).equals("书籍下载中...100%"), 100));
        assertTrue(harness.runUntil(this::readerShown, 100));
        assertNotNull(harness.find(EllaReaderActivity.class));
        // After a download, the zip remains at root/demo.zip.
        assertTrue(root("demo.zip").isFile());
    }

    @Test
    public void unknownBookShowsFailureAndCloses() throws Exception {
        BookDetailsActivity details = details("missing", 0);
        assertTrue(harness.runUntil(() -> tip(details).equals("下载失败！"), 50));
        assertTrue(harness.runUntil(details::isDestroyed, 20));
    }

    @Test
    public void zipOnDiskIsUnpackedAndOpened() throws Exception {
        root("").mkdirs();
        // Writes root/demo.zip by hand with only demo's book.json, so openType 1 must unpack it
        // instead of downloading.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(root("demo.zip")))) {
            zip.putNextEntry(new ZipEntry("book.json"));
            zip.write(Files.readAllBytes(books.toPath().resolve("demo/book.json")));
        }
        details("demo", 1);
        assertTrue(harness.runUntil(this::readerShown, 100));
        assertTrue(root("demo/book.json").isFile());
        // Unpacking must remove the zip once the folder exists.
        assertFalse(root("demo.zip").exists());
    }

    @Test
    public void unpackedBookOpens() throws Exception {
        assertNotNull(openReader("demo"));
    }

    @Test
    public void brokenZipIsDeletedAndDownloadedAgain() throws Exception {
        root("").mkdirs();
        // A file that is not a zip must be deleted and downloaded again; new ZipFile below throws
        // if the new file is still not a valid zip.
        Files.writeString(root("demo.zip").toPath(), "not a zip");
        details("demo", 1);
        assertTrue(harness.runUntil(this::readerShown, 100));
        new ZipFile(root("demo.zip")).close();
    }

    @Test
    public void unpaidOrderStopsTheDownloadInLinkMode2() throws Exception {
        EllaReaderApi.getInstance().setLinkMode(2);
        BookDetailsActivity details = details("demo", 0);
        // A fixed thirty steps rather than runUntil, because the checks are that nothing was
        // downloaded and that the screen closed within that time.
        harness.run(30);
        assertFalse(root("demo.zip").exists());
        assertEquals("下载失败！", tip(details));
        assertTrue(details.isDestroyed());
    }

    @Test
    public void paidOrderDownloadsInLinkMode2() throws Exception {
        EllaReaderApi.getInstance().setLinkMode(2);
        // Makes the order check succeed; closeScreens sets it back to unpaid.
        service.setPaid(true);
        details("demo", 0);
        assertTrue(harness.runUntil(this::readerShown, 100));
    }

    @Test
    public void dontKeepActivitiesWarnsAndOpensDeveloperSettings() throws Exception {
        // With always-finish-activities set to 1, the details screen shows a warning dialog during
        // launch, before any step runs.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        BookDetailsActivity details = details("missing", 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(details).getNextStartedActivity().getAction());
    }

    @Test
    public void genSignSignsTheFiveValuesWithTheSecret() throws Exception {
        // The JSON has exactly six fields: oidcId, appKey, callerAppKey, nonce, timestamp and
        // sign.
        JSONObject sign = JSON.parseObject(BookDetailsActivity.genSign("user1", "key2"));
        assertEquals(6, sign.size());
        // The signed text joins user id, app key, nonce, timestamp, caller key and app secret in
        // that order, with no separators.
        String text = "user1YOUR_APP_KEY" + sign.getString("nonce") + sign.getString("timestamp") + "key2YOUR_APP_SECRET";
        // Signum 1 keeps the digest positive, and %032x pads it to 32 lowercase hex digits, so
        // leading zeros are kept.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        assertEquals(md5, sign.getString("sign"));
        assertEquals("user1 YOUR_APP_KEY key2", sign.getString("oidcId") + " " + sign.getString("appKey") + " " + sign.getString("callerAppKey"));
    }
}
