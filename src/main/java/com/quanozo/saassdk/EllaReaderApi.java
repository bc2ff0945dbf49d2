/*
 * Keeps one shared instance. Its setters configure link mode, root path, zip mode and launch logo,
 * and init stores the application context and creates the root folder. Downloads and opening a
 * book both go through QuanoZoViewer, and each first installs its own viewer callback. Four
 * volatile flags guard against overlapping downloads and a second reader: startReader sets
 * requesting, and release clears it together with readerOpened. Results from network and unpacking
 * work arrive on worker threads, and mainHandler posts them to the main thread before any listener
 * sees them.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.BookInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The SDK's facade: settings, download, unpacking, the order request and opening the reader.
 */
public class EllaReaderApi {
    private static final EllaReaderApi instance = new EllaReaderApi();
    /**
     * Bound to the main looper, so listener calls posted from worker threads run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int linkMode;
    private String rootPath;
    private int downloadZipMode;
    private String launchLogoPath;
    private int launchLogoColor;
    /**
     * volatile, so a value written on one thread is seen by reads on another.
     */
    private volatile boolean downloading;
    private volatile boolean downloadBusy;
    private volatile boolean readerOpened;
    private volatile boolean requesting;

    public static EllaReaderApi getInstance() {
        return instance;
    }

    /** Turns the SDK's debug logging on or off. */
    public static void isDebug(boolean debug) {
        ReaderUtils.debug = debug;
    }

    public EllaReaderApi setLinkMode(int linkMode) {
        this.linkMode = linkMode;
        return this;
    }

    public int getLinkMode() {
        return linkMode;
    }

    public EllaReaderApi setRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    public EllaReaderApi setDownloadZipMode(int downloadZipMode) {
        this.downloadZipMode = downloadZipMode;
        return this;
    }

    /**
     * The four channels are packed into one ARGB int. For example, (255, 0, 0, 0) gives opaque
     * black, 0xFF000000.
     */
    public EllaReaderApi setLaunchLogoPath(String path, int a, int r, int g, int b) {
        this.launchLogoPath = path;
        this.launchLogoColor = Color.argb(a, r, g, b);
        return this;
    }

    /**
     * setRootPath must run first, because new File(null) throws NullPointerException. EllaTTs and
     * PermissionUtils read the context stored here through SaasApp.getContext.
     */
    public void init(Context context) {
        SaasApp.context = context.getApplicationContext();
        new File(rootPath).mkdirs();
    }

    void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    void setDownloadBusy(boolean downloadBusy) {
        this.downloadBusy = downloadBusy;
    }

    void setReaderOpened(boolean readerOpened) {
        this.readerOpened = readerOpened;
    }

    void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /** Clears the reader's flags once it has closed. */
    void release() {
        readerOpened = false;
        requesting = false;
    }

    /** Downloads the book's zip to the root path; one download at a time. */
    public void startDownload(Activity activity, String code, String sign, IDownloadListener listener) {
        // A call made while either flag is set is refused at once with error 1023 and never
        // reaches the engine.
        if (downloadBusy || downloading) {
            listener.onError(code, 1023, "下载中");
            return;
        }
        // The flag is set before the engine call, so a call that arrives in the meantime is
        // refused. This class sets it back only through setDownloadBusy.
        setDownloadBusy(true);
        DownloadControl.getInstance().bindListener(code, listener);
        QuanoZoViewer.setBookViewerCallback(DownloadControl.getInstance());
        QuanoZoViewer.requestBook(code, sign, rootPath);
    }

    public void stopDownload() {
        DownloadControl.getInstance().stopDownload();
    }

    public void requestOrder(Activity activity, String code, String sign, IRequestListener listener) {
        EllaNet.requestOrder(activity, linkMode, code, sign, new ICallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // opt returns null for a missing data field, so the listener then receives the
                // text "null". An object or array arrives as its JSON text.
                mainHandler.post(() -> listener.onSuccess(String.valueOf(object.opt("data"))));
            }

            @Override
            public void onError(String errCode, String msg) {
                // The listener's first argument is the book code given to this call, not a value
                // taken from the reply.
                mainHandler.post(() -> listener.onError(code, errCode, msg));
            }
        });
    }

    /** Unpacks the zip into rootPath/code off the main thread and deletes it once unpacked. */
    public void decompressionQuanoZo(Activity activity, String zipPath, String code, IDecompressionListener listener) {
        // Entries land under rootPath/code. For example, entry "pages/1.png" of book A1 becomes
        // rootPath/A1/pages/1.png.
        File bookDir = new File(rootPath, code);
        new Thread(() -> {
            try (ZipFile zip = new ZipFile(zipPath)) {
                byte[] buffer = new byte[8192];
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(bookDir, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Parent folders are created for each file as well, because a zip may list a
                    // file before its folder entry, or without one at all.
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            } catch (Exception e) {
                ReaderUtils.logError("EllaReaderApi", "unpack " + zipPath + " failed: " + e);
                // progress is always 0 here. Files written before the failure stay on disk, and
                // the zip is kept.
                mainHandler.post(() -> listener.onFail(code, "解压失败:" + e.getMessage(), 0));
                return;
            }
            // The zip is deleted only after every entry has been written. The result of the delete
            // is not checked.
            new File(zipPath).delete();
            mainHandler.post(() -> listener.onSuccess(code, bookDir.getPath(), bookDir));
        }).start();
    }

    /** With zip mode 1, whether the book is unpacked; otherwise whether its zip is on disk. */
    public boolean checkIsDownloaded(String code, int zipMode) {
        // Zip mode 1 looks for rootPath/code/book.json, and any other mode looks for
        // rootPath/code.zip. A successful unpack deletes the zip, so an unpacked book reads as
        // downloaded only in mode 1.
        if (zipMode == 1) {
            return new File(new File(rootPath, code), "book.json").isFile();
        }
        return new File(rootPath, code + ".zip").isFile();
    }

    public void startReader(Activity activity, BookInfo bookInfo) {
        // A refused call only writes to the log, and the reader use hears nothing of it.
        if (readerOpened || requesting) {
            ReaderUtils.logError("EllaReaderApi", "startReader refused: a reader is open or a request runs");
            return;
        }
        Bundle params = new Bundle();
        params.putString("bookCode", bookInfo.getBookCode());
        params.putInt("linkMode", linkMode);
        params.putInt("bookPlayMode", 0);
        // The sign comes from bookInfo, whatever book code the reader asks about. A null or empty
        // sign is reported through onErr.
        IEllaSign sign = (bookCode, callBack) -> {
            if (TextUtils.isEmpty(bookInfo.getSign())) {
                callBack.onErr("sign is empty");
            } else {
                callBack.onGetSign(bookInfo.getSign());
            }
        };
        // ReaderControl2 is initialised before requesting is set and before it becomes the viewer
        // callback. It therefore holds the reader use, the sign source and the params when
        // openBook starts.
        ReaderControl2.getInstance().init(activity, bookInfo.getReaderUse(), sign, params);
        // From here on, further startReader calls are refused until release clears the flag.
        setRequesting(true);
        QuanoZoViewer.setBookViewerCallback(ReaderControl2.getInstance());
        QuanoZoViewer.openBook(bookInfo.getBookCode(), bookInfo.getSign(), rootPath, launchLogoPath, launchLogoColor);
    }
}
