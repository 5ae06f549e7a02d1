/*
 * Holds which course-ware page a room shows: a class id, a chapter id, a pid and a photo index.
 * These are filled either by the constructor and setters or from a JSON object by parse; toString
 * prints pid under the label mPhotoId.
 */
package cn.obvalia.talk.classroom.rtc;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 房间课件信息
 */
public class ClassRoomCourseWare implements Serializable {

    public ClassRoomCourseWare() {

    }

    public ClassRoomCourseWare(long classId, long chapterId) {
        this.classId = classId;
        this.chapterId = chapterId;
    }

    public long getClassId() {
        return classId;
    }

    private long classId;
    private long pid;

    public void setPhotoIndex(int photoIndex) {
        this.photoIndex = photoIndex;
    }

    private int photoIndex;

    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
    }

    private long chapterId;

    /**
     * Reads classid, lessonid (into chapterId), pid and pidx; missing keys become 0 through the
     * opt getters, and a null json leaves every field unchanged. Returns this, so calls chain,
     * e.g. new ClassRoomCourseWare().parse(json).
     */
    public ClassRoomCourseWare parse(JSONObject json) {
        if (json != null) {
            classId = json.optLong("classid");
            chapterId = json.optLong("lessonid");
            pid = json.optLong("pid");
            photoIndex = json.optInt("pidx");
        }
        return this;
    }

    public long getChapterId() {
        return chapterId;
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    @Override
    public String toString() {
        return "ClassRoomCourseWareStatus{" +
                "mClassId=" + classId +
                ", mChapterId=" + chapterId +
                ", mPhotoId=" + pid +
                ", mPhotoIndex=" + photoIndex +
                '}';
    }
}
