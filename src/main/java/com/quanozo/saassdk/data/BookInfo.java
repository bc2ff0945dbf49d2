package com.quanozo.saassdk.data;

import com.quanozo.saassdk.IEllaReaderUse;

/**
 * A book to open: its code, the sign that opens it and the app's reader use.
 */
public class BookInfo {
    private final String bookCode;
    private final String sign;
    private final IEllaReaderUse readerUse;

    public BookInfo(String bookCode, String sign, IEllaReaderUse readerUse) {
        this.bookCode = bookCode;
        this.sign = sign;
        this.readerUse = readerUse;
    }

    public String getBookCode() {
        return bookCode;
    }

    public String getSign() {
        return sign;
    }

    public IEllaReaderUse getReaderUse() {
        return readerUse;
    }
}
