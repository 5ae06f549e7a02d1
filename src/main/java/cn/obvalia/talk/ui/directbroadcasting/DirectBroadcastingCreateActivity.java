/*
 * Lets a host fill in a form for a new live cast, either a single session or a series of lessons,
 * then uploads its pictures and submits it. Input rows in a header view launch picker activities
 * with request codes, and onActivityResult writes each result back into fields such as timeLength,
 * price, startTime, category and lessons. A cover photo is picked, copied, cropped and compressed
 * into photoAdapter, while extra pictures go to photoGridAdapter; the photoSelectPending flag
 * tells onEventMainThread which of the two a selection is meant for. Submitting validates the
 * fields, uploads the cover, then the grid pictures, then calls the create API and opens the share
 * and detail screens in turn.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.net.Uri;
import android.text.Editable;
import android.view.View;

import cn.obvalia.talk.broadcast.LessonItem;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.ui.utils.ImageCropper;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PhotosSortActivity;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;

import java.io.File;

/**
 * Implements the slide date-time picker listener so that a single cast's start time comes back
 * through onDateTimeSet.
 */
public class DirectBroadcastingCreateActivity extends cn.obvalia.talk.ui.base.BaseActivity implements com.github.jjobes.slidedatetimepicker.SlideDateTimeListener {
    /**
     * Duration in minutes, shown in the duration row and multiplied by 60 wherever it is sent out,
     * so 60 becomes 3600 seconds. Zero means a series has no duration chosen yet.
     */
    private int timeLength;
    /**
     * Both prices are integers in hundredths of the currency unit and are shown divided by 100, so
     * 990 displays as 9.9. A price of -1 marks it as not yet set for validation and for the
     * back-press check, while questionPrice stays 0 unless one is chosen.
     */
    private int price, questionPrice;
    /**
     * Start time in whole seconds since the epoch; 0 means unset, which fails validation for a
     * single cast.
     */
    private long startTime;
    /**
     * Fixed temporary file under the account's temp path; it receives the copied selection and is
     * also the crop output.
     */
    private File photoFile;
    private cn.obvalia.talk.ui.widget.TextInputView priceInput, questionPriceInput, timeLengthInput, titleInput, startTimeInput, scheduleInput, categoryInput;
    private android.view.View scheduleContainer, startTimeContainer;
    private android.widget.EditText descriptionInput;
    /**
     * Holds the cover picture; only its first view is placed in photoContainer.
     */
    private cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter photoAdapter;
    private boolean isSeries;
    private cn.obvalia.talk.broadcast.LiveCategory category;
    /**
     * Set only after a successful create, and read when the share screen returns.
     */
    private cn.obvalia.talk.broadcast.RoomInfo createdLive;
    /**
     * Series lessons returned by the schedule screen; null until a schedule is chosen.
     */
    private java.util.ArrayList<LessonItem> lessons;
    /**
     * Timestamped copy of the selected photo that serves as the crop source; it is removed before
     * a new crop and on destroy.
     */
    private File cropFile;
    private android.view.View rootView;
    private cn.cydevex.ui.widget.list.HeaderGridView photoGrid;
    /**
     * Holds the additional pictures shown in the grid below the header.
     */
    private cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter photoGridAdapter;
    /**
     * True after the grid's add button was pressed and false after the cover's, so the next
     * selection event goes to the matching adapter.
     */
    private boolean photoSelectPending = false;
    private android.widget.TextView photoSortView;
    private android.widget.FrameLayout photoContainer;
    private cn.obvalia.talk.ui.directbroadcasting.CreateHeaderView headerView;

    /**
     * Opens the form; isSeries picks between a series and a single cast and is read back in
     * initData.
     */
    public static void start(android.content.Context context, boolean isSeries) {
        android.content.Intent intent = new android.content.Intent(context, DirectBroadcastingCreateActivity.class);
        intent.putExtra("is_series", isSeries);
        context.startActivity(intent);
    }

    @Override 
    protected int getLayoutResId() {
        return cn.obvalia.talk.AppResources.LayoutResources.activity_direct_broadcasting_create;
    }

