/*
 * Holds one entry of the add-friend list: identity, display name, phone number, avatar source and
 * a FriendType that decides the row's button and click behaviour.
 */
package com.daltedex.andes.ui.activity.addfriends;

public class AddFriendData
{
    public String      userid;
    public String      name;
    public long        photoId;
    public String      avatarPath;
    public String      phoneNumber;
    public FriendType  friendType;

    public AddFriendData(String userId, String name, String phoneNumber, long photoId, String avatarUrl, FriendType type)
    {
        this.userid = userId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.photoId = photoId;
        this.friendType = type;
        this.avatarPath = avatarUrl;
    }

    /**
     * LOCAL rows are existing friends, REMOTE can be requested, NOFRIEND can be invited.
     */
    public enum FriendType
    {
        NOFRIEND,
        LOCAL,
        REMOTE,
    }
}
