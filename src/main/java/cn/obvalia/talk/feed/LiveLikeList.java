/*
 * Pages through the likes of one live session. Each request carries the session id and an optional
 * limit, each item becomes a LiveUserRef, and users in the ext block go into the shared record
 * store rather than a local map.
 */
package cn.obvalia.talk.feed;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveLikeList extends JsonCache {

    private long liveId;
    /**
     * Zero, the default, leaves the limit out of the request.
     */
    private int limit;

    public LiveLikeList(long liveId) {
        this.liveId = liveId;
        this.limit = 0;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseLike(jsonObject);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject postObj) {
        // Keeps the parent's offset fields and adds the session id and limit on top of them.
        super.putOffset(postObj);
        postObj.put("lid", liveId);
        if (limit > 0) {
            postObj.put("limit", limit);
        }
    }

    @Override
    protected void parseExt(JSONObject extObj) {
        JSONArray usersArray = extObj.optJSONArray("users");

        if (usersArray != null && usersArray.length() > 0) {

            for (int i = 0; i < usersArray.length(); i++) {
                GroupMember member = new GroupMember().fromJson(usersArray.optJSONObject(i));
                ServiceLocator.getRecordStore().updateMember(member);
            }
        }
    }

    protected LiveUserRef parseLike(JSONObject entObj) {
        return new LiveUserRef().fromJson(entObj);
    }

    @Override
    protected String getKey() {
        return "/ugc/live/like/list";
    }

}
