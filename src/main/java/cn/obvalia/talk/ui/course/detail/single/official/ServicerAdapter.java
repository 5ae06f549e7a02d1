/*
 * Renders a list of TeacherInfo rows where one row can be marked as the chosen servicer, and
 * reports a new choice to a listener. The adapter keeps the current choice in one field. Tapping a
 * row's selector replaces that choice, redraws every row so only the matching id shows the
 * selected style, and then notifies the listener. Tapping elsewhere on the row opens that
 * teacher's profile instead. Row views are recycled through a holder kept in each view's tag.
 */
package cn.obvalia.talk.ui.course.detail.single.official;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.widget.StatusView;

import java.util.List;

public class ServicerAdapter extends BaseListAdapter<TeacherInfo> {

    public interface OnServicerSelectListener {
        void onSelected(TeacherInfo teacherInfo);
    }

    /**
     * Current choice; it may be null, and then every row shows the unselected style. It is
     * compared with rows by id, not by reference.
     */
    private TeacherInfo selectedServicer;
    private OnServicerSelectListener listener;

    /**
     * The initial selection may be null. The listener may also be null, and then selector taps
     * only move the highlight.
     */
    public ServicerAdapter(Context context, DataSource dataSource, TeacherInfo selectedServicer,
                           OnServicerSelectListener onSelectListener) {
        super(context, dataSource);
        this.selectedServicer = selectedServicer;
        listener = onSelectListener;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // On first use of a row view, inflate it and cache its child views in a holder set as the
        // tag, so a recycled view skips the lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.view_item_official_course_servicer, null);

            viewHolder.selector = convertView.findViewById(R.id.tvSelector);
            viewHolder.avatar = convertView.findViewById(R.id.pvAvatar);
            viewHolder.flag = convertView.findViewById(R.id.imvFlag);
            viewHolder.status = convertView.findViewById(R.id.vStatus);
            viewHolder.nickname = convertView.findViewById(R.id.tvNickname);
            viewHolder.country = convertView.findViewById(R.id.tvCountry);
            viewHolder.description = convertView.findViewById(R.id.tvDescription);
            viewHolder.rootView = convertView.findViewById(R.id.rootView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final TeacherInfo teacherInfo = (TeacherInfo) getItem(position);
        String url = teacherInfo.getAvatarImage().getUrl();
        ServiceLocator.getPushService().displayWithPlaceholder(url, viewHolder.avatar,
                R.mipmap.default_avatar);
        viewHolder.nickname.setText(teacherInfo.getRemarkName());
        viewHolder.status.setData(teacherInfo.getStatus());
        // Matching is by id, so a different TeacherInfo object for the same teacher is still drawn
        // as selected.
        if (selectedServicer != null && selectedServicer.getId() == teacherInfo.getId()) {
            viewHolder.selector.setText(context.getText(R.string.selected));
            viewHolder.selector.setBackgroundResource(R.drawable.bg_remind_me);
            viewHolder.selector.setTextColor(context.getResources().getColor(R.color.main_yellow));
        } else {
            viewHolder.selector.setText(context.getText(R.string.select));
            viewHolder.selector.setBackgroundResource(R.drawable.bg_free_trail);
            viewHolder.selector.setTextColor(context.getResources().getColor(R.color.main_green));
        }
        // The flag and country are reset before the lookup because a recycled view may still show
        // the previous row's country when this row finds no match.
        viewHolder.flag.setVisibility(View.GONE);
        viewHolder.country.setText("");
        // show the flag and localized name of the servicer's country, if known
        if (!TextUtils.isEmpty(teacherInfo.getCountry())) {
            List<CountryInfo> countryInfos = ServiceLocator.getCacheStore().getCountries();
            for (CountryInfo countryInfo : countryInfos) {
                if (countryInfo.getDomain().equals(teacherInfo.getCountry())) {
                    // A matching country without an image leaves the flag hidden and the name
                    // blank. The loop still stops at the first domain match either way.
                    if (countryInfo.getUri() != null) {
                        viewHolder.flag.setVisibility(View.VISIBLE);
                        viewHolder.flag.setImageBitmap(countryInfo.getUri().getBitmap());
                        viewHolder.country.setText(DisplayUtils.isChinese() ? countryInfo.getChineseName()
                                : countryInfo.getCountry());
                    }
                    break;
                }
            }
        }

        viewHolder.description.setText(teacherInfo.getOpDesc());

        // Click listeners are set again on every bind, so a recycled view acts on the teacher
        // captured for its current position rather than an earlier one.
        viewHolder.selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedServicer = teacherInfo;
                // Redrawing all rows makes the previously selected row lose its highlight before
                // the listener hears of the new choice.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onSelected(selectedServicer);
                }
            }
        });

        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileLauncher.launchProfileAsServicer(context, teacherInfo);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        PictureView avatar;
        TextView nickname;
        ImageView flag;
        TextView country;
        StatusView status;
        TextView description;
        TextView selector;
        View rootView;
    }
}
