/*
 * Pages the user's transaction history from the transaction-detail endpoint through JsonCache,
 * turning each item into a TransitionDetail. The first page of each response is also written to a
 * per-user GBK file, which the constructor reads back so a list is available offline; reset()
 * empties the list and deletes the file.
 */
package cn.obvalia.talk.account;

import java.io.File;

import org.json.JSONObject;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.JsonCache;

/**
 * 账号交易流水
 */
public class TransitionDetailList extends JsonCache {

    public TransitionDetailList() {
        loadCache();
    }

    private void saveCache(JSONObject responseJSON) {
        if (null == responseJSON) {
            new File(getCacheFilePath()).delete();
        } else {
            // Written in GBK, the same charset loadCache reads with.
            FileUtils.writeJsonObject(responseJSON, new File(getCacheFilePath()), "GBK");
        }
    }

    private String getCacheFilePath() {
        // The file name carries the current user id, so each account has its own cache and a user
        // id of 0 has one too.
        return ServiceLocator.getAccountStore().getCacheDir() + "TransitionDetailList_" + ServiceLocator.getHttpClient().getUserId();
    }

    private void loadCache() {
        String filePath = getCacheFilePath();
        JSONObject cacheJSON = FileUtils.readJsonObject(new File(filePath), "GBK");
        if (cacheJSON != null) {
            // Calls the base parser directly so loading the cache does not rewrite the file it was
            // read from.
            super.parseResponse(cacheJSON);
        }
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseDetail(jsonObject);
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        // Only a fresh first page is cached; appended pages would otherwise replace it with a
        // partial list.
        if (!isAppending()) {
            saveCache(jsonObject);
        }
    }

    protected TransitionDetail parseDetail(JSONObject jsonObject) {
        return new TransitionDetail().parse(jsonObject);
    }

    @Override
    public void reset() {
        super.reset();
        saveCache(null);
    }

    @Override
    protected String getKey() {
        return "/transaction/getusertransactiondetail";
    }

}
