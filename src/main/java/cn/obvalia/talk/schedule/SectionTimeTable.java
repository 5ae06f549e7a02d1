/*
 * Keeps the time slots of one kid's timetable, fetched through JsonCache with the kid and a filter
 * sent as "filt". Each item becomes a TimeSlot whose day key is recorded once. parseExt stores the
 * "desccn" and "descen" texts from the response's extra data. Callers read sortedDayKeys and
 * sectionsForDay to list slots per day, ordered by time. Changing the filter clears the items and
 * day keys and then reloads.
 */
package cn.obvalia.talk.schedule;

import cn.obvalia.talk.net.JsonCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 课程格子列表
 *
 */
public class SectionTimeTable extends JsonCache {
    private long kid;
    private int filter = 2;
    private String descEn;
    private String descCn;
    private ArrayList<Long> dayKeys = new ArrayList<>();


    public SectionTimeTable(long kid, int filter) {
        this.kid = kid;
        // The filter given here replaces the default of 2.
        this.filter = filter;
    }

    @Override
    protected Object parseItem(JSONObject object) {
        return parseTimeSlot(object);
    }

    public ArrayList<TimeSlot> sectionsForDay(long dayKey) {
        ArrayList<TimeSlot> result = new ArrayList<>();
        for (Object node : items) {
            TimeSlot slot = (TimeSlot) node;
            if (slot.dayKey() == dayKey) {
                result.add(slot);
            }
        }

        Collections.sort(result, new LessonComparator());

        return result;
    }


    public void setFilter(int filter) {
        this.filter = filter;
        reset();
        // reset runs first so slots and day keys from the previous filter are dropped before the
        // reload.
        refresh();
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject param) {
        super.putOffset(param);
        param.put("kid", kid);
        param.put("filt", getFilter());
    }

    @Override
    protected void parseExt(JSONObject jsonItem) {
        // Both texts are overwritten on each call, and an absent key gives an empty string.
        descCn = jsonItem.optString("desccn");
        descEn = jsonItem.optString("descen");
    }

    protected TimeSlot parseTimeSlot(JSONObject jsonItem) {
        TimeSlot slot = new TimeSlot().parse(jsonItem);
        if (!dayKeys.contains(slot.dayKey())) {
            dayKeys.add(slot.dayKey());
        }
        return slot;
    }

    @Override
    public void reset() {
        super.reset();
        dayKeys.clear();
    }

    public ArrayList<Long> sortedDayKeys() {
        // Sorts the live day key list in place and returns it.
        Collections.sort(dayKeys);
        return dayKeys;
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/section/time/table";
    }

    private class LessonComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            TimeSlot l1 = (TimeSlot) o1;
            TimeSlot l2 = (TimeSlot) o2;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(l1.getStamp() * 1000);
            // Compares time of day only, as hour times 100 plus minute: 08:00 gives 800 and 08:30
            // gives 830, so 08:00 comes first.
            int hourValue1 = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

            calendar.setTimeInMillis(l2.getStamp() * 1000);
            int hourValue2 = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

            return hourValue1 - hourValue2;
        }
    }

    public int getFilter() {
        return filter;
    }

    public String getDescCn() {
        return descCn;
    }

    public String getDescEn() {
        return descEn;
    }

}
