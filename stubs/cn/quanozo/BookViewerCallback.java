/*
 * Stand-in for the callback interface of the native book viewer engine (not available here).
 * It holds exactly the methods that the SDK's controls override.
 */
package cn.quanozo;

import android.view.View;
import android.view.ViewGroup;

public interface BookViewerCallback {
    void onViewerReadPermissionNotice(int type, String response);

    void onViewerNotice(int nViewState);

    void onBookEnd();

    void onAutoPageDown(int nPageIndex);

    void onPageEnd(int nPageIndex);

    void isViewerReady(boolean isViewerReady);

    void onTipsShow(boolean isShow);

    void onTipsEnable(boolean enable);

    void onStateCodeNotice(int nNoticeStateCode);

    void onControllDeaconPlay();

    void onClassModeEnd();

    void onBookDownloadProgress(float progress);

    void onBookDownloadFinish();

    void onClassModeResult(String[] result);

    void onPageStateNotice(int curpage, int state);

    void onSubtitleSelect(Object[] subtitles);

    void onSubtitleDeacon(String text);

    void onSubtitleSplit(int segmentID, int sentenceID, Object[] subtitles, String soundFile);

    void onMemoryOverflow();

    void bookPageButtonVisible(boolean isButtonVisible);

    View getHudView(ViewGroup hudRootView);
}
