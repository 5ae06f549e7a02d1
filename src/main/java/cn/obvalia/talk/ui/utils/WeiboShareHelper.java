/*
 * Wraps the Sina Weibo SDK for sharing and login. One lazily created instance registers the app
 * key when it is built. The share methods build a multi-message of text plus an image path or a
 * bitmap and send it with the stored access token, saving any token that authorisation returns.
 * handleResponse forwards the SDK's result intent back to it, and login starts SSO authorisation
 * with the caller's listener.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 新浪微博分享助手类
 */
public class WeiboShareHelper {

    private static WeiboShareHelper instance;
    /** 微博分享接口实例 */
    private IWeiboShareAPI shareApi;

    private static final String APPID = "YOUR_WEIBO_APP_KEY";

    private SsoHandler ssoHandler;

    private WeiboShareHelper() {
        // 初始化微博的分享SDK接口
        shareApi = WeiboShareSDK.createWeiboAPI(ShareConfig.getAppContext(), APPID);
        shareApi.registerApp();
    }

    public static WeiboShareHelper getInstance() {
        // Built on the first call and reused afterwards.
        if (instance == null) {
            instance = new WeiboShareHelper();
        }
        return instance;
    }

    private ImageObject buildImageObject(Bitmap bitmap) {
        ImageObject imageObj = new ImageObject();
        imageObj.setImageObject(bitmap);
        return imageObj;
    }

    private TextObject buildTextObject(String content) {
        // 初始化文本对象
        TextObject textObject = new TextObject();
        textObject.text = content;
        return textObject;
    }

    private void shareMessage(final Activity act, String content, Bitmap bitmp, String imagePath) {
        // 初始化微博对象
        WeiboMultiMessage message = new WeiboMultiMessage();
        // Empty or null content leaves out the text object, so a share may carry only an image.
        if (!TextUtils.isEmpty(content)) {
            message.textObject = buildTextObject(content);
        }

        // A non-empty image path wins over the bitmap; with neither, the message carries no image.
        if (!TextUtils.isEmpty(imagePath)) {
            message.imageObject = buildImageObjectFromPath(imagePath);
        } else if (bitmp != null) {
            message.imageObject = buildImageObject(bitmp);
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the transaction id that ties the request to
        // its response.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;

        AuthInfo authInfo = new AuthInfo(act, APPID,
                "http://sns.whalecloud.com/sina2/callback", "");
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(
                act.getApplicationContext());
        // Without a saved token an empty string is sent; the listener below receives any token
        // that authorisation produces.
        String token = accessToken == null ? "" : accessToken.getToken();
        shareApi.sendRequest(act, request, authInfo, token, new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // Storing the new token lets the next share send it instead of an empty string.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(values);
                AccessTokenKeeper.writeAccessToken(act.getApplicationContext(), newToken);
            }

            @Override
            public void onWeiboException(WeiboException e) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    private ImageObject buildImageObjectFromPath(String imagePath) {

        ImageObject imageObj = new ImageObject();
        imageObj.imagePath = imagePath;

        return imageObj;
    }

    public void login(final Activity act, WeiboAuthListener listener) {
        AuthInfo authInfo = new AuthInfo(act, APPID,
                "http://sns.whalecloud.com/sina2/callback", "");
        ssoHandler = new SsoHandler(act, authInfo);
        ssoHandler.authorize(listener);
    }

    public void shareWithBitmap(final Activity act, String content, Bitmap bitmap) {
        shareMessage(act, content, bitmap, null);
    }

    public void shareWithImageUrl(final Activity act, String content, String imageUrl) {
        // The string given here is passed on as the image path, which shareMessage prefers over
        // any bitmap.
        shareMessage(act, content, null, imageUrl);
    }

    public void handleResponse(Intent data, IWeiboHandler.Response resp) {
        // Pass the intent the activity receives back from Weibo; the SDK parses it and reports the
        // outcome to resp.
        shareApi.handleWeiboResponse(data, resp);
    }
}
