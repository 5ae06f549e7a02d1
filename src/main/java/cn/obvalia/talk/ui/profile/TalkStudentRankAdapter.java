/*
 * List adapter that ranks students by talk duration. Each row shows a 1-based rank, an avatar, a
 * name, a formatted duration and a progress bar scaled against the longest duration in the data
 * source. The first three rows get crown images. onDataChanged recomputes that longest duration
 * before passing on to the base adapter, so bars drawn after a change use the new maximum.
 */
package cn.obvalia.talk.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

public class TalkStudentRankAdapter extends BaseListAdapter<TeacherDetail> {

    /**
     * Kept as the row's tag, so recycled rows skip the view lookups.
     */
    private class RankStudentHolder {
        private ImageView crownView;
        private ImageView avatarView;
        private TextView nameText;
        private TextView lengthText;
        private ProgressBar progressBar;
        private TextView indexText;
        private View rootView;
    }

    private int maxCount = 0;

    public TalkStudentRankAdapter(Context context, DataSource<? extends TeacherDetail> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            RankStudentHolder rankStudentHolder = new RankStudentHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_profile_talk_student, null);
            rankStudentHolder.avatarView = convertView.findViewById(R.id.imvAvatar);
            rankStudentHolder.crownView = convertView.findViewById(R.id.imvCrown);
            rankStudentHolder.lengthText = convertView.findViewById(R.id.tvTimeLength);
            rankStudentHolder.nameText = convertView.findViewById(R.id.tvName);
            rankStudentHolder.indexText = convertView.findViewById(R.id.tvSeries);
            rankStudentHolder.progressBar = convertView.findViewById(R.id.pbProgress);
            rankStudentHolder.rootView = convertView.findViewById(R.id.itemRootView);
            convertView.setTag(rankStudentHolder);
        }
        final TeacherDetail item = (TeacherDetail) getItem(position);
        RankStudentHolder holder = (RankStudentHolder) convertView.getTag();

        // Rank is position plus one, so the top row shows "1".
        holder.indexText.setText(Integer.toString(position + 1));
        // Example: with a maximum of 600 seconds, a student with 300 seconds fills half the bar. A
        // null item shows an empty bar.
        holder.progressBar.setMax(maxCount);
        holder.progressBar.setProgress(null != item ? item.getDurationSeconds() : 0);

        if (null != item) {
            ServiceLocator.getPushService().displayWithDefault(item.getAvatar(),holder.avatarView, R.mipmap.default_avatar);
            holder.nameText.setText(item.getName());
            holder.lengthText.setText(TimeFormatter.formatDuration(item.getDurationSeconds(),60));
            holder.rootView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  ProfileLauncher.launchProfile(context, item);
              }
            });
        } else {
            // Resets the avatar and removes both click listeners, so a recycled row does not keep
            // the previous student's click.
            holder.avatarView.setImageResource(R.mipmap.default_avatar);
            holder.avatarView.setOnClickListener(null);
            holder.rootView.setOnClickListener(null);
        }

        // Only positions 0 to 2 get a crown. Resource 0 clears the image on the other rows, which
        // is needed because rows are recycled.
        if (position == 0) {
            holder.crownView.setImageResource(R.drawable.crown_golden);
        } else if (position == 1) {
            holder.crownView.setImageResource(R.drawable.crown_blue);
        } else if (position == 2) {
            holder.crownView.setImageResource(R.drawable.crown_brown);
        } else {
            holder.crownView.setImageResource(0);
        }

        return convertView;
    }

    @Override
    public void onDataChanged() {
        // Longest talk time sets the progress bars' maximum
        maxCount = 0;
        for (int i = 0; i < dataSource.getCount(); i++) {

            TeacherDetail item = dataSource.getItem(i);
            if (null != item && item.getDurationSeconds() > maxCount) {
                maxCount = item.getDurationSeconds();
            }
        }

        // Runs only after the maximum is set, so rows drawn afterwards scale against it.
        super.onDataChanged();
    }
}
