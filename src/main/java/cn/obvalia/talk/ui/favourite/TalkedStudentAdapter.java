/*
 * Renders TeacherDetail rows with avatar, remark name and a per-minute price, and handles three
 * gestures on them. A tap on the row may report an event and opens the profile. A tap on the price
 * or edit icon starts MyPriceActivity for a result. A long press offers cancelling the special
 * price; when the server call succeeds, the item is updated locally and the list redraws. The
 * casts to Activity require the adapter to be built with an Activity context. The position field
 * is set from outside through setPosition rather than per row.
 */
package cn.obvalia.talk.ui.favourite;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.chat.PriceType;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.my.price.MyPriceActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.PriceApi;

import java.util.ArrayList;

public class TalkedStudentAdapter extends BaseListAdapter<TeacherDetail> {

    private LayoutInflater inflater;

    /**
     * Only setPosition assigns this value, and MyPriceActivity receives it. The row index given to
     * getItemView is not used for that call.
     */
    private int position;

    /**
     * Stored in the row's tag so recycled rows reuse the looked-up views.
     */
    private class TalkedStudentViewHolder {
        public View rootView;
        public PictureView avatar;
        public TextView nameView;
        public View divider;
        public TextView priceView;
        public ImageView modifyIcon;
    }

    public TalkedStudentAdapter(Context context,
                                DataSource<? extends TeacherDetail>
                                        dataSource) {
        super(context, dataSource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View getItemView(int i, View view, ViewGroup viewGroup) {
        TalkedStudentViewHolder talkedStudentViewHolder;

        if (view == null) {
            talkedStudentViewHolder = new TalkedStudentViewHolder();
            // Inflated without a parent, so the 65dp-high, full-width list params are applied by
            // hand below.
            view = inflater.inflate(R.layout.view_item_talked_student_info, null);
            talkedStudentViewHolder.avatar = view.findViewById(R.id.pvAvatar);
            talkedStudentViewHolder.nameView = view.findViewById(R.id.tvName);
            talkedStudentViewHolder.divider = view.findViewById(R.id.viewDivider);
            talkedStudentViewHolder.rootView = view.findViewById(R.id.rootView);
            talkedStudentViewHolder.modifyIcon = view.findViewById(R.id.imvModify);
            talkedStudentViewHolder.priceView = view.findViewById(R.id.tvPrice);

            view.setTag(talkedStudentViewHolder);

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPx(65, context));
            view.setLayoutParams(layoutParams);
        } else {
            talkedStudentViewHolder = (TalkedStudentViewHolder) view.getTag();
        }
        final TeacherDetail talkingTargetDetail = dataSource.getItem(i);
        talkedStudentViewHolder.avatar.setData(talkingTargetDetail.getAvatarImage());

        talkedStudentViewHolder.nameView.setText(talkingTargetDetail.getRemarkName());

        // If getPriceText returns "2" and the minute string is "min", the text reads "￥2/min".
        talkedStudentViewHolder.priceView.setText(
                "￥" + talkingTargetDetail.getPriceText() + "/" + context.getString(R.string.minute));

        // Only kSpecPrice shows in green; every other price type uses the grey text_color_92.
        if (talkingTargetDetail.getPriceType() == PriceType.kSpecPrice) {
            talkedStudentViewHolder.priceView.setTextColor(
                    context.getResources().getColor(R.color.main_green)
            );
        } else {
            talkedStudentViewHolder.priceView.setTextColor(
                    context.getResources().getColor(R.color.text_color_92)
            );
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (talkingTargetDetail != null) {
                    // The inherited emptyHint and loadingHint serve as the event name and label.
                    // No event is sent when emptyHint is empty, but the profile still opens.
                    if (!TextUtils.isEmpty(emptyHint)) {
                        EventReporter.reportEvent(
                                context, emptyHint, loadingHint);
                    }

                    ProfileLauncher.launchProfile(context, talkingTargetDetail);
                }
            }
        });

        // One listener is shared by the price text and the edit icon.
        View.OnClickListener editOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPriceActivity.startForResult((Activity) context, talkingTargetDetail, position);
            }
        };

        // The long press returns true to consume the gesture, so the short-click listener on the
        // same view does not also fire.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                // The sheet has a single entry with id 1, and only that id is acted on below.
                items.add(new XCEditSheet.SheetItem(1, context.getString(R.string.my_activity_students_exclusive_cancle)));
                XCEditSheet.show((Activity) context, null, items, new XCEditSheet.EditSheetListener() {
                    @Override
                    public void onEditItemSelected(int id) {
                        if (1 == id) {
                            EventReporter.reportEvent(context, "lesson_detail", "取消专属价格点击");
                            PriceApi.cancelSpecPrice(talkingTargetDetail.getId(), new PriceApi.PriceCallback() {
                                @Override
                                public void onSuccess() {
                                    // The item is changed in place rather than reloaded. It
                                    // becomes kAssignPrice with the servicer account's price, and
                                    // notifyDataSetChanged redraws it with the grey colour.
                                    talkingTargetDetail.setPriceType(PriceType.kAssignPrice);
                                    ServicerProfile servicerProfile = ServiceLocator.getServicerAccount();
                                    talkingTargetDetail.setPrice(servicerProfile.getPrice());
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    // On failure the item is left unchanged and only the server's
                                    // message is shown.
                                    ToastUtil.showLongToast(errorMsg);
                                }
                            });
                        }
                    }
                });
                return true;
            }
        };

        talkedStudentViewHolder.modifyIcon.setOnClickListener(editOnClick);
        talkedStudentViewHolder.priceView.setOnClickListener(editOnClick);

        // The long press works on the price, the icon and the row's inner root view; a short tap
        // on the price or icon goes to editing instead.
        talkedStudentViewHolder.modifyIcon.setOnLongClickListener(longClickListener);
        talkedStudentViewHolder.priceView.setOnLongClickListener(longClickListener);
        talkedStudentViewHolder.rootView.setOnLongClickListener(longClickListener);


        // If the divider has no params yet, new ones are made at full width and 1px high.
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) talkedStudentViewHolder.divider.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }

        // The last row's divider spans the full width; others are inset 15dp on both sides.
        if (i == dataSource.getCount() - 1) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(DisplayUtils.dpToPx(15, context), 0,
                    DisplayUtils.dpToPx(15, context), 0);
        }

        talkedStudentViewHolder.divider.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Sets the value passed to MyPriceActivity on the next edit tap of any row.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
