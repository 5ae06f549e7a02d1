/*
 * One request to join a group, holding the ask id, update time, group and applying user. fromJson
 * and toJson share the keys "askid", "ut", "group" and "user", so a saved request reloads
 * unchanged.
 */
package cn.obvalia.talk.chat.group;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;

public class GroupApplyMessage implements Serializable {

    private long askId;
    private long updateTime;
    private GroupInfo group;
    private GroupMember user;

    /**
     * Missing numeric fields become 0; the group and user are always fresh objects built from the
     * nested JSON.
     */
    public GroupApplyMessage fromJson(JSONObject object) {
        askId = object.optLong("askid");
        updateTime = object.optLong("ut");
        group = new GroupInfo().updateFromJson(object.optJSONObject("group"));
        user = new GroupMember().fromJson(object.optJSONObject("user"));
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("askid", askId);
            jsonObject.put("ut", updateTime);
            // Needs fromJson to have run first, because group and user start out null.
            jsonObject.put("group", group.toJson());
            jsonObject.put("user", user.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public long getAskId() {
        return askId;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public GroupMember getUser() {
        return user;
    }

    /**
     * The "ut" value is in seconds; e.g. 90 becomes 90000 ms.
     */
    public long getUpdateTimeMillis() {
        return updateTime * 1000L;
    }
}
