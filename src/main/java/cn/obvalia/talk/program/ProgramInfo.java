/*
 * Holds one program parsed from server JSON, plus a subtitle and album that callers set
 * afterwards. fromJson fills the fields in place and returns the instance. The picture list is
 * replaced only when the JSON has a non-empty "pictures" array. Display helpers derive the play
 * count text, the share image and the posting user, who is looked up in the record store by uid on
 * every call. Reply and play counts can be changed locally without a new fetch.
 */
package cn.obvalia.talk.program;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.model.config.ShareCard;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInfo implements Serializable {
    private long lid;
    private long uid;
    private long cateId;
    private String title;
    private String subtitle;
    private String text;
    private String audio;
    private int audioLen;
    private ArrayList<MediaInfo> pictures = new ArrayList<MediaInfo>();
    private long createTime;
    private int replyCount;
    private int playCount;
    private int praiseCount;
    private String video;
    private String cover;
    private String link;
    private ProgramType type;
    private AlbumInfo albumInfo;

    /**
     * Maps the numeric "ptype" value to a type, and each constant keeps its wire value.
     */
    public enum ProgramType {
        kUnknown(0),
        kAudio(1),
        kVideo(2),
        kLink(3);

        private int value;
        ProgramType(int value) {
            this.value = value;
        }

        public static ProgramType getDefault() {
            return kAudio;
        }

        /**
         * Scans all constants in turn. A value that matches none, e.g. 7, gives kAudio rather than
         * kUnknown, while 0 matches kUnknown.
         */
        public static ProgramType fromValue(int value) {
            for (ProgramType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return getDefault();
        }

        public int getValue() {
            return value;
        }
    }

    public ProgramInfo() {

    }

    /**
     * A null or empty array keeps the previous pictures, since clear only runs once a non-empty
     * array is seen. If an element is not an object, getJSONObject throws and the list keeps only
     * the pictures added before it.
     */
    private void parsePictures(JSONArray jsonArray) {
        if (null != jsonArray && jsonArray.length() > 0) {
            pictures.clear();
            try {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    pictures.add(new MediaInfo().fromJson(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ProgramInfo(long lid) {
        this.lid = lid;
    }

    public long getLid() {
        return lid;
    }

    /**
     * Every absent key resets its field to 0 or an empty string. subtitle and albumInfo are never
     * set here, and pictures change only when the key is present.
     */
    public ProgramInfo fromJson(JSONObject jsonObject) {
        if (null != jsonObject) {
            uid = jsonObject.optLong("uid");
            lid = jsonObject.optLong("lid");
            cateId = jsonObject.optLong("cateid");
            title = jsonObject.optString("title");
            text = jsonObject.optString("text");
            audio = jsonObject.optString("audio");
            audioLen = jsonObject.optInt("audiolen");
            createTime = jsonObject.optLong("ct");
            replyCount = jsonObject.optInt("replycn");
            praiseCount = jsonObject.optInt("praisecn");
            playCount = jsonObject.optInt("play");
            video = jsonObject.optString("video");
            cover = jsonObject.optString("cover");
            link = jsonObject.optString("link");
            type = ProgramType.fromValue(jsonObject.optInt("ptype"));
            if (jsonObject.has("pictures")) {
                parsePictures(jsonObject.optJSONArray("pictures"));
            }
        }
        return this;
    }

    public void setAlbumInfo(AlbumInfo albumInfo) {
        this.albumInfo = albumInfo;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getCateId() {
        return cateId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getAudio() {
        return audio;
    }

    public int getAudioLen() {
        return audioLen;
    }

    /**
     * Returns the live list, so any change the caller makes alters this object.
     */
    public ArrayList<MediaInfo> getPictures() {
        return pictures;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getReplyCount() {
        return replyCount;
    }

    /**
     * Uses the same rule as AlbumInfo: 999 shows "999"; 1500 shows "1.5k", or the raw "1500" under
     * DisplayUtils.isChinese(); and 35000 shows "3.5万" there.
     */
    public String getPlayCountText() {
        DecimalFormat df = new DecimalFormat("#.#");
        String playTimeText;
        if (playCount < 1000) {
            playTimeText = Integer.toString(playCount);
        } else if (DisplayUtils.isChinese()) {
            if (playCount < 10000) {
                playTimeText = Integer.toString(playCount);
            } else {
                playTimeText =
                        df.format(((float) playCount) / 10000) + "万";
            }
        } else {
            if (playCount < 1000000) {
                playTimeText =
                        df.format(((float) playCount) / 1000) + "k";
            } else {
                playTimeText =
                        df.format(((float) playCount) / 1000000) + "m";
            }
        }
        return playTimeText;
    }

    /**
     * Changes only the local count; nothing here sends it to the server.
     */
    public void increaseReplyCount() {
        ++replyCount;
    }

    public void decreaseReplyCount() {
        --replyCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void increasePlayCount() {
        ++this.playCount;
    }

    public String getVideo() {
        return video;
    }

    public String getCover() {
        return cover;
    }

    public String getShareCover() {
        // Video programs share their cover. Other types share the tiny URL of the first picture,
        // or an empty string when there are no pictures.
        return getType() == ProgramType.kVideo ? getCover() :
                getPictures().isEmpty() ? "" : getPictures().get(0).getTinyUrl();
    }

    public String getLink() {
        return link;
    }

    public ProgramType getType() {
        return type;
    }

    public GroupMember getUser() {
        // The lookup runs on each call, so it reflects member data stored after parsing, such as
        // the users ProgramListRequest.parseExt puts in the record store.
        return ServiceLocator.getRecordStore().getMember(uid);
    }

    public AlbumInfo getAlbumInfo() {
        return albumInfo;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ShareCard buildShareInfo() {
        // The title fills both text fields, and the action carries the program share type with the
        // lid as its id.
        ShareCard shareCard = new ShareCard(getTitle(), getTitle(), getShareCover(), "", "", "", "");
        shareCard.setAction(new ShareAction(ShareAction.ShareType.kShareProgram.getValue(), "按钮名称",
                getLid()));
        return shareCard;
    }
}
