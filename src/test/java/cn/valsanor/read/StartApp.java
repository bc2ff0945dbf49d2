/*
 * Manual run of the whole app against the books in stubs/books, with printing on. It launches the
 * main screen and sends jumpToBookDetails with the code from the book system property and signs
 * from genSign. It then runs until a reader shows a page counter or the attempt ends without one.
 * Nothing is asserted; the result is the printed screens and texts.
 */
package cn.valsanor.read;

import android.app.Activity;
import android.content.Intent;

import com.quanozo.saassdk.EllaReaderActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import readerservice.ReaderService;

/** The start command (README): mvn -B test -Dtest=StartApp -Dbook=CODE. The plain test run leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static ReaderService service;

    @BeforeClass
    public static void startService() throws Exception {
        // A relative path, resolved against the working directory of the test run.
        service = AppHarness.startService(new File("stubs/books"));
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        harness.print = true;
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.valsanor.read");
        FlutterActivity main = harness.launch(launcher);
        // Falls back to demo001 when -Dbook is not given.
        String code = System.getProperty("book", "demo001");
        System.out.println("Dart: jumpToBookDetails " + code);
        Object reply = main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("com.valsanor.read", "jumpToBookDetails",
                Map.of("code", code, "sign", BookDetailsActivity.genSign("user", "app"), "signOpen", BookDetailsActivity.genSign("user", "app"), "openType", 0, "srcPath", ""));
        System.out.println("reply: " + reply);
        // Ends when a reader shows " / " as in a page counter, or when more than one screen was
        // launched and neither a details screen nor a reader is live. It gives up after 300 steps
        // and 30 s.
        harness.runUntil(() -> {
            EllaReaderActivity reader = harness.find(EllaReaderActivity.class);
            return reader != null && AppHarness.texts(reader.getWindow().getDecorView()).contains(" / ")
                    || harness.screens.size() > 1 && harness.find(BookDetailsActivity.class) == null && reader == null;
        }, 300);
        // A few extra steps let the last screen texts print.
        harness.run(3);
    }
}
