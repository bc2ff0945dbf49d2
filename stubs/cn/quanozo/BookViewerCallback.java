/*
 * Stand-in for the callback interface of the native book viewer engine (not available here).
 * It holds exactly the methods that the SDK's controls override.
 */
package cn.quanozo;

import android.view.View;
import android.view.ViewGroup;

public interface BookViewerCallback {
    void onViewerReadPermissionNotice(int nPermissionStateCode, String str);

    void onViewerNotice(int nViewState);

    void onBookEnd();

    void onAutoPageDown(int nPageIndex);

    void onPageEnd(int nPageIndex);

    void isViewerReady(boolean b);

    void onTipsShow(boolean b);

    void onTipsEnable(boolean b);

    void onStateCodeNotice(int nNoticeStateCode);

    void onControllDeaconPlay();

    void onClassModeEnd();

    void onBookDownloadProgress(float v);

    void onBookDownloadFinish();

    void onClassModeResult(String[] strings);

    void onPageStateNotice(int i, int i1);

    void onSubtitleSelect(Object[] objects);

    void onSubtitleDeacon(String s);

    void onSubtitleSplit(int i, int i1, Object[] objects, String s);

    void onMemoryOverflow();

    void bookPageButtonVisible(boolean b);

    View getHudView(ViewGroup viewGroup);
}
