/*
 * Shows the signed-in user's profile fields and sends each row tap to an editor. The fields come
 * from the AccountManager obtained in initData. refreshViews copies them into the rows on init, on
 * every resume, after a nickname or gender update succeeds, and when a new avatar is ready.
 * Nickname and gender are edited in place through a dialog or action sheet and sent by the request
 * client behind a loading dialog. The other rows open separate activities, and their changes
 * appear through onResume when this screen returns. The avatar uses the pick and crop flow from
 * PhotoCropActivity.
 */
package cn.obvalia.talk.ui.my.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.account.AccountManager;
import cn.cydevex.account.GenderTask;
import cn.cydevex.account.NickNameTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDInputAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.ui.photo.PhotoCropActivity;

import java.util.ArrayList;

/**
 * 个人资料：头像、昵称、英文名、性别、手机号、签名和语音介绍。Each row opens its editor; the rows
 * are refreshed from the account whenever the screen comes back.
 */
public class AccountInfoActivity extends PhotoCropActivity implements View.OnClickListener {

    /**
     * Request codes for the editor screens. This class reads no result for them, because the rows
     * are refreshed in onResume when an editor closes.
     */
    private static final int kRequestEnglishName = 2001;
    private static final int kRequestPhone = 2002;
    private static final int kRequestSign = 2003;

    private AccountManager account;
    private PictureView avatarView;
    private TextView nicknameText;
    private TextView englishNameText;
    private TextView genderText;
    private TextView phoneText;
    private TextView signText;
    private TextView recordingText;

    public static void start(Context context) {
        Intent intent = new Intent(context, AccountInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_ac_account_info;
    }

    @Override
    protected void getViews() {
        avatarView = findViewById(AppResources.IdResources.pvAvatar);
        nicknameText = findViewById(AppResources.IdResources.tvNickname);
        englishNameText = findViewById(AppResources.IdResources.tvEnglishName);
        genderText = findViewById(AppResources.IdResources.tvGender);
        phoneText = findViewById(AppResources.IdResources.tvPhone);
        signText = findViewById(AppResources.IdResources.tvSign);
        recordingText = findViewById(AppResources.IdResources.tvRecording);
    }

    @Override
    protected boolean initData() {
        super.initData();
        // The HTTP client serves as the account, and the current field values are read from it.
        account = ServiceLocator.getHttpClient();
        return true;
    }

    @Override
    protected void initViews() {
        // Fills the rows for the first time. onResume fills them again right after.
        refreshViews();
    }

    @Override
    protected void registerListeners() {
        findViewById(AppResources.IdResources.vgAvatar).setOnClickListener(this);
        findViewById(AppResources.IdResources.vgNickname).setOnClickListener(this);
        findViewById(AppResources.IdResources.vgEnglishName).setOnClickListener(this);
        findViewById(AppResources.IdResources.vgGender).setOnClickListener(this);
        findViewById(AppResources.IdResources.vgPhone).setOnClickListener(this);
        findViewById(AppResources.IdResources.vgSign).setOnClickListener(this);
        findViewById(AppResources.IdResources.vgRecording).setOnClickListener(this);
    }

    private void refreshViews() {
        // The avatar image is built by the study service from the account's URL.
        avatarView.setData(ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kAvatar,
                account.getAvatarUrl()));
        nicknameText.setText(account.getUserName());
        englishNameText.setText(account.getEnglishName());
        genderText.setText(genderName(account.getGender()));
        phoneText.setText(account.getPhone());
        signText.setText(account.getSignOrDefault());
        // The recording row shows the brief's length, or that there is none.
        recordingText.setText(TextUtils.isEmpty(account.getAudioUrl())
                ? getString(AppResources.StringRes.account_info_not_set)
                : account.getAudioDuration() + "\"");
    }

