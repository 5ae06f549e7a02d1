/*
 * Holds one group-buy offer read by fromJson: group, course and user ids, the count still left for
 * the group, two prices, a deadline, a section count and a class id. The course itself is not in
 * the JSON; callers attach it with setCourse. A null object leaves all fields unchanged.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

import org.json.JSONObject;

public class GroupBuyInfo implements Serializable {
    public long getGroupId() {
        return mGroupId;
    }

    public GroupBuyInfo fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mGroupId = jsonObject.optLong("groupid");
            mCourseId = jsonObject.optLong("kid");
            mUserId = jsonObject.optLong("uid");
            mGroupLeftCount = jsonObject.optInt("groupleftcn");
            mDirectPrice = jsonObject.optInt("directprice");
            mPrice = jsonObject.optInt("price");
            mDeadline = jsonObject.optLong("deadline");
            mSectionCount = jsonObject.optInt("sectioncn");
            mClassId = jsonObject.optLong("classid");
        }
        return this;
    }

    public void setCourse(Course course) {
        mCourse = course;
    }

    public long getCourseId() {
        return mCourseId;
    }

    public int getGroupLeftCount() {
        return mGroupLeftCount;
    }

    public int getDirectPrice() {
        return mDirectPrice;
    }

    public int getPrice() {
        return mPrice;
    }

    public long getDeadline() {
        return mDeadline;
    }

    public int getSectionCount() {
        return mSectionCount;
    }

    public Course getCourse() {
        return mCourse;
    }

    public long getClassId() {
        return mClassId;
    }

    private long mGroupId;
    private long mCourseId;
    private long mUserId;
    private int mGroupLeftCount;
    private int mDirectPrice;
    private int mPrice;
    private long mDeadline;
    private int mSectionCount;
    private long mClassId;

    private Course mCourse;
}
