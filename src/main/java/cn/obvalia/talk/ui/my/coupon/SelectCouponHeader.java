/*
 * Builds a header row that stands for choosing no coupon. The constructor inflates the layout,
 * tags the root view with this object, looks up its views, attaches the click handler and sets the
 * selector. They run in that order because the later steps use the views found. The selector is
 * selected only when the given coupon is null, and a click passes null to the listener set through
 * setOnSelectListener.
 */
package cn.obvalia.talk.ui.my.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.Coupon;

public class SelectCouponHeader {

    private View view;
    private Context context;
    private Coupon coupon;

    private View rootView;
    private ImageView selectorView;
    private CouponAdapter.OnCouponClickListener onSelectListener;

    public SelectCouponHeader(Context context, Coupon coupon) {
        super();
        this.context = context;
        this.coupon = coupon;
        view = LayoutInflater.from(context).inflate(R.layout.view_header_select_conpon, null);
        view.setTag(this);
        findViews();
        bindClick();
        updateSelected();
    }

    private void bindClick() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that arrive before a listener is set are ignored.
                if (null != onSelectListener) {
                    onSelectListener.onCouponClick(null);
                }
            }
        });
    }

    private void findViews() {
        rootView = view.findViewById(R.id.rootView);
        selectorView = view.findViewById(R.id.imvSelector);
    }

    private void updateSelected() {
        selectorView.setSelected(null == coupon);
    }

    public View getView() {
        return view;
    }

    public void setOnSelectListener(CouponAdapter.OnCouponClickListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
