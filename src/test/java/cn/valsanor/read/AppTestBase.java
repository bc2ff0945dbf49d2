/*
 * Shared setup for the app tests. Once per class it writes four books into a temp folder and
 * starts the service over them, and each test gets a fresh AppHarness. After every test it resets
 * payment, lets a details screen close, runs ten more steps, and then finishes and destroys every
 * screen still alive. Helpers resolve paths under the SDK root, read the ReaderUseImpl log, launch
 * BookDetailsActivity with fixed signs, and open a reader from a book placed on disk.
 */
package cn.valsanor.read;

import android.app.Activity;
import android.content.Intent;

import com.quanozo.saassdk.EllaReaderActivity;
import com.quanozo.saassdk.EllaReaderApi;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import readerservice.ReaderService;

/** The reader service over three books, the harness, and the app's reader log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Temp folder served by the service; each book code is a subfolder holding its book.json.
     */
    protected static File books;
    protected static ReaderService service;
    protected final AppHarness harness = new AppHarness();

    @BeforeClass
    public static void startService() throws Exception {
        books = Files.createTempDirectory("books").toFile();
        // demo lists three modes and has three pages, where page 2 is a question page with 4
        // questions. playonly and readonly list one mode each, and broken has no page count.
        AppHarness.book(books, "demo", "{\"bookMode\":\"BOOK_PLAY,BOOK_READ,BOOK_CLASS\",\"readType\":\"FORMAL_READ\",\"pages\":3,\"pageTypes\":{\"2\":\"QUESTION\"},\"questions\":{\"2\":4}}");
        AppHarness.book(books, "playonly", "{\"bookMode\":\"BOOK_PLAY\",\"pages\":2}");
        AppHarness.book(books, "readonly", "{\"bookMode\":\"BOOK_READ\",\"pages\":2}");
        AppHarness.book(books, "broken", "{\"bookMode\":\"BOOK_PLAY\"}");
        service = AppHarness.startService(books);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @After
    public void closeScreens() throws Exception {
        // Payment is reset first, so a test that set it to paid does not carry that into the next
        // test.
        service.setPaid(false);
        // Gives an open details screen up to 100 steps to finish by itself before it is forced
        // closed below.
        harness.runUntil(() -> harness.find(BookDetailsActivity.class) == null, 100);
        harness.run(10);
        // Any screen a test left alive is finished and destroyed, so the next test starts without
        // it.
        for (ActivityController<? extends Activity> c : harness.screens) {
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
    }

    /**
     * Resolves a name under the SDK root path; an empty name gives the root itself.
     */
    protected static File root(String name) {
        return new File(EllaReaderApi.getInstance().getRootPath(), name);
    }

    /** What the app's reader use logged. */
    protected static List<String> logs() {
        // Only messages logged under the ReaderUseImpl tag, in the order they were logged.
        return ShadowLog.getLogsForTag("ReaderUseImpl").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    protected BookDetailsActivity details(String code, int openType) throws Exception {
        // openType is passed as an int extra, and both signs are fixed strings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity.class)
                .putExtra("code", code).putExtra("sign", "s1").putExtra("signOpen", "s2").putExtra("openType", openType);
        return harness.launch(intent);
    }

    /** Unpacks a served book on the device and opens it as BookDetailsActivity does; returns the ready reader. */
    protected EllaReaderActivity openReader(String code) throws Exception {
        root(code).mkdirs();
        // Placing book.json under root/code is what the app opens as an unpacked book. Files.copy
        // throws if that file already exists.
        Files.copy(new File(books, code + "/book.json").toPath(), root(code + "/book.json").toPath());
        BookDetailsActivity details = details(code, 1);
        // Waits for the onControllerReady log for this code, or stops early once the details
        // screen is destroyed. find then returns null when no live reader exists, as happens for
        // broken.
        harness.runUntil(() -> logs().contains("onControllerReady " + code) || details.isDestroyed(), 100);
        return harness.find(EllaReaderActivity.class);
    }
}
