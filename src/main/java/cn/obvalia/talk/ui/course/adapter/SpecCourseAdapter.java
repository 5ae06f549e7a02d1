/*
 * Binds saved courses into recycled list rows and lets the user remove them from the collection.
 * getItemView fills title, price, a struck-through normal price for followed courses, a
 * lesson-count or duration line, the sold count, a type tag, an avatar chosen by course type, a
 * teacher level frame and a country flag. A click opens the course detail screen. A long press
 * shows a one-item sheet that calls CurriculumApi.collectCurriculum, then, on success, removes the
 * row from the data source when it is a CollectListRequest, or shows the error message in a toast.
 * The long-press path casts the context to Activity, so this adapter must be built with an
 * Activity context.
 */
package cn.obvalia.talk.ui.course.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.CollectListRequest;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

import java.util.ArrayList;

/**
 * 精品课程类
 */
public class SpecCourseAdapter extends BaseListAdapter<Course> {

    private LayoutInflater inflater;
    /**
     * Passed to the detail screen and the collect API; the constructor replaces null with
     * kUnKnown.
     */
    private HomeModuleType courseType;

    public SpecCourseAdapter(Context context, DataSource<? extends Course> dataSource, HomeModuleType type) {
        super(context, dataSource);
        inflater = LayoutInflater.from(context);
        this.courseType = (null == type? HomeModuleType.kUnKnown : type);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are looked up only on first inflation; reused rows get their holder back from the
        // tag.
        if (null == convertView) {
            holder = new ViewHolder();

            convertView = inflater.inflate(AppResources.LayoutResources.view_item_spec_course, null);

            holder.itemView = convertView.findViewById(AppResources.IdResources.vgItem);
            holder.divider = convertView.findViewById(AppResources.IdResources.divider);
            holder.avatar = (PictureView) convertView.findViewById(AppResources.IdResources.pvAvatar);
            holder.courseName = convertView.findViewById(AppResources.IdResources.tvCourseName);
            holder.price = convertView.findViewById(AppResources.IdResources.tvCoursePrice);
            holder.originalPrice = convertView.findViewById(AppResources.IdResources.tvOriginalPrice);
            holder.duration = convertView.findViewById(AppResources.IdResources.tvDuration);
            holder.sellCount = convertView.findViewById(AppResources.IdResources.tvSellCount);
            holder.flagImage = convertView.findViewById(AppResources.IdResources.imvFlag);
            holder.officialTag = convertView.findViewById(AppResources.IdResources.tvOfficial);
            holder.frame = convertView.findViewById(AppResources.IdResources.imvFrame);

            // setFlags replaces every paint flag with strike-through alone, so antialiasing has to
            // be switched back on afterwards. Done once per inflated view because the paint stays
            // with the recycled TextView.
            holder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.originalPrice.getPaint().setAntiAlias(true);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Course course = (Course) getItem(position);

        holder.courseName.setText(course.getTitle());
        holder.price.setText(context.getResources().getString(AppResources.StringRes.rmb_unit)
                + FormatUtils.formatCents((long) course.getPrice()));
        // Official and joint classes with lessons show a singular or plural lesson count, ordinary
        // classes count their lesson-description array, and everything else shows minutes.
        if ((course.getCourseType() == CourseType.kOfficialClass
                || course.getCourseType() == CourseType.kJointClass)
                && course.getLessonNum() > 0) {
            if (course.getLessonNum() > 1) {
                holder.duration.setText(context.getString(
                        AppResources.StringRes.class_course_lesson_counts, course.getLessonNum()));
            } else {
                holder.duration.setText(context.getString(
                        AppResources.StringRes.class_course_lesson_count, course.getLessonNum
                                ()));
            }
        } else if(course.getCourseType() == CourseType.kOrdinaryClass
                && course.getLessonDescJsonArray().length() > 0) {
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
            holder.duration.setText(course.getDurationMinutes() + context.getString(AppResources.StringRes.mins_unit));
        }
        // Blanked rather than hidden, so the row keeps its layout when nothing has sold.
        if (course.getSellCount() > 0) {
            holder.sellCount.setText(context.getString(AppResources.StringRes.my_course_sold, course.getSellCount()));
        } else {
            holder.sellCount.setText("");
        }

        // Shown again before choosing, because a recycled row may have hidden it. Class types are
        // blue, one-to-one types are yellow, and others are hidden.
        holder.officialTag.setVisibility(View.VISIBLE);
        if (course.getCourseType() == CourseType.kOrdinaryClass
                || course.getCourseType() == CourseType.kJointClass
                || course.getCourseType() == CourseType.kOfficialClass) {
            holder.officialTag.setBackgroundResource(AppResources.DrawableResources.bn_blue_selector);
            holder.officialTag.setText(context.getString(AppResources.StringRes.class_course_title2));
        } else if (course.getCourseType() == CourseType.kOrdinary
                || course.getCourseType() == CourseType.kOfficial) {
            holder.officialTag.setBackgroundResource(AppResources.DrawableResources.bn_yellow_selector);
            holder.officialTag.setText(context.getString(AppResources.StringRes.one_vs_one_course));
        } else {
            holder.officialTag.setVisibility(View.GONE);
        }

        // Only the last row shows the divider.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // The normal price is shown only for followed courses and is appended as already in yuan,
        // without the cents formatting used for the current price.
        if (course.isFollowed()) {
            holder.originalPrice.setText(inflater.getContext().getResources().getString(AppResources.StringRes.rmb_unit) + course.getNormalPriceYuan());
        } else {
            holder.originalPrice.setText("");
        }

        // Official and official-class courses use fixed icons. Others load, in order of
        // preference, the teacher's avatar, the first entry of getAvatars, or the cover's origin
        // URL.
        if (course.getCourseType() == CourseType.kOfficial) {
            holder.avatar.setImageResource(AppResources.DrawableResources.official_course_icon);
        } else if (course.getCourseType() == CourseType.kOfficialClass) {
            holder.avatar.setImageResource(AppResources.DrawableResources.official_class_icon);
        } else {
            String url;
            if (course.getTeacher() != null) {
                url = course.getTeacher().getAvatarImage().getUrl();
            } else if (course.getAvatars().size() > 0) {
                url = course.getAvatars().get(0).getTinyUrl();
            } else {
                url = course.getCover().getOriginUrl();
            }
            ServiceLocator.getPushService().displayWithPlaceholder(url, holder.avatar,
                    AppResources.MipmapResources.default_avatar);
        }

        // The level frame appears only for a teacher that has a level, and is hidden otherwise so
        // recycled rows do not keep it.
        if (course.getTeacher() != null && course.getTeacher().hasLevel()) {
            holder.frame.setVisibility(View.VISIBLE);
            holder.frame.setData(course.getTeacher().getLevelImage());
        } else {
            holder.frame.setVisibility(View.GONE);
        }

        // Hidden first, and shown only when the first country with a matching code has a non-null
        // URI. The loop stops at that match even when it has no URI.
        holder.flagImage.setVisibility(View.GONE);
        if (course.getTeacher() != null && !TextUtils.isEmpty(course.getTeacher().getCountry())) {
            for(CountryInfo countryInfo : ServiceLocator.getCacheStore().getCountries()) {
                if(countryInfo.getCode().equals(course.getTeacher().getCountry())) {
                    if (countryInfo.getUri() != null) {
                        holder.flagImage.setVisibility(View.VISIBLE);
                        holder.flagImage.setImageBitmap(countryInfo.getUri().getBitmap());
                    }
                    break;
                }
            }
        }

        // Rebound on every bind so the listener captures this row's course; the event is reported
        // only when the inherited emptyHint is non-empty.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                CourseDetailActivity.start(context, course, courseType, false);
            }
        });
        // Returning true consumes the long press so the click listener does not also fire.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                // The sheet holds a single item whose tag 1 is checked in the callback below.
                items.add(new XCEditSheet.SheetItem(1, context.getString(AppResources.StringRes.course_uncollect)));

                XCEditSheet.show((Activity)context, null, items,
                        new XCEditSheet.EditSheetListener() {
                            @Override
                            public void onEditItemSelected(int tag) {
                                if (1 == tag) {
                                    LoadingDialog.show((Activity)context);
                                    // The false flag is what this call passes for the uncollect
                                    // item; the loading dialog stays up until the request
                                    // finishes.
                                    CurriculumApi.collectCurriculum(context, course.getCourseId(),
                                            false, 0, courseType,
                                            new HttpTask.HttpTaskCallback() {
                                                @Override
                                                public void onTaskFinish(HttpTask httpTask) {
                                                    // Dismissed before the result is checked, so it
                                                    // closes on both success and failure.
                                                    LoadingDialog.dismiss((Activity)context);
                                                    if (httpTask.result.success) {
                                                        // Removes by the position captured at bind time.
                                                        // Data sources of other types are left unchanged.
                                                        if (dataSource instanceof CollectListRequest) {
                                                            ((CollectListRequest) dataSource).removeCollect(position);
                                                        }
                                                    } else {
                                                        ToastUtil.showLongToast(httpTask.result.errorMessage());
                                                    }
                                                }
                                            });
                                }
                            }
                        });
                return true;
            }
        });

        return convertView;
    }

    /**
     * Cached child views of one row, created once per inflated view and stored as its tag.
     */
    private class ViewHolder {
        private View itemView;
        private View divider;
        public PictureView avatar;
        public PictureView frame;
        public TextView courseName;
        public TextView price;
        public TextView originalPrice;
        public TextView duration;
        public TextView sellCount;
        public TextView officialTag;
        public ImageView flagImage;
    }
}
