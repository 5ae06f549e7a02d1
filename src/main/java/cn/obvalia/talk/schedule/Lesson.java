/*
 * Models one scheduled lesson parsed from JSON, with its time, occupant and class ids. Callers
 * attach a teacher schedule, a user and a class order afterwards through setters. The stamp is in
 * seconds and is turned into milliseconds for formatting and day grouping, so lessons on the same
 * calendar day share one day key. Title and trial status are derived from the attached ClassOrder
 * and fall back to empty or false when it is absent.
 */
package cn.obvalia.talk.schedule;

import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.classroom.rtc.LessonSchedule;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;

import java.io.Serializable;

import org.json.JSONObject;

public class Lesson implements Serializable {
    private long uid;
    private long occupy;
    private long stamp;
    private boolean open;
    private long kid;
    private long classId;
    private long lessonId;
    private LessonSchedule teacher;
    private TeacherInfo user;
    private ClassOrder course;
    private ClassType type;

    public Lesson parse(JSONObject jsonItem) {
        uid = jsonItem.optLong("uid");
        occupy = jsonItem.optLong("occupy");
        stamp = jsonItem.optLong("stamp");
        open = jsonItem.optBoolean("open");
        kid = jsonItem.optLong("kid");
        classId = jsonItem.optLong("classid");
        lessonId = jsonItem.optLong("lessonid");
        // A missing "rtype" reads as 0 and yields kOrdinary.
        type = ClassType.fromCode(jsonItem.optInt("rtype"));
        return this;
    }

    public String timeText() {
        // The stamp is in seconds, hence the factor 1000; for example, 1700000000 becomes
        // 1700000000000 ms before formatting.
        return DateUtils.formatTime(stamp * 1000, "HH:mm");
    }

    public void setUid(long uid) {
        // Keeps a uid already parsed from JSON; only a zero uid is replaced.
        if (this.uid == 0) {
            this.uid = uid;
        }
    }

    public void setType(ClassType type) {
        this.type = type;
    }

    public void setTeacher(LessonSchedule teacher) {
        this.teacher = teacher;
    }

    public void setCourse(ClassOrder course) {
        this.course = course;
    }

    public void setUser(TeacherInfo user) {
        this.user = user;
    }

    /**
     * Returns the value it was given, so the call can serve as a condition.
     */
    public boolean setOpen(boolean open) {
        this.open = open;
        return open;
    }

    public long getUid() {
        return uid;
    }

    public void setOccupy(long occupy) {
        this.occupy = occupy;
    }

    public boolean hasOccupy() {
        return 0 != occupy;
    }

    public long getOccupy() {
        return occupy;
    }

    public long getStamp() {
        return stamp;
    }

    public boolean isOpen() {
        return open;
    }

    public long getKid() {
        return kid;
    }

    public TeacherInfo getUser() {
        return user;
    }

    public ClassOrder getCourse() {
        return course;
    }

    public long getClassId() {
        return classId;
    }

    /**
     * Returns the Course held by the class order, or null when no order is attached.
     */
    public Course getTeacher() {
        return getCourse() != null ? getCourse().getCourse() : null;
    }

    public ClassType getType() {
        return type;
    }

    public int getDayOfWeek() {
        return DateUtils.getDayOfWeek(stamp * 1000);
    }

    public long getDayKey() {
        return DateUtils.getDayStartMillis(stamp * 1000);
    }

    public boolean isTrial() {
        // True only with an attached order whose service type id is 1.
        return getCourse() != null && getCourse().getServiceTypeId() == 1;
    }

    public String getTeacherName() {
        return teacher == null ? "" : teacher.getTitle();
    }

    public long getLessonId() {
        return lessonId;
    }

    public String getTitle() {
        // Prefers the course title, then the course class name, and returns an empty string when
        // neither exists.
        if (getCourse() != null) {
            if (getCourse().getCourse() != null) {
                return getCourse().getCourse().getTitle();
            } else if (getCourse().getCourseClass() != null) {
                return getCourse().getCourseClass().getClassName();
            }
        }
        return "";
    }
}
