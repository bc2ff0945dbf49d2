package com.quanozo.saassdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One subtitle sentence as its list of words.
 */
public class Sentence {
    public List<String> wordList = new ArrayList<>();

    /** True when a word holds a CJK ideograph. */
    public boolean isChineseSentence() {
        for (String word : wordList) {
            if (word.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Sentence" + wordList;
    }
}
