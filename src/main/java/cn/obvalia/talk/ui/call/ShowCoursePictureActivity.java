/*
 * Shows a full-screen pager over course pictures opened through start(), which stores the list in
 * a static field that the activity and its adapter then read. initData picks the starting page by
 * matching the record text against each picture's origin URL, and collects each origin image into
 * a parallel list. initViews wires the adapter and page listener, and page changes update the
 * "n/total" counter. Share requests from a page load the image first and then open the share
 * sheet; text messages received during a call appear in a text view.
 */
package cn.obvalia.talk.ui.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.cydevex.EnumHolder;
import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.ZoomPictureView;
import cn.obvalia.talk.ui.utils.share.ShareHelper;

public class ShowCoursePictureActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, ZoomPictureView.ShareListener {

    /**
     * Static so that start() can hand the list over without putting it in the Intent; it keeps the
     * list from the last start() call and is shared by every instance of this activity.
     */
    private static ArrayList<MediaInfo> pictures = new ArrayList<>();

    private int currentIndex = 0;
    private ViewPagerFixed viewPager;
    private CheckBox checkBox;
    private ImageView backImage;
    private Button sendButton;
    private TextView countText, messageText;
    /**
     * initData always resets this to false, so the top and bottom bars start hidden and pages are
     * built in the no-controls mode.
     */
    private boolean controlsVisible = false;
    private View topView, bottomView;
    private ShareSheet shareHelper;
    /**
     * Parallel to pictures: element i is the origin image of picture i, filled in initData before
     * the adapter reads it by position.
     */
    private ArrayList<BitmapTask> pictureImages;

    public class PicturePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pictures == null ? 0 : pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ZoomPictureView with this activity as its share listener; remote
            // pictures get their operation controls only while the bars are hidden, and local
            // pictures never do.
            MediaInfo info = pictures.get(position);
            ZoomPictureView pictureView = new ZoomPictureView(ShowCoursePictureActivity.this,
                    controlsVisible, ShowCoursePictureActivity.this);
            pictureView.setPicture(pictureImages.get(position));
            if (!controlsVisible) {
                if (!info.isLocal()) {
                    pictureView.showOperations();
                }
            }
            container.addView(pictureView);
            return pictureView;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns without starting anything, and leaves the static list as it is, when the list is
     * null or empty.
     */
    public static void start(Context context, ArrayList<MediaInfo> pictures, LessonRecord record) {
        Intent intent = new Intent(context, ShowCoursePictureActivity.class);
        if (pictures == null || pictures.size() == 0) {
            return;
        }
        ShowCoursePictureActivity.pictures = pictures;
        intent.putExtra("record", record);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_big_picture;
    }

    @Override
    protected void getViews() {
        viewPager = findViewById(R.id.viewPager);
        checkBox = findViewById(R.id.checkBox);
        backImage = findViewById(R.id.ivBack);
        sendButton = findViewById(R.id.bnSend);
        countText = findViewById(R.id.tvCount);
        messageText = findViewById(R.id.tvMessage);
        topView = findViewById(R.id.vgTop);
        bottomView = findViewById(R.id.vgBottom);
    }

    @Override
    protected boolean initData() {
        // -1 marks "not found", so a missing or unmatched record falls back to the first page.
        // Example: with three pictures and a record text equal to the second picture's origin URL,
        // the index becomes 1 and the counter reads 2/3.
        currentIndex = -1;
        LessonRecord record = (LessonRecord) getIntent().getSerializableExtra("record");
        if (record != null && !TextUtils.isEmpty(record.getRecordText())) {
            for (MediaInfo mediaInfo : pictures) {
                if (record.getRecordText().equals(mediaInfo.getOriginUrl())) {
                    currentIndex = pictures.indexOf(mediaInfo);
                    break;
                }
            }
        }

        if (currentIndex < 0) {
            currentIndex = 0;
        }
        controlsVisible = false;
        shareHelper = new ShareSheet(this, ShareSheet.ShareType.kImage);
        pictureImages = new ArrayList<>();
        for (int i = 0; i < pictures.size(); i++) {
            pictureImages.add(pictures.get(i).getOriginImage());
        }
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        currentIndex = position;
        // Positions are zero-based, so one is added for display.
        countText.setText((currentIndex + 1) + "/" + pictures.size());
    }

    @Override
    protected void initViews() {
        countText.setText((currentIndex + 1) + "/" + pictures.size());
        viewPager.setAdapter(new PicturePagerAdapter());
        // Set after setAdapter, because the pager has no pages until the adapter is attached.
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);
        if (!controlsVisible) {
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        } else {
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            countText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void sharePicture(final String path) {
        // The share sheet opens only after the image has loaded successfully; a failed load shows
        // nothing.
        ServiceLocator.getPushService().preload(path, new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(boolean success, Bitmap bmp) {
                if (success) {
                    PictureContent content = new PictureContent(path, bmp);
                    ShareHelper.sharePicture(shareHelper, content, bmp, path);
                    shareHelper.showShareSheet(getString(R.string.share), true);
                }
            }
        });
    }

    @Override
    public void onEventMainThread(EnumHolder eventHolder) {
        // The base class handles the event first; only the in-call text message event changes this
        // screen, showing the message text and replacing any earlier one.
        super.onEventMainThread(eventHolder);
        if (MessageListAdapter.NotifyEvent.kRecvNewTextMessageInCall == eventHolder.getEnumValue()) {
            String text = (String) eventHolder.getValue();
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(text);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen stays on only while this activity is in the foreground: the flag is added in
        // onResume and cleared here.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void registerListeners() {
        backImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }
}
