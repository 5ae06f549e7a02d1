/*
 * Holds one lesson record: lesson, course and user ids, a record type, the record text and a part
 * index. fromJson returns null for a null object, so callers must check; the setters let a caller
 * build or change a record without JSON.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

import org.json.JSONObject;

public class LessonRecord implements Serializable {
    public long getLessonId() {
        return mLessonId;
    }

    public LessonRecord fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mLessonId = jsonObject.optLong("lessonid");
            mCourseId = jsonObject.optLong("kid");
            mUserId = jsonObject.optLong("uid");
            // The "ctype" code is kept as a raw integer, not mapped through CourseType.
            mRecordType = jsonObject.optInt("ctype");
            mRecordText = jsonObject.optString("record");
            mPartIndex = jsonObject.optInt("pidx");
        } else {
            return null;
        }

        return this;
    }

    public void setRecordText(String recordText) {
        mRecordText = recordText;
    }

    public String getRecordText() {
        return mRecordText;
    }

    public void setPartIndex(int partIndex) {
        mPartIndex = partIndex;
    }

    public void setLessonId(long lessonId) {
        mLessonId = lessonId;
    }

    public int getPartIndex() {
        return mPartIndex;
    }

    private long mLessonId;
    private long mCourseId;
    private long mUserId;
    private int mRecordType;
    private String mRecordText;
    private int mPartIndex;
}
