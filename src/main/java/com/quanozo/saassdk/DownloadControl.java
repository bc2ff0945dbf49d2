/*
 * Singleton BookViewerCallback that turns the viewer library's download notices into calls on one
 * bound IDownloadListener, posting each call on the main thread. bindListener sets the book id and
 * listener, notice 11 in onViewerReadPermissionNotice reports the start and begins the viewer
 * download, and each progress callback sets the shared downloading flag. Finish, failure codes,
 * permission state 12 and stopDownload end the run. Those endings schedule the flag reset at 490
 * ms and the listener call plus release at 500 ms, so the flags are already false when the
 * listener hears of the end.
 */
package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

class DownloadControl implements BookViewerCallback {

    /**
     * Every listener call is posted through this main-looper handler, so the listener always runs
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    IDownloadListener listener;
    String bookId;
    /**
     * Static and volatile; each progress callback sets it true, and only the delayed task in
     * resetDownloadState clears it. stopDownload reads it to choose between stopping the viewer
     * and only reporting a pause.
     */
    private static volatile boolean downloading;

    /**
     * Holder idiom: the JVM builds the instance once, when DownloadControlInstance is first loaded
     * on the first call here.
     */
    static DownloadControl getInstance(){
        return DownloadControlInstance.instance;
    }

    private DownloadControl(){

    }
    /**
     * Flags clear at 490 ms; at 500 ms the listener gets error 1022 and release(false) runs the
     * download cleanup and drops the binding.
     */
    void notifyPaused(){
        resetDownloadState();
        mainHandler.postDelayed(() -> {
            if(listener != null){
                listener.onError(bookId ,1022, "下载已暂停");
            }
            release(false);
        }, 500);
    }
    /**
     * Replaces any earlier binding, so later notices report to this listener with this book id.
     */
    void bindListener(String bookId, IDownloadListener listener){
        this.bookId = bookId;
        this.listener =listener;
    }

    void stopDownload(){
        //是否是下载流程中
        if(downloading) {
            try {
                QuanoZoViewer.stopDownload();
                notifyPaused();
            }catch (Throwable e){
                // If the viewer throws, the listener is still told of the pause and the flags are
                // reset.
                notifyPaused();
                ReaderUtils.logError("stopDownload", e.getMessage());
            }
        }else{
            //没有在下载中
            mainHandler.post(() -> {
                if(listener != null){
                    listener.onError(bookId ,1022, "下载已暂停");
                }
                // Runs inside the posted task, after the check above, so the listener still
                // receives the error before it is dropped.
                listener = null;

            });

        }

    }
    /**
     * 490 ms is ten ms before the 500 ms listener tasks, so the local and EllaReaderApi flags are
     * already cleared when the listener is told the run ended.
     */
    void resetDownloadState(){
        mainHandler.postDelayed(() -> {
            downloading = false;
            EllaReaderApi.getInstance().setDownloading(false);
            EllaReaderApi.getInstance().setDownloadBusy(false);
        }, 490);
    }
    /**
     * delay false runs ReaderUtils.cleanDownload, true (used on finish) skips it. Either way the
     * binding is cleared, so later notices find no listener.
     */
    void release(boolean delay){
        if(!delay) {
            ReaderUtils.cleanDownload();
        }
        bookId = null;
        listener = null;
    }
    @Override
    public void onViewerReadPermissionNotice(int nPermissionStateCode, String response) {
        ReaderUtils.log("MainActivity", "type="+ nPermissionStateCode+" onViewerReadPermissionNotice: "+ response);
        //下载中
        if(11 == nPermissionStateCode){
            mainHandler.post(() -> {
                if(listener != null){
                    listener.onStart(bookId);
                }
            });
            // Called on the notifying thread, while onStart is only posted; the download may begin
            // before the listener sees onStart.
            QuanoZoViewer.startDownload();

        }else if(12 == nPermissionStateCode){
            resetDownloadState();
            mainHandler.postDelayed(() -> {
                if(listener != null){
                    String errorMsg = ReaderUtils.parseErrorMessage(response);
                    // A timeout message becomes 1020. Other messages become 1021 with the parsed
                    // text, or the raw text when parsing gives an empty result.
                    if(TextUtils.equals(response, "联网超时")) {
                        listener.onError(bookId, 1020, response);
                    }else {
                        listener.onError(bookId, 1021, !TextUtils.isEmpty(errorMsg) ?  errorMsg : response);
                    }
                }
                release(false);
            }, 500);

        }
    }

