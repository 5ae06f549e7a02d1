/*
 * Shows pictures full screen in a pager, either just for viewing or for choosing up to maxCount
 * pictures with a check box and a send button. startWithPictures puts the picture list in a static
 * field and sends the index, the current selection and the flags as intent extras. Paging updates
 * currentIndex and brings the check box into line with the selection, and suppressCheckEvent keeps
 * those automatic check changes from editing the selection. The back button, the back key and send
 * all finish with the selected list and a send flag.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.share.ShareHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * 显示大图片，如果是可选择的，那么支持多选
 */
public class ShowBigPictureActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, ZoomPictureView.ShareListener {

    /**
     * Shared by all instances and replaced on each startWithPictures call; the pager and the check
     * box index into it.
     */
    private static ArrayList<PictureSource.LocalPicture> pictures = new ArrayList<>();
    /**
     * Comes from the "selected_pics" extra, so it is null when start is used. Entries are matched
     * by path, not by identity.
     */
    private ArrayList<PictureSource.LocalPicture> selectedPictures;
    private int currentIndex = 0;
    private ViewPagerFixed viewPager;
    private CheckBox checkBox;
    private ImageView backButton;
    private Button sendButton;
    private TextView countText;
    private boolean selectable;
    /**
     * Set just before a programmatic setChecked so the listener ignores exactly that one event. It
     * is cleared when the state already matches, because then no event fires, and a leftover flag
     * would swallow the user's next tap.
     */
    private boolean suppressCheckEvent = false; // checkBox自动点击改变状态
    private int maxCount;
    private boolean landscape;
    private View topBar;
    private View bottomBar;
    private ShareSheet shareSheet;

    /**
     * 展示图片
     */
    public static void start(Context context, ArrayList<BitmapTask> list, int index) {
        // Each task key is used as a path; a picture counts as enabled only if a file exists at
        // that path, and the viewer opens in view-only mode with no selection.
        ArrayList<PictureSource.LocalPicture> pictures = new ArrayList<>();
        if (null != list) {
            for (BitmapTask task : list) {
                pictures.add(new PictureSource.LocalPicture(task.getKey(), new File(task.getKey()).exists()));
            }
        }
        startWithPictures(context, pictures, index, false, false, null, 0, 0);
    }

    /**
     * 展示可选择的图片
     */
    public static void startWithPictures(Context context, ArrayList<PictureSource.LocalPicture> list, int index,
                                         boolean selectable, boolean landscape,
                                         ArrayList<PictureSource.LocalPicture> selected,
                                         int maxCount,
                                         int requestCode) {
        // A null or empty list starts nothing, but the static list is still replaced.
        Intent it = new Intent(context, ShowBigPictureActivity.class);
        pictures = list;
        if (pictures != null && pictures.size() != 0) {
            it.putExtra("index", index);
            it.putExtra("select_able", selectable);
            it.putExtra("selected_pics", selected);
            it.putExtra("count", maxCount);
            it.putExtra("landscape", landscape);

            // A result is only requested when selecting from an Activity; otherwise the viewer is
            // started plainly.
            if (selectable && context instanceof Activity) {
                ((Activity)context).startActivityForResult(it, requestCode);
            } else {
                context.startActivity(it);
            }
        }
    }

