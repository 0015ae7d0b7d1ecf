package com.daltedex.andes.net;

import java.io.Serializable;

// a position, as NetEngine.getCity takes it
public class LocationData implements Serializable {
    private static final long serialVersionUID = 1L;
    public double latitude;
    public double longitude;
}
