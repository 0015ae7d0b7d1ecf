package com.daltedex.noah.presentation.ararat;

import com.daltedex.noah.ararat.AraratData;

/** The presentation system's own settings carried by the data channel. */
public class PresentationConfAraratData extends AraratData {
}
