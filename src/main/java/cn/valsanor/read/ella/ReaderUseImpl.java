/*
 * Implements the reader-use callbacks for one book. It supplies an overlay with a menu button and
 * a dimmed loading text, keeps the reader control from onControllerReady until onExit, and logs
 * the lifecycle, paging, media, tips, class-mode and subtitle events. The menu's result 0 opens a
 * mode chooser, which sets the read mode through the kept control. loadingBook and loadingSuccess
 * show and hide the view that genLoadingView created, so they have no effect before genLoadingView
 * has run.
 */
package cn.valsanor.read.ella;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.valsanor.read.ReaderUtils;

import com.quanozo.saassdk.IEllaReaderControl;
import com.quanozo.saassdk.IEllaReaderUse;
import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's side of the reader: a menu button over the book that opens the play-mode chooser, a
 * loading view, and a log of the reader's events.
 */
public class ReaderUseImpl implements IEllaReaderUse {
    private static final String TAG = "ReaderUseImpl";
    /**
     * activity, bookCode and control are protected, so subclasses can reach them.
     */
    protected final Activity activity;
    protected final String bookCode;
    private final boolean canExitWithKeyBack;
    /**
     * Set in onControllerReady and reset to null in onExit. While it is null, showModeChooser does
     * nothing.
     */
    protected IEllaReaderControl control;
    /**
     * Holds the view from the latest genLoadingView call, and is null before the first call.
     */
    private View loadingView;

    /**
     * canExitWithKEYBACK returns canExitWithKeyBack unchanged.
     */
    public ReaderUseImpl(Activity activity, String bookCode, boolean canExitWithKeyBack) {
        this.activity = activity;
        this.bookCode = bookCode;
        this.canExitWithKeyBack = canExitWithKeyBack;
    }

    @Override
    public View genControlView(Context context) {
        // The button sits at the top right of this FrameLayout through the gravity in its layout
        // params, and the rest of the overlay is empty.
        FrameLayout overlay = new FrameLayout(context);
        Button menu = new Button(context);
        menu.setText("菜单");
        // Each click builds a new popup anchored at the button. Only result 0 leads anywhere, and
        // every other result is ignored.
        menu.setOnClickListener(v -> new ReadMenuPopup(v.getContext(), result -> {
            if (result == 0) {
                showModeChooser();
            }
        }).show(v));
        overlay.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        return overlay;
    }

    private void showModeChooser() {
        // Before onControllerReady, or after onExit, there is no control, so a menu click opens
        // nothing.
        if (control == null) {
            return;
        }
        ReaderModeChooseFragment1 chooser = new ReaderModeChooseFragment1();
        chooser.setEllaReaderControl(control);
        // The chosen mode goes straight to control.setReadMode, and the boolean it returns is not
        // checked.
        chooser.setCallback(mode -> control.setReadMode(mode));
        chooser.setOnDismissListener(() -> ReaderUtils.LogD(TAG, "mode chooser closed"));
        // The chooser is shown on the fragment manager of the reader's own activity, not of the
        // activity given to the constructor.
        chooser.show(control.getReaderActivity().getFragmentManager());
    }

    @Override
    public View genLoadingView(Activity activity) {
        TextView loading = new TextView(activity);
        loading.setText("加载中...");
        loading.setGravity(Gravity.CENTER);
        loading.setTextColor(Color.WHITE);
        // 0xcc000000 is black at alpha 0xcc, which is about 80% opaque, behind centred white text.
        loading.setBackgroundColor(0xcc000000);
        // Kept so that loadingBook and loadingSuccess can toggle it. A later call replaces the
        // kept view.
        loadingView = loading;
        return loading;
    }

    @Override
    public void loadingBook() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadingSuccess() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public Locale getSubtitleDeaconConfig() {
        // This value does not depend on bookCode, so subtitles are read aloud in zh-CN for every
        // book.
        return Locale.CHINA;
    }

