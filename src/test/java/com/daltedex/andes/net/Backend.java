package com.daltedex.andes.net;

import org.robolectric.shadow.api.Shadow;

/** Test side of the backend stand-in: other people sign up on their own phones. */
public final class Backend {
    private Backend() {
    }

    /** Someone signs up with the number and sets a nickname; returns their user id. */
    public static String signUp(String phone, String nickname) {
        ShadowNetEngine backend = Shadow.extract(NetEngine.getInst());
        backend.requestVerifyCode(phone, "sms");
        String userId = backend.nativeVerifyCode(phone, ShadowNetEngine.getLastVerifyCode(phone)).userid;
        backend.pushTalkRegister();
        backend.uploadUserInfo(nickname, "", "", "");
        return userId;
    }

    /** The user of this phone signs in through the app. */
    public static VerifyResult login(String phone) {
        NetEngine.getInst().requestVerifyCode(phone, "sms");
        return NetEngine.getInst().verifyCode(phone, ShadowNetEngine.getLastVerifyCode(phone));
    }
}
