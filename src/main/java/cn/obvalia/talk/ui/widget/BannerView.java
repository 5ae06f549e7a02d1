/*
 * A banner strip over an InfiniteLoopViewPager that turns pages by itself, with a row of dots
 * marking the current page. setBanners copies the list, rebuilds the dots and installs a fresh
 * adapter. The page-change listener moves the highlighted dot. A tap on a page runs openBanner,
 * which tries the banner's share action first, falls back to its url, and then notifies the
 * listener.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.net.ShareAction;
import cn.obvalia.talk.net.ShareBanner;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;

/**
 * Banner strip: the banners' pictures turn by themselves, round and round, with a dot per banner
 * marking the one shown. Tapping a banner opens its action, or else its url in the web view, and
 * then tells the click listener.
 */
public class BannerView extends FrameLayout {

    public interface BannerItemClickListener {
        void onItemClick(ShareBanner item);
    }

    /**
     * In milliseconds, so each banner stays for 5 seconds.
     */
    private static final int kAutoPlayInterval = 5000;

    private InfiniteLoopViewPager pager;
    private LinearLayout dotsContainer;
    private final ArrayList<ShareBanner> banners = new ArrayList<>();
    private BannerItemClickListener itemClickListener;
    private int cornerRadius;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutResources.view_banner, this);
        pager = findViewById(IdResources.vpBanner);
        dotsContainer = findViewById(IdResources.vgDots);
        pager.setIntervalMillSeconds(kAutoPlayInterval);
        pager.setAutoPlay(true);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted dot in step with the page the pager reports.
                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view is attached it has no layout params, so new ones are made.
        if (null == params) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    /**
     * Rounds the strip's corners by clipping it to a rounded outline.
     */
    public void setBannerCornerRadiusPixels(int radius) {
        cornerRadius = radius;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is computed from the current size each time, so it follows later
                // resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        // A radius of zero or less turns clipping off.
        setClipToOutline(radius > 0);
    }

    public void setBanners(ArrayList<ShareBanner> banners) {
        // The banners are copied into this view's own list, and a null argument leaves it empty.
        this.banners.clear();
        if (null != banners) {
            this.banners.addAll(banners);
        }

        // A single banner needs no dots.
        dotsContainer.removeAllViews();
        int size = DisplayUtils.dpToPx(6, getContext());
        // The loop runs only when there are two or more banners. For example, 3 banners give 3
        // dots, each 6 dp wide with 3 dp margins on both sides.
        for (int i = 0; this.banners.size() > 1 && i < this.banners.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            dotsContainer.addView(dot, params);
        }

        // A new adapter each time makes the pager rebuild its pages from the new list.
        pager.setAdapter(new BannerAdapter());
        // The first dot is highlighted because the pager shows the first banner after a new
        // adapter.
        selectDot(0);
    }

    private void selectDot(int position) {
        for (int i = 0; i < dotsContainer.getChildCount(); i++) {
            // A fresh oval is built for every dot on each call; the selected one is white, the
            // rest half-transparent white.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(getResources().getColor(i == position ? ColorResources.white : ColorResources.white_50));
            dotsContainer.getChildAt(i).setBackgroundDrawable(dot);
        }
    }

    public void setBannerViewItemClick(BannerItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private void openBanner(ShareBanner banner) {
        ShareAction action = banner.getAction();
        // The url is opened only when there is no action, or openShare returns false, and the url
        // is not empty.
        if ((null == action || !ShareAction.openShare(getContext(), action))
                && !TextUtils.isEmpty(banner.getUrl())) {
            WebViewActivity.open(getContext(), banner.getText(), banner.getUrl(), banner);
        }
        // The listener is told about every tap, whether or not anything was opened.
        if (null != itemClickListener) {
            itemClickListener.onItemClick(banner);
        }
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Final so the click listener below opens the banner of this page.
            final ShareBanner banner = banners.get(position);
            PictureView pictureView = new PictureView(getContext());
            pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pictureView.setData(banner.buildUri());
            pictureView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBanner(banner);
                }
            });
            container.addView(pictureView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return pictureView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its PictureView itself.
            return view == object;
        }
    }
}
