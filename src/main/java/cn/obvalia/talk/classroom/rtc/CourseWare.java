/*
 * Holds one lesson's courseware record read from JSON: its ids, a name and the list of media
 * pages. `parse` fills the fields in place and returns the same object, so it can be chained
 * straight after construction.
 */
package cn.obvalia.talk.classroom.rtc;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obvalia.talk.image.MediaInfo;

public class CourseWare implements Serializable {
    private long kid;

    private ArrayList<MediaInfo> coursewares;

    private long classId;

    private long lessonId;

    private long lessonIndex;

    private String name;

    /**
     * Returns an empty list, never null, when the array is null or empty. `optJSONObject` yields
     * null for an element that is not an object, and that null is passed to `fromJson` as is.
     */
    private ArrayList<MediaInfo> parseCoursewares(JSONArray mediaInfoArray) {
        ArrayList<MediaInfo> mediaInfos = new ArrayList<>();
        if (mediaInfoArray != null && mediaInfoArray.length() > 0) {
            for (int i = 0; i < mediaInfoArray.length(); i++) {
                mediaInfos.add(new MediaInfo().fromJson(mediaInfoArray.optJSONObject(i)));
            }
        }
        return mediaInfos;
    }

    public long getLessonId() {
        return lessonId;
    }

    /**
     * A missing key becomes 0 or an empty string through the `opt` defaults. On null input nothing
     * is set, so `coursewares` stays null.
     */
    public CourseWare parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            kid = jsonObject.optLong("kid");
            classId = jsonObject.optLong("clid");
            // `LessonRoom` and `WhiteBoardPresenter` match courseware on this id.
            lessonId = jsonObject.optLong("lessonid");
            lessonIndex = jsonObject.optLong("lessonidx");
            name = jsonObject.optString("name");
            JSONArray mediaInfoArray = jsonObject.optJSONArray("courseware");
            coursewares = parseCoursewares(mediaInfoArray);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public long getKid() {
        return kid;
    }

    public long getClassId() {
        return classId;
    }

    public ArrayList<MediaInfo> getCoursewares() {
        return coursewares;
    }

    @Override
    public String toString() {
        return "CourseWare{" +
                "mChapterId=" + lessonId +
                ", mLessonName='" + name + '\'' +
                '}';
    }
}
