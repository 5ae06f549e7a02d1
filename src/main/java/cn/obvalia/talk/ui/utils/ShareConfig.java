/*
 * Supplies the application context and the WeChat and QQ app ids and the WeChat secret, chosen by
 * which app build is running. WeiboShareHelper takes its context from getAppContext.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;

import cn.obvalia.talk.core.BaseApplication;

/**
 * 分享的配置
 */
public class ShareConfig {
    /**
     * 获取AppContext,不区分主APP和Servicer APP
     */
    public static Context getAppContext() {
        // Returns the application instance, so callers get a context that outlives any activity.
        return BaseApplication.getInstance();
    }

    /**
     * 获取weixin AppId
     */
    public static String getWeixinAppId() {
        String weixinAppId ;
        // The servicer check comes first, so a servicer app gets its own values even if getAppType
        // would return 3.
        if (BaseApplication.isServicerApp()) {
            weixinAppId = "YOUR_WEIXIN_APP_ID_SERVICER";
        } else if (BaseApplication.getAppType() == 3) {
            weixinAppId = "YOUR_WEIXIN_APP_ID_TYPE3";
        } else {
            weixinAppId = "YOUR_WEIXIN_APP_ID_DEFAULT";
        }
        return weixinAppId;
    }

    /**
     * 获取weixin AppSecret
     */
    public static String getWeixinAppSecret(){
        String secret;
        if (BaseApplication.isServicerApp()) {
            secret = "YOUR_WEIXIN_APP_SECRET_SERVICER";
        } else if (BaseApplication.getAppType() == 3) {
            secret = "YOUR_WEIXIN_APP_SECRET_TYPE3";
        } else {
            secret = "YOUR_WEIXIN_APP_SECRET_DEFAULT";
        }
        return secret;
    }

    /**
     * 获取QQAppId
     */
    public static String getQqAppId(){
        String appId;
        // Unlike the WeChat getters, QQ ids depend only on getAppType: types 2 and 3 have their
        // own ids, and every other type gets the default.
        if(BaseApplication.getAppType() == 2) {
            appId = "YOUR_QQ_APP_ID_TYPE2";
        } else if (BaseApplication.getAppType() == 3) {
            appId = "YOUR_QQ_APP_ID_TYPE3";
        } else {
            appId = "YOUR_QQ_APP_ID_DEFAULT";
        }
        return appId;
    }

    /**
     * 所有支持的社交类型
     */
    public enum ShareType {
        kWeiXinCircle,      // 微信朋友圈
        kWeiXin,            // 微信好友
        kQzone,             // QZone空间
        kQQ,                // QQ好友
        kSina,              // Sina 新浪微博
        kCopyLink,          // 复制链接
        SocialType
    }
}
