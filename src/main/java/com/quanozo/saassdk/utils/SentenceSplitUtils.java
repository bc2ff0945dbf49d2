package com.quanozo.saassdk.utils;

import com.quanozo.saassdk.data.Sentence;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the engine's subtitles into sentences.
 */
public class SentenceSplitUtils {

    /** Each element is one word; a sentence ends after a word that ends in . ! ? 。 ！ or ？. */
    public static List<Sentence> splitSelected(Object[] words) {
        List<Sentence> sentences = new ArrayList<>();
        Sentence sentence = new Sentence();
        for (Object item : words == null ? new Object[0] : words) {
            String word = String.valueOf(item);
            sentence.wordList.add(word);
            if (word.matches("(?s).*[.!?。！？]")) {
                sentences.add(sentence);
                sentence = new Sentence();
            }
        }
        if (!sentence.wordList.isEmpty()) {
            sentences.add(sentence);
        }
        return sentences;
    }

    /** Each element is one sentence's text; its words are split on white space. */
    public static List<Sentence> splitSegmented(Object[] texts) {
        List<Sentence> sentences = new ArrayList<>();
        for (Object item : texts == null ? new Object[0] : texts) {
            Sentence sentence = new Sentence();
            for (String word : String.valueOf(item).trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    sentence.wordList.add(word);
                }
            }
            sentences.add(sentence);
        }
        return sentences;
    }
}
