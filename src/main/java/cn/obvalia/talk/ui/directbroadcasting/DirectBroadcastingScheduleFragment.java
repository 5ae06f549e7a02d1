/*
 * Shows a room's lesson schedule as a read-only list whose playback taps are posted to the default
 * EventBus as kStartPlayback events carrying the lesson id. setRoomInfo stores the room's lessons
 * and binds them at once only if the list view already exists. onActivityCreated prepares the list
 * and binds it, so lessons set before the view existed are shown at that point.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.LessonItem;
import cn.obvalia.talk.broadcast.RoomInfo;

import java.util.ArrayList;

public class DirectBroadcastingScheduleFragment extends android.support.v4.app.Fragment {
    private QueryListView listView;
    private RoomInfo roomInfo;
    private ArrayList<LessonItem> lessons;

    public static DirectBroadcastingScheduleFragment newInstance() {
        return new DirectBroadcastingScheduleFragment();
    }

    /**
     * Builds a new read-only adapter over the current lessons list on each call and replaces the
     * list's adapter.
     */
    private void bindAdapter() {
        ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), ScheduleAdapter.Mode
                .kReadOnly, lessons);
        adapter.setPlaybackListener(new ScheduleAdapter.OnPlaybackClickListener() {
            @Override
            public void onPlaybackClick(LessonItem item) {
                EnumHolder enumHolder = new EnumHolder(DirectBroadcastingAction.kStartPlayback);
                enumHolder.setValue(item.getLessonId());
                de.greenrobot.event.EventBus.getDefault().post(enumHolder);
            }
        });
        listView.getRefreshableView().setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(AppResources.LayoutResources
                .view_direct_broadcasting_detail_schedule, container, false);
        listView = view.findViewById(cn.obvalia.talk.AppResources
                .IdResources.id_stickynavlayout_innerscrollview);
        return view;
    }

    /**
     * A null room is ignored and the previous lessons are kept. Before onCreateView has run, the
     * lessons are only stored and are bound later in onActivityCreated.
     */
    public void setRoomInfo(RoomInfo roomInfo) {
        if (null != roomInfo) {
            this.roomInfo = roomInfo;
            lessons = roomInfo.getLessons();
            if (null != listView) {
                bindAdapter();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // prepare runs before the first bind, and bindAdapter needs listView from onCreateView.
        listView.prepare();
        bindAdapter();
    }
}
