/*
 * Shows a confirmation for buying a live broadcast or its playback as an overlay view added to the
 * activity's root layout. show() detaches any copy already there, constructs a new one for the
 * given trade type and attaches it. The constructor queries coupons for that trade and
 * auto-selects the first result, and a different coupon arrives as an EventBus event after
 * SelectCouponActivity. refreshPrice() derives the net price, compares it with the balance from
 * ServiceLocator.getCallBus() and sets topUpAmount. That value then picks between the top-up and
 * purchase callbacks when the user confirms, cancels or taps outside the frame.
 */
package cn.obvalia.talk.ui.dialog;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.model.coupon.CouponForTradeRequest;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.my.coupon.SelectCouponActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.text.DecimalFormat;

public class BuyDirectBroadcastingDialog extends FrameLayout
    implements View.OnClickListener, DataSource.Observer {
  /**
   * Root view with id rootView; attach() adds this overlay to it and detach() removes it.
   */
  private ViewGroup rootLayout;
  /**
   * Its global bounds decide in onTouchEvent whether a tap counts as outside.
   */
  private View dialogFrame;
  private TextView titleView;
  private TextView messageView;
  private TextView couponView;
  private CheckBox checkBox;

  /**
   * Must be true for an outside tap to cancel.
   */
  private boolean cancelable = true;
  private float price;
  /**
   * Selects the playback variant of every prompt string in refreshPrice().
   */
  private boolean isPlayback;

  /**
   * Recomputed by refreshPrice(); above 0 turns confirm into onTopUpConfirmed and cancel into
   * onTopUpCancelled.
   */
  private double topUpAmount = 0;

  /**
   * Coupon query whose results drive onDataChanged; its trade type and payee are handed to
   * SelectCouponActivity.
   */
  private CouponForTradeRequest courseOrder;
  private Coupon selectedCoupon;

  private Callback callback;

  /**
   * Each user dismissal calls one of these, chosen by topUpAmount.
   */
  public interface Callback {
    void onPurchaseResult(boolean success, Coupon selectedCoupon);

    void onTopUpConfirmed(double amount);

    void onTopUpCancelled();
  }

  /**
   * Sets up no layout, views or query; the other methods need the seven-argument constructor.
   */
  public BuyDirectBroadcastingDialog(Context context) {
    super(context);
  }

  /**
   * tradeType goes into the coupon query and from there to SelectCouponActivity.
   */
  public BuyDirectBroadcastingDialog(String title, float price, boolean isPlayback, long payee,
                                     int tradeType,
                                     Activity parent,
                                     Callback callback) {
    super(parent);

    this.price = price;
    this.isPlayback = isPlayback;

    LayoutInflater.from(parent).inflate(
        AppResources.LayoutResources.view_buy_direct_broadcasting_dlg, this);

    // findExisting() locates an attached instance by this id.
    setId(AppResources.IdResources.view_buy_direct_broadcasting_dlg);
    // Starting GONE is what lets attach() add the view.
    setVisibility(View.GONE);
    setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // The price is sent in whole cents, rounded, so 9.99 becomes 999.
    courseOrder = new CouponForTradeRequest(tradeType, Math.round(price * 100), payee);
    courseOrder.setGType(1);

    rootLayout = getRootLayout(parent);

    dialogFrame = findViewById(AppResources.IdResources.alertDlgFrame);

    couponView = findViewById(AppResources.IdResources.tvCoupon);
    couponView.setVisibility(View.GONE);
    couponView.setOnClickListener(this);

    titleView = findViewById(AppResources.IdResources.title);
    messageView = findViewById(AppResources.IdResources.textMessage);
    checkBox = findViewById(AppResources.IdResources.checkBox);
    checkBox.setVisibility(View.GONE);
    // Makes links in the text from setCheckBox() tappable.
    checkBox.setMovementMethod(LinkMovementMethod.getInstance());

    findViewById(AppResources.IdResources.bnConfirm)
        .setOnClickListener(this);
    findViewById(AppResources.IdResources.bnCancel)
        .setOnClickListener(this);

    // Undone by EventBus.getDefault().unregister(this) in detach().
    EventBus.getDefault().register(this);

    this.callback = callback;

    // Shows the undiscounted price until the coupon query returns.
    refreshPrice();

    if (!TextUtils.isEmpty(title)) {
      titleView.setText(title);
    } else {
      titleView.setText(getResources()
          .getString(AppResources.StringRes.alert_dlg_default_title));
    }

    // Registered before refresh() so the first result reaches onDataChanged; detach() unregisters
    // it.
    courseOrder.addObserver(this);
    courseOrder.refresh();
  }

  /**
   * Null when the activity has no rootView or nothing with this id is attached.
   */
  private static BuyDirectBroadcastingDialog findExisting(Activity parent) {
    ViewGroup rootLayout = getRootLayout(UiUtils.getRootActivity(parent));
    if (null == rootLayout) {
      return null;
    }

    return (BuyDirectBroadcastingDialog) rootLayout.findViewById(
        AppResources.IdResources.view_buy_direct_broadcasting_dlg);
  }

  private BuyDirectBroadcastingDialog setConfirmText(String text) {
    TextView textView = findViewById(
        AppResources.IdResources.bnConfirm);
    textView.setText(text);

    return this;
  }

  /**
   * parent comes before tradeType here, while the constructor takes tradeType first.
   */
  public static BuyDirectBroadcastingDialog show(String title, float price, boolean isPlayback,
                                                 long payee,
                                                 Activity parent, int tradeType, Callback callback) {
    Activity rootActivity = UiUtils.getRootActivity(parent);
    if (UiUtils.findRootView(rootActivity) == null) {
      Logger.error("getRootView failed: " + rootActivity.getLocalClassName());
      return null;
    }

    BuyDirectBroadcastingDialog existings = findExisting(rootActivity);
    if (null != existings) {
      // The replaced dialog is removed without calling its callback.
      existings.detach();
    }

    BuyDirectBroadcastingDialog dlg = new BuyDirectBroadcastingDialog(title,
        price, isPlayback, payee,
        tradeType,
        rootActivity,
        callback);

    dlg.attach();

    return dlg;
  }

  private static ViewGroup getRootLayout(Activity parent) {
    ViewGroup root = parent.findViewById(AppResources.IdResources.rootView);
    return root;
  }

  // Recomputes the price after the coupon and updates the prompt and the confirm button.
  private void refreshPrice() {
    double purcasePrice = 0;
    String priceText = null;
    if (selectedCoupon == null) {
      purcasePrice = price;
      couponView.setText(getContext().getString(AppResources.StringRes.coupon_has_available));
    } else {
      // Coupon balance divided by 100, the scale the order amount uses; 800 gives 8.0.
      float discount = (float) selectedCoupon.getBalance() / 100;
      // Rounding to cents trims float noise. An oversized coupon gives a negative amount: price 5
      // with balance 800 gives round(-3 * 100) = -300 cents.
      purcasePrice = FormatUtils.centsToYuan(Math.round((price - discount) * 100));
      DecimalFormat df = new DecimalFormat("##0.00");
      // The shown discount is capped at the price when the coupon is at least as large, so an 8.00
      // coupon on a 5.00 broadcast reads 5.00.
      if (discount >= price) {
        priceText = df.format((double) price);
      } else {
        priceText = df.format((double) (selectedCoupon.getBalance() / 100.0));
      }
      String string = getContext().getString(AppResources.StringRes.buy_course_discount, priceText);
      CharSequence setColor = SpanUtils.setColor(
          string.indexOf(priceText),
          priceText.length(),
          string,
          getResources().getColor(AppResources.ColorResources.main_yellow));
      couponView.setText(setColor);
    }

    String confirmPrompt;
    // The 0.0001 tolerance absorbs float rounding; price 12 with balance 10 sets topUpAmount to 2.
    if (purcasePrice > (ServiceLocator.getCallBus().getBalance() + 0.0001)) {
      topUpAmount = purcasePrice - ServiceLocator.getCallBus().getBalance();
      // A balance at or below 0.001 counts as empty, so text3 gets only the top-up amount and
      // text2 gets the balance and the amount.
      if (ServiceLocator.getCallBus().getBalance() <= 0.001) {
        confirmPrompt = getContext().getString(
            isPlayback ? AppResources.StringRes.direct_broadcasting_buy_playback_confirm_text3 :
                AppResources.StringRes.direct_broadcasting_buy_confirm_text3,
            topUpAmount);
      } else {
        confirmPrompt = getContext().getString(
            isPlayback ? AppResources.StringRes.direct_broadcasting_buy_playback_confirm_text2 :
                AppResources.StringRes.direct_broadcasting_buy_confirm_text2,
            ServiceLocator.getCallBus().getBalance(),
            topUpAmount);
      }
      // The confirm label switches to top_up to match the top-up callback.
      setConfirmText(getContext().getString(AppResources.StringRes.top_up));
    } else {
      // Cleared so that a coupon which brings the price within the balance switches confirm back
      // to a purchase.
      topUpAmount = 0;
      // A negative net price is shown as 0.
      confirmPrompt =
          getContext().getString(isPlayback ? AppResources.StringRes.direct_broadcasting_buy_playback_confirm_text
                  : AppResources.StringRes.direct_broadcasting_buy_confirm_text,
              purcasePrice > 0 ? purcasePrice : 0);
      setConfirmText(getContext()
          .getString(AppResources.StringRes.direct_broadcasting_buy_confirm_btn));
    }

    messageView.setText(confirmPrompt);
  }

  public BuyDirectBroadcastingDialog setConfirmTextColor(int color) {
    TextView textView = findViewById(
        AppResources.IdResources.bnConfirm);
    // color is a color resource id resolved here.
    textView.setTextColor(getContext().getResources().getColor(color));

    return this;
  }

  /**
   * With enable false, a listener forces the box back to the given state, locking it; the box is
   * shown either way.
   */
  public BuyDirectBroadcastingDialog setCheckBox(final boolean checked, boolean enable, CharSequence text) {
    checkBox.setChecked(checked);
    if (!enable) {
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          checkBox.setChecked(checked);
        }
      });
    }

    checkBox.setText(text);
    checkBox.setVisibility(View.VISIBLE);

    return this;
  }

  @Override
  public void onDataChanged() {
    // Each data change picks the first coupon, overriding an earlier choice, and reprices; an
    // empty result only hides the coupon row.
    if (courseOrder.getCount() > 0) {
      selectedCoupon = (Coupon) courseOrder.getItem(0);
      couponView.setVisibility(View.VISIBLE);
      refreshPrice();
    } else {
      couponView.setVisibility(View.GONE);
    }
  }

  public void attach() {
    // The guard prevents adding the view twice.
    if (View.GONE == getVisibility()) {
      setVisibility(View.VISIBLE);
      rootLayout.addView(this);
    }
  }

  public void detach() {
    // The guard makes cleanup run only once for repeated calls.
    if (getVisibility() == View.VISIBLE) {
      setVisibility(View.GONE);

      EventBus.getDefault().unregister(this);
      courseOrder.removeObserver(this);

      rootLayout.removeView(this);
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (AppResources.IdResources.tvCoupon == id) {
      // The picker leaves this dialog shown; the choice comes back through onEventMainThread.
      EventReporter.reportEvent(getContext(), "tab_live_cast_detail", "切换优惠券按钮点击");
      //选择优惠券
      SelectCouponActivity.start(getContext(), price,
          courseOrder.getTradeType(), selectedCoupon, courseOrder.getPayee());
    } else if (AppResources.IdResources.bnConfirm == id) {
      //确定购买
      detach();
      // Detached first, so the view and listeners are gone before the callback runs.
      if (null != callback) {
        if (topUpAmount > 0) {
          callback.onTopUpConfirmed(topUpAmount);
        } else {
          callback.onPurchaseResult(true, selectedCoupon);
        }
      }
    } else {
      // Only bnCancel reaches here, as it is the one remaining view with this listener.
      detach();
      if (callback != null) {
        if (topUpAmount > 0) {
          callback.onTopUpCancelled();
        } else {
          callback.onPurchaseResult(false, selectedCoupon);
        }
      }
    }
  }

  /**
   * Delivered on the main thread by EventBus; a null value clears the coupon and restores the full
   * price.
   */
  public void onEventMainThread(EnumHolder holder) {
    if (CourseEvent.kEventSelectCoupon == holder.getEnumValue()) {
      selectedCoupon = (Coupon) holder.getValue();
      refreshPrice();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      Rect r = new Rect();
      int x = (int) event.getRawX();
      int y = (int) event.getRawY();

      // Raw coordinates are screen-based, matching the global visible rect.
      dialogFrame.getGlobalVisibleRect(r);
      if (!r.contains(x, y) && cancelable) {
        detach();

        //点击背景取消
        if (callback != null) {
          if (topUpAmount > 0) {
            callback.onTopUpCancelled();
          } else {
            callback.onPurchaseResult(false, selectedCoupon);
          }
        }
      }
    }

    // Returning true consumes every touch, so views under the overlay never receive them.
    return true;
  }

  @Override
  public void setBackgroundColor(int color) {
    // Applies the color to the inner alertDlgRoot view, not to this FrameLayout.
    View root = findViewById(AppResources.IdResources.alertDlgRoot);
    root.setBackgroundColor(color);
  }
}
