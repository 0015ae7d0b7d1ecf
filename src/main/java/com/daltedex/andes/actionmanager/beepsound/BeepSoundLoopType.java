package com.daltedex.andes.actionmanager.beepsound;

public enum BeepSoundLoopType {
    INFINITE,
    ONCE
}
