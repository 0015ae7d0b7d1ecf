// Stand-in for the QQ open SDK's error report (no registry serves the SDK).
package com.tencent.tauth;

public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
