package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.schedule.ScheduleItem;
import cn.obvalia.talk.schedule.ScheduleListRequest;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

/**
 * The home header's block for the learner's nearest booked lesson: it shows that lesson's time and
 * is hidden while there is none. The owner is told each time the block appears or disappears.
 */
public class HeaderCourseView2 extends FrameLayout implements DataSource.Observer {

    public interface VisibilityChangeListener {
        void onVisibilityChanged();
    }

    private TextView timeView;
    private final ScheduleListRequest reserveList;
    private VisibilityChangeListener visibilityChangeListener;

    public HeaderCourseView2(Context context) {
        this(context, null);
    }

    public HeaderCourseView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(LayoutResources.view_header_course2, this);
        timeView = findViewById(IdResources.tvTime);
        setVisibility(GONE);

        // Only the nearest reservation is shown, hence the limit of 1.
        reserveList = new ScheduleListRequest("/reserve/detail/near");
        reserveList.setLimit(1);
        reserveList.addObserver(this);
    }

    public void setOnVisibilityChanged(VisibilityChangeListener listener) {
        this.visibilityChangeListener = listener;
    }

    public void refresh() {
        reserveList.refresh();
    }

    /**
     * Stops listening to the reservation list; refresh does nothing visible afterwards.
     */
    public void release() {
        reserveList.removeObserver(this);
        reserveList.cancelTask();
    }

    @Override
    public void onDataChanged() {
        int visibility = reserveList.getCount() > 0 ? VISIBLE : GONE;
        if (reserveList.getCount() > 0) {
            // Schedule times are in seconds.
            long time = ((ScheduleItem) reserveList.getItem(0)).getTime();
            timeView.setText(TimeFormatter.formatTimeOfDay(time * 1000));
        }
        if (visibility != getVisibility()) {
            setVisibility(visibility);
            if (null != visibilityChangeListener) {
                visibilityChangeListener.onVisibilityChanged();
            }
        }
    }
}
