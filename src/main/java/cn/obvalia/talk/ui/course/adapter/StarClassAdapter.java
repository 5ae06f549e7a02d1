/*
 * Binds each Course from the paged data source to a recycled row showing cover, title, next lesson
 * time, buyer count and teacher name, and opens the course detail screen on tap. Child views are
 * looked up once per new row and cached in a holder kept as the view's tag. The showDetailed flag
 * picks between two layouts of the same row. The detailed layout adds the teacher avatar and price
 * and counts lessons per course type, while the compact one hides both. The entry type given at
 * construction is passed unchanged to every detail screen opened from the list.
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
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

/**
 * 精品课和 Hand Pick 适配器
 */
public class StarClassAdapter extends BaseListAdapter<Course> {

    /**
     * When true, the divider is shown on the last row only and hidden on all others.
     */
    private boolean showDivider = true;
    private LayoutInflater inflater;
    /**
     * Set at construction; selects the detailed row (avatar, price, per-type lesson count) over
     * the compact one.
     */
    private boolean showDetailed;
    /**
     * Passed to the detail screen on each click; the constructor replaces a null argument with
     * kUnKnown.
     */
    private HomeModuleType entryType;

    public StarClassAdapter(Context context, DataSource<? extends Course> dataSource,
                            HomeModuleType entryType, boolean showDetailed) {
        super(context, dataSource);
        showDivider = true;
        inflater = LayoutInflater.from(context);
        this.showDetailed = showDetailed;
        this.entryType = entryType == null ? HomeModuleType.kUnKnown : entryType;
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup viewGroup) {

        // A null convertView means there is no row to reuse, so a new one is inflated and its
        // children are found once and kept in the holder; recycled rows reuse that holder from
        // their tag.
        if (view == null) {
            StarClassViewHolder newHolder = new StarClassViewHolder();
            view = inflater.inflate(AppResources.LayoutResources.view_item_star_class, null);

            newHolder.itemLayout = view.findViewById(AppResources.IdResources.vgItem);
            newHolder.divider = view.findViewById(AppResources.IdResources.divider);

            newHolder.teacherAvatar = view.findViewById(AppResources.IdResources.pvAvatar);
            newHolder.coverImage = view.findViewById(AppResources.IdResources.imvAvatar);
            newHolder.nextLessonTime = view.findViewById(AppResources.IdResources.tvNextLessonTime);
            newHolder.courseName = view.findViewById(AppResources.IdResources.tvCourseName);
            newHolder.coursePrice = view.findViewById(AppResources.IdResources.tvCoursePrice);
            newHolder.duration = view.findViewById(AppResources.IdResources.tvDuration);
            newHolder.sellCount = view.findViewById(AppResources.IdResources.tvSellCount);
            newHolder.teacherName = view.findViewById(AppResources.IdResources.tvName);
            view.setTag(newHolder);
        }
        final StarClassViewHolder holder = (StarClassViewHolder) view.getTag();

        final Course course = (Course) getItem(position);

        if (showDivider && position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // The stored next lesson time is multiplied by 1000 before formatting, so it is read as
        // seconds; the long literal keeps the product in long arithmetic, e.g. 1,700,000,000
        // becomes 1,700,000,000,000 without int overflow.
        holder.nextLessonTime.setText(TimeFormatter.formatTimeOfDay(course.getNextLessonTime() * 1000L));

        holder.courseName.setText(course.getTitle());

        // The buyer count shows only when positive; zero or a negative count hides the text.
        if (course.getSellCount() > 0) {
            holder.sellCount.setVisibility(View.VISIBLE);
            holder.sellCount.setText(context.getString(AppResources.StringRes.hand_pick_lesson_buyer_count, course.getSellCount()));
        } else {
            holder.sellCount.setVisibility(View.GONE);
        }
        // The cover loads from a pre-draw callback, which runs after layout, so the image view has
        // its size when displayRounded (4 dp corners) starts; the callback removes itself so it
        // fires once. Without a cover URL the image is cleared so a recycled row does not keep the
        // previous course's picture.
        if (course.getCover() != null && !TextUtils.isEmpty(course.getCover().getTinyUrl())) {
            holder.coverImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ServiceLocator.getPushService().displayRounded(course.getCover().getTinyUrl(), holder.coverImage, DisplayUtils.dp(4.0f, context));
                    holder.coverImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        } else {
            holder.coverImage.setImageDrawable(null);
        }
        // The country suffix stays empty when there is no teacher, no teacher country, or no
        // cached country whose domain equals it; on the first match it becomes "·" plus the
        // Chinese or the other name, depending on DisplayUtils.isChinese().
        String country = "";
        if (course.getTeacher() != null && !TextUtils.isEmpty(course.getTeacher().getCountry())) {
            for (CountryInfo info : ServiceLocator.getCacheStore().getCountries()) {
                if (info.getDomain().equals(course.getTeacher().getCountry())) {
                    country = "·" + (DisplayUtils.isChinese() ? info.getChineseName() : info.getCountry());
                    break;
                }
            }
        }

        if (showDetailed) {
            holder.teacherAvatar.setVisibility(View.VISIBLE);
            holder.coursePrice.setVisibility(View.VISIBLE);
            // The price is held in cents and shown after the currency unit string.
            holder.coursePrice.setText(inflater.getContext().getResources().getString(AppResources.StringRes.rmb_unit)
                    + FormatUtils.formatCents(course.getPrice()));

            // Official and joint classes count lessons with getLessonNum: above 1 uses the plural
            // string (3 gives class_course_lesson_counts with 3), exactly 1 uses the singular, and
            // 0 or less falls back to the duration in minutes.
            if (course.getCourseType() == CourseType.kOfficialClass || course.getCourseType() == CourseType.kJointClass) {
                if (course.getLessonNum() > 0) {
                    if (course.getLessonNum() > 1) {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_counts, course.getLessonNum()));
                    } else {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_count, course.getLessonNum()));
                    }
                } else {
                    holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
                }
            } else if (course.getCourseType() == CourseType.kOrdinaryClass) {
                // Ordinary classes take the lesson count from the length of the lesson description
                // JSON array, with the same plural, singular and minutes cases.
                if (course.getLessonDescJsonArray().length() > 0) {
                    if (course.getLessonDescJsonArray().length() > 1) {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_counts, course.getLessonDescJsonArray().length()));
                    } else {
                        holder.duration.setText(context.getString(AppResources.StringRes.class_course_lesson_count, course.getLessonDescJsonArray().length()));
                    }
                } else {
                    holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
                }
            } else {
                // Any other course type shows its duration in minutes.
                holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
            }
            // With a teacher, the name gets the country suffix and the avatar loads with the round
            // logo as placeholder; without one, a generic teacher label and that logo are shown.
            if (course.getTeacher() != null) {
                holder.teacherName.setText(course.getTeacher().getRemarkName() + country);
                ServiceLocator.getPushService().displayWithPlaceholder(course.getTeacher().getAvatar(), holder.teacherAvatar,
                        AppResources.DrawableResources.palfish_share_logo_round);
            } else {
                holder.teacherName.setText(context.getString(AppResources.StringRes.good_palfish_teacher));
                holder.teacherAvatar.setImageResource(AppResources.DrawableResources.palfish_share_logo_round);
            }
        } else {
            // Because rows are recycled, avatar and price visibility is set on every bind in both
            // modes.
            holder.teacherAvatar.setVisibility(View.GONE);
            holder.coursePrice.setVisibility(View.GONE);

            // A present teacher gives the remark name plus country suffix on both paths; only a
            // missing teacher yields the generic label.
            if (course.getCourseType() == CourseType.kOrdinary && course.getTeacher() != null) {
                holder.teacherName.setText(course.getTeacher().getRemarkName() + country);
            } else {
                if (course.getTeacher() != null) {
                    holder.teacherName.setText(course.getTeacher().getRemarkName() + country);
                } else {
                    holder.teacherName.setText(context.getString(AppResources.StringRes.good_palfish_teacher));
                }
            }
            // Compact rows read getLessonNum for all three class types, ordinary classes included,
            // and never fall back to minutes: 0 or 1 uses the singular string, e.g. 0 gives
            // class_course_lesson_count with 0.
            if (course.getCourseType() == CourseType.kOrdinaryClass
                    || course.getCourseType() == CourseType.kJointClass
                    || course.getCourseType() == CourseType.kOfficialClass) {
                if (course.getLessonNum() > 1) {
                    holder.duration.setText(context.getResources().getString(AppResources.StringRes.class_course_lesson_counts,
                            course.getLessonNum()));
                } else {
                    holder.duration.setText(context.getResources().getString(AppResources.StringRes.class_course_lesson_count,
                            course.getLessonNum()));
                }
            } else {
                holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
            }
        }

        // The listener is replaced on each bind so it captures the course at this position, not
        // the one a recycled row showed before.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty inherited emptyHint is reported as an event together with
                // loadingHint before the detail screen opens; an empty one skips reporting.
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                CourseDetailActivity.start(context, course, entryType, false);
            }
        });

        return view;
    }

    /**
     * Per-row cache of child views, created once per inflated row and reached through the view
     * tag.
     */
    private class StarClassViewHolder {
        private View itemLayout;
        private View divider;

        public ImageView teacherAvatar;//老师的头像
        public ImageView coverImage;//课程图片
        public TextView nextLessonTime;//下次上课时间
        public TextView courseName;//课程名称
        public TextView coursePrice;//课程价格
        public TextView duration;//课程时长
        public TextView sellCount;//购买次数
        public TextView teacherName;//老师名称
    }
}
