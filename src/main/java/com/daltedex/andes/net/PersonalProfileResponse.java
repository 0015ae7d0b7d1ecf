/*
 * Holds the result of setProfile or getProfile; note the constructor takes photoType before
 * gender, unlike the field order.
 */
package com.daltedex.andes.net;

public class PersonalProfileResponse {
    public int success;
    public String photoUri;
    public int gender;
    public int photoType;
    public int code;

    public PersonalProfileResponse(int success, String photoUri, int photoType, int gender, int code){
        this.success = success;
        this.photoUri = photoUri;
        this.photoType = photoType;
        this.gender = gender;
        this.code = code;
    }
}
