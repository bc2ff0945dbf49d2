package com.quanozo.saassdk;

import java.io.File;

/**
 * Outcome of unpacking a book's zip.
 */
public interface IDecompressionListener {
    void onSuccess(String code, String zipDecompressPath, File bookDir);

    void onFail(String code, String tipStr, int progress);
}
