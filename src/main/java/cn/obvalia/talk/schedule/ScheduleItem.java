/*
 * Wraps a schedule entry of any kind with a type tag and a time, so mixed entries can be sorted
 * together by time.
 */
package cn.obvalia.talk.schedule;

import java.io.Serializable;

public class ScheduleItem implements Serializable, Comparable {
    public enum ScheduleType {
        kSchedule,
        kCourseClass,
        kLiveCast,
        kOfficialClass,
        kSingleClass,
    }

    private ScheduleType type;
    private Object data;
    private long time;

    public ScheduleItem(ScheduleType type, long time, Object data) {
        this.type = type;
        this.data = data;
        this.time = time;
    }

    public int compareByTime(ScheduleItem another) {
        // signum reduces the long difference to -1, 0 or 1, so the int cast keeps its sign for any
        // gap.
        return (int) Math.signum(getTime() - another.getTime());
    }

    public ScheduleType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int compareTo(Object another) {
        return compareByTime((ScheduleItem) another);
    }
}
