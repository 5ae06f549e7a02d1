/*
 * Describes one class of a course, with id, course and level ids, price id, capacity, sales,
 * lesson counts, sign-up status, name, teacher ids and start and end times, all read by fromJson.
 * Teacher details and the lesson rooms are not in the same JSON; a caller attaches them through
 * setTeachers and setLessons, for example CourseClassListRequest resolving the parsed teacher ids
 * against its own teacher map. Remaining lessons and fullness are derived from the counts.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.chat.TeacherInfo;

public class CourseClass implements Serializable {
    /**
     * A null array gives an empty list, so after fromJson with a non-null object the teacher id
     * list is never null; an entry that is not a number is read as 0.
     */
    private ArrayList<Long> parseIds(JSONArray jsonArray) {
        ArrayList<Long> ids = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ids.add(jsonArray.optLong(i));
            }
        }
        return ids;
    }

    /**
     * A null object leaves every field, including the teacher id list, unset and returns this. An
     * unknown "status" maps to kSignUp.
     */
    public CourseClass fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mCourseClassId = jsonObject.optLong("classid");
            mCourseId = jsonObject.optLong("kid");
            mLevelId = jsonObject.optLong("clid");
            mExtendPriceId = jsonObject.optLong("priceid");
            mMaxStudentCount = jsonObject.optInt("maxnum");
            mSellCount = jsonObject.optInt("sellnum");
            mLessonCount = jsonObject.optInt("lessonnum");
            mLessonUsedCount = jsonObject.optInt("learnnum");
            mStatus = SignUpStatus.fromValue(jsonObject.optInt("status"));
            mClassName = jsonObject.optString("name");
            mIntervalDescribe = jsonObject.optString("intervaldescribe");
            mTeacherIds = parseIds(jsonObject.optJSONArray("uids"));
            mStartTime = jsonObject.optLong("begints");
            mEndTime = jsonObject.optLong("endts");
        }
        return this;
    }

    public ArrayList<LessonRoom> getLessons() {
        return lessons;
    }

    public void setLessons(ArrayList<LessonRoom> lessons) {
        this.lessons = lessons;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setTeachers(ArrayList<TeacherInfo> teachers) {
        mTeachers = teachers;
    }

    public long getClassId() {
        return mCourseClassId;
    }

    public int getLessonCount() {
        return mLessonCount;
    }

    /**
     * Lessons not yet learned: "lessonnum" 12 and "learnnum" 5 give 7.
     */
    public int getLessonLeftCount() {
        return mLessonCount - mLessonUsedCount;
    }

    public int getSellCount() {
        return mSellCount;
    }

    public long getExtendPriceId() {
        return mExtendPriceId;
    }

    public String getClassName() {
        return mClassName;
    }

    public ArrayList<Long> getTeacherIds() {
        return mTeacherIds;
    }

    public long getLevelId() {
        return mLevelId;
    }

    /**
     * Full once sales reach capacity: 20 sold of 20 gives true. When "maxnum" is missing it reads
     * as 0, so any class counts as full.
     */
    public boolean isFull() {
        return mSellCount >= mMaxStudentCount;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public int getMaxStudentCount() {
        return mMaxStudentCount;
    }

    public long getCourseId() {
        return mCourseId;
    }

    public SignUpStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "CourseClass{" +
                "mCourseClassId=" + mCourseClassId +
                ", mCourseId=" + mCourseId +
                ", mLevelId=" + mLevelId +
                ", mExtendPriceId=" + mExtendPriceId +
                ", mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                ", mMaxStudentCount=" + mMaxStudentCount +
                ", mSellCount=" + mSellCount +
                ", mLessonCount=" + mLessonCount +
                ", mLessonUsedCount=" + mLessonUsedCount +
                ", mStatus=" + mStatus +
                ", mClassName='" + mClassName + '\'' +
                ", mTeacherIds=" + mTeacherIds +
                ", mTeachers=" + mTeachers +
                ", mIntervalDescribe='" + mIntervalDescribe + '\'' +
                '}';
    }

    private long mCourseClassId;
    private long mCourseId;
    private long mLevelId;
    private long mExtendPriceId;
    private long mStartTime;
    private long mEndTime;
    private int mMaxStudentCount;
    private int mSellCount;
    private int mLessonCount;
    private int mLessonUsedCount;
    private SignUpStatus mStatus;
    private String mClassName;
    private ArrayList<Long> mTeacherIds;
    /**
     * Filled only through setTeachers, not by fromJson.
     */
    private ArrayList<TeacherInfo> mTeachers;
    private String mIntervalDescribe;
    /**
     * Lesson rooms attached through setLessons; fromJson does not fill them.
     */
    private ArrayList<LessonRoom> lessons;
}
