/*
 * Grid adapter that shows one avatar per talked student. Tapping an avatar reports an event, when
 * emptyHint is not empty, and opens that student's profile. A null item shows the default avatar
 * and has no click action.
 */
package cn.obvalia.talk.ui.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

public class TalkedStudentAdapter extends BaseListAdapter<TeacherDetail> {

    public TalkedStudentAdapter(Context context, DataSource<? extends TeacherDetail> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its holder stored as the tag; recycled rows reuse that holder.
        if (null == convertView) {
            TalkedStudentHolder studentHolder = new TalkedStudentHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_talked_student, null);
            studentHolder.avatarView = convertView.findViewById(R.id.imvAvatar);
            convertView.setTag(studentHolder);
        }
        final TeacherDetail item = (TeacherDetail) getItem(position);
        TalkedStudentHolder holder = (TalkedStudentHolder) convertView.getTag();

        if (null != item) {
            ServiceLocator.getPushService().displayWithDefault(item.getAvatar(),holder.avatarView, R.mipmap.default_avatar);
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The inherited emptyHint and loadingHint serve as the event category and
                    // label. No event is sent when emptyHint is empty, but the profile still
                    // opens.
                    if (!TextUtils.isEmpty(emptyHint)) {
                        EventReporter.reportEvent(context, emptyHint, loadingHint);
                    }
                    ProfileLauncher.launchProfile(context, item);
                }
            });
        } else {
            // The listener is cleared so a recycled avatar does not open the previous student's
            // profile.
            holder.avatarView.setImageResource(R.mipmap.default_avatar);
            holder.avatarView.setOnClickListener(null);
        }

        return convertView;
    }

    private class TalkedStudentHolder {
        private ImageView avatarView;
    }
}
