/*
 * Builds the customer home page header and fills it from several sources. The task service's home
 * jump JSON drives a special-lesson text button. Separate requests fill the horizontal category
 * list, the banner and up to three advertise images, and each request's callback shows or hides
 * its own section. When the advertise row or the course view changes, the owner is told through
 * HeaderUpdateListener. The header stays registered with the task service as a config listener
 * until release removes it.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.device.OnlineConfig;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.net.ShareRoute;
import cn.obvalia.talk.ui.course.category.CategoryHorizontalAdapter;
import cn.obvalia.talk.ui.my.SettingActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AdvertApi;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.api.SpecialOfferApi;
import cn.obvalia.talk.ui.widget.BannerView;
import cn.obvalia.talk.ui.widget.HeaderCourseView2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户首页Header
 */
public class CustomerHomeHeader
		implements View.OnClickListener, OnlineConfig.ConfigListener {

	/**
	 * Used for inflating, strings, event reports and navigation. It is cast to Activity for
	 * routing, dialogs and the filter screen, so callers must pass an Activity.
	 */
	private Context context;

	private View headerView;

	private TextView filterView;
	private TextView rangeView;
	private TextView specLessonView;
	private HeaderCourseView2 courseView;
	private RecyclerView categoryList;
	private BannerView banner;
	private View advertiseDivider;
	private View advertiseContainer;
	private ImageView leftAdvertise;
	private ImageView middleAdvertise;
	private ImageView rightAdvertise;

	/**
	 * Null hides the special-lesson button. Otherwise its title field is the button text and its
	 * action object is opened on click; onConfigChanged replaces it.
	 */
	private JSONObject specLessonJson = null;

	/**
	 * Optional; every use checks for null, so updates that happen before setListener are dropped.
	 */
	private HeaderUpdateListener listener;

	public CustomerHomeHeader(Context context) {
		this.context = context;
		// Inflated without a parent, so the owner decides where it goes; the tag lets code holding
		// only the view get back to this object.
		headerView =
				LayoutInflater.from(this.context).inflate(R.layout.view_header_customer_home_page, null);
		headerView.setTag(this);
		// Must run before initViews, which reads specLessonJson to set the button text or hide the
		// button.
		loadSpecLesson();
		initViews();
		// Runs after initViews because it attaches listeners to the views found there.
		bindListeners();
		loadCategories();
		loadBanners();
		loadAdvertises();
		// The advertise row starts hidden; only a non-empty list in loadAdvertises makes it
		// visible.
		advertiseDivider.setVisibility(View.GONE);
		advertiseContainer.setVisibility(View.GONE);
	}

	private void initViews() {
		advertiseDivider = headerView.findViewById(R.id.vgAdvertiseDivider);
		advertiseContainer = headerView.findViewById(R.id.vgAdvertise);

		rightAdvertise = headerView.findViewById(R.id.imvRightAdvertise);
		middleAdvertise = headerView.findViewById(R.id.imvMiddleAdvertise);
		leftAdvertise = headerView.findViewById(R.id.imvLeftAdvertise);

		filterView = headerView.findViewById(R.id.tvFilter);
		rangeView = headerView.findViewById(R.id.tvRange);
		specLessonView = headerView.findViewById(R.id.tvSpecLesson);
		banner = headerView.findViewById(R.id.bvJunior);
		categoryList = headerView.findViewById(R.id.gvLessonCategory);
		courseView = headerView.findViewById(R.id.vgLessonAndSchedule);

		if (specLessonJson != null) {
			specLessonView.setText(specLessonJson.optString("title"));
		} else {
			specLessonView.setVisibility(View.GONE);
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		categoryList.setLayoutManager(layoutManager);
		int screenWidth = DisplayUtils.getScreenWidth(context);
		// The banner spans the full screen width and keeps a 750:310 ratio. For example, a 1080 px
		// screen gives 310 × 1080 / 750 = 446.4, truncated to 446 px.
		int height = (int) (310.f * screenWidth / 750);
		banner.setSize(screenWidth, height);
	}

	private void loadSpecLesson() {
		specLessonJson = ServiceLocator.getTaskService().getHomeJump();
	}

	private void bindListeners() {
		// Registers this header for onConfigChanged; release removes it again.
		ServiceLocator.getTaskService().addListener(this);
		specLessonView.setOnClickListener(this);
		filterView.setOnClickListener(this);

		// The header's height follows the course view's visibility, so the owner is notified
		// whenever it changes.
		courseView.setOnVisibilityChanged(new HeaderCourseView2.VisibilityChangeListener() {
			@Override
			public void onVisibilityChanged() {
				if (null != listener) {
					listener.onHeaderUpdated();
				}
			}
		});
	}

	private void loadBanners() {
		// A failure or an empty list hides the banner. Otherwise the banners are shown, and a tap
		// only reports an event in this listener.
		SpecialOfferApi.getBannerActivities(0, 0, new SpecialOfferApi.BannerCallback() {
			@Override
			public void onFailed(String error) {
				banner.setVisibility(View.GONE);
			}

			@Override
			public void onBannersLoaded(ArrayList<ShareBanner> banners) {
				if (banners.isEmpty()) {
					banner.setVisibility(View.GONE);
				} else {
					banner.setVisibility(View.VISIBLE);
					banner.setBanners(banners);
					banner.setBannerViewItemClick(new BannerView.BannerItemClickListener() {
						@Override
						public void onItemClick(ShareBanner item) {
							EventReporter.reportEvent(context, "teacher_tab", "点击 BANNER");
						}
					});
				}

			}
		});
	}

	private void loadAdvertises() {
		AdvertApi.getAdvertList(new AdvertApi.AdvertListCallback() {
			@Override
			public void onError(String error) {
				advertiseContainer.setVisibility(View.GONE);
				advertiseDivider.setVisibility(View.GONE);
			}

			@Override
			public void onList(final ArrayList<ShareRoute> list) {
				// Fills the left, middle and right slots from items 0, 1 and 2, stopping at the
				// end of the list; items past the third are ignored. For example, a two-item list
				// fills left and middle, leaves right untouched, notifies the listener once and
				// returns.
				if (list == null || list.size() <= 0) {
					advertiseContainer.setVisibility(View.GONE);
					advertiseDivider.setVisibility(View.GONE);
				} else {
					advertiseContainer.setVisibility(View.VISIBLE);
					advertiseDivider.setVisibility(View.VISIBLE);
					ServiceLocator.getPushService().display(list.get(0).getUrl(), leftAdvertise);
					leftAdvertise.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventReporter.reportEvent(context, "teacher_tab", "运营位1点击");
							// When Router.open returns false for this route, the update dialog is
							// shown instead.
							if (!Router.getInstance().open((Activity) context, list.get(0).getRoute())) {
								showUpdateDialog();
							}
						}
					});
					if (list.size() == 1) {
						if (listener != null) {
							listener.onHeaderUpdated();
						}
						return;
					}
					ServiceLocator.getPushService().display(list.get(1).getUrl(), middleAdvertise);
					middleAdvertise.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventReporter.reportEvent(context, "teacher_tab", "运营位2点击");
							if (!Router.getInstance().open((Activity) context, list.get(1).getRoute())) {
								showUpdateDialog();
							}
						}
					});
					if (list.size() == 2) {
						if (listener != null) {
							listener.onHeaderUpdated();
						}
						return;
					}
					ServiceLocator.getPushService().display(list.get(2).getUrl(), rightAdvertise);
					rightAdvertise.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventReporter.reportEvent(context, "teacher_tab", "运营位3点击");
							if (!Router.getInstance().open((Activity) context, list.get(2).getRoute())) {
								showUpdateDialog();
							}
						}
					});
					if (listener != null) {
						listener.onHeaderUpdated();
					}
				}
			}
		});
	}

	/**
	 * Shows the app_version_not_support message; confirming opens SettingActivity and cancelling
	 * does nothing.
	 */
	private void showUpdateDialog() {
		SDAlertDlg.show(context.getString(R.string.app_version_not_support), (Activity) context,
				new SDAlertDlg.ResultListener() {
					@Override
					public void onResult(boolean confirm) {
						if (confirm) {
							SettingActivity.start(context);
						}
					}
				}).setConfirmText(context.getString(R.string.app_version_update))
				.setCancelText(context.getString(R.string.cancel))
				.setConfirmColor(R.color.main_green);
	}

	/**
	 * Only a successful result whose ent object holds a cate array changes the list. Each entry is
	 * parsed and passed through CourseCategoryManager.saveCategory, and the returned category is
	 * shown. An empty array hides the list, while a failure or a missing key leaves the list as it
	 * was.
	 */
	private void loadCategories() {
		CurriculumApi.getGroupSpec(context, new HttpTask.Listener() {
			@Override
			public void onTaskFinish(HttpTask task) {
				if (task.result.success) {
					JSONObject data = task.result.json;
					if (data.has("ent")) {
						JSONArray cateArray = data.optJSONObject("ent").optJSONArray("cate");
						if (cateArray != null) {
							ArrayList<CourseCategory> list = new ArrayList<>();
							for (int i=0; i<cateArray.length(); i++) {
								list.add(CourseCategoryManager.getInstance().saveCategory(
										new CourseCategory().parse(cateArray.optJSONObject(i))));
							}

							if (list.size() > 0) {
								categoryList.setVisibility(View.VISIBLE);
								categoryList.setAdapter(new CategoryHorizontalAdapter(context, list));
							} else {
								categoryList.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		});
	}

	public View getHeaderView() {
		return headerView;
	}

	/**
	 * Implemented by the owner to react when the header's content, and so its height, may have
	 * changed.
	 */
	interface HeaderUpdateListener {
		void onHeaderUpdated();
	}

	public void setListener(HeaderUpdateListener listener) {
		this.listener = listener;
	}

	public TextView getFilterView() {
		return filterView;
	}

	public TextView getRangeView() {
		return rangeView;
	}

	@Override
	public void onConfigChanged() {
		specLessonJson = ServiceLocator.getTaskService().getHomeJump();
		if (specLessonJson != null) {
			specLessonView.setText(specLessonJson.optString("title"));
			specLessonView.setVisibility(View.VISIBLE);
		} else {
			specLessonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads only the course view and the categories; the banner and advertises are not requested
	 * again.
	 */
	public void refresh() {
		if (courseView != null) {
			courseView.refresh();
		}
		loadCategories();
	}

	/**
	 * Call when the header is discarded, so the task service stops calling onConfigChanged and the
	 * course view is released.
	 */
	public void release() {
		ServiceLocator.getTaskService().removeListener(this);
		if (courseView != null) {
			courseView.release();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.tvFilter == id) {
			ServicerFilterActivity.start((Activity) context, 1000);
		} else if (R.id.tvSpecLesson == id) {
			// Clicks are ignored while no home jump is loaded. Otherwise the click is reported,
			// and the share action built from the JSON's action object is opened unless fromJson
			// returns null.
			if (specLessonJson != null) {
				EventReporter.reportEvent(context, "teacher_tab", "一对一课程右边自定义按钮点击");
				ShareAction specLessonAction = new ShareAction().fromJson(specLessonJson.optJSONObject("action"));
				if (specLessonAction != null) {
					ShareAction.openShare(context, specLessonAction);
				}
			}
		}
	}
}
