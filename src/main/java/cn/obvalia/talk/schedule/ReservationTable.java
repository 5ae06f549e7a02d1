/*
 * Keeps the reservable lessons for one kid, fetched through JsonCache with kid and filter
 * parameters. Each parsed item becomes a Lesson and its day key is recorded once, so sortedDayKeys
 * lists the days present and itemsForDay returns that day's lessons ordered by time of day.
 * Changing the filter clears the items and day keys and then reloads.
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
 * 预约课程列表
 *
 */
public class ReservationTable extends JsonCache {
    private long kid;
    private int kind = 1;
    private int filter = 1;
    private ArrayList<Long> dayKeys = new ArrayList<>();

    public ReservationTable(long kid) {
        this.kid = kid;
    }

    @Override
    protected Object parseItem(JSONObject object) {
        return parseLesson(object);
    }

    public ArrayList<Lesson> itemsForDay(long dayKey) {
        ArrayList<Lesson> result = new ArrayList<>();
        for (Object node : items) {
            Lesson lesson = (Lesson) node;
            if (lesson.getDayKey() == dayKey) {
                result.add(lesson);
            }
        }

        Collections.sort(result, new LessonComparator());

        return result;
    }


    public void setFilter(int filter) {
        this.filter = filter;
        // reset comes before refresh so that lessons and day keys from the old filter do not mix
        // with the new results.
        reset();
        refresh();
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject param) {
        super.putOffset(param);
        param.put("kid", kid);
        param.put("filter", getFilter());
    }

    protected Lesson parseLesson(JSONObject jsonItem) {
        Lesson lesson = new Lesson().parse(jsonItem);
        if (!dayKeys.contains(lesson.getDayKey())) {
            dayKeys.add(lesson.getDayKey());
        }
        return lesson;
    }

    @Override
    public void reset() {
        super.reset();
        // Day keys are cleared along with the items so no day is listed without lessons.
        dayKeys.clear();
    }

    public ArrayList<Long> sortedDayKeys() {
        // Sorts the live list in place and returns it, not a copy.
        Collections.sort(dayKeys);
        return dayKeys;
    }

    @Override
    protected String getKey() {
        return "/reserve/curriculum/table";
    }

    private class LessonComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Lesson l1 = (Lesson) o1;
            Lesson l2 = (Lesson) o2;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(l1.getStamp() * 1000);
            // Time of day is taken as hour times 100 plus minute in the default time zone: 09:05
            // gives 905 and 14:30 gives 1430. Since 905 minus 1430 is negative, 09:05 sorts first.
            int hourValue1 = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

            calendar.setTimeInMillis(l2.getStamp() * 1000);
            int hourValue2 = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

            return hourValue1 - hourValue2;
        }
    }

    public int getFilter() {
        return filter;
    }

    public int getKind() {
        return kind;
    }
}
