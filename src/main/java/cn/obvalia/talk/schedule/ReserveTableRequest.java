/*
 * Loads the reservation table from a fixed path as Lesson items and records each distinct day key
 * as items are parsed. Callers can list one day's lessons ordered by clock time or get the sorted
 * day keys. They can also copy one lesson's open state onto matching later lessons and announce
 * this through EventBus.
 */
package cn.obvalia.talk.schedule;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.ui.appointment.AppointmentEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveTableRequest extends JsonCache<Lesson> {
    /**
     * Holds distinct day keys in first-seen order; getDayKeys sorts this list in place.
     */
    private ArrayList<Long> dayKeys = new ArrayList<Long>();

    @Override
    protected Lesson parseItem(JSONObject jsonObject) {
        return parseSchedule(jsonObject);
    }

    /**
     * Keeps only lessons with exactly this day key, then orders them by clock time alone, ignoring
     * the date. Stamps are multiplied by 1000 to get milliseconds. Returns a new list on each
     * call.
     */
    public ArrayList<Lesson> getItemsByDay(long dayKey) {
        ArrayList<Lesson> lessons = new ArrayList<Lesson>();
        for (Lesson lesson : items) {
            if (lesson.getDayKey() == dayKey) {
                lessons.add(lesson);
            }
        }

        // Sort by time of day (hour and minute) only
        Collections.sort(lessons, new Comparator<Lesson>() {
            public int compareByClock(Lesson lesson1, Lesson lesson2) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lesson1.getStamp() * 1000);
                // hour*100+minute keeps clock order because minutes never reach 100, e.g. 9:05
                // gives 905 and 14:30 gives 1430, so 9:05 sorts first. Seconds are ignored, so
                // 9:05:10 and 9:05:50 compare equal.
                int clockLesson1 = calendar.get(Calendar.HOUR_OF_DAY) * 100
                        + calendar.get(Calendar.MINUTE);

                calendar.setTimeInMillis(lesson2.getStamp() * 1000);
                int clockLesson2 = calendar.get(Calendar.HOUR_OF_DAY) * 100
                        + calendar.get(Calendar.MINUTE);

                return clockLesson1 - clockLesson2;

            }

            @Override
            public int compare(Lesson lhs, Lesson rhs) {
                return compareByClock(lhs, rhs);
            }
        });
        return lessons;
    }

    /**
     * Only lessons with a later stamp change; the given lesson and earlier ones keep their state.
     * Type 0 matches the same weekday and the same time of day. Type 1 matches the same time of
     * day on any day. Any other type changes nothing and posts no event. Both handled types post
     * kScheduleApplySuccess with the lesson after the loop.
     */
    public void applySchedule(Lesson lesson, int type) {
        int lessonDayOfWeek = DateUtils.getDayOfWeek(lesson.getStamp() * 1000);
        int lessonClock = DateUtils.getMillisOfDay(lesson.getStamp() * 1000);
        if (type == 0) {
            for (Lesson curLesson : items) {
                if (curLesson.getStamp() <= lesson.getStamp()) {
                    continue;
                }
                int dayOfWeek = DateUtils.getDayOfWeek(curLesson.getStamp() * 1000);
                int clock = DateUtils.getMillisOfDay(curLesson.getStamp() * 1000);

                if (dayOfWeek == lessonDayOfWeek && clock == lessonClock) {
                    curLesson.setOpen(lesson.isOpen());
                }
            }

            EnumHolder enumHolder = new EnumHolder(AppointmentEvent
                    .kScheduleApplySuccess);
            enumHolder.setValue(lesson);
            EventBus.getDefault().post(enumHolder);
        } else if (type == 1) {
            for (Lesson curLesson : items) {
                if (curLesson.getStamp() <= lesson.getStamp()) {
                    continue;
                }
                int clock = DateUtils.getMillisOfDay(curLesson.getStamp() * 1000);
                if (clock == lessonClock) {
                    curLesson.setOpen(lesson.isOpen());
                }
            }

            EnumHolder enumHolder = new EnumHolder(AppointmentEvent
                    .kScheduleApplySuccess);
            enumHolder.setValue(lesson);
            EventBus.getDefault().post(enumHolder);
        }
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws JSONException {
        super.putOffset(jsonObject);
        try {
            jsonObject.put("rank", 1);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    protected Lesson parseSchedule(JSONObject jsonObject) {
        Lesson lesson = new Lesson().parse(jsonObject);
        // contains is a linear scan, and it keeps each key only once.
        if (!dayKeys.contains(lesson.getDayKey())) {
            dayKeys.add(lesson.getDayKey());
        }
        return lesson;
    }

    public ArrayList<Long> getDayKeys() {
        // Sorts and returns the live list, so callers see, and can change, the field itself.
        Collections.sort(dayKeys);
        return dayKeys;
    }

    @Override
    protected String getKey() {
        return "/reserve/table";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
