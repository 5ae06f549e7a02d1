/*
 * Lets the user pick a coupon for a trade, or none, and returns the choice by posting
 * kEventSelectCoupon on the EventBus before closing. start packs the price, trade type, course
 * owner and current coupon into extras. initData turns them into a CouponForTradeRequest that
 * serves as both the list loader and the adapter's data source. A SelectCouponHeader sits above
 * the list, and both it and the adapter have this activity as their listener. The adapter uses
 * type 0 with selectors shown, so only usable coupons respond to taps.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.model.coupon.CouponForTradeRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.utils.EventReporter;

public class SelectCouponActivity extends BaseActivity
    implements CouponAdapter.OnCouponClickListener {

  private QueryListView couponListView;
  private SelectCouponHeader couponHeader;
  private CouponForTradeRequest queryParams;
  private Coupon selectedCoupon;

  /**
   * The price is a float that initData converts to whole cents; selectedCoupon may be null when no
   * coupon is in use.
   */
  public static void start(Context context, float price, int tradeType, Coupon selectedCoupon, long to) {
    Intent intent = new Intent(context, SelectCouponActivity.class);
    intent.putExtra("price", price);
    intent.putExtra("coupon", selectedCoupon);
    intent.putExtra("course_owner", to);
    intent.putExtra("trade_type", tradeType);
    context.startActivity(intent);
  }

  @Override
  public void onCouponClick(Coupon coupon) {
    // A null coupon means the user chose no coupon. The switch event is reported only when the
    // tapped coupon differs by id from the current one. Tapping the current coupon again still
    // posts the event and closes the screen.
    if (coupon == null) {
      EventReporter.reportEvent(this, "SelectCouponPage", "选择不使用优惠券");
    } else if (selectedCoupon == null || selectedCoupon.getCouponId() != coupon.getCouponId()) {
      EventReporter.reportEvent(this, "SelectCouponPage", "其他优惠券切换点击");
    }

    EnumHolder holder = new EnumHolder(CourseEvent.kEventSelectCoupon);
    // The value may be null, which tells subscribers that no coupon is to be used.
    holder.setValue(coupon);
    de.greenrobot.event.EventBus.getDefault().post(holder);
    finish();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_select_coupon;
  }

  @Override
  protected void getViews() {
    couponListView = findViewById(R.id.qvCoupon);
  }

  @Override
  protected boolean initData() {
    // The price is rounded to whole cents, so 12.5 becomes 1250. Missing extras default to trade
    // type 1, price 0 and owner 0.
    queryParams = new CouponForTradeRequest(getIntent().getIntExtra("trade_type", 1),
        Math.round(100 * getIntent().getFloatExtra("price", 0)),
        getIntent().getLongExtra("course_owner", 0));
    selectedCoupon = (Coupon) getIntent().getSerializableExtra("coupon");
    couponHeader = new SelectCouponHeader(this, selectedCoupon);
    return true;
  }

  @Override
  protected void initViews() {
    // The adapter matches coupons by id, so reading the extra again marks the same coupon as
    // selectedCoupon.
    CouponAdapter adapter = new CouponAdapter(this, queryParams, 0,
        (Coupon) getIntent().getSerializableExtra("coupon"));
    // Called before the list is loaded and any row exists, which matters because the adapter reads
    // showSelector only when it inflates a row.
    adapter.setShowSelector(true);
    adapter.setClickListener(this);
    couponHeader.setOnSelectListener(this);
    // The header is added before the loader adapter is attached and the first refresh runs.
    couponListView.getRefreshableView().addHeaderView(couponHeader.getView());
    couponListView.setLoaderAdapter(queryParams, adapter);
    couponListView.refresh();
  }

  @Override
  protected void registerListeners() {

  }

  @Override
  public void onBackPressed() {
    // The event is reported before super closes the activity.
    EventReporter.reportEvent(this, "SelectCouponPage", "返回按钮点击");
    super.onBackPressed();
  }
}
