/*
 * Registers the app id from ShareConfig with the WXAPIFactory SDK whenever this receiver gets a
 * broadcast, whatever the intent holds.
 */
package cn.obvalia.talk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.obvalia.talk.ui.utils.ShareConfig;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付
 */
public class WeiXinPayAppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null second argument means no app id is bound at creation; registerApp supplies it on
        // the next line.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(ShareConfig.getWeixinAppId());
    }
}
