package com.daltedex.andes.share;

public interface IShareCallback {
    void onShareSuccessed();

    void onShareFail();

    void onShareCancel();

    /** The share went out through an app that reports no result (SMS). */
    void onNoResult();
}
