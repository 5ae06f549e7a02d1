/*
 * Shows the overdue coupon list, with no buttons and no event handling. onCreate builds a
 * CouponListRequest with status 2, onCreateView finds the QueryListView, and onActivityCreated
 * joins the request and a CouponAdapter to the list and starts loading.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.CouponListRequest;

public class OverdueCouponFragment extends android.support.v4.app.Fragment {
    /**
     * Created in onCreate and shared by the list view and its CouponAdapter.
     */
    private CouponListRequest adapter;
    private QueryListView listView;

    public static OverdueCouponFragment newInstance() {
        return new OverdueCouponFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Status 2 must match the status passed to CouponAdapter in onActivityCreated(Bundle).
        adapter = new CouponListRequest(2);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.view_coupon_overdue_fragment,
                viewGroup, false);
        listView = view.findViewById(R.id.qvCoupon);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Needs both fields set, so it relies on onCreate and onCreateView having run first.
        CouponAdapter listAdapter = new CouponAdapter(getActivity(), adapter, 2);
        listView.setup(adapter, listAdapter);
        listView.refresh();
    }

}
