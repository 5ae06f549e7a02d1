/*
 * Pages teachers from a caller-given URL, optionally filtered by owner, limit and search key. Each
 * row gives a user id and a duration; the id is resolved against a users table sent with each
 * response, and the match is wrapped as a TeacherDetail carrying the row's duration. A response
 * obtained elsewhere can also be loaded through reload.
 */
package cn.obvalia.talk.teacher;

import android.text.TextUtils;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 老师列表
 */
public class TeacherListTask extends JsonCache {
    /**
     * The URL is also the request key.
     */
    private String url;
    private long ownerId;
    private int limit;
    private Map<Long, GroupMember> userMap = new HashMap<>();
    private String key;

    public TeacherListTask(String url) {
        this.url = url;
        ownerId = 0;
        limit = 0;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildTeacher(jsonObject);
    }

    /**
     * Unlike setKey, this and setLimit do not refresh; they apply from the next request.
     */
    public void setOwner(long id) {
        ownerId = id;
    }

    public void setLimit(int count) {
        limit = count;
    }

    /**
     * Refreshes at once so the list matches the new key.
     */
    public void setKey(String str) {
        key = str;
        refresh();
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws org.json.JSONException {
        super.putOffset(jsonObject);
        try {
            // Zero, zero and an empty key each mean the field is left out of the request.
            if (ownerId != 0) {
                jsonObject.put("owner", ownerId);
            }
            if (limit != 0) {
                jsonObject.put("limit", limit);
            }
            if (!TextUtils.isEmpty(key)) {
                jsonObject.put("key", key);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        JSONArray users = jsonObject.optJSONArray("users");
        if (null != users && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                GroupMember user = (new GroupMember()).fromJson(users.optJSONObject(i));
                userMap.put(user.getId(), user);
            }
        }
    }

    protected TeacherDetail buildTeacher(JSONObject jsonObject) {
        long userId;
        // Rows may carry the id as "uid" or as "id"; "uid" wins when both are present.
        if (jsonObject.has("uid")) {
            userId = jsonObject.optLong("uid");
        } else {
            userId = jsonObject.optLong("id");
        }

        long duration = jsonObject.optLong("duration");
        GroupMember user = userMap.get(userId);
        TeacherDetail teacher = null;
        if (null != user) {
            teacher = new TeacherDetail(user);
            // The row's duration overrides whatever the copied member carried; unknown ids return
            // null.
            teacher.duration = duration;
        }
        return teacher;
    }

    /**
     * Empties the current items first, so the given response replaces the list instead of
     * extending it.
     */
    public void reload(JSONObject jsonObject) {
        items.clear();
        parseResponse(jsonObject);
    }

    @Override
    protected String getKey() {
        return url;
    }

    // rethrows the exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
