/*
 * Fetches a recommended course list through JsonCache at a fixed path. parseExt reads the award
 * value and fills three maps keyed by teacher id: members, descriptions and durations. parseCourse
 * builds each course and sets its teacher, brief and duration from those maps, so a course only
 * gets these values for a teacher already present in the maps.
 */
package cn.obvalia.talk.course;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

public class RecommendListRequest extends JsonCache {
    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseCourse(jsonObject);
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        super.parseExt(jsonObject);
        mAward = jsonObject.optInt("award");
        JSONArray usersJson = jsonObject.optJSONArray("users");
        // Each member is keyed by its parsed id; a repeated id keeps the last one.
        if (usersJson != null && usersJson.length() > 0) {
            for (int i = 0; i < usersJson.length(); ++i) {
                GroupMember tmpMember = new GroupMember().fromJson(usersJson.optJSONObject(i));
                mUserMap.put(tmpMember.getId(), tmpMember);
            }
        }

        JSONArray usersDescsJson = jsonObject.optJSONArray("usersdescs");
        if (usersDescsJson != null && usersDescsJson.length() > 0) {
            for (int i = 0; i < usersDescsJson.length(); ++i) {
                JSONObject jsonObjectTmp = usersDescsJson.optJSONObject(i);
                // Entries that are not objects are skipped; a missing "desc" gives the empty
                // string from optString.
                if (jsonObjectTmp != null) {
                    mUserDescsMap.put(jsonObjectTmp.optLong("uid"), jsonObjectTmp.optString("desc"));
                }
            }
        }

        JSONArray userDursJson = jsonObject.optJSONArray("userdurs");
        if(userDursJson != null && userDursJson.length() > 0){
            for (int i = 0; i < userDursJson.length(); ++i) {
                JSONObject jsonObjectTmp = userDursJson.optJSONObject(i);
                mUserDurationsMap.put(jsonObjectTmp.optLong("uid"), jsonObjectTmp.optInt("duration"));
            }
        }
    }

    protected Course parseCourse(JSONObject jsonObject) {
        // Teacher fields come from the maps by the course's teacher id; an id not in a map gives
        // null from that lookup.
        Course course = new Course().parseWithStatus(jsonObject);
        long teacherId = course.getTeacherId();
        course.setTeacher(mUserMap.get(teacherId));
        course.setBrief(mUserDescsMap.get(teacherId));
        course.setDuration(mUserDurationsMap.get(teacherId));
        return course;
    }

    public int getAward() {
        return mAward;
    }

    private HashMap<Long, GroupMember> mUserMap = new HashMap<>();
    private HashMap<Long, String> mUserDescsMap = new HashMap<>();
    private HashMap<Long, Integer> mUserDurationsMap = new HashMap<>();

    private int mAward;

    @Override
    protected String getKey() {
        // A fixed path is the cache key, so all instances share one key.
        return "/ugc/curriculum/newuser/recommend/list";
    }
}
