/*
 * Fetches a paged list of course classes through JsonCache, adding course, level, price id, filter
 * and an optional limit to each request in putOffset. parseExt reads the response's "users" and
 * "userscore" arrays into a teacher map keyed by id, merging each teacher's scores. parseItem then
 * builds each CourseClass and resolves its teacher ids against that map, so a teacher id is only
 * resolved if the map already holds it when the item is parsed. The request URL also serves as the
 * cache key.
 */
package cn.obvalia.talk.course;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.chat.TeacherInfo;

public class CourseClassListRequest extends JsonCache<CourseClass> {

    /**
     * The filter starts at 1 and the limit at 0, which means no "limit" key is sent.
     */
    public CourseClassListRequest(String url, long courseId, long levelId, long priceId) {
        mTeachers = new HashMap<>();
        mCourseId = courseId;
        mLevelId = levelId;
        mPriceId = priceId;
        mUrl = url;
        mFilter = 1;
    }

    @Override
    protected CourseClass parseItem(JSONObject jsonObject) {
        return parseCourseClass(jsonObject);
    }

    /**
     * Stores the price id that putOffset sends, then calls the inherited refresh.
     */
    public void setPriceId(long priceId) {
        mPriceId = priceId;
        refresh();
    }

    /**
     * Replaces the cached items with this one class and notifies observers; a null class is
     * ignored and changes nothing.
     */
    public void setCourseClass(CourseClass courseClass) {
        if (courseClass != null) {
            items.clear();
            items.add(courseClass);
            notifyObservers();
        }
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setFilter(int filter) {
        mFilter = filter;
    }

    @Override
    protected void putOffset(JSONObject jsonObject) {
        try {
            // The inherited paging keys go in first, then the query keys of this request.
            super.putOffset(jsonObject);
            jsonObject.put("kid", mCourseId);
            jsonObject.put("clid", mLevelId);
            jsonObject.put("priceid", mPriceId);
            jsonObject.put("filter", mFilter);
            if (mLimit > 0) {
                jsonObject.put("limit", mLimit);
            }
        } catch (JSONException e) {
            // The JSONException leaves unchecked; sneakyThrow never actually returns, and the
            // throw keyword only lets this compile.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        super.parseExt(jsonObject);
        JSONArray scoresJson = jsonObject.optJSONArray("userscore");
        JSONArray teachersJson = jsonObject.optJSONArray("users");
        // Score objects are keyed by "uid" so each teacher below finds its own; a repeated uid
        // keeps the last entry.
        HashMap<Long, JSONObject> scores = new HashMap<>();
        if (scoresJson != null) {
            for (int i = 0; i < scoresJson.length(); ++i) {
                JSONObject object = scoresJson.optJSONObject(i);
                scores.put(object.optLong("uid"), object);
            }
        }
        if (teachersJson != null) {
            for (int i = 0; i < teachersJson.length(); ++i) {
                TeacherInfo teacherInfo =
                        new TeacherInfo(new GroupMember().fromJson(teachersJson.optJSONObject(i)));
                // Teachers without a score entry keep their defaults; the overall score is
                // narrowed from double to float.
                JSONObject score = scores.get(teacherInfo.getId());
                if (score != null) {
                    teacherInfo.parseSepScores(score);
                    teacherInfo.setScore((float) score.optDouble("score"));
                }
                mTeachers.put(teacherInfo.getId(), teacherInfo);
            }
        }
    }

    /**
     * Each teacher id maps through the teacher map; an id missing from it adds null to the list,
     * keeping list length equal to the id count.
     */
    protected CourseClass parseCourseClass(JSONObject jsonObject) {
        CourseClass courseClass = new CourseClass().fromJson(jsonObject);
        ArrayList<TeacherInfo> teachers = new ArrayList<>();
        for (Long teacherId : courseClass.getTeacherIds()) {
            teachers.add(mTeachers.get(teacherId));
        }
        courseClass.setTeachers(teachers);
        return courseClass;
    }

    @Override
    protected String getKey() {
        return mUrl;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private HashMap<Long, TeacherInfo> mTeachers;
    private String mUrl;
    private long mCourseId;
    private long mLevelId;
    private long mPriceId;
    private int mFilter;
    private int mLimit;
}
