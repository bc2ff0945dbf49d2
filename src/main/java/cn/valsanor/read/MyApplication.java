/*
 * Configures the reader SDK once at process start: it copies loading.png from assets to an
 * internal logo file, then sets the link mode, the valsanor root folder, the zip mode and the
 * launch logo before init.
 */
package cn.valsanor.read;

import android.app.Application;

import com.blankj.utilcode.util.ResourceUtils;
import com.quanozo.saassdk.EllaReaderApi;

import java.io.File;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initEllaReader();
    }

    private void initEllaReader() {
        String logoPath = getFilesDir() + File.separator + "logo.png";
        // The copy runs first so that logoPath names an existing file when setLaunchLogoPath
        // receives it.
        ResourceUtils.copyFileFromAssets("loading.png", logoPath);
        EllaReaderApi.getInstance()
                .setLinkMode(0)
                .setRootPath(getExternalFilesDir(null).getAbsolutePath() + File.separator + "valsanor")
                .setDownloadZipMode(1)
                .setLaunchLogoPath(logoPath, 0xff, 0xff, 0xff, 0xff)
                .init(this);

        EllaReaderApi.isDebug(true);
    }
}
