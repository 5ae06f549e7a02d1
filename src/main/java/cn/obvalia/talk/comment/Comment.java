/*
 * Models one comment read from a JSON object: author, course, lesson and replied-to ids, creation
 * time, text, audio and an image list. It also carries sender and receiver members, which parse
 * leaves unset and a caller attaches afterwards. parse fills the scalar fields and rebuilds the
 * images through parseImages, and CommentType maps integer kinds, defaulting to kUnKnown.
 */
package cn.obvalia.talk.comment;

import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
    private long userId;
    private long courseId;
    private long lessonId;
    /**
     * Id of the user being replied to; CommentListRequest looks it up in its user map to set the
     * receiver.
     */
    private long replied;
    private long createTime;
    private String text;
    private String audio;
    private int audioLength;

    private GroupMember sender;
    private GroupMember receiver;
    private ArrayList<MediaInfo> images = new ArrayList<>();

    public enum CommentType {
        kUnKnown(0), kTopic(2);
        private int value;

        private CommentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan of the constants; any value without a match, such as 1, gives kUnKnown
         * rather than null.
         */
        public static CommentType fromValue(int value) {
            CommentType[] values = CommentType.values();
            for (CommentType type : values) {
                if (type.value == value) {
                    return type;
                }
            }
            return CommentType.kUnKnown;
        }
    }

    /**
     * A null or empty array returns before clear, so earlier images stay. Otherwise the list is
     * rebuilt. A non-object element makes getJSONObject throw, which ends the loop, keeps the
     * images added so far and only prints the trace.
     */
    private void parseImages(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        }

        images.clear();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                MediaInfo mediaInfo = new MediaInfo().fromJson(jsonArray.getJSONObject(i));
                images.add(mediaInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Null input returns null, not this. Missing keys fall back to the org.json opt defaults: 0
     * for numbers and an empty string for text.
     */
    public Comment parse(JSONObject commentJson) {
        if (null == commentJson) {
            return null;
        }

        userId = commentJson.optLong("uid");
        courseId = commentJson.optLong("cid");
        lessonId = commentJson.optLong("lid");
        replied = commentJson.optLong("replied");
        createTime = commentJson.optLong("ct");
        text = commentJson.optString("text");
        audio = commentJson.optString("audio");
        audioLength = commentJson.optInt("audiolen");

        // If "image" holds something other than an array, optJSONArray yields null and parseImages
        // keeps the current list.
        if (commentJson.has("image")) {
            parseImages(commentJson.optJSONArray("image"));
        }

        return this;
    }

    public void setSender(GroupMember sender) {
        this.sender = sender;
    }

    public long getCourseId() {
        return courseId;
    }

    public void setReceiver(GroupMember receiver) {
        this.receiver = receiver;
    }

    public long getReplied() {
        return replied;
    }

    /**
     * Returns the stored ct value multiplied by 1000, so a parsed 1500 reads back as 1500000.
     */
    public long getCreateTime() {
        return createTime * 1000;
    }

    public String getText() {
        return text;
    }

    public String getAudio() {
        return audio;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public GroupMember getSender() {
        return sender;
    }

    public GroupMember getReceiver() {
        return receiver;
    }

    public ArrayList<MediaInfo> getImages() {
        return images;
    }
}
