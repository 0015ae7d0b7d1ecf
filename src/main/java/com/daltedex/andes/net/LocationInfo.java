package com.daltedex.andes.net;

// where a cell is, as NetEngine.getLocationInfo answers
public class LocationInfo {
    public String city;
    public LocationData location;
}
