/*
 * Holds one comment parsed from a JSON object: the poster and receiver members, score, time, text,
 * audio, call duration, play count, room id, reply content and a group flag. parse fills the
 * fields in place and returns the same object, so one call can create and parse an instance.
 */
package cn.obvalia.talk.chat;

import org.json.JSONObject;

import cn.obvalia.talk.net.GroupMember;

/**
 * 一条 评论。
 */
public class Comment {

    /**
     * Poster and receiver are created with the object, so parse fills existing members rather than
     * replacing them.
     */
    private GroupMember poster = new GroupMember();
    private GroupMember receiver = new GroupMember();
    private int score;
    private long time;
    private String text;
    private String audio;
    private long roomId;
    private int cnPlay;
    private String replyContent;

    public GroupMember getPoster() {
        return poster;
    }

    /**
     * Missing numeric keys become 0, missing strings become "" and missing booleans false, because
     * of the optX defaults.
     */
    public Comment parse(JSONObject object) {
        poster.fromJson(object.optJSONObject("poster"));
        receiver.fromJson(object.optJSONObject("receiver"));
        score = object.optInt("score");
        // The server time is multiplied by 1000, so a value of 1500 becomes 1500000; a missing
        // time stays 0.
        time = object.optLong("time") * 1000;
        text = object.optString("text");
        callDuration = object.optInt("call_duration");
        audio = object.optString("audio");
        cnPlay= object.optInt("cnplay", 0);
        roomId = object.optLong("roomid");
        replyContent = object.optString("replycont");
        signGroup = object.optBoolean("sign_group", false);
        return this;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public String getUnusedText() {
        return null;
    }

    private int callDuration;

    public int getCallDuration() {
        return callDuration;
    }

    public String getAudio() {
        return audio;
    }

    public long getRoomId() {
        return roomId;
    }

    public int getCnPlay() {
        return cnPlay;
    }

    /**
     * Only changes the local count; nothing here sends it anywhere.
     */
    public void incrementCnPlay() {
        ++cnPlay;
    }

    public boolean isSignGroup() {
        return signGroup;
    }

    private boolean signGroup;

    public GroupMember getReceiver() {
        return receiver;
    }
}
