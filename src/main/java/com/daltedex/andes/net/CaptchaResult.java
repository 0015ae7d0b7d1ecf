/*
 * Immutable result of a captcha request, carrying the status and error codes, an error message,
 * and the captcha's identifier and URL.
 */
package com.daltedex.andes.net;

public class CaptchaResult {
    public final int statusCode;
    public final int errorCode;
    public final String errorMessage;
    public final String captchaId;
    public final String captchaUrl;

    public CaptchaResult(int statusCode, int errorCode, String errorMessage, String captchaId, String captchaUrl) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.captchaId = captchaId;
        this.captchaUrl = captchaUrl;
    }
}
