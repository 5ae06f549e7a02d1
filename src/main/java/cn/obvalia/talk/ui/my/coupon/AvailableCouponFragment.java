package cn.obvalia.talk.ui.my.coupon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import a.a.a.c_2;
import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.model.coupon.CouponListRequest;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.web.WebViewActivity;

/**
 * Tab of usable coupons, with exchange and share buttons. The list reloads when a
 * kCouponExchangeSuccess event arrives.
 */
public class AvailableCouponFragment extends android.support.v4.a.g implements View.OnClickListener {

    private CouponListRequest adapter;
    private QueryListView listView;
    private Button shareButton;
    private Button exchangeButton;

    public static AvailableCouponFragment newInstance() {
        return new AvailableCouponFragment();
    }

    @Override
    public void a(Bundle bundle) {
        super.a(bundle);
        // Status 0 here must match the status given to CouponAdapter in d(Bundle).
        adapter = new CouponListRequest(0);
        // This is passed to a only when b reports false. v() reverses it under the same check.
        if (!c_2.a().b(this)) {
            c_2.a().a(this);
        }
    }

    @Override
    public View a(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.view_coupon_available_fragment,
                viewGroup, false);
        listView = (QueryListView) view.findViewById(R.id.qvCoupon);
        shareButton = (Button) view.findViewById(R.id.btnShare);
        exchangeButton = (Button) view.findViewById(R.id.btnExchange);
        return view;
    }

    @Override
    public void d(Bundle bundle) {
        super.d(bundle);
        ((ListView)listView.getRefreshableView()).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        ((ListView)listView.getRefreshableView()).setItemsCanFocus(true);
        CouponAdapter listAdapter = new CouponAdapter(k(), adapter, 0);
        // The request and the row adapter are bound before refresh starts the first load.
        listView.setup(adapter, listAdapter);
        listView.refresh();
        exchangeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btnExchange == id) {
            CouponExchangeActivity.start(k());
            EventReporter.reportEvent(k(), "MyCouponsPage", "兑换优惠券按钮点击");
        } else if (R.id.btnShare == id) {
            // The bonus URL is a format string. Its two placeholders take the customer store and
            // then the app type, in that order.
            WebViewActivity.open(k(), String.format(WebUrlType.kBonusUrl.getUrl(), ServiceLocator.getHttpClient().getCustomerStore(),
                    BaseApplication.getAppType()));
            EventReporter.reportEvent(k(), "MyCouponsPage", "分享得奖励按钮点击");
        }
    }

    public void onEventMainThread(EnumHolder eventHolder) {
        // Other enum values are ignored. The adapter is null-checked because it is created only in
        // a(Bundle).
        if (CouponEvent.kCouponExchangeSuccess == eventHolder.getEnumValue()) {
            if (adapter != null) {
                adapter.refresh();
            }
        }
    }

    @Override
    public void v() {
        super.v();
        if (c_2.a().b(this)) {
            c_2.a().c(this);
        }
    }
}
