/*
 * Holds one section of a course: id, title, duration and avatar string. fromJson and toJson use
 * the same four keys, so toJson output parses back into an equal set of fields.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseSection implements Serializable {

    public CourseSection() {
    }

    public CourseSection(int sectionId, String title) {
        mSectionId = sectionId;
        mTitle = title;
    }

    /**
     * The object must not be null: every field is read from it with no check.
     */
    public CourseSection fromJson(JSONObject jsonObject) {
        mSectionId = jsonObject.optInt("csid");
        mTitle = jsonObject.optString("title");
        mDuration = jsonObject.optInt("duration");
        mAvatar = jsonObject.optString("avatar");
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("csid", mSectionId);
            jsonObject.put("title", mTitle);
            jsonObject.put("duration", mDuration);
            jsonObject.put("avatar", mAvatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getAvatar() {
        return mAvatar;
    }

    private int mSectionId;
    private String mTitle;
    private int mDuration;
    private String mAvatar;
}
