/*
 * Loads the lessons of one class as LessonRoom items, sending the class id and an optional limit.
 * setClassId switches to another class and requests again at once, and parseLesson turns a JSON
 * parse error into a null item.
 */
package cn.obvalia.talk.curriculum.query;

import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.net.JsonCache;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonListRequest extends JsonCache<LessonRoom> {

    private long classId;
    private int limit;

    public LessonListRequest(long classId) {
        this.classId = classId;
        this.limit = 0;
    }

    @Override
    protected LessonRoom parseItem(JSONObject jsonItem) {
        return parseLesson(jsonItem);
    }

    /**
     * Triggers refresh immediately, so set the limit before changing the class.
     */
    public void setClassId(long classId) {
        this.classId  = classId;
        refresh();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        try {
            // The class id is always sent, even when it is 0.
            req.put("classid", classId);
            if (limit > 0) {
                req.put("limit", limit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected LessonRoom parseLesson(JSONObject jsonItem) {
        LessonRoom temp = null;
        // A JSONException is printed and a null item is returned in place of the lesson.
        try {
            temp = LessonRoom.parseInfo(jsonItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/class/lesson/list";
    }
}
