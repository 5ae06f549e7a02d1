/*
 * Recommended feed that keeps its first 50 items in a per-user file and reloads that file on
 * construction, so the list can hold content before any network reply. Refresh and load-more both
 * go through the parent's loadMore, and a flag chooses whether parsed items are inserted at the
 * top in order or appended. A non-empty page during refresh puts a blank header Podcast at index
 * 0, while an empty page stops paging and tells the empty listener. Each observer notification
 * first rewrites the cache file.
 */
package cn.obvalia.talk.feed;

import android.text.TextUtils;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendMomentsList extends AbstractEntityList {

    private OnEmptyListener emptyListener;

    public interface OnEmptyListener {
        void onEmpty();
    }

    private boolean refreshing = true;
    private int insertIndex = 0;
    private Podcast headerItem = null;
    private boolean moreAvailable = true;

    public RecommendMomentsList() {
        refreshing = true;
        headerItem = new Podcast();
        readCache();
    }

    /**
     * Writes items with a non-zero id as {ent:{items}, ext:{users, userdescs}}, the shape
     * parseResponse reads back. Each user and description is written once per user id even when
     * several items share it. An empty or null list deletes the file instead.
     */
    private void writeCache(ArrayList<Podcast> list) {
        if (list == null || list.isEmpty()) {
            File file = new File(getCachePath());
            file.delete();
            return;
        }
        ArrayList<Long> usersId = new ArrayList<>();
        JSONObject object = new JSONObject();
        JSONObject ent = new JSONObject();
        JSONObject ext = new JSONObject();
        JSONArray items = new JSONArray();
        JSONArray users = new JSONArray();
        JSONArray userDescs = new JSONArray();
        try {
            for (Podcast p : list) {
                if (p.getPodcastId() == 0) {
                    continue;
                }
                if (p.toJson() != null) {
                    items.put(p.toJson());
                    if (!usersId.contains(p.getUserId())) {
                        if (p.getUser() != null) {
                            users.put(p.getUser().toJson());
                        }
                        if (!TextUtils.isEmpty(getDesc(p.getUserId()))) {
                            JSONObject obj = new JSONObject();
                            obj.put("uid", p.getUserId());
                            obj.put("desc", getDesc(p.getUserId()));
                            userDescs.put(obj);
                        }
                        usersId.add(p.getUserId());
                    }
                }
            }
            ent.put("items", items);
            ext.put("users", users);
            ext.put("userdescs", userDescs);
            object.put("ent", ent);
            object.put("ext", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        File file = new File(getCachePath());
        // GBK here must match the charset readCache uses.
        FileUtils.writeJsonObject(object, file, "GBK");
    }

    private void readCache() {
        File file = new File(getCachePath());
        JSONObject jsonObject = FileUtils.readJsonObject(file, "GBK");
        if (jsonObject != null) {
            super.parseResponse(jsonObject);
        }
    }

    private String getCachePath() {
        // The user id in the name keeps one account's cache from loading for another.
        return ServiceLocator.getAccountStore().getCacheDir() + "RecommendMomentsList"
                + ServiceLocator.getHttpClient().getUserId() + ".dat";
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseMoment(jsonObject);
    }

    @Override
    public void notifyObservers() {
        // Caps the cache at the first 50 items; with 120 items loaded, only indexes 0 to 49 are
        // written.
        ArrayList<Podcast> list = new ArrayList<>(items.subList(0, Math.min(items.size(), 50)));
        writeCache(list);
        super.notifyObservers();
    }

    public void addLoadListener(OnEmptyListener loadListener) {
        this.emptyListener = loadListener;
    }

    @Override
    public void addItem(Object obj) {
        insertItem((Podcast) obj);
    }

    @Override
    public void refresh() {
        startRefresh();
    }

    /**
     * When refreshing, items go in at insertIndex counting up from 0, so a new page keeps its
     * order ahead of older items; otherwise they are appended.
     */
    protected void insertItem(Podcast podcast) {
        if (refreshing) {
            items.add(insertIndex++, podcast);
        } else {
            items.add(podcast);
        }
    }

    @Override
    public void loadMore() {
        startLoadMore();
    }

    @Override
    protected void parseEnt(JSONObject entObj) {
        // An absent or empty items array ends paging, since nothing here sets moreAvailable back
        // to true, and it fires the listener; this also happens on refresh.
        if (!entObj.has("items") || entObj.optJSONArray("items").length() <= 0) {
            moreAvailable = false;
            if (emptyListener != null) {
                emptyListener.onEmpty();
            }
        } else {
            if (refreshing) {
                if (headerItem == null) {
                    headerItem = new Podcast();
                }
                // Removing first keeps a single header at index 0 across repeated refreshes.
                if (items.contains(headerItem)) {
                    items.remove(headerItem);
                }
                items.add(0, headerItem);
            }
        }
    }

    @Override
    public boolean hasMore() {
        return moreAvailable;
    }

    @Override
    protected Podcast parseMoment(JSONObject entObj) {
        return super.parseMoment(entObj);
    }

    @Override
    protected String getKey() {
        return "/ugc/live/recomm/poollist";
    }

    /**
     * Both starters reset insertIndex and differ only in the flag, and both call the parent's
     * loadMore.
     */
    public void startLoadMore() {
        insertIndex = 0;
        refreshing = false;
        super.loadMore();
    }

    public void startRefresh() {
        insertIndex = 0;
        refreshing = true;
        super.loadMore();
    }
}
