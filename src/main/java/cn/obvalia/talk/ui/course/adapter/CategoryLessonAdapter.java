/*
 * Renders each course from a paged data source as one list row. The row shows the teacher's name,
 * avatar and country flag, a course-type label, the title with any filter match coloured, and the
 * price. It also shows a lesson count or a duration, a sales count and a recommend tag.
 * getItemView reuses rows through a view holder kept in the view's tag, and it resets every widget
 * whose state varies on each bind so a recycled row keeps nothing from the course it showed
 * before. Tapping a row opens the course detail screen, with the adapter's source module type
 * written into the detail state.
 */
package cn.obvalia.talk.ui.course.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.CurriculumRequest;
import cn.obvalia.talk.curriculum.query.GroupHaveRequest;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

public class CategoryLessonAdapter extends BaseListAdapter<Course> {
    /**
     * Built in a field initializer, which Java runs after super(...) returns, so it reads the
     * inherited context field as the superclass constructor left it.
     */
    private LayoutInflater inflater = LayoutInflater.from(context);
    /**
     * When non-empty, the first case-insensitive occurrence of this text in a course title is
     * drawn in green.
     */
    private String filter;
    /**
     * Copied into the detail state on every row click; the constructor never leaves it null.
     */
    private HomeModuleType sourceType;

    public CategoryLessonAdapter(Context context, DataSource<? extends Course> dataSource,
                                 HomeModuleType sourceType) {
        super(context, dataSource);
        // A null module type is replaced by kUnKnown, so the click handler never stores null in
        // the detail state.
        this.sourceType = sourceType == null ? HomeModuleType.kUnKnown : sourceType;
    }

    /**
     * Reads the teacher's description from the data source itself, but only when it is one of the
     * two request types. Any other source gives an empty string, so the name line then ends in two
     * trailing spaces.
     */
    private String getTeacherDesc(long teacherId) {
        if (dataSource instanceof CurriculumRequest) {
            return ((CurriculumRequest) dataSource).getUserDesc(teacherId);
        } else if (dataSource instanceof GroupHaveRequest) {
            return ((GroupHaveRequest) dataSource).getDescription(teacherId);
        }

        return "";
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            CategoryLessonViewHolder holder = new CategoryLessonViewHolder();

            // Inflated with a null parent, so the layout root's own layout params are not applied
            // until the list attaches the row.
            convertView = inflater.inflate(R.layout.view_item_category_lesson, null);
            holder.itemLayout = convertView.findViewById(R.id.vgItem);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.avatar = convertView.findViewById(R.id.pvAvatar);
            holder.flag = (ImageView) convertView.findViewById(R.id.pvFlag);
            holder.courseName = convertView.findViewById(R.id.tvCourseName);
            holder.price = convertView.findViewById(R.id.tvCoursePrice);
            holder.duration = (TextView) convertView.findViewById(R.id.tvDuration);
            holder.label = (TextView) convertView.findViewById(R.id.tvLabel);
            holder.sellCount = convertView.findViewById(R.id.tvSellCount);
            holder.teacherName = convertView.findViewById(R.id.tvName);
            holder.recommendTag = convertView.findViewById(R.id.tvRecommendTag);
            convertView.setTag(holder);
        }

        // Read here for both new and recycled rows, because the branch above stores the holder
        // only when it creates one.
        CategoryLessonViewHolder holder = (CategoryLessonViewHolder) convertView.getTag();
        final Course course = (Course) getItem(position);

