/*
 * Form for creating a target, or for editing one passed in the intent's "target" extra. The user
 * picks a category, then a sub-category, then a duration, each on a separate screen started for a
 * result. onActivityResult stores the chosen ids and seconds, and choosing a new category clears
 * the later two. Duration choices come from the category result or from a template query that is
 * observed from registerListeners until onDestroy. The nav-bar action checks all three choices,
 * then sends an add or change request; on success it posts a TargetEvent on the event bus and
 * closes.
 */
package cn.obvalia.talk.ui.target;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.ugc.category.SubCategoryManager;
import cn.obvalia.talk.curriculum.query.CurriculumDurationRequest;
import cn.obvalia.talk.target.Target;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.course.CourseCategorySelectActivity;
import cn.obvalia.talk.ui.course.SubCategorySelectActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.UgcTargetApi;
import cn.obvalia.talk.ui.widget.TextInputView;

import java.util.ArrayList;

public class TargetCreateActivity extends BaseActivity implements DataSource.Observer {

    /**
     * Request codes that onActivityResult uses to tell which picker returned a result.
     */
    public static final int kRequestCodeSubCategory = 1001;
    private static final int kRequestCodeTimeLengthSelect = 1002;
    private static final int kRequestCodeCategory = 1000;
    /**
     * Loads template data for the "/ugc/target/template" path. Its durations are copied into
     * durationOptions whenever it reports a change.
     */
    private CurriculumDurationRequest templateQuery;


    /**
     * Duration choices passed to the duration picker. Whichever arrives last wins: the category
     * result's "target_options" extra or the template query.
     */
    private ArrayList<Integer> durationOptions;
    /**
     * Chosen duration in seconds. 0 means nothing is chosen, and submission is blocked while it
     * stays 0.
     */
    private int durationSeconds;

    /**
     * Set to -1 when nothing is chosen yet. The id is looked up through CourseCategoryManager or
     * SubCategoryManager wherever a title or a check is needed.
     */
    private int categoryId;
    private int subCategoryId;
    private EditText descriptionEdit;

    private TextInputView typeInput;
    private TextInputView goalInput;
    private TextInputView durationInput;
    private CheckBox visibleToOthersBox;

