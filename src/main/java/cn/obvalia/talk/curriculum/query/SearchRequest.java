/*
 * Searches courses by keyword, sending the key only when one is set. setKey either clears the
 * results or starts a new request; parseExt gathers teachers and their offers into maps keyed by
 * user id, and parseCourse attaches them to each course by teacher id. resetWith replaces the list
 * with courses parsed from a response the caller already holds.
 */
package cn.obvalia.talk.curriculum.query;

import android.text.TextUtils;

import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest extends JsonCache {

    /**
     * Null until a non-empty key is set, and set back to null by an empty one.
     */
    private String key;
    private HashMap<Long, GroupMember> users;
    private HashMap<Long, Course.CourseOffer> durations;

    public SearchRequest() {
        this.users = new HashMap<>();
        this.durations = new HashMap<>();
    }

    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return parseCourse(jsonItem);
    }

    /**
     * A null or empty key clears the results and the key, and notifies without a request.
     */
    public void setKey(String key) {
        if (TextUtils.isEmpty(key)) {
            this.key = null;
            items.clear();
            notifyObservers();
        } else {
            // A non-empty key replaces the old one and refreshes at once.
            this.key = key;
            refresh();
        }
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        try {
            // Without a key the request carries no "key" field.
            if (null != key) {
                req.put("key", key);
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
    }

    protected Course parseCourse(JSONObject jsonItem) {
        // Teacher and offer are null when no response supplied that teacher id.
        Course temp = new Course().parseWithStatus(jsonItem);
        temp.setTeacher(users.get(temp.getTeacherId()));
        temp.setOffer(durations.get(temp.getTeacherId()));
        return temp;
    }

    /**
     * Clears the current items before parsing, so the list holds only this response's courses; the
     * user and offer maps keep earlier entries.
     */
    public void resetWith(JSONObject jsonResp) {
        items.clear();
        parseResponse(jsonResp);
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/search";
    }
}
