package com.daltedex.noah.presentation.ararat;

import com.daltedex.noah.ararat.AraratData;
import com.daltedex.presentation.service.PresentationSystem;

/** The presentation system's side of the data channel: a changed config is loaded and announced. */
public class AraratAssist {

    public void onDataChanged(AraratData data) {
        if (data instanceof PresentationAraratData) {
            PresentationSystem system = PresentationSystem.getInstance();
            system.loadlocalConfig();
            system.broadcast();
        }
    }
}
