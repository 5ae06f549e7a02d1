/*
 * Receives the Weibo share result. onCreate passes its launching intent to WeiboShareHelper with
 * this activity as the response handler, then finishes. onResponse forwards the result to the
 * preference store.
 */
package cn.obvalia.talk.ui.my.invite;

import android.app.Activity;
import android.os.Bundle;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.utils.WeiboShareHelper;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class SinaEntryActivity extends Activity implements IWeiboHandler.Response {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeiboShareHelper.getInstance().handleResponse(this.getIntent(), this);
        // The activity sets no layout and closes right after dispatching the response.
        finish();
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        ServiceLocator.getPreferenceStore().onWeiboResponse(baseResponse);
    }
}
