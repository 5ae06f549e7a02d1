// Stand-in for the QQ open SDK (com.tencent.tauth), which is not served. A plain stand-in: QQ is
// never installed here, so every sign-in or share answers the listener with an error at once.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        unavailable(listener);
        return -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener);
    }

    private static void unavailable(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
        }
    }
}
