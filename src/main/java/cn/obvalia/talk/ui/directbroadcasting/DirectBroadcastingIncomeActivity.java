/*
 * Shows a live-stream earnings summary built entirely from intent extras: enrollment and reward
 * counts, plus an income amount highlighted in yellow at 24dp. Missing extras default to 0.
 * Tapping the role text reports an event and opens the income rules web page.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class DirectBroadcastingIncomeActivity extends BaseActivity {

    private TextView roleText;
    private TextView enrollsText;
    private TextView incomeText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_direct_broadcasting_income;
    }

    @Override
    protected void getViews() {
        roleText = findViewById(R.id.tvIncomeRole);
        enrollsText = findViewById(R.id.tvEnrolls);
        incomeText = findViewById(R.id.tvIncome);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        // The enrollment and reward strings are joined directly, with any separator coming from
        // the string resources.
        enrollsText.setText(getString(R.string.direct_broadcasting_income_enrolls,
                getIntent().getIntExtra("enrolls", 0)) + getString(R.string.direct_broadcasting_income_rewards, getIntent().getIntExtra("rewardcn", 0)));
        String rmbUnit = getString(R.string.rmb_unit);
        String income = rmbUnit+ formatIncome();
        String incomeText = getString(R.string.direct_broadcasting_income, income);
        // The span starts at the first occurrence of the currency-plus-amount text inside the
        // formatted sentence and covers its length.
        CharSequence targetText = SpanUtils.setColorAndSize(incomeText.indexOf(income),
                income.length(), incomeText, getResources().getColor(R.color.main_yellow),
                DisplayUtils.dpToPx(24, this));

        this.incomeText.setText(targetText);
    }

    /**
     * Divides the integer extra by 100 and keeps one decimal, dropping a trailing zero decimal:
     * 1250 gives "12.5", 1200 gives "12.0" then "12", and 0 gives "0". Locale.US makes the
     * separator a dot, which the check relies on.
     */
    private String formatIncome() {
        int incomeCN = getIntent().getIntExtra("income", 0);
        String result = String.format(Locale.US, "%.1f", incomeCN / 100.f);
        if (result.endsWith("0") && result.contains(".")) {
            result = result.substring(0, result.indexOf('.'));
        }
        return result;
    }

    @Override
    protected void registerListeners() {
        roleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(DirectBroadcastingIncomeActivity.this, "tab_live_cast_income", "点击“直播收入规则”");
                WebViewActivity.open(DirectBroadcastingIncomeActivity.this, WebUrlType.kDirectBroadcastingIncomeRole.getUrl());
            }
        });
    }
}
