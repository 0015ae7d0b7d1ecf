package com.daltedex.noah.presentation.ararat;

import com.daltedex.noah.ararat.AraratData;

/** The presentation config carried by the data channel. */
public class PresentationAraratData extends AraratData {
}
