/*
 * Holds one target record parsed from a JSON object and derives display values from it. parse
 * fills the fields, setTeacher attaches a member resolved elsewhere, and getTitle joins category
 * and sub-category titles looked up in the shared category managers.
 */
package cn.obvalia.talk.target;

import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.ugc.category.SubCategoryManager;
import cn.obvalia.talk.net.GroupMember;

import java.io.Serializable;

import org.json.JSONObject;

public class Target implements Serializable {
    private long uid;
    private long tid;
    private int category;
    private int subCategory;
    private int duration;
    private int used;
    private String text;
    private long createTime;
    private long updateTime;
    private int state;
    private boolean finished;
    private GroupMember teacher;

    /**
     * A null argument leaves every field as it was; otherwise missing keys fall to the org.json
     * defaults of 0, false or "". The teacher is not read here and must be set separately.
     */
    public Target parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            uid = jsonObject.optLong("uid");
            tid = jsonObject.optLong("tid");
            category = jsonObject.optInt("category");
            subCategory = jsonObject.optInt("subCategory");
            duration = jsonObject.optInt("duration");
            used = jsonObject.optInt("used");
            text = jsonObject.optString("text");
            createTime = jsonObject.optLong("ct");
            updateTime = jsonObject.optLong("ut");
            state = jsonObject.optInt("state");
            finished = jsonObject.optBoolean("finish");
        }

        return this;
    }

    public void setTeacher(GroupMember teacher) {
        this.teacher = teacher;
    }

    /**
     * Only a state of exactly 1 counts as active; every other value, including the default 0, is
     * inactive.
     */
    public boolean isActive() {
        return state == 1;
    }

    public long getUid() {
        return uid;
    }

    public long getTid() {
        return tid;
    }

    public int getCategory() {
        return category;
    }

    public int getSubCategory() {
        return subCategory;
    }

    /**
     * Integer division drops the remainder, so 7199 gives 1, not 2.
     */
    public int getDurationHours() {
        return duration / 3600;
    }

    public int getDuration() {
        return duration;
    }

    public String getText() {
        return text;
    }

    public GroupMember getTeacher() {
        return teacher;
    }

    /**
     * Missing parts are skipped rather than failing: with both found the result is "A • B", with
     * only the sub-category it is " • B", and with neither it is "".
     */
    public String getTitle() {
        String ret = "";
        CourseCategory ca = CourseCategoryManager.getInstance().getCategory(category);
        CourseSection su =
                SubCategoryManager.getInstance().getSubCategory(subCategory);
        if (ca != null) {
            ret += ca.getTitle();
        }
        if (su != null) {
            ret += " • " + su.getTitle();
        }
        return ret;
    }

    /**
     * Multiplies the stored "ct" value by 1000, so 1500 becomes 1500000.
     */
    public long getCreateTimeMillis() {
        return createTime * 1000;
    }
}
