/*
 * Shows a fullscreen loading screen that fetches a book through the reader SDK, hands it to the
 * SDK's reader, and then closes itself. The intent extras supply the book code, two signatures,
 * openType and srcPath. When openType is 0, message 0 starts a download one second later; any
 * other value first tries to unpack a stored zip and falls back to downloading. The download,
 * order and reader callbacks write their status into tip_loading and queue message 1, which
 * finishes the activity after a delay. Before the layout is set, two checks may show dialogs
 * warning that developer settings can stop the reader from working.
 */
package cn.valsanor.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import cn.valsanor.read.bean.SignBean;
import cn.valsanor.read.ella.ReaderUseImpl;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.IDecompressionListener;
import com.quanozo.saassdk.IDownloadListener;
import com.quanozo.saassdk.IRequestListener;
import com.quanozo.saassdk.data.BookInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

public class BookDetailsActivity extends Activity {
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private String code, sign,signOpen;
    private TextView tip_loading;
    ProgressDialog downloadDialog, readDialog;
    AlertDialog noActivityDialog, backgroundLimitDialog;


    /**
     * Builds a progress dialog that neither the back key nor an outside tap can close, so only
     * code can dismiss it.
     */
    public ProgressDialog getDialog(){
        ProgressDialog dialog = new ProgressDialog(BookDetailsActivity.this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    // 0: 开始下载书籍, 1: 关闭页面
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 downloads whatever the code field holds when it arrives, and message 1
            // ends the screen; returning false lets the Handler's own empty handleMessage run as
            // well.
            switch (msg.what) {
                case 0:
                    downloadBook(code);
                    break;
                case 1:
                    finish();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private final String readMode = "FORMAL_READ";//阅读模式
    /**
     * 0 means download first; any other value means try the zip already on disk first.
     */
    private int openType = 0;
    private String srcPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, or Android throws when the
        // feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Both checks only show a dialog over the screen, and the book load goes on either way.
        checkNoActivity();
        checkBackgroundLimitType();
        setContentView(R.layout.activity_book_details);
        ImageView imageViewLoading = findViewById(R.id.img_loading1);
        DrawableImageViewTarget drawableImageViewTarget = new DrawableImageViewTarget(imageViewLoading);
        Glide.with(this).load(AppCompatResources.getDrawable(this, R.drawable.book_loading2)).into(drawableImageViewTarget);
        downloadDialog = getDialog();
        readDialog = getDialog();
        // getExtras() is null if the intent carries no extras, so this screen needs extras to
        // start; a missing openType reads as 0, the download path.
        code = getIntent().getExtras().getString("code");
        sign = getIntent().getExtras().getString("sign");
        signOpen = getIntent().getExtras().getString("signOpen");
        openType = getIntent().getExtras().getInt("openType");
        srcPath = getIntent().getExtras().getString("srcPath");

        tip_loading = findViewById(R.id.tip_loading);

        // The one-second delay is sent through message 0, so the download starts on the main
        // thread after the loading image is up.
        if (openType == 0)
            handler.sendEmptyMessageDelayed(0, 1 * 1000);
        else {
            // For code "B1", decompress looks for valsanor/B1.zip under the external files
            // directory and reports through this listener.
            decompress(code, new IDecompressionListener() {
                @Override
                public void onSuccess(String code, String zipDecompressPath, File bookDir) {
                    tip_loading.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    // openBook receives the book code here, not zipDecompressPath or bookDir.
                    openBook(code);
                }

                @Override
                public void onFail(String code, String tipStr, int progress) {
                    // The retry deletes the zip at the same path decompress checked,
                    // getExternalFilesDir(null)/valsanor/<code>.zip, before downloading again, so the
                    // delete cannot hit the new download.
                    tip_loading.post(new Runnable() {
                        @Override
                        public void run() {

                            //解压失败，重新下载并删除之前的压缩包
                            try {
                                // getExternalFilesDir can return null when shared storage is
                                // unavailable; the catch absorbs the resulting exception so the
                                // download below still runs.
                                File file = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator + "valsanor" + File.separator + code + ".zip");
                                file.delete();
                            }catch (Exception e){

                            }
                            // Runs inside the posted Runnable, so the fresh download is started
                            // from the main thread.
                            downloadBook(code);
                        }
                    });

                }
            });
        }
    }

    /**
     * Progress updates the label, a finished download opens the reader with the zip path, and an
     * error shows the failure and closes the screen after one second.
     */
    IDownloadListener downloadListener = new IDownloadListener() {
        @Override
        public void onStart(String bookID) {

        }

        @Override
        public void onProgress(String bookID, float progress) {
            downloadDialog.dismiss();

            // Math.round turns a float such as 42.6 into 43, which is shown as "43%".
            tip_loading.setText("书籍下载中..." + String.valueOf(Math.round(progress))+"%");
        }

        @Override
        public void onFinish(String zipPath) {

            downloadDialog.dismiss();
            // On this path openBook receives the zip path the SDK reports, whereas the decompress
            // path passes the book code.
            openBook(zipPath);

        }


        @Override
        public void onError(String bookID, int errorCode, String errorMsg) {

            tip_loading.setText("下载失败！");
            downloadDialog.dismiss();
            // The one-second delay keeps the failure text visible before finish().
            handler.sendEmptyMessageDelayed(1, 1 * 1000);

        }
    };


    void downloadBook(String code) {

        // In link mode 2, an order is requested with the sign before any download; in every other
        // mode the download starts at once.
        if (EllaReaderApi.getInstance().getLinkMode() == 2) {

            EllaReaderApi.getInstance().requestOrder(this, code, sign, new IRequestListener() {
                @Override
                public void onSuccess(String packageMsg) {
                    // Uses the outer code and sign; packageMsg is not passed on.
                    EllaReaderApi.getInstance().startDownload(BookDetailsActivity.this, code, sign, downloadListener);
                }

                @Override
                public void onError(String bookCode, String errCode, String errMsg) {
                    downloadDialog.dismiss();
                    // A refused order ends the screen as a failed download does.
                    tip_loading.setText("下载失败！");
                    handler.sendEmptyMessageDelayed(1, 1 * 1000);

                }
            });

        } else
            EllaReaderApi.getInstance().startDownload(this, code, sign, downloadListener);

    }

    /**
     * Pairs path with signOpen in a BookInfo whose ReaderUseImpl listener dismisses readDialog on
     * success and, on error, shows the SDK's message and closes the screen after one second.
     */
    void openBook(String path) {

        BookInfo bookInfo = new BookInfo(path, signOpen, new ReaderUseImpl(this, path, true) {

            @Override
            public void onSuccess() {
                super.onSuccess();
                readDialog.dismiss();
            }

            @Override
            public void onError(int errorCode, String err) {
                readDialog.dismiss();
                tip_loading.setText(err);
                handler.sendEmptyMessageDelayed(1, 1 * 1000);
            }

            @Override
            public void onExit() {
                super.onExit();
            }
        });

        overridePendingTransition(0, 0);
        EllaReaderApi.getInstance().startReader(BookDetailsActivity.this, bookInfo);
        // The close is queued whether or not onSuccess arrives, so this screen always leaves about
        // two seconds after the reader is asked to start.
        handler.sendEmptyMessageDelayed(1, 2 * 1000);
    }

    /**
     * 生成签名参数，返回JSON字符串
     */
    public static String genSign(String oidcId, String appKey) {
        // A random UUID nonce and the current time in milliseconds make each call produce a
        // different signature payload.
        String nonce = UUID.randomUUID().toString();
        String ts = String.valueOf(System.currentTimeMillis());
        SignBean signBean = new SignBean(oidcId, APP_KEY, nonce, ts, appKey);
        // Runs before serialization, so whatever genSign sets on the bean appears in the returned
        // JSON.
        signBean.genSign(APP_SECRET);
        return JSON.toJSONString(signBean);
    }


    /**
     * 检测是否开启"不保留活动"
     */
    public void checkNoActivity() {

            // The setting reads 1 when "Don't keep activities" is on; 0 is the default when it is
            // unset.
            if (Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
                noActivityDialog = new AlertDialog.Builder(this)
                        .setMessage("由于您已开启'不保留活动',可能会导致图书无法正常阅读.我们建议您点击左下方'设置'按钮,在'开发者选项'中关闭'不保留活动'功能.")
                        .setNegativeButton("取消", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton("设置", (dialog, which) -> {
                            startSettingActivity();
                        })
                        .show();

        }

    }

    /**
     * 检测后台运行是否受限
     */
    public void checkBackgroundLimitType() {
        try {
            // The system's process limit is read by reflection on the hidden
            // ActivityManagerNative; if any reflective step throws, the warning is skipped without
            // notice.
            Class activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            Method getDefault = activityManagerNativeClass.getMethod("getDefault");
            Object amn = getDefault.invoke(activityManagerNativeClass);
            Class iActivityManagerClass = amn.getClass();
            Method getProcessLimit = iActivityManagerClass.getMethod("getProcessLimit");
            int limit = (int) getProcessLimit.invoke(amn);
            // A process limit of 0 means no background processes are kept, which is the case this
            // warns about.
            if(limit==0){
                backgroundLimitDialog = new AlertDialog.Builder(this)
                        .setMessage("后台运行受限,可能会导致图书无法正常阅读.我们建议您点击左下方'设置'按钮,在'开发者选项'中更改后台运行限制")
                        .setNegativeButton("取消", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton("设置", (dialog, which) -> {
                            startSettingActivity();
                        })
                        .show();
            }
        } catch (Exception e) {
        }
    }


    private void decompress(String bookID, IDecompressionListener decompressionListener) {

        // Matches the root path MyApplication passes to setRootPath, so the zips the SDK downloads
        // land here.
        File f = new File(getExternalFilesDir(null), "valsanor");
        File file = new File(f, bookID + ".zip");
        // If the zip exists, the SDK unpacks it; if not, but checkIsDownloaded(bookID, 1) is true,
        // success is reported at once; otherwise onFail fires with progress 0, and onCreate reacts
        // by downloading again.
        if (file.exists()) {
            EllaReaderApi.getInstance().decompressionQuanoZo(this, file.getPath(), bookID, decompressionListener);
        } else {
            if (EllaReaderApi.getInstance().checkIsDownloaded(bookID, 1)) {
                decompressionListener.onSuccess(bookID, file.getPath(), file);
            } else {
                decompressionListener.onFail(bookID, file.getPath() + "不存在", 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The warnings may still be open when the delayed message 1 closes the screen.
        if (noActivityDialog != null) noActivityDialog.dismiss();
        if (backgroundLimitDialog != null) backgroundLimitDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Both warning dialogs' "设置" buttons open the developer options through this method.
     */
    public void startSettingActivity() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

}
