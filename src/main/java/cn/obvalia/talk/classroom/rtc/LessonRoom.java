/*
 * Snapshot of a live lesson room built from a server JSON reply. `parse` reads the basic info from
 * `ent.info`, and the clock offset and an id list from `ent`. It reads the member map, curriculum,
 * courseware status and courseware list from `ext`. After parsing, `putUser` keeps the member map
 * current, and `getCurrentCourseware` picks the courseware the status points at.
 * `WhiteBoardPresenter` reads the list, the status and the current courseware when it is built.
 */
package cn.obvalia.talk.classroom.rtc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.net.GroupMember;

public class LessonRoom implements Serializable {
    /**
     * Members keyed by id. `getCurrentUser` looks up `uid` here.
     */
    private HashMap<Long, TeacherInfo> users = new HashMap<>();

    private long uid;

    private long lessonId;

    private long roomId;

    private long classId;

    private long beginTs;

    private long endTs;

    /**
     * Local time in milliseconds minus the server's start time, set in `parse`.
     */
    private long timeOffset;

    private Course curriculum;

    private long dialogId;

    private ArrayList<Long> suids;

    private long kid;

    private String title;

    private ClassRoomCourseWare coursewareStatus;

    private ArrayList<CourseWare> coursewares;

    /**
     * Returns null for null input. Missing keys default to 0 or an empty string.
     */
    public static LessonRoom parseInfo(JSONObject infoJson) throws JSONException {
        LessonRoom ret = null;
        if (infoJson != null) {
            ret = new LessonRoom();
            ret.lessonId = infoJson.optLong("lessonid");
            ret.roomId = infoJson.optLong("roomid");
            ret.classId = infoJson.optLong("classid");
            ret.beginTs = infoJson.optLong("begints");
            ret.endTs = infoJson.optLong("endts");
            ret.uid = infoJson.optLong("uid");
            ret.dialogId = infoJson.optLong("dialogid");
            ret.kid = infoJson.optLong("kid");
            ret.title = infoJson.optString("title");
        }
        return ret;
    }

    /**
     * Gives an empty list for a null or empty array, with one `CourseWare` per element in order.
     */
    private static ArrayList<CourseWare> parseCoursewares(JSONArray coursewaresJson) {
        ArrayList<CourseWare> courseWares = new ArrayList<>();
        if (coursewaresJson != null && coursewaresJson.length() > 0) {
            for (int i = 0; i < coursewaresJson.length(); i++) {
                courseWares.add(new CourseWare().parse(coursewaresJson.optJSONObject(i)));
            }
        }
        return courseWares;
    }

    /**
     * Returns null for null input, when `ent.info` is absent, or when a JSON error is thrown while
     * reading the users.
     */
    public static LessonRoom parse(JSONObject jsonObject) {
        LessonRoom ret = null;
        if (jsonObject != null) {
            JSONObject entJson = jsonObject.optJSONObject("ent");
            JSONObject extJson = jsonObject.optJSONObject("ext");
            // A missing `ext` becomes an empty object, so the later `opt` lookups return defaults
            // instead of needing null checks.
            if (extJson == null) {
                extJson = new JSONObject();
            }

            try {
                ret = LessonRoom.parseInfo(entJson.optJSONObject("info"));
                if (ret == null) {
                    return null;
                }

                long startTime = entJson.optLong("starttime");
                // `starttime` is in seconds, hence the factor of 1000. For example, a current time
                // of 10,000 ms and a `starttime` of 4 give 10,000 − 4,000 = 6,000 ms.
                ret.timeOffset = System.currentTimeMillis() - startTime * 1000;

                JSONArray suidArray = entJson.optJSONArray("suids");
                ArrayList<Long> suids = new ArrayList<>();
                // A missing array yields an empty id list rather than null.
                int suidCount = null == suidArray ? 0 : suidArray.length();

                for (int index = 0; index < suidCount; index++) {
                    suids.add(suidArray.optLong(index));
                }
                ret.suids = suids;

                JSONArray usersJson = extJson.optJSONArray("users");
                int usercount = null == usersJson ? 0 : usersJson.length();
                HashMap<Long, TeacherInfo> users = new HashMap<>();
                for (int index = 0; index < usercount; index++) {
                    TeacherInfo userInfo;
                    // `getJSONObject` throws for a non-object element. The catch below then
                    // discards the whole room.
                    userInfo = new TeacherInfo(new GroupMember().fromJson(usersJson.getJSONObject(index)));

                    // A later entry with the same id overwrites an earlier one.
                    users.put(userInfo.getId(), userInfo);
                }
                ret.users = users;

                ret.curriculum = new Course().parseWithStatus(extJson.optJSONObject("curriculum"));

                ret.coursewareStatus = new ClassRoomCourseWare().parse(extJson.optJSONObject("coursewarestatus"));

                JSONArray coursewareArray = extJson.optJSONArray("coursewareinfos");
                ret.coursewares = parseCoursewares(coursewareArray);

            } catch (JSONException e) {
                e.printStackTrace();
                // A partly filled room is never returned.
                ret = null;
            }
        }
        return ret;
    }

    public GroupMember getUser(long uid) {
        return users.get(uid);
    }

    public TeacherInfo getCurrentUser() {
        return users.get(uid);
    }

    /**
     * Null is ignored. Any entry with the same id is replaced, and a null map is created afresh.
     */
    public void putUser(TeacherInfo user) {
        if (user != null) {
            if (null == users) {
                users = new HashMap<>();
            } else {
                if (users.containsKey(user.getId())) {
                    users.remove(user.getId());
                }
            }
            users.put(user.getId(), user);
        }
    }

    public void setCurriculum(Course course) {
        this.curriculum = course;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    public long getUid() {
        return uid;
    }

    public void setBeginTs(long ts) {
        this.beginTs = ts;
    }

    public List<Long> getSuids() {
        return suids;
    }

    /**
     * `suids` is set only by `parse`. A room built by `parseInfo` alone has none, so this count
     * needs a parsed room.
     */
    public int getSuidCount() {
        return suids.size();
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<CourseWare> getCoursewares() {
        return coursewares;
    }

    public ClassRoomCourseWare getCoursewareStatus() {
        return coursewareStatus;
    }

    public long getLessonId() {
        return lessonId;
    }

    public long getClassId() {
        return classId;
    }

    public long getEndTs() {
        return endTs;
    }

    /**
     * Defaults to the first courseware, then prefers the first one whose lesson id equals the
     * status's chapter id. With lesson ids 11, 12 and 13, chapter 12 picks the second and chapter
     * 99 keeps the first. Returns null when the list is empty. Needs `coursewares`, which only
     * `parse` sets.
     */
    public CourseWare getCurrentCourseware() {
        CourseWare courseWare = null;
        if (!coursewares.isEmpty()) {
            courseWare = coursewares.get(0);
            if (coursewareStatus != null) {
                for (CourseWare candidate : coursewares) {
                    if (candidate.getLessonId() == coursewareStatus.getChapterId()) {
                        courseWare = candidate;
                        break;
                    }
                }
            }
        }
        return courseWare;
    }

    public long getBeginTs() {
        return beginTs;
    }

    public Course getCurriculum() {
        return curriculum;
    }

    public long getKid() {
        return kid;
    }
}
