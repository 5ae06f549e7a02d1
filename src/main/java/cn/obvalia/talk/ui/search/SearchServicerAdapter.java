/*
 * Binds teacher search results into fixed-height list rows and highlights the search keyword
 * inside each teacher's name. The caller sets the keyword with setKeyword before the list redraws,
 * and getItemView reads it on every bind. Rows are reused through a holder kept in the view tag.
 * Tapping a row may report an event built from the inherited hint strings, then opens that
 * teacher's profile. A divider can be drawn under the last row.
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
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

public class SearchServicerAdapter extends BaseListAdapter<TeacherDetail> {

    public SearchServicerAdapter(Context context,
                                 DataSource<? extends TeacherDetail> src, boolean showDivider) {
        super(context, src);
        this.showDivider = showDivider;
    }

    /**
     * Current search term. When it is null or empty, names are shown plain; otherwise matches are
     * found without regard to case.
     */
    private String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * The field defaults to true, but the only constructor always overwrites it with its argument.
     */
    private boolean showDivider = true;

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        ServicerViewHolder viewHolder;
        // A new row is inflated, and its child views cached, only when the list has no recycled
        // view to pass back.
        if (null == convertView) {
            viewHolder = new ServicerViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_search_teacher, null);
            viewHolder.avatar = convertView.findViewById(AppResources.IdResources.pvAvatar);
            viewHolder.flag = convertView.findViewById(AppResources.IdResources.imvFlag);
            viewHolder.name = convertView.findViewById(AppResources.IdResources.tvName);
            viewHolder.teachTime = convertView.findViewById(AppResources.IdResources.tvTeachTime);
            viewHolder.divider = convertView.findViewById(AppResources.IdResources.viewDivider);
            convertView.setTag(viewHolder);
            // Inflating with a null parent leaves the row without layout params, so full width and
            // a 65dp height are set here.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(65.0F, context)));
            // The flag icon is hidden once, when the row is created, and this adapter never shows
            // it, so recycled rows keep it hidden.
            viewHolder.flag.setVisibility(View.GONE);
        }
        // The holder is read back from the tag on both paths, so new and recycled rows bind the
        // same way.
        viewHolder = (ServicerViewHolder) convertView.getTag();
        final TeacherDetail teacher = (TeacherDetail) getItem(position);

        if (TextUtils.isEmpty(keyword)) {
            viewHolder.name.setText(teacher.getName());
        } else {
            String tmpName;
            // Both sides are upper-cased before matching. A name without the keyword gives -1 and
            // keeps the full name.
            int idx = teacher.getName().toUpperCase().indexOf(keyword.toUpperCase());
            // Long prefixes are cut so the match stays visible. For a match at index 25,
            // substring(5) keeps the 20 characters before it, and the "..." prefix moves the
            // keyword to index 23.
            if (idx > 20) {
                tmpName = teacher.getName();
                tmpName = "..." + tmpName.substring(idx - 20);
            } else {
                tmpName = teacher.getName();
            }
            // The match position is searched again on the trimmed text, because trimming shifts
            // it. The colored span covers keyword.length() characters from there.
            if (tmpName.toUpperCase().contains(keyword.toUpperCase())) {
                viewHolder.name
                        .setText(SpanUtils.setColor(
                                tmpName.toUpperCase().indexOf(keyword.toUpperCase()),
                                keyword.length(),
                                tmpName,
                                context.getResources().getColor(AppResources.ColorResources.main_green)));
            } else {
                viewHolder.name.setText(tmpName);
            }
        }
        viewHolder.avatar.setData(teacher.getAvatarImage());
        viewHolder.teachTime.setText(context.getString(AppResources.StringRes.servicer_search_item_time3,
                teacher.getDurationText()));
        // A new listener is set on every bind, because a recycled row would otherwise still open
        // the teacher it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is reported only when the inherited emptyHint is non-empty, and
                // emptyHint and loadingHint are passed as its two arguments.
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                ProfileLauncher.launchProfile(context, teacher);
            }
        });
        // Only the final row (position getCount() - 1) gets the divider, and only when it is
        // enabled. Every other row hides it, which also resets recycled rows.
        if (showDivider && position == getCount() - 1) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that each bind can skip findViewById.
     */
    private class ServicerViewHolder {
        public PictureView avatar;
        public ImageView flag;
        public TextView name;
        public TextView teachTime;
        public View divider;
    }
}
