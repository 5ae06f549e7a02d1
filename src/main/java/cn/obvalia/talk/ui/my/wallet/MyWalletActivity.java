/*
 * Shows the wallet page: a header with the balance and a recharge button on top of a paged list of
 * transactions. The shared account summary notifies this page through onAccountChanged, which
 * redraws the header balance; the listener is added in registerListeners and removed in onDestroy.
 * Each resume reloads the list, asks the summary to refresh and makes the header fetch its own
 * balance from the server.
 */
package cn.obvalia.talk.ui.my.wallet;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.account.TransitionDetailList;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

/**
 * 我的钱包页面
 */
public class MyWalletActivity extends BaseActivity implements AccountSummary.AccountListener {
    private QueryListView detailList;

    private WalletHeader headerView;
    private TransitionDetailList detailProvider;
    private AccountSummary walletData;

    /**
     * Writes the summary's current balance into the header; also run from onAccountChanged
     * whenever the summary changes.
     */
    private void refreshBalance() {
        headerView.setBalance(walletData);
    }

    /**
     * 页面跳转封装
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MyWalletActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onAccountChanged() {
        refreshBalance();
    }

    /**
     * 返回整个页面的布局资源id
     *
     * @return 返回整个页面的布局资源id
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_wallet;
    }

    /**
     * 获取页面上所有的控件对象
     */
    @Override
    protected void getViews() {
        detailList = findViewById(R.id.qlDetail);
    }

    /**
     * 初始化并获取传入数据，返回值控制初始化数据是否成功。
     *
     * @return 初始化数据是否成功。
     */
    @Override
    protected boolean initData() {
        // The header is built here so it exists before initViews attaches it to the list, and it
        // shows the cached balance at once before any refresh.
        headerView = new WalletHeader(this);
        walletData = ServiceLocator.getCallBus();
        headerView.setBalance(walletData);
        detailProvider = new TransitionDetailList();
        EventReporter.reportEvent(this, "my_wallet", "页面进入");
        return true;
    }

    /**
     * 初始化控件，将Java数据填充到控件上
     */
    @Override
    protected void initViews() {
        refreshBalance();
        // The header goes in as a list header so it scrolls with the transactions.
        detailList.getRefreshableView().addHeaderView(headerView.getHeaderView());

        TransactionAdapter adapter = new TransactionAdapter(this, detailProvider);
        // detailProvider is both the paging source and the adapter's data, so the list loads pages
        // into the same object the adapter reads.
        detailList.setLoaderAdapter(detailProvider, adapter);
    }

    /**
     * 控件监听器设置函数
     */
    @Override
    protected void registerListeners() {
        walletData.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the shared summary from calling back into a destroyed page.
        walletData.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header balance can be written both by the summary callback and by the header's own
        // request; whichever finishes last is what is shown.
        detailList.refresh();
        walletData.refresh();
        headerView.refreshBalance();
    }
}