    /**
     * Non-null only when editing. It decides between submitNewTarget and submitTargetEdit and
     * fills the form in advance.
     */
    private Target editingTarget;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_target_create;
    }

    @Override
    protected void getViews() {
        if (editingTarget != null) {
            getMNavBar().setLeftText(getString(AppResources.StringRes.target_edit_title));
        }

        durationInput = findViewById(AppResources.IdResources.tiTimeLength);
        goalInput = findViewById(AppResources.IdResources.tiGoal);
        typeInput = findViewById(AppResources.IdResources.tiType);

        descriptionEdit = findViewById(AppResources.IdResources.etDescription);

        visibleToOthersBox = findViewById(AppResources.IdResources.cbVisibleToOthers);
    }

    @Override
    protected boolean initData() {

        editingTarget = (Target) getIntent().getSerializableExtra("target");

        templateQuery = new CurriculumDurationRequest("/ugc/target/template");

        // In edit mode, all three selections come from the existing target. Otherwise both ids
        // start at -1 and durationSeconds keeps its default of 0.
        if (editingTarget != null) {
            this.categoryId = editingTarget.getCategory();
            subCategoryId = editingTarget.getSubCategory();
            durationSeconds = editingTarget.getDuration();
        } else {
            this.categoryId = -1;
            subCategoryId = -1;
        }

        return true;
    }

    @Override
    protected void initViews() {
        typeInput.setDrawableRight(AppResources.DrawableResources.change_page);
        goalInput.setDrawableRight(AppResources.DrawableResources.change_page);
        durationInput.setDrawableRight(AppResources.DrawableResources.change_page);

        typeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseCategorySelectActivity.start(TargetCreateActivity.this,
                        templateQuery, kRequestCodeCategory);
            }
        });

        goalInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The goal picker needs a category first; without a valid one the user sees a hint
                // instead.
                CourseCategory category = CourseCategoryManager.getInstance().getCategory(categoryId);
                if (category == null) {
                    ToastUtil.showLongToast(getString(AppResources.StringRes.target_input_type_firstly_toast));
                    return;
                }

                SubCategorySelectActivity.start(TargetCreateActivity.this, kRequestCodeSubCategory, categoryId);
            }
        });

        durationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duration picker needs a valid sub-category, because its fallback default
                // duration comes from there.
                CourseSection section =
                        SubCategoryManager.getInstance().getSubCategory(subCategoryId);
                if (section == null) {
                    ToastUtil.showLongToast(getString(AppResources.StringRes.target_input_goal_firstly_toast));
                    return;
                }
                // The picker's preselected value is the current choice. When none has been chosen
                // yet (durationSeconds is 0), the sub-category's own duration is used.
                TargetDurationSelectActivity.start(TargetCreateActivity.this, durationOptions,
                        durationSeconds == 0 ?
                                SubCategoryManager.getInstance().getSubCategory(subCategoryId)
                                        .getDuration() : durationSeconds,
                        kRequestCodeTimeLengthSelect);
            }
        });

        // 展示默认值
        CourseCategory category = CourseCategoryManager.getInstance().getCategory(categoryId);
        CourseSection section =
                SubCategoryManager.getInstance().getSubCategory(subCategoryId);

        // Titles are filled in only as far as the chain resolves. A missing category leaves the
        // goal and duration blank too, and a duration appears only when it is positive.
        if (category != null) {
            typeInput.setText(category.getTitle());
            if (section != null) {
                goalInput.setText(section.getTitle());
                if (durationSeconds > 0) {
                    showDurationHours();
                }
            }
        }

        if (editingTarget != null) {
            // The checkbox mirrors isActive of the target being edited.
            if (editingTarget.isActive()) {
                visibleToOthersBox.setChecked(true);
            } else {
                visibleToOthersBox.setChecked(false);
            }
            descriptionEdit.setText(editingTarget.getText());
        }

    }

    /**
     * Shows whole hours only. Integer division drops the remainder, so 5400 seconds displays as 1
     * followed by the hours string.
     */
    private void showDurationHours() {
        String hour = getString(AppResources.StringRes.hours);
        durationInput.setText((durationSeconds / 3600) + hour);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker leaves every selection unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case kRequestCodeCategory: {
                    if (data != null && data.hasExtra("category")) {
                        categoryId = data.getIntExtra("category", -1);
                        // Replaced by the category result, which may carry no options. The
                        // template query can overwrite it later.
                        durationOptions =
                                (ArrayList<Integer>) data.getSerializableExtra("target_options");

                        if (CourseCategoryManager.getInstance().getCategory(categoryId) != null) {
                            typeInput.setText(CourseCategoryManager.getInstance().getCategory(categoryId).getTitle());
                        }
                        // 重选了大目标，将会清除小目标和时长
                        subCategoryId = -1;
                        durationSeconds = 0;
                        goalInput.setText("");
                        durationInput.setText("");
                    }
                }
                break;
                case kRequestCodeSubCategory: {
                    if (data != null && data.hasExtra("sub_category")) {
                        subCategoryId = data.getIntExtra("sub_category", -1);

                        CourseSection section =
                                SubCategoryManager.getInstance().getSubCategory(subCategoryId);

                        if (section != null) {
                            // The sub-category's own duration becomes the new choice and replaces
                            // any earlier duration.
                            durationSeconds = section.getDuration();
                            goalInput.setText(section.getTitle());
                        }

                        showDurationHours();
                    }
                }
                break;
                case kRequestCodeTimeLengthSelect: {
                    if (data != null && data.hasExtra("time_length_seconds")) {
                        // The default of 0 applies only if the extra is not an int, and submission
                        // then rejects it.
                        durationSeconds =
                                data.getIntExtra("time_length_seconds", 0);

                        showDurationHours();
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes any open dialog. Only when no dialog was open does it leave
        // the screen, asking for confirmation first if a description has been typed.
        if (!SDAlertDlg.dismissExisting(this)) {
            if (!TextUtils.isEmpty(descriptionEdit.getText())) {
                confirmDiscard();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // templateQuery must already exist at this point, so initData has to have run inside
        // super.onCreate. The refresh then fetches the duration templates.
        templateQuery.refresh();
    }

    private void submitNewTarget() {
        // Stored as final locals for use in the callback. An empty description is sent as "".
        final String value = TextUtils.isEmpty(descriptionEdit.getText()) ? "" :
                descriptionEdit.getText().toString();
        final int category = categoryId;
        final int subCategory = subCategoryId;
        final int duration = durationSeconds;
        // A checked box sends 1 and an unchecked box sends 2.
        final int passive = visibleToOthersBox.isChecked()? 1 : 2;

        UgcTargetApi.addTarget(TargetCreateActivity.this, category,
                subCategory, value, duration, passive,
                new UgcTargetApi.TargetCallback() {
            @Override
            public void onTarget(Target target) {
                // A successful add reports up to three events: one when the target is visible to
                // others, one when a description was given, and one every time.
                if (visibleToOthersBox.isChecked()) {
                    EventReporter.reportEvent(TargetCreateActivity.this, "tab_create_target",
                            "制定目标完成且允许别人查看");
                }

                if (!TextUtils.isEmpty(value)) {
                    EventReporter.reportEvent(TargetCreateActivity.this, "tab_create_target",
                            "制定目标完成且有填写说明");
                }

                EventReporter.reportEvent(TargetCreateActivity.this, "tab_create_target",
                        "制定目标完成");

                ToastUtil.showLongToast(getString(AppResources.StringRes.target_create_success));
                // Listeners on the default EventBus receive kCreateTargetSuccess, wrapped in an
                // EnumHolder, before the screen closes.
                de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(TargetEvent.kCreateTargetSuccess));
                finish();
            }

            @Override
            public void onError(String msg) {
                ToastUtil.showLongToast(msg);
            }
        });
    }

    /**
     * Sends the edit for the target's tid with the current selections, using the same 1/2
     * visibility encoding as a new target.
     */
    private void submitTargetEdit() {
        final String value = TextUtils.isEmpty(descriptionEdit.getText()) ? "" :
                descriptionEdit.getText().toString();

        UgcTargetApi.changeTarget(this, editingTarget.getTid(), categoryId, subCategoryId,
                durationSeconds, value, visibleToOthersBox.isChecked()? 1 : 2,
                new UgcTargetApi.ChangeCallback() {
                    @Override
                    public void onSuccess() {
                        // On success, posts kChangeTargetSuccess on the bus and closes. On
                        // failure, the form stays open and only the error text is shown.
                        de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(TargetEvent.kChangeTargetSuccess));
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        ToastUtil.showLongToast(error);
                    }
                });
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Checks run in order: category, sub-category, duration. The first missing one shows its
        // toast and stops the submit.
        if (CourseCategoryManager.getInstance().getCategory(categoryId) == null) {
            ToastUtil.showLongToast(getString(AppResources.StringRes.target_input_type_toast));
            return;
        }

        if (SubCategoryManager.getInstance().getSubCategory(subCategoryId) == null) {
            ToastUtil.showLongToast(getString(AppResources.StringRes.target_input_goal_toast));
            return;
        }

        if (durationSeconds == 0) {
            ToastUtil.showLongToast(getString(AppResources.StringRes.target_input_duration_toast));
            return;
        }

        // editingTarget picks the request: when it is null a target is added, otherwise the
        // existing one is changed.
        if (editingTarget == null) {
            submitNewTarget();
        } else {
            submitTargetEdit();
        }
    }

    private void confirmDiscard() {
        SDAlertDlg.showWithTitle(getString(AppResources.StringRes.prompt),
                getString(AppResources.StringRes.target_discard_tip), this,
                new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean isOk) {
                        // Only confirming closes the screen; cancelling keeps the typed text.
                        if (isOk) {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void registerListeners() {
        // Paired with removeObserver in onDestroy, so this activity receives query callbacks only
        // between the two calls.
        templateQuery.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        templateQuery.removeObserver(this);
    }

    @Override
    public void onDataChanged() {
        // Every data change replaces the options, including any that a category result set.
        durationOptions = templateQuery.getDurations();
    }
}
