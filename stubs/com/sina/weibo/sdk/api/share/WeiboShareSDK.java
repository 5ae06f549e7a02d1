// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which is not served. A plain stand-in:
// Weibo is never installed here, so nothing is shared: a share request answers the listener with
// a cancel, and a result intent is reported as cancelled.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                       String token, WeiboAuthListener listener) {
                if (listener != null) {
                    listener.onCancel();
                }
                return false;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
                if (response == null) {
                    return false;
                }
                BaseResponse result = new BaseResponse();
                result.errCode = 1;
                result.errMsg = "Weibo is not installed";
                response.onResponse(result);
                return true;
            }
        };
    }
}
