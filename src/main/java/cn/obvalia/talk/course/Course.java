/*
 * Models a course parsed from JSON, accepting alternate key names for id, teacher, title, brief
 * and status. From those fields it derives price options, a score ratio and share payloads. parse
 * sets the scalar fields first and only then calls buildExtPrices, whose default entry is built
 * from those fields. Segment scores, teacher and holder come from separate calls. Most collection
 * getters return an empty list instead of null, and the nested CourseOffer holds a duration, price
 * and user id read from JSON.
 */
package cn.obvalia.talk.course;

import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.ugc.category.SubCategoryManager;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.model.order.SubjectScore;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Course implements Serializable {

    private long courseId;
    private long teacherId;

    private String title;

    private String brief;

    private int duration;

    private int price;

    private long createTime;

    private int score;

    /**
     * Divisor for scoreRatio; parse treats any value below 1 as 1.
     */
    private int scoreCn;

    private int sellCount;

    private CourseType courseType;

    private boolean purchased;

    private MediaInfo cover;

    private int category;
    private int subCategory;
    /**
     * Read from the "top" key with a default of 0; isTop tests it against zero.
     */
    private long topTime;

    private String descPrice;

    private int mode;

    /**
     * Compared with price in hasDiscount and divided by 100 in getNormalPriceYuan.
     */
    private int normalPrice;

    private int period;

    private boolean full;

    private int lessonNum;

    private long priceId;

    private int maxBuyCount;

    private int status;

    private GroupMember teacher;

    private int orderStatus;

    private int directPrice;

    private int groupLeftCount;

    private int groupCount;

    private long bannerId;

    private int lessonDuration;

    private long nextLessonTime;

    /**
     * Computed in parse as score / max(scoreCn, 1); getScoreRatio rounds it to two decimals.
     */
    private float scoreRatio;

    private boolean shut;

    private boolean isFollowed;

    /**
     * After parse, index 0 always holds the course's own default price, followed by any extra
     * prices.
     */
    private ArrayList<Product> extPrices = new ArrayList<>();

    private ArrayList<MediaInfo> pictures;

    private ArrayList<MediaInfo> avatars;

    private ArrayList<MediaInfo> intros;

    private ArrayList<MediaInfo> picDescs;

    private boolean hasClass;

    /**
     * Holds the "lessondesc" array as JSON text; getLessonDescJsonArray parses it again on demand.
     */
    private String lessonDescJson;

    private ArrayList<CourseLevel> levels;

    /**
     * Set through setHolder, which also links the holder back to this course.
     */
    private ClassOrder holder;

    /**
     * Stays null until parseSegmentScores runs; parse does not touch it.
     */
    private ArrayList<SubjectScore> segmentScores;

    public Course(long courseId, CourseType courseType) {
        this.courseId = courseId;
        this.courseType = courseType;
    }

    public Course() {
    }

    /**
     * Builds the price options, with the first Product taken from the course's own price fields,
     * so it must run only after those are read. Extra entries with priceId 0 get an id from their
     * position: the third extra price (i = 2) gets 3.
     */
    private void buildExtPrices(JSONArray extpriceArray) {
        if (null == extPrices) {
            extPrices = new ArrayList<>();
        } else {
            extPrices.clear();
        }
        Product defaultPrice = new Product(priceId, lessonNum, descPrice, price, normalPrice, duration, period, maxBuyCount, directPrice, groupCount, groupLeftCount);
        extPrices.add(defaultPrice);
        if (null != extpriceArray) {
            for (int i = 0; i < extpriceArray.length(); ++i) {
                Product product = new Product().fromJson(extpriceArray.optJSONObject(i));
                if (product.getPriceId() == 0) {
                    product.setPriceId(i + 1);
                }
                extPrices.add(product);
            }
        }
    }

    /**
     * Returns an empty list, never null, for a missing array; each element, including a null one
     * from optJSONObject, is passed to CourseLevel.fromJson.
     */
    private ArrayList<CourseLevel> parseLevels(JSONArray jsonLevels) {
        ArrayList<CourseLevel> levels = new ArrayList<>();
        if (jsonLevels != null) {
            for (int i = 0; i < jsonLevels.length(); i++) {
                CourseLevel level = new CourseLevel().fromJson(jsonLevels.optJSONObject(i));
                levels.add(level);
            }
        }

        return levels;
    }

    /**
     * Same pattern as parseLevels for MediaInfo entries; parse uses it for pictures, avatars,
     * intros and picture descriptions.
     */
    private ArrayList<MediaInfo> parsePictureList(JSONArray jsonImages) {
        ArrayList<MediaInfo> imageList = new ArrayList<>();
        if (jsonImages != null) {
            for (int i = 0; i < jsonImages.length(); i++) {
                MediaInfo info = new MediaInfo().fromJson(jsonImages.optJSONObject(i));
                imageList.add(info);
            }
        }

        return imageList;
    }

    /**
     * The empty placeholder is not stored, so adding to it does not change the course; the same
     * holds for getLevels and getCover.
     */
    public ArrayList<MediaInfo> getIntros() {
        return intros == null ? new ArrayList<MediaInfo>() : intros;
    }

    public ArrayList<CourseLevel> getLevels() {
        return levels == null ? new ArrayList<CourseLevel>() : levels;
    }

    public MediaInfo getCover() {
        return cover == null ? new MediaInfo() : cover;
    }

    public CourseType getCourseType() {
        return courseType;
    }

    public boolean isPurchased() {
        return this.purchased;
    }

    public ClassOrder getHolder() {
        return this.holder;
    }

    public boolean isFull() {
        return this.full;
    }

    /**
     * bannerId comes from "banner" and defaults to 0, which means no banner.
     */
    public boolean hasBanner() {
        return bannerId > 0;
    }

    public ArrayList<SubjectScore> getSegmentScores() {
        return segmentScores;
    }

    /**
     * True only when the list price exceeds the current price, for example normalPrice 9900 with
     * price 6900.
     */
    public boolean hasDiscount() {
        return normalPrice > price;
    }

    /**
     * Formats normalPrice / 100.0 and cuts at the decimal point, dropping the fraction: 9950
     * becomes 99.5 and then "99".
     */
    public String getNormalPriceYuan() {
        String strNormalPriceYuan = Double.toString(normalPrice / 100.0);
        return strNormalPriceYuan.substring(0, strNormalPriceYuan.indexOf("."));
    }

    /**
     * Needs a teacher attached through setTeacher, since parse does not set one; without it the
     * result is null. Both title slots get the course title, and the teacher's avatar is the
     * image.
     */
    public ShareMessage getShareLink() {
        if (getTeacher() == null) {
            return null;
        }
        ShareMessage shareMessage = new ShareMessage(getTeacher().getName() + "的课程", getTeacher().getName() + "'s Lesson", getTitle(), getTitle(), getTeacher().getAvatar());
        ShareAction action = new ShareAction(ShareAction.ShareType.kShareCourse.getValue(), "按钮名称", this);
        shareMessage.setAction(action);
        return shareMessage;
    }

    /**
     * Ordinary, joint and official class types get the seminar labels; every other type, including
     * null, gets the official-course labels. The image is the first avatar's origin URL, or the
     * cover's when there are no avatars; getAvatars and getCover never return null.
     */
    public ShareCard getShareCard() {
        String titleCn = getCourseType() == CourseType.kOrdinaryClass || getCourseType() == CourseType.kJointClass
                || getCourseType() == CourseType.kOfficialClass ? "精品小班课："
                : "官方课程: ";
        String titleEn = getCourseType() == CourseType.kOrdinaryClass || getCourseType() == CourseType.kJointClass
                || getCourseType() == CourseType.kOfficialClass ? "Seminar: "
                : "Official Course: ";
        ShareCard shareCard = new ShareCard(titleCn + getTitle(), titleEn + getTitle(),
                getAvatars().isEmpty() ? getCover().getOriginUrl()
                        : getAvatars().get(0).getOriginUrl(),
                "", "", "", "");
        ShareAction action = new ShareAction(ShareAction.ShareType.kShareCourse.getValue(), "按钮名称", this);
        shareCard.setAction(action);
        return shareCard;
    }

    public Course setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
        return this;
    }

    /**
     * Null input returns this unchanged. For each pair of alternate keys, the first key is used
     * whenever it is present, even with an empty value; otherwise the second is used.
     */
    public Course parse(JSONObject courseJson) {
        if (null == courseJson) {
            return this;
        }

        if (courseJson.has("course_id")) {
            courseId = courseJson.optLong("course_id");
        } else {
            courseId = courseJson.optLong("kid");
        }

        if (courseJson.has("teacher_id")) {
            teacherId = courseJson.optLong("teacher_id");
        } else {
            teacherId = courseJson.optLong("uid");
        }

        if (courseJson.has("name")) {
            title = courseJson.optString("name");
        } else {
            title = courseJson.optString("title");
        }

        if (courseJson.has("brief")) {
            brief = courseJson.optString("brief");
        } else {
            brief = courseJson.optString("text");
        }

        createTime = courseJson.optLong("ct");
        duration = courseJson.optInt("duration");
        price = courseJson.optInt("price");
        sellCount = courseJson.optInt("sell");
        scoreCn = courseJson.optInt("scorecn");
        score = courseJson.optInt("score");
        // Category and subcategory come from the keys ending in 2 and default to 0.
        category = courseJson.optInt("category2", 0);
        subCategory = courseJson.optInt("subCategory2", 0);
        topTime = courseJson.optLong("top", 0);
        full = courseJson.optBoolean("full");
        period = courseJson.optInt("period");
        normalPrice = courseJson.optInt("normalPrice");
        maxBuyCount = courseJson.optInt("maxbuycn");
        priceId = courseJson.optLong("priceid", 0);
        lessonNum = courseJson.optInt("lessonnum", 0);
        descPrice = courseJson.optString("descprice");
        courseType = CourseType.fromValue(courseJson.optInt("ctype"));
        // Math.max guards against division by zero: score 47 with scoreCn 0 gives 47.0, and with
        // scoreCn 10 gives 4.7.
        scoreRatio = ((float) score / (float) Math.max(scoreCn, 1));
        bannerId = courseJson.optLong("banner", 0);
        shut = courseJson.optBoolean("shut");
        pictures = parsePictureList(courseJson.optJSONArray("pictures"));
        avatars = parsePictureList(courseJson.optJSONArray("avatars"));
        intros = parsePictureList(courseJson.optJSONArray("intros"));
        picDescs = parsePictureList(courseJson.optJSONArray("picdesc"));
        levels = parseLevels(courseJson.optJSONArray("levels"));
        isFollowed = courseJson.optBoolean("isfollow");
        hasClass = courseJson.optBoolean("ishaveclass");
        cover = new MediaInfo().fromJson(courseJson.optJSONObject("cover"));
        directPrice = courseJson.optInt("directprice");
        groupLeftCount = courseJson.optInt("groupleftcn");
        groupCount = courseJson.optInt("groupcn");

        lessonDuration = courseJson.optInt("lessonduration");
        nextLessonTime = courseJson.optLong("nextlessontm");

        // lessonDescJson is only overwritten when the array exists, so parsing again without it
        // keeps the previous text.
        if (courseJson.optJSONArray("lessondesc") != null) {
            lessonDescJson = courseJson.optJSONArray("lessondesc").toString();
        }

        // getStatus reads this value; parseWithStatus also copies "status" into orderStatus.
        if (courseJson.has("status")) {
            status = courseJson.optInt("status");
        } else {
            status = courseJson.optInt("disp");
        }

        // Runs last because the default Product reads priceId, lessonNum, descPrice, price and the
        // other fields set above.
        JSONArray extprices = courseJson.optJSONArray("extprice");
        buildExtPrices(extprices);

        return this;
    }

    /**
     * Linear search over getLevels; returns the first level with a matching id, or null when none
     * matches.
     */
    public CourseLevel findLevel(long levelId) {
        for (CourseLevel level : getLevels()) {
            if (level.getLevelId() == levelId) {
                return level;
            }
        }
        return null;
    }

    /**
     * Parses the stored text again on every call, and returns a new empty array when nothing is
     * stored or the text does not parse.
     */
    public JSONArray getLessonDescJsonArray() {
        if (lessonDescJson == null) {
            return new JSONArray();
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(lessonDescJson);
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    public void setTeacher(GroupMember teacher) {
        this.teacher = teacher;
    }

    public void setOffer(CourseOffer offer) {

    }

    /**
     * Also gives the holder this course and the current teacher, so setTeacher should run first; a
     * later setTeacher does not update the holder.
     */
    public void setHolder(ClassOrder holder) {
        this.holder = holder;
        if (this.holder != null) {
            this.holder.setCourse(this);
            this.holder.setUserInfo(teacher);
        }
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setShut(boolean shut) {
        this.shut = shut;
    }

    public int getLessonNum() {
        return lessonNum;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Runs separately from parse. It resets segmentScores to an empty list, then adds each
     * "sepscores" entry that is a JSON object and parses to a non-null SubjectScore. A null
     * argument leaves the old list, or null, untouched.
     */
    public void parseSegmentScores(JSONObject jsonCourse) {
        if (jsonCourse == null) {
            return;
        }

        if (segmentScores != null) {
            segmentScores.clear();
        } else {
            segmentScores = new ArrayList<>();
        }

        JSONArray jsonSegmentScores = jsonCourse.optJSONArray("sepscores");
        for (int i = 0; jsonSegmentScores != null && i < jsonSegmentScores.length(); ++i) {
            JSONObject jsonSegmentScore = jsonSegmentScores.optJSONObject(i);
            if (jsonSegmentScore != null) {
                SubjectScore score = new SubjectScore().parse(jsonSegmentScore);
                if (score != null) {
                    segmentScores.add(score);
                }
            }
        }
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public int getLessonDuration() {
        return lessonDuration;
    }

    /**
     * Runs parse, then copies the same "status" key into orderStatus. When the key is absent,
     * orderStatus becomes 0 while status falls back to "disp".
     */
    public Course parseWithStatus(JSONObject jsonObject) {
        parse(jsonObject);
        if (jsonObject != null) {
            orderStatus = jsonObject.optInt("status");
        }

        return this;
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getNextLessonTime() {
        return nextLessonTime;
    }

    public long getCourseId() {
        return courseId;
    }

    public long getTeacherId() {
        return teacherId;
    }

    public String getTitle() {
        return title;
    }

    public String getBrief() {
        return brief;
    }

    public int getPrice() {
        return price;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Rounds to two decimals: 4.6666 gives round(466.66) = 467, then 4.67.
     */
    public float getScoreRatio() {
        return ((float) Math.round(scoreRatio * 100)) / 100f;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public int getMode() {
        return mode;
    }

    public ArrayList<Product> getExtPrices() {
        return extPrices;
    }

    public GroupMember getTeacher() {
        return teacher;
    }

    public int getSellCount() {
        return sellCount;
    }

    /**
     * Integer division truncates: a duration of 5430 gives 90.
     */
    public int getDurationMinutes() {
        return duration / 60;
    }

    public int getScoreCn() {
        return scoreCn;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Looks up the subcategory id in the SubCategoryManager singleton, which CourseCategory fills
     * while parsing categories.
     */
    public CourseSection getSubCategoryInfo() {
        return SubCategoryManager.getInstance().getSubCategory(subCategory);
    }

    public boolean isShut() {
        return shut;
    }

    /**
     * A course counts as pinned to the top while its "top" time is set.
     */
    public boolean isTop() {
        return topTime > 0;
    }

    public boolean hasClassFlag() {
        return hasClass;
    }

    /**
     * Unlike getIntros, this getter and the two below store the empty list they create, so callers
     * may add to it.
     */
    public ArrayList<MediaInfo> getPictures() {
        if (null == pictures) {
            pictures = new ArrayList<>();
        }
        return pictures;
    }

    public ArrayList<MediaInfo> getAvatars() {
        if (null == avatars) {
            avatars = new ArrayList<>();
        }
        return avatars;
    }

    public ArrayList<MediaInfo> getPicDescs() {
        if (picDescs == null) {
            picDescs = new ArrayList<>();
        }
        return picDescs;
    }

    public static class CourseOffer implements Serializable {
        private long duration;
        private int price;
        private long userId;

        /**
         * Sets only the price; duration and userId stay 0.
         */
        public CourseOffer(int p) {
            price = p;
        }

        public CourseOffer() {
        }

        public long getDuration() {
            return duration;
        }

        /**
         * offerJson must not be null; missing keys become 0 through the opt defaults.
         */
        public CourseOffer parse(JSONObject offerJson) {
            duration = offerJson.optLong("duration");
            price = offerJson.optInt("price");
            userId = offerJson.optLong("uid");
            return this;
        }

        public long getUserId() {
            return userId;
        }

    }

}
