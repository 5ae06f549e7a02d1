/*
 * Builds the junior home page header: a rounded banner, two advertise images and a level-test
 * entry. Banners come from a request and from a cache file in the account's data directory. Each
 * successful result is written to that file, and the constructor shows the cached copy when the
 * file can be read. Advertise results fill the left and right images and then call the
 * AdvertiseListener. Click handlers cast the context to Activity, so it must be one.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.net.ShareRoute;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.AdvertApi;
import cn.obvalia.talk.ui.utils.api.SpecialOfferApi;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.BannerView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 少儿端主页的Header
 */
public class JuniorHomeHeader {

	private Context context;

	private View headerView;
	private BannerView banner;
	private ImageView leftAdvertise;
	private ImageView rightAdvertise;

	/**
	 * Called after each non-empty advertise list has been placed.
	 */
	interface AdvertiseListener {
		void onAdvertiseReady();
	}

	private AdvertiseListener listener;

	public JuniorHomeHeader(Context context, AbsListView parent) {
		this.context = context;
		// Inflated against the list parent with attachToRoot false, so the parent's layout params
		// apply; the owner adds the view as a header itself.
		headerView =
				LayoutInflater.from(this.context).inflate(R.layout.view_junior_server_list_fragment_header_new,
						parent, false);
		headerView.setTag(this);
		initViews();
		bindTestEntry();
		loadBanners();
		loadAdvertises();
		// Shows the banners saved by an earlier successful request if the cache can be read. Any
		// later onBannersLoaded overwrites the cache and shows the new list.
		loadCachedBanners();
	}

	/**
	 * An empty list hides the banner; a tap only reports an event in this listener.
	 */
	private void showBanners(ArrayList<ShareBanner> banners) {
		if (banners.isEmpty()) {
			banner.setVisibility(View.GONE);
		} else {
			banner.setVisibility(View.VISIBLE);
			banner.setBanners(banners);
			banner.setBannerViewItemClick(new BannerView.BannerItemClickListener() {
				@Override
				public void onItemClick(ShareBanner item) {
					EventReporter.reportEvent(context, "Home_Kid_Page", "点击Banner");
				}
			});
		}
	}

	/**
	 * A null list deletes the cache. Otherwise each banner's JSON is written in GBK, the same
	 * encoding loadCachedBanners reads with.
	 */
	private void saveBanners(ArrayList<ShareBanner> banners) {
		if (banners == null) {
			new File(getBannerCachePath()).delete();
		} else {
			JSONArray jsData = new JSONArray();
			for (ShareBanner s : banners) {
				jsData.put(s.toJson());
			}
			FileUtils.writeJsonArray(jsData, new File(getBannerCachePath()), "GBK");
		}
	}

	private void initViews() {
		banner = headerView.findViewById(R.id.bvJunior);
		leftAdvertise = headerView.findViewById(R.id.imvLeftAdvertise);
		rightAdvertise = headerView.findViewById(R.id.imvRightAdvertise);

		// The banner spans the screen minus 30dp and keeps a 750:310 ratio. With 1dp = 3 px on a
		// 1080 px screen, the width is 990 and the height is 990 × 310 / 750 = 409.2, truncated to
		// 409.
		int width = DisplayUtils.getScreenWidth(context) -
				DisplayUtils.dpToPx(30, context);
		int height = (int) (width * 310.f / 750);
		banner.setSize(width, height);
		banner.setBannerCornerRadiusPixels(DisplayUtils.dpToPx(5, context));

		// The two advertise images share the screen minus 45dp, each with a 330:150 ratio. On the
		// same screen each is (1080 − 135) / 2 = 472 px wide and 472 × 150 / 330 = 214 px high.
		// The casts require both images to sit in a LinearLayout.
		int advertiseWidth = (DisplayUtils.getScreenWidth(context) -
				DisplayUtils.dpToPx(45, context)) / 2;
		int advertiseHeight = (int) (advertiseWidth * 150.f / 330);
		LinearLayout.LayoutParams linearLayoutParams
				= (LinearLayout.LayoutParams) leftAdvertise.getLayoutParams();
		linearLayoutParams.width = advertiseWidth;
		linearLayoutParams.height = advertiseHeight;

		linearLayoutParams = (LinearLayout.LayoutParams) rightAdvertise.getLayoutParams();
		linearLayoutParams.width = advertiseWidth;
		linearLayoutParams.height = advertiseHeight;
	}

