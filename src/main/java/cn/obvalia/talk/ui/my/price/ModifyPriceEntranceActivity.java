/*
 * Shows the servicer's standard price and trial price, and opens an editing screen when either row
 * is tapped. initData gets the profile from ServiceLocator and registers this screen as an account
 * listener, so onAccountChanged can rewrite both labels; onDestroy removes the listener again.
 * Each label is the my_activity_my_price string filled with the profile's price text, followed by
 * the minute string. initViews and onAccountChanged both write to the views that getViews looks
 * up.
 */
package cn.obvalia.talk.ui.my.price;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.base.BaseActivity;

public class ModifyPriceEntranceActivity extends BaseActivity implements View.OnClickListener, AccountSummary.AccountListener {

  public static void start(Context context) {
    Intent intent = new Intent(context, ModifyPriceEntranceActivity.class);
    context.startActivity(intent);
  }

  private ServicerProfile priceManager;
  private TextView myPriceView;
  private TextView trailPriceView;

  @Override
  public void onAccountChanged() {
    // Uses the same formatting as initViews, so a later account change produces labels identical
    // in form to the first ones.
    myPriceView.setText(getString(AppResources.StringRes.my_activity_my_price, priceManager.getPriceText())
        + getString(AppResources.StringRes.minute));
    trailPriceView.setText(getString(AppResources.StringRes.my_activity_my_price, priceManager.getTrailPriceText())
        + getString(AppResources.StringRes.minute));
  }

  @Override
  protected int getLayoutResId() {
    return AppResources.LayoutResources.activity_modify_price_entrance;
  }

  @Override
  protected void getViews() {
    myPriceView = findViewById(AppResources.IdResources.tvMyPrice);
    trailPriceView = findViewById(AppResources.IdResources.tvTrailPrice);
  }

  @Override
  protected boolean initData() {
    priceManager = ServiceLocator.getServicerAccount();
    // Without a profile there is nothing to show or listen to, so false is returned before any
    // listener is added.
    if (priceManager == null) {
      return false;
    }
    priceManager.addListener(this);
    return true;
  }

  @Override
  protected void initViews() {
    myPriceView.setText(getString(AppResources.StringRes.my_activity_my_price, priceManager.getPriceText())
        + getString(AppResources.StringRes.minute));
    trailPriceView.setText(getString(AppResources.StringRes.my_activity_my_price, priceManager.getTrailPriceText())
        + getString(AppResources.StringRes.minute));
  }

  @Override
  public void onClick(View v) {
    // The vgFirstPrice row opens the trial price editor; the vgMyPrice row opens the standard
    // price editor.
    if (AppResources.IdResources.vgFirstPrice == v.getId()) {
      MyAuditionPriceActivity.start(this);
    } else if (AppResources.IdResources.vgMyPrice == v.getId()) {
      MyPriceActivity.start(this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // priceManager stays null when initData found no profile, and in that case no listener was
    // ever added.
    if (priceManager != null) {
      priceManager.removeListener(this);
    }
  }

  @Override
  protected void registerListeners() {
    findViewById(AppResources.IdResources.vgMyPrice).setOnClickListener(this);
    findViewById(AppResources.IdResources.vgFirstPrice).setOnClickListener(this);
  }

}
