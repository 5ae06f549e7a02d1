/*
 * One scheduled lesson read from JSON. The curriculum and teacher are not in that JSON and are
 * attached afterwards through the setters.
 */
package cn.obvalia.talk.classroom.rtc;

import java.io.Serializable;

import org.json.JSONObject;

import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.Course;

public class LessonSchedule implements Serializable {
    private long lessonId;
    private long teaId;
    private long stamp;
    private long kid;
    private long roomId;
    private long cid;
    private String title;
    private Course curriculum;
    private TeacherInfo teacher;

    public long getLessonId() {
        return lessonId;
    }

    /**
     * Fills this object in place and returns it. Returns null for null input and leaves the fields
     * unchanged. Missing keys default to 0 or an empty string.
     */
    public LessonSchedule parse(JSONObject jsonObject) {
        LessonSchedule ret = null;
        if (jsonObject != null) {
            ret = this;

            lessonId = jsonObject.optLong("lessonid");
            teaId = jsonObject.optLong("teaid");
            stamp = jsonObject.optLong("stamp");
            kid = jsonObject.optLong("kid");
            roomId = jsonObject.optLong("roomid");
            cid = jsonObject.optLong("cid");
            title = jsonObject.optString("title");
        }
        return ret;
    }

    public void setCurriculum(Course curriculum) {
        this.curriculum = curriculum;
    }

    public void setTeacher(TeacherInfo teacher) {
        this.teacher = teacher;
    }

    public long getTeaId() {
        return teaId;
    }

    public long getStamp() {
        return stamp;
    }

    /**
     * Treats `stamp` as seconds and multiplies by 1000 for milliseconds. The result is formatted
     * as hours and minutes with the pattern `HH:mm`.
     */
    public String getTimeText() {
        return DateUtils.formatTime(stamp * 1000, "HH:mm");
    }

    public long getKid() {
        return kid;
    }

    public String getTitle() {
        return title;
    }

    public Course getCurriculum() {
        return curriculum;
    }

    public TeacherInfo getTeacher() {
        return teacher;
    }
}
