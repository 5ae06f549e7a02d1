/*
 * Models one note and fills itself from a server JSON object. Keys the object lacks keep their
 * previous values, so the same instance can be updated in place. Pictures are parsed into
 * MediaInfo entries and can be written back out as a JSON array. The two time fields are stored as
 * received and scaled by 1000 when read. The reply count can be adjusted locally after replies are
 * added or removed.
 */
package cn.obvalia.talk.note;

import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteInfo implements Serializable {
    private long uid;
    private long lid;
    private String title;
    private String text;
    private ArrayList<MediaInfo> pictures;
    private long createTime;
    private long updateTime;
    private int replyCount;
    private int praiseCount;
    private int playCount;
    private GroupMember user;
    private boolean draft = false;

    public NoteInfo() {

    }

    public NoteInfo(long noteId) {
        this.lid = noteId;
        // Sets an empty title, unlike the no-argument constructor, where title stays null until
        // parsed.
        this.title = "";
    }

    private void parsePictures(JSONArray json) {
        if (null != json && json.length() > 0) {
            // Only a non-empty array replaces the list; a null or empty one leaves any previous
            // pictures in place.
            pictures = new ArrayList<>();
            try {
                for (int i = 0; i < json.length(); ++i) {
                    pictures.add(new MediaInfo().fromJson(json.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // Entries parsed before a failing element stay in the list.
                e.printStackTrace();
            }
        }
    }

    public long getUid() {
        return uid;
    }

    public NoteInfo parse(JSONObject json) {
        if (null == json) {
            // Returns null instead of this, so callers chaining on the result must check it.
            return null;
        }
        uid = json.optLong("uid", uid);
        lid = json.optLong("lid", lid);
        title = json.optString("title", title);
        text = json.optString("text", text);
        createTime = json.optLong("ct", createTime);
        updateTime = json.optLong("ut", updateTime);
        replyCount = json.optInt("replycn", replyCount);
        praiseCount = json.optInt("praisecn", praiseCount);
        playCount = json.optInt("play", playCount);
        // Unlike the other fields, draft falls back to false rather than to its previous value
        // when the key is missing.
        draft = json.optBoolean("draft", false);

        if (json.has("pictures")) {
            parsePictures(json.optJSONArray("pictures"));
        }

        return this;
    }

    public void setUser(GroupMember user) {
        this.user = user;
    }

    public long getLid() {
        return lid;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public ArrayList<MediaInfo> getPictures() {
        return pictures;
    }

    public JSONArray toPicturesJson() {
        JSONArray res = new JSONArray();
        // With no pictures the result is an empty array, not null; an entry whose toJson fails is
        // skipped.
        if (null != pictures) {
            for (MediaInfo picture : pictures) {
                try {
                    res.put(picture.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    public long getCreateTime() {
        // The product is a long, so large values do not overflow; for example, a stored ct of 1700
        // reads as 1700000.
        return createTime * 1000;
    }

    @SuppressWarnings("unused")
    public long getUpdateTime() {
        return updateTime * 1000;
    }

    public int getReplyCount() {
        return replyCount;
    }

    @SuppressWarnings("unused")
    public int getPlayCount() {
        return playCount;
    }

    public GroupMember getUser() {
        return user;
    }

    public boolean isDraft() {
        return draft;
    }

    public void incrementReplyCount() {
        replyCount++;
    }

    public void decrementReplyCount() {
        replyCount--;
    }
}
