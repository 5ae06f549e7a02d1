/*
 * Binds rows of class orders to a member list. Each row shows the user's avatar and name, then
 * either lesson counts or hour counts depending on the course type, and a divider that is inset on
 * all but the last row. In the servicer app only, a row can also show how long until the order
 * expires. getItemView reuses row views through a holder stored in the view tag, and the static
 * formatExpireTime turns an expiry timestamp into localized hours or days text.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.CourseType;

public class CourseMemberAdapter extends BaseListAdapter<ClassOrder> {

    private LayoutInflater inflater;

    public CourseMemberAdapter(Context context,
                               DataSource<? extends ClassOrder> dataSource) {
        super(context, dataSource);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById; it is kept in the row's
     * tag.
     */
    private class MemberViewHolder {
        public PictureView avatarView;
        public TextView nameView;
        public TextView totalView;
        public TextView completeView;
        public TextView periodView;
        public View dividerView;
    }

    /**
     * Because the method is static, it reads strings through the application instance instead of
     * the adapter's context. Under one day it reports fractional hours from whole minutes, e.g. 90
     * minutes left gives 1.5; otherwise it reports the whole-day count from daysBetween.
     */
    private static String formatExpireTime(long millis) {
        long now = System.currentTimeMillis();
        Context context = BaseApplication.getInstance();
        if (DateUtils.daysBetween(now, millis) < 1) {
            float hours = DateUtils.minutesBetween(now, millis) / 60.0f;
            return context.getString(
                    StringRes.buy_course_expired_in_hours2,
                    hours);
        } else {
            return context.getString(
                    StringRes.buy_course_expired_in_days2,
                    DateUtils.daysBetween(now, millis));
        }
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder view;
        // A null convertView means a fresh row: inflate it, look up its views once and store the
        // holder in the tag. Otherwise the stored holder is reused.
        if (convertView == null) {
            view = new MemberViewHolder();
            convertView = inflater.inflate(LayoutResources.view_item_course_member_info, null);
            view.avatarView = convertView.findViewById(
                    IdResources.pvAvatar);
            view.nameView = convertView.findViewById(IdResources.tvName);
            view.totalView = (TextView) convertView
                    .findViewById(IdResources.tvTotal);
            view.periodView = convertView.findViewById(IdResources.tvPeriod);
            view.completeView = convertView.findViewById(IdResources.tvComplete);
            view.dividerView = convertView.findViewById(IdResources.viewDivider);
            convertView.setTag(view);
        } else {
            view = (MemberViewHolder) convertView.getTag();
        }

        ClassOrder courseMember = dataSource.getItem(position);

        view.avatarView.setData(courseMember.getUserInfo().getAvatarImage());
        view.nameView.setText(courseMember.getUserInfo().getRemarkName());
        // Official classes count lessons. The plural resource is used only above one, so both 0
        // and 1 use the singular one, e.g. 3 sections picks class_course_lesson_counts.
        if (courseMember.getCourseType() == CourseType.kOfficialClass) {
            if (courseMember.getSectionCount() > 1) {
                view.totalView.setText(
                        context.getResources().getString(
                                StringRes.class_course_lesson_counts,
                                courseMember.getSectionCount()
                        )
                );
            } else {
                view.totalView.setText(
                        context.getResources().getString(
                                StringRes.class_course_lesson_count,
                                courseMember.getSectionCount()
                        )
                );
            }

            // Completed lessons follow the same above-one rule and are wrapped in parentheses.
            if (courseMember.getUsedSections() > 1) {
                view.completeView.setText("(" +
                        context.getResources().getString(
                                StringRes.class_course_lesson_completeds,
                                courseMember.getUsedSections()
                        ) + ")"
                );
            } else {
                view.completeView.setText("(" +
                        context.getResources().getString(
                                StringRes.class_course_lesson_completed,
                                courseMember.getUsedSections()
                        ) + ")"
                );
            }
        } else {
            // Other course types show hours used and hours bought instead of lessons.
            view.completeView.setText(
                    context.getResources().getString(StringRes.buy_course_completed,
                            courseMember.getUsedHours()));
            view.totalView.setText(
                    context.getResources().getString(StringRes.buy_course_buy_total,
                            courseMember.getDurationHours()));
        }

        // The fallback params are full width and 1 pixel tall, and are used only if the divider
        // has none yet.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.dividerView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, 1);
        }

        // The last row's divider spans the full width; every other row is inset 15dp on both
        // sides, converted to pixels.
        if (position == dataSource.getCount() - 1) {
            params.setMargins(0, 0, 0, 0);
        } else {
            params.setMargins(DisplayUtils.dpToPx(15.f, context), 0,
                    DisplayUtils.dpToPx(15.f, context), 0);
        }

        view.dividerView.setLayoutParams(params);
        // All three conditions must hold: servicer app, a nonzero expiry time and a zero finish
        // time. Otherwise the line is hidden, which also clears it on recycled rows.
        if (BaseApplication.isServicerApp() && courseMember.getExpireMillis() != 0 && courseMember.getFinishTime() == 0) {
            view.periodView.setVisibility(View.VISIBLE);
            view.periodView.setText(formatExpireTime(courseMember.getExpireMillis()));
        } else {
            view.periodView.setVisibility(View.GONE);
        }
        return convertView;
    }

}
