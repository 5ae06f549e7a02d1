/*
 * Lets the user pick one picture from a given list of existing pictures, or from local storage
 * when the options allow it, and returns it to the caller. start hands over the options through a
 * static field, and initData reads it once and clears it; init fails when the list is empty or
 * maxCount is 0. getViews builds the fragment from the fields that initData fills, so it depends
 * on initData running first. The chosen picture comes back in the "selected_inner_photo" extra
 * with its position, and a local pick reports position -1.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import cn.obvalia.talk.R;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 从已有图片中选择图片
 */
public class SelectRemotePicturesActivity extends BaseActivity implements RemotePictureFragment.RemotePictureListener{
    private boolean allowMultiple = false;
    private int maxCount = 0;
    private boolean showLocalEntry;

    private RemotePictureFragment fragment;

    private ArrayList<MediaInfo> pictures;

    /**
     * Set by start and nulled in initData, so a launch that does not go through start finds no
     * options and fails init.
     */
    private static RemotePictureOptions options;

    public static void start(Activity context, RemotePictureOptions options, String title, int requestCode) {
        SelectRemotePicturesActivity.options = options;
        context.startActivityForResult(new Intent(context, SelectRemotePicturesActivity.class), requestCode);
    }

    /**
     * Both the fragment's pick and the local pick end here, returning RESULT_OK with the picture
     * and its index.
     */
    private void finishWithPicture(MediaInfo mediaInfo, int picPosition) {
        Intent intent = new Intent();
        intent.putExtra("selected_inner_photo", mediaInfo);
        intent.putExtra("selected_inner_photo_position", picPosition);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPictureSelected(MediaInfo mediaInfo, int picPosition) {
        finishWithPicture(mediaInfo, picPosition);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_remote_pictures;
    }

    @Override
    protected void getViews() {
        fragment = RemotePictureFragment.newInstance(pictures, maxCount, allowMultiple);
        fragment.setShowBottomBar(true);
        fragment.setListener(this);
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected boolean initData() {
        boolean inited = false;

        if (null != options) {
            pictures = options.getPhotos();
            allowMultiple = options.isAllowMultiple();
            maxCount = options.getMaxCount();
            showLocalEntry = options.isShowLocalEntry();

            options = null;

            // Init succeeds only with a non-empty picture list and a non-zero maxCount.
            if (pictures != null && !pictures.isEmpty() && maxCount != 0) {
                inited = true;
            }
        }

        return inited;
    }

    @Override
    protected void initViews() {
        // The shared layout's course ware list is hidden on this screen.
        findViewById(R.id.courseWareList).setVisibility(View.GONE);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flFragmentContainer, fragment)
                .commit();

        // The right navigation text acts as the local-picture entry, and tapping it reaches
        // onNavBarRightViewClick.
        if (showLocalEntry) {
            getMNavBar().setRightText(getString(R.string.local_picture));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            // 1001 is the request code used for the local picker. Only its first picture is used,
            // wrapped as a MediaInfo with the path as both URLs. Any other request code goes to
            // the fragment.
            if (1001 == requestCode) {
                ArrayList<Object> pics = (ArrayList<Object>) data.getSerializableExtra("pics");
                if (pics != null && !pics.isEmpty()) {
                    PictureSource.LocalPicture pic = (PictureSource.LocalPicture) pics.get(0);
                    finishWithPicture(new MediaInfo(pic.getPath(), pic.getPath(), pic.isEnabled()), -1);
                }
            } else if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // The local picker gets the same count and multi-select settings as this screen.
        PictureSelectOptions options = new PictureSelectOptions();
        options.maxCount = maxCount;
        options.allowMultiSelect = allowMultiple;

        SelectLocalPicturesActivity.start(this, options, 1001);
    }
}
