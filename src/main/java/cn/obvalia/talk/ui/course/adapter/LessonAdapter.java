/*
 * Binds purchase events into paged list rows; each row shows the purchased course's cover, price,
 * length, sales count, kind tag, shut tag and teacher name with country. getItemView reuses rows
 * through a holder kept in the view's tag. It fills the holder only for purchase events, reading
 * both the course and the user from the event's ClassOrder. The HomeModuleType given to the
 * constructor is kept and handed to the detail screen opened by a tap. hideLastDivider switches
 * off the divider that otherwise appears under the last row.
 */
package cn.obvalia.talk.ui.course.adapter;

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
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.PurchaseEvent;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;

public class LessonAdapter extends BaseListAdapter<PurchaseEvent> {

    /**
     * While true, only the last row shows its divider; once hideLastDivider clears it, no row
     * shows one.
     */
    private boolean showDivider = true;
    /**
     * Field initializers run right after the super constructor call, so this reads the base
     * adapter's context once that constructor has returned.
     */
    private LayoutInflater inflater = LayoutInflater.from(context);
    /**
     * Where the list was opened from; never null after construction, because it defaults to
     * kUnKnown.
     */
    private HomeModuleType courseFrom;

    public LessonAdapter(Context context, DataSource<? extends PurchaseEvent> dataSource,
                         HomeModuleType courseFrom) {
        super(context, dataSource);
        showDivider = true;
        // A null courseFrom falls back to kUnKnown, so the click handler never passes null on to
        // the detail screens.
        this.courseFrom = HomeModuleType.kUnKnown;
        if (null != courseFrom) {
            this.courseFrom = courseFrom;
        }
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no view to recycle; the holder caches the child
        // lookups in the tag so later binds skip findViewById.
        if (convertView == null) {
            LessonViewHolder holder = new LessonViewHolder();
            convertView = inflater.inflate(AppResources.LayoutResources.view_item_lesson, null);
            holder.itemLayout = convertView.findViewById(AppResources.IdResources.vgItem);
            holder.divider = convertView.findViewById(AppResources.IdResources.divider);
            holder.pictureAvatar = convertView.findViewById(AppResources.IdResources.pvAvatar);
            holder.avatar = convertView.findViewById(AppResources.IdResources.imvAvatar);
            holder.courseName = convertView.findViewById(AppResources.IdResources.tvCourseName);
            holder.price = convertView.findViewById(AppResources.IdResources.tvCoursePrice);
            holder.duration = convertView.findViewById(AppResources.IdResources.tvDuration);
            holder.officialTag = convertView.findViewById(AppResources.IdResources.tvOfficial);
            holder.sellCount = convertView.findViewById(AppResources.IdResources.tvSellCount);
            holder.stopSellingTag = convertView.findViewById(AppResources.IdResources.tvStopSelling);
            holder.teacherName = convertView.findViewById(AppResources.IdResources.tvName);
            convertView.setTag(holder);
        }

        // Every view this method returns carries the holder set above, so the cast holds for
        // recycled rows too.
        final LessonViewHolder holder = (LessonViewHolder) convertView.getTag();
        // Only purchase events are bound; their data is a ClassOrder that carries both the course
        // and the user shown in the row.
        if (((PurchaseEvent) this.getItem(position)).getType() == PurchaseEvent.PurchaseType.kPurchase) {
            final ClassOrder classOrder = (ClassOrder) ((PurchaseEvent) this.getItem(position)).getData();
            final Course course = classOrder.getCourse();
            final GroupMember member = classOrder.getUserInfo();
            holder.courseName.setText(course.getTitle());
            // The course price is passed to FormatUtils.formatCents as a long and shown after the
            // currency unit string.
            holder.price.setText(inflater.getContext().getResources().getString(AppResources.StringRes.rmb_unit) + FormatUtils.formatCents((long) course.getPrice()));

            // With five rows, getCount() - 1 is 4, so only the row at position 4 shows the
            // divider, and no row does after hideLastDivider.
            if (showDivider && position == getCount() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            // Suffix with the member's country name when it is a known country
            String country = "";
            // The member's country code is compared with each cached country's domain. The first
            // match gives "·" followed by the Chinese name or the other name, depending on the
            // locale. With no match, or with no member or country, the suffix stays empty.
            if (null != member && !TextUtils.isEmpty(member.getCountry())) {
                for (CountryInfo countryInfo : ServiceLocator.getCacheStore()
                        .getCountries()) {
                    if (member.getCountry().equals(countryInfo.getDomain())) {
                        country = "·" + (DisplayUtils.isChineseLocale() ? countryInfo
                                .getChineseName() : countryInfo.getCountry());
                        break;
                    }
                }
            }

            // A count of zero or less hides the sales line instead of showing zero buyers.
            if (course.getSellCount() > 0) {
                holder.sellCount.setVisibility(View.VISIBLE);
                holder.sellCount.setText(context.getString(AppResources.StringRes.hand_pick_lesson_buyer_count, course.getSellCount()));
            } else {
                holder.sellCount.setVisibility(View.GONE);
            }

            // Without a cover URL the image is cleared, so a recycled row does not keep another
            // course's cover.
            if (course.getCover() != null && !TextUtils.isEmpty(course.getCover().getTinyUrl())) {
                // Load the rounded cover once the image view is about to be drawn
                holder.avatar.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The corner radius is 4dp converted to pixels for this context.
                                ServiceLocator.getPushService().displayRounded(course.getCover().getTinyUrl(), holder.avatar,
                                        DisplayUtils.dp2px(4.0f, context));
                                // Removing the listener after its first pass makes the load run
                                // once per registration instead of on every frame.
                                holder.avatar.getViewTreeObserver().removeOnPreDrawListener(this);
                                // Returning true lets the current draw go ahead.
                                return true;
                            }
                        });
            } else {
                holder.avatar.setImageDrawable(null);
            }