    /**
     * 1 is male and 2 female; anything else is not set.
     */
    private String genderName(int gender) {
        // For example, 1 gives male, 2 gives female, and 0 or any other value gives not set.
        if (1 == gender) {
            return getString(AppResources.StringRes.account_info_male);
        } else if (2 == gender) {
            return getString(AppResources.StringRes.account_info_female);
        }
        return getString(AppResources.StringRes.account_info_not_set);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time an editor screen closes, so changes made there show up here.
        refreshViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.vgAvatar == id) {
            // The picked and cropped image comes back through onPictureReady.
            pickPicture();
        } else if (AppResources.IdResources.vgNickname == id) {
            modifyNickname();
        } else if (AppResources.IdResources.vgEnglishName == id) {
            // The current value is passed so the editor can start from it.
            ModifyEnglishNameActivity.start(this, account.getEnglishName(), kRequestEnglishName);
        } else if (AppResources.IdResources.vgGender == id) {
            modifyGender();
        } else if (AppResources.IdResources.vgPhone == id) {
            ModifyPhoneNumberActivity.start(this, account.getPhone(), kRequestPhone);
        } else if (AppResources.IdResources.vgSign == id) {
            ModifySignActivity.launch(this, kRequestSign);
        } else if (AppResources.IdResources.vgRecording == id) {
            ModifyRecordingActivity.launch(this, false);
        }
    }

    /**
     * Blank or unchanged input sends nothing.
     */
    private void modifyNickname() {
        SDInputAlertDlg.show(getString(AppResources.StringRes.account_info_nickname), account.getUserName(),
                this, new SDInputAlertDlg.InputResultListener() {
                    @Override
                    public void onInputResult(boolean confirm, String text) {
                        // Null becomes empty and spaces are trimmed. With the name Tom, an input
                        // of " Tom " trims to Tom, matches the current name, and sends nothing.
                        final String name = text == null ? "" : text.trim();
                        if (confirm && !TextUtils.isEmpty(name) && !name.equals(account.getUserName())) {
                            // The loading dialog appears only when a request is sent, and
                            // onUpdateResult dismisses it.
                            LoadingDialog.show(AccountInfoActivity.this);
                            ServiceLocator.getRequestClient().setNickName(name, new NickNameTask.NickNameCallback() {
                                @Override
                                public void onResult(boolean success, String errMsg) {
                                    onUpdateResult(success, errMsg);
                                }
                            });
                        }
                    }
                });
    }

    private void modifyGender() {
        final String male = getString(AppResources.StringRes.account_info_male);
        ArrayList<String> items = new ArrayList<>();
        items.add(male);
        items.add(getString(AppResources.StringRes.account_info_female));
        XCActionSheet.show(this, items, new XCActionSheet.ItemListener() {
            @Override
            public void onItemSelected(String item) {
                // The sheet has only two items, so anything that is not the male label maps to 2.
                final int gender = male.equals(item) ? 1 : 2;
                // Choosing the current gender sends nothing and shows no dialog.
                if (gender != account.getGender()) {
                    LoadingDialog.show(AccountInfoActivity.this);
                    ServiceLocator.getRequestClient().setGender(gender, new GenderTask.GenderCallback() {
                        @Override
                        public void onResult(boolean success, String errMsg) {
                            onUpdateResult(success, errMsg);
                        }
                    });
                }
            }
        });
    }

    private void onUpdateResult(boolean success, String errMsg) {
        // The dialog is dismissed on both outcomes. On success the rows are read again from the
        // account, and on failure the server message is shown.
        LoadingDialog.dismiss(this);
        if (success) {
            refreshViews();
        } else {
            ToastUtil.showToast(errMsg);
        }
    }

    /**
     * The new avatar has been uploaded by PhotoCropActivity; the row reloads it from the account.
     */
    @Override
    protected void onPictureReady(Bitmap bitmap) {
        // The bitmap is not used. The avatar row is reloaded from the account.
        refreshViews();
    }
}
