package com.daltedex.andes.utils;

import com.daltedex.walkietalkie.R;

public class PersonalInfoUtils {

    public static int getAvatatRes(String avatarPath){
        int avatarRes = R.drawable.male1;

        // A null path throws NullPointerException here, because equals is called on it. Any
        // unmatched string keeps the male1 default.
        if (avatarPath.equals("local://male1")){
            avatarRes = R.drawable.male1;
        }
        else if (avatarPath.equals("local://male2")){
            avatarRes = R.drawable.male2;
        }
        else if (avatarPath.equals("local://male3")){
            avatarRes = R.drawable.male3;
        }
        else if (avatarPath.equals("local://female1")){
            avatarRes = R.drawable.female1;
        }
        else if (avatarPath.equals("local://female2")){
            avatarRes = R.drawable.female2;
        }
        else if (avatarPath.equals("local://female3")){
            avatarRes = R.drawable.female3;
        }

        return avatarRes;
    }
}
