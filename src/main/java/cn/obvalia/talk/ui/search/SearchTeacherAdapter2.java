/*
 * Binds teacher search results into list rows and shows each teacher's sign text, with the keyword
 * highlighted in it. The time line is left blank and a country flag is added. setKeyword must be
 * called before the list redraws for highlighting to apply. For the flag, each bind scans the
 * country list held by the cache store from ServiceLocator and shows the bitmap of the first entry
 * whose domain equals the teacher's country. Tapping a row may report an event, then opens the
 * teacher's profile.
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
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.util.Iterator;

public class SearchTeacherAdapter2 extends BaseListAdapter<TeacherInfo> {

    public SearchTeacherAdapter2(Context context,
                                 DataSource<? extends TeacherInfo> src) {
        super(context, src);
    }

    /**
     * The two-argument constructor keeps the field default of true; this one lets the caller turn
     * the last-row divider off.
     */
    public SearchTeacherAdapter2(Context context,
                                 DataSource<? extends TeacherInfo> src, boolean showDivider) {
        super(context, src);
        this.showDivider = showDivider;
    }

    /**
     * Search term set by setKeyword. When it is empty or null, the sign text is shown plain.
     */
    private String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    private boolean showDivider = true;

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        TeacherViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new TeacherViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_search_teacher, null);
            viewHolder.avatar = convertView.findViewById(AppResources.IdResources.pvAvatar);
            viewHolder.flag = convertView.findViewById(AppResources.IdResources.imvFlag);
            viewHolder.name = convertView.findViewById(AppResources.IdResources.tvName);
            viewHolder.teachTime = convertView.findViewById(AppResources.IdResources.tvTeachTime);
            viewHolder.divider = convertView.findViewById(AppResources.IdResources.viewDivider);
            convertView.setTag(viewHolder);
            // The row is inflated without a parent, so its full width and 65dp height are set here
            // for the list.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(65.0F, context)));
        } else {
            viewHolder = (TeacherViewHolder) convertView.getTag();
        }

        final TeacherInfo teacher = (TeacherInfo) getItem(position);
        // getSignOrDefault supplies the text in both the plain and the highlighted case.
        if (TextUtils.isEmpty(keyword)) {
            viewHolder.name.setText(teacher.getSignOrDefault());
        } else {
            String tmpSign;
            // The search ignores case and gives -1 when the keyword is absent, which leaves the
            // text whole.
            int idx =  teacher.getSignOrDefault().toUpperCase()
                    .indexOf(keyword.toUpperCase());
            // Keeps the 20 characters before the match. A match at index 30 gives "..." plus the
            // text from index 10, which places the keyword at index 23.
            if (idx > 20) {
                tmpSign = teacher.getSignOrDefault();
                tmpSign = "..." + tmpSign.substring(idx - 20);
            } else {
                tmpSign = teacher.getSignOrDefault();
            }
            // Finds the match position again on the shortened text, then colors keyword.length()
            // characters starting there.
            if (tmpSign.toUpperCase().contains(keyword.toUpperCase())) {
                viewHolder.name.setText(
                        SpanUtils.setColor(
                                tmpSign.toUpperCase().indexOf(keyword.toUpperCase()),
                                keyword.length(), tmpSign, context.getResources()
                                        .getColor(AppResources.ColorResources.main_green)));
            } else {
                viewHolder.name.setText(tmpSign);
            }
        }
        viewHolder.avatar.setData(teacher.getAvatarImage());
        // Cleared on every bind, so the time line of this layout stays empty for these rows.
        viewHolder.teachTime.setText("");
        // Replaced on every bind, so a recycled row opens the teacher it now shows and not a
        // previous one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the event only when the inherited emptyHint is set, and passes it
                // together with loadingHint.
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                ProfileLauncher.launchProfile(context, teacher);
            }
        });
        // The divider appears under the last row only. It is hidden explicitly everywhere else so
        // that recycled views are reset.
        if (showDivider && position == getCount() - 1) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }

        // Hidden at the start of every bind so a recycled row never keeps a previous teacher's
        // flag. It is made visible again below only on a match.
        viewHolder.flag.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(teacher.getCountry())) {
            Iterator<CountryInfo> it = ServiceLocator.getCacheStore().getCountries().iterator();
            while (it.hasNext()) {
                CountryInfo countryInfo = it.next();
                // The first country whose domain equals the teacher's country ends the loop,
                // whether or not it has an image, so any later entry with the same domain is
                // ignored.
                if (countryInfo.getDomain().equals(teacher.getCountry())) {
                    // A matched country without a uri leaves the flag hidden.
                    if (countryInfo.getUri() != null) {
                        viewHolder.flag.setVisibility(View.VISIBLE);
                        viewHolder.flag.setImageBitmap(countryInfo.getUri().getBitmap());
                    }
                    break;
                }
            }
        }
        return convertView;
    }

    /**
     * Holds the row's child views and is stored in the row tag for reuse.
     */
    private class TeacherViewHolder {
        public PictureView avatar;
        public ImageView flag;
        public TextView name;
        public TextView teachTime;
        public View divider;
    }
}
