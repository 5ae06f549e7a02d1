/*
 * Builds a list header that shows up to two topic banners side by side under a title that opens
 * the full topic list. The constructor inflates the layout, finds the views, sizes the banner row
 * from the screen width, then starts a two-item TopicListRequest. That request reports back
 * through onResult, which loads the banners and their clicks. A failed or empty result collapses
 * the container and removes the header from the ListView. reloadTopics reruns the same request
 * with the listener already attached.
 */
package cn.obvalia.talk.ui.podcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.model.topic.TopicListRequest;
import cn.obvalia.talk.ui.topic.TopicDetailActivity;
import cn.obvalia.talk.ui.topic.TopicListActivity;

public class MomentsRecommendHeader implements View.OnClickListener, PagingLoader.OnResultListener {

    private TopicListRequest topicList;

    private Context context;

    private ListView listView;

    private View headerView;

    private View container;

    private View advertiseView;

    private ViewGroup topicTitleView;

    private ImageView rightAdvertiseImage;

    private ImageView leftAdvertiseImage;

    public MomentsRecommendHeader(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;

        headerView = LayoutInflater.from(context).inflate(
                AppResources.LayoutResources.view_header_moments_recommend, null);
        // Stores this object as the view's tag, so code holding only the header view can get back
        // to it.
        headerView.setTag(this);

        initViews();
        setupAdvertiseLayout();
        loadTopics();
    }

    private void initViews() {
        topicTitleView = headerView.findViewById(AppResources.IdResources.vgTopicTitle);
        rightAdvertiseImage = headerView.findViewById(AppResources.IdResources.imvRightAdvertise);
        leftAdvertiseImage = headerView.findViewById(AppResources.IdResources.imvLeftAdvertise);
        container = headerView.findViewById(AppResources.IdResources.llContainer);
        advertiseView = headerView.findViewById(AppResources.IdResources.vgAdvertise);
    }

    private void setupAdvertiseLayout() {
        topicTitleView.setOnClickListener(this);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) advertiseView.getLayoutParams();
        // two banners side by side, each with a 335:170 aspect ratio
        lp.height = (int) (170.0 * ((DisplayUtils.getScreenWidth(context) -
                DisplayUtils.dpToPx(40, context)) / 2) / 335.0);
        advertiseView.setLayoutParams(lp);
    }

    private void loadTopics() {
        topicList = new TopicListRequest();
        topicList.addResultListener(this);
        // Two items, one per banner slot.
        topicList.setLimit(2);
        topicList.refresh();
    }

    /**
     * The container is collapsed even when no ListView was given, so the header takes no space
     * either way.
     */
    private void hideHeader() {
        container.setVisibility(View.GONE);
        if (listView != null) {
            listView.removeHeaderView(headerView);
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    @Override
    public void onResult(boolean success, boolean refresh, String errorMessage) {
        if (success) {
            // A topic with no image2 leaves that banner as it was, with no listener attached.
            if (topicList.getCount() > 0) {
                int dp5 = DisplayUtils.dpToPx(5, context);
                final MediaInfo leftImage = topicList.getItem(0).getImage2();
                if (leftImage != null) {
                    ServiceLocator.getPushService().displayRounded(leftImage.getTinyUrl(),
                            leftAdvertiseImage, dp5);
                    leftAdvertiseImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TopicDetailActivity.Companion.start(context,
                                    topicList.getItem(0).getTopicId());
                        }
                    });
                }
                // With a single topic, the right banner shows no image and takes no clicks.
                if (topicList.getCount() == 1) {
                    rightAdvertiseImage.setImageDrawable(null);
                    rightAdvertiseImage.setOnClickListener(null);
                    return;
                }
                // Reached only when there are at least two items; the right banner opens the
                // second topic.
                final MediaInfo rightImage = topicList.getItem(1).getImage2();
                if (rightImage != null) {
                    ServiceLocator.getPushService().displayRounded(rightImage.getTinyUrl(),
                            rightAdvertiseImage, dp5);
                    rightAdvertiseImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TopicDetailActivity.Companion.start(context, topicList.getItem(1).getTopicId());
                        }
                    });
                }
            } else {
                hideHeader();
            }
        } else {
            hideHeader();
        }
    }

    /**
     * The result comes back to onResult again; a header already removed after an earlier failure
     * is not added back by that method.
     */
    public void reloadTopics() {
        topicList.refresh();
    }

    @Override
    public void onClick(View view) {
        // The title is the only view registered with this listener, so other ids do nothing.
        int resid = view.getId();

        if (AppResources.IdResources.vgTopicTitle == resid) {
            //查看所有话题
            TopicListActivity.Companion.start(context);
        }
    }
}
