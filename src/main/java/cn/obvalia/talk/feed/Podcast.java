/*
 * Models one podcast entry as read from and written to server JSON, with a type enum mapped from
 * the "ltype" integer, an optional picture list and a member attached by the list that parsed it.
 * fromJson fills an existing instance and toJson writes the same keys back, so a podcast can
 * round-trip through the JSON list caches. Reply, play and like counters can be changed locally,
 * and buildShareContent turns the entry into a share message.
 */
package cn.obvalia.talk.feed;

import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.ShareAction;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements Serializable {
    private long podcastId = 0;
    private long userId;
    private String title;
    private String audioUrl;
    private int audioLength;
    private long createTimeSeconds;
    private int replyCount;
    private GroupMember user;
    private boolean isFollow;
    private ArrayList<MediaInfo> pictures;
    private String text;
    private PodcastType type;
    private String videoUrl;
    private String coverUrl;
    private int playCount;
    private int likeCount;
    private boolean isLike;
    private int videoLength;
    private String route;

    /**
     * Each constant carries the integer the server uses in "ltype"; kUnknown is 0, so a missing
     * field maps to it.
     */
    public enum PodcastType {
        kUnknown(0),
        kAudio(1),
        kVideo(2),
        kArticle(3),
        kPictureBook(4),;
        private int value;

        private PodcastType(int value) {
            this.value = value;
        }

        /**
         * Get default value when parsing json.
         * @return a default value
         */
        public static PodcastType getDefault() {
            return kAudio;
        }

        /**
         * Construct by value.
         * @param value value
         * @return the default type if no matching found, correct type other wise.
         */
        public static PodcastType fromValue(int value) {
            // Linear search over the constants; a value with no match, such as 7, yields kAudio,
            // not kUnknown.
            PodcastType[] all = PodcastType.values();
            for (PodcastType t : all) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            return getDefault();
        }

        public int getValue() {
            return value;
        }
    };

    private void parsePictures(JSONArray array) {
        // A null or empty array leaves the previous pictures in place. If an element is not an
        // object, the loop stops and keeps the entries read before it.
        if (null != array && array.length() > 0) {
            pictures = new ArrayList<>();
            try {
                for (int i = 0; i < array.length(); ++i) {
                    MediaInfo info = new MediaInfo().fromJson(array.getJSONObject(i));
                    pictures.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Podcast fromJson(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }

        // Fields read with their current value as the fallback keep that value when the key is
        // absent, so a partial object can update an existing podcast.
        userId = jsonObj.optLong("uid", userId);
        podcastId = jsonObj.optLong("lid", podcastId);
        title = jsonObj.optString("title", title);
        text = jsonObj.optString("text", text);
        audioUrl = jsonObj.optString("audio", audioUrl);
        audioLength = jsonObj.optInt("audiolen", audioLength);
        videoLength = jsonObj.optInt("videolen", videoLength);
        createTimeSeconds = jsonObj.optLong("ct", createTimeSeconds);
        replyCount = jsonObj.optInt("replycn", replyCount);
        playCount = jsonObj.optInt("play", playCount);
        likeCount  = jsonObj.optInt("likecn", likeCount);
        // Unlike the fields above, isfollow, ltype, route, video and cover have no carried-over
        // fallback: a missing key gives false, kUnknown (from 0) or an empty string.
        isFollow = jsonObj.optBoolean("isfollow");
        isLike = jsonObj.optBoolean("islike", isLike);
        type = PodcastType.fromValue(jsonObj.optInt("ltype"));
        route = jsonObj.optString("route");

        // The picture list is only touched when the key is present.
        if (jsonObj.has("pictures")) {
            JSONArray pictures = jsonObj.optJSONArray("pictures");
            parsePictures(pictures);
        }
        videoUrl = jsonObj.optString("video");
        coverUrl = jsonObj.optString("cover");
        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("uid", userId);
            jsonObj.put("lid", podcastId);
            jsonObj.put("title", title);
            jsonObj.put("text", text);
            jsonObj.put("audio", audioUrl);
            jsonObj.put("audiolen", audioLength);
            jsonObj.put("videolen", videoLength);
            jsonObj.put("ct", createTimeSeconds);
            jsonObj.put("replycn", replyCount);
            jsonObj.put("play", playCount);
            jsonObj.put("likecn", likeCount);
            jsonObj.put("isfollow", isFollow);
            jsonObj.put("islike", isLike);
            // A null type leaves out ltype; with org.json, put with a null value also drops the
            // key, so null strings are left out.
            if (null != type) {
                jsonObj.put("ltype", type.getValue());
            }
            jsonObj.put("route", route);
            jsonObj.put("video", videoUrl);
            jsonObj.put("cover", coverUrl);

            if (null != pictures && pictures.size() > 0) {
                JSONArray picArray = new JSONArray();
                for (MediaInfo info : pictures) {
                    picArray.put(info.toJson());
                }

                jsonObj.put("pictures", picArray);
            }

        } catch (JSONException e) {
            // Any failure returns null instead of a partly filled object, so callers must check
            // the result.
            jsonObj = null;
        }

        return jsonObj;
    }

    public void setUser(GroupMember groupMember) {
        this.user = groupMember;
    }

    public void setFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }

    public long getUserId() {
        return userId;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public long getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getRoute() {
        return route;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public ArrayList<MediaInfo> getPictures() {
        return pictures;
    }

    public long getCreateTimeMillis() {
        // Stored in seconds from the "ct" key; for example, 1500 becomes 1500000.
        return createTimeSeconds * 1000;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public GroupMember getUser() {
        return user;
    }

    public void incReplyCount() {
        replyCount++;
    }

    public void decReplyCount() {
        // The counters have no lower or upper bound checks.
        replyCount--;
    }

    public void incPlayCount() {
        playCount++;
    }

    public PodcastType getType() {
        return type;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public boolean isLike() {
        return isLike;
    }

    public void incLikeCount() {
        likeCount++;
    }

    public void decLikeCount() {
        likeCount--;
    }

    public ShareMessage buildShareContent() {
        // Needs user to be set, since its name and avatar are read. Articles are shared as a
        // moment and other types as a podcast, with the title passed twice.
        ShareMessage share = new ShareMessage(getUser().getName() + (getType() == PodcastType.kArticle ? "的动态" : "的播客"),
                getUser().getName() + (getType() == PodcastType.kArticle ? "'s Moment" : "'s Podcast"),
                getTitle(), getTitle(), getUser().getAvatar());
        // The share action is of the podcast kind and carries this podcast's id.
        share.setAction(new ShareAction(ShareAction.ShareType.kSharePodcast.getValue(), "按钮名称", getPodcastId()));
        return share;
    }
}
