/*
 * Requests orders, filtered by kid when it is nonzero, from the path given by getKey. parseExt
 * gathers users, courses and per-user service statuses into id-keyed maps, and parseOrder joins
 * each order item to them, so item parsing depends on the maps filled from the response. Unlike
 * the buy list, courses here get no teacher or offer, and every item becomes a ClassOrder even
 * when its course is unknown.
 */
package cn.obvalia.talk.curriculum.query;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyOneRequest extends JsonCache {

    /**
     * Sent as "kid" only when nonzero.
     */
    private long kid;
    /**
     * Sent as "limit" only when nonzero.
     */
    private int limit;
    private HashMap<Long, Integer> statuses;
    private HashMap<Long, GroupMember> users;
    private HashMap<Long, Course> curriculums;

    public BuyOneRequest(long kid) {
        this.users = new HashMap<>();
        this.curriculums = new HashMap<>();
        this.statuses = new HashMap<>();
        this.kid = kid;
        this.limit = 0;
    }

    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return parseOrder(jsonItem);
    }

    public void setLimit(int limit) {
        this.limit =limit;
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        // JSON errors are printed and not rethrown.
        try {
            if (0 != kid) {
                req.put("kid", kid);
            }

            if (0 != limit) {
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
                Logger.info("user" + userArray.optJSONObject(i));
                GroupMember temp = new GroupMember().fromJson(userArray.optJSONObject(i));
                users.put(temp.getId(), temp);
            }
        }

        JSONArray tempArray = resp.optJSONArray("curriculums");
        if (null != tempArray && tempArray.length() > 0) {
            for (int i = 0; i < tempArray.length(); ++i) {
                // Courses are stored without setting a teacher.
                Course course = new Course().parseWithStatus(tempArray.optJSONObject(i));
                curriculums.put(course.getCourseId(), course);
            }
        }

        tempArray = resp.optJSONArray("status");
        if (null != tempArray && tempArray.length() > 0) {
            for (int i = 0; i < tempArray.length(); ++i) {
                JSONObject statusObject = tempArray.optJSONObject(i);
                statuses.put(statusObject.optLong("uid"), statusObject.optInt("status"));
            }
        }
    }

    protected ClassOrder parseOrder(JSONObject jsonItem) {
        // Buyer info is looked up by getBuyerId, while the service status below is keyed by
        // getUserId. An unknown course id passes null to setCourse, and the order is still
        // returned.
        ClassOrder temp = new ClassOrder().fromJson(jsonItem);
        temp.setUserInfo(users.get(temp.getBuyerId()));
        temp.setCourse(curriculums.get(temp.getCourseId()));
        if (statuses.containsKey(temp.getUserId())) {
            temp.setServiceType(statuses.get(temp.getUserId()));
        }
        return temp;
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/buyone";
    }
}
