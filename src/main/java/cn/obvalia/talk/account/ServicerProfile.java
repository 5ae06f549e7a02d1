/*
 * Holds the logged-in servicer's profile: counts, prices, flags, titles and per-subject scores
 * parsed from the teacher profile endpoint. The last successful response is kept as raw JSON in
 * shared preferences and re-parsed on construction, so fields have values before the network
 * answers. refresh() posts one request at a time; on success it parses, caches, notifies
 * registered AccountListeners and posts a privilege-update event on the EventBus. reload() first
 * wipes counters and the cache, then refreshes. Listeners are also notified on logout, on
 * status-update events and whenever a user title is set.
 */
package cn.obvalia.talk.account;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.account.AccountManager;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.ServicerStatusManager;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.model.order.SubjectScore;

/**
 * 服务人员{@link ServicerProfile}
 */
public class ServicerProfile extends GroupMember implements AccountManager.OnLogoutListener,
		AccountSummary, Serializable {
	protected double price;
	private double trailPrice;
	private long duration;
	private double score;
	private int count;
	private int followingCount;
	private double balance;
	private int curriculumCount = 0;
	private int privilege;
	private int talkedStudentCount = 0;
	private int orderCount;
	private int photoCount;
	private int liveCount;
	private int liveCastCount;
	private int externalOrderCount;
	private boolean canLive;
	private boolean canLessonLive;
	private boolean showTarget;
	private boolean showExternalOrder;
	private boolean showPictureBook;
	private boolean openVideo = false;
	private int evaluateCount;
	private int groupCount;
	private boolean official;
	private int followerCount;
	private boolean openReserve;
	private int reservedCount;
	private UserTitle userTitle;
	private int undealCount;
	private ArrayList<SubjectScore> sepScores = new ArrayList<SubjectScore>();

	private RecordReviewStatus pronounceTestState;

	/**
	 * Non-null only while a profile request is in flight; refresh() uses it to drop repeated
	 * calls.
	 */
	private HttpTask requestTask;
	/**
	 * A copy-on-write set, so listeners may add or remove themselves from inside onAccountChanged
	 * without breaking the loop in notifyListeners.
	 */
	private CopyOnWriteArraySet<AccountListener> listeners = new CopyOnWriteArraySet<AccountSummary.AccountListener>();
	private int followingTeacherCount;
	private AutoReply autoReply;
	private int followingStudentCount;

	/**
	 * Cache loading comes first, so the profile is usable before the logout and EventBus
	 * registrations; the EventBus registration is what delivers onEventMainThread.
	 */
	public ServicerProfile() {
		loadFromCache();
		ServiceLocator.getHttpClient().addLogoutListener(this);
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	/**
	 * A missing cache key leaves defaults untouched; malformed cached JSON is logged and ignored
	 * rather than cleared.
	 */
	private void loadFromCache() {
		SharedPreferences preferences = ServiceLocator.getPrefs();
		String cacheString = preferences.getString("ServicerAccountProfile",
				null);
		if (cacheString != null) {
			JSONObject responseJSON;
			try {
				responseJSON = new JSONObject(cacheString);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			parse(responseJSON);
		}

	}

	/**
	 * Only counters, balance and privilege are zeroed; prices, flags and title keep their old
	 * values until the next successful parse. Passing null to saveProfile deletes the cached JSON
	 * so a restart will not restore the old user.
	 */
	private void resetFields() {
		balance = 0;
		curriculumCount = 0;
		privilege = AuditStatus.kAuditDidNotCarried.getValue();
		orderCount = 0;
		photoCount = 0;
		liveCount = 0;
		liveCastCount = 0;
		externalOrderCount = 0;
		followingTeacherCount = 0;
		followingStudentCount = 0;
		undealCount = 0;
		saveProfile(null);
	}

	private void notifyListeners() {
		for (AccountListener l : listeners) {
			l.onAccountChanged();
		}
	}

	private void postPrivilegeUpdate() {
		EnumHolder event = new EnumHolder(
				ServicerEventType.kServicerPrivilegeUpdate);
		de.greenrobot.event.EventBus.getDefault().post(event);
	}

	private void saveProfile(JSONObject res) {
		SharedPreferences preferences = ServiceLocator.getPrefs();
		if (res == null) {
			preferences.edit().remove("ServicerAccountProfile").apply();
		} else {
			preferences.edit().putString("ServicerAccountProfile", res.toString()).apply();
		}
	}

	/**
	 * Rebuilds the list from scratch, so a response without "sepscores" leaves it empty. Entries
	 * that are not objects, or that SubjectScore.parse returns as null, are skipped.
	 */
	private void parseSepScores(JSONObject response) {
		JSONArray scores = response.optJSONArray("sepscores");
		sepScores.clear();
		if (scores != null) {
			for (int i = 0; i < scores.length(); i++) {
				JSONObject subjectScoreJson = scores.optJSONObject(i);

				if (subjectScoreJson != null) {
					SubjectScore subjectScore = new SubjectScore()
							.parse(subjectScoreJson);

					if (subjectScore != null) {
						sepScores.add(subjectScore);
					}
				}
			}
		}
	}

	public AutoReply getAutoReply() {
		return autoReply;
	}

	public int getLiveCastCount() {
		return liveCastCount;
	}

	public int getFollowingTeacherCount() {
		return followingTeacherCount;
	}

	public int getFollowingStudentCount() {
		return followingStudentCount;
	}

	public boolean isShowPictureBook() {
		return showPictureBook;
	}

	public boolean isCanLive() {
		return canLive;
	}

	public boolean isCanLessonLive() {
		return canLessonLive;
	}

	public boolean isShowTarget() {
		return showTarget;
	}

	public int getUndealCount() {
		return undealCount;
	}


	@Override
	public double getBalance() {
		return balance;
	}

	/**
	 * Accepts either a wrapper with a "user_info" object or a flat object; the GroupMember part is
	 * read from whichever applies, while all servicer fields are read from the top level.
	 * super.fromJson is used because this class's fromJson calls parse and would recurse. Missing
	 * keys fall back to 0, false or the given defaults.
	 */
	public ServicerProfile parse(JSONObject response) {
		if (response.has("user_info")) {
			super.fromJson(response.optJSONObject("user_info"));
		} else {
			super.fromJson(response);
		}
		price = response.optDouble("price", 0.0f);
		trailPrice = response.optDouble("trail_price", 0.0f);
		duration = response.optLong("duration");
		score = response.optDouble("score", 0.0f);
		count = response.optInt("count");
		followingCount = response.optInt("following", 0);
		balance = response.optDouble("balance", 0.0f);
		curriculumCount = response.optInt("curriculumcn", 0);
		// An absent privilege counts as "did not pass", whereas resetFields uses "did not
		// carried".
		privilege = response.optInt("privilege2",
		        AuditStatus.kAuditDidNotPass.getValue());
		talkedStudentCount = response.optInt("talked_std_cnt");
		orderCount = response.optInt("order_cnt");
		photoCount = response.optInt("photocn");
		liveCount = response.optInt("livecn");
		reservedCount = response.optInt("reservedcn", 0);
		openReserve = response.optBoolean("isopenreserve", false);
		liveCastCount = response.optInt("livecastcn");
		canLive = response.optBoolean("canlive");
		canLessonLive = response.optBoolean("canlessonlive");
		showTarget = response.optBoolean("showtarget");
		externalOrderCount = response.optInt("showexternalordercn");
		showExternalOrder = response.optBoolean("showexternalorder");
		showPictureBook = response.optBoolean("showpicturebook");
		evaluateCount = response.optInt("evalucn", 0);
		JSONObject settingInfo = response.optJSONObject("setinfo");
		groupCount = response.optInt("groupcn", 0);
		followerCount = response.optInt("followers", 0);
        official = response.optBoolean("isofficial", false);

        // setUserTitle also notifies listeners, so each parse notifies once even before refresh()
        // notifies again.
        setUserTitle(response.optJSONObject("usertitle"));
		undealCount = response.optInt("undealcn");
		pronounceTestState = RecordReviewStatus.fromCode(response
				.optInt("pronounceteststate"));
		followingTeacherCount = response.optInt("followingtea");
		followingStudentCount = response.optInt("followingstu");
		// A fresh AutoReply each time: without an "autoreply" object its url is null and duration
		// 0, so hasUrl() is false.
		autoReply = new AutoReply().parse(response.optJSONObject("autoreply"));
		if (settingInfo != null) {
			// Only overwritten when the server sends "setinfo.openvideo"; otherwise the current
			// value, including one set locally by setOpenVideo, survives.
			openVideo = settingInfo.optBoolean("openvideo", openVideo);
		}

		parseSepScores(response);

		return this;
	}

	@Override
	public void addListener(AccountListener listener) {
		listeners.add(listener);
	}

	/**
	 * The new value is stored locally and then a refresh is requested; a server response that
	 * includes openvideo replaces it.
	 */
	public void setOpenVideo(boolean openVideo) {
		this.openVideo = openVideo;
		refresh();
	}

	@Override
	public void onLogout() {
		notifyListeners();
	}

	public RecordReviewStatus getPronounceTestState() {
		return pronounceTestState;
	}

	@Override
	public void removeListener(AccountListener listener) {
		listeners.remove(listener);
	}

	/**
	 * UserTitle.parse returns null for a null object, so a response without "usertitle" clears the
	 * title.
	 */
	public void setUserTitle(JSONObject jsonObject) {
		userTitle = new UserTitle().parse(jsonObject);
		notifyListeners();
	}

	public double getScore() {
		return score;
	}

	@Override
	public GroupMember fromJson(JSONObject jsonObject) {
		return parse(jsonObject);
	}

	/**
	 * duration is in seconds. Under 100 hours one decimal is shown, e.g. 5400 s gives 1.5 and
	 * "1.5"; from 100 hours up the value is truncated, e.g. 361800 s gives 100.5 and "100".
	 */
	public String getDurationHours() {
		float hours;
		hours = (float) duration / 3600.0f;
		if (hours < 100.0f) {
			return String.format("%.1f", hours);
		} else {
			return Integer.toString((int) hours);
		}
	}

	/**
	 * The waiting count reported to AccountSummary is the follower count.
	 */
	@Override
	public int getWaitingCount() {
		return followerCount;
	}

	@Override
	public int getOrderCount() {
		return orderCount;
	}

	public int getCurriculumCount() {
		return curriculumCount;
	}

	public int getCount() {
		return count;
	}

	@Override
	public void refresh() {
		// User id 0 means nobody is logged in, so no request is sent.
		if (ServiceLocator.getHttpClient().getUserId() == 0) {
			return;
		}

		if (requestTask != null) {
			return;
		}

		JSONObject param = new JSONObject();
		requestTask = ApiClient.post("/profile/teacher/me", param,
				new HttpTask.HttpTaskCallback() {
					@Override
					public void onTaskFinish(HttpTask task) {
						// Cleared before checking success so a failed request does not block later
						// refreshes; failures leave fields and cache unchanged.
						requestTask = null;
						if (task.result.success) {
							parse(task.result.data);
							saveProfile(task.result.data);
							notifyListeners();
							postPrivilegeUpdate();
						}
					}
				});
	}

	@Override
	public void reload() {
		// Order matters: clearing first means a failed refresh still leaves zeros rather than the
		// previous user's figures.
		resetFields();
		refresh();
	}

	public AuditStatus getPrivilege() {
		return AuditStatus.fromValue(privilege);
	}

	public ArrayList<SubjectScore> getSepScores() {
		return sepScores;
	}

	/**
	 * 查看服务人员是开通了视频上课
	 */
	public boolean isOpenVideo() {
		return openVideo;
	}

	@Override
	public int getReviewCount() {
		return talkedStudentCount;
	}

	public boolean isOfficial() {
        return official;
    }

	/**
	 * Called by EventBus on the main thread for every EnumHolder posted; only the servicer status
	 * update event is forwarded to listeners.
	 */
	public void onEventMainThread(EnumHolder enumHolder) {
		if (ServicerStatusManager.StatusEvent.kStatusUpdateEvent == enumHolder
				.getEnumValue()) {
			notifyListeners();
		}
	}

	public ServicerStatus getLevelInfo() {
		return ServiceLocator.getServicerStatus().getStatus();
	}

	@Override
	public int getLiveCount() {
		return liveCount;
	}

	public boolean isOpenReserve() {
		return openReserve;
	}

	public int getReservedCount() {
		return reservedCount;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * Formats to two decimals and drops at most one trailing zero: 12.50 gives "12.5", 12.00 gives
	 * "12.0", 12.34 stays "12.34".
	 */
	public String getPriceText() {
		String priceText = String.format("%.2f", price);

		if (priceText.endsWith("0")) {
			priceText = priceText.substring(0, priceText.length() - 1);
		}

		return priceText;
	}

	public double getTrailPrice() {
		return trailPrice;
	}

	/**
	 * Same trimming rule as getPriceText, applied to the trial price.
	 */
	public String getTrailPriceText() {
		String priceText = String.format("%.2f", trailPrice);

		if (priceText.endsWith("0")) {
			priceText = priceText.substring(0, priceText.length() - 1);
		}

		return priceText;
	}

	public int getGroupCount() {
		return groupCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	public UserTitle getUserTitle() {
		return userTitle;
	}

	/**
	 * Inner (non-static) class, so each instance is tied to the enclosing profile. A null object
	 * leaves its fields at their current values.
	 */
	public class AutoReply implements Serializable {
		/**
		 * 时长
		 */
		private int duration;

		/**
		 * 地址
		 */
		private String url;

		public AutoReply parse(JSONObject jsonObject) {
			if (jsonObject != null) {
				duration = jsonObject.optInt("duration");
				url = jsonObject.optString("url");
			}

			return this;
		}

		public boolean hasUrl() {
			return !TextUtils.isEmpty(url);
		}

		public String getUrl() {
			return url;
		}

		public int getDuration() {
			return duration;
		}
	}

	/**
	 * Title text plus a verify code mapped through VerifyState.fromValue.
	 */
	public class UserTitle implements Serializable {
		private String title;
		private int verify;

		public UserTitle parse(JSONObject jsonObject) {
			if (jsonObject == null) {
				return null;
			}

			title = jsonObject.optString("title");
			verify = jsonObject.optInt("verify");

			return this;
		}

		public String getTitle() {
			return title;
		}

		public VerifyState getVerifyState() {
			return VerifyState.fromValue(verify);
		}
	}

	/**
	 * Sole value of the EventBus event posted after each successful profile refresh.
	 */
	public enum ServicerEventType {
		kServicerPrivilegeUpdate
	}

}
