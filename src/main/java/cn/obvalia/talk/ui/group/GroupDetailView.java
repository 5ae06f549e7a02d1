/*
 * Builds and runs the group detail footer view: it inflates the layout, binds its widgets, and
 * handles clicks for renaming, editing the sign, muting, the need-check switch, member listing,
 * quitting or dismissing, and changing the avatar. Changing the avatar goes through several steps.
 * A click opens the picture picker. The host forwards the result to onActivityResult. The chosen
 * file is compressed into originFile, copied to a timestamped photoFile, and cropped into
 * clippedFile, which uploadAvatar then sends. The host must call refresh to fill in the texts. The
 * two updating flags make the refresh after a switch succeeds redraw only that switch.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.net.NetClient;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.cache.FileUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.chat.group.GroupChatItem;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ImageCropper;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.widget.TextInputView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailView implements View.OnClickListener {

    /**
     * Request codes passed to the picker and the cropper; onActivityResult tells their results
     * apart by these values, so the host activity must forward its results here.
     */
    private final int pickPictureRequestCode = 1000;
    private final int cropRequestCode = 1001;

    private LinearLayout groupIconLayout;
    private PictureView avatarView;
    private TextInputView groupIdInput;
    private LinearLayout groupNameLayout;
    private TextView groupNameView;
    private LinearLayout groupSignLayout;
    private TextView groupSignView;
    private TextView memberCountView;
    private RadioButton muteCheckBox;
    private RadioButton needCheckBox;
    private Button quitButton;
    private ImageView changeSignIcon, changeNameIcon;
    private ImageView changeIconIcon;

    private ShareSheet shareDialog;

    private View footerView;
    private GroupInfo groupInfo;
    private Activity activity;

    /**
     * Set only by a successful switch request and cleared by the next refresh call, which then
     * redraws only that switch.
     */
    private boolean isMuteUpdating = false;
    private boolean isNeedCheckUpdating = false;

    /**
     * originFile and clippedFile share the account temp path, the latter with ".clipped" appended;
     * photoFile is a timestamped copy created by startCrop.
     */
    private File originFile;
    private File photoFile;
    protected File clippedFile;

    public GroupDetailView(Activity activity, GroupInfo groupInfo) {
        this.activity = activity;
        originFile = new File(ServiceLocator.getAccountStore().getTempPath());
        clippedFile = new File(ServiceLocator.getAccountStore().getTempPath() + ".clipped");

        footerView = LayoutInflater.from(activity).inflate(AppResources.LayoutResources.view_group_member_footer, null);
        // The view's tag holds this object, so code that only has the footer view can get back to
        // it through getTag.
        footerView.setTag(this);

        this.groupInfo = groupInfo;

        // initViews must run first because setupListeners reads the widget fields it assigns.
        initViews();
        setupListeners();
    }

    /**
     * Cropping starts only if the picked file was compressed into originFile; on failure
     * copyPictureFile has already shown a toast and nothing else happens.
     */
    private void saveSelectedPicture(String pictureFilePath) {
        File selectedPictureFile = new File(pictureFilePath);
        if (copyPictureFile(selectedPictureFile, originFile)) {
            startCrop(originFile);
        }
    }

    /**
     * The picture is compressed to DrawableUtils.DEFAULT_SIZE rather than copied byte for byte; a
     * false return shows a long failure toast.
     */
    private boolean copyPictureFile(File from, File to) {
        boolean saved = DrawableUtils.compressImage(from, to, DrawableUtils.DEFAULT_SIZE);
        if (!saved) {
            ToastUtil.showLongToast(AppResources.StringRes.tips_save_photo_failed);
        }
        return saved;
    }

    private void initViews() {
        shareDialog = new ShareSheet(activity);

        groupIdInput = footerView.findViewById(AppResources.IdResources.tiGroupId);
        groupIdInput.setTextColors(activity.getResources().getColor(AppResources.ColorResources.text_color_22),
                activity.getResources().getColor(AppResources.ColorResources.text_color_80));
        groupIdInput.setTextSizes(TypedValue.COMPLEX_UNIT_SP,
                15, 14);

        groupNameLayout = footerView.findViewById(AppResources.IdResources.vgGroupName);
        groupSignView = footerView.findViewById(AppResources.IdResources.tvSign);
        groupSignLayout = footerView.findViewById(AppResources.IdResources.vgGroupSign);
        groupNameView = footerView.findViewById(AppResources.IdResources.tvName);
        quitButton = footerView.findViewById(AppResources.IdResources.btnQuite);
        muteCheckBox = footerView.findViewById(AppResources.IdResources.imvMute);
        needCheckBox = footerView.findViewById(AppResources.IdResources.imvNeedCheck);
        memberCountView = footerView.findViewById(AppResources.IdResources.tvGroupMembers);
        changeSignIcon = footerView.findViewById(AppResources.IdResources.imvChangeSign);
        changeNameIcon = footerView.findViewById(AppResources.IdResources.imvChangeName);
        groupIconLayout = footerView.findViewById(AppResources.IdResources.vgGroupIcon);
        changeIconIcon = footerView.findViewById(AppResources.IdResources.imvChangeIcon);
        avatarView = footerView.findViewById(AppResources.IdResources.pvAvatar);
    }

    private void setupListeners() {
        // Only the group's own owner gets the edit icons and click listeners on the name, sign and
        // icon rows, and the quit button reads as dismiss; for other users those rows stay inert.
        if (groupInfo.isMine()) {
            changeSignIcon.setVisibility(View.VISIBLE);
            changeNameIcon.setVisibility(View.VISIBLE);
            changeIconIcon.setVisibility(View.VISIBLE);
            groupSignLayout.setOnClickListener(this);
            groupNameLayout.setOnClickListener(this);
            groupIconLayout.setOnClickListener(this);
            quitButton.setText(activity.getString(AppResources.StringRes.im_group_dismiss));
        } else {
            quitButton.setText(activity.getString(AppResources.StringRes.im_group_quit));
        }

        muteCheckBox.setOnClickListener(this);
        needCheckBox.setOnClickListener(this);

        memberCountView.setOnClickListener(this);

        // isMine is checked at click time, against whatever groupInfo the last refresh installed.
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupInfo.isMine()) {
                    dismissGroup();
                } else {
                    quitGroup();
                }
            }
        });
    }

    /**
     * Asks for confirmation first; a cancel sends nothing. On success it clears the local muted
     * state for the dialog id, removes the group's chat entry if one exists, and finishes the
     * activity; on failure it shows the server message.
     */
    private void dismissGroup() {
        SDAlertDlg.show(activity.getString(AppResources.StringRes.group_dismiss_prompt),
                activity, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmOK) {
                        if (confirmOK) {
                            GroupApi.dismissGroup(
                                    groupInfo, new GroupApi.DoneCallback() {
                                        @Override
                                        public void onSuccess() {
                                            ServiceLocator.getLessonStore().setGroupMuted(groupInfo.getDialogId(),
                                                    false);
                                            ChatEntry entry = ServiceLocator.getFileStore().findEntry(
                                                    new GroupChatItem(groupInfo));
                                            // findEntry returns null when no chat entry exists for
                                            // this group, in which case there is nothing to
                                            // remove.
                                            if (null != entry) {
                                                ServiceLocator.getFileStore().removeEntry(entry);
                                            }
                                            activity.finish();
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            ToastUtil.showToast(message);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Same flow as dismissGroup, except the request is GroupApi.exitGroup, which leaves the group
     * rather than dissolving it.
     */
    private void quitGroup() {
        SDAlertDlg.show(activity.getString(AppResources.StringRes.group_quit_prompt),
                activity, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmOK) {
                        if (confirmOK) {
                            GroupApi.exitGroup(groupInfo, new GroupApi.DoneCallback() {
                                @Override
                                public void onSuccess() {
                                    ServiceLocator.getLessonStore().setGroupMuted(groupInfo.getDialogId(), false);
                                    ChatEntry entry = ServiceLocator.getFileStore().findEntry(
                                            new GroupChatItem(groupInfo));
                                    if (null != entry) {
                                        ServiceLocator.getFileStore().removeEntry(entry);
                                    }

                                    activity.finish();
                                }

                                @Override
                                public void onFailure(String message) {
                                    ToastUtil.showToast(message);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The checkbox shows the inverse of isFast: a fast group is unchecked, and any other group is
     * checked.
     */
    private void refreshNeedCheck() {
        if (groupInfo.isFast()) {
            needCheckBox.setChecked(false);
        } else {
            needCheckBox.setChecked(true);
        }
    }

    /**
     * The switch is not redrawn here; on success the flag is set and the store gets the negation
     * of isFast as read from the current groupInfo, and the next refresh redraws the checkbox.
     */
    private void toggleNeedCheck() {
        GroupApi.setFast(groupInfo, new GroupApi.SwitchCallback() {
            @Override
            public void onSuccess() {
                isNeedCheckUpdating = true;
                ServiceLocator.getLessonStore().setGroupSaved(groupInfo.getDialogId(), !groupInfo.isFast());
            }

            @Override
            public void onFailure(String message) {
                ToastUtil.showToast(message);
            }
        });
    }

    private void toggleMute() {
        // The event is reported only when mute is being turned on, meaning the group is not yet
        // quiet; it is sent before the request, so it is reported even if the request fails.
        if (!groupInfo.isQuiet()) {
            EventReporter.reportEvent(
                    BaseApplication.getInstance(),
                    BaseApplication.isServicerApp() ? "group_servicer" : "group_customer",
                    "消息免打扰开启"
            );
        }
        GroupApi.setQuiet(groupInfo, new GroupApi.SwitchCallback() {
            @Override
            public void onSuccess() {
                // As with the need-check switch, the store receives the negated quiet value, and
                // the checkbox waits for the next refresh.
                isMuteUpdating = true;
                ServiceLocator.getLessonStore().setGroupPinned(groupInfo.getDialogId(), !groupInfo.isQuiet());
            }

            @Override
            public void onFailure(String message) {
                ToastUtil.showToast(message);
            }
        });
    }

    // Uploads the clipped picture first, then sets the returned image as the group avatar.
    private void uploadAvatar() {
        // The loading dialog covers only the upload; both branches of the first response dismiss
        // it, and the second request runs without it.
        LoadingDialog.show(activity);

        ArrayList<NetClient.FormPart> parts = new ArrayList<>();
        // The cropped image is sent as the multipart field "data" with a JPEG content type.
        parts.add(new NetClient.FormPart(clippedFile, "data", "image/jpeg"));

        JSONObject params = new JSONObject();
        try {
            params.put("busstype", "palfish_avatar");
        } catch (JSONException e) {
            ToastUtil.showToast("");
        }
        ApiClient.postMulti("/upload/avatar", parts, params,
                new HttpTaskCallback() {

                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            LoadingDialog.dismiss(activity);
                            try {
                                // The same params object is reused for the second request:
                                // busstype is dropped, and the dialog id plus the "uri" values of
                                // the upload's "tiny" and "origin" objects are added.
                                params.remove("busstype");
                                params.put("dialogid", groupInfo.getDialogId());
                                params.put("avatar",
                                        task.result.data.optJSONObject("tiny").optString("uri"));
                                params.put("origavatar", task.result.data.optJSONObject("origin")
                                        .optString("uri"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ApiClient.post("/im/group/avatar", params, new HttpTaskCallback() {

                                @Override
                                public void onTaskFinish(HttpTask task) {
                                    if (task.result.success) {
                                        // Only the model is updated here; the views show the new
                                        // avatar once refresh is called again.
                                        groupInfo.parseFullJson(task.result.data);
                                    } else {
                                        ToastUtil.showLongToast(task.result.errorMessage());
                                    }
                                }
                            });

                        } else {
                            LoadingDialog.dismiss(activity);
                            ToastUtil.showLongToast(task.result.errorMessage());
                        }
                    }
                });
    }

    public View getFooterView() {
        return footerView;
    }


    /**
     * Handles only the two request codes above, and only RESULT_OK; of the "pics" list, only the
     * first picture is used, and a null or empty list is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pickPictureRequestCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                ArrayList<PictureSource.LocalPicture> pics = (ArrayList<PictureSource.LocalPicture>) data
                        .getSerializableExtra("pics");
                if (null != pics && !pics.isEmpty()) {
                    saveSelectedPicture(pics.get(0).getPath());
                }
            }
        } else if (cropRequestCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                uploadAvatar();
            }
        }
    }

    /**
     * Replaces the model, then takes one of three paths: the mute switch only, the need-check
     * switch only, or a full rebind of every field when neither flag is set.
     */
    public void refresh(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;

        // After a switch was toggled only that switch is refreshed.
        if (isMuteUpdating) {
            isMuteUpdating = false;
            if (this.groupInfo.isQuiet()) {
                muteCheckBox.setChecked(true);
            } else {
                muteCheckBox.setChecked(false);
            }
        } else if (isNeedCheckUpdating) {
            isNeedCheckUpdating = false;
            refreshNeedCheck();
        } else {
            this.groupIdInput.setText(this.groupInfo.getGroupId());
            this.groupNameView.setText(this.groupInfo.getName());
            this.groupSignView.setText(this.groupInfo.getSign());
            avatarView.setData(groupInfo.getAvatarImage());

            // The owner sees the vgCheck section and the member-manage label; others see it hidden
            // and the all-members label, both formatted with the member count.
            if (this.groupInfo.isMine()) {
                footerView.findViewById(AppResources.IdResources.vgCheck).setVisibility(View.VISIBLE);
                memberCountView.setText(activity.getString(AppResources.StringRes.im_group_member_manage,
                        groupInfo.getMemberCount()));
            } else {
                footerView.findViewById(AppResources.IdResources.vgCheck).setVisibility(View.GONE);
                memberCountView.setText(activity.getString(AppResources.StringRes.im_group_member_all,
                        groupInfo.getMemberCount()));
            }

            if (groupInfo.isQuiet()) {
                muteCheckBox.setChecked(true);
            } else {
                muteCheckBox.setChecked(false);
            }

            refreshNeedCheck();
        }
    }

    /**
     * Deleting the previous photo and crop output first ensures a failed or cancelled crop cannot
     * leave an old clipped file to upload. The new copy is named after the given path plus "." and
     * the current milliseconds. The crop uses a 1:1 aspect and writes to clippedFile, and its
     * result returns under cropRequestCode.
     */
    public void startCrop(File file) {
        if (null != photoFile) {
            photoFile.delete();
        }
        if (null != clippedFile) {
            clippedFile.delete();
        }

        photoFile = new File(file.getPath() + "." + System.currentTimeMillis());
        FileUtils.copyFile(file, photoFile);

        // Upload directly when cropping cannot be started.
        if (!ImageCropper.cropImage(activity, 1, 1,
                Uri.fromFile(photoFile), Uri.fromFile(clippedFile),
                cropRequestCode)) {
            // The uncropped copy stands in as the clipped file, so uploadAvatar always reads
            // clippedFile.
            FileUtils.copyFile(photoFile, clippedFile);
            uploadAvatar();
        }
    }

    /**
     * Removes only the timestamped copy; originFile and clippedFile are left on disk.
     */
    public void deleteTempFile() {
        if (null != photoFile && photoFile.exists()) {
            photoFile.delete();
        }
    }

    /**
     * The web share URL is the format string filled with the dialog id and then the user name, in
     * that order. The in-app item uses the check-in group message type when ctype matches
     * kMutexGroup and the plain group type otherwise, and carries the group's JSON as its payload.
     */
    public void shareGroup() {
        shareDialog.setWebPageContent(
                activity.getString(AppResources.StringRes.im_share_a_group_to_you),
                ShareSheet.buildGroupInviteMessage(ServiceLocator.getHttpClient().getUserName(), groupInfo.getName()),
                String.format(ShareUrl.kGroupShareBaseUrl.getUrl(),
                        groupInfo.getDialogId(),
                        ServiceLocator.getHttpClient().getUserName()),
                groupInfo.getAvatarImage().getBitmap(),
                groupInfo.getAvatar(),
                false
        );

        shareDialog.setShareContent(new ShareItem(groupInfo.getCtype() == ChatType.kMutexGroup.getValue() ?
                MessageType.kShareCheckInGroup : MessageType.kShareGroup,
                groupInfo.toJson().toString()));

        shareDialog.showShareSheet(activity.getString(AppResources.StringRes.im_group_share_to_friends), true);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the quit button has its own listener, and ids with no branch here
        // are ignored.
        int id = v.getId();
        if (AppResources.IdResources.vgGroupName == id) {
            GroupModifyNameActivity.start(activity, groupInfo.getDialogId(),
                    groupInfo.getName());
        } else if (AppResources.IdResources.vgGroupSign == id) {
            GroupModifySignActivity.start(activity, groupInfo.getDialogId(),
                    groupInfo.getSign());
        } else if (AppResources.IdResources.imvNeedCheck == id) {
            toggleNeedCheck();
        } else if (AppResources.IdResources.imvMute == id) {
            toggleMute();
        } else if (AppResources.IdResources.vgGroupIcon == id) {
            // The keyboard is hidden before the picker opens, and the picker allows a single
            // picture with no camera option.
            DisplayUtils.hideSoftInput(activity);
            PictureSelectOptions options = new PictureSelectOptions();
            options.maxCount = 1;
            options.showCamera = false;
            SelectLocalPicturesActivity.start(activity, options, pickPictureRequestCode);
        } else if (AppResources.IdResources.tvGroupMembers == id) {
            GroupMemberActivity.start(activity, groupInfo);
        }
    }
}
