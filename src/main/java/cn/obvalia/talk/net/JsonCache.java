/*
 * Base paging loader for JSON endpoints. Subclasses supply a key, ApiClient builds the URL from
 * it, and every request gets ApiClient's common parameters. Load errors with non-empty text are
 * shown as a long toast. isDuplicate always returns false.
 */
package cn.obvalia.talk.net;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.cydevex.b.paging.AbstractPagingLoader;
import cn.cydevex.net.NetClient;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;

abstract public class JsonCache<T> extends AbstractPagingLoader<T> {
    abstract protected String getKey();

    @Override
    protected void onLoadError(String errorString) {
        if (!TextUtils.isEmpty(errorString)) {
            ToastUtil.showLongToast(errorString);
        }
    }

    @Override
    protected boolean isDuplicate(T item) {
        return false;
    }

    @Override
    protected void fillRequest(JSONObject jsonObject) {
        ApiClient.fillCommonParams(jsonObject);
    }

    @Override
    protected String getUrl() {
        return ApiClient.buildUrl(getKey());
    }


    @Override
    protected NetClient getTaskType() {
        return ServiceLocator.getImageCache();
    }
}
