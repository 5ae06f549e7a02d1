/*
 * Fetches an entity list from the getfans endpoint, adding filter 2 to each request. The first
 * page is cached in a GBK file named after the signed-in user's id. The constructor reads that
 * file back so cached entries appear before any fetch, and only non-appending responses rewrite
 * it.
 */
package cn.obvalia.talk.feed;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FansPodcastList extends AbstractEntityList {
    public FansPodcastList(){
        loadCache();
    }

    private void saveCache(JSONObject jsonObject) {
        if (jsonObject == null) {
            File file = new File(getCacheFile());
            file.delete();
        } else {
            FileUtils.writeJsonObject(jsonObject, new File(getCacheFile()), "GBK");
        }
    }

    private void loadCache() {
        JSONObject jsonObject = FileUtils.readJsonObject(new File(getCacheFile()), "GBK");
        if (jsonObject != null) {
            super.parseResponse(jsonObject);
        }
    }

    private String getCacheFile() {
        // The user id is read on every call, so after an account switch, saves and loads go to the
        // new user's file.
        return ServiceLocator.getAccountStore().getCacheDir()
                + "FansPodcastList" + ServiceLocator.getHttpClient().getUserId() + ".dat";
    }

    @Override
    protected void putOffset(JSONObject o) throws JSONException {
        super.putOffset(o);
        try {
            o.put("filter", 2);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        if (!isAppending()) {
            saveCache(jsonObject);
        }
    }

    @Override
    protected String getKey() {
        return "/ugc/live/getfans";
    }

    // 抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
