/*
 * Runs one picture book session in one of four modes set by the static open methods: recording for
 * a task's product, recording by book, listening to a product, or listening to the official
 * reading. The mode and ids travel as intent extras into initData, and initViews then picks the
 * load call on PictureBookManager, whose results reach showPages through onSuccess and onComplete.
 * Each page selection goes through bindPage, which plays audio when listening and offers the
 * submit action when recording. Record and playback callbacks move the pager forward by one page
 * until the extra ending page that the adapter adds after the content.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.book.model.Book;
import com.alvevel.reading.product.data.PictureBookManager;
import com.alvevel.reading.product.data.PictureBookPage;
import com.alvevel.reading.product.data.PictureBookPageList;
import com.alvevel.reading.product.data.PictureBookProduct;
import com.alvevel.reading.product.data.PictureBookRecorder;
import com.alvevel.reading.product.ui.pages.widgets.AudioPlayButton;
import com.alvevel.reading.product.ui.pages.widgets.CustomRecordButton;
import com.alvevel.ui.widgets.FlipViewPager;

/**
 * 绘本翻页：听作品、听官方讲解，或逐页录音完成任务
 * <p>
 * The pages load through PictureBookManager and show one PictureBookPageFragment each, followed
 * by the ending page. Listening plays each page's recording and turns the page when it ends.
 * Recording records the shown page with the record button and turns the page when the upload is
 * done; on the ending page the navigation bar's right text submits the task (or publishes the
 * product when there is no task).
 */
