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
public class ScheduleTimeSliceFragment extends android.support.v4.a.g implements DataSource.Observer,
        ScheduleAdapter.OnReserveChangedListener {
    private GridViewWithHeaderAndFooter gridView;
    private ScheduleAdapter adapter;
    private ArrayList<Lesson> items;
    private int position;

    private View createDivider() {
        TextView tvDivider = new TextView(k());
        tvDivider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                DisplayUtils.dpToPx(5f, k())));
        tvDivider.setBackgroundColor(l().getColor(AppResources.ColorResources.white));
        return tvDivider;
    }

    /**
     * The position is stored under "pos" and read back with the same key in a(Bundle).
     */
    public static ScheduleTimeSliceFragment newInstance(int position) {
        ScheduleTimeSliceFragment fragment = new ScheduleTimeSliceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        fragment.g(bundle);
        return fragment;
    }

    /**
     * Returns null unless o() is a ScheduleProviderHost, so every caller checks for null first.
     */
    private ReserveTableRequest findProvider() {
        if (o() != null && o() instanceof ScheduleProviderHost) {
            return ((ScheduleProviderHost) o()).getProvider();
        }
        return null;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(AppResources.LayoutResources.view_my_schedule_time_slice_fragment, container, false);
        gridView = (GridViewWithHeaderAndFooter) contentView.findViewById(AppResources.IdResources.gvSchedules);
        return contentView;

    }

    @Override
    public void a(@Nullable Bundle bundle) {
        super.a(bundle);
        position = i().getInt("pos");
    }

    @Override
    public void onReserveChanged(Lesson lesson, int edit) {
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
        // the grid only once adapter exists, and d() creates it.
        ReserveTableRequest provider = findProvider();
        if (provider != null && !provider.getDayKeys().isEmpty() && position < provider.getDayKeys().size()) {
            items = provider.getItemsByDay(provider.getDayKeys().get(position));
            if (adapter != null) {
                Logger.error("onListUpdate size = " + items.size());
                adapter.setItems(items);
            }
        }
    }

    @Override
    public void d(@Nullable Bundle savedInstanceState) {
        super.d(savedInstanceState);
        final ReserveTableRequest provider = findProvider();
        if (provider != null) {
            gridView.a(createDivider());
            gridView.b(createDivider());
            // With no matching day the grid gets an empty list instead of indexing past the day
            // keys.
            if (provider.getDayKeys().isEmpty() || position >= provider.getDayKeys().size()) {
                items = new ArrayList<>();
            } else {
                items = provider.getItemsByDay(provider.getDayKeys().get(position));
            }
            // The adapter shares the list returned by getItemsByDay; it is not copied here.
            adapter = new ScheduleAdapter(k(), items);
            adapter.setListener(this);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Redraws after OtherScheduleAdapter hands kScheduleApplySuccess to a.a.a.c_2.a().d once a
     * booking succeeds.
     */
    public void onEventMainThread(EnumHolder holder) {
        if (AppointmentEvent.kScheduleApplySuccess == holder.getEnumValue() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void t() {
        super.t();
        // a(this) runs only when b(this) is false, and v() calls c(this) only when it is true,
        // which keeps the two calls paired.
        if (!a.a.a.c_2.a().b(this)) {
            a.a.a.c_2.a().a(this);
        }
    }

    @Override
    public void v() {
        super.v();
        if (a.a.a.c_2.a().b(this)) {
            a.a.a.c_2.a().c(this);
        }
        // This fragment is also removed from the provider's observers, but only if a provider can
        // still be found.
        ReserveTableRequest provider = findProvider();
        if (provider != null) {
            provider.removeObserver(this);
        }
    }

    public interface ScheduleProviderHost {
        ReserveTableRequest getProvider();
    }
}
