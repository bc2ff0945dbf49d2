/*
 * Stand-in for the native book viewer engine (a renderer, not rebuilt here). It draws no book: it
 * keeps the page and mode state, asks the reader service (system property "ella.server") for read
 * permission and the book's zip, and calls the registered BookViewerCallback as the engine does.
 */
package cn.quanozo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.app.Activity;

public class QuanoZoViewer {
    private static volatile BookViewerCallback callback;
    private static volatile boolean downloadStopped;
    private static volatile HttpURLConnection downloadConnection;
    static String bookCode;
    static String rootPath;
    static String logoPath;
    static int logoColor = 0xffffffff;
    static QuanoZoViewerActivity viewer;
    static boolean glViewExist;
    private static int currentPage = 1;
    private static int bookPages;
    private static int playMode;
    private static int volume = 100;
    private static boolean paused;
    private static final Map<Integer, String> pageTypes = new HashMap<>();
    private static final Map<Integer, Integer> questions = new HashMap<>();

    public static void setBookViewerCallback(BookViewerCallback bookViewerCallback) {
        callback = bookViewerCallback;
    }

    static BookViewerCallback callback() {
        return callback;
    }

    /** Drops the callback and the play mode, as the engine does when it is started again. */
    public static void initLib(Activity activity) {
        callback = null;
        playMode = 0;
    }

    /** Asks the service for read permission; the answer goes to onViewerReadPermissionNotice. */
    public static void requestBook(String code, String sign, String root) {
        bookCode = code;
        rootPath = root;
        new Thread(() -> {
            String answer;
            try {
                HttpURLConnection connection = open("/permission?code=" + URLEncoder.encode(code, "UTF-8")
                        + "&sign=" + URLEncoder.encode(String.valueOf(sign), "UTF-8"));
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    in.transferTo(body);
                    answer = body.toString("UTF-8");
                }
            } catch (IOException e) {
                notifyPermission(12, "联网超时");
                return;
            }
            int state;
            try {
                state = new JSONObject(answer).optInt("code", -1);
            } catch (JSONException e) {
                state = -1;
            }
            notifyPermission(state == 0 ? 11 : 12, answer);
        }).start();
    }

    private static void notifyPermission(int type, String answer) {
        BookViewerCallback cb = callback;
        if (cb != null) {
            cb.onViewerReadPermissionNotice(type, answer);
        }
    }

    /** Opens a book: the same permission request, with a fresh page and mode state. */
    public static void openBook(String code, String sign, String root, String launchLogoPath, int launchLogoColor) {
        logoPath = launchLogoPath;
        logoColor = launchLogoColor;
        currentPage = 1;
        playMode = 0;
        paused = false;
        requestBook(code, sign, root);
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ella.server") + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /** Fetches rootPath/code.zip off the main thread, reporting progress as bytes arrive. */
    public static void startDownload() {
        final String code = bookCode;
        final File target = new File(rootPath, code + ".zip");
        downloadStopped = false;
        new Thread(() -> {
            try {
                HttpURLConnection connection = open("/" + URLEncoder.encode(code, "UTF-8") + ".zip");
                downloadConnection = connection;
                long total = connection.getContentLengthLong();
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) != -1 && !downloadStopped; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        BookViewerCallback cb = callback;
                        if (cb != null) {
                            cb.onBookDownloadProgress(total > 0 ? done * 100f / total : 0f);
                        }
                    }
                }
                BookViewerCallback cb = callback;
                if (!downloadStopped && cb != null) {
                    cb.onBookDownloadFinish();
                }
            } catch (IOException e) {
                BookViewerCallback cb = callback;
                if (!downloadStopped && cb != null) {
                    cb.onStateCodeNotice(8);
                }
            }
        }).start();
    }

    public static void stopDownload() {
        downloadStopped = true;
        HttpURLConnection connection = downloadConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** Reads book.json from rootPath/code/ or from rootPath/code.zip. */
    static boolean loadBook() {
        try {
            File dir = new File(rootPath, bookCode);
            String text;
            if (new File(dir, "book.json").isFile()) {
                text = new String(Files.readAllBytes(new File(dir, "book.json").toPath()), StandardCharsets.UTF_8);
            } else {
                try (ZipFile zip = new ZipFile(new File(rootPath, bookCode + ".zip"))) {
                    ZipEntry entry = zip.getEntry("book.json");
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = zip.getInputStream(entry)) {
                        in.transferTo(body);
                    }
                    text = body.toString("UTF-8");
                }
            }
            JSONObject book = new JSONObject(text);
            bookPages = book.getInt("pages");
            pageTypes.clear();
            questions.clear();
            JSONObject types = book.optJSONObject("pageTypes");
            for (Iterator<String> keys = types == null ? null : types.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                pageTypes.put(Integer.valueOf(key), types.getString(key));
            }
            JSONObject counts = book.optJSONObject("questions");
            for (Iterator<String> keys = counts == null ? null : counts.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                questions.put(Integer.valueOf(key), counts.getInt(key));
            }
            currentPage = Math.max(1, Math.min(currentPage, bookPages));
            return bookPages > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void pageChanged() {
        QuanoZoViewerActivity activity = viewer;
        if (activity != null) {
            activity.showPage();
        }
        BookViewerCallback cb = callback;
        if (cb != null) {
            cb.isViewerReady(true);
        }
    }

    public static void pageDown() {
        if (currentPage >= bookPages) {
            BookViewerCallback cb = callback;
            if (cb != null) {
                cb.onBookEnd();
            }
            return;
        }
        currentPage++;
        pageChanged();
    }

    public static void pageUp() {
        if (currentPage > 1) {
            currentPage--;
            pageChanged();
        }
    }

    public static void gotoPage(int page) {
        if (page >= 1 && page <= bookPages) {
            currentPage = page;
            pageChanged();
        }
    }

    public static void restartCurrentPage() {
        pageChanged();
    }

    public static void endBookViewer() {
        QuanoZoViewerActivity activity = viewer;
        if (activity != null) {
            activity.finish();
        }
    }

    /** True after the viewer was destroyed without finishing, as when the system recreates it. */
    public static boolean isGLViewExist() {
        return glViewExist;
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    public static int getBookPages() {
        return bookPages;
    }

    public static boolean isLastPage() {
        return currentPage == bookPages;
    }

    public static int getBookPlayMode() {
        return playMode;
    }

    public static void setBookPlayMode(byte mode) {
        playMode = mode;
    }

    public static void setVolume(int value) {
        volume = value;
    }

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    public static Map<Integer, String> getPageTypes() {
        return new HashMap<>(pageTypes);
    }

    public static Map<Integer, Integer> getQuestionQuantity() {
        return new HashMap<>(questions);
    }
}