    @Override
    public void onViewerNotice(int nViewState) {

    }

    @Override
    public void onBookEnd() {

    }

    @Override
    public void onAutoPageDown(int nPageIndex) {

    }

    @Override
    public void onPageEnd(int nPageIndex) {

    }

    @Override
    public void isViewerReady(boolean isViewerReady) {

    }

    @Override
    public void onTipsShow(boolean isShow) {

    }

    @Override
    public void onTipsEnable(boolean enable) {

    }

    @Override
    public void onStateCodeNotice(int nNoticeStateCode) {
        ReaderUtils.log("EllaReaderDownload", "onStateCodeNotice, state="+ nNoticeStateCode);
        int code;
        String msg;
        // 8 becomes 1020, which a timeout in state 12 also uses; 9 becomes 1024 and 10 becomes
        // 1025. Any other code returns without touching flags or listener.
        switch (nNoticeStateCode){
            case 8:
                code = 1020;
                msg =  "书籍下载失败";
                break;
            case 9:
                code = 1024;
                msg = "获取签名密钥失败";
                break;
            case 10:
                code = 1025;
                 msg = "流量订单失败";
                break;
            default:
                return;
        }
        reportError(code, msg);
    }
    private void reportError(int code, String msg){
        resetDownloadState();
        //延迟500毫秒
        mainHandler.postDelayed(() -> {
            if(listener != null){
                listener.onError( bookId ,code, msg);
            }
            release(false);
        }, 500);
    }

    @Override
    public void onControllDeaconPlay() {

    }

    @Override
    public void onClassModeEnd() {

    }

    @Override
    public void onBookDownloadProgress(float progress) {
        ReaderUtils.log("TAG", "download progress:" + progress);
        // Set on every progress tick, which makes each tick mark a run in flight for stopDownload.
        downloading = true;
        EllaReaderApi.getInstance().setDownloading(downloading);
        mainHandler.post(() -> {
            if(listener != null){
                listener.onProgress( bookId, progress);
            }
        });
    }

    @Override
    public void onBookDownloadFinish() {

        ReaderUtils.log("TAG", "download finish");
        resetDownloadState();
        mainHandler.postDelayed(() -> {
            if(listener != null){
                listener.onFinish( bookId);
            }
            // Unlike the error paths, release(true) leaves ReaderUtils.cleanDownload uncalled
            // after a finished download.
            release(true);
        }, 500);
    }

    @Override
    public void onClassModeResult(String[] result) {

    }

    @Override
    public void onPageStateNotice(int curpage, int state) {

    }

    @Override
    public void onSubtitleSelect(Object[] subtitles) {

    }

    @Override
    public void onSubtitleDeacon(String text) {

    }

    @Override
    public void onSubtitleSplit(int segmentID, int sentenceID, Object[] subtitles, String soundFile) {

    }

    @Override
    public void onMemoryOverflow() {

    }

    @Override
    public void bookPageButtonVisible(boolean isButtonVisible) {

    }

    @Override
    public View getHudView(ViewGroup hudRootView) {
        return null;
    }

    /**
     * Loaded only when getInstance first touches it, which delays building the instance until
     * then.
     */
    private static class DownloadControlInstance{
        private static final DownloadControl instance =new DownloadControl();
    }
}
