/*
 * Holds one course level: its id, name and description, read by fromJson. The id-only constructor
 * leaves name and description null, and a null JSON object leaves all fields unchanged.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

import org.json.JSONObject;

public class CourseLevel implements Serializable {
    public long getLevelId() {
        return mLevelId;
    }

    public CourseLevel(){}

    public CourseLevel(long levelId){
        mLevelId = levelId;
    }

    public CourseLevel fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mLevelId = jsonObject.optLong("clid");
            mName = jsonObject.optString("name");
            mDescription = jsonObject.optString("desc");
        }

        return this;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "Level{" +
                "mLevelId=" + mLevelId +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                '}';
    }

    private long mLevelId;
    private String mName;
    private String mDescription;
}
