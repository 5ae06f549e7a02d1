/*
 * Shows a list of course levels where at most one can be selected, and tapping a row toggles it.
 * getView binds each row's title and description, and marks the row as selected when its level id
 * matches selectedLevel. A tap updates selectedLevel, redraws every row through
 * notifyDataSetChanged and then passes the new selection, which may be null, to the listener.
 * After construction the adapter owns the selection state, which starts from the level it was
 * given.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.course.CourseLevel;

import java.util.ArrayList;

public class CourseLevelAdapter extends BaseAdapter {

    /**
     * May be null, in which case getCount reports 0, so getItem and getView are not called for it.
     */
    private ArrayList<CourseLevel> levels;
    /**
     * Null means no level is chosen. Matching is by level id, not by reference, so a different
     * CourseLevel object with the same id still shows as selected.
     */
    private CourseLevel selectedLevel;
    private Context context;
    private OnLevelSelectedListener listener;

    public CourseLevelAdapter(Context context, CourseLevel selectedLevel, ArrayList<CourseLevel> levels, OnLevelSelectedListener listener) {
        this.context = context;
        this.selectedLevel = selectedLevel;
        this.levels = levels;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return null == levels ? 0 : levels.size();
    }

    @Override
    public Object getItem(int position) {
        return levels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        LevelViewHolder viewHolder = null;
        // The holder travels in the view's tag. A recycled row skips the findViewById lookups and
        // reads its holder back from the tag set below.
        if (contentView == null) {
            viewHolder = new LevelViewHolder();
            contentView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_course_level, null);
            viewHolder.rootView = contentView.findViewById(AppResources.IdResources.rootView);
            viewHolder.selectorView = contentView.findViewById(AppResources.IdResources.imvSelector);
            viewHolder.titleView = contentView.findViewById(AppResources.IdResources.tvTitle);
            viewHolder.descriptionView = contentView.findViewById(AppResources.IdResources.tvDescription);
            contentView.setTag(viewHolder);
        } else {
            viewHolder = (LevelViewHolder) contentView.getTag();
        }

        final CourseLevel level = (CourseLevel) getItem(position);
        // The selected state is reset on every bind, because a recycled view still carries the
        // state of the row it showed before.
        if (selectedLevel == null || level.getLevelId() != selectedLevel.getLevelId()) {
            viewHolder.selectorView.setSelected(false);
        } else {
            viewHolder.selectorView.setSelected(true);
        }

        // A new listener is set on each bind so that it captures this row's level and replaces the
        // one left from a recycled row.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle rule: with level 3 selected, tapping level 3 clears the selection to
                // null, while tapping level 5 selects level 5.
                if (selectedLevel == null || level.getLevelId() != selectedLevel.getLevelId()) {
                    selectedLevel = level;
                } else {
                    selectedLevel = null;
                }

                // Redrawing all rows is what removes the marker from the row that was selected
                // before.
                notifyDataSetChanged();

                if (null != listener) {
                    // The listener is called after the redraw and gets null when the tap cleared
                    // the selection.
                    listener.onLevelSelected(selectedLevel);
                }
            }
        });

        viewHolder.titleView.setText(level.getName());
        viewHolder.descriptionView.setText(level.getDescription());

        return contentView;
    }

    /**
     * Caches the four child views of one row so that recycled rows skip the lookups.
     */
    private class LevelViewHolder {
        View rootView;
        ImageView selectorView;
        TextView titleView;
        TextView descriptionView;
    }

    public interface OnLevelSelectedListener {

        public void onLevelSelected(CourseLevel selectedLevel);

    }
}
