/*
 * Shows one day's lessons, taken from the ReserveTableRequest that the parent fragment supplies
 * through ScheduleProviderHost. The position argument picks the day from provider.getDayKeys().
 * onActivityCreated builds the ScheduleAdapter, onDataChanged swaps in fresh lessons, and lesson
 * changes flow back through applySchedule. The fragment subscribes to EventBus in onResume;
 * onDestroy unsubscribes it and removes it as a provider observer.
 */
package cn.obvalia.talk.ui.appointment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.schedule.ReserveTableRequest;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

/**
 * 排班表时间片指定日期的Fragment
 */
public class ScheduleTimeSliceFragment extends android.support.v4.app.Fragment implements DataSource.Observer,
        ScheduleAdapter.OnReserveChangedListener {
    /**
     * Receives the 5 dp header and footer dividers and the ScheduleAdapter, all of which
     * onActivityCreated adds.
     */
    private GridViewWithHeaderAndFooter gridView;
    private ScheduleAdapter adapter;
    private ArrayList<Lesson> items;
    /**
     * Index into provider.getDayKeys(), read from the arguments in onCreate.
     */
    private int position;

    /**
     * A white strip 5 dp tall, used as both header and footer to pad the grid.
     */
    private View createDivider() {
        TextView tvDivider = new TextView(getActivity());
        tvDivider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                DisplayUtils.dpToPx(5f, getActivity())));
        tvDivider.setBackgroundColor(getResources().getColor(AppResources.ColorResources.white));
        return tvDivider;
    }

    /**
     * The position is stored under "pos" and read back with the same key in onCreate(Bundle).
     */
    public static ScheduleTimeSliceFragment newInstance(int position) {
        ScheduleTimeSliceFragment fragment = new ScheduleTimeSliceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns null unless getParentFragment() is a ScheduleProviderHost, so every caller checks for null first.
     */
    private ReserveTableRequest findProvider() {
        if (getParentFragment() != null && getParentFragment() instanceof ScheduleProviderHost) {
            return ((ScheduleProviderHost) getParentFragment()).getProvider();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(AppResources.LayoutResources.view_my_schedule_time_slice_fragment, container, false);
        gridView = contentView.findViewById(AppResources.IdResources.gvSchedules);
        return contentView;

    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // getArguments() must be non-null, so the fragment should come from newInstance.
        position = getArguments().getInt("pos");
    }

    @Override
    public void onReserveChanged(Lesson lesson, int edit) {
        // findProvider() is looked up twice, once for the check and once for the call.
        if (findProvider() != null) {
            findProvider().applySchedule(lesson, edit);
        }
    }

    /**
     * Observer method
     */
    @Override
    public void onDataChanged() {
        // No day keys, or a position past them, leaves items as they were. The new list reaches
        // the grid only once adapter exists, and onActivityCreated() creates it.
        ReserveTableRequest provider = findProvider();
        if (provider != null && !provider.getDayKeys().isEmpty() && position < provider.getDayKeys().size()) {
            items = provider.getItemsByDay(provider.getDayKeys().get(position));
            if (adapter != null) {
                // Logs the new list size at error level.
                Logger.error("onListUpdate size = " + items.size());
                adapter.setItems(items);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ReserveTableRequest provider = findProvider();
        if (provider != null) {
            // Header and footer are added before setAdapter and only when a provider exists;
            // without one the grid stays empty.
            gridView.addHeaderView(createDivider());
            gridView.addFooterView(createDivider());
            // An out-of-range position gets an empty list, so the adapter always receives a
            // non-null list.
            if (provider.getDayKeys().isEmpty() || position >= provider.getDayKeys().size()) {
                items = new ArrayList<>();
            } else {
                items = provider.getItemsByDay(provider.getDayKeys().get(position));
            }
            adapter = new ScheduleAdapter(getActivity(), items);
            // Lesson open or close changes now reach onReserveChanged and from there the provider.
            adapter.setListener(this);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Redraws after OtherScheduleAdapter hands kScheduleApplySuccess to EventBus.post once a
     * booking succeeds.
     */
    public void onEventMainThread(EnumHolder holder) {
        // Other enum values in EnumHolder are ignored, and nothing happens before the adapter
        // exists.
        if (AppointmentEvent.kScheduleApplySuccess == holder.getEnumValue() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // register(this) runs only when isRegistered(this) is false, and onDestroy() calls unregister(this) only when it is true,
        // which keeps the two calls paired.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
        ReserveTableRequest provider = findProvider();
        if (provider != null) {
            // Stops the provider from calling onDataChanged on a destroyed fragment.
            provider.removeObserver(this);
        }
    }

    /**
     * Implemented by the parent fragment to share one ReserveTableRequest among its day fragments.
     */
    public interface ScheduleProviderHost {
        ReserveTableRequest getProvider();
    }
}
