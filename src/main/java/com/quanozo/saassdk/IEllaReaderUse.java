/*
 * Declares the contract that ReaderUseImpl fills. It covers factories for the control overlay and
 * the loading view, the subtitle locale, key and motion hooks, and callbacks for lifecycle,
 * paging, media, tips, read mode, class-mode results and subtitles.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;

import java.util.List;
import java.util.Locale;

/**
 * What the app gives the reader: its views, its key handling and the events it hears of. Events
 * are called on the main thread.
 */
public interface IEllaReaderUse {
    View genControlView(Context context);

    View genLoadingView(Activity activity);

    /** The locale that read-aloud subtitles are spoken in. */
    Locale getSubtitleDeaconConfig();

    /**
     * ReaderUseImpl returns the flag that was given to its constructor.
     */
    boolean canExitWithKEYBACK();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean dispatchGenericMotionEvent(MotionEvent event);

    /**
     * ReaderUseImpl keeps the control passed here until onExit and uses it for read-mode changes.
     */
    void onControllerReady(IEllaReaderControl control);

    void onSuccess();

    void onReaderSuccess();

    void onError(int code, String msg);

    void onExit();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onLoadComplete(View controlView);

    void onViewerReady(boolean ready);

    void onProgressChanged(String bookCode, int currentPage, int totalPages);

    void onAutoPageDown(int pageIndex);

    void onPageEnd(int pageIndex);

    void onBookEnd();

    void onTryEnd();

    /**
     * ReaderUseImpl shows the view from genLoadingView here and hides it again in loadingSuccess.
     */
    void loadingBook();

    void loadingSuccess();

    void onMediaPlay(boolean playing);

    void onTipsEnable(boolean enable);

    void onTipsShow(boolean show);

    void onReaderModeChanged(int readMode);

    void onClassModeEnd();

    void onClassModeResult(QuestResult[] results);

    void onSubtitleStart();

    void onSubtitleSentence(List<Sentence> sentences);

    void onSubtitleErr(String msg);
}