    @Override
    public boolean canExitWithKEYBACK() {
        return canExitWithKeyBack;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All three input hooks return false for every event and do nothing else.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onControllerReady(IEllaReaderControl control) {
        // Kept for showModeChooser until onExit drops it.
        this.control = control;
        ReaderUtils.LogD(TAG, "onControllerReady " + bookCode);
    }

    @Override
    public void onSuccess() {
        ReaderUtils.LogI(TAG, "onSuccess " + bookCode);
    }

    @Override
    public void onReaderSuccess() {
        ReaderUtils.LogD(TAG, "onReaderSuccess " + bookCode);
    }

    @Override
    public void onError(int code, String msg) {
        ReaderUtils.LogE(TAG, "onError " + code + " " + msg);
    }

    @Override
    public void onExit() {
        ReaderUtils.LogI(TAG, "onExit " + bookCode);
        // Clearing the control makes later menu clicks do nothing until a new onControllerReady
        // arrives.
        control = null;
    }

    @Override
    public void onStart() {
        ReaderUtils.LogD(TAG, "onStart");
    }

    @Override
    public void onResume() {
        ReaderUtils.LogD(TAG, "onResume");
    }

    @Override
    public void onPause() {
        ReaderUtils.LogD(TAG, "onPause");
    }

    @Override
    public void onStop() {
        ReaderUtils.LogD(TAG, "onStop");
    }

    @Override
    public void onLoadComplete(View controlView) {
        ReaderUtils.LogD(TAG, "onLoadComplete");
    }

    @Override
    public void onViewerReady(boolean ready) {
        ReaderUtils.LogD(TAG, "onViewerReady " + ready);
    }

    @Override
    public void onProgressChanged(String bookCode, int currentPage, int totalPages) {
        ReaderUtils.LogD(TAG, "onProgressChanged " + bookCode + " " + currentPage + "/" + totalPages);
    }

    @Override
    public void onAutoPageDown(int pageIndex) {
        ReaderUtils.LogD(TAG, "onAutoPageDown " + pageIndex);
    }

    @Override
    public void onPageEnd(int pageIndex) {
        ReaderUtils.LogD(TAG, "onPageEnd " + pageIndex);
    }

    @Override
    public void onBookEnd() {
        ReaderUtils.LogD(TAG, "onBookEnd");
    }

    @Override
    public void onTryEnd() {
        ReaderUtils.LogD(TAG, "onTryEnd");
    }

    @Override
    public void onMediaPlay(boolean playing) {
        ReaderUtils.LogD(TAG, "onMediaPlay " + playing);
    }

    @Override
    public void onTipsEnable(boolean enable) {
        ReaderUtils.LogD(TAG, "onTipsEnable " + enable);
    }

    @Override
    public void onTipsShow(boolean show) {
        ReaderUtils.LogD(TAG, "onTipsShow " + show);
    }

    @Override
    public void onReaderModeChanged(int readMode) {
        ReaderUtils.LogD(TAG, "onReaderModeChanged " + readMode);
    }

    @Override
    public void onClassModeEnd() {
        ReaderUtils.LogD(TAG, "onClassModeEnd");
    }

    @Override
    public void onClassModeResult(QuestResult[] results) {
        // Arrays.toString prints each result through QuestResult.toString, or prints "null" for a
        // null array.
        ReaderUtils.LogD(TAG, "onClassModeResult " + Arrays.toString(results));
    }

    @Override
    public void onSubtitleStart() {
        ReaderUtils.LogD(TAG, "onSubtitleStart");
    }

    @Override
    public void onSubtitleSentence(List<Sentence> sentences) {
        // The list prints through each Sentence's toString, for example [Sentence[Hello, world.],
        // Sentence[Hi]].
        ReaderUtils.LogD(TAG, "onSubtitleSentence " + sentences);
    }

    @Override
    public void onSubtitleErr(String msg) {
        ReaderUtils.LogE(TAG, "onSubtitleErr " + msg);
    }
}
