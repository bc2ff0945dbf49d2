// Stands in for ResourceUtils of AndroidUtilCode (com.blankj:utilcode), a library served only as
// an AAR whose dependencies are not reachable here. Only the member the app calls: it copies an
// asset of the running application to a file.
package com.blankj.utilcode.util;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ResourceUtils {
    private ResourceUtils() {}

    public static boolean copyFileFromAssets(String assetsFilePath, String destFilePath) {
        File dest = new File(destFilePath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        try (InputStream in = app().getAssets().open(assetsFilePath);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The library finds the application itself; so does this, through the running ActivityThread.
    private static Application app() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
    }
}
