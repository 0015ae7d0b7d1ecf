/*
 * Contract for a live page that is notified when shown and holds a live id.
 */
package com.daltedex.andes.bibilive.ui.widgets;

public interface ILivePage
{
    void onShown();

    void updateLiveId(String inLiveID);

    String getLiveId();
}
