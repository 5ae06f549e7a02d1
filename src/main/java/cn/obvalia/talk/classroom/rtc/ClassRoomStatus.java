/*
 * Reads kid, the course type (via CourseType.fromValue of ctype) and status from a JSON object
 * into a serializable holder. parse sets all three fields and returns this; missing keys read as
 * 0.
 */
package cn.obvalia.talk.classroom.rtc;

import java.io.Serializable;

import org.json.JSONObject;

import cn.obvalia.talk.course.CourseType;

public class ClassRoomStatus implements Serializable {
    private long kid;

    public int getStatus() {
        return status;
    }

    private int status;
    private CourseType type;

    public ClassRoomStatus parse(JSONObject json) {
        kid = json.optLong("kid");
        type = CourseType.fromValue(json.optInt("ctype"));
        status = json.optInt("status");
        return this;
    }

    public long getKid() {
        return kid;
    }

    public CourseType getType() {
        return type;
    }
}
