package com.quanozo.saassdk;

/**
 * Gives the sign of a book for requests to the reader service.
 */
public interface IEllaSign {
    void getSign(String bookCode, SignCallBack callBack);

    interface SignCallBack {
        void onGetSign(String sign);

        void onErr(String msg);
    }
}
