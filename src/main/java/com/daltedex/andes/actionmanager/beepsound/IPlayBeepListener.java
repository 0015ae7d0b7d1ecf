package com.daltedex.andes.actionmanager.beepsound;

public interface IPlayBeepListener {
    void onStart();

    void onComplete();
}
