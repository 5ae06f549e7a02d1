/*
 * Pages the sign-in list, resolving each row's uid against a users table sent with each response
 * and wrapping the match as a TeacherDetail. Requests always ask for ranking and add a limit only
 * when one is set.
 */
package cn.obvalia.talk.teacher;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 打卡列表
 */
public class SignListTask extends JsonCache {
    /**
     * Accumulates users across pages; parseExt fills it and buildSign only reads it.
     */
    private Map<Long, GroupMember> userMap = new HashMap<>();
    private int limit;

    public SignListTask() {
        limit = 0;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildSign(jsonObject);
    }

    /**
     * The new limit applies from the next request on; nothing is refreshed here.
     */
    public void setLimit(int count) {
        limit = count;
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws org.json.JSONException {
        super.putOffset(jsonObject);
        try {
            // Zero means no limit and leaves the field out of the request.
            if (limit != 0) {
                jsonObject.put("limit", limit);
            }
            jsonObject.put("rank", 1);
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

    /**
     * Rows whose uid is not in the user map yield null instead of a detail.
     */
    protected TeacherDetail buildSign(JSONObject jsonObject) {
        long uid = jsonObject.optLong("uid");
        GroupMember user = userMap.get(uid);
        return null == user ? null : new TeacherDetail(user);
    }

    @Override
    protected String getKey() {
        return "/sign/list";
    }

    // rethrows the exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
