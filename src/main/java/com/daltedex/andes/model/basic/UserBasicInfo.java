/*
 * Pairs a user id with a phone number. The constructor takes the id first, while toString prints
 * the phone number first.
 */
package com.daltedex.andes.model.basic;

public class UserBasicInfo {
    public String phoneNumber;
    public String userId;
    public UserBasicInfo(String userId, String phoneNumber) {
        this.userId = userId;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "UserBasicInfo{" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