        // The flag is hidden first and shown again only on a successful country match, so a
        // recycled row never keeps another teacher's flag.
        holder.flag.setVisibility(View.GONE);
        if (null != course.getTeacher()) {
            holder.teacherName.setText(course.getTeacher().getName() + "  " + getTeacherDesc(course.getTeacher().getId()));
            // Ordinary and ordinary-class courses fall back to the default avatar while the image
            // loads. All other course types fall back to the round logo drawable.
            ServiceLocator.getPushService().displayWithPlaceholder(course.getTeacher().getAvatar(), holder.avatar,
                    course.getCourseType() != CourseType.kOrdinary
                            && course.getCourseType() != CourseType.kOrdinaryClass
                            ? R.drawable.palfish_share_logo_round : R.mipmap.default_avatar);

            // Show the flag of the teacher's country, if it is known
            if (!TextUtils.isEmpty(course.getTeacher().getCountry())) {
                // Scans the cached countries in order for a domain equal to the teacher's country.
                // The first match ends the loop even when it has no image, in which case the flag
                // stays hidden.
                for (CountryInfo ci : ServiceLocator.getCacheStore().getCountries()) {
                    if (ci.getDomain().equals(course.getTeacher().getCountry())) {
                        if (ci.getUri() != null) {
                            holder.flag.setVisibility(View.VISIBLE);
                            holder.flag.setImageBitmap(ci.getUri().getBitmap());
                        }
                        break;
                    }
                }
            }
            // A new listener is set on every bind, capturing this row's final course, so the
            // listener left by a recycled row is replaced.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileLauncher.launchProfile(context, course.getTeacher());
                }
            });
        } else {
            // Without a teacher, ordinary courses get a blank name and the default avatar. Every
            // other type gets a generic teacher string and the logo. Both branches clear the
            // avatar listener so a recycled row cannot open a previous teacher's profile.
            if (course.getCourseType() == CourseType.kOrdinary) {
                holder.teacherName.setText("");
                holder.avatar.setImageResource(R.mipmap.default_avatar);
                holder.avatar.setOnClickListener(null);
            } else {
                holder.teacherName.setText(context.getString(R.string.good_palfish_teacher));
                holder.avatar.setImageResource(R.drawable.palfish_share_logo_round);
                holder.avatar.setOnClickListener(null);
            }
        }

        // The three class types get the blue class label, ordinary and official courses get the
        // yellow one-to-one label, and any other type hides the label.
        if (course.getCourseType() == CourseType.kOrdinaryClass || course.getCourseType() == CourseType.kJointClass || course.getCourseType()==CourseType.kOfficialClass) {
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setBackgroundResource(R.drawable.bg_multiline_edit_selector_blue);
            holder.label.setText(context.getString(R.string.class_course_title2));
            holder.label.setTextColor(context.getResources().getColor(R.color.main_blue));
        } else if ((course.getCourseType() == CourseType.kOrdinary) || (course.getCourseType() == CourseType.kOfficial)){
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setBackgroundResource(R.drawable.bg_multiline_edit_selector_yellow);
            holder.label.setText(context.getString(R.string.one_vs_one_course));
            holder.label.setTextColor(context.getResources().getColor(R.color.main_yellow));
        }else {
            holder.label.setVisibility(View.GONE);
        }

        // Matching is done on upper-cased copies, but the original title is displayed. For
        // example, title "Daily English" with filter "eng" finds "ENG" at index 6 of "DAILY
        // ENGLISH", so 3 characters starting at index 6 are coloured.
        if (!TextUtils.isEmpty(filter) && course.getTitle().toUpperCase().contains(filter.toUpperCase())) {
            holder.courseName.setText(
                    SpanUtils.setColor(
                            course.getTitle().toUpperCase().indexOf(filter.toUpperCase()),
                            filter.length(),
                            course.getTitle(),
                            context.getResources().getColor(R.color.main_green)));
        } else {
            holder.courseName.setText(course.getTitle());
        }
        // The price is cast to long and formatted by formatCents, then prefixed with the currency
        // unit string.
        holder.price.setText(inflater.getContext().getResources().getString(R.string.rmb_unit)
                + FormatUtils.formatCents((long) course.getPrice()));

        // Official and joint classes with a positive lesson number show that number, using the
        // plural string above 1 and the singular string at exactly 1. An official class with
        // lesson number 0 falls through to the minutes branch.
        if ((course.getCourseType() == CourseType.kOfficialClass || course.getCourseType() == CourseType.kJointClass)
                && course.getLessonNum() > 0) {
            if (course.getLessonNum() > 1) {
                holder.duration.setText(context.getString(R.string.class_course_lesson_counts, course.getLessonNum()));
            } else {
                holder.duration.setText(context.getString(R.string.class_course_lesson_count, course.getLessonNum()));
            }
        } else if (course.getCourseType() == CourseType.kOrdinaryClass
                && course.getLessonDescJsonArray().length() > 0) {
            if (course.getLessonDescJsonArray().length() > 1) {
                holder.duration.setText(context.getString(R.string.class_course_lesson_counts, course.getLessonDescJsonArray().length()));
            } else {
                holder.duration.setText(context.getString(R.string.class_course_lesson_count, course.getLessonDescJsonArray().length()));
            }
        } else {
            holder.duration.setText(course.getDurationMinutes() + context.getString(R.string.mins_unit));
        }
        // A zero or negative sales count hides the view instead of showing a zero.
        if (course.getSellCount() > 0) {
            holder.sellCount.setVisibility(View.VISIBLE);
            holder.sellCount.setText(context.getString(R.string.hand_pick_lesson_buyer_count, course.getSellCount()));
        } else {
            holder.sellCount.setVisibility(View.GONE);
        }
        holder.recommendTag.setVisibility(course.hasBanner() ? View.VISIBLE : View.GONE);

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is reported only when the inherited emptyHint is non-empty, and it
                // passes emptyHint and loadingHint to the reporter.
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }

                // A fresh state object is made on each tap, carrying only the module type passed
                // to the adapter.
                CourseDetailState state = new CourseDetailState();
                state.courseType = sourceType;
                CourseDetailActivity.start(context, course, state);
            }
        });

        return convertView;
    }

    /**
     * Holds the row's child views so a rebind skips the findViewById lookups.
     */
    private class CategoryLessonViewHolder {
        public ImageView flag;
        public TextView teacherName;
        public ImageView avatar;
        public TextView courseName;
        private View itemLayout;
        public TextView price;
        public TextView duration;
        public TextView label;
        public TextView sellCount;
        private View divider;
        private TextView recommendTag;
    }
}
