/*
 * Mutable record of one class-mode answer. It is filled through setters and read only by toString.
 */
package com.quanozo.saassdk.data;

/**
 * The result of one question in class mode.
 */
public class QuestResult {
    private int pageId;
    private int questionId;
    private String result;
    private int timeOutNumber;
    private int wrongNumber;

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTimeOutNumber(int timeOutNumber) {
        this.timeOutNumber = timeOutNumber;
    }

    public void setWrongNumber(int wrongNumber) {
        this.wrongNumber = wrongNumber;
    }

    @Override
    public String toString() {
        // Unset fields print as their defaults. For example, calling only setPageId(3) gives
        // QuestResult{pageId=3, questionId=0, result=null, timeOutNumber=0, wrongNumber=0}.
        return "QuestResult{pageId=" + pageId + ", questionId=" + questionId + ", result=" + result
                + ", timeOutNumber=" + timeOutNumber + ", wrongNumber=" + wrongNumber + "}";
    }
}
