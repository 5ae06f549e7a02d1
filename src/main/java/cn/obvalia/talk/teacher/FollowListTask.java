/*
 * Pages the follow list of one owner, filtered by a category, and turns each row into a
 * TeacherInfo. Every request carries the owner id and category in addition to the base paging
 * fields. Each response supplies a users table and a user-status table, both keyed by id; each
 * row's "uid" picks the member from the first and its status from the second.
 */
package cn.obvalia.talk.teacher;

import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.net.UserStatus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowListTask extends JsonCache {
    private long ownerId;
    private int category;
    private HashMap<Long, GroupMember> userMap = new HashMap<>();
    private HashMap<Long, UserStatus> userViewMap = new HashMap<>();

    public FollowListTask(long userId, int category) {
        this.ownerId = userId;
        this.category = category;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildFollower(jsonObject);
    }

    /**
     * sneakyThrow always throws, so the outer throw is never reached; it only satisfies the
     * compiler.
     */
    @Override
    protected void putOffset(JSONObject jsonObject) throws org.json.JSONException {
        super.putOffset(jsonObject);
        try {
            jsonObject.put("owner", ownerId);
            jsonObject.put("fcate", category);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        JSONArray users = jsonObject.optJSONArray("users");
        if (null != users && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                GroupMember user = new GroupMember().fromJson(users.optJSONObject(i));
                userMap.put(user.getId(), user);
            }
        }

        JSONArray views = jsonObject.optJSONArray("userviews");
        if (null != views && views.length() > 0) {
            for (int i = 0; i < views.length(); i++) {
                UserStatus userView = new UserStatus().fromJson(views.optJSONObject(i));
                userViewMap.put(userView.getUid(), userView);
            }
        }
    }

    /**
     * A uid missing from the status map gives a null status.
     */
    protected TeacherInfo buildFollower(JSONObject jsonObject) {
        TeacherInfo follower =
                new TeacherInfo(userMap.get(jsonObject.optLong("uid")));
        if (null != follower) {
            follower.setUserStatus(userViewMap.get(follower.getId()));
        }
        return follower;
    }

    @Override
    protected String getKey() {
        return "/ugc/live/follow/list";
    }

    // rethrows the exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
