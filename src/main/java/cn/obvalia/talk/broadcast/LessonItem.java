/*
 * Holds one lesson of a live session, read from server JSON by parse and partly written back by
 * toJson. compareTo orders items by start time, so lists of them sort chronologically.
 */
package cn.obvalia.talk.broadcast;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonItem implements Serializable, Comparable {

    public LessonItem() {
    }

    public LessonItem(String title, long beginTime, int duration){
        this.title = title;
        this.beginTime = beginTime;
        this.duration = duration;
        this.isPlayShow = false;
    }

    /**
     * Uses the sign of the long difference, so large gaps never overflow the int result; a start
     * of 500 against 200 gives 1.
     */
    public int compareStart(LessonItem other){
        return (int)Math.signum(getBeginTime() - other.getBeginTime());
    }

    /**
     * Missing keys fall back to 0, an empty string or false, and a null object leaves the item
     * unchanged; returns this so it can be chained after the constructor.
     */
    public LessonItem parse(JSONObject object){
        if(object!=null){
            lid=object.optLong("lid");
            lessonId=object.optLong("lessionid");
            title = object.optString("title");
            beginTime = object.optLong("beginst");
            duration = object.optInt("duration");
            isPlayback = object.optBoolean("isplayback");
            // An object without the show key comes out hidden.
            isHidden = !object.optBoolean("isshow");
            isPlayShow = object.optInt("playshow") == 1;
        }
        return this;
    }

    /**
     * Only title, start and duration are written, so ids and flags are not kept.
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();
        try {
            object.put("title",title);
            object.put("beginst",beginTime);
            object.put("duration",duration);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return object;
    }

    public void setBeginTime(long time){
        beginTime = time;
    }

    public void setTitle(String text){
        title = text;
    }

    public long getLid(){
        return lid;
    }

    public long getLessonId() {
        return lessonId;
    }

    @Override
    public int compareTo(Object another) {
        return compareStart((LessonItem) another);
    }

    public String getTitle(){
        return title;
    }

    public long getBeginTime(){
        return beginTime;
    }

    /**
     * Start and duration must share one unit: a start of 1000 with a duration of 60 ends at 1060.
     */
    public long getEndTime(){
        return beginTime + duration;
    }

    public boolean isPlayback(){
        return isPlayback;
    }

    public boolean isPlayShow(){
        return isPlayShow;
    }

    public boolean isHidden() {
        return isHidden;
    }

    private long lid;
    private long lessonId;
    private String title;
    private boolean isHidden;
    private long beginTime;
    private int duration;
    private boolean isPlayShow;
    private boolean isPlayback;
}
