/*
 * Binds coupon rows for one of three list kinds fixed by type: 0 is available, 1 is used, and any
 * other value is overdue. Inflation applies the type's colour set and the selector visibility.
 * Each bind then sets the brief, quota, status line, validity dates and a selection mark matched
 * by coupon id. In the available list each bind also repaints the row yellow or grey by isUsable,
 * so recycled rows match their coupon. Taps reach the click listener only for usable coupons.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

public class CouponAdapter extends BaseListAdapter<Coupon> {

  /**
   * Holds the row's views and is stored as the view tag for reuse.
   */
  private class CouponViewHolder {
    ImageView selector;
    ImageView cornerLeftTop;
    ImageView cornerRightTop;
    ImageView repeatBackground;
    TextView quota;
    TextView remains;
    TextView brief;
    TextView time;
    View rootView;
  }

  // 0: available, 1: used, otherwise overdue
  private int type;
  /**
   * Read only when a row is inflated. setShowSelector must therefore be called before any row
   * exists, because rows created earlier keep their old visibility.
   */
  private boolean showSelector;
  /**
   * A null value means no row shows as selected.
   */
  private Coupon selectedCoupon;

  public CouponAdapter(Context context, DataSource<? extends Coupon> dataSource, int type) {
    this(context, dataSource, type, null);
  }

  public CouponAdapter(Context context, DataSource<? extends Coupon> dataSource,
      int type, Coupon selectedCoupon) {
    super(context, dataSource);
    this.type = type;
    showSelector = false;
    this.selectedCoupon = selectedCoupon;
  }

  public void setShowSelector(boolean show) {
    showSelector = show;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  protected View getItemView(int position, View convertView, ViewGroup parent) {
    CouponViewHolder viewHolder;
    if (null == convertView) {
      viewHolder = new CouponViewHolder();
      convertView = LayoutInflater.from(context).inflate(R.layout.view_item_coupon, null);
      viewHolder.rootView = convertView.findViewById(R.id.rootView);
      viewHolder.time = convertView.findViewById(R.id.tvTime);
      viewHolder.brief = convertView.findViewById(R.id.tvBrief);
      viewHolder.quota = convertView.findViewById(R.id.tvQuota);
      viewHolder.remains = convertView.findViewById(R.id.tvRemains);
      viewHolder.selector = convertView.findViewById(R.id.imvSelector);
      viewHolder.repeatBackground = convertView.findViewById(R.id.vgTopRepeat);
      viewHolder.cornerRightTop = convertView.findViewById(R.id.imvCornerRightTop);
      viewHolder.cornerLeftTop = convertView.findViewById(R.id.imvCornerLeftTop);
      viewHolder.repeatBackground.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      convertView.setTag(viewHolder);
      int color;
      int resid;
      int cornerLeftTopResId;
      int cornerRightTopResId;
      // Type 0 uses the yellow palette, while used and overdue share the grey one. Because type
      // never changes, these inflation-time values stay correct for types 1 and 2. For type 0 the
      // per-bind code below overrides them by usability.
      if (type == 0) {
        color = R.color.main_yellow;
        resid = R.drawable.coupon_repeat_color;
        cornerLeftTopResId = R.drawable.coupon_corner_list_lt_orange;
        cornerRightTopResId = R.drawable.coupon_corner_list_rt_orange;
      } else {
        color = R.color.text_color_92;
        resid = R.drawable.coupon_repeat_grey;
        cornerLeftTopResId = R.drawable.coupon_corner_list_lt_gray;
        cornerRightTopResId = R.drawable.coupon_corner_list_rt_gray;
      }

      viewHolder.quota.setTextColor(context.getResources().getColor(color));
      viewHolder.repeatBackground.setBackgroundResource(resid);
      viewHolder.cornerLeftTop.setBackgroundResource(cornerLeftTopResId);
      viewHolder.cornerRightTop.setBackgroundResource(cornerRightTopResId);

      if (showSelector) {
        viewHolder.selector.setVisibility(View.VISIBLE);
      } else {
        viewHolder.selector.setVisibility(View.GONE);
      }
    } else {
      viewHolder = (CouponViewHolder) convertView.getTag();
    }

    final Coupon coupon = (Coupon) getItem(position);

    if (TextUtils.isEmpty(coupon.getBrief())) {
      viewHolder.brief.setVisibility(View.GONE);
    } else {
      viewHolder.brief.setVisibility(View.VISIBLE);
      viewHolder.brief.setText(coupon.getBrief());
    }

    // Coupons are compared by id, not by object identity.
    if (selectedCoupon != null && coupon.getCouponId() == selectedCoupon.getCouponId()) {
      viewHolder.selector.setSelected(true);
    } else {
      viewHolder.selector.setSelected(false);
    }

    // Only when the quota text begins with the currency-unit string (index 0) does it pass the
    // range 0 to 1, with 14sp converted to pixels, to SpanUtils.setSize. Any other quota text is
    // set unchanged.
    if (coupon.getQuota().indexOf(context.getString(R.string.rmb_unit)) == 0) {
      viewHolder.quota.setText(SpanUtils.setSize(0, 1, coupon.getQuota(),
          DisplayUtils.sp2px(14.0F, context)));
    } else {
      viewHolder.quota.setText(coupon.getQuota());
    }

    // In the available list, usable coupons get the yellow palette plus an optional remains line.
    // Unusable ones get grey and a fixed not-available text. Both branches set every styled view,
    // so a recycled row keeps no stale styling.
    if (type == 0) {
      if (coupon.isUsable()) {
        viewHolder.quota.setTextColor(context.getResources().getColor(R.color.main_yellow));
        viewHolder.repeatBackground.setBackgroundResource(R.drawable.coupon_repeat_color);
        viewHolder.cornerLeftTop.setBackgroundResource(R.drawable.coupon_corner_list_lt_orange);
        viewHolder.cornerRightTop.setBackgroundResource(R.drawable.coupon_corner_list_rt_orange);
        // An empty remains value hides the line rather than showing the format string with nothing
        // in it.
        if (TextUtils.isEmpty(coupon.getRemains())) {
          viewHolder.remains.setVisibility(View.GONE);
        } else {
          viewHolder.remains.setVisibility(View.VISIBLE);
          viewHolder.remains.setText(context.getString(R.string.my_coupon_remains,
              coupon.getRemains()));
        }
      } else {
        viewHolder.remains.setVisibility(View.VISIBLE);
        viewHolder.quota.setTextColor(context.getResources().getColor(R.color.text_color_92));
        viewHolder.repeatBackground.setBackgroundResource(R.drawable.coupon_repeat_grey);
        viewHolder.cornerLeftTop.setBackgroundResource(R.drawable.coupon_corner_list_lt_gray);
        viewHolder.cornerRightTop.setBackgroundResource(R.drawable.coupon_corner_list_rt_gray);
        viewHolder.remains.setText(context.getString(R.string.coupon_not_available));
      }
    } else if (type == 1) {
      viewHolder.remains.setVisibility(View.VISIBLE);
      viewHolder.remains.setText(context.getString(R.string.my_coupon_used2));
    } else {
      viewHolder.remains.setVisibility(View.VISIBLE);
      viewHolder.remains.setText(context.getString(R.string.my_coupon_overdue2));
    }

    // The times are in seconds and are multiplied by 1000L to get milliseconds. The long literal
    // keeps the product out of int overflow, since second values near two billion times 1000
    // exceed the int range.
    if (coupon.isNeverExpire()) {
      viewHolder.time.setText(context.getString(R.string.buy_course_never_expires));
    } else {
      viewHolder.time.setText(context.getString(R.string.my_coupon_date_gap,
          DateUtils.formatTime(coupon.getCreateTime() * 1000L, "yyyy-MM-dd"),
          DateUtils.formatTime(coupon.getExpireTime() * 1000L, "yyyy-MM-dd")));
    }

    // The listener is replaced on every bind because it captures this row's coupon.
    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unusable coupons are ignored, as is any tap made while no listener is set.
        if (coupon.isUsable() && clickListener != null) {
          clickListener.onCouponClick(coupon);
        }
      }
    });

    return convertView;
  }

  public interface OnCouponClickListener {
    void onCouponClick(Coupon coupon);
  }

  private OnCouponClickListener clickListener;

  public void setClickListener(OnCouponClickListener clickListener) {
    this.clickListener = clickListener;
  }
}
