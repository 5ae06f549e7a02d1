/*
 * Loads the members listed for an owner id from the given URL. Each response's "users" array fills
 * a map from id to GroupMember in parseExt. parseMember then looks up each list item's uid in that
 * map and marks it followed in the FollowManager when the item's isfollow flag is set.
 */
package cn.obvalia.talk.chat;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.GroupMemberCache;
import cn.obvalia.talk.teacher.FollowManager;

/**
 * 老师列表请求
 */
public class TeacherListRequest extends GroupMemberCache {
    private long owner;

    /**
     * Entries are added or overwritten by id and never removed, so members from earlier responses
     * stay in the map.
     */
    private HashMap<Long, GroupMember> users = new HashMap<>();

    private FollowManager followManager;

    public TeacherListRequest(long kid, String url) {
        super(url);
        owner = kid;
        followManager = ServiceLocator.getSessionStore();
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseMember(jsonObject);
    }

    @Override
    protected void fillRequest(JSONObject params) {
        super.fillRequest(params);

        try {
            params.put("owner", owner);
        } catch (JSONException ex) {

        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        // Each array entry is parsed into a new GroupMember and stored under its id.
        JSONArray userJsonArray = jsonObject.optJSONArray("users");
        if (userJsonArray != null && userJsonArray.length() > 0) {
            for (int i = 0; i < userJsonArray.length(); i++) {
                JSONObject userJson = userJsonArray.optJSONObject(i);
                GroupMember groupMember = new GroupMember().fromJson(userJson);
                users.put(groupMember.getId(), groupMember);
            }
        }
    }

    /**
     * Returns null when the uid is not in users. The follow mark is applied even when no member is
     * found.
     */
    @Override
    protected GroupMember parseMember(JSONObject jsonObject) {
        if (jsonObject.optBoolean("isfollow")) {
            followManager.markFollowed(jsonObject.optLong("uid"));
        }
        return users.get(jsonObject.optLong("uid"));
    }
}
