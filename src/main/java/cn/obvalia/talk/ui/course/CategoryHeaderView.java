/*
 * Builds the header placed above the category lesson list: a sort-order label and a banner strip
 * that starts hidden. The owner takes the label from getRangeText and the root view from
 * getHeaderView, sets the category and sub-category, and then calls refresh to fetch banners for
 * those two ids. The strip is shown only when the fetch returns at least one banner, and it is
 * hidden on failure or on an empty list. A banner click reports a list-page event.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.SpecialOfferApi;
import cn.obvalia.talk.ui.widget.BannerView;

import java.util.ArrayList;

public class CategoryHeaderView {
    public CategoryHeaderView(Context context) {
        this.context = context;
        // The view is inflated with a null parent, so no parent applies layout params to its root.
        // The header object is stored as that root's tag.
        headerView = LayoutInflater.from(context).inflate(
                R.layout.view_header_category_detail, null);
        headerView.setTag(this);
        initViews();
    }

    private void initViews() {
        rangeText = headerView.findViewById(R.id.tvRange);

        bannerView = headerView.findViewById(R.id.bvJunior);
        // The strip stays hidden until loadBanners gets a non-empty list.
        bannerView.setVisibility(View.GONE);

        bannerView.setBannerViewItemClick(new BannerView.BannerItemClickListener() {
            @Override
            public void onItemClick(ShareBanner banner) {
                EventReporter.reportEvent(context, "LessonListPage", "BANNER点击");
            }
        });
    }


    /**
     * A missing category or sub-category is sent as 0L. For example, calling refresh before
     * setCategory sends 0 as the category id.
     */
    private void loadBanners() {
        SpecialOfferApi.getBannerActivities(
                null == category ? 0L : category.getCategoryId(),
                null == subCategory ? 0L : subCategory.getSectionId(),
                new SpecialOfferApi.BannerCallback() {
                    @Override
                    public void onFailed(String msg) {
                        bannerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onBannersLoaded(ArrayList<ShareBanner> banners) {
                        if (banners.isEmpty()) {
                            bannerView.setVisibility(View.GONE);
                        } else {
                            bannerView.setVisibility(View.VISIBLE);
                            bannerView.setBanners(banners);
                            // On every non-empty load this replaces the click listener set in
                            // initViews with one that reports the same event.
                            bannerView.setBannerViewItemClick(
                                    new BannerView.BannerItemClickListener() {
                                        @Override
                                        public void onItemClick(ShareBanner banner) {
                                            EventReporter.reportEvent(context, "LessonListPage", "BANNER点击");
                                        }
                                    });
                        }
                    }
                });
    }

    public TextView getRangeText() {
        return rangeText;
    }

    public void setCategory(CourseCategory category) {
        this.category = category;
    }

    public void setSubCategory(CourseSection subCategory) {
        this.subCategory = subCategory;
    }

    /**
     * Each call starts a new banner fetch. The fragment calls it after every successful first-page
     * load.
     */
    public void refresh() {
        loadBanners();
    }

    public View getHeaderView() {
        return headerView;
    }

    private TextView rangeText;
    private BannerView bannerView;
    private Context context;
    private View headerView;
    private CourseCategory category;
    private CourseSection subCategory;
}
