/*
 * Launches the app's launcher activity before each test, then checks what start-up left behind and
 * how MainActivity answers calls on the com.valsanor.read channel. dart sends a method call
 * through the Flutter engine's binary messenger and returns its reply, which the tests compare as
 * a string. Each test reads the intent that the call started straight from the activity's shadow
 * before any harness step runs.
 */
package cn.valsanor.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.SaasApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

public class AppStartTest extends AppTestBase {
    private MainActivity main;

    @Before
    public void launchApp() throws Exception {
        // The launch intent must resolve to MainActivity; otherwise the assignment fails with a
        // ClassCastException.
        main = harness.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.valsanor.read"));
    }

    private DartExecutor.Reply dart(String method, Map<String, Object> arguments) {
        return main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("com.valsanor.read", method, arguments);
    }

    @Test
    public void startCopiesLogoAndSetsUpTheSdk() {
        // Start-up must have written a non-empty logo.png into the files dir; a missing file has
        // length 0 and so also fails.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png").length() > 0);
        // An empty name gives the SDK root folder itself, which start-up must have created.
        assertTrue(root("").isDirectory());
        assertEquals(RuntimeEnvironment.getApplication(), SaasApp.getContext());
        // The SDK's context must be the application, and its link mode after start-up must be 0.
        assertEquals(0, EllaReaderApi.getInstance().getLinkMode());
    }

    @Test
    public void jumpToBookDetailsOpensTheScreen() {
        // sign is sent but never checked; only code, signOpen, openType and srcPath are compared
        // in the started intent.
        DartExecutor.Reply reply = dart("jumpToBookDetails", Map.of("code", "demo", "sign", "a", "signOpen", "b", "openType", 1, "srcPath", "p"));
        assertEquals("success 跳转", reply.toString());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("demo b 1 p", intent.getStringExtra("code") + " " + intent.getStringExtra("signOpen") + " "
                + intent.getExtras().getInt("openType") + " " + intent.getStringExtra("srcPath"));
    }

    @Test
    public void marketOpensTheStorePage() {
        assertEquals("success", dart("market", null).toString());
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The store link must carry the app's own package id.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=cn.valsanor.read", intent.getAction() + " " + intent.getData());
    }

    @Test
    public void requestStorageAsksForStoragePermissions() {
        assertEquals("success", dart("requestStorage", null).toString());
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Any method name the app does not handle is answered with notImplemented.
        assertEquals("notImplemented", dart("openSettings", null).toString());
    }
}
