/*
 * Holds one button event parsed from JSON: button value 1 means pressed, and st is its time.
 */
package cn.obvalia.talk.call;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 音视频录制过程中对象定义
 */
public class VideoControl implements Serializable {

    private int button;
    private long time;

    public VideoControl parse(JSONObject jsonObject) {
        // A null object leaves button 0 and time 0, so the entry reads as not pressed.
        if (jsonObject != null) {
            button = jsonObject.optInt("button");
            time = jsonObject.optLong("st");
        }
        return this;
    }

    public boolean isPressed() {
        return button == 1;
    }

    public long getTime() {
        return time;
    }
}
