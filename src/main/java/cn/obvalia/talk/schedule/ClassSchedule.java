/*
 * Loads one owner's schedule of lessons through JsonCache and groups them by day. putOffset adds
 * the owner, and the kid when set, to each request. parseExt fills a member map and an IM notice
 * from the response's extra data. parseLesson turns each item into a Lesson, attaches the
 * occupying member from that map and records the lesson's day key. Callers then read sortedDayKeys
 * and itemsForDay to show lessons day by day.
 */
package cn.obvalia.talk.schedule;

import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassSchedule  extends JsonCache {

    private long owner;
    private String path;
    private long kid;
    private ArrayList<Long> dayKeys = new ArrayList<>();
    public HashMap<Long, GroupMember> users = new HashMap<>();
    private String imNotify;

    public ClassSchedule(String path, long uid) {
        owner = uid;
        this.path = path;
        // A kid of 0 means no kid parameter is sent.
        kid = 0;
    }

    @Override
    protected Object parseItem(JSONObject object) {
        return parseLesson(object);
    }

    public void setKid(long kid) {
        this.kid = kid;
    }

    public ArrayList<Lesson> itemsForDay(long dayKey) {
        ArrayList<Lesson> result = new ArrayList<>();
        // Lessons come back in item order, not sorted by time.
        for (Object item : items) {
            Lesson lesson = (Lesson) item;
            if (lesson.getDayKey() == dayKey) {
                result.add(lesson);
            }
        }
        return result;
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject param) {
        super.putOffset(param);
        // The owner uid is sent under both "owner" and "teaid".
        param.put("owner", owner);
        param.put("teaid", owner);

        if (kid != 0) {
            param.put("kid", kid);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonItem) {
        JSONArray users = jsonItem.optJSONArray("users");
        if (null != users && users.length() > 0 ) {
            for (int i = 0; i < users.length(); i++) {
                GroupMember member = new GroupMember().fromJson(users.optJSONObject(i));
                this.users.put(member.getId(), member);
            }
        }
        // Without the key, the previous notice is kept.
        if (jsonItem.has("imnotify")) {
            imNotify = jsonItem.optString("imnotify");
        }
    }

    protected Lesson parseLesson(JSONObject jsonItem) {
        Lesson lesson = new Lesson().parse(jsonItem);
        if (lesson.hasOccupy()) {
            // The lookup only finds a member that parseExt has already stored; otherwise
            // TeacherInfo receives null.
            lesson.setUser(new TeacherInfo(users.get(lesson.getOccupy())));
        }
        // Only fills the uid when the item had none (0).
        lesson.setUid(owner);
        if (!dayKeys.contains(lesson.getDayKey())) {
            dayKeys.add(lesson.getDayKey());
        }
        return lesson;
    }

    public ArrayList<Long> sortedDayKeys() {
        Collections.sort(dayKeys);
        return dayKeys;
    }

    @Override
    protected String getKey() {
        return path;
    }

    public String getImNotify() {
        return imNotify;
    }
}
