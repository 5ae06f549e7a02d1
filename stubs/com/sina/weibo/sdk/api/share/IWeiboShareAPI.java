// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which is not served. A plain stand-in:
// the share interface.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                        String token, WeiboAuthListener listener);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
