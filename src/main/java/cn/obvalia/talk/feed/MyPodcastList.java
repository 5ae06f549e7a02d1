/*
 * Keeps the podcast list of one owner, who defaults to the signed-in user, and fetches it with the
 * owner id and filter 1. The first page is cached in a GBK file named after that owner. A
 * response's "users" array fills an id-to-member map, and each parsed podcast takes its user from
 * that map. Local add, remove and update calls edit the item list in place and notify observers,
 * and resetForCurrentUser rebinds the list to whoever is signed in.
 */
package cn.obvalia.talk.feed;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPodcastList extends JsonCache {

    private HashMap<Long, GroupMember> usersById = new HashMap<>();
    private long ownerId;

    public MyPodcastList() {
        this(ServiceLocator.getHttpClient().getUserId());
    }

    public MyPodcastList(long ownerId) {

        this.ownerId = ownerId;

        // Runs after ownerId is set, because the cache file name includes it.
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
        return ServiceLocator.getAccountStore().getCacheDir()
                + "MyPodcastList" + ownerId + ".dat";
    }

    @Override
    protected Object parseItem(JSONObject o) {
        return parsePodcast(o);
    }

    public void addPodcast(Podcast podcast) {
        items.add(0, podcast);
        this.notifyObservers();
    }

    public void removePodcast(Podcast podcast) {
        for (Podcast p : (java.util.List<Podcast>) items) {
            if (p.getPodcastId() == podcast.getPodcastId()) {
                // The break is required: removing an element while the for-each iterator goes on
                // would throw ConcurrentModificationException. Only the first podcast with a
                // matching id is removed.
                items.remove(p);
                break;
            }
        }
        this.notifyObservers();
    }

    @Override
    protected void putOffset(JSONObject jsonObj) throws JSONException {
        super.putOffset(jsonObj);

        try {
            jsonObj.put("owner", ownerId);
            jsonObj.put("filter", 1);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public void updatePodcast(Podcast podcast) {
        for (int i = 0; i < items.size(); ++i) {
            Podcast currentPodcast = (Podcast) items.get(i);
            // Every entry with the same id is replaced at its own index, so list order is kept; if
            // nothing matches, the list is unchanged.
            if (podcast.getPodcastId() == currentPodcast.getPodcastId()) {
                items.remove(i);
                items.add(i, podcast);
            }
        }
        this.notifyObservers();
    }

    @Override
    protected void parseResponse(JSONObject jsonObj) {
        super.parseResponse(jsonObj);
        if (!isAppending()) {
            saveCache(jsonObj);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        JSONArray usersArray = jsonObject.optJSONArray("users");
        if (usersArray != null && usersArray.length() > 0) {
            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject userObj = usersArray.optJSONObject(i);
                GroupMember groupMember = new GroupMember().fromJson(userObj);
                this.usersById.put(groupMember.getId(), groupMember);
            }
        }
    }

    protected Podcast parsePodcast(JSONObject jsonObject) {
        Podcast podcast = new Podcast().fromJson(jsonObject);

        // Null when the user id is absent from every "users" array parsed so far.
        GroupMember user = usersById.get(podcast.getUserId());
        podcast.setUser(user);

        return podcast;
    }

    @Override
    public void reset() {
        super.reset();
    }

    public void resetForCurrentUser() {
        reset();
        // Set after reset, so the following refresh and later cache saves use the current user's
        // id; guests skip the fetch.
        ownerId = ServiceLocator.getHttpClient().getUserId();

        if (!ServiceLocator.getHttpClient().isGuest()) {
            this.refresh();
        }
    }


    @Override
    protected String getKey() {
        return "/ugc/live/get";
    }

    // 抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception propagates unchanged without a throws clause; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
