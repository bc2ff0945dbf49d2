/*
 * Declares what a reader use can do with an open reader: page through it, pause and resume, change
 * read mode and volume, exit, and query pages, questions and render state. ReaderUseImpl uses
 * getReaderActivity and setReadMode.
 */
package com.quanozo.saassdk;

import android.app.Activity;

import java.util.Map;

/**
 * Control of an open reader, handed to the reader use in onControllerReady.
 */
public interface IEllaReaderControl {
    void exit();

    int getCurrentPage();

    Map<Integer, String> getPageTypes();

    Map<Integer, Integer> getQuestionQuantity();

    int getReadMode();

    Activity getReaderActivity();

    int[] getSupportedReadMode();

    int getTotalPage();

    void gotoPage(int page);

    boolean isInLastPage();

    boolean isRenderFinish();

    boolean lastPage();

    boolean nextPage();

    boolean pause();

    void restartCurrentPage();

    boolean resume();

    boolean setReadMode(int readMode);

    void setVolume(int volume);
}
