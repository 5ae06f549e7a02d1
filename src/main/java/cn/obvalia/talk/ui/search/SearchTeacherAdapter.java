/*
 * Turns a paged list of teachers into fixed-height search rows that show avatar, name, teaching
 * time and a country flag. When a filter is set, the first case-insensitive match within the name
 * is colored. A row click reports an event when the inherited emptyHint is set, then opens the
 * teacher's profile. The flag bitmap comes from the country list in ServiceLocator's cache store.
 */
package cn.obvalia.talk.ui.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

public class SearchTeacherAdapter extends BaseListAdapter<TeacherInfo> {

    /**
     * The two-argument constructor sets this to true; while it is set, only the last row shows its
     * divider.
     */
    private boolean showDivider;
    /**
     * The text highlighted in names; null or empty turns highlighting off. Set through setFilter,
     * it affects only rows bound afterwards.
     */
    private String filter;

    public SearchTeacherAdapter(Context context, DataSource<? extends TeacherInfo> dataSource) {
        super(context, dataSource);
        showDivider = true;
    }

    public SearchTeacherAdapter(Context context,
                                DataSource<? extends TeacherInfo> dataSource, boolean showDivider) {
        super(context, dataSource);
        this.showDivider = showDivider;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        TeacherViewHolder holder;
        if (convertView == null) {
            holder = new TeacherViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_search_teacher, null);
            holder.avatar = convertView.findViewById(R.id.pvAvatar);
            holder.flag = convertView.findViewById(R.id.imvFlag);
            holder.nameView = convertView.findViewById(R.id.tvName);
            holder.teachTimeView = convertView.findViewById(R.id.tvTeachTime);
            holder.divider = convertView.findViewById(R.id.viewDivider);
            convertView.setTag(holder);
            // Each new row is full width and 65dp tall, converted to pixels for the current
            // display.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(65.0f, context)));
        } else {
            holder = (TeacherViewHolder) convertView.getTag();
        }
        final TeacherInfo teacher = (TeacherInfo) getItem(position);
        // Both strings are uppercased to find the match, while the name keeps its own casing on
        // screen. The name "Anna" with the filter "NN" gives start 1 and length 2, so "nn" is
        // colored main_green.
        if (!TextUtils.isEmpty(filter) && teacher.getName().toUpperCase().contains(filter.toUpperCase())) {
            holder.nameView.setText(SpanUtils.setColor(teacher.getName().toUpperCase().indexOf(filter.toUpperCase()),
                    filter.length(), teacher.getName(), context.getResources().getColor(R.color.main_green)));
        } else {
            holder.nameView.setText(teacher.getName());
        }
        holder.avatar.setData(teacher.getAvatarImage());
        holder.teachTimeView.setText(context.getString(
                R.string.servicer_search_item_time, teacher.getDurationHours()));
        // The listener is set again on every bind so a recycled row opens the teacher it now
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                ProfileLauncher.launchProfile(context, teacher);
            }
        });

        if (showDivider && position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // The flag is hidden first and shown only for a matching country whose uri is non-null, so
        // a recycled row does not keep another teacher's flag. An empty country skips the lookup
        // entirely.
        holder.flag.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(teacher.getCountry())) {
            // only the first country whose domain matches the teacher's country is considered
            for (CountryInfo info : ServiceLocator.getCacheStore().getCountries()) {
                if (info.getDomain().equals(teacher.getCountry())) {
                    if (info.getUri() != null) {
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setImageBitmap(info.getUri().getBitmap());
                    }
                    break;
                }
            }
        }
        return convertView;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    private class TeacherViewHolder {
        public PictureView avatar;
        public ImageView flag;
        public TextView nameView;
        public TextView teachTimeView;
        public View divider;
    }

}
