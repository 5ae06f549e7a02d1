// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which is not served. A plain stand-in:
// a sign-in token, read from the "access_token" value of a sign-in result.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private String token = "";

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        if (values != null && values.getString("access_token") != null) {
            accessToken.token = values.getString("access_token");
        }
        return accessToken;
    }

    public String getToken() {
        return token;
    }
}
