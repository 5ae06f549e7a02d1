/*
 * Holds one album's fields read from a server JSON object and turns them into display text and a
 * share card. fromJson fills the instance in place and returns it, so callers chain it after a
 * constructor. getPlayCountText shortens the play count by locale, and buildShareInfo builds a
 * card whose action carries the album's category id.
 */
package cn.obvalia.talk.program;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.model.config.ShareCard;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class AlbumInfo implements Serializable {
    private long cateId;
    private String avatar;
    private String backgroundImage;
    private String title;
    private String text;
    private int programCount;
    private int playCount;

    public AlbumInfo() {}

    public AlbumInfo(long cateId) {
        this.cateId = cateId;
    }

    public long getCateId() {
        return cateId;
    }

    /**
     * Missing keys fall back to zero from optLong/optInt and to an empty string from optString. A
     * null object leaves every field unchanged.
     */
    public AlbumInfo fromJson(JSONObject jsonObject) {
        if (null != jsonObject) {
            cateId = jsonObject.optLong("cateid");
            avatar = jsonObject.optString("avatar");
            title = jsonObject.optString("title");
            text = jsonObject.optString("text");
            playCount = jsonObject.optInt("play");
            programCount = jsonObject.optInt("progcn");
            backgroundImage = jsonObject.optString("bkgimg");
        }
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getProgramCount() {
        return programCount;
    }

    /**
     * Below 1000 the raw number is shown. When DisplayUtils.isChinese() is true, counts up to 9999
     * also stay raw and larger ones are divided by 10000 with at most one decimal, e.g. 12345
     * gives "1.2万" and 20000 gives "2万". Otherwise 1500 gives "1.5k" and 2500000 gives "2.5m".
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
     * The title fills the first two card fields behind different fixed prefixes, and the avatar is
     * the image. The action carries the album share type with getCateId() as its id.
     */
    public ShareCard buildShareInfo() {
        ShareCard shareCard = new ShareCard("专辑: " + getTitle(),
                "Channel: " + getTitle(), getAvatar(), "", "", "", "");
        shareCard.setAction(new ShareAction(ShareAction.ShareType.kShareAlbum.getValue(), "按钮名称",
                getCateId()));
        return shareCard;
    }
}
