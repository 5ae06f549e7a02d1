/*
 * Collects a title, a description, one icon photo and, in the customer app only, a group type,
 * then creates the group. Photos come in through the picture-selected event and are held by an
 * InnerPhotoAdapter. The nav-bar right button validates the form, shows a loading dialog and
 * uploads the photos. Once all uploads finish, createGroup sends the first uploaded picture's
 * media info. On success it deletes the adapter's pictures, reports an event, refreshes the call
 * bus, opens the chat for the returned group and closes. The back key asks for confirmation once
 * the title or description has text.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class GroupCreateActivity extends BaseActivity {

    private View rootView;
    private EditText titleEdit;
    private EditText descriptionEdit;
    private View groupTypeView;
    private ImageView checkInIcon;
    private RadioButton simpleRadio;
    private RadioButton checkInRadio;
    /**
     * Set to "simple" or "check_in" by the radio listeners. createGroup only tests for "simple",
     * so any other value maps to kMutexGroup.
     */
    private String groupType = "simple";
    private GridView photoGrid;

    private InnerPhotoAdapter photoAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, GroupCreateActivity.class);
        context.startActivity(intent);
    }

    /**
     * The title and description are trimmed before sending; the stored group type picks kGroupChat
     * or kMutexGroup.
     */
    private void createGroup(MediaInfo mediaInfo) {
        GroupApi.createGroup(this,
                titleEdit.getText().toString().trim(),
                descriptionEdit.getText().toString().trim(),
                "simple".equals(groupType) ? ChatType.kGroupChat.getValue() : ChatType.kMutexGroup.getValue()
                , mediaInfo,
                new HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        if (httpTask.result.success) {
                            // The pictures are deleted only after a successful create, so a failed
                            // request leaves them in place.
                            if (photoAdapter != null) {
                                PhotoUploader.deletePictures(photoAdapter.getPhotos());
                            }
                            EventReporter.reportEvent(GroupCreateActivity.this, "message_tab", "创建群成功");
                            ServiceLocator.getCallBus().refresh();
                            // The server's data is parsed into a GroupInfo so the new group's chat
                            // can be opened directly.
                            GroupInfo group = new GroupInfo().parseFullJson(httpTask.result.data);
                            ChatActivity.startChatBySession(GroupCreateActivity.this, group);
                            finish();
                        } else {
                            ToastUtil.showLongToast(httpTask.result.getErrorMessage());
                        }
                    }
                });

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_create;
    }

    @Override
    protected void getViews() {
        rootView = findViewById(R.id.rootView);
        groupTypeView = findViewById(R.id.vgGroupType);
        titleEdit = findViewById(R.id.etTitle);
        descriptionEdit = findViewById(R.id.etDescription);
        checkInIcon = findViewById(R.id.imvCheckInGroup);
        photoGrid = findViewById(R.id.gvPhotos);
        checkInRadio = findViewById(R.id.rbTypeCheckInGroup);
        simpleRadio = findViewById(R.id.rbTypeSimpleGroup);
    }

    @Override
    protected boolean initData() {
        // Created in initData, before initViews attaches it to the grid. The null and 1 are passed
        // through unchanged.
        photoAdapter = new InnerPhotoAdapter(
                this, null,
                1);
        return true;
    }

    @Override
    protected void initViews() {
        rootView.getRootView().setBackgroundColor(getResources().getColor(R.color.bg_content));
        int spacing = DisplayUtils.dpToPx(2, this);

        photoGrid.setNumColumns(2);

        photoGrid.setHorizontalSpacing(spacing);
        photoGrid.setVerticalSpacing(spacing);

        photoGrid.setAdapter(photoAdapter);

        // The servicer app hides the type choice, so groupType stays "simple" and every group is
        // created as kGroupChat.
        if (BaseApplication.isServicerApp()) {
            groupTypeView.setVisibility(View.GONE);
        } else {
            groupTypeView.setVisibility(View.VISIBLE);

            // Starts with the simple type selected, which matches the default value of groupType.
            simpleRadio.setChecked(true);
            checkInRadio.setChecked(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an alert that is already showing.
        if (SDAlertDlg.dismissExisting(this)) {
            return;
        }
        // A form that holds only a photo still closes at once; any text in the title or
        // description brings up the discard prompt.
        if (TextUtils.isEmpty(descriptionEdit.getText()) &&
                TextUtils.isEmpty(titleEdit.getText())) {
            super.onBackPressed();
        } else {
            SDAlertDlg.showWithTitle(
                    getString(R.string.prompt),
                    DisplayUtils.isChinese() ? "确定放弃创建群?" : "Discard your edit?",
                    this,
                    new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                finish();
                            }
                        }
                    });
        }
    }

    @Override
    public void onEventMainThread(EnumHolder holder) {
        super.onEventMainThread(holder);
        if (holder.getEnumValue() == PictureEvent.kInnerPhotoSelected) {
            ArrayList adds = (ArrayList) holder.getValue();
            photoAdapter.addPhotos(PhotoUploader.prepareImages(adds));
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        // The checks run in order: title, then description, then photo. The first failure shows a
        // toast and stops, and a whitespace-only title counts as empty.
        if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            ToastUtil.showLongToast(
                    DisplayUtils.isChinese() ? "请添加标题" : "Please add subject");
            return;
        }
        if (TextUtils.isEmpty(descriptionEdit.getText().toString().trim())) {
            ToastUtil.showLongToast(
                    DisplayUtils.isChinese() ? "请添加内容" : "Please add context");
            return;
        }
        if (photoAdapter.getPhotos().size() <= 0) {
            ToastUtil.showLongToast(
                    DisplayUtils.isChinese() ? "请添加头像" : "Please add icon");
            return;
        }
        LoadingDialog.show(this);
        // Every photo in the adapter is uploaded, but only the first returned JSON object, at
        // index 0, becomes the group's media.
        PhotoUploader.uploadPictures(this, photoAdapter.getPhotos(), null, false,
                new PhotoUploader.BatchCallback() {
                    @Override
                    public void onAllUploaded(JSONArray pictures) {
                        createGroup(new MediaInfo().fromJson(pictures.optJSONObject(0)));
                    }
                });
    }

    @Override
    protected void registerListeners() {
        checkInIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.open(GroupCreateActivity.this,
                        WebUrlType.kKnowCheckInGroup.getUrl());
            }
        });

        // Each radio unchecks the other when checked, which keeps them exclusive. The resulting
        // false callback on the other radio changes nothing.
        simpleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                   checkInRadio.setChecked(false);
                   groupType= "simple";
                }
            }
        });
        checkInRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    simpleRadio.setChecked(false);
                    groupType="check_in";
                }
            }
        });
    }
}
