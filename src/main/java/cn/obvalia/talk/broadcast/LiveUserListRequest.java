package cn.obvalia.talk.broadcast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

/**
 * Request to load the live user list
 */
public class LiveUserListRequest extends JsonCache {

    private HashMap<Long, GroupMember> liveUsers = new HashMap<>();
    private String roomKey;
    private long liveId;

    public LiveUserListRequest(String roomKey, long liveId) {
        this.roomKey = roomKey;
        this.liveId = liveId;
    }

    @Override
    protected Object parseItem(JSONObject object) {
        return findUser(object);
    }

    @Override
    protected void putOffset(JSONObject json) {
        try {
            super.putOffset(json);
            // Adds the room lid to the paging body sent by the superclass.
            json.put("lid", liveId);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseExt(JSONObject object) {
        JSONArray jsonArray = object.optJSONArray("users");
        // A later entry with the same id replaces the earlier one.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                GroupMember member = new GroupMember().fromJson(jsonArray.optJSONObject(i));
                liveUsers.put(member.getId(), member);
            }
        }
    }

    /**
     * Find the user from loaded list by user id
     *
     * @param jsonObject Object holding the uid of the user to find
     * @return The found user, or null if not found
     */
    protected GroupMember findUser(JSONObject jsonObject) {
        return liveUsers.get(jsonObject.optLong("uid"));
    }

    @Override
    protected String getKey() {
        return roomKey;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
