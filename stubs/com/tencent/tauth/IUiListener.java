// Stand-in for the QQ open SDK (com.tencent.tauth), which is not served. A plain stand-in: QQ is
// never installed here, so every sign-in or share answers the listener with an error at once.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