    private boolean isSelected(PictureSource.LocalPicture picture) {
        for (PictureSource.LocalPicture pic : selectedPictures) {
            if (pic.getPath().equals(picture.getPath())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A maxCount of 0 means no limit. Example: maxCount 3 with 3 selected shows the limit toast
     * and returns false.
     */
    private boolean canSelectMore() {
        boolean rc = true;

        if (maxCount > 0 && selectedPictures.size() >= maxCount) {
            ToastUtil.showToast(getString(R.string.select_x_pics_at_most, maxCount));
            rc = false;
        }

        return rc;
    }

    /**
     * Returns right after removing the first path match, so the loop never goes on over the
     * changed list.
     */
    private boolean deselect(PictureSource.LocalPicture picture) {
        for (PictureSource.LocalPicture pic : selectedPictures) {
            if (pic.getPath().equals(picture.getPath())) {
                selectedPictures.remove(pic);
                return true;
            }
        }

        return false;
    }

    /**
     * Example: maxCount 9 with 2 selected shows the ok text plus "(2/9)"; with no limit it shows
     * just the ok text, or the ok text plus "(2)".
     */
    private void updateSendButton() {
        if (selectable) {
            if (maxCount > 0) {
                sendButton.setText(getString(R.string.ok) + "(" + selectedPictures.size() +
                        "/" + maxCount + ")");
            } else if (selectedPictures.isEmpty()) {
                sendButton.setText(getString(R.string.ok));
            } else {
                sendButton.setText(getString(R.string.ok) + "(" + selectedPictures.size() + ")");
            }
        }
    }

    //viewPager滑动事件
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The index and check box are synced here while scrolling, not in onPageSelected.
        suppressCheckEvent = true;
        currentIndex = position;
        if (selectedPictures != null && isSelected(pictures.get(position))) {
            if (!checkBox.isChecked()) {
                checkBox.setChecked(true);
            } else {
                suppressCheckEvent = false;
            }
        } else {
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            } else {
                suppressCheckEvent = false;
            }
        }
        // The counter is 1-based: index 0 of 5 pictures shows "1/5".
        countText.setText(currentIndex + 1 + "/" + pictures.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void sharePicture(final String path) {
        // The picture is shared only after the preload succeeds; on failure nothing happens.
        ServiceLocator.getPushService().preload(path, new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(boolean succeeded, Bitmap bmp) {
                if (succeeded) {
                    ShareHelper.sharePicture(shareSheet, new PictureContent(path, bmp), bmp, path);

                    shareSheet.showShareSheet(getString(R.string.share), true);
                }
            }
        });
    }

    /**
     * Returns RESULT_OK even when send is false, so callers use the "send" extra to tell a confirm
     * from a back press.
     */
    public void finishWithResult(boolean send) {
        Intent intent = new Intent();
        intent.putExtra("selected_pics", selectedPictures);
        intent.putExtra("send", send);
        setResult(RESULT_OK, intent);
        finish();
    }

    //适配器
    public class PictureSlidePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pictures == null ? 0 : pictures.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PictureSource.LocalPicture item = pictures.get(position);
            // A new ZoomPictureView is built for each page and removed again in destroyItem.
            ZoomPictureView view = new ZoomPictureView(ShowBigPictureActivity.this,
                    selectable,
                    ShowBigPictureActivity.this);

            view.setPicture(ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, item.getPath()));
            // In view-only mode, pictures with no local file get the operations shown, which can
            // include sharing through sharePicture.
            if (!selectable && !item.isEnabled()) {
                view.showOperations();
            }

            container.addView(view);
            return view;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_big_picture;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(R.id.viewPager);
        checkBox = findViewById(R.id.checkBox);
        backButton = findViewById(R.id.ivBack);
        sendButton = findViewById(R.id.bnSend);
        countText = findViewById(R.id.tvCount);
        topBar = findViewById(R.id.vgTop);
        bottomBar = findViewById(R.id.vgBottom);
    }

    @Override
    protected void registerListeners() {
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (suppressCheckEvent) {
                    suppressCheckEvent = false;
                    return ;
                }

                if (isChecked) {
                    // With maxCount 1, checking a different picture replaces the current choice
                    // instead of being refused.
                    if (maxCount == 1 && !selectedPictures.isEmpty() &&
                            !isSelected(pictures.get(currentIndex))) {
                        selectedPictures.clear();
                        selectedPictures.add(pictures.get(currentIndex));
                    } else if (canSelectMore() &&
                            !isSelected(pictures.get(currentIndex))) {
                        selectedPictures.add(pictures.get(currentIndex));
                    }
                } else {
                    if (isSelected(pictures.get(currentIndex))) {
                        deselect(pictures.get(currentIndex));
                    }
                }

                updateSendButton();
            }
        });
    }

    @Override
    protected boolean initData() {
        // The count defaults to 0, and view-only mode forces it to 0, which means no limit.
        maxCount = getIntent().getIntExtra("count", 0);
        selectedPictures = (ArrayList<PictureSource.LocalPicture>) getIntent().getSerializableExtra("selected_pics");
        currentIndex = getIntent().getIntExtra("index", 0);
        selectable = getIntent().getBooleanExtra("select_able", false);
        landscape = getIntent().getBooleanExtra("landscape", false);

        shareSheet = new ShareSheet(this, ShareSheet.ShareType.kImage);

        if (!selectable) {
            maxCount = 0;
        }

        return true;
    }

    @Override
    protected void initViews() {
        // The adapter is set before setCurrentItem so the starting index can be shown.
        countText.setText(currentIndex + 1 + "/" + pictures.size());
        viewPager.setAdapter(new PictureSlidePagerAdapter());
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);
        // View-only mode hides both bars; selection mode shows them but hides the page counter.
        if (!selectable) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            countText.setVisibility(View.GONE);
        }
        updateSendButton();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.bnSend == id) {
            finishWithResult(true);
        } else if (R.id.ivBack == id) {
            finishWithResult(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the same way as the back button, so the current selection is still
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Landscape is requested again on each resume while the flag is set.
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
