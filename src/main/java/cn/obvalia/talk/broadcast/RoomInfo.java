/*
 * Models one live room, filled from server JSON by parse and updated in place by the setters, the
 * counters and copyFrom. Prices arrive as integers in hundredths and are turned into decimal
 * values and trimmed text for display. The teacher is not read from the JSON; it is attached
 * afterwards with setTeacher, and toShareInfo depends on it.
 */
package cn.obvalia.talk.broadcast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

public class RoomInfo implements Serializable {

    public enum RoomState {
    	kIdle(2),
        kLive(1),
        kStopped(100),
        ;

        /**
         * Searches the constants one by one for the code; an unknown code, including the 0 that
         * parse gets when the state key is missing, maps to kIdle.
         */
        public static RoomState fromCode(int v) {
            final RoomState[] vs = RoomState.values();
            for (int i = 0; i < vs.length; ++i) {
                if (v == vs[i].getCode()) {
                    return vs[i];
                }
            }

            return kIdle;
        }

        public int getCode() {
            return code;
        }

        RoomState(int code) {
            this.code = code;
        }

        private int code; 
    }

    public boolean isPlayback() {
        return isPlayback;
    }

    public long getFirstLessonId() {
        // Returns 0 when there are no lessons, otherwise the lesson id of the first one in server
        // order.
        if (lessons == null || lessons.isEmpty()) {
            return 0;
        }

        return lessons.get(0).getLessonId();
    }

    public float getGoodRate() {
        // Divides the hundredths value by 100, so 250 gives 2.5.
        return (float) priceQuestion / 100;
    }

    public int getPriceQuestion() {
        return priceQuestion;
    }

    public boolean isStShow() {
        // Only a stored value of 1 counts as shown.
        return stShow == 1;
    }


    public boolean isPlayShow(){return isPlayShow;}

    public int getCategory() {
        return category;
    }

    public boolean isGood() { return isGood; }

    public ArrayList<Long> getAssistants(){
        return assistants;
    }

    public int getLessonType() {
        return lessonType;
    }

    public boolean isPlayLession() {
        return isPlayLession;
    }

    public String getLessonTitle() {
        return lessonTitle;
    }

	/**
	 * Returns null for a missing array; if an element is not a long, parsing stops there and the
	 * ids read so far are kept.
	 */
	private static ArrayList<Long>  parseAssistants(JSONArray jsOrigin) {
    	ArrayList<Long>     ret = null;
    	if (jsOrigin != null) {
    		final int n = jsOrigin.length();
    		ret = new ArrayList<Long>(n);
    		try {
    			for (int i = 0; i < n; ++i) {
					final long uid = jsOrigin.getLong(i);
					ret.add(uid);
				}
			} catch (JSONException e) {
				Logger.error("error for parse long array in RoomInfo: " + e.getMessage());
			}
    	}
    	return ret;
    }
    
    private  void parseLessons(JSONArray jsOrigin) {
    	// A fresh list is created even for a null array, so a room whose JSON had the lessons key
    	// ends up with a non-null list.
    	lessons = new ArrayList<LessonItem>();
    	if(jsOrigin == null) {
    		return ;
    	}

    	for(int i = 0 ; i < jsOrigin.length(); ++i) {
    		// A non-object element becomes a lesson with default fields, since parse ignores null.
    		LessonItem lesson = new LessonItem().parse(jsOrigin.optJSONObject(i));
    		lessons.add(lesson);
    	}
    }

    public ArrayList<LessonItem> getLessons() {
		return lessons;
	}

    public LiveInfo getCourseware() {
        return courseware;
    }

    public int getLessonCount() {
        // Counts 0 when the list was never set.
        return lessons == null ? 0 : lessons.size();
    }

    public ShareMessage toShareInfo() {
        // Requires a teacher to be set first, since both share titles are built from its name.
        String title = getTeacher().getName() + "的直播";
        String title_en = getTeacher().getName() + "'s Live";
        ShareMessage shareMessage = new ShareMessage(title, title_en, getTitle(), getTitle(), getAvatar());
        shareMessage.setAction(new ShareAction(ShareAction.ShareType.kShareDirectBroadcasting.getValue(), "按钮名称", getLid()));
        return shareMessage;
    }

    public RoomInfo parse(JSONObject o) {
        // A null or empty object leaves every field as it was; returns this for chaining.
        if ((o != null) && (o.length() != 0)) {
            uid = o.optLong("uid");
            lid = o.optLong("lid");
            title = o.optString("title");
            desc = o.optString("desc");
            avatar = o.optString("avatar");
            beginTime = o.optLong("beginst");
            duration = o.optInt("duration");
            createTime = o.optLong("ct");
            price = o.optInt("price");
            priceQuestion = o.optInt("priceques");
            liveCn = o.optInt("livecn");
            enrollCount = o.optInt("enrollcn");
            stShow = o.optInt("stshow");
            // Falls back to the current reply count, so a response without the key keeps locally
            // adjusted counts.
            replyCount = o.optInt("replycn", replyCount);
            thirdBuyPlayCount = o.optInt("thridbuyplaycn");
            buyPlayCount = o.optInt("buyplaycn");

            isEnroll = o.optBoolean("isenroll", false);
            isPlayback = o.optBoolean("isplayback", false);
            state = RoomState.fromCode(o.optInt("state"));
            tip = o.optInt("tip", 0);
            assistants = parseAssistants(o.optJSONArray("assistant"));

            isFollow = o.optBoolean("isfollow");
            isGood = o.optBoolean("isgood");
            category = o.optInt("category");
            sCategory = o.optString("scategory");
            isPlayShow = o.optInt("playshow") == 1;

            lessonType = o.optInt("ltype");
            isPlayLession = o.optBoolean("isplaylession");
            lessonTitle = o.optString("lessiontitle");

            // Lessons and courseware are replaced only when their keys are present, so partial
            // responses keep earlier values.
            if (o.has("lessions")) {
                parseLessons(o.optJSONArray("lessions"));
            }

            if (o.has("courseware")) {
                courseware = new LiveInfo().parse(o.optJSONObject("courseware"));
            }
        }

        return this;
    }