	private void bindTestEntry() {
		headerView.findViewById(R.id.vgTest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventReporter.reportEvent(context, "Home_Kid_Page", "英语水平测试点击");
				WebViewActivity.open(context, String.format(WebUrlType.kLevelTest.getUrl(), "1", "h",
								ServiceLocator.getHttpClient().getUserId(), 0));
			}
		});
	}

	private void loadBanners() {
		SpecialOfferApi.getDefaultBannerActivities(new SpecialOfferApi.BannerCallback() {
			// A failure hides the banner but leaves the cache file as it is.
			@Override
			public void onFailed(String error) {
				banner.setVisibility(View.GONE);
			}

			@Override
			public void onBannersLoaded(ArrayList<ShareBanner> banners) {
				// The cache is written before showing, so the next header built reads this list.
				saveBanners(banners);
				showBanners(banners);
			}
		});
	}

	private void loadAdvertises() {
		AdvertApi.getAdvertList(new AdvertApi.AdvertListCallback() {
			@Override
			public void onError(String error) {
				headerView.findViewById(R.id.vgAdvertise).setVisibility(View.GONE);
			}

			@Override
			public void onList(final ArrayList<ShareRoute> list) {
				// Fills the left image from item 0 and the right from item 1, with 5dp corners;
				// items past the second are ignored. A one-item list sets only the left image,
				// notifies the listener and returns, leaving the right image's earlier picture and
				// click handler in place.
				if (list == null || list.size() <= 0) {
					headerView.findViewById(R.id.vgAdvertise).setVisibility(View.GONE);
				} else {
					int roundCornerPixels = DisplayUtils.dpToPx(5, context);
					headerView.findViewById(R.id.vgAdvertise).setVisibility(View.VISIBLE);
					ServiceLocator.getPushService().displayRounded(list.get(0).getUrl(), leftAdvertise,
							roundCornerPixels);
					leftAdvertise.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventReporter.reportEvent(context, "Home_Kid_Page", "运营位1点击");
							Router.getInstance().open((Activity) context, list.get(0).getRoute());
						}
					});
					if (list.size() == 1) {
						if (listener != null) {
							listener.onAdvertiseReady();
						}
						return;
					}
					ServiceLocator.getPushService().displayRounded(list.get(1).getUrl(), rightAdvertise,
							roundCornerPixels);
					rightAdvertise.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventReporter.reportEvent(context, "Home_Kid_Page", "运营位2点击");
							Router.getInstance().open((Activity) context, list.get(1).getRoute());
						}
					});
					if (listener != null) {
						listener.onAdvertiseReady();
					}
				}
			}
		});
	}

	private void loadCachedBanners() {
		JSONArray js = FileUtils.readJsonArray(new File(getBannerCachePath()), "GBK");
		if (js != null) {
			ArrayList<ShareBanner> banners = new ArrayList<>();
			for (int i = 0; i < js.length(); i++) {
				banners.add(new ShareBanner().fromJson(js.optJSONObject(i)));
			}
			showBanners(banners);

		}
	}

	/**
	 * Plain string concatenation, so the data directory string must end with a separator for the
	 * file to sit inside it.
	 */
	private String getBannerCachePath() {
		return ServiceLocator.getAccountStore().getDataDir() + "junior_banner.dat";
	}

	/**
	 * Requests banners and advertises again; the cache file is only read in the constructor.
	 */
	public void refresh() {
		loadBanners();
		loadAdvertises();
	}

	public void setListener(AdvertiseListener listener) {
		this.listener = listener;
	}

	public View getHeaderView() {
		return headerView;
	}
}
