/*
 * Binds class orders to avatar tiles. Each tile loads the order user's avatar through the push
 * service, falling back to a default image. A tap opens that user's profile and may report an
 * event. Rows reuse views through a holder kept in the view tag.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.AppResources.DrawableResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

public class TalkedStudentAdapter extends BaseListAdapter<ClassOrder> {


    public TalkedStudentAdapter(Context context,
                                DataSource<? extends ClassOrder> dataSource) {
        super(context, dataSource);
    }

    private class TalkedStudentViewHolder {
        private ImageView avatarView;
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        // Only new views get a holder; reused ones already carry it in their tag, which is read
        // below in both cases.
        if (null == view) {
            TalkedStudentViewHolder viewHolder = new TalkedStudentViewHolder();
            view = LayoutInflater.from(context).inflate(LayoutResources.view_item_talked_student
                    , null);

            viewHolder.avatarView = (ImageView) view
                    .findViewById(IdResources.imvAvatar);
            view.setTag(viewHolder);
        }

        final ClassOrder order = (ClassOrder) getItem(position);
        TalkedStudentViewHolder viewHolder = (TalkedStudentViewHolder) view.getTag();
        // Without user info the tile shows the default avatar and its click listener is cleared,
        // so a recycled tile cannot open the previous user's profile.
        if (order.getUserInfo() != null) {
            ServiceLocator.getPushService()
                    .displayWithDefault(order.getUserInfo().getAvatar(), viewHolder.avatarView,
                            DrawableResources.default_avatar);
            viewHolder.avatarView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileLauncher.launchProfile(context, order.getUserInfo());
                            // Reports only when emptyHint is non-empty, passing emptyHint and
                            // loadingHint, the hint values inherited from BaseListAdapter, as the
                            // event's two arguments.
                            if (!TextUtils.isEmpty(emptyHint)) {
                                EventReporter.reportEvent(context, emptyHint,
                                        loadingHint);
                            }
                        }
                    });

        } else {
            viewHolder.avatarView.setImageResource(DrawableResources.default_avatar);
            viewHolder.avatarView.setOnClickListener(null);
        }
        return view;
    }
}
