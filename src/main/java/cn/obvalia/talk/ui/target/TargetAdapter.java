/*
 * Renders one list row per Target. Each row shows the teacher's avatar and name, the goal title,
 * the duration in hours, the creation time, and a sign text. The sign text starts collapsed to a
 * short view with a "view all" link whenever the full text would be taller. getItemView inflates a
 * row or reuses a recycled one, caches its child views in a ViewHolder, and then rebinds data and
 * click listeners on every call. The collapse decision waits for a pre-draw listener, because the
 * heights of the long and short views exist only after measurement. The listener and the click
 * handlers share per-row state through the holder's hasSign and isOverflow flags.
 */
package cn.obvalia.talk.ui.target;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.DrawableResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.target.Target;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

public class TargetAdapter extends BaseListAdapter<Target> {

    public TargetAdapter(Context context, DataSource<? extends Target> source) {
        super(context,source);
    }

    /**
     * Hides the sign container when the text is null or empty. Otherwise it fills both the long
     * and the short view and makes both visible, so the next pre-draw pass can compare their
     * measured heights. Setting hasSign to true is what lets that pass run.
     */
    private void bindSign(final ViewHolder viewHolder, final String signText) {
        if (TextUtils.isEmpty(signText)) {
            viewHolder.signContainer.setVisibility(View.GONE);
        } else {
            viewHolder.signContainer.setVisibility(View.VISIBLE);
            viewHolder.hasSign = true;
            viewHolder.signView.setVisibility(View.VISIBLE);
            viewHolder.signLongView.setVisibility(View.VISIBLE);
            viewHolder.signLongView.setText(signText);
            viewHolder.signView.setText(signText);
        }
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row. The children are looked up once and
        // the holder is stored as the view's tag, so reused rows skip findViewById.
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(LayoutResources.view_item_target, null);
            viewHolder.avatarView = convertView.findViewById(IdResources.imvAvatar);
            viewHolder.messageView = convertView.findViewById(IdResources.imvMessage);
            viewHolder.nicknameView = convertView.findViewById(IdResources.tvNickname);
            viewHolder.durationView = convertView.findViewById(IdResources.tvDuration);
            viewHolder.goalView = convertView.findViewById(IdResources.tvGoal);
            viewHolder.signLongView = convertView.findViewById(IdResources.tvSignLong);
            viewHolder.signView = convertView.findViewById(IdResources.tvSign);
            viewHolder.moreView = convertView.findViewById(IdResources.tvMore);
            viewHolder.createTimeView = convertView.findViewById(IdResources.tvCreateTime);
            viewHolder.signContainer = convertView.findViewById(IdResources.vgSign);
            convertView.setTag(viewHolder);
        } else {
            viewHolder= (ViewHolder) convertView.getTag();
        }

        final Target target = (Target) getItem(position);
        // Loads the teacher's avatar into the image view, with default_avatar as the fallback
        // drawable.
        ServiceLocator.getPushService().displayWithDefault(target.getTeacher().getAvatar(), viewHolder.avatarView, DrawableResources.default_avatar);
        viewHolder.nicknameView.setText(target.getTeacher().getRemarkName());
        viewHolder.goalView.setText(context.getString(StringRes.target_item_goal, target.getTitle()));

        // The hour count is joined directly to a unit chosen by display language. For example, 3
        // hours in a non-Chinese locale becomes "3hours", which is then placed into the duration
        // format string.
        viewHolder.durationView.setText(context.getString(StringRes.target_item_duration, target.getDurationHours() + (DisplayUtils.isChineseLanguage() ? "小时" : "hours")));
        // Listeners are reassigned on every bind so they capture this position's target rather
        // than the target a recycled row showed before.
        viewHolder.messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(context, "target_list_server", "点沟通");
                ChatActivity.startChatWithMember(context, target.getTeacher());
            }
        });

        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileLauncher.launchProfile(context, target.getTeacher());
            }
        });

        // An effectively-final copy, so the anonymous listeners below can use the holder.
        final ViewHolder finalHolder = viewHolder;

        // A recycled row still has its previous pre-draw listener attached. Removing it first
        // keeps listeners from piling up on the observer.
        if (viewHolder.preDrawListener != null) {
            viewHolder.signContainer.getViewTreeObserver().removeOnPreDrawListener(viewHolder.preDrawListener);
        }
        // Runs before each draw while hasSign is true. It hides the long view, shows the short
        // one, and shows the link only when the full text measured taller. For example, a long
        // height of 120 against a short height of 60 marks the row as overflowing. Equal heights
        // hide the link. Returning true lets the frame draw.
        viewHolder.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (finalHolder.hasSign) {
                    int measuredHeightLong = finalHolder.signLongView.getMeasuredHeight();
                    int measuredHeightShort = finalHolder.signView.getMeasuredHeight();
                    finalHolder.signLongView.setVisibility(View.GONE);
                    finalHolder.signView.setVisibility(View.VISIBLE);
                    if (measuredHeightLong > measuredHeightShort) {
                        finalHolder.moreView.setVisibility(View.VISIBLE);
                        finalHolder.moreView.setText(context.getString(StringRes.view_all));
                        finalHolder.isOverflow = true;
                    } else {
                        finalHolder.moreView.setVisibility(View.GONE);
                        finalHolder.isOverflow = false;
                    }
                }
                return true;
            }
        };
        viewHolder.signContainer.getViewTreeObserver().addOnPreDrawListener(viewHolder.preDrawListener);

        viewHolder.createTimeView.setText(TimeFormatter.formatTimeOfDay(target.getCreateTimeMillis()));

        // Expands the sign text. Clearing hasSign stops the pre-draw pass from collapsing the row
        // again on the next frame.
        viewHolder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(context, "target_list_server", "点展开全部");
                finalHolder.hasSign = false;
                finalHolder.signLongView.setVisibility(View.VISIBLE);
                finalHolder.signView.setVisibility(View.GONE);
                finalHolder.moreView.setVisibility(View.GONE);
            }
        });

        // Tapping the short text expands it only when the pre-draw pass found overflow. Otherwise
        // the tap does nothing.
        viewHolder.signView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalHolder.isOverflow) {
                    EventReporter.reportEvent(context, "target_list_server", "点展开全部");
                    finalHolder.hasSign = false;
                    finalHolder.signView.setVisibility(View.GONE);
                    finalHolder.signLongView.setVisibility(View.VISIBLE);
                    finalHolder.moreView.setVisibility(View.GONE);
                }
            }
        });

        // Collapses back to the short view and shows the link. hasSign is left unchanged, so after
        // an expand the pre-draw pass does not re-measure.
        viewHolder.signLongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.signView.setVisibility(View.VISIBLE);
                finalHolder.signLongView.setVisibility(View.GONE);
                finalHolder.moreView.setVisibility(View.VISIBLE);
                finalHolder.moreView.setText(context.getString(StringRes.view_all));
            }
        });

        // Runs after the listener is installed. For non-empty text it sets hasSign, which the
        // pending pre-draw pass reads.
        bindSign(viewHolder, target.getText());
        return convertView;
    }

    /**
     * Holds a row's cached child views, the sign state flags and the pre-draw listener currently
     * attached for that row.
     */
    private class ViewHolder {
        private boolean hasSign;
        private boolean isOverflow;
        private ViewTreeObserver.OnPreDrawListener preDrawListener;
        private ImageView avatarView;
        private ImageView messageView;
        private TextView nicknameView;
        private TextView durationView;
        private TextView goalView;
        private View signContainer;
        private TextView signLongView;
        private TextView signView;
        private TextView moreView;
        private TextView createTimeView;
    }
}
