/*
 * Stores the Weibo OAuth token string in a private preferences file and rebuilds a token object
 * from it. Only the token string is written, so other fields, such as the expiry, are not kept.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存新浪微博授权得到的 access token，供之后的分享使用
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * A null token is ignored, so an earlier stored one stays.
     */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (null == context || null == token) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but a read right afterwards still sees the new
        // value through the same preferences.
        pref.edit().putString(KEY_ACCESS_TOKEN, token.getToken()).apply();
    }

    /**
     * Returns null when no token was stored.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        if (null == context) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = pref.getString(KEY_ACCESS_TOKEN, "");
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        Bundle values = new Bundle();
        values.putString(KEY_ACCESS_TOKEN, token);
        // The SDK parses the bundle as an auth response that holds only access_token.
        return Oauth2AccessToken.parseAccessToken(values);
    }
}
