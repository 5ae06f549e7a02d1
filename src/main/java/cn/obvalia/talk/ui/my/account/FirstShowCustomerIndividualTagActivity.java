/*
 * Shows the label groups held by the shared UserLabelList as a vertical list of text rows. It
 * draws whatever the list already holds at once, then redraws after the server's answer is parsed
 * into the same list. Tapping a row reports an event, shows a loading dialog and sends that label
 * through LabelApi.setFirstLabel. On success the dialog closes, refresh is called on
 * ServiceLocator.getCallBus() and the screen finishes. bindLabels can run any number of times
 * because it clears the container first, but it needs both fields set by getViews and initData
 * before initViews calls it.
 */
package cn.obvalia.talk.ui.my.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.teacher.UserLabel;
import cn.obvalia.talk.teacher.UserLabelList;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.LabelApi;

import org.json.JSONObject;

/**
 * 首次进入时选择个性化标签。Lists the label groups (cached ones first, then the server's) and sets
 * the tapped label as the user's first label. The nav bar's right view skips the choice.
 */
public class FirstShowCustomerIndividualTagActivity extends BaseActivity {
    private LinearLayout labelContainer;
    private UserLabelList labelList;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, since starting an activity
     * from such a context needs a new task.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, FirstShowCustomerIndividualTagActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_first_show_individual_tag;
    }

    @Override
    protected void getViews() {
        labelContainer = findViewById(AppResources.IdResources.llLabels);
    }

    @Override
    protected boolean initData() {
        // Shared instance from ServiceLocator; initViews reads it both before and after the
        // network load, so it must be set here first.
        labelList = ServiceLocator.getPlayerManager();
        return true;
    }

    @Override
    protected void initViews() {
        // Draws the groups already held first, so the list is not blank while the request runs;
        // loadLabels then redraws from the same list.
        bindLabels();
        loadLabels();
    }

    @Override
    protected void registerListeners() {
    }

    /**
     * Same request as UserLabelList.refresh, read here so the list redraws when it arrives.
     */
    private void loadLabels() {
        ApiClient.postWithTag(this, "/recommend/teacherlabels/v2", new JSONObject(), new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // On failure nothing changes and the rows already drawn stay on screen.
                if (task.result.success) {
                    labelList.parse(task.result.data);
                    bindLabels();
                }
            }
        });
    }

    /**
     * One header per group (its first label's group name), then one row per label.
     */
    private void bindLabels() {
        // Clearing first keeps the second call, made after the server answer, from appending a
        // duplicate set of rows.
        labelContainer.removeAllViews();
        int padding = DisplayUtils.dpToPx(12, this);
        for (UserLabelList.LabelGroup group : labelList.getLabelGroups()) {
            // Empty groups are skipped entirely, which also matters because the header name is
            // read from label 0 and get(0) would throw on an empty list.
            if (group.getLabels().isEmpty()) {
                continue;
            }
            String groupName = group.getLabels().get(0).getGroup();
            if (!TextUtils.isEmpty(groupName)) {
                TextView header = new TextView(this);
                header.setText(groupName);
                // The header keeps half the bottom padding (integer division of padding by 2), so
                // it sits closer to its first row.
                header.setPadding(padding, padding, padding, padding / 2);
                header.setTextColor(getResources().getColor(AppResources.ColorResources.text_color_92));
                labelContainer.addView(header);
            }
            // Declared final so each click listener captures its own row's label.
            for (final UserLabel label : group.getLabels()) {
                TextView row = new TextView(this);
                row.setText(label.getName());
                row.setPadding(padding, padding, padding, padding);
                row.setBackgroundResource(AppResources.DrawableResources.common_item_pressed);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectLabel(label);
                    }
                });
                labelContainer.addView(row);
            }
        }
    }

    private void selectLabel(UserLabel label) {
        EventReporter.reportEvent(this, "individual_tag", "选择个性化标签");
        // Cancelable, because a failed request calls nothing back.
        LoadingDialog.show(this, true);
        LabelApi.setFirstLabel(label, new LabelApi.OnSuccessCallback() {
            @Override
            public void onSuccess() {
                LoadingDialog.dismiss(FirstShowCustomerIndividualTagActivity.this);
                ServiceLocator.getCallBus().refresh();
                finish();
            }
        });
    }

    @Override
    protected void onNavBarRightViewClick() {
        finish();
    }
}
