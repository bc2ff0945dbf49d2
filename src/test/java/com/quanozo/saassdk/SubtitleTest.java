/*
 * Checks subtitle, speech, class-mode and audio-focus notices on ReaderControl2 with demo open,
 * reading the results from ReaderUseImpl's log, as well as the sentence rules of
 * SentenceSplitUtils. last waits for a log line with a prefix, requires onSubtitleStart to have
 * been logged, and returns the latest match. sign re-inits the control with the same use and book
 * params but a signer that either fails or answers with the given sign. That lets the test drive
 * the server-split errors: no sign, a sign the service rejects, and a server that answers with no
 * data.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import cn.quanozo.QuanoZoViewer;
import cn.valsanor.read.AppTestBase;

import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.utils.PermissionUtils;
import com.quanozo.saassdk.utils.SentenceSplitUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public class SubtitleTest extends AppTestBase {
    private final ReaderControl2 rc = ReaderControl2.getInstance();

    private String last(String prefix) throws Exception {
        // Up to 1000 steps and 100 s of wall time, since server splits run on real threads.
        harness.runUntil(() -> logs().stream().anyMatch(l -> l.startsWith(prefix)), 1000);
        List<String> logs = logs();
        assertTrue(logs.indexOf("onSubtitleStart") >= 0);
        // reduce keeps the last match; none is returned if nothing matched.
        return logs.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse("none");
    }

    private void sign(String sign) {
        rc.init(null, rc.getReaderUse(), (code, callBack) -> {
            // The signer answers at once: onErr when the sign is null, onGetSign otherwise.
            if (sign == null) callBack.onErr("no sign"); else callBack.onGetSign(sign);
        }, rc.getBookParams());
    }

    @Test
    public void selectionAndSplitSubtitlesReachTheUseAsSentences() throws Exception {
        openReader("demo");
        rc.onSubtitleSelect(new Object[]{"Hello", "world.", "Bye!"});
        // Selected words are grouped into sentences that end at a word closing with . ! or ?, so
        // Hello and world. share one sentence.
        assertEquals("onSubtitleSentence [Sentence[Hello, world.], Sentence[Bye!]]", last("onSubtitleSentence"));
        rc.onSubtitleSplit(1, 2, new Object[]{"我爱读书。", "Good  night"}, "a.mp3");
        // The Chinese line is logged as words and punctuation, and Good  night as the single word
        // Goodnight. The longer prefix picks this result rather than the earlier one.
        assertEquals("onSubtitleSentence [Sentence[我, 爱, 读书, 。], Sentence[Goodnight]]", last("onSubtitleSentence [Sentence[我"));
    }

    @Test
    public void serverSplitErrors() throws Exception {
        openReader("demo");
        sign(null);
        rc.onSubtitleSplit(0, 0, new Object[]{"你好"}, null);
        assertEquals("onSubtitleErr get sign err msg=no sign", last("onSubtitleErr"));
        // An empty sign is rejected by the service with its own message.
        sign("");
        rc.onSubtitleSplit(0, 0, new Object[]{"你好"}, null);
        assertEquals("onSubtitleErr response err,msg=签名无效", last("onSubtitleErr response"));
        // A throwaway server on a free loopback port answers every path with code 0 and no data
        // field; the length 10 matches the ten-byte body.
        HttpServer noData = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noData.createContext("/", e -> {
            e.sendResponseHeaders(200, 10);
            e.getResponseBody().write("{\"code\":0}".getBytes());
            e.close();
        });
        noData.start();
        System.setProperty("ella.server", "http://localhost:" + noData.getAddress().getPort());
        sign("s");
        rc.onSubtitleSplit(0, 0, new Object[]{"你好"}, null);
        // finally stops the server and points ella.server back at the reader service even if the
        // assertion fails.
        try {
            assertEquals("onSubtitleErr server err,data is null", last("onSubtitleErr server"));
        } finally {
            noData.stop(0);
            System.setProperty("ella.server", service.baseUrl());
        }
        // A signer that keeps its callback, which is answered only after reset; the test passes
        // only if that late answer throws nothing.
        IEllaSign.SignCallBack[] late = new IEllaSign.SignCallBack[1];
        rc.init(null, rc.getReaderUse(), (code, callBack) -> late[0] = callBack, rc.getBookParams());
        rc.onSubtitleSplit(0, 0, new Object[]{"你好"}, null);
        rc.reset();
        late[0].onGetSign("s");
    }

    @Test
    public void deaconSpeaksAndControlStopsIt() throws Exception {
        openReader("demo");
        rc.onSubtitleDeacon("你好");
        // Speech waits for init, which is driven by hand through the shadow's listener; the text
        // is spoken after SUCCESS.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("你好", tts.getLastSpokenText());
        rc.onControllDeaconPlay();
        assertTrue(tts.isStopped());
        // A later ERROR init logs status -1 together with language -2.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(logs().contains("onSubtitleErr tts init err,status=-1,language=-2"));
    }

    @Test
    public void classModeNeedsRecordAudio() throws Exception {
        openReader("demo");
        IEllaReaderControl control = rc.createControlProxy();
        // setReadMode(5) returns true at once, but the mode changes only once record audio is
        // granted.
        assertTrue(control.setReadMode(5));
        harness.runUntil(() -> harness.find(PermissionUtils.PermissionActivity.class) != null, 10);
        Activity ask = harness.find(PermissionUtils.PermissionActivity.class);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        // Answering with a denial leaves the mode at 0.
        ask.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, QuanoZoViewer.getBookPlayMode());
        // Once the permission is granted, the same call sets mode 5 without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        control.setReadMode(5);
        harness.run(3);
        assertEquals(5, QuanoZoViewer.getBookPlayMode());
        assertTrue(logs().contains("onReaderModeChanged 5"));
    }

    @Test
    public void classResultsAndEndTurnThePageUnlessLast() throws Exception {
        openReader("demo");
        // One valid JSON result and one invalid one; the invalid one logs an empty list, not a
        // list holding null.
        rc.onClassModeResult(new String[]{"{\"pageid\":2,\"questionid\":7,\"result\":\"ok\",\"timeoutnumber\":1,\"wrongnumber\":3}"});
        rc.onClassModeResult(new String[]{"not json"});
        // Ending class mode on page 1 turns to page 2; on the last page, 3, it stays put.
        rc.onClassModeEnd();
        harness.run(3);
        assertFalse(logs().contains("onClassModeResult [null]"));
        assertTrue(logs().contains("onClassModeResult []") && logs().contains("onClassModeResult [QuestResult{pageId=2, questionId=7, result=ok, timeOutNumber=1, wrongNumber=3}]"));
        assertEquals(2, QuanoZoViewer.getCurrentPage());
        QuanoZoViewer.gotoPage(3);
        rc.onClassModeEnd();
        harness.run(3);
        assertEquals(3, QuanoZoViewer.getCurrentPage());
    }

    @Test
    public void viewerNoticesTakeAndGiveBackAudioFocus() throws Exception {
        openReader("demo");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Notice 5 requests no audio focus, while notice 6 requests AUDIOFOCUS_GAIN.
        rc.onViewerNotice(5);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        rc.onViewerNotice(6);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void splittingRules() {
        // A word ending in . ! ? 。 ！ or ？ closes a sentence; x and y, which have no ending, share
        // one.
        assertEquals("[Sentence[a.], Sentence[b!], Sentence[c?], Sentence[好。], Sentence[行！], Sentence[吗？], Sentence[x, y]]",
                SentenceSplitUtils.splitSelected(new Object[]{"a.", "b!", "c?", "好。", "行！", "吗？", "x", "y"}).toString());
        // Segmented text is split on runs of whitespace, and a blank entry gives an empty
        // sentence.
        assertEquals("[Sentence[one, two], Sentence[]]", SentenceSplitUtils.splitSegmented(new Object[]{"  one \t two ", " "}).toString());
        Sentence sentence = SentenceSplitUtils.splitSelected(new Object[]{"word", "字"}).get(0);
        // A Chinese character makes the sentence Chinese; ü with a Chinese full stop does not.
        assertTrue(sentence.isChineseSentence());
        assertFalse(SentenceSplitUtils.splitSelected(new Object[]{"word", "ü。"}).get(0).isChineseSentence());
    }
}
