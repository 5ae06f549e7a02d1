/*
 * Shows the list of available coupons, with exchange and share buttons. onCreate builds a
 * CouponListRequest with status 0 and registers with EventBus. onCreateView finds the list and the
 * buttons, and onActivityCreated wires the request and a CouponAdapter into the QueryListView and
 * loads it, so these must run in that order. A kCouponExchangeSuccess event reloads the request,
 * and onDestroy unregisters.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.model.coupon.CouponListRequest;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class AvailableCouponFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * List request for status 0, shared with the QueryListView and the CouponAdapter, and reloaded
     * directly when an exchange succeeds.
     */
    private CouponListRequest adapter;
    private QueryListView listView;
    private Button shareButton;
    private Button exchangeButton;

    public static AvailableCouponFragment newInstance() {
        return new AvailableCouponFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Status 0 here must match the status given to CouponAdapter in onActivityCreated(Bundle).
        adapter = new CouponListRequest(0);
        // This is passed to register only when isRegistered reports false. onDestroy() reverses it under the same check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.view_coupon_available_fragment,
                viewGroup, false);
        listView = view.findViewById(R.id.qvCoupon);
        shareButton = view.findViewById(R.id.btnShare);
        exchangeButton = view.findViewById(R.id.btnExchange);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The list takes focus before its rows, and setItemsCanFocus(true) still lets focusable
        // views inside the rows receive focus.
        listView.getRefreshableView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        listView.getRefreshableView().setItemsCanFocus(true);
        CouponAdapter listAdapter = new CouponAdapter(getActivity(), adapter, 0);
        // setup needs the views from onCreateView and the request from onCreate; refresh then
        // starts the first load.
        listView.setup(adapter, listAdapter);
        listView.refresh();
        exchangeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so the view id picks the action; any other id does
        // nothing.
        int id = view.getId();
        if (R.id.btnExchange == id) {
            // Opens the exchange screen, then reports the click event.
            CouponExchangeActivity.start(getActivity());
            EventReporter.reportEvent(getActivity(), "MyCouponsPage", "兑换优惠券按钮点击");
        } else if (R.id.btnShare == id) {
            // The bonus URL is a format string. Its two placeholders take the user id and
            // then the app type, in that order.
            WebViewActivity.open(getActivity(), String.format(WebUrlType.kBonusUrl.getUrl(), ServiceLocator.getHttpClient().getUserId(),
                    BaseApplication.getAppType()));
            EventReporter.reportEvent(getActivity(), "MyCouponsPage", "分享得奖励按钮点击");
        }
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread, which lets the refresh
     * update the list view directly.
     */
    public void onEventMainThread(EnumHolder eventHolder) {
        // Other enum values are ignored. The adapter is null-checked because it is created only in
        // onCreate(Bundle).
        if (CouponEvent.kCouponExchangeSuccess == eventHolder.getEnumValue()) {
            if (adapter != null) {
                adapter.refresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration lasts from onCreate to here, matching the fragment's lifetime rather than
        // its view's.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
