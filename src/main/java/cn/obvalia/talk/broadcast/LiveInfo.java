/*
 * Serializable description of a live item parsed from JSON: owner uid, class id, live id, lesson
 * id, an index and a list of MediaInfo pictures. parse fills the numbers with optLong and optInt,
 * which default to 0, and rebuilds the picture list. getPictures never returns null.
 */
package cn.obvalia.talk.broadcast;

import cn.obvalia.talk.image.MediaInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveInfo implements Serializable {
    private long uid;
    private long classId;
    private long liveId;
    private long lessonId;
    private int index;
    private ArrayList<MediaInfo> pictures;

    /**
     * A null array leaves the current list untouched. Otherwise the list is created or cleared and
     * then refilled, so pictures from an earlier parse do not pile up.
     */
    private void parsePictures(JSONArray picturesJson) {
        if (null != picturesJson) {
            if (null == pictures) {
                pictures = new ArrayList<>();
            } else {
                pictures.clear();
            }
            for (int i = 0; i < picturesJson.length(); i++) {
                pictures.add(new MediaInfo().fromJson(picturesJson.optJSONObject(i)));
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public LiveInfo parse(JSONObject extraJson) {
        if (null != extraJson) {
            uid = extraJson.optLong("uid");
            classId = extraJson.optLong("cid");
            liveId = extraJson.optLong("lid");
            lessonId = extraJson.optLong("lessionid");
            index = extraJson.optInt("idx");

            this.parsePictures(extraJson.optJSONArray("pictures"));
        }

        return this;
    }

    public ArrayList<MediaInfo> getPictures() {
        // When no pictures were parsed, a new empty list is returned on each call, and adding to
        // it does not change this object.
        return pictures == null ? new ArrayList<MediaInfo>() : pictures;
    }
}
