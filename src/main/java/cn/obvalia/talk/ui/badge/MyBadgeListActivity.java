/*
 * Shows the signed-in user's badges in a grid under a BadgeHeader. initData takes the Account from
 * the service locator and builds the header. initViews attaches the header and an empty adapter to
 * the grid, and registerListeners subscribes to Account changes. onCreate requests the badge list
 * and fills the adapter and the header's badge total when it returns. Tapping a lit badge (getCn
 * above 0) fetches a share image and opens a share dialog, while tapping an unlit one opens a
 * detail dialog. The nav bar's right button runs the replenish flow: query the offer, confirm it,
 * pay, and on rejection offer a recharge whose success restarts the flow.
 */
package cn.obvalia.talk.ui.badge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.Account;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.badge.BadgeHolder;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.BadgeDetailDialog;
import cn.obvalia.talk.ui.dialog.BadgeShareDialog;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.HonourApi;
import cn.obvalia.talk.ui.utils.api.SignApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBadgeListActivity extends BaseActivity implements AccountSummary.AccountListener,
        BadgeAdapter.OnBadgeClickListener {

    private GridViewWithHeaderAndFooter badgeGrid;
    private BadgeAdapter adapter;
    private Account checkInStatistics;
    private BadgeHeader header;

    @Override
    public void onBadgeClick(final BadgeHolder badge) {
        // Lit badges go to the share-image flow; unlit ones only get the detail dialog.
        if (badge.getCn() > 0) {
            EventReporter.reportEvent(MyBadgeListActivity.this, "achievement", "已点亮徽章点击");
            JSONObject json = new JSONObject();
            try {
                // The badge key is the only request field; if putting it fails, the error is
                // printed and the request is still sent.
                json.put("key", badge.getKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The loading dialog is dismissed first in the callback, so it closes whether the
            // request succeeds or fails.
            LoadingDialog.show(MyBadgeListActivity.this);
            ApiClient.post("/honour/badge/info/share/img", json, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(final HttpTask task) {
                    LoadingDialog.dismiss(MyBadgeListActivity.this);
                    if (task.result.success) {
                        String shareImage = task.result.data.optJSONObject("ent").optString("img");
                        // A missing or empty image URL ends the flow with no message.
                        if (!TextUtils.isEmpty(shareImage)) {
                            final PictureContent content = new PictureContent().setImageUrl(shareImage);
                            final String uri = content.getOriginUrl();
                            // The share dialog opens only after the bitmap has loaded; a failed
                            // load shows nothing.
                            ServiceLocator.getPushService().preload(uri, new ImageLoader.LoadListener() {
                                @Override
                                public void onLoaded(boolean success, Bitmap bitmap) {
                                    if (success) {
                                        BadgeShareDialog.show(MyBadgeListActivity.this).setShareImage(bitmap, content, uri);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            EventReporter.reportEvent(MyBadgeListActivity.this, "achievement", "未点亮徽章点击");
            BadgeDetailDialog dialog = BadgeDetailDialog.show(MyBadgeListActivity.this);
            if (dialog != null) {
                // An unlit badge's detail uses the signed-in user's avatar from the stored
                // Account.
                dialog.setBadge(badge)
                        .loadAvatar(checkInStatistics.getAvatar());
            }
        }
    }

    @Override
    public void onAccountChanged() {
        // Rebinds the header from the stored Account so its changed numbers show, then redraws the
        // grid cells.
        if (header != null) {
            header.bindStatistics(checkInStatistics);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_badge_list;
    }

    @Override
    protected void getViews() {
        badgeGrid = findViewById(IdResources.gvBadges);
    }

    @Override
    protected boolean initData() {
        checkInStatistics = (Account) ServiceLocator.getCallBus();
        header = new BadgeHeader(this);
        // Returning false reports that setup failed when no Account is available.
        return checkInStatistics != null && header != null;
    }

    @Override
    protected void initViews() {
        getMNavBar().setRightText(getString(StringRes.my_activity_buy_check_in));
        getMNavBar().setRightTextColor(getResources().getColor(ColorResources.text_color_clickable));

        // The adapter starts with a null list, so the grid shows no cells until the request in
        // onCreate returns.
        adapter = new BadgeAdapter(this, null);
        adapter.setOnBadgeClickListener(this);
        if (header != null) {
            badgeGrid.addHeaderView(header.getView());
        }
        badgeGrid.setAdapter(adapter);

        // Fills the header right away from the Account already held; later changes arrive through
        // onAccountChanged.
        header.bindStatistics(checkInStatistics);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, and 1000 is the request code passed to RechargeActivity below,
        // so a finished recharge restarts the replenish flow from its query.
        if (-1 == resultCode && requestCode == 1000) {
            onNavBarRightViewClick();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a showing share dialog; the screen closes only when none was showing.
        if (!BadgeShareDialog.dismissIfShowing(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void registerListeners() {
        // Paired with removeListener in onDestroy so the Account stops calling back into a
        // destroyed screen.
        checkInStatistics.addListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No request or loading dialog is started for a screen that is already finishing.
        if (!isFinishing()) {
            LoadingDialog.show(this);
            HonourApi.getBadges(this, ServiceLocator.getHttpClient().getUserId(), new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    LoadingDialog.dismiss(MyBadgeListActivity.this);
                    if (task.result.success) {
                        if (task.result.data.has("ent")) {
                            JSONArray list = task.result.data.optJSONObject("ent").optJSONArray("badges");
                            if (list != null) {
                                ArrayList<BadgeHolder> badges = new ArrayList<>();
                                // The total sums getCn over all badges, so a badge earned several
                                // times counts several times: counts 0, 1 and 3 give a header
                                // total of 4.
                                int myBadgeCount = 0;
                                for (int i = 0; i < list.length(); i++) {
                                    BadgeHolder holder = new BadgeHolder().parse(list.optJSONObject(i));
                                    myBadgeCount += holder.getCn();
                                    badges.add(holder);
                                }
                                if (adapter != null) {
                                    adapter.setBadges(badges);
                                }
                                if (header != null) {
                                    header.setMyBadgeCount(myBadgeCount);
                                }
                            }
                        }
                    } else {
                        // Only a failed request shows a toast; a successful reply without "ent" or
                        // "badges" leaves the grid empty with no message.
                        ToastUtil.showLongToast(task.result.errorMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (checkInStatistics != null) {
            checkInStatistics.removeListener(this);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(MyBadgeListActivity.this,"achievement", "补打卡按钮点击");
        // The callback reports how many days can be replenished, the price in cents and a check-in
        // count used in the confirm text.
        SignApi.getReplenishInfo(ServiceLocator.getHttpClient().getUserId(), new SignApi.ReplenishInfoCallback() {
            @Override
            public void onInfo(final int replenishCount, final int cents, int checkInCount) {
                // A replenish count of 0 means there is nothing to buy, so only a toast is shown.
                if (0 == replenishCount) {
                    ToastUtil.showLongToast(StringRes.my_activity_buy_check_in_good);
                } else {
                    String content1 = getString(StringRes.my_activity_buy_check_in_desc,
                            FormatUtils.formatCents(cents), replenishCount);
                    String checkInCountText = Integer.toString(checkInCount);
                    String content2 = getString(StringRes.my_activity_buy_check_in_desc2, checkInCountText);
                    String content = content1 + content2;

                    // The number sits in content2, so its index in the joined string is content1's
                    // length plus its index in content2. Example: a 30-character content1 and the
                    // number at index 4 of content2 start the color at 34.
                    SDAlertDlg.show(SpanUtils.setColor(content1.length() + content2.indexOf(checkInCountText),
                            checkInCountText.length(), content, getResources().getColor(ColorResources.main_yellow)),
                            MyBadgeListActivity.this, new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean confirmed) {
                            if (confirmed) {
                                // The count and cents from the query are sent back unchanged with
                                // the confirmed purchase.
                                SignApi.replenishSign(ServiceLocator.getHttpClient().getUserId(), replenishCount, cents, new SignApi.ReplenishCallback() {
                                    @Override
                                    public void onSuccess() {
                                        EventReporter.reportEvent(MyBadgeListActivity.this, "achievement", "补打卡成功");
                                        // The Account is asked to refresh instead of the header
                                        // being updated here directly.
                                        checkInStatistics.refresh();
                                    }

                                    @Override
                                    public void onError(String message) {
                                        ToastUtil.showLongToast(message);
                                    }

                                    @Override
                                    public void onRejected(final String message) {
                                        // A rejection offers a top-up. Confirming it opens
                                        // RechargeActivity for the same cents with request code
                                        // 1000, which onActivityResult watches.
                                        SDAlertDlg.show(message, MyBadgeListActivity.this, new SDAlertDlg.ResultListener() {
                                            @Override
                                            public void onResult(boolean confirmed) {
                                                if (confirmed) {
                                                    RechargeActivity.startForResult(MyBadgeListActivity.this, cents, 1000);
                                                }
                                            }
                                        }).setConfirmText(getString(StringRes.top_up)).setConfirmColor(ColorResources.main_green);
                                    }
                                });
                            }
                        }
                    }).setConfirmColor(ColorResources.main_green);
                }
            }

            @Override
            public void onError(String message) {
                ToastUtil.showLongToast(message);
            }
        });
    }
}
