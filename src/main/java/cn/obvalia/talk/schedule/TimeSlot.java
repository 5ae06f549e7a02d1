/*
 * One time slot of a section timetable. parse reads its stamp in seconds and its held flag from
 * "ishold", and the helpers derive the display time and the day key from the stamp converted to
 * milliseconds.
 */
package cn.obvalia.talk.schedule;

import cn.cydevex.util.DateUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TimeSlot implements Serializable {

    private long stamp;
    private boolean held;

    public long getStamp() {
        return stamp;
    }

    public TimeSlot parse(JSONObject jsonItem) {
        // A null object leaves the fields unchanged, and the same instance is still returned.
        if (null != jsonItem) {
            stamp = jsonItem.optLong("stamp");
            held = jsonItem.optBoolean("ishold");
        }
        return this;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public boolean isHeld() {
        return held;
    }

    public String timeText() {
        return DateUtils.formatTime(stamp * 1000, "HH:mm");
    }

    public long dayKey() {
        return DateUtils.getDayStartMillis(stamp * 1000);
    }
}
