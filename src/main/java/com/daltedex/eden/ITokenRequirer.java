/*
 * Callback target for EdenActive's token and recommended-channel requests.
 */
package com.daltedex.eden;

public interface ITokenRequirer {
    void onTokenAvailable(String token);

    void onActivateResult(boolean result);

    void onRecommendAvailable(String recommendChannel);
}