            holder.duration.setVisibility(View.VISIBLE);
            holder.pictureAvatar.setVisibility(View.VISIBLE);
            // Official and joint class courses with a positive lessonNum show a lesson count: the
            // singular string for exactly one, the plural one above one. A lessonNum of 3, for
            // example, gives the plural string with 3. A count of zero or less shows minutes
            // instead.
            if (course.getCourseType() == CourseType.kOfficialClass || course.getCourseType() == CourseType.kJointClass) {
                if (course.getLessonNum() <= 0) {
                    holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
                } else {
                    if (course.getLessonNum() > 1) {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_counts, course.getLessonNum()));
                    } else {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_count, course.getLessonNum()));
                    }
                }
            } else if (course.getCourseType() == CourseType.kOrdinaryClass) {
                // Ordinary class courses count the entries of their lesson description array
                // instead of using lessonNum; an empty array falls back to minutes.
                if (course.getLessonDescJsonArray().length() > 0) {
                    if (course.getLessonDescJsonArray().length() > 1) {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_counts, course.getLessonDescJsonArray().length()));
                    } else {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_count, course.getLessonDescJsonArray().length()));
                    }
                } else {
                    holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
                }
            } else if (course.getCourseType() == CourseType.kOrdinary) {
                holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
            } else if (course.getCourseType() == CourseType.kOfficial) {
                holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
            } else {
                holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
            }

            // Ordinary one-to-one courses load the member's avatar image URL, with the default
            // avatar as fallback. Other types load the member's avatar field with the round logo.
            // When there is no member, the name is blank for ordinary courses and a generic
            // teacher label for the rest.
            if (course.getCourseType() == CourseType.kOrdinary) {
                if (null != member) {
                    holder.teacherName.setText(member.getRemarkName() + country);
                    ServiceLocator.getPushService().displayWithDefault(member.getAvatarImage().getUrl(), holder.pictureAvatar, AppResources.ImageResources.default_avatar);
                } else {
                    holder.teacherName.setText("");
                    holder.pictureAvatar.setImageResource(AppResources.ImageResources.default_avatar);
                }
            } else {
                if (null != member) {
                    holder.teacherName.setText(member.getRemarkName() + country);
                    ServiceLocator.getPushService().displayWithDefault(member.getAvatar(), holder.pictureAvatar, AppResources.DrawableResources.palfish_share_logo_round);
                } else {
                    holder.teacherName.setText(context.getString(AppResources.StringRes.good_palfish_teacher));
                    holder.pictureAvatar.setImageResource(AppResources.DrawableResources.palfish_share_logo_round);
                }
            }

            // Class kinds get the blue class tag, one-to-one kinds the yellow tag, and any other
            // type hides it. The third check reads the type from the order rather than from the
            // course.
            holder.officialTag.setVisibility(View.VISIBLE);
            if (course.getCourseType() == CourseType.kOrdinaryClass
                    || course.getCourseType() == CourseType.kJointClass || classOrder.getCourseType() == CourseType.kOfficialClass) {
                holder.officialTag.setBackgroundResource(AppResources.DrawableResources.btn_corner_br_lt_blue);
                holder.officialTag.setText(context.getString(AppResources.StringRes.class_course_title2));
            } else if (course.getCourseType() == CourseType.kOrdinary || course.getCourseType() == CourseType.kOfficial) {
                holder.officialTag.setBackgroundResource(AppResources.DrawableResources.btn_corner_br_lt_yellow);
                holder.officialTag.setText(context.getString(AppResources.StringRes.one_vs_one_course));
            } else {
                holder.officialTag.setVisibility(View.GONE);
            }

            if (course.isShut()) {
                holder.stopSellingTag.setVisibility(View.VISIBLE);
            } else {
                holder.stopSellingTag.setVisibility(View.GONE);
            }

            // A new listener is set on each bind so a tap opens the course bound now, not one left
            // over from a recycled row.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The base adapter's emptyHint and loadingHint serve as the reported event's
                    // name and label; when emptyHint is empty, no event is reported.
                    if (!TextUtils.isEmpty(emptyHint)) {
                        EventReporter.reportEvent(context, emptyHint, loadingHint);
                    }
                    // Only official courses that have a member open the official detail screen,
                    // with the member as teacher and courseFrom in the state; every other case
                    // opens the ordinary detail screen.
                    if (course.getCourseType() == CourseType.kOfficial && null != member) {
                        CourseDetailState state = new CourseDetailState();
                        state.courseType = courseFrom;
                        OfficialCourseDetailActivity.start(context, course, new TeacherInfo(member), state);
                    } else {
                        CourseDetailActivity.start(context, course, courseFrom, false);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Caches one row's child views and is stored as that row's tag.
     */
    private class LessonViewHolder {
        private View itemLayout;
        private View divider;

        public ImageView pictureAvatar;
        public ImageView avatar;
        public TextView courseName;
        public TextView price;
        public TextView duration;
        public TextView sellCount;
        public TextView officialTag;
        public TextView stopSellingTag;
        public TextView teacherName;
    }

    /**
     * Returns this so the call can be chained after the constructor; it affects rows bound after
     * the call.
     */
    public LessonAdapter hideLastDivider() {
        this.showDivider = false;
        return this;
    }

}
