/*
 * Holds one echo-seek match: the matched user's info and a distance. The constructors either build
 * the UserInfo from separate fields, wrap an existing one, or derive it from stored UserMetaInfo.
 */
package com.daltedex.andes.echoseeking;

import com.daltedex.andes.model.basic.EchoTagData;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;

public class EchoSeekResult
{
    public int distance;
    public UserInfo userInfo;

    @Override
    public String toString()
    {
        return "EchoSeekResult{" +
                "distance=" + distance +
                ", userInfo=" + userInfo +
                '}';
    }

    public EchoSeekResult(String userId, String nickName, String phoneNumber, String avatarImagePath,
                          String gender, String constellation, String[] sortedTagList, int rateCount,
                          EchoTagData tag, int distance)
    {
        userInfo = new UserInfo(userId, nickName, phoneNumber, avatarImagePath, gender, constellation,
                sortedTagList, rateCount, tag);
        this.distance = distance;
    }

    public EchoSeekResult(UserInfo userInfo, int distance)
    {
        this.userInfo = userInfo;
        this.distance = distance;
    }

    /**
     * Stored meta info has no sorted tag list, echo tag or distance, so these become null, null
     * and 0.
     */
    public EchoSeekResult(UserMetaInfo userMetaInfo)
    {
        this(userMetaInfo.userId, userMetaInfo.userNickname, userMetaInfo.contactPhoneNumber,
                userMetaInfo.userAvatarPath, userMetaInfo.userGender, userMetaInfo.constellation,
                null, userMetaInfo.rateCount, null, 0);
    }
}
