/*
 * Loads the courses of one group, requested by the group's type, together with the group's own
 * data, an online service contact and per-user descriptions. parseExt fills teacher, offer and
 * description maps keyed by user id and parses the "group" object into the held GroupInfo;
 * parseCourse then attaches teacher and offer to each course by teacher id. Callers read the
 * extras through getGroup, getOnlineService and getDescription after a response has been parsed.
 */
package cn.obvalia.talk.curriculum.query;

import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupHaveRequest extends JsonCache {

    private GroupInfo group;
    /**
     * Copied from the group once at construction and sent as "gtype"; later changes to the group's
     * type are not sent.
     */
    private String gtype;
    /**
     * Sent only when positive.
     */
    private int limit;
    /**
     * Contact taken from a first page's "onlineservice" object; null until one arrives.
     */
    private GroupMember onlineService;
    private HashMap<Long, GroupMember> users;

    /**
     * Description per user id, from "usersdescs".
     */
    private HashMap<Long, String> descriptions;
    private HashMap<Long, Course.CourseOffer> durations;

    public GroupHaveRequest(GroupInfo group) {
        this.users = new HashMap<>();
        this.durations = new HashMap<>();
        this.descriptions = new HashMap<>();
        this.group = group;
        this.limit = 0;
        // group must be non-null here, since its type is read immediately.
        this.gtype = group.getGroupType();
    }

    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return parseCourse(jsonItem);
    }

    /**
     * Returns the description stored for the user, or an empty string when none was received.
     */
    public String getDescription(long user_id) {
        if (descriptions.containsKey(user_id)) {
            return descriptions.get(user_id);
        } else {
            return "";
        }
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        try {
            req.put("gtype", gtype);
            if (limit > 0) {
                req.put("limit", limit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseExt(JSONObject resp) {
        JSONArray userArray = resp.optJSONArray("users");
        if (null != userArray && userArray.length() > 0) {
            for (int i = 0; i < userArray.length(); ++i) {
                GroupMember temp = new GroupMember().fromJson(userArray.optJSONObject(i));
                users.put(temp.getId(), temp);
            }
        }

        JSONArray durationArray = resp.optJSONArray("durs");
        if (null != durationArray && durationArray.length() > 0) {
            for (int i = 0; i < durationArray.length(); ++i) {
                Course.CourseOffer durObject = new Course.CourseOffer().parse(durationArray.optJSONObject(i));
                durations.put(durObject.getUserId(), durObject);
            }
        }

        // The online service contact only comes with the first page
        if (!isAppending()) {
            // A first page without this object keeps the contact from an earlier response.
            JSONObject onlineObject = resp.optJSONObject("onlineservice");
            if (null != onlineObject) {
                onlineService = new GroupMember().fromJson(onlineObject);
            }
        }

        JSONObject groupObject = resp.optJSONObject("group");
        if (null != groupObject) {
            if (null == group) {
                group = new GroupInfo(gtype);
            }
            // Parsed into the held group without replacing the reference.
            group.fromJson(groupObject);
        }

        JSONArray jsonArrayDescs = resp.optJSONArray("usersdescs");
        if (null != jsonArrayDescs && jsonArrayDescs.length() > 0) {
            JSONObject jsonObjectDesc;
            for (int i = 0; i < jsonArrayDescs.length(); ++i) {
                jsonObjectDesc = jsonArrayDescs.optJSONObject(i);
                if (null != jsonObjectDesc) {
                    // Null entries are skipped; a repeated uid keeps the last description.
                    descriptions.put(jsonObjectDesc.optLong("uid"), jsonObjectDesc.optString("desc"));
                }
            }
        }
    }

    protected Course parseCourse(JSONObject jsonItem) {
        // A teacher id missing from the maps leaves that teacher or offer null.
        Course temp = new Course().parseWithStatus(jsonItem);
        temp.setTeacher(users.get(temp.getTeacherId()));
        temp.setOffer(durations.get(temp.getTeacherId()));
        return temp;
    }

    public GroupInfo getGroup() {
        return group;
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/group/have";
    }

    public GroupMember getOnlineService() {
        return onlineService;
    }
}
