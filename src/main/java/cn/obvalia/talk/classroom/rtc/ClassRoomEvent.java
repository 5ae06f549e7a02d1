/*
 * Enum with a single constant, kEventExitClassRoom, for classroom events.
 */
package cn.obvalia.talk.classroom.rtc;

public enum ClassRoomEvent {
    kEventExitClassRoom;
}
