/*
 * Binds each Course from a paging data source into a recycled list row. The row shows the title
 * (with an optional keyword highlight), the price, the sell count, a rounded cover, a lesson-count
 * or duration line, the teacher name with a country suffix, a course-type tag, and a click handler
 * that opens a detail screen. Rows are reused through a ViewHolder kept as the view's tag, so
 * every branch sets each widget's text and visibility again. The showDetail flag, fixed at
 * construction, picks between a full row with avatar and duration and a compact row. In the
 * compact row the teacher-name field carries the lesson count or duration instead. setKeyword,
 * setTeacher and disableDivider only change fields, so their effect appears when rows are next
 * bound.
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
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

public class LessonCourseAdapter extends BaseListAdapter<Course> {
    private LayoutInflater inflater;
    /**
     * Handed to the detail screens when a row is clicked; the constructor replaces a null type
     * with kUnKnown, so it is never null here.
     */
    private HomeModuleType courseType;
    /**
     * Used only on click: a kOfficial course opens the official detail screen with this teacher
     * when it is non-null, otherwise the ordinary detail screen.
     */
    private TeacherInfo teacher;
    /**
     * True gives the full row with avatar and duration; false gives the compact row where the
     * teacher-name field shows lesson count or minutes.
     */
    private boolean showDetail;
    /**
     * Cleared by disableDivider; it only affects the last row, since no other row ever shows the
     * divider.
     */
    private boolean showDivider = true;
    /**
     * Null or empty turns highlighting off; the match is case-insensitive.
     */
    private String keyword;

    /**
     * Defaults to the full detailed row.
     */
    public LessonCourseAdapter(Context context, DataSource<? extends Course> dataSource, HomeModuleType type) {
        this(context, dataSource, type, true);
    }

    public LessonCourseAdapter(Context context, DataSource<? extends Course> dataSource,
                               HomeModuleType type, boolean showDetail) {
        super(context, dataSource);
        inflater = LayoutInflater.from(context);
        showDivider = true;
        this.showDetail = showDetail;
        this.courseType = (null == type? HomeModuleType.kUnKnown : type);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {

        // Views are only inflated and looked up when no recycled row is offered; a reused row
        // brings its holder back through getTag.
        if (null == convertView) {
            final ViewHolder holder = new ViewHolder();

            convertView = inflater.inflate(AppResources.LayoutResources.view_item_lesson, null);

            holder.itemView = convertView.findViewById(AppResources.IdResources.vgItem);
            holder.divider = convertView.findViewById(AppResources.IdResources.divider);
            holder.avatar = convertView.findViewById(AppResources.IdResources.pvAvatar);
            holder.coverImage = convertView.findViewById(AppResources.IdResources.imvAvatar);
            holder.courseName = convertView.findViewById(AppResources.IdResources.tvCourseName);
            holder.price = convertView.findViewById(AppResources.IdResources.tvCoursePrice);
            holder.duration = (TextView) convertView.findViewById(AppResources.IdResources.tvDuration);
            holder.officialTag = convertView.findViewById(AppResources.IdResources.tvOfficial);
            holder.sellCount = convertView.findViewById(AppResources.IdResources.tvSellCount);
            holder.teacherName = convertView.findViewById(AppResources.IdResources.tvName);
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final Course course = (Course) getItem(position);

        // Both strings are upper-cased before matching, and the colour span starts at the first
        // match and runs for the keyword's length. For example, the title "Daily English" with
        // keyword "eng" matches at index 6, so "Eng" is coloured with length 3.
        if (!TextUtils.isEmpty(keyword) && course.getTitle().toUpperCase().contains(keyword.toUpperCase())) {
            holder.courseName.setText(SpanUtils.setColor(course.getTitle().toUpperCase().indexOf(keyword.toUpperCase()),
                    keyword.length(), course.getTitle(), context.getResources().getColor(AppResources.ColorResources.main_green)));
        } else {
            holder.courseName.setText(course.getTitle());
        }
        // The price is read as cents: it goes through formatCents and is prefixed with the
        // currency-unit string.
        holder.price.setText(inflater.getContext().getResources().getString(AppResources.StringRes.rmb_unit) + FormatUtils.formatCents((long) course.getPrice()));

        // For example, with 5 rows only position 4 shows the divider.
        if (showDivider && position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        // Suffix is a middle dot plus the localized name of the first cached country whose code
        // equals the teacher's code. It stays empty when there is no teacher, no code or no match.
        String country = "";
        if (course.getTeacher() != null && !TextUtils.isEmpty(course.getTeacher().getCountry())) {
            for (CountryInfo countryInfo : ServiceLocator.getCacheStore().getCountries()) {
                if (countryInfo.getCode().equals(course.getTeacher().getCountry())) {
                    country = "·" + (DisplayUtils.isChineseLocale() ? countryInfo.getChineseName() : countryInfo.getCountry());
                    break;
                }
            }
        }

        // A count of zero or below hides the field, so a recycled row never keeps another course's
        // count.
        if (course.getSellCount() > 0) {
            holder.sellCount.setVisibility(View.VISIBLE);
            holder.sellCount.setText(context.getString(AppResources.StringRes.hand_pick_lesson_buyer_count, course.getSellCount()));
        } else {
            holder.sellCount.setVisibility(View.GONE);
        }

        // The cover is loaded just before the first draw, after layout, when the view has a size.
        // Corners are rounded to 4dp. The listener removes itself so the image loads once, and
        // returning true lets the frame draw. With no cover URL nothing is loaded and the image is cleared.
        if (null != course.getCover() && !TextUtils.isEmpty(course.getCover().getTinyUrl())) {
            holder.coverImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ServiceLocator.getPushService().displayRounded(course.getCover().getTinyUrl(), holder.coverImage,
                            DisplayUtils.dpToPx(4.0F, context));
                    holder.coverImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        } else {
            holder.coverImage.setImageDrawable(null);
        }

        // Minutes are shown as the number followed by this unit string, e.g. 45 and the unit.
        String unit = context.getString(AppResources.StringRes.mins_unit);
        if (showDetail) {
            holder.duration.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.VISIBLE);

            // Official and joint classes with at least one lesson show a count: the plural string
            // when above 1 and the singular string for exactly 1.
            if ((course.getCourseType() == CourseType.kOfficialClass || course
                    .getCourseType() == CourseType.kJointClass)
                    && course.getLessonNum() > 0) {
                if (course.getLessonNum() > 1) {
                    holder.duration.setText(context.getString(
                            AppResources.StringRes.class_course_lesson_counts, course.getLessonNum()));
                } else {
                    holder.duration.setText(context.getString(
                            AppResources.StringRes.class_course_lesson_count, course.getLessonNum()
                    ));
                }
            } else if(course.getCourseType() == CourseType.kOrdinaryClass
                    && course.getLessonDescJsonArray().length() > 0) {
                    // Ordinary classes count the entries of their lesson-description JSON array
                    // instead of getLessonNum.
                    if (course.getLessonDescJsonArray().length() > 1) {
                        holder.duration.setText(context.getString(
                                AppResources.StringRes.class_course_lesson_counts,
                                course.getLessonDescJsonArray().length()));
                    } else {
                        holder.duration.setText(context.getString(
                                AppResources.StringRes.class_course_lesson_count,
                                course.getLessonDescJsonArray().length()));
                    }
            } else {
                // Every other type, or a class with no lessons, falls back to the duration in
                // minutes.
                holder.duration.setText(course.getDurationMinutes() + unit);
            }
            // kOrdinary loads the teacher's avatar-image URL with the default-avatar placeholder.
            // Other types use getAvatar with the round logo, and with no teacher they show a fixed
            // name string and the logo.
            if (course.getCourseType() == CourseType.kOrdinary) {
                holder.teacherName.setText(course.getTeacher().getRemarkName() + country);
                ServiceLocator.getPushService().displayWithPlaceholder(course.getTeacher().getAvatarImage().getUrl(), holder.avatar, AppResources.MipmapResources.default_avatar);
            } else {
                if (null != course.getTeacher()) {
                    holder.teacherName.setText(course.getTeacher().getRemarkName() + country);
                    ServiceLocator.getPushService().displayWithPlaceholder(course.getTeacher().getAvatar(), holder.avatar,
                            AppResources.DrawableResources.palfish_share_logo_round);
                } else {
                    holder.teacherName.setText(context.getString(AppResources.StringRes.good_palfish_teacher));
                    holder.avatar.setImageResource(AppResources.DrawableResources.palfish_share_logo_round);
                }
            }
        } else {
            // Compact row: duration and avatar are hidden, and the three class types show their
            // lesson count in the name field. A count of 0 or 1 uses the singular string.
            holder.duration.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.GONE);
            if (course.getCourseType() == CourseType.kOrdinaryClass
                    || course.getCourseType() == CourseType.kJointClass
                    || course.getCourseType() == CourseType.kOfficialClass) {
                if (course.getLessonNum() > 1) {
                    holder.teacherName.setText(context.getResources().getString(
                            AppResources.StringRes.class_course_lesson_counts,
                            course.getLessonNum()));
                } else {
                    holder.teacherName.setText(context.getResources().getString(
                            AppResources.StringRes.class_course_lesson_count,
                            course.getLessonNum()));
                }
            } else {
                holder.teacherName.setText(course.getDurationMinutes() + unit);
            }
        }

        // Reset to visible first because a recycled row may have it hidden. Class types get the
        // blue tag, the two one-to-one types get the yellow tag, and any other type hides it.
        holder.officialTag.setVisibility(View.VISIBLE);
        if (course.getCourseType() == CourseType.kOrdinaryClass
                || course.getCourseType() == CourseType.kJointClass
                || course.getCourseType() == CourseType.kOfficialClass) {
            holder.officialTag.setBackgroundResource(AppResources.DrawableResources.btn_corner_br_lt_blue);
            holder.officialTag.setText(context.getString(AppResources.StringRes.class_course_title2));
        } else if (course.getCourseType() == CourseType.kOrdinary
                || course.getCourseType() == CourseType.kOfficial) {
            holder.officialTag.setBackgroundResource(AppResources.DrawableResources.btn_corner_br_lt_yellow);
            holder.officialTag.setText(context.getString(AppResources.StringRes.one_vs_one_course));
        } else {
            holder.officialTag.setVisibility(View.GONE);
        }

        // A new listener is set on every bind so that it captures this row's course rather than
        // the one the view showed before. An event is reported only when the inherited emptyHint
        // is non-empty.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                // The official screen needs a teacher, so without setTeacher even kOfficial
                // courses open the ordinary detail screen.
                if (course.getCourseType() == CourseType.kOfficial && teacher != null) {
                    CourseDetailState courseDetailState = new CourseDetailState();
                    courseDetailState.courseType = courseType;
                    OfficialCourseDetailActivity.start(context, course, teacher, courseDetailState);
                } else {
                    CourseDetailActivity.start(context, course, courseType, false);
                }

            }
        });
        return convertView;
    }

    /**
     * Takes effect on clicks from rows bound after this call.
     */
    public void setTeacher(TeacherInfo teacher) {
        this.teacher = teacher;
    }

    /**
     * Cached child views of one row, created once per inflated view and stored as its tag.
     */
    private class ViewHolder {
        private View itemView;
        private View divider;
        public ImageView avatar;
        public ImageView coverImage;
        public TextView courseName;
        public TextView price;
        public TextView duration;
        public TextView sellCount;
        public TextView officialTag;
        public TextView teacherName;
    }

    /**
     * Only rows bound after this call use the new keyword.
     */
    public void setKeyword(String key) {
        this.keyword = key;
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public LessonCourseAdapter disableDivider() {
        showDivider = false;
        return this;
    }
}