    @Override 
    protected void getViews() {
        // The header view is built in code and its rows are looked up inside it rather than in the
        // activity layout, because initViews adds it to the grid as a header.
        this.headerView = new CreateHeaderView(this);
        this.photoGridAdapter = new InnerPhotoAdapter(this, null, 50);
        this.rootView = findViewById(cn.obvalia.talk.AppResources.IdResources.rootView);
        this.photoGrid = findViewById(cn.obvalia.talk.AppResources.IdResources.gvPhotos);
        android.view.View headerRoot = this.headerView.getView();
        this.photoContainer = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.vgPhoto);
        this.timeLengthInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tiTimeLength);
        this.priceInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tiPrice);
        this.titleInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tiTitle);
        this.categoryInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tiCategory);
        this.questionPriceInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tiQuestionPrice);
        this.descriptionInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.etDescription);
        this.scheduleContainer = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.vgTimeSchedule);
        this.scheduleInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tiTimeSchedule);
        this.startTimeInput = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tiTimeStart);
        this.startTimeContainer = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.vgTimeStart);
        this.photoSortView = headerRoot.findViewById(cn.obvalia.talk.AppResources.IdResources.tvPhotoSort);
    }

    @Override 
    protected boolean initData() {
        this.photoFile = new File(cn.obvalia.talk.core.ServiceLocator.getAccountStore().getTempPath());
        this.photoAdapter = new InnerPhotoAdapter(this, null, 1);
        // Restore the cover used for the last created live cast
        String previousPreface = cn.obvalia.talk.core.ServiceLocator.getPrefs().getString("direct_broadcast_preface", "");
        if (!android.text.TextUtils.isEmpty(previousPreface)) {
            try {
                // A stored value that is not valid JSON is logged and skipped, which leaves the
                // cover empty.
                cn.obvalia.talk.image.MediaInfo media = new cn.obvalia.talk.image.MediaInfo().fromJson(new org.json.JSONObject(previousPreface));
                java.util.ArrayList<cn.obvalia.talk.image.MediaInfo> photos = new java.util.ArrayList<>();
                photos.add(media);
                this.photoAdapter.addPhotos(photos);
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        // Using -1 keeps the price unset until the price screen returns, so an untouched form can
        // be left without a prompt.
        this.price = -1;
        this.isSeries = getIntent().getBooleanExtra("is_series", false);
        // A series starts with no duration, so its schedule can't be opened before one is picked;
        // a single cast defaults to 60 minutes.
        if (this.isSeries) {
            this.timeLength = 0;
        } else {
            this.timeLength = 60;
        }
        return true;
    }

    @Override 
    protected void initViews() {
        this.photoGrid.setClipChildren(false);
        this.rootView.getRootView().setBackgroundColor(getResources().getColor(cn.obvalia.talk.AppResources.ColorResources.bg_content));
        int space = cn.cydevex.util.DisplayUtils.dpToPx(2.0f, this);
        // Four columns with 2 dp gaps; the header view is attached before the adapter is set.
        this.photoGrid.setNumColumns(4);
        this.photoGrid.setHorizontalSpacing(space);
        this.photoGrid.setVerticalSpacing(space);
        this.photoGrid.addHeaderView(this.headerView.getView());
        this.photoGrid.setAdapter(this.photoGridAdapter);
        this.titleInput.setInputFilters(new android.text.InputFilter[]{new cn.obvalia.talk.ui.course.MaxLengthInputFilter(30)});
        this.titleInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        this.priceInput.setDrawableRight(cn.obvalia.talk.AppResources.DrawableResources.change_page);
        // Price and question price are picked in separate screens, and their results come back
        // under 1001 and 1006.
        this.priceInput.setOnClickListener(new android.view.View.OnClickListener() { 
            @Override 
            public void onClick(android.view.View v) {
                InputLivePriceActivity.start(DirectBroadcastingCreateActivity.this, 1001);
            }
        });
        this.questionPriceInput.setDrawableRight(cn.obvalia.talk.AppResources.DrawableResources.change_page);
        this.questionPriceInput.setOnClickListener(new android.view.View.OnClickListener() { 
            @Override 
            public void onClick(android.view.View v) {
                InputQuestionPriceActivity.start(DirectBroadcastingCreateActivity.this, 1006);
            }
        });
        if (this.isSeries) {
            // A series shows the schedule row, and a single cast shows the start time row.
            this.scheduleContainer.setVisibility(View.VISIBLE);
            this.startTimeContainer.setVisibility(View.GONE);
            this.scheduleInput.setDrawableRight(cn.obvalia.talk.AppResources.DrawableResources.change_page);
            this.scheduleInput.setOnClickListener(new android.view.View.OnClickListener() { 
                @Override 
                public void onClick(android.view.View v) {
                    // The schedule screen needs a duration, so with none chosen a hint is shown
                    // instead. Otherwise the current lessons and the duration in seconds are
                    // passed, for example 45 minutes as 2700.
                    if (timeLength == 0) {
                        cn.obvalia.talk.device.ToastUtil.showLongToast(cn.obvalia.talk.AppResources.StringRes.live_duration_hint);
                    } else {
                        SeriesDirectBroadcastingTimeScheduleActivity.start(DirectBroadcastingCreateActivity.this, lessons, timeLength * 60, true, 1005);
                    }
                }
            });
        } else {
            this.scheduleContainer.setVisibility(View.GONE);
            this.startTimeContainer.setVisibility(View.VISIBLE);
            this.startTimeInput.setDrawableRight(cn.obvalia.talk.AppResources.DrawableResources.change_page);
            // The hint is filled with the time zone name from DateUtils.
            this.startTimeInput.setHint(getString(cn.obvalia.talk.AppResources.StringRes.direct_select_time_prompt, new java.lang.Object[]{cn.cydevex.util.DateUtils.getTimeZoneName()}));
            this.startTimeInput.setOnClickListener(new android.view.View.OnClickListener() { 
                @Override 
                public void onClick(android.view.View v) {
                    // The picker opens at the current time and reports back through onDateTimeSet(Date,
                    // String).
                    new com.github.jjobes.slidedatetimepicker.SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(DirectBroadcastingCreateActivity.this)
                        .setInitialDate(new java.util.Date())
                        .setIs24HourTime(false)
                        .setIndicatorColor(getResources().getColor(cn.obvalia.talk.AppResources.ColorResources.main_green))
                        .build()
                        .show();
                }
            });
        }
        this.timeLengthInput.setDrawableRight(cn.obvalia.talk.AppResources.DrawableResources.change_page);
        if (this.isSeries) {
            this.timeLengthInput.setTitle(getString(cn.obvalia.talk.AppResources.StringRes.my_course_expected_time2));
            this.timeLengthInput.setHint(getString(cn.obvalia.talk.AppResources.StringRes.live_duration_hint));
        } else {
            // A single cast shows its default duration at once, with the minutes unit chosen by
            // the display language.
            this.timeLengthInput.setText(this.timeLength + (cn.cydevex.util.DisplayUtils.isChinese() ? "分钟" : "mins"));
        }
        this.timeLengthInput.setOnClickListener(new android.view.View.OnClickListener() { 
            @Override 
            public void onClick(android.view.View v) {
                if (isSeries) {
                    // With no lessons yet nothing depends on the duration, so the selector opens
                    // directly.
                    if (lessons == null || lessons.isEmpty()) {
                        SelectTimeLengthActivity.start(DirectBroadcastingCreateActivity.this, timeLength, 1000);
                        return;
                    }
                    // Changing the duration invalidates an existing schedule
                    cn.cydevex.ui.widget.SDAlertDlg.show(getString(cn.obvalia.talk.AppResources.StringRes.live_schedule_clear_tip), DirectBroadcastingCreateActivity.this, new cn.cydevex.ui.widget.SDAlertDlg.ResultListener() { 
                        @Override 
                        public void onResult(boolean confirmed) {
                            // Only on confirm is the selector opened, the lessons cleared and the
                            // schedule row blanked; cancelling keeps both the duration and the
                            // schedule.
                            if (confirmed) {
                                SelectTimeLengthActivity.start(DirectBroadcastingCreateActivity.this, timeLength, 1000);
                                lessons.clear();
                                updateScheduleText();
                            }
                        }
                    }).setConfirmText(getString(cn.obvalia.talk.AppResources.StringRes.live_schedule_clear_confirm));
                } else {
                    SelectTimeLengthActivity.start(DirectBroadcastingCreateActivity.this, timeLength, 1000);
                }
            }
        });
        this.categoryInput.setDrawableRight(cn.obvalia.talk.AppResources.DrawableResources.change_page);
        this.categoryInput.setOnClickListener(new android.view.View.OnClickListener() { 
            @Override 
            public void onClick(android.view.View v) {
                LiveCategorySelectActivity.start(DirectBroadcastingCreateActivity.this, 1004);
            }
        });
        this.photoSortView.setOnClickListener(new android.view.View.OnClickListener() { 
            @Override 
            public void onClick(android.view.View v) {
                // The sort screen gets the grid's current pictures, and its return under 1234 only
                // refreshes the grid.
                PhotosSortActivity.start(DirectBroadcastingCreateActivity.this, photoGridAdapter.getPhotos(), 1234);
            }
        });
        this.descriptionInput.addTextChangedListener(new android.text.TextWatcher() { 
            @Override 
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override 
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override 
            public void afterTextChanged(Editable s) {
                // Every edit of the description notifies the grid adapter, whose header contains
                // this field.
                photoGridAdapter.notifyDataSetChanged();
            }
        });
        // Shows the cover restored in initData, if there is one.
        refreshPhotoGrid();
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // A result without "time_length" resets the duration to 0.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (data.hasExtra("time_length")) {
                this.timeLength = data.getIntExtra("time_length", 0);
            } else {
                this.timeLength = 0;
            }
            // The selector was launched with the old value; choosing 90, for example, shows 90
            // followed by the mins_unit string.
            this.timeLengthInput.setText(this.timeLength + getString(cn.obvalia.talk.AppResources.StringRes.mins_unit));
        } else if (1003 == requestCode) {
            // A successful crop adds the cropped photoFile as the cover.
            if (RESULT_OK == resultCode) {
                addCapturedPhoto();
            }
        } else if (1001 == requestCode) {
            if (RESULT_OK == resultCode) {
                // For example, a price of 1250 shows as the rmb_unit string followed by 12.5.
                this.price = data.getIntExtra("price", 0);
                this.priceInput.setText(getString(cn.obvalia.talk.AppResources.StringRes.rmb_unit) + (((float) this.price) / 100.0f));
            }
        } else if (requestCode == 1002) {
            // Runs for any result code. Once the share screen closes after a successful create,
            // the detail screen opens and this form finishes; without a created live nothing
            // happens.
            if (this.createdLive != null) {
                DirectBroadcastingDetailActivity.startWithInfo(this, this.createdLive);
                finish();
            }
        } else if (1005 == requestCode) {
            if (resultCode == RESULT_OK) {
                // Replaces the whole lesson list and refreshes the summary row.
                this.lessons = (java.util.ArrayList) data.getSerializableExtra("result_lessons");
                updateScheduleText();
            }
        } else if (1004 == requestCode) {
            if (RESULT_OK == resultCode) {
                this.category = (cn.obvalia.talk.broadcast.LiveCategory) data.getSerializableExtra("category");
                // A null category leaves the previous choice and its text in place.
                if (this.category != null) {
                    this.categoryInput.setText(this.category.getTitle());
                }
            }
        } else if (requestCode == 1234) {
            // Refreshes the grid whatever the result code is.
            this.photoGridAdapter.notifyDataSetChanged();
        } else if (requestCode == 1006 && resultCode == RESULT_OK) {
            // The question price is stored and shown the same way as the price.
            this.questionPrice = data.getIntExtra("price", 0);
            this.questionPriceInput.setText(getString(cn.obvalia.talk.AppResources.StringRes.rmb_unit) + (((float) this.questionPrice) / 100.0f));
        }
    }

    @Override 
    public void onBackPressed() {
        // A back press first closes any open dialog and does nothing else.
        if (!cn.cydevex.ui.widget.SDAlertDlg.dismissExisting(this)) {
            // The form counts as untouched only when the price is unset, the title and description
            // are empty and there is no cover. A cover restored from preferences therefore counts
            // as input and brings up the discard prompt.
            if (this.price < 0 && android.text.TextUtils.isEmpty(this.titleInput.getText()) && android.text.TextUtils.isEmpty(this.descriptionInput.getText()) && this.photoAdapter.getPhotos().size() <= 0) {
                super.onBackPressed();
                return;
            }
            cn.cydevex.ui.widget.SDAlertDlg.showWithTitle(getString(cn.obvalia.talk.AppResources.StringRes.prompt), getString(cn.obvalia.talk.AppResources.StringRes.target_discard_tip), this, new cn.cydevex.ui.widget.SDAlertDlg.ResultListener() { 
                @Override 
                public void onResult(boolean confirmed) {
                    if (confirmed) {
                        finish();
                    }
                }
            });
        }
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary crop source; photoFile itself is left in place.
        if (this.cropFile != null && this.cropFile.exists()) {
            this.cropFile.delete();
        }
    }

    // Called by the date-time picker once a start time is chosen
    @Override 
    public void onDateTimeSet(java.util.Date date, String tag) {
        // Milliseconds are truncated to seconds, so 1,000,000,500 ms becomes 1,000,000 s, and the
        // value is scaled back up for display.
        this.startTime = date.getTime() / 1000;
        this.startTimeInput.setText(cn.cydevex.util.DateUtils.formatTime(this.startTime * 1000, "yyyy-MM-dd HH:mm"));
    }

    // Called by the date-time picker when it is cancelled
    @Override 
    public void onDateTimeCancel() {
    }

    @Override 
    public void onEventMainThread(cn.cydevex.EnumHolder holder) {
        // Only picture-selection events are handled here; every other event falls through to the
        // base activity.
        if (holder.getEnumValue() == cn.obvalia.talk.ui.utils.picture.PictureEvent.kInnerPhotoSelected) {
            // Pictures for the grid were requested; otherwise the selection is a new cover to crop
            if (this.photoSelectPending) {
                // Grid selections are prepared by PhotoUploader.prepareImages and appended, then
                // the flag resets so the next selection defaults to the cover.
                this.photoGridAdapter.addPhotos(PhotoUploader.prepareImages((java.util.ArrayList) holder.getValue()));
                this.photoSelectPending = false;
                return;
            }
            java.util.ArrayList<String> paths = (java.util.ArrayList) holder.getValue();
            // For a cover only the first path is used: it is copied into photoFile and then
            // cropped. An empty list or a failed copy leaves the cover unchanged.
            if (paths != null && paths.size() > 0 && cn.cydevex.util.cache.FileUtils.copyFile(new File(paths.get(0)), this.photoFile)) {
                cropSelectedPhoto(this.photoFile);
                return;
            }
            return;
        }
        super.onEventMainThread(holder);
    }

    @Override 
    protected void onNavBarRightViewClick() {
        // Checks run in a fixed order and only the first failure is shown: title, category, start
        // time for a single cast, price, a description that is present and at least 160 by
        // countTextWidth, a schedule for a series, and then the cover.
        if (android.text.TextUtils.isEmpty(this.titleInput.getText())) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(getString(cn.obvalia.talk.AppResources.StringRes.direct_broadcasting_input_title_toast));
        } else if (this.category == null) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(cn.obvalia.talk.AppResources.StringRes.direct_broadcasting_select_category_tip);
        } else if (!this.isSeries && this.startTime <= 0) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(getString(cn.obvalia.talk.AppResources.StringRes.direct_broadcasting_input_start_time_toast));
        } else if (this.price < 0) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(getString(cn.obvalia.talk.AppResources.StringRes.direct_broadcasting_input_price_toast));
        } else if (android.text.TextUtils.isEmpty(this.descriptionInput.getText())) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(getString(cn.obvalia.talk.AppResources.StringRes.direct_broadcasting_input_intro_toast));
        } else if (cn.obvalia.talk.ui.utils.FormatUtils.countTextWidth(this.descriptionInput.getText()) < 160) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(cn.obvalia.talk.AppResources.StringRes.direct_broadcasting_input_intro_limit_toast);
        } else if (this.isSeries && (this.lessons == null || this.lessons.isEmpty())) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(getString(cn.obvalia.talk.AppResources.StringRes.live_schedule_hint));
        } else if (this.photoAdapter.getPhotos().size() == 0) {
            cn.obvalia.talk.device.ToastUtil.showLongToast(getString(cn.obvalia.talk.AppResources.StringRes.direct_broadcasting_input_cover_toast));
        } else {
            // After confirmation the cover is uploaded first, and the first entry of the returned
            // array becomes the cover MediaInfo that is passed on to the grid upload.
            cn.cydevex.ui.widget.SDAlertDlg.showWithTitle(getString(cn.obvalia.talk.AppResources.StringRes.direct_create_confirm_title), getString(cn.obvalia.talk.AppResources.StringRes.direct_create_confirm_message), this, new cn.cydevex.ui.widget.SDAlertDlg.ResultListener() { 
                @Override 
                public void onResult(boolean confirmed) {
                    if (confirmed) {
                        cn.cydevex.ui.widget.LoadingDialog.show(DirectBroadcastingCreateActivity.this);
                        PhotoUploader.uploadPictures(DirectBroadcastingCreateActivity.this, photoAdapter.getPhotos(), null, false, new PhotoUploader.BatchCallback() { 
                            @Override 
                            public void onAllUploaded(org.json.JSONArray pictureUrls) {
                                uploadCoverAndCreate(new cn.obvalia.talk.image.MediaInfo().fromJson(pictureUrls.optJSONObject(0)));
                            }
                        });
                    }
                }
            }).setCancelText(getString(cn.obvalia.talk.AppResources.StringRes.cancel)).setConfirmText(getString(cn.obvalia.talk.AppResources.StringRes.direct_create_confirm)).setConfirmColor(cn.obvalia.talk.AppResources.ColorResources.main_green);
        }
    }

    @Override 
    protected void registerListeners() {
        // Deleting the cover rebuilds its view, and pressing the cover's add button routes the
        // next selection to cropping.
        this.photoAdapter.setListener(new InnerPhotoAdapter.PhotoListener() { 
            @Override 
            public void onPhotoDeleted() {
                refreshPhotoGrid();
            }

            @Override 
            public void onAddClicked() {
                photoSelectPending = false;
            }
        });
        // Pressing the grid's add button routes the next selection to the grid.
        this.photoGridAdapter.setListener(new InnerPhotoAdapter.PhotoListener() { 
            @Override 
            public void onPhotoDeleted() {
            }

            @Override 
            public void onAddClicked() {
                photoSelectPending = true;
            }
        });
    }

    /**
     * Second upload stage: without grid pictures the live is created with a null list; otherwise
     * the grid pictures are uploaded and their URL array is passed on together with the cover.
     */
    private void uploadCoverAndCreate(final cn.obvalia.talk.image.MediaInfo cover) {
        if (this.photoGridAdapter.getPhotos().isEmpty()) {
            createLive(cover, null);
            return;
        }
        cn.cydevex.ui.widget.LoadingDialog.show(this);
        PhotoUploader.uploadPictures(this, this.photoGridAdapter.getPhotos(), null, false, new PhotoUploader.BatchCallback() { 
            @Override 
            public void onAllUploaded(org.json.JSONArray pictureUrls) {
                createLive(cover, pictureUrls);
            }
        });
    }

    /**
     * Final stage: sends the form to LivecastApi with the duration converted to seconds, the
     * prices as stored and a series flag of 1 or 0. For a series every lesson is serialized into
     * the array, which validation has already required to be non-empty; for a single cast the
     * array stays empty.
     */
    private void createLive(final cn.obvalia.talk.image.MediaInfo cover, org.json.JSONArray pictureUrls) {
        cn.cydevex.ui.widget.LoadingDialog.show(this);
        org.json.JSONArray json = new org.json.JSONArray();
        if (this.isSeries) {
            java.util.Iterator<LessonItem> it = this.lessons.iterator();
            while (it.hasNext()) {
                json.put(it.next().toJson());
            }
        }
        LivecastApi.createLivecast(this.titleInput.getText(), this.descriptionInput.getText().toString(), cover, pictureUrls, this.startTime, this.timeLength * 60, this.price, this.questionPrice, json, this.isSeries ? 1 : 0, this.category, new LivecastApi.CreateCallback() { 
            @Override 
            public void onSuccess(RoomInfo info) {
                cn.cydevex.ui.widget.LoadingDialog.dismiss(DirectBroadcastingCreateActivity.this);
                try {
                    // The returned avatar is stored as the preface preference so that initData can
                    // offer it as the cover next time; a JSON failure only skips the storing.
                    cn.obvalia.talk.image.MediaInfo mediaInfo = new cn.obvalia.talk.image.MediaInfo(info.getAvatar(), info.getAvatar(), false);
                    cn.obvalia.talk.core.ServiceLocator.getPrefs().edit().putString("direct_broadcast_preface", mediaInfo.toJson().toString()).apply();
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                cn.obvalia.talk.ui.utils.EventReporter.reportEvent(DirectBroadcastingCreateActivity.this, "tab_my_live_cast", "新建直播成功");
                createdLive = info;
                // The local cover files are deleted once the live exists, then the share screen
                // opens under 1002, and its return leads on to the detail screen.
                if (photoAdapter != null) {
                    PhotoUploader.deletePictures(photoAdapter.getPhotos());
                }
                DirectBroadcastingShareActivity.start(DirectBroadcastingCreateActivity.this, createdLive, 1002);
            }

            @Override 
            public void onFailure(String message) {
                // On failure the loading dialog closes and the server message is shown; the form
                // stays filled, so it can be submitted again.
                cn.cydevex.ui.widget.LoadingDialog.dismiss(DirectBroadcastingCreateActivity.this);
                cn.obvalia.talk.device.ToastUtil.showLongToast(message);
            }
        });
    }

    /**
     * Replaces the cover slot with a fresh view for position 0 of photoAdapter and refreshes the
     * grid; it is called after the cover changes.
     */
    private void refreshPhotoGrid() {
        this.photoContainer.removeAllViews();
        this.photoContainer.addView(this.photoAdapter.getView(0, null, null));
        this.photoGridAdapter.notifyDataSetChanged();
    }

    /**
     * Compresses photoFile into a file named by the current millisecond under the picture
     * directory, then compresses that file again into one with a "thumb" suffix. Only when both
     * steps succeed is a MediaInfo built from the two paths and added as the cover; either failure
     * adds nothing.
     */
    private void addCapturedPhoto() {
        java.util.ArrayList<cn.obvalia.talk.image.MediaInfo> medias = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        String smallPic = cn.obvalia.talk.core.ServiceLocator.getAccountStore().getPicDir() + now;
        if (cn.cydevex.util.image.DrawableUtils.compressImage(this.photoFile, new File(smallPic), cn.cydevex.util.image.DrawableUtils.DEFAULT_SIZE)) {
            String middlePic = smallPic + "thumb";
            if (PictureUploader.compressPicture(new File(smallPic), new File(middlePic))) {
                medias.add(new cn.obvalia.talk.image.MediaInfo(middlePic, smallPic));
                this.photoAdapter.addPhotos(medias);
                refreshPhotoGrid();
            }
        }
    }

    /**
     * A missing or empty list blanks the row. Otherwise the row shows the begin dates of the first
     * and last lessons as MM/dd plus the lesson count, so with 3 lessons the third argument is 3;
     * begin times are in seconds, which is why they are multiplied by 1000.
     */
    private void updateScheduleText() {
        if (this.lessons == null || this.lessons.isEmpty()) {
            this.scheduleInput.setText("");
            return;
        }
        this.scheduleInput.setText(getString(cn.obvalia.talk.AppResources.StringRes.live_duration_date, new java.lang.Object[]{cn.cydevex.util.DateUtils.formatTime(this.lessons.get(0).getBeginTime() * 1000, "MM/dd"), cn.cydevex.util.DateUtils.formatTime(this.lessons.get(this.lessons.size() - 1).getBeginTime() * 1000, "MM/dd"), java.lang.Integer.valueOf(this.lessons.size())}));
    }

    /**
     * Any previous crop copy is deleted and a new copy is named from the source path plus a
     * millisecond suffix. The crop then reads from that copy and writes into photoFile under
     * request code 1003.
     */
    public void cropSelectedPhoto(File oldfile) {
        if (this.cropFile != null) {
            this.cropFile.delete();
        }
        this.cropFile = new File(oldfile.getPath() + "." + System.currentTimeMillis());
        cn.cydevex.util.cache.FileUtils.copyFile(oldfile, this.cropFile);
        // Fall back to the uncropped photo when no cropper could be started
        if (!ImageCropper.cropImage(this, 40, 17, Uri.fromFile(this.cropFile), Uri.fromFile(this.photoFile), 1003)) {
            addCapturedPhoto();
        }
    }
}