    public void setTip(int i) {
    	this.tip = i;
    }
    
    public void setState(RoomState state) {
    	this.state = state;
    }
    
    /**
     * Copies field by field, sharing the lesson and assistant lists and the courseware object
     * rather than duplicating them; teacher, stShow and isPlayShow keep their current values.
     */
    public void copyFrom(RoomInfo o) {
    	this.uid = o.uid;
    	this.lid = o.lid;
    	this.title = o.title;
    	this.desc = o.desc;
    	this.avatar = o.avatar;
    	this.beginTime = o.beginTime;
    	this.duration = o.duration;
    	this.createTime = o.createTime;
    	this.price = o.price;
    	this.priceQuestion = o.priceQuestion;
    	this.liveCn = o.liveCn;
    	this.enrollCount = o.enrollCount;
    	this.isEnroll = o.isEnroll;
    	this.state = o.state;
        this.replyCount = o.replyCount;
        this.assistants = o.getAssistants();
    	this.tip = o.tip;
        this. sCategory = o.sCategory;
        this.lessons = o.lessons;
        this.lessonType = o.lessonType;
        this.lessonTitle = o.lessonTitle;
        this.isPlayLession = o.isPlayLession;
        this.courseware = o.courseware;
        this.isPlayback = o.isPlayback;
        this.isFollow = o.isFollow;
        this.isGood = o.isGood;
        this.category = o.category;
        this.thirdBuyPlayCount = o.thirdBuyPlayCount;
        this.buyPlayCount = o.buyPlayCount;
    }

    public void setTeacher(TeacherInfo teacher) {
        this.teacher = teacher;
    }

    public boolean isFollow() {
    	return isFollow;
    }

    public long getUid() {
        return uid;
    }
    
    public void setLiveCn(int v) {
    	liveCn = v;
    }

    public long getLid() {
        return lid;
    }

    public String getTitle() {
        return title;
    }

    public RoomState getState() {
        return state;
    }

    public int getTipCount() {
    	// Free rooms always report no tips, whatever the stored count.
    	return isFree() ? 0 : tip;
    }

    public String getSCategory() {
        return sCategory;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDesc() {
        return desc;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public String getBeginTimeText() {
        // The begin time is scaled by 1000 before it is formatted.
        return TimeFormatter.formatTimeOfDay(getBeginTime() * 1000);
    }

    public int getDurationMinutes() {
        // Integer division drops partial minutes: 5430 gives 90.
        return duration / 60;
    }

    public int getDuration() {
        return duration;
    }

    public long getCreateTime() {
        return createTime;
    }

    public float getPrice() {
        return (float) price / 100.0f;
    }

    public int getReplyCount() {
    	return replyCount;
    }

    public void incReplyCount() {
        // Adjusts the local counter only; parse keeps this value when the server omits the key.
        ++replyCount;
    }

    public void decReplyCount() {
        --replyCount;
    }

    public String getPriceText() {
        // Formats with two decimals in the US locale, so the separator is always a dot, then
        // strips trailing zeros and a bare dot: 1250 gives 12.5, 1200 gives 12, and 0 gives 0.
        String s = String.format(Locale.US, "%.2f", price / 100.0);
        while (s.endsWith("0") && s.contains(".")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public boolean isFree() {
        return price == 0;
    }

    public int getLiveCn() {
        return liveCn;
    }

    public int getEnrollCount() {
        return enrollCount;
    }

    public int getTotalPlayCount() {
        // Sums both purchase play counts with the enrolment count.
        return buyPlayCount + thirdBuyPlayCount + enrollCount;
    }

    public TeacherInfo getTeacher() {
        return teacher;
    }

    public boolean isEnroll() {
        return isEnroll;
    }

    public void markEnrolled() {
        isEnroll = true;
    }

    private long uid;
    private long lid;
    private String title;
    private String desc;
    private String avatar;
    private long beginTime;
    private int duration;
    private long createTime;
    /**
     * Stored in hundredths; 0 marks the room as free.
     */
    private int price;
    private int priceQuestion;
    private int liveCn;
    private int enrollCount;
    private int thirdBuyPlayCount;
    private int buyPlayCount;
    private int replyCount;

    /**
     * Tip count as sent by the server; read through getTipCount, which hides it for free rooms.
     */
    private int tip;

    private ArrayList<Long> assistants;

    private RoomState state;
    private TeacherInfo teacher;

    private boolean isEnroll;
    private boolean isPlayback;
    private boolean isFollow;
    private boolean isGood;
    private boolean isPlayShow;
    private boolean isPlayLession;

    private int     stShow;

    private int   category;
    private String sCategory;
    private int   lessonType;   //讲座类型
    private String lessonTitle; //讲座标题

    private LiveInfo            courseware; //课件
    private ArrayList<LessonItem>    lessons;    //包含子课程的讲座列表
}
