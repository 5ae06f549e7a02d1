/*
 * Describes a playback as an ordered list of segments parsed from a "playinfo" array, each with a
 * URL, a start timestamp and a duration. Parsing also sums the durations and marks the playback
 * incomplete when any segment has a zero duration. The per-index getters check the index against
 * the segment count and throw IllegalArgumentException when it is out of range.
 */
package cn.obvalia.talk.playback;

import cn.cydevex.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackInfo {

    private long lid;

    private boolean complete;

    private int totalDuration;

    private ArrayList<Segment> segments = new ArrayList<>();

    public String getUrl(int n) {
        if (n < 0 || n >= segments.size()) {
            throw new IllegalArgumentException("get url: index is exceed segmentCount");
        }
        return segments.get(n).getUrl();
    }

    public void setLid(long lid) {
        this.lid = lid;
    }

    public void parse(JSONObject jsonObject) {
        // Clearing first lets the same instance be parsed again without keeping old segments; the
        // input object must not be null.
        segments.clear();
        complete = true;
        JSONArray jsonArray = jsonObject.optJSONArray("playinfo");
        // A missing array counts as zero segments, which gives an empty, complete playback with a
        // total duration of 0.
        int segmentCount = null == jsonArray ? 0 : jsonArray.length();
        JSONObject object;
        for (int i = 0; i < segmentCount; i++) {
            Segment segment = new Segment();
            object = jsonArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so segment indices can differ from
            // positions in the raw array.
            if (null != object) {
                segment.parse(object);
                segments.add(segment);
            }
        }

        totalDuration = 0;
        for (Segment segment : segments) {
            // For durations 30, 0 and 45, the total is 75 and complete becomes false.
            if (segment.getDuration() == 0) {
                complete = false;
            }

            totalDuration += segment.getDuration();
        }

    }

    public boolean isComplete() {
        return complete;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public long getStartTime(int n) {
        if (n < 0 || n >= segments.size()) {
            Logger.error("index = " + n +  "；size = " + segments.size());
            throw new IllegalArgumentException("get start time: index is exceed segmentCount");
        }
        return segments.get(n).getStartTs();
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public int getDuration(int n) {
        if (n < 0 || n >= segments.size()) {
            Logger.error("index = " + n +  "；size = " + segments.size());
            throw new IllegalArgumentException("get duration: index is exceed segmentCount");
        }
        return segments.get(n).getDuration();
    }

    public static class Segment {
        private String url;
        private long startTs;
        private long lessonId;
        private int duration;

        public String getUrl() {
            return url;
        }

        void parse(JSONObject jsonObject) {
            url = jsonObject.optString("url");
            startTs = jsonObject.optLong("startts");
            lessonId = jsonObject.optLong("lessionid");
            duration = jsonObject.optInt("duration");
        }

        public long getStartTs() {
            return startTs;
        }

        public int getDuration() {
            return duration;
        }
    }

}
