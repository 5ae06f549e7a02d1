/*
 * Loads courses belonging to an owner id, 0 when none is given, with course type all, the official
 * flag and an optional limit. parseExt gathers teachers and their course offers into maps keyed by
 * user id, and parseCurriculum attaches both to each course by its teacher id. CollectListRequest
 * reuses all of this and changes only the path.
 */
package cn.obvalia.talk.curriculum.query;

import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumOwnerRequest extends JsonCache {

    /**
     * Sent as "owner" on every request.
     */
    protected long owner;
    /**
     * Sent only when positive; 0 omits it.
     */
    private int limit;
    private HashMap<Long, GroupMember> users;
    /**
     * Offers keyed by the offer's user id, which parseCurriculum matches against a course's
     * teacher id.
     */
    private HashMap<Long, Course.CourseOffer> durations;

    public CurriculumOwnerRequest() {
        this(0);
    }

    public CurriculumOwnerRequest(long owner) {
        this.users = new HashMap<>();
        this.durations = new HashMap<>();
        this.limit = 0;
        this.owner = owner;
    }

    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return parseCurriculum(jsonItem);
    }

    public void setLimit(int limit) {
        this.limit =limit;
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        // JSON errors are printed and not rethrown.
        try {
            req.put("owner", owner);
            req.put("ctype", CourseType.kAll.getValue());
            req.put("official", 1);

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
                Course.CourseOffer duration = new Course.CourseOffer().parse(durationArray.optJSONObject(i));
                durations.put(duration.getUserId(), duration);
            }
        }
    }

    @Override
    protected void fillRequest(JSONObject jsonRequest) {
        super.fillRequest(jsonRequest);
    }

    protected Course parseCurriculum(JSONObject jsonItem) {
        // Example: a course with teacher id 5 gets users[5] as teacher and durations[5] as offer;
        // either is null if no response supplied that user. The maps are never cleared, so entries
        // from earlier pages still match.
        Course temp = new Course().parseWithStatus(jsonItem);
        temp.setTeacher(users.get(temp.getTeacherId()));
        temp.setOffer(durations.get(temp.getTeacherId()));
        return temp;
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/get";
    }
}
