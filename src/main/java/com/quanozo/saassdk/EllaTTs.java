/*
 * Wraps one TextToSpeech built on SaasApp's context. The locale is checked once the engine reports
 * its status. speak replaces anything queued, stop silences it, and release shuts it down.
 */
package com.quanozo.saassdk;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Reads subtitles aloud in the reader use's locale; a failed start is reported as a subtitle
 * error.
 */
class EllaTTs {
    private final TextToSpeech textToSpeech;

    EllaTTs(IEllaReaderUse readerUse, Locale locale) {
        // The one-element array lets the status listener reach the TextToSpeech object whose
        // constructor is still running when the lambda is created.
        final TextToSpeech[] holder = new TextToSpeech[1];
        holder[0] = new TextToSpeech(SaasApp.getContext(), status -> {
            int language = status == TextToSpeech.SUCCESS ? holder[0].setLanguage(locale) : TextToSpeech.LANG_NOT_SUPPORTED;
            if (status != TextToSpeech.SUCCESS || language < TextToSpeech.LANG_AVAILABLE) {
                ReaderUtils.logError("EllaTTs", "tts start failed, status=" + status + ", language=" + language);
                readerUse.onSubtitleErr("tts init err,status=" + status + ",language=" + language);
            }
        });
        textToSpeech = holder[0];
    }

    void speak(String text) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ella");
    }

    void stop() {
        textToSpeech.stop();
    }

    void release() {
        textToSpeech.shutdown();
    }
}
