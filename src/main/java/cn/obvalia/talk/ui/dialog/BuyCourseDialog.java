/*
 * Shows a course purchase confirmation as an overlay view that is added to the activity's root
 * layout, not as a window-level dialog. The static show() removes any copy already in that layout,
 * builds a new one and attaches it. The constructor starts a coupon query whose first result is
 * auto-selected, and a coupon picked in SelectCouponActivity comes back as an EventBus event. Each
 * coupon change runs refreshPrice(), which computes the net price, compares it with the cached
 * account balance and sets topUpAmount. That field decides whether confirm, cancel, an outside tap
 * or dismissExisting() report a top-up or a purchase result to the Callback, always after detach()
 * has removed the view and its listeners.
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
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.model.coupon.CouponForTradeRequest;
import cn.obvalia.talk.ui.course.CourseEvent;
import cn.obvalia.talk.ui.my.coupon.SelectCouponActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import java.text.DecimalFormat;

/**
 * 购买课程Dialog
 */
public class BuyCourseDialog extends FrameLayout implements
        View.OnClickListener, DataSource.Observer {

  /**
   * Container that attach() adds this overlay to and detach() removes it from; it is the view with
   * id rootView in the activity given to the constructor.
   */
  private ViewGroup rootLayout;

  /**
   * Inner frame whose on-screen bounds define "inside" for onTouchEvent; a tap outside it cancels.
   */
  private View dialogFrame;
  private TextView titleView;
  private TextView messageView;
  private TextView couponView;
  private CheckBox checkBox;
  /**
   * Only changes the prompt text: when true and not a group buy, refreshPrice() passes the
   * expire-time sentence into the message.
   */
  private boolean hasExpireTime;

  /**
   * Must be true for an outside tap to cancel in onTouchEvent.
   */
  private boolean cancelable = true;

  /**
   * Notified after detach on confirm, cancel, outside tap or dismissExisting(); when null those
   * paths only detach.
   */
  private Callback callback;

  private float price; //购买此课的价格
  private boolean isGroupBuy; //是否是拼团购买
  /**
   * Coupon query for this trade; the constructor observes it so onDataChanged runs when results
   * arrive, and its trade type and payee go on to SelectCouponActivity.
   */
  private CouponForTradeRequest courseOrder;
  private Coupon selectedCoupon; //用户选中的优惠
  /**
   * Rewritten by every refreshPrice(); a value above 0 routes confirm to onTopUpConfirmed and
   * cancel to onTopUpCancelled.
   */
  private double topUpAmount = 0; //如果需要充值, 给出的推荐充值的金额


  /**
   * Each user dismissal calls one method here, chosen by whether topUpAmount is above 0.
   */
  public interface Callback {
    //用户余额不足, 选择充值
    void onTopUpConfirmed(double amount);
    void onTopUpCancelled();

    //购买结果
    void onPurchaseResult(boolean success, Coupon selectedCoupon);
  }

  /**
   * Sets up no layout, views or coupon query, so the other methods need the seven-argument
   * constructor.
   */
  public BuyCourseDialog(Context context) {
    super(context);
  }

  /**
   * dialog
   *
   * @param title   title
   * @param price   course price
   * @param payee   payee
   * @param hasExpireTime  课程是否有过期时间, 需要提示用户购买后多久过期
   * @param isGroupBuy  是否是拼团购买
   * @param parent  father
   * @param callback call back
   */
  public BuyCourseDialog(String title,
                         float price,
                         long payee,
                         boolean hasExpireTime,
                         boolean isGroupBuy,
                         Activity parent,
                         Callback callback) {
    super(parent);
    this.price = price;
    this.hasExpireTime = hasExpireTime;

    LayoutInflater.from(parent).inflate(
        AppResources.LayoutResources.view_buy_course_dlg, this);

    // The id is how findExisting() finds this instance in the root layout, so show() can replace
    // it.
    setId(AppResources.IdResources.view_buy_course_dialog);
    // Starts GONE because attach() only adds the view when it is GONE; show() attaches it right
    // after construction.
    setVisibility(View.GONE);
    setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    this.isGroupBuy = isGroupBuy;
    // The amount is in cents, rounded to the nearest cent, so a price of 12.5 becomes 1250.
    courseOrder = new CouponForTradeRequest(1,
        Math.round(price * 100), payee);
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
    // Lets links inside the text passed to setCheckBox() be tapped.
    checkBox.setMovementMethod(LinkMovementMethod.getInstance());

    findViewById(AppResources.IdResources.bnConfirm)
        .setOnClickListener(this);
    findViewById(AppResources.IdResources.bnCancel)
        .setOnClickListener(this);

    // Undone by EventBus.getDefault().unregister(this) in detach().
    EventBus.getDefault().register(this);

    this.callback = callback;

    // First pass has no coupon, so it shows the full price and the coupon_has_available text until
    // the query answers.
    refreshPrice();

    if (!TextUtils.isEmpty(title)) {
      titleView.setText(title);
    }
    else {
      titleView.setText(getResources()
          .getString(AppResources.StringRes.alert_dlg_default_title));
    }

    // The observer is added before refresh() so the first result reaches onDataChanged; detach()
    // removes it again.
    courseOrder.addObserver(this);
    courseOrder.refresh();
  }

  /**
   * Returns null when the activity has no rootView or no dialog with this id is attached.
   */
  private static BuyCourseDialog findExisting(Activity parent) {
    ViewGroup rootLayout = getRootLayout(UiUtils.getRootActivity(parent));
    if (null == rootLayout) {
      return null;
    }

    return (BuyCourseDialog) rootLayout.findViewById(
        AppResources.IdResources.view_buy_course_dialog);
  }

  /**
   * Kept private because refreshPrice() chooses the confirm label; callers can only change its
   * color.
   */
  private BuyCourseDialog setConfirmText(String text) {
    TextView textView = findViewById(
        AppResources.IdResources.bnConfirm);
    textView.setText(text);

    return this;
  }

  /**
   *
   * show dialog
   *
   * @param title title
   * @param price course price
   * @param payee  payee
   * @param hasExpireTime  has expire time
   * @param isGroupBuy   is group buy
   * @param parent parent
   * @param callback callback
   * @return the dialog, or null if the root view is missing
   */
  public static BuyCourseDialog show(String title,
                                     float price,
                                     long payee,
                                     boolean hasExpireTime,
                                     boolean isGroupBuy,
                                     Activity parent,
                                     Callback callback) {
    // Every lookup uses the activity from UiUtils.getRootActivity, so the replacement check and
    // the new dialog use the same root layout.
    Activity rootActivity = UiUtils.getRootActivity(parent);
    if (UiUtils.findRootView(rootActivity) == null) {
      Logger.error("getRootView failed: " + rootActivity.getLocalClassName());
      return null;
    }

    BuyCourseDialog existings = findExisting(rootActivity);
    if (null != existings) {
      // The replaced dialog is removed silently; its callback is not called.
      existings.detach();
    }

    BuyCourseDialog dlg = new BuyCourseDialog(
        title,
        price,
        payee,
        hasExpireTime,
        isGroupBuy,
        rootActivity,
        callback);

    dlg.attach();

    return dlg;
  }

  /**
   * Treats a showing dialog as cancelled and returns true, or returns false when none is attached
   * or it is hidden. Its purchase-result path reports a null coupon, while the button and
   * outside-tap paths pass the selected one.
   */
  public static boolean dismissExisting(Activity parent) {
    parent = UiUtils.getRootActivity(parent);
    BuyCourseDialog dlg = findExisting(parent);
    if (null != dlg) {
      if (dlg.isShowing()) {
        dlg.detach();
        if (dlg.callback != null) {
          if (dlg.topUpAmount > 0) {
            dlg.callback.onTopUpCancelled();
          }
          else {
            dlg.callback.onPurchaseResult(false, null);
          }
        }
        return true;
      }
    }

    return false;
  }

  private static ViewGroup getRootLayout(Activity parent) {
    // Null when the activity's layout has no view with this id.
    ViewGroup root = parent.findViewById(AppResources.IdResources.rootView);
    return root;
  }

  // Recomputes the price after the coupon and updates the prompt and the confirm button.
  private void refreshPrice() {
    double purcasePrice = 0;
    String priceText;
    if (selectedCoupon == null) {
      purcasePrice = price;
      couponView.setText(getContext().getString(AppResources.StringRes.coupon_has_available));
    }
    else {
      // Dividing by 100 puts the coupon balance on the same yuan scale as price; a balance of 300
      // gives a discount of 3.0.
      float discount = (float) selectedCoupon.getBalance() / 100;
      // Rounds to whole cents before converting back, which trims float noise: price 12.5 with
      // balance 300 gives round(9.5 * 100) = 950 cents. A coupon larger than the price gives a
      // negative amount, e.g. price 2 with balance 300 gives -100 cents.
      purcasePrice = FormatUtils.centsToYuan(Math.round((price - discount) * 100));
      DecimalFormat df = new DecimalFormat("##0.00");
      // When the coupon covers the whole price, the shown discount is capped at the price, so a
      // 3.00 coupon on a 2.00 course reads 2.00.
      if (purcasePrice <= 0) {
        priceText = df.format((double)price);
      } else {
        priceText = df.format((double) (selectedCoupon.getBalance() / 100.0));
      }
      String string = getContext().getString(AppResources.StringRes.buy_course_discount, priceText);
      // Highlights the amount in main_yellow, locating it by its first occurrence in the formatted
      // string.
      CharSequence setColor = SpanUtils.setColor(
          string.indexOf(priceText),
          priceText.length(),
          string,
          getResources().getColor(AppResources.ColorResources.main_yellow));
      couponView.setText(setColor);
    }


    String confirmPrompt;
    String expireTimePrompt = "";
    // Group buy takes precedence over hasExpireTime; with neither, the prompts get an empty
    // string.
    if (isGroupBuy) {
      expireTimePrompt = getContext().getString(AppResources.StringRes.group_buy_course_expire_time_prompt);
    }
    else if (hasExpireTime) {
      expireTimePrompt = getContext().getString(AppResources.StringRes.buy_course_expire_time_prompt);
    }

    // Top-up is only considered outside the servicer app. The 0.0001 tolerance keeps float
    // rounding from marking an exactly sufficient balance as short. Price 30 with balance 20 sets
    // topUpAmount to 10.
    if (!BaseApplication.isServicerApp() && purcasePrice > (ServiceLocator.getAccountCache().getBalance() + 0.0001)) {
      topUpAmount = purcasePrice - ServiceLocator.getAccountCache().getBalance();
      // A balance of at most 0.001 counts as empty, so prompt3 states only the amount to add;
      // otherwise prompt2 shows the balance and the amount.
      if (ServiceLocator.getAccountCache().getBalance() <= 0.001) {
        if (isGroupBuy) {
          confirmPrompt = getContext().getString(
              AppResources.StringRes.group_buy_course_fee_confirm_prompt3,
              topUpAmount,
              expireTimePrompt);
        }
        else {
          confirmPrompt = getContext().getString(
              AppResources.StringRes.buy_course_fee_confirm_prompt3,
              topUpAmount,
              expireTimePrompt);
        }
      }
      else {
        if (isGroupBuy) {
          confirmPrompt = getContext().getString(AppResources.StringRes.group_buy_course_fee_confirm_prompt2,
              ServiceLocator.getAccountCache().getBalance(),
              topUpAmount,
              expireTimePrompt);
        } else {
          confirmPrompt = getContext().getString(AppResources.StringRes.buy_course_fee_confirm_prompt2,
              ServiceLocator.getAccountCache().getBalance(),
              topUpAmount,
              expireTimePrompt);
        }
      }

      // The confirm button becomes a top-up button, and onClick then sends topUpAmount to
      // onTopUpConfirmed.
      setConfirmText(getContext().getString(AppResources.StringRes.top_up));
    }
    else {
      // Reset so that a coupon which makes the balance sufficient switches confirm back to a
      // purchase.
      topUpAmount = 0;
      // A negative net price from an oversized coupon is shown as 0.
      if (isGroupBuy) {
        confirmPrompt = getContext().getString(
            AppResources.StringRes.group_buy_course_fee_confirm_prompt,
            purcasePrice > 0 ? purcasePrice : 0,
            expireTimePrompt);
      }
      else {
        confirmPrompt = getContext().getString(AppResources.StringRes.buy_course_fee_confirm_prompt,
            purcasePrice > 0 ? purcasePrice : 0,
            expireTimePrompt);
      }

      if (isGroupBuy) {
        setConfirmText(getContext()
            .getString(AppResources.StringRes.direct_broadcasting_buy_confirm_btn));
      }
      else {
        setConfirmText(getContext()
            .getString(AppResources.StringRes.buy_course_confirm));
      }
    }

    messageView.setText(confirmPrompt);
  }

  public BuyCourseDialog setConfirmTextColor(int color) {
    TextView textView = findViewById(
        AppResources.IdResources.bnConfirm);
    // color is a color resource id resolved here, not an ARGB value.
    textView.setTextColor(getContext().getResources().getColor(color));

    return this;
  }

  /**
   * With enable false, a listener restores the given state on every change, so the box cannot be
   * toggled. With enable true no listener is added. Either way the box becomes visible.
   */
  public BuyCourseDialog setCheckBox(final boolean checked, boolean enable, CharSequence text) {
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

  public BuyCourseDialog setCancelTextColor(int color) {
    TextView textView = findViewById(
        AppResources.IdResources.bnCancel);
    textView.setTextColor(getContext().getResources().getColor(color));

    return this;
  }

  /**
   * attach() and detach() change visibility together with membership in the root layout, so
   * visible means attached.
   */
  public boolean isShowing() {
    return getVisibility() == View.VISIBLE;
  }

  @Override
  public void onDataChanged() {
    // Every data change auto-selects the first returned coupon, replacing any earlier choice, and
    // reprices. An empty result only hides the coupon row and keeps the current selection and
    // price.
    if (courseOrder.getCount() > 0) {
      selectedCoupon = (Coupon)courseOrder.getItem(0);
      couponView.setVisibility(View.VISIBLE);
      refreshPrice();
    }
    else {
      couponView.setVisibility(View.GONE);
    }
  }

  public void attach() {
    // The guard keeps a second call from adding the view twice.
    if (View.GONE == getVisibility()) {
      setVisibility(View.VISIBLE);
      rootLayout.addView(this);
    }
  }

  public void detach() {
    // The guard makes repeat calls do nothing, so unregistering and removing the observer run
    // once.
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
      // Opening the picker leaves this dialog up; the chosen coupon returns through
      // onEventMainThread.
      EventReporter.reportEvent(getContext(), "lesson_detail", "切换优惠券按钮点击");
      //选择优惠券
      SelectCouponActivity.start(getContext(), price,
          courseOrder.getTradeType(), selectedCoupon, courseOrder.getPayee());
    } else if (AppResources.IdResources.bnConfirm == id) {
      //确定购买
      detach();
      // The view and its listeners are already gone when the callback runs.
      if (null != callback) {
        if (topUpAmount > 0) {
          callback.onTopUpConfirmed(topUpAmount);
        }
        else {
          callback.onPurchaseResult(true, selectedCoupon);
        }
      }
    } else {
      // Only bnCancel reaches here, since it is the one remaining view with this listener.
      detach();
      if (callback != null) {
        if (topUpAmount > 0) {
          callback.onTopUpCancelled();
        }
        else {
          callback.onPurchaseResult(false, selectedCoupon);
        }
      }
    }
  }

  /**
   * EventBus calls this on the main thread for each posted EnumHolder; a null value clears the
   * coupon, and refreshPrice() falls back to the full price.
   */
  public void onEventMainThread(EnumHolder holder) {
    if (CourseEvent.kEventSelectCoupon == holder.getEnumValue()) {
      selectedCoupon = (Coupon) holder.getValue();
      refreshPrice();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Raw coordinates are screen-based, matching the rect from getGlobalVisibleRect.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      Rect r = new Rect();
      int x = (int) event.getRawX();
      int y = (int) event.getRawY();

      dialogFrame.getGlobalVisibleRect(r);
      if (!r.contains(x, y) && cancelable) {
        detach();

        //点击背景取消
        if (callback != null) {
          if (topUpAmount > 0) {
            callback.onTopUpCancelled();
          }
          else {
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
    // Applies the color to the inner alertDlgRoot view rather than to this FrameLayout.
    View root = findViewById(AppResources.IdResources.alertDlgRoot);
    root.setBackgroundColor(color);
  }
}
