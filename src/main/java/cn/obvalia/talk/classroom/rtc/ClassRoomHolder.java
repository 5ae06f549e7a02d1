/*
 * Serializable pair of a room id and its Course. Both are set once in the constructor and then
 * only read through the getters.
 */
package cn.obvalia.talk.classroom.rtc;

import java.io.Serializable;

import cn.obvalia.talk.course.Course;

public class ClassRoomHolder implements Serializable {
    public ClassRoomHolder(long roomId, Course session) {
        this.roomId = roomId;
        this.session = session;
    }

    private long roomId;
    private Course session;

    public long getRoomId() {
        return roomId;
    }

    public Course getSession() {
        return session;
    }
}