public class PictureBookPagesActivity extends BaseActivity implements PictureBookPageList.PageListener,
        PictureBookRecorder.RecordListener, AudioPlayButton.OnFinishListener {
    private static final int kModeRecordProduct = 1;
    private static final int kModeRecordBook = 2;
    private static final int kModeListenProduct = 3;
    private static final int kModeListenOfficial = 4;

    private int mode;
    private long taskId;
    private long productId;
    private long bookId;
    private int productType;
    private Book.Orientation orientation;

    private PictureBookManager manager;
    private PictureBookRecorder recorder;
    private FlipViewPager pager;
    private CustomRecordButton recordButton;
    private AudioPlayButton playButton;
    private TextView pageIndexText;
    private PagesAdapter adapter;
    /**
     * Counts content pages only. The adapter shows one more, so pager index pageCount is the
     * ending page.
     */
    private int pageCount;
    /**
     * Limits reportListenStart to one call per activity instance.
     */
    private boolean listenStarted;

    /**
     * 录制任务的作品
     */
    public static void open(Context context, long taskId, long productId, int productType) {
        // No orientation extra is put here, so this mode starts Horizontal until the book arrives
        // with the pages.
        Intent intent = new Intent(context, PictureBookPagesActivity.class);
        intent.putExtra("mode", kModeRecordProduct);
        intent.putExtra("taskId", taskId);
        intent.putExtra("productId", productId);
        intent.putExtra("productType", productType);
        context.startActivity(intent);
    }

    /**
     * 按绘本录制任务
     */
    public static void open(Context context, long taskId, long bookId) {
        Intent intent = new Intent(context, PictureBookPagesActivity.class);
        intent.putExtra("mode", kModeRecordBook);
        intent.putExtra("taskId", taskId);
        intent.putExtra("bookId", bookId);
        context.startActivity(intent);
    }

    /**
     * 收听作品
     */
    public static void openProduct(Context context, long productId, Book.Orientation orientation, int productType) {
        Intent intent = new Intent(context, PictureBookPagesActivity.class);
        intent.putExtra("mode", kModeListenProduct);
        intent.putExtra("productId", productId);
        intent.putExtra("productType", productType);
        intent.putExtra("orientation", orientation.getValue());
        context.startActivity(intent);
    }

    /**
     * 收听官方讲解
     */
    public static void openOfficialProduct(Activity activity, long bookId, Book.Orientation orientation) {
        Intent intent = new Intent(activity, PictureBookPagesActivity.class);
        intent.putExtra("mode", kModeListenOfficial);
        intent.putExtra("bookId", bookId);
        intent.putExtra("orientation", orientation.getValue());
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_picturebook_pages;
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        taskId = intent.getLongExtra("taskId", 0);
        productId = intent.getLongExtra("productId", 0);
        bookId = intent.getLongExtra("bookId", 0);
        productType = intent.getIntExtra("productType", 0);
        orientation = Book.Orientation.fromValue(intent.getIntExtra("orientation", 0));
        // Product modes need a productId and book modes a bookId. A missing mode reads as 0, which
        // matches none of them and makes the data invalid.
        if (mode == kModeRecordProduct || mode == kModeListenProduct) {
            return productId != 0;
        }
        return (mode == kModeRecordBook || mode == kModeListenOfficial) && bookId != 0;
    }

    @Override
    protected void getViews() {
        pager = findViewById(AppResources.IdResources.vpPages);
        recordButton = findViewById(AppResources.IdResources.btnRecord);
        playButton = findViewById(AppResources.IdResources.btnPlay);
        pageIndexText = findViewById(AppResources.IdResources.tvPageIndex);
    }

    @Override
    protected void initViews() {
        // Only landscape is forced here. A vertical book gets portrait in showPages, once the
        // loaded book says so.
        if (orientation == Book.Orientation.Horizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        recordButton.setVisibility(isRecording() ? View.VISIBLE : View.GONE);
        playButton.setVisibility(isRecording() ? View.GONE : View.VISIBLE);
        // The adapter is attached before loading starts. With pageCount 0 it reports no items, so
        // the pager stays empty until showPages.
        adapter = new PagesAdapter();
        pager.setAdapter(adapter);

        manager = new PictureBookManager(this);
        manager.setPageListener(this);
        recorder = new PictureBookRecorder(this);
        recorder.setListener(this);
        // Recording by book and official listening load by bookId, and both product modes load by
        // productId and productType.
        if (mode == kModeRecordBook) {
            manager.loadBookPages(bookId);
        } else if (mode == kModeListenOfficial) {
            manager.loadOfficialPages(bookId);
        } else {
            manager.loadProductPages(productId, productType);
        }
    }

    @Override
    protected void registerListeners() {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bindPage(position);
            }
        });
        playButton.setAudioStatusListener(this);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClick();
            }
        });
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Acts only in the recording modes and only on the ending page, whose index equals
        // pageCount.
        if (!isRecording() || pager.getCurrentItem() < pageCount) {
            return;
        }
        // With a task the recording is submitted. Otherwise the product is published, using the
        // productId that showPages may have taken from the loaded product. On success the activity
        // closes, and on error it stays open with a toast.
        if (taskId != 0) {
            manager.submitTask(taskId, new PictureBookManager.TaskListener() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onError(String errmsg) {
                    ToastUtil.showLongToast(errmsg);
                }
            });
        } else {
            manager.publishProduct(productId, new PictureBookManager.PublishListener() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onError(String errmsg) {
                    ToastUtil.showLongToast(errmsg);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // An unfinished recording is cancelled and playback is stopped before the base class tears
        // down.
        if (null != recorder && recorder.isRecording()) {
            recorder.cancelRecord();
        }
        if (null != playButton) {
            playButton.stop(false);
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess() {
        showPages();
    }

    /**
     * Both load callbacks refresh through showPages, which may therefore run several times.
     */
    @Override
    public void onComplete() {
        showPages();
    }

    @Override
    public void onError2(String errmsg) {
        ToastUtil.showLongToast(errmsg);
    }

    @Override
    public void onStatusChanged(int status) {
        if (0 == status) {
            recordButton.stopRecording();
        }
    }

    @Override
    public void onFinished(String voiceUrl) {
        // Stores the finished recording's path on the shown page, then moves on. With 10 pages,
        // finishing index 9 goes to index 10, the ending page, where a further call does nothing.
        int index = pager.getCurrentItem();
        if (index < pageCount) {
            manager.getPage(index).setLocalRecordPath(voiceUrl);
            pager.setCurrentItem(index + 1);
        }
    }

    @Override
    public void onError(String message) {
        recordButton.stopRecording();
        ToastUtil.showLongToast(message);
    }

    @Override
    public void onFinished(AudioPlayButton button) {
        // Auto-advance while listening: each finished clip selects the next page, whose bindPage
        // plays the next clip, until the ending page is reached.
        int index = pager.getCurrentItem();
        if (index < pageCount) {
            pager.setCurrentItem(index + 1);
        }
    }

    private boolean isRecording() {
        return mode == kModeRecordProduct || mode == kModeRecordBook;
    }

    /**
     * Shows the pages loaded so far. The book sent with the pages decides the orientation, and a
     * recording by book takes its product from them.
     */
    private void showPages() {
        PictureBookPageList pageList = manager.getPageList();
        if (null != pageList.getBook()) {
            orientation = pageList.getBook().getOrientation();
            // Writing the value back into the intent means initData of a recreated instance starts
            // with the book's orientation rather than the one it was opened with.
            getIntent().putExtra("orientation", orientation.getValue());
            setRequestedOrientation(orientation == Book.Orientation.Horizontal
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        PictureBookProduct product = manager.getProduct();
        // Recording by book opens with productId 0, and the loaded product supplies the id that
        // startRecord and publishProduct need.
        if (0 == productId && null != product) {
            productId = product.getProductId();
        }
        // First-time work runs only while no pages had been shown. Example: a first load of 12
        // pages sets pageCount to 12, the adapter offers 13 items and the current page is bound.
        // Later calls only refresh the adapter.
        boolean first = 0 == pageCount;
        pageCount = pageList.getCount();
        adapter.notifyDataSetChanged();
        if (first && pageCount > 0) {
            if (mode == kModeListenProduct && !listenStarted) {
                listenStarted = true;
                manager.reportListenStart(productType);
            }
            bindPage(pager.getCurrentItem());
        }
    }

    private void bindPage(int position) {
        // The index is clamped, so with 12 pages the ending page at position 12 shows "12/12"
        // rather than "13/12".
        pageIndexText.setText(Math.min(position + 1, pageCount) + "/" + pageCount);
        if (position >= pageCount) {
            // The ending page: listening is done, and a recording can be handed in.
            if (isRecording()) {
                getMNavBar().setRightText(getString(AppResources.StringRes.done));
            } else if (mode == kModeListenProduct) {
                // Sent each time the ending page is selected while listening to a product.
                // Official listening reports nothing.
                manager.reportListenFinish();
            }
            return;
        }
        if (isRecording()) {
            // Clearing the right text takes the done label off content pages.
            getMNavBar().setRightText("");
        } else {
            PictureBookPage page = manager.getPage(position);
            // Official listening plays the page's remote recording, and product listening plays
            // its local record path. Playback of the previous page stops first, and a null or
            // empty url leaves the page silent.
            String url = mode == kModeListenOfficial ? page.getRemoteRecordUrl() : page.getLocalRecordPath();
            playButton.stop(false);
            playButton.setAudioUrl(url);
            if (null != url && url.length() > 0) {
                playButton.play(true);
            }
        }
    }

    private void onRecordClick() {
        int index = pager.getCurrentItem();
        if (index >= pageCount) {
            return;
        }
        // One button toggles. A second tap stops the recording, and the record button changes to
        // its recording state only when startRecord returns true.
        if (recorder.isRecording()) {
            recorder.stopRecord();
        } else if (recorder.startRecord(productId, manager.getPage(index).getPageId())) {
            recordButton.startRecording();
        }
    }

    private class PagesAdapter extends FragmentStatePagerAdapter {
        PagesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to pageCount - 1 are content pages, and the single extra position is the
            // ending page.
            if (position < pageCount) {
                return PictureBookPageFragment.newPage(manager.getPage(position), orientation);
            }
            return PictureBookPageFragment.newLastPage(orientation);
        }

        @Override
        public int getCount() {
            // There is no ending page while pageCount is 0.
            return 0 == pageCount ? 0 : pageCount + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every fragment instead of keeping
            // ones built with an old page list or orientation.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
