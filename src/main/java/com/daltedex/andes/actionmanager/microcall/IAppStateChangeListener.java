package com.daltedex.andes.actionmanager.microcall;

public interface IAppStateChangeListener {
    void onAppMoveToForeground();

    void onAppMoveToBackground();
}
