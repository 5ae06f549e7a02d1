// Stand-in for the QQ open SDK (com.tencent.tauth), which is not served. A plain stand-in: QQ is
// never installed here, so every sign-in or share answers the listener with an error at once.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
