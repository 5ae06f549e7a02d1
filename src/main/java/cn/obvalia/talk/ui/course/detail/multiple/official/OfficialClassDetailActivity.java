/*
 * Shows an official small-class course and drives its bottom purchase bar. launch puts the course,
 * a channel value and a group-buy id into the intent, and initData reads them back and builds the
 * header panel. onCreate then loads the detail, merges it through applyCourseDetail, and
 * refreshBuyStatus picks one bar: schedule, invite to an own group, join an invited group
 * (fetchGroupBuyInfo), or direct buy. Purchase and group dialogs from CurriculumApi update course,
 * groupBuyInfo, groupBuyId and joinedGroupBuy in their callbacks and then re-run the visibility
 * methods. Recharge, share and schedule screens come back through request codes 1007 to 1010 in
 * onActivityResult, which resume the step that was interrupted.
 */
package cn.obvalia.talk.ui.course.detail.multiple.official;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.RelativeLayoutFlingOut;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.GroupBuyInfo;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.curriculum.query.CurriculumRequest;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.chat.OnlineServiceRequest;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.appointment.OfficialClassScheduleTableActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.CourseGroupBuyShareActivity;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.my.account.ModifyEnglishNameActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 官方小班课详情
 */
public class OfficialClassDetailActivity extends BaseActivity implements View.OnClickListener,
		DataSource.Observer {
	/**
	 * Set in launch from the state's lastUpdateTime and passed as the source id to buy and collect
	 * requests. Because it is static, each launch overwrites the value for any instance still
	 * open.
	 */
	private static long sSourceId = 0;
	//课程
	private Course course;
	//课程购买面板
	private OfficialClassHeader buyPanel;
	//推荐课程列表
	private QueryListView recommendList;
	//推荐课程数据
	private CurriculumRequest recommendRequest;
	//购买状态
	private View buyStatusView;
	//做参团入口
	private View groupBuyView;
	//单独购买入口
	private View directBuyView;
	//开团入口
	private View startGroupBuyView;
	//提示
	private TextView promptView;
	//预约
	private TextView scheduleView;
	//单独购买价格
	private TextView directPriceView;
	//拼团价格
	private TextView groupBuyPriceView;
	//拼团还需多少人
	private TextView groupBuyPriceTipView;
	//再次购买按钮
	private Button buyButton;
	//购买数量
	private TextView buyerCountView;
	//页面分享
	private ShareSheet shareUtil;
	/**
	 * Entry module, decoded in initData from the "channel" extra, with kUnKnown when the extra is
	 * absent. It is sent with the detail, buy and collect requests.
	 */
	private HomeModuleType channel;
	//客服
	private View servicerView;

	//是否再次购买
	private boolean buyAgain = false;
	//拼团信息
	private GroupBuyInfo groupBuyInfo;

	//拼团ID
	private long groupBuyId;
	//加入拼团状态，参团成功
	private boolean joinedGroupBuy = false;

	/**
	 * Mutates the course passed in and returns that same object. Expects data to carry "ent" with
	 * "info", and "ext" with a "users" array. Besides filling the course, it replaces the
	 * groupBuyInfo field, saves the category through CourseCategoryManager and caches every user
	 * through the record store.
	 */
	private Course applyCourseDetail(Course course, JSONObject data) {
		JSONObject ent = data.optJSONObject("ent");
		JSONObject extjs = data.optJSONObject("ext");
		course.parse(ent.optJSONObject("info"));
		JSONArray jsonArray = extjs.optJSONArray("users");
		// The teacher is taken from the first element of users. The loop below also caches that
		// first user along with the rest.
		course.setTeacher(new GroupMember().fromJson(jsonArray.optJSONObject(0)));
		CourseCategory courseCategory = new CourseCategory().parse(ent.optJSONObject(
				"category"));
		CourseCategoryManager.getInstance().saveCategory(courseCategory);
		course.setHolder(new ClassOrder().fromJson(ent.optJSONObject("buyinfo")));
		// Replacing groupBuyInfo here is what lets the refreshBuyStatus call that follows see the
		// server's group state.
		groupBuyInfo = new GroupBuyInfo().fromJson(ent.optJSONObject("groupbuyinfo"));
		course.parseSegmentScores(ent.optJSONObject("score"));
		course.setOffer(new Course.CourseOffer(ent.optInt("price")));
		// The "collect" flag is stored as purchased. onNavBarRightViewClick reads and toggles this
		// same flag as the favourite state.
		course.setPurchased(ent.optBoolean("collect", false));
		course.setMode(ent.optInt("teachercount"));
		for (int i = 0; i < jsonArray.length(); i++) {
			ServiceLocator.getRecordStore().updateMember(new GroupMember().fromJson(jsonArray.optJSONObject(i)));
		}
		return course;
	}

	/**
	 * 启动
	 */
	public static void launch(Context context, Course course, CourseDetailState channel) {
		// The extras use the keys that initData reads: the courseType value goes under "channel"
		// and expireTime goes under "group_buy_id".
		sSourceId = channel.lastUpdateTime;
		Intent intent = new Intent(context, OfficialClassDetailActivity.class);
		intent.putExtra("Course", course);
		intent.putExtra("channel", channel.courseType.getValue());
		intent.putExtra("group_buy_id", channel.expireTime);
		context.startActivity(intent);
	}

	/**
	 * Stores buyAgain in the field so that a return from recharge (1008) can repeat the purchase
	 * with the same flag. originalPrice only chooses which event labels are reported.
	 */
	private void buyCourse(boolean buyAgain, final boolean originalPrice) {
		this.buyAgain = buyAgain;

		if (originalPrice) {
			EventReporter.reportEvent(this, "Flow_Mini_Class", "原价购买点击");
		} else {
			if (this.buyAgain) {
				EventReporter.reportEvent(this, "Flow_Mini_Class", "再次购买按钮点击");
			} else {
				EventReporter.reportEvent(this, "Flow_Mini_Class", "购买按钮点击");
			}
		}

		// True only for a buy-again on a product whose direct price is above zero. A direct price
		// of 0 gives false, and so does a first purchase from the buy status or direct buy views.
		// The last-but-one buy argument is the product's index in extPrices, which is -1 when the
		// product is not in the list.
		final boolean usePromotionPrice = buyPanel.getSelectedCourse().getDirectPrice() > 0 && buyAgain;
		CurriculumApi.showBuyCourseDialog(this,
				channel,
				CourseType.kOfficial,
				false,
				null,
				null,
				course.getCourseId(),
				sSourceId,
				buyPanel.getCoursePrice(usePromotionPrice),
				buyPanel.getSelectedCourse(),
				course.getExtPrices().indexOf(buyPanel.getSelectedCourse()),
				null,
				usePromotionPrice,
				new HttpTask.HttpTaskCallback() {
					@Override
					public void onTaskFinish(HttpTask task) {
						if (task.result.success) {
							if (originalPrice) {
								EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "原价购买成功");
							} else {
								EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "购买成功");
							}

							de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventBuyLesson));
							// The order in the response's ent.info becomes the new holder.
							// isPurchased, used by updateBuyStatusVisibility, is therefore
							// re-evaluated against the new remaining hours.
							course.setHolder(new ClassOrder().fromJson(task.result.data.optJSONObject("ent").optJSONObject("info")));
							buyPanel.setCourseDetail(course, false);
							updateBuyStatusVisibility();
							// This buyAgain is the captured parameter, not the field. A first
							// purchase opens the schedule table with 1007, and its return triggers
							// the English-name check.
							if (!buyAgain) {
								OfficialClassScheduleTableActivity.start(OfficialClassDetailActivity.this, course, 1007);
								ToastUtil.showLongToast(AppResources.StringRes.buy_course_success_prompt);
							}
						} else {
							ToastUtil.showLongToast(task.result.getErrorMessage());
						}
					}
				},
				new CurriculumApi.BuyCallback() {
					@Override
					public void onCancel() {

					}

					@Override
					public void onPriceChange(double price) {
						// Opens recharge with 1008. On RESULT_OK, onActivityResult repeats
						// buyCourse with the stored buyAgain and originalPrice false.
						RechargeActivity.start(OfficialClassDetailActivity.this, price, 1008);
					}
				}
		);
	}

	//是否已经购买获加入拼团
	private boolean isPurchased() {
		// True when the holder is valid with remaining hours other than zero, or after a joined
		// group filled up. For example, a valid holder with 0 hours left gives false unless
		// joinedGroupBuy is set.
		return (course.getHolder() != null && course.getHolder().isValid() && course.getHolder().getLeftHours() != 0) || joinedGroupBuy;
	}

	private boolean canBuy() {
		// For a loaded course that is neither full nor shut, the result equals isPurchased, so the
		// buy-again button only shows for someone who already holds the course. In every other
		// case the result is false.
		return course != null && !course.isFull() && !course.isShut() ? isPurchased() : false;
	}

	/**
	 * Both views belong to the header panel. The sell-count text appears only when the count is
	 * above zero.
	 */
	private void updateBuyButtons() {
		if (canBuy()) {
			buyButton.setVisibility(View.VISIBLE);
			buyerCountView.setVisibility(View.GONE);
		} else {
			buyButton.setVisibility(View.GONE);
			if (course.getSellCount() > 0) {
				buyerCountView.setVisibility(View.VISIBLE);
				buyerCountView.setText(getString(AppResources.StringRes.hand_pick_lesson_buyer_count, course.getSellCount()));
			} else {
				buyerCountView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Branch order matters. The servicer app hides every button, a purchase shows scheduling, an
	 * own group (groupId above 0) wins over an incoming invitation, and only then is a pending
	 * invitation id fetched. groupBuyInfo must be non-null here, as applyCourseDetail and
	 * createGroupBuy leave it.
	 */
	private void refreshBuyStatus() {
		if (BaseApplication.isServicerApp()) {
			findViewById(AppResources.IdResources.vgButtons).setVisibility(View.GONE);
		} else if (isPurchased()) {
			scheduleView.setVisibility(View.VISIBLE);
			buyStatusView.setVisibility(View.GONE);
			groupBuyView.setVisibility(View.GONE);
		} else if (groupBuyInfo.getGroupId() > 0) {
			//开团
			groupBuyId = 0;

			// groupBuyId was cleared just before, so a vgStartGroupBuy click takes the invite path
			// in onClick. The package choice is locked while the own group is open.
			buyPanel.setPackageSelectable(false);
			scheduleView.setVisibility(View.GONE);
			buyStatusView.setVisibility(View.GONE);
			groupBuyView.setVisibility(View.VISIBLE);
			directBuyView.setVisibility(View.GONE);
			groupBuyPriceView.setVisibility(View.GONE);
			startGroupBuyView.setBackgroundResource(AppResources.DrawableResources.bg_green_selector);
			// A positive left count goes into the invite text; a count of zero uses the
			// alternative text without a number.
			if (groupBuyInfo.getGroupLeftCount() > 0) {
				groupBuyPriceTipView.setText(getString(AppResources.StringRes.course_group_invite_button, groupBuyInfo.getGroupLeftCount()));
			} else {
				groupBuyPriceTipView.setText(getString(AppResources.StringRes.course_group_invite_button2));
			}
			EventReporter.reportEvent(this, "Flow_Mini_Class", "待成团页面进入");
		} else if (groupBuyId > 0) {
			//参团
			fetchGroupBuyInfo();
		} else {
			//单独购买
			updateDirectBuyPrice();
		}
	}

	/**
	 * Accepts the invited group only if some extPrices product has a direct price above zero and
	 * the same price and lesson count as the group. For example, a group at 9900 with 10 sections
	 * matches a product priced 9900 with 10 lessons and a direct price of 12900. A null group, no
	 * match or a failure clears groupBuyId and falls back to updateDirectBuyPrice.
	 */
	private void fetchGroupBuyInfo() {
		LoadingDialog.show(this);
		CurriculumApi.getGroupInfo(groupBuyId, new CurriculumApi.GroupInfoCallback() {
			@Override
			public void onLoaded(GroupBuyInfo groupBuyInfo) {
				LoadingDialog.dismiss(OfficialClassDetailActivity.this);
				if (groupBuyInfo != null) {
					for (Product product : course.getExtPrices()) {
						if (product.getDirectPrice() > 0 && product.getPrice() == groupBuyInfo.getPrice() &&
								product.getLessonCount() == groupBuyInfo.getSectionCount()) {
							// The field is replaced only on a match, and groupBuyId stays set, so
							// a vgStartGroupBuy click then calls createGroupBuy with the invited
							// group's id.
							OfficialClassDetailActivity.this.groupBuyInfo = groupBuyInfo;
							buyPanel.selectCourse(product);
							groupBuyView.setVisibility(View.VISIBLE);
							scheduleView.setVisibility(View.GONE);
							buyStatusView.setVisibility(View.GONE);
							// Prices are cast to long and formatted by FormatUtils.formatCents.
							// Character 0 to 1, the currency sign, is given a 12dp size.
							String directPrice = "￥" + FormatUtils.formatCents((long) OfficialClassDetailActivity.this.groupBuyInfo.getDirectPrice());
							directPriceView.setText(SpanUtils.setSize(0, 1, directPrice, DisplayUtils.dpToPx(12.0F, OfficialClassDetailActivity.this)));
							String groupBuyPrice = "￥" + FormatUtils.formatCents((long) OfficialClassDetailActivity.this.groupBuyInfo.getPrice());
							groupBuyPriceView.setText(SpanUtils.setSize(0, 1, groupBuyPrice, DisplayUtils.dpToPx(12.0F, OfficialClassDetailActivity.this)));
							if (OfficialClassDetailActivity.this.groupBuyInfo.getGroupLeftCount() > 0) {
								groupBuyPriceTipView.setText(getString(AppResources.StringRes.course_group_buy_text, OfficialClassDetailActivity.this.groupBuyInfo.getGroupLeftCount()));
							} else {
								groupBuyPriceTipView.setText(getString(AppResources.StringRes.course_group_buy_text2));
							}
							EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "有效邀请下的页面进入");
							return;
						}
					}
					EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "无效邀请下的页面进入");
					groupBuyId = 0;
					updateDirectBuyPrice();
					return;
				}
				groupBuyId = 0;
				updateDirectBuyPrice();
				EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "无效邀请下的页面进入");
			}

			@Override
			public void onFailure(String errorMessage) {
				LoadingDialog.dismiss(OfficialClassDetailActivity.this);
				groupBuyId = 0;
				updateDirectBuyPrice();
				ToastUtil.showLongToast(errorMessage);
			}
		});
	}

	/**
	 * With no selected product, the whole button group is hidden. A direct price above zero shows
	 * the group-buy bar, using the product's own left count; otherwise the plain buy status view
	 * is shown.
	 */
	private void updateDirectBuyPrice() {
		if (buyPanel.getSelectedCourse() != null) {
			findViewById(AppResources.IdResources.vgButtons).setVisibility(View.VISIBLE);
			Product product = buyPanel.getSelectedCourse();
			if (product.getDirectPrice() > 0) {
				groupBuyView.setVisibility(View.VISIBLE);
				scheduleView.setVisibility(View.GONE);
				buyStatusView.setVisibility(View.GONE);
				String directPrice = "￥" + FormatUtils.formatCents((long) product.getDirectPrice());
				directPriceView.setText(SpanUtils.setSize(0, 1, directPrice, DisplayUtils.dpToPx(12.0F, OfficialClassDetailActivity.this)));
				String groupBuyPrice = "￥" + FormatUtils.formatCents((long) product.getPrice());
				groupBuyPriceView.setText(SpanUtils.setSize(0, 1, groupBuyPrice, DisplayUtils.dpToPx(12.0F, OfficialClassDetailActivity.this)));
				groupBuyPriceTipView.setText(getString(AppResources.StringRes.course_group_buy_text, product.getGroupLeftCount()));
			} else {
				buyStatusView.setVisibility(View.VISIBLE);
				scheduleView.setVisibility(View.GONE);
				groupBuyView.setVisibility(View.GONE);
			}
		} else {
			findViewById(AppResources.IdResources.vgButtons).setVisibility(View.GONE);
		}
	}

	/**
	 * Used after a purchase succeeds. Unlike refreshBuyStatus, it never shows the group bar and
	 * fetches nothing.
	 */
	private void updateBuyStatusVisibility() {
		if (BaseApplication.isServicerApp()) {
			findViewById(AppResources.IdResources.vgButtons).setVisibility(View.GONE);
		} else if (isPurchased()) {
			scheduleView.setVisibility(View.VISIBLE);
			buyStatusView.setVisibility(View.GONE);
			groupBuyView.setVisibility(View.GONE);
		} else {
			buyStatusView.setVisibility(View.VISIBLE);
			scheduleView.setVisibility(View.GONE);
			groupBuyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs from initViews and again from onDataChanged, which fires whenever the observed
	 * OnlineServiceRequest changes.
	 */
	private void updateServicerVisibility() {
		if (OnlineServiceRequest.getInstance().getCount() > 0) {
			servicerView.setBackgroundResource(AppResources.DrawableResources.palfish_service);
		} else {
			servicerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes group id 0 when there is no group info.
	 */
	private void shareCourse() {
		ShareHelper.shareCourseWithGroup(shareUtil,
				getString(AppResources.StringRes.my_course_share_course),
				course,
				groupBuyInfo == null ? 0 : groupBuyInfo.getGroupId());
	}

	@Override
	public void onDataChanged() {
		updateServicerVisibility();
	}

	@Override
	protected int getLayoutResId() {
		return AppResources.LayoutResources.activity_official_class_detail;
	}

	@Override
	protected void getViews() {
		shareUtil = new ShareSheet(this);
		recommendList = findViewById(AppResources.IdResources.qvRecommendLessons);
		buyStatusView = findViewById(AppResources.IdResources.vgBuyStatus);
		groupBuyView = findViewById(AppResources.IdResources.vgGroupBuy);
		promptView = findViewById(AppResources.IdResources.tvPrompt);
		scheduleView = findViewById(AppResources.IdResources.tvSchedule);
		directPriceView = findViewById(AppResources.IdResources.tvDirectPrice);
		groupBuyPriceView = findViewById(AppResources.IdResources.tvGroupBuyPrice);
		groupBuyPriceTipView = findViewById(AppResources.IdResources.tvGroupBuyPriceTip);
		servicerView = findViewById(AppResources.IdResources.imvServicer);
		directBuyView = findViewById(AppResources.IdResources.vgDirectBuy);
		startGroupBuyView = findViewById(AppResources.IdResources.vgStartGroupBuy);
		// Both views come from buyPanel, which initData creates, so this method depends on
		// initData having run first.
		buyButton = buyPanel.getBuyAgainButton();
		buyerCountView = buyPanel.getSellCountText();
	}

	@Override
	protected boolean initData() {
		Intent intent = getIntent();
		// Reads the same keys that launch writes. Returning false when no course is present leaves
		// buyPanel unset and skips the observer registration.
		channel = HomeModuleType.fromValue(intent.getIntExtra("channel", HomeModuleType.kUnKnown.getValue()));
		course = (Course) getIntent().getSerializableExtra("Course");
		groupBuyId = getIntent().getLongExtra("group_buy_id", 0);
		if (course == null) {
			return false;
		}
		buyPanel = new OfficialClassHeader(this, course);
		if (!BaseApplication.isServicerApp()) {
			// Observer registration is skipped in the servicer app; onDestroy mirrors this
			// condition when it removes the observer.
			OnlineServiceRequest.getInstance().addObserver(this);
		}
		return true;
	}

	@Override
	protected void initViews() {
		((RelativeLayoutFlingOut) findViewById(AppResources.IdResources.rootView)).setFlingOutEnable(false);
		if (BaseApplication.isServicerApp()) {
			getMNavBar().setRightImageResource(AppResources.ImageResources.img_navbar_share);
		} else {
			getMNavBar().setRightImageResource(AppResources.ImageResources.more);
		}

		promptView.setVisibility(View.GONE);
		recommendList.prepare();
		// The purchase panel is added as a list header, so it scrolls together with the
		// recommended lessons.
		recommendList.getRefreshableView().addHeaderView(buyPanel.getHeaderView());
		recommendRequest = new CurriculumRequest("");
		recommendList.init(recommendRequest, new LessonCourseAdapter(this, recommendRequest, HomeModuleType.kRelativeRecommend));

		// Stays hidden until the detail loads and updateBuyButtons decides whether to show it.
		buyButton.setVisibility(View.GONE);
		updateServicerVisibility();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1010 (return from group share) and 1007 (return from schedule) are handled
		// whatever the result code is. Codes 1008 and 1009 act only on RESULT_OK. 1007 asks for an
		// English name when it is empty, and confirming opens the edit screen.
		if (requestCode == 1010) {
			//开团
			OfficialClassScheduleTableActivity.start(this, course, 1007);
		} else if (requestCode == 1007) {
			if (TextUtils.isEmpty(ServiceLocator.getHttpClient().getEnglishName())) {
				SDAlertDlg.show(getString(AppResources.StringRes.class_course_buy_course_english_name_tip), this
						, new SDAlertDlg.ResultListener() {
							@Override
							public void onResult(boolean confirm) {
								if (confirm) {
									ModifyEnglishNameActivity.start(OfficialClassDetailActivity.this, "", 0);
								}
							}
						});
			}
		} else if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 1008) {
				//余额不足跳转至充值
				buyCourse(buyAgain, false);
			} else if (requestCode == 1009) {
				//开团时余额不足跳转至充值
				createGroupBuy(groupBuyInfo == null ? 0 : groupBuyInfo.getGroupId());
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both views start a first purchase; originalPrice is true only for the direct buy view.
		if (AppResources.IdResources.vgBuyStatus == id || AppResources.IdResources.vgDirectBuy == id) {
			buyCourse(false, AppResources.IdResources.vgDirectBuy == id);
		} else if (AppResources.IdResources.imvServicer == id) {
			// Chats with the first online servicer. When the course has a share card, the card is
			// offered as an official-course share message.
			ShareCard shareCard = course.getShareCard();
			if (shareCard != null) {
				ChatActivity.startChatWithShareConfirm(this,
						ServiceLocator.getFileStore().getMember((GroupMember) OnlineServiceRequest.getInstance().getItem(0)),
						new ShareItem(MessageType.kShareOfficialCourse, shareCard.toJsonWithAction().toString()), true);
			} else {
				ChatActivity.startChatWithMember(this, (GroupMember) OnlineServiceRequest.getInstance().getItem(0));
			}
		} else if (AppResources.IdResources.btnBuyAgain == id) {
			buyCourse(true, false);
		} else if (AppResources.IdResources.tvSchedule == id) {
			EventReporter.reportEvent(this, "Flow_Mini_Class", "预约按钮点击");
			//直接预约
			OfficialClassScheduleTableActivity.start(this, course, 0);
		} else if (AppResources.IdResources.vgStartGroupBuy == id) {
			// Creates or joins a group when there is no own group, or when an invitation id is
			// still pending; otherwise opens the invite screen. For example, a groupId of 0 calls
			// createGroupBuy(0), while an own group 55 with groupBuyId 0 opens sharing.
			if (groupBuyInfo == null || groupBuyInfo.getGroupId() == 0 || groupBuyId != 0) {
				//开团
				createGroupBuy(groupBuyInfo == null ? 0 : groupBuyInfo.getGroupId());
			} else {
				//邀请好友参团
				CourseGroupBuyShareActivity.start(this, course, groupBuyInfo, 0);
				EventReporter.reportEvent(this, "Flow_Mini_Class", "邀请他人按钮点击");
			}
		}
	}
	//开团
	private void createGroupBuy(long groupId) {
		// A groupId of 0 starts a new group and a positive id joins that group. The price is
		// always requested with the promotion flag true.
		if (groupId > 0) {
			EventReporter.reportEvent(this, "Flow_Mini_Class", "有效邀请下的参团点击");
		}
		CurriculumApi.showGroupBuyDialog(this, groupId, course.getCourseId(), buyPanel.getCoursePrice(true), null, buyPanel.getSelectedCourse(), course.getExtPrices().indexOf(buyPanel.getSelectedCourse()), 0, new HttpTask.HttpTaskCallback() {
			@Override
			public void onTaskFinish(HttpTask task) {
				if (task.result.success) {
					if (groupId > 0) {
						EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "有效邀请下的参团成功");
					}
					groupBuyId = 0;
					// groupBuyId is cleared first, so the following refreshBuyStatus takes the
					// own-group branch instead of fetching the invitation again. A left count of
					// zero marks the group as complete, and isPurchased then treats it as bought.
					groupBuyInfo = new GroupBuyInfo().fromJson(task.result.data.optJSONObject("ent").optJSONObject("info"));
					if (groupBuyInfo.getGroupLeftCount() == 0) {
						joinedGroupBuy = true;
					}
					refreshBuyStatus();
					// Opens sharing with 1010, whose return leads on to the schedule table.
					CourseGroupBuyShareActivity.start(OfficialClassDetailActivity.this, course, groupBuyInfo, 1010);
				} else {
					ToastUtil.showLongToast(task.result.getErrorMessage());
				}
			}
		}, new CurriculumApi.BuyCallback() {
			@Override
			public void onCancel() {

			}

			@Override
			public void onPriceChange(double price) {
				// Recharge returns with 1009. On RESULT_OK, createGroupBuy is retried with the
				// current groupBuyInfo's group id.
				RechargeActivity.start(OfficialClassDetailActivity.this, price, 1009);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The request runs only when course is non-null after the base onCreate returns. Success
		// refreshes both the bottom bar and the header buttons. Result code 2 clears the nav bar's
		// right image and shows the server message in the prompt view, and any other failure only
		// shows a toast.
		if (course != null) {
			LoadingDialog.show(this, true);
			CurriculumApi.getCurriculumDetail(this, 0, channel, course.getCourseId(), 0, new HttpTask.HttpTaskCallback() {
				@Override
				public void onTaskFinish(HttpTask task) {
					LoadingDialog.dismiss(OfficialClassDetailActivity.this);
					if (task.result.success) {
						Course temp = applyCourseDetail(course, task.result.data);
						// The flag is true on the initial load, whereas the purchase callback
						// passes false.
						buyPanel.setCourseDetail(temp, true);
						refreshBuyStatus();
						updateBuyButtons();
					} else if (task.result.code == 2) {
						getMNavBar().setRightImageResource(0);
						promptView.setVisibility(View.VISIBLE);
						promptView.setText(task.result.getErrorMessage());
					} else {
						ToastUtil.showToast(task.result.getErrorMessage());
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!BaseApplication.isServicerApp()) {
			OnlineServiceRequest.getInstance().removeObserver(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key triggers the same action as the nav bar's right button and is still passed
		// on to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			onNavBarRightViewClick();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNavBarRightViewClick() {
		// The servicer app shares directly. Otherwise an action sheet offers share and collect,
		// with the collect label chosen from the purchased flag. The tapped item is matched by
		// comparing its text.
		EventReporter.reportEvent(this, "Flow_Mini_Class", "右上角按钮点击");

		if (BaseApplication.isServicerApp()) {
			shareCourse();
		} else {
			final String shareText = getString(AppResources.StringRes.my_course_share_course);
			final String collectText;
			if (course.isPurchased()) {
				collectText = getString(AppResources.StringRes.cancel_collect);
			} else {
				collectText = getString(AppResources.StringRes.course_collect);
			}
			ArrayList<String> actionItems = new ArrayList<>();
			actionItems.add(shareText);
			actionItems.add(collectText);

			XCActionSheet.show(this, actionItems, new XCActionSheet.ItemListener() {
				@Override
				public void onItemSelected(String item) {
					if (item.equals(shareText)) {
						EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "分享按钮点击");
						shareCourse();
					} else if (item.equals(collectText)) {
						// The target state is the inverse of the current flag, and the flag is
						// written only after the request succeeds.
						final boolean toCollect = !course.isPurchased();
						if (toCollect) {
							EventReporter.reportEvent(OfficialClassDetailActivity.this, "Flow_Mini_Class", "点击收藏");
						}
						CurriculumApi.collectCurriculum(OfficialClassDetailActivity.this, course.getCourseId(), toCollect, sSourceId, channel, new HttpTask.HttpTaskCallback() {
							@Override
							public void onTaskFinish(HttpTask task) {
								if (task.result.success) {
									course.setPurchased(toCollect);
									ToastUtil.showLongToast(AppResources.StringRes.course_collect_success);
								} else {
									ToastUtil.showLongToast(task.result.getErrorMessage());
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	protected void registerListeners() {
		servicerView.setOnClickListener(this);
		buyStatusView.setOnClickListener(this);
		scheduleView.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		directBuyView.setOnClickListener(this);
		startGroupBuyView.setOnClickListener(this);

		buyPanel.setSelectListener(new OfficialClassHeader.CourseSelectListener() {
			@Override
			public void onCourseSelected(Product product) {
				// Choosing a package reprices the bar only when nothing is purchased and there is
				// no own group; otherwise the current bar stays as it is.
				if (!isPurchased() && (groupBuyInfo == null || groupBuyInfo.getGroupId() == 0)) {
					updateDirectBuyPrice();
				}
			}
		});
	}
}
