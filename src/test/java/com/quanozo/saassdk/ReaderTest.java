/*
 * Tests ReaderControl2 and EllaReaderActivity, mostly with books opened through openReader. It
 * covers page reporting, the control proxy's answers before and after the reader is ready, the
 * mode chooser, back and recreate, refusing a second reader or a missing mode, and how permission
 * notices and state codes reach ReaderUseImpl's log. Several tests call rc.init with a fresh
 * ReaderUseImpl and no activity to drive notices without a screen. step runs six harness steps,
 * 600 ms of looper time, after each action.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.quanozo.QuanoZoViewer;
import cn.valsanor.read.AppHarness;
import cn.valsanor.read.AppTestBase;
import cn.valsanor.read.BookDetailsActivity;
import cn.valsanor.read.R;
import cn.valsanor.read.ella.ReaderModeChooseFragment1;
import cn.valsanor.read.ella.ReaderUseImpl;

import com.quanozo.saassdk.data.BookInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReaderTest extends AppTestBase {
    private final ReaderControl2 rc = ReaderControl2.getInstance();
    /**
     * Both come from the shared getInstance, so tests that force state on it call rc.reset before
     * they end.
     */
    private final IEllaReaderControl control = rc.createControlProxy();

    private void step() throws Exception {
        harness.run(6);
    }

    /** Menu button, then the popup's entry, then the chooser's row. */
    private void choose(EllaReaderActivity reader, int row) throws Exception {
        ArrayList<View> menu = new ArrayList<>();
        // Finds the menu button by its label text and clicks the first match.
        reader.getWindow().getDecorView().findViewsWithText(menu, "菜单", View.FIND_VIEWS_WITH_TEXT);
        menu.get(0).performClick();
        step();
        // The popup is looked up through the application shadow, since it is not part of the
        // activity's window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvPlaySetting).performClick();
        step();
        reader.findViewById(row).performClick();
        step();
    }

    @Test
    public void readerShowsTheControlViewAndReportsPages() throws Exception {
        EllaReaderActivity reader = openReader("demo");
        // The three-page demo starts with a counter of 1 / 3, next to the menu label.
        assertTrue(AppHarness.texts(reader.getWindow().getDecorView()).contains("[1 / 3][菜单]"));
        QuanoZoViewer.pageDown();
        step();
        // Page 1 is reported on open and page 2 after pageDown.
        assertTrue(logs().contains("onProgressChanged demo 1/3") && logs().contains("onProgressChanged demo 2/3"));
    }

    @Test
    public void controlAnswersDefaultsUntilReadyThenTheEngine() throws Exception {
        // Before any reader is ready, the proxy answers 0 pages and refuses nextPage.
        assertEquals(0, control.getTotalPage());
        assertFalse(control.nextPage());
        openReader("demo");
        assertEquals(3, control.getTotalPage());
        assertTrue(control.nextPage());
        control.gotoPage(3);
        assertTrue(control.isInLastPage() && control.isRenderFinish());
        // demo's three listed modes come back as 0, 1 and 5.
        assertArrayEquals(new int[]{0, 1, 5}, control.getSupportedReadMode());
        // Page types and question counts are keyed by page number, as in demo's book.json.
        assertEquals(Map.of(2, "QUESTION"), control.getPageTypes());
        assertEquals(Map.of(2, 4), control.getQuestionQuantity());
    }

    @Test
    public void chooserSetsTheOtherMode() throws Exception {
        choose(openReader("demo"), R.id.rl_play_mode_auto);
        // The auto row sets mode 1, and the chooser closes by itself.
        assertEquals(1, QuanoZoViewer.getBookPlayMode());
        assertTrue(logs().contains("onReaderModeChanged 1") && logs().contains("mode chooser closed"));
    }

    @Test
    public void chooserRefusesAModeTheBookLacksAndCloses() throws Exception {
        EllaReaderActivity reader = openReader("playonly");
        choose(reader, R.id.rl_play_mode_auto);
        // playonly lacks mode 1, so a toast refuses it, the chooser stays open until its close row
        // is clicked, and the mode stays 0.
        assertEquals("暂不支持此模式", ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.rl_close).performClick();
        step();
        assertNull(reader.getFragmentManager().findFragmentByTag("reader_mode"));
        assertEquals(0, QuanoZoViewer.getBookPlayMode());
    }

    @Test
    public void backExitsWhenReadyAndLifecycleReachesTheUse() throws Exception {
        EllaReaderActivity reader = openReader("demo");
        // Back is consumed once the reader is ready, and one step later the screen is destroyed.
        assertTrue(reader.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        step();
        assertTrue(reader.isDestroyed());
        assertTrue(logs().containsAll(List.of("onStart", "onResume", "onPause", "onStop", "onExit demo")));
        // Exiting clears the reader use from the control.
        assertNull(rc.getReaderUse());
    }

    @Test
    public void recreatedReaderRestoresItsUseAndMode() throws Exception {
        openReader("demo");
        IEllaReaderUse use = rc.getReaderUse();
        control.setReadMode(1);
        // The latest screen is the reader; after recreate, the same use, mode 1 and page count
        // must still be there.
        harness.screens.get(harness.screens.size() - 1).recreate();
        step();
        assertSame(use, rc.getReaderUse());
        assertEquals(1, control.getReadMode());
        assertEquals(3, control.getTotalPage());
    }

    @Test
    public void exitBeforeTheSpeechEngineIsMade() throws Exception {
        // Clears the tts field by reflection, so exitReader runs with no speech engine and must
        // still reach the use.
        Field tts = ReaderControl2.class.getDeclaredField("tts");
        tts.setAccessible(true);
        tts.set(rc, null);
        rc.init(null, new ReaderUseImpl(null, "x", true), null, new Bundle());
        rc.exitReader();
        assertTrue(logs().contains("onExit x"));
    }

    @Test
    public void chooserWithoutAControlTakesTheTappedMode() throws Exception {
        EllaReaderActivity reader = openReader("demo");
        ReaderModeChooseFragment1 chooser = new ReaderModeChooseFragment1();
        // A one-element array lets the lambda store the chosen mode.
        int[] picked = {-1};
        chooser.setCallback(mode -> picked[0] = mode);
        // Shown with only a callback and no control, the tapped row's mode goes straight to the
        // callback: the auto row gives 1.
        chooser.show(reader.getFragmentManager());
        step();
        reader.findViewById(R.id.rl_play_mode_auto).performClick();
        assertEquals(1, picked[0]);
    }

    @Test
    public void secondReaderIsRefusedWhileOneIsOpen() throws Exception {
        EllaReaderActivity reader = openReader("demo");
        // Starting playonly while demo is open must leave the book params on demo.
        EllaReaderApi.getInstance().startReader(reader, new BookInfo("playonly", "s", new ReaderUseImpl(reader, "playonly", true)));
        assertEquals("demo", rc.getBookParams().getString("bookCode"));
    }

    @Test
    public void bookWithoutThePlayModeIsRefused() throws Exception {
        BookDetailsActivity details = details("readonly", 1);
        TextView tip = details.findViewById(R.id.tip_loading);
        // readonly lists only BOOK_READ, so the details screen shows a refusal tip instead of
        // opening it.
        assertTrue(harness.runUntil(() -> tip.getText().toString().equals("暂不支持此阅读模式"), 50));
    }

    @Test
    public void permissionAnswerErrors() throws Exception {
        // Each case holds a notice code, the answer text and the expected log. Code 11 with
        // non-JSON data gives 1046, code 12 with a JSON 403 body gives 1040 with its msg, and code
        // 12 with 联网超时 gives 1041.
        String[][] cases = {{"11", "not json", "onError 1046 图书数据错误:data=not json"},
                {"12", "{\"code\":403,\"msg\":\"无权阅读\"}", "onError 1040 无权阅读"},
                {"12", "联网超时", "onError 1041 联网超时"}};
        for (String[] c : cases) {
            rc.init(null, new ReaderUseImpl(null, "x", true), null, new Bundle());
            rc.onViewerReadPermissionNotice(Integer.parseInt(c[0]), c[1]);
            step();
            assertTrue(c[2], logs().contains(c[2]));
        }
        // When marked ready with no book, the control lists no modes. reset runs last, so the
        // forced flag does not carry into later tests.
        rc.readerReady = true;
        assertArrayEquals(new int[0], control.getSupportedReadMode());
        rc.reset();
    }

    @Test
    public void fatalStateCodesReportAndCloseTheReader() throws Exception {
        // broken's book.json has no page count; its reader is destroyed, so openReader returns
        // null.
        assertNull(openReader("broken"));
        assertTrue(harness.screens.stream().anyMatch(c -> c.get() instanceof EllaReaderActivity && c.get().isDestroyed()));
        // Pairs of state code and expected error: 3 gives 10410, 6 gives 1044 and 7 gives 1045.
        int[][] cases = {{3, 10410}, {6, 1044}, {7, 1045}};
        for (int[] c : cases) {
            rc.init(null, new ReaderUseImpl(null, "x", true), null, new Bundle());
            rc.onStateCodeNotice(c[0]);
            step();
            assertTrue(logs().stream().anyMatch(l -> l.startsWith("onError " + c[1])));
        }
    }

    @Test
    public void loadingAndTrialStateCodes() throws Exception {
        EllaReaderActivity reader = openReader("demo");
        // State 11 shows the loading text; states 12 and 13 together hide it and log onTryEnd.
        rc.onStateCodeNotice(11);
        step();
        assertTrue(AppHarness.texts(reader.getWindow().getDecorView()).contains("加载中..."));
        rc.onStateCodeNotice(12);
        rc.onStateCodeNotice(13);
        step();
        assertFalse(AppHarness.texts(reader.getWindow().getDecorView()).contains("加载中..."));
        assertTrue(logs().contains("onTryEnd"));
    }
}
