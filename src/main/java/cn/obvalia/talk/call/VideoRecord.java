/*
 * Holds a recorded video's metadata plus its ordered button events, parsed from JSON.
 * isButtonPressedAt replays those events to give the button state at a play position. serverTime
 * is set apart from parsing.
 */
package cn.obvalia.talk.call;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录制视频数据对象定义
 */
public class VideoRecord implements Serializable {

    private long roomId;
    private long vid;
    private long uid;
    private long startTime;
    private int duration;
    private String url;
    private ArrayList<VideoControl> controls;
    // 0 is default value
    private long serverTime;

    /**
     * A missing or empty array yields an empty list. A non-object element is passed as null and
     * becomes a default, not-pressed control.
     */
    private ArrayList<VideoControl> parseControls(JSONArray jsonArray) {
        ArrayList<VideoControl> controls = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                controls.add(new VideoControl().parse(jsonArray.optJSONObject(i)));
            }
        }
        return controls;
    }

    public long getUid() {
        return uid;
    }

    public VideoRecord parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            roomId = jsonObject.optLong("roomid");
            vid = jsonObject.optLong("vid");
            uid = jsonObject.optLong("uid");
            startTime = jsonObject.optLong("startst");
            duration = jsonObject.optInt("duration");
            url = jsonObject.optString("url");
            controls = parseControls(jsonObject.optJSONArray("vctrl"));
        }
        return this;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 查询播放到 second 时是否是按下状态
     * @param second 当前播放时间
     * @return 是否是按下状态
     */
    public boolean isButtonPressedAt(long second) {
        // Picks the latest control at or before second; with equal times the later list entry
        // wins. Example: controls at 0 pressed, 5 released and 12 pressed give false at 7 and true
        // at 12. Before the first control it returns false.
        VideoControl control = null;
        for (VideoControl tmp : controls) {
            if (tmp.getTime() <= second && (control == null ||
                    control.getTime() <= tmp.getTime())) {
                control = tmp;
            }
        }
        return control != null ? control.isPressed() : false;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getServerTime() {
        return serverTime;
    }
}
