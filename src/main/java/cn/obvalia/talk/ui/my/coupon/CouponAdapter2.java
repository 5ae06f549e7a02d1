/*
 * Binds a growing list of Coupon objects to small coupon rows in a list. The constructor copies
 * the first items, appendCoupons adds more and notifies the view, and getView reuses rows through
 * a holder stored as each view's tag. The status fixed at construction picks the colours and the
 * remains text, and for status 0 each coupon's usability decides whether its row is greyed. Dates
 * are built from timestamps in seconds.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.util.ArrayList;

public class CouponAdapter2 extends BaseAdapter {
    /**
     * A null list starts the adapter empty; the items are copied into the adapter's own list, so
     * later adds or removals on the caller's list are not seen.
     */
    public CouponAdapter2(Context context, ArrayList<Coupon> coupons, int couponStatus) {
        this.status = couponStatus;
        this.selectable = false;
        if (coupons != null) {
            this.coupons.addAll(coupons);
        }
        this.context = context;
    }

    /**
     * A null argument is ignored and triggers no redraw; otherwise the items go to the end and the
     * list is told to rebind.
     */
    public void appendCoupons(ArrayList<Coupon> coupons) {
        if (coupons != null) {
            this.coupons.addAll(coupons);
            notifyDataSetChanged();
        }
    }

    private ArrayList<Coupon> coupons = new ArrayList<>();
    private Context context;
    // 0: available, 1: used, otherwise overdue
    private int status;
    /**
     * Read only when a row is first inflated; it decides whether the selector icon is shown.
     */
    private boolean selectable;

    @Override
    public int getCount() {
        return coupons == null ? 0 : coupons.size();
    }

    @Override
    public Object getItem(int i) {
        return coupons.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    private class CouponViewHolder {
        ImageView selector;
        TextView quota;
        TextView brief;
        TextView time;
        TextView remains;

        ImageView repeatTop;
        ImageView cornerLeftTop;
        ImageView cornerRightTop;

        View rootView;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getView(int i, View view, ViewGroup viewGroup) {
        CouponViewHolder holder;
        // A row is inflated only when no recycled view is given; its holder is kept as the tag, so
        // later calls skip findViewById.
        if (null == view) {
            holder = new CouponViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_item_coupon_small, null);
            holder.rootView = view.findViewById(R.id.rootView);
            holder.time = view.findViewById(R.id.tvTime);
            holder.brief = view.findViewById(R.id.tvBrief);
            holder.quota = view.findViewById(R.id.tvQuota);
            holder.remains = view.findViewById(R.id.tvRemains);
            holder.selector = view.findViewById(R.id.imvSelector);
            holder.repeatTop = view.findViewById(R.id.vgTopRepeat);
            holder.cornerRightTop = view.findViewById(R.id.imvCornerRightTop);
            holder.cornerLeftTop = view.findViewById(R.id.imvCornerLeftTop);

            // setLayerType exists from API 11, which the TargetApi annotation on getView declares.
            holder.repeatTop.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Starting colours: status 0 gets the yellow and orange-red look, and any other status
            // the grey look. For a status other than 0 these are never changed afterwards.
            if (status == 0) {
                holder.quota.setTextColor(context.getResources().getColor(R.color.main_yellow));
                holder.repeatTop.setBackgroundResource(R.drawable.coupon_repeat_color);
                holder.cornerLeftTop.setBackgroundResource(R.drawable.coupon_corner_list_lt_orange_red_bg);
                holder.cornerRightTop.setBackgroundResource(R.drawable.coupon_corner_list_rt_orange_red_bg);
            }
            else {
                holder.quota.setTextColor(context.getResources().getColor(R.color.text_color_92));
                holder.repeatTop.setBackgroundResource(R.drawable.coupon_repeat_grey);
                holder.cornerLeftTop.setBackgroundResource(R.drawable.coupon_corner_list_lt_gray_red_bg);
                holder.cornerRightTop.setBackgroundResource(R.drawable.coupon_corner_list_rt_gray_red_bg);
            }

            if (selectable) {
                holder.selector.setVisibility(View.VISIBLE);
            }
            else {
                holder.selector.setVisibility(View.GONE);
            }

            view.setTag(holder);
        }
        else {
            holder = (CouponViewHolder) view.getTag();
        }

        final Coupon coupon = (Coupon) getItem(i);

        // Each branch sets visibility both ways because a recycled row may still carry the
        // previous coupon's state.
        if (TextUtils.isEmpty(coupon.getBrief())) {
            holder.brief.setVisibility(View.GONE);
        }
        else {
            holder.brief.setVisibility(View.VISIBLE);
            holder.brief.setText(coupon.getBrief());
        }

        // When the quota text begins with the rmb_unit string, SpanUtils.setSize gets the range 0
        // to 1 (the first character) and 14sp converted to pixels; any other text is shown as it
        // is.
        if (coupon.getQuota().indexOf(context.getString(R.string.rmb_unit)) == 0) {
            holder.quota.setText(SpanUtils.setSize(0, 1, coupon.getQuota(), DisplayUtils.sp2px(14.0F, context)));
        }
        else {
            holder.quota.setText(coupon.getQuota());
        }

        // Status 0 rows are recoloured on every bind because usability differs per coupon and a
        // recycled row may have been styled for another coupon.
        if (status == 0) {
            if (coupon.isUsable()) {
                holder.quota.setTextColor(context.getResources().getColor(R.color.main_yellow));
                holder.repeatTop.setBackgroundResource(R.drawable.coupon_repeat_color);
                holder.cornerLeftTop.setBackgroundResource(R.drawable.coupon_corner_list_lt_orange_red_bg);
                holder.cornerRightTop.setBackgroundResource(R.drawable.coupon_corner_list_rt_orange_red_bg);

                // An empty remains value hides the line; otherwise it is formatted into
                // my_coupon_remains.
                if (TextUtils.isEmpty(coupon.getRemains())) {
                    holder.remains.setVisibility(View.GONE);
                }
                else {
                    holder.remains.setVisibility(View.VISIBLE);
                    holder.remains.setText(context.getString(R.string.my_coupon_remains, coupon.getRemains()));
                }
            }
            else {
                // An unusable coupon in the available list is greyed and shows
                // coupon_not_available instead of its remains.
                holder.remains.setVisibility(View.VISIBLE);
                holder.quota.setTextColor(context.getResources().getColor(R.color.text_color_92));
                holder.repeatTop.setBackgroundResource(R.drawable.coupon_repeat_grey);
                holder.cornerLeftTop.setBackgroundResource(R.drawable.coupon_corner_list_lt_gray_red_bg);
                holder.cornerRightTop.setBackgroundResource(R.drawable.coupon_corner_list_rt_gray_red_bg);
                holder.remains.setText(context.getString(R.string.coupon_not_available));
            }
        }
        else if (status == 1) {
            // Used and overdue rows always show a fixed status label in the remains view.
            holder.remains.setVisibility(View.VISIBLE);
            holder.remains.setText(context.getString(R.string.my_coupon_used2));
        }
        else {
            holder.remains.setVisibility(View.VISIBLE);
            holder.remains.setText(context.getString(R.string.my_coupon_overdue2));
        }

        // Coupons that never expire show a fixed label instead of a date range.
        if (coupon.isNeverExpire()) {
            holder.time.setText(context.getString(R.string.buy_course_never_expires));
        }
        else {
            // Create and expire times are in seconds. Multiplying by 1000L turns them into
            // milliseconds in long arithmetic, so 2,000,000,000 becomes 2,000,000,000,000, which
            // is beyond the int range.
            holder.time.setText(context.getString(R.string.my_coupon_date_gap, DateUtils.formatTime(coupon.getCreateTime() * 1000L, "yyyy-MM-dd"),
                    DateUtils.formatTime(coupon.getExpireTime() * 1000L, "yyyy-MM-dd")));
        }

        return view;
    }
}
