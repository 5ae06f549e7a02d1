/*
 * Builds a list header that shows up to two of a teacher's hot live-cast rooms, a title with the
 * teacher's live-cast count, and a "more" link. The constructor inflates the layout, then runs
 * initData, initViews and bindListeners in that order, because initViews attaches the adapter that
 * initData creates and bindListeners needs both the loader and the views. setProfile passes the
 * profile's live-cast count to applyRecommendCount, which either refreshes the loader or hides the
 * title. A successful load result shows the title and copies the first loaded rooms into the grid
 * adapter.
 */
package cn.obvalia.talk.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.broadcast.RoomInfoList;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.directbroadcasting.RecommendedBroadcastAdapter;
import cn.obvalia.talk.ui.directbroadcasting.TeacherDirectBroadcastingActivity;

import java.util.ArrayList;

public class LiveCastHeader {
    private Context context;
    private View headerView;
    private View titleContainer;
    private GridView liveCastGrid;
    private TextView liveCastHint;
    private TextView liveMoreButton;

    /**
     * Last count given to applyRecommendCount; it appears in the title text but does not limit how
     * many rooms the grid shows.
     */
    private int recommendCount = 0;

    private TeacherInfo profile;
    private RoomInfoList liveCastApi;
    private RecommendedBroadcastAdapter liveCastAdapter;

    public LiveCastHeader(Context context, TeacherInfo profile) {
        this.context = context;
        headerView = LayoutInflater.from(context).inflate(
                LayoutResources.view_header_servicer_profile_course, null);
        // Stores this object as the view's tag, so code holding only the view can get back to it
        // through getTag().
        headerView.setTag(this);

        this.profile = profile;
        initData();
        initViews();
        bindListeners();
    }

    /**
     * A count above zero reloads the rooms, and the result listener from bindListeners then
     * decides visibility; zero or a negative count hides the title container and leaves the grid
     * items unchanged.
     */
    private void applyRecommendCount(int count) {
        recommendCount = count;
        if (recommendCount > 0) {
            liveCastApi.refresh();
        } else {
            titleContainer.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // The loader is scoped to this teacher through setOwner, so profile must be non-null when
        // the constructor runs.
        liveCastApi = new RoomInfoList("/ugc/livecast/get/hot/list");
        liveCastApi.setOwner(profile.getId());
        // The adapter starts with null as its items argument; refreshRecommendList supplies the
        // rows after each successful load.
        liveCastAdapter = new RecommendedBroadcastAdapter(context, null);
    }

    private void initViews() {
        titleContainer = headerView.findViewById(IdResources.vgLiveCastTitle);
        liveCastGrid = headerView.findViewById(IdResources.gvLiveCast);
        liveCastHint = headerView.findViewById(IdResources.tvLiveCastTitle);
        liveMoreButton = headerView.findViewById(IdResources.tvLiveMore);
        liveCastGrid.setAdapter(liveCastAdapter);
    }

    private void bindListeners() {
        liveMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The profile is read when the link is clicked, so a later setProfile changes
                // which teacher's full list opens.
                TeacherDirectBroadcastingActivity.start(context, profile.getId(), true);
            }
        });
        liveCastApi.addResultListener(new PagingLoader.OnResultListener() {
            @Override
            public void onResult(boolean success, boolean hasMoreItem, String msg) {
                if (success) {
                    titleContainer.setVisibility(View.VISIBLE);
                    refreshRecommendList();
                } else {
                    // On failure the title is hidden, but the grid keeps any rooms it already
                    // showed.
                    titleContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshRecommendList() {
        // Caps the grid at two rooms: five loaded rooms give 2, one gives 1, and none leaves the
        // grid empty.
        int size = Math.min(liveCastApi.getCount(), 2);
        ArrayList items = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            items.add(liveCastApi.getItem(i));
        }
        liveCastAdapter.setItems(items);

        // The title uses recommendCount from the profile, so it can read 7 while the grid shows
        // only 2 rooms.
        liveCastHint.setText(context.getString(StringRes.direct_broadcasting_recommend_list, recommendCount));
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setProfile(TeacherInfo profile) {
        // A null profile is ignored, which leaves both the previous profile and the current
        // display in place.
        if (null != profile) {
            this.profile = profile;
            applyRecommendCount(this.profile.getLiveCastCn());
        }
    }
}
