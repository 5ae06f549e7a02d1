/*
 * Shows one podcast post as a header above a paged comment list, and lets the viewer reply with
 * text, one picture or recorded audio. The podcast comes either from an id in the intent, fetched
 * through LiveApi, or from an object handed over in a static field before launch; initData picks
 * one of the two and creates the CommentReplyList that feeds the list. Each change in the comment
 * data reloads the podcast, and each local change to it is rebound into the header and posted on
 * the EventBus. The owner gets a sheet to share, edit or delete, and a delete posts an event that
 * finishes any detail screen whose id matches.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.feed.CommentReplyList;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.comment.CommentAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.AudioUploadApi;
import cn.obvalia.talk.ui.utils.api.CommentHelper;
import cn.obvalia.talk.ui.utils.api.LiveApi;
import cn.obvalia.talk.ui.utils.api.PhotoUploader;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.widget.CommentView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastDetailActivity extends BaseActivity implements DataSource.Observer,
        CommentView.CommentViewListener {

    /**
     * Hidden at start. Shown with the server's message only when the detail request fails with
     * error code 2.
     */
    private TextView promptView;

    protected QueryListView commentList;

    protected CommentView commentView;

    /**
     * Paged comment source for podcastId. It is created in initData, so it stays null when
     * initData returns false. This activity observes it until onDestroy.
     */
    private CommentReplyList commentManager;

    private Podcast podcast;

    /**
     * Text from ext.userdesc.desc of the last detail response. It is kept in a field so that each
     * later header rebind passes the same description.
     */
    private String userDesc;

    /**
     * Zero means no id was given. It is set from the "podcast_id" extra or copied from the pending
     * podcast.
     */
    private long podcastId;

    private ShareSheet shareHelper;

    /**
     * Set in initData and used as a tag, so that a picture-selection event is only taken by the
     * instance whose time matches.
     */
    private long openTime;

    /**
     * Read from the "to_commit" extra. It is cleared on the first onDataChanged, so the comment
     * input is focused only once.
     */
    private boolean toCommit = false;

    /**
     * Set after a reply is added, so that the next onDataChanged scrolls the list to the first
     * comment row.
     */
    private boolean commentAdded = false;

    private Handler handler = new Handler();

    /**
     * Static hand-off. startForCommit stores the object here instead of in the intent, and
     * initData takes it and sets this back to null. It is shared by every instance.
     */
    private static Podcast pendingPodcast;

    private PodcastDetailHeader headerView;

    /**
     * Chosen once from the app variant. Every EventReporter call in this class passes it as the
     * role.
     */
    private String userRole = BaseApplication.isServicerApp() ? "podcast_servicer" : "podcast_customer";

    /**
     * Puts only an id in the intent, so initData goes down the loadPodcast(true) branch.
     */
    public static void startById(Context context, long podcastId) {
        Intent intent = new Intent(context, PodcastDetailActivity.class);
        intent.putExtra("podcast_id", podcastId);
        context.startActivity(intent);
    }

    public static void startWithPodcast(Context context, Podcast podcast) {
        startForCommit(context, podcast, false);
    }

    /**
     * The intent carries no "podcast_id", so initData falls back to pendingPodcast.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen.
     */
    public static void startForCommit(Context context, Podcast podcast, boolean toCommit) {
        Intent intent = new Intent(context, PodcastDetailActivity.class);
        pendingPodcast = podcast;
        intent.putExtra("to_commit", toCommit);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Fetches the post details under a loading dialog. On success it fills or refreshes podcast,
     * updates the follow flag and user description, rebinds the header, sets the nav bar title and
     * button, and broadcasts the update. isFirst is true only from initData, so the enter event is
     * reported once.
     */
    private void loadPodcast(final boolean isFirst) {
        LoadingDialog.show(this);
        LiveApi.getLiveDetail(this, podcastId, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(PodcastDetailActivity.this);
                if (task.result.success) {
                    // The first load builds the object and its user from the first entry of
                    // ext.users. Later loads refill the same object from ent.info and keep the
                    // user that was set earlier.
                    if (podcast == null) {
                        podcast = new Podcast();
                        podcast.fromJson(task.result.data.optJSONObject("ent").optJSONObject("info"));
                        podcast.setUser(new GroupMember().fromJson(
                                task.result.data.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));
                    } else {
                        podcast.fromJson(task.result.data.optJSONObject("ent").optJSONObject("info"));
                    }

                    podcast.setFollow(task.result.data.optJSONObject("ext").optBoolean("isfollowed"));

                    // If a response has no userdesc, the previous description stays in the field.
                    JSONObject userDesc = task.result.data.optJSONObject("ext").optJSONObject("userdesc");
                    if (userDesc != null) {
                        PodcastDetailActivity.this.userDesc = userDesc.optString("desc");
                    }

                    headerView.bind(podcast, PodcastDetailActivity.this.userDesc);

                    // Only when the podcast's user id equals the logged-in user id does the right
                    // button open the sheet with edit and delete. Everyone else gets a direct
                    // share.
                    if (podcast.getUserId() == ServiceLocator.getHttpClient().getUserId()) {
                        getMNavBar().setRightImageResource(AppResources.ImageResources.more);
                    } else {
                        getMNavBar().setRightImageResource(AppResources.ImageResources.img_navbar_share);
                    }

                    // Articles get the moment-detail title. Every other type gets the news-detail
                    // title.
                    if (podcast.getType() == Podcast.PodcastType.kArticle) {
                        getMNavBar().setLeftText(getString(AppResources.StringRes.my_moment_detail));
                    } else {
                        getMNavBar().setLeftText(getString(AppResources.StringRes.my_news_detail));
                    }
                    notifyPodcastUpdated();

                    if (isFirst) {
                        reportEnter();
                    }
                } else if(task.result.errorCode == 2){
                    getMNavBar().setRightImageResource(0);
                    promptView.setVisibility(View.VISIBLE);
                    promptView.setText(task.result.getErrorMsg());
                } else {
                    ToastUtil.showLongToast(task.result.getErrorMsg());
                }
            }
        });
    }

    /**
     * Maps the post type to one of four event ids. Articles and any unlisted type fall through to
     * the last one. It runs from the first load, or directly in initData when a pending podcast
     * was used.
     */
    private void reportEnter() {
        String eventId;
        if(podcast.getType() == Podcast.PodcastType.kPictureBook) {
            eventId = "绘本动态进入";
        } else if (podcast.getType() == Podcast.PodcastType.kVideo) {
            eventId = "视频动态进入";
        } else if (podcast.getType() == Podcast.PodcastType.kAudio) {
            eventId = "语音动态进入";
        } else {
            eventId = "图文动态进入";
        }
        EventReporter.reportEvent(this, userRole, eventId);
    }

    /**
     * The sheet is built on the first share and its type is taken from the post at that moment:
     * video gives kVideo, audio gives kMusic, and anything else gives kWebPage. Later calls reuse
     * that same sheet.
     */
    private void sharePodcast() {
        EventReporter.reportEvent(this, userRole, "点击分享");
        if (null == shareHelper) {
            if (podcast.getType() == Podcast.PodcastType.kVideo) {
                shareHelper = new ShareSheet(this, ShareSheet.ShareType.kVideo);
            } else if (podcast.getType() == Podcast.PodcastType.kAudio) {
                shareHelper = new ShareSheet(this, ShareSheet.ShareType.kMusic);
            } else {
                shareHelper = new ShareSheet(this, ShareSheet.ShareType.kWebPage);
            }
        }

        ShareHelper.sharePodcast(shareHelper,
                getString(AppResources.StringRes.my_news_share), podcast);
    }

    /**
     * Posts kUpdatePodcastList with the podcast object as its value. It does nothing while podcast
     * is still null, for example before an id-based load returns.
     */
    private void notifyPodcastUpdated() {
        if (podcast != null) {
            EnumHolder holder = new EnumHolder(PodcastEvent.kUpdatePodcastList);
            holder.setValue(podcast);
            de.greenrobot.event.EventBus.getDefault().post(holder);
        }
    }

    /**
     * Hides the keyboard and keeps a loading dialog up until the callback runs. On success it
     * inserts the new comment into the list, raises the reply count, rebinds the header,
     * broadcasts the change and clears the input.
     */
    @Override
    public void onCommentSubmit(Comment comment, final String audio, final int audioLength,
                              final String content, final ArrayList<String> images) {
        DisplayUtils.hideKeyboard(this);
        LoadingDialog.show(this);
        doSubmitComment(comment, audio, audioLength, content, images, new CommentHelper.ReplyAddCallback() {
            @Override
            public void onReplyAdded(Comment comment) {
                LoadingDialog.dismiss(PodcastDetailActivity.this);
                commentAdded = true;
                commentManager.addLoadListener(comment);
                podcast.incReplyCount();
                headerView.bind(podcast, userDesc);
                notifyPodcastUpdated();
                commentView.clearInput();
                // The reported type follows a fixed order: text before photo, and photo before
                // audio. A reply with both text and a picture is reported as text.
                if (!TextUtils.isEmpty(content)) {
                    showCommentSuccess("text");
                } else if (images != null && !images.isEmpty()) {
                    showCommentSuccess("photo");
                } else {
                    showCommentSuccess("audio");
                }
            }

            @Override
            public void onError(String error) {
                LoadingDialog.dismiss(PodcastDetailActivity.this);
                ToastUtil.showLongToast(error);
            }
        });
    }

    /**
     * When images are given, each path becomes a MediaInfo with the path as both of its first two
     * arguments. All of them are uploaded, and then the reply is sent with the JSON array the
     * uploader returns. Without images the reply goes straight out with null photos.
     */
    protected void doSubmitComment(final Comment comment, final String audio, final int audioLength,
                                   final String content, final ArrayList<String> images,
                                   final CommentHelper.ReplyAddCallback callback) {
        if (images != null && images.size() > 0) {
            ArrayList<MediaInfo> mediaInfos = new ArrayList<>();
            for (String image : images) {
                mediaInfos.add(new MediaInfo(image, image, true));
            }
            // pictures are uploaded first, the reply is sent with the uploaded photo list
            PhotoUploader.uploadPictures(this, mediaInfos, this, false, new PhotoUploader.BatchCallback() {
                @Override
                public void onAllUploaded(JSONArray photos) {
                    CommentHelper.addLiveReply(getPodcastId(), comment, audio, audioLength, content, photos, callback);
                }
            });
        } else {
            CommentHelper.addLiveReply(getPodcastId(), comment, audio, audioLength, content, null, callback);
        }
    }

    /**
     * Uploads the recorded file and hands the returned url to the comment view. A failure only
     * shows a toast, and no url is set.
     */
    @Override
    public void onAudioRecorded(String audioPath) {
        AudioUploadApi.uploadLiveAudio(audioPath, new AudioUploadApi.UploadCallback() {
            @Override
            public void onSucceed(String url) {
                commentView.setAudioUrl(url);
            }

            @Override
            public void onFailed(String err) {
                ToastUtil.showLongToast(err);
            }
        });
    }

    protected long getPodcastId() {
        return podcastId;
    }

    /**
     * Only reports an event. Any type other than "text" or "photo" is counted as audio.
     */
    protected void showCommentSuccess(String type) {
        if ("text".equals(type)) {
            EventReporter.reportEvent(this, userRole, "文字评论发送成功");
        } else if ("photo".equals(type)) {
            EventReporter.reportEvent(this, userRole, "图片评论发送成功");
        } else {
            EventReporter.reportEvent(this, userRole, "语音评论发送成功");
        }
    }

    /**
     * Called by the comment source on each change. Each call reloads the podcast with isFirst
     * false, so the header's counts follow the list. The scroll is posted to the handler so that
     * it runs after the current change is handled. The pending focus request is used up here once.
     */
    @Override
    public void onDataChanged() {
        if (commentAdded) {
            commentAdded = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    commentList.getRefreshableView().setSelection(2);
                }
            });
        }
        loadPodcast(false);

        if (toCommit) {
            toCommit = false;
            commentView.focusInput(this);
        }
    }

    /**
     * Allows one picture, with no camera, under request code 1001. The chosen photo comes back
     * through onEventMainThread as a kInnerPhotoSelected event that carries this screen's tag.
     */
    @Override
    public void onPickPictures() {
        DisplayUtils.hideKeyboard(this);
        PictureSelectOptions options = new PictureSelectOptions();
        options.maxCount = 1;
        options.showCamera = false;
        options.usage = PictureSelectOptions.Usage.kInnerPhoto;
        SelectLocalPicturesActivity.start(this, options, 1001);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_comment_for_header;
    }

    @Override
    protected void getViews() {
        commentList = findViewById(AppResources.IdResources.qlComments);
        commentView = findViewById(AppResources.IdResources.cvComment);
        promptView = findViewById(AppResources.IdResources.tvPrompt);
    }

    /**
     * Returns false when there is neither an id nor a pending podcast, and then no commentManager
     * is created. An id takes priority over the pending object. With a pending object, podcast and
     * podcastId are set right away and the enter event is reported here.
     */
    @Override
    protected boolean initData() {
        boolean ret = false;
        openTime = System.currentTimeMillis();
        // marks this screen as the receiver of picture selection events
        Companion.setLongSelectPictureTag(openTime);

        podcastId = getIntent().getLongExtra("podcast_id", 0);
        toCommit = getIntent().getBooleanExtra("to_commit", false);
        if (pendingPodcast != null || podcastId != 0) {
            if(podcastId != 0) {
                loadPodcast(true);
            } else {
                podcast = pendingPodcast;
                pendingPodcast = null;
                podcastId = podcast.getPodcastId();
                reportEnter();
            }
            commentManager = new CommentReplyList(podcastId);
            commentManager.addObserver(this);
            ret = true;
        }
        return ret;
    }

    /**
     * The header is first bound with whatever podcast exists. For an id-based launch that is still
     * null until loadPodcast rebinds it. commentManager.refresh() starts the first comment load,
     * and that load ends in onDataChanged.
     */
    @Override
    protected void initViews() {
        commentView.setAudioEnabled(true);
        commentView.setAddPhotoButtonImageDrawable(getResources().getDrawable(
                AppResources.DrawableResources.selector_add_photo));
        promptView.setVisibility(View.GONE);
        promptView.setText(getString(AppResources.StringRes.podcast_not_exists));
        headerView = new PodcastDetailHeader(this);
        headerView.bind(podcast, userDesc);

        commentList.refresh();
        commentList.getRefreshableView().addHeaderView(headerView.getView());
        CommentAdapter adapter = new CommentAdapter(this, commentManager);
        commentList.setup(commentManager, adapter);
        commentManager.refresh();
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    /**
     * Only request 1000, used by both edit screens, with RESULT_OK is handled. The edited post
     * from the "live" extra replaces podcast and is rebound into the header.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000
                && resultCode == Activity.RESULT_OK) {
            podcast = (Podcast) data.getSerializableExtra("live");
            headerView.bind(podcast, userDesc);
        }
    }

    /**
     * The null check covers an instance whose initData found nothing to show.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentManager != null) {
            commentManager.removeObserver(this);
        }
    }

    /**
     * A delete event whose id matches finishes this screen; this includes the event that this
     * screen posts itself. A picture event is taken only when the stored tag equals this
     * instance's openTime. The picture is then set on the comment view and the input is focused.
     */
    @Override
    public void onEventMainThread(EnumHolder eventHolder) {
        super.onEventMainThread(eventHolder);
        if (eventHolder.getEnumValue() == PodcastEvent.kDeletePodcast) {
            if ((long) eventHolder.getValue() == podcastId) {
                finish();
            }
        } else if (PictureEvent.kInnerPhotoSelected == eventHolder.getEnumValue()
                && Companion.getLongSelectPictureTag() == openTime) {
            ArrayList<String> photos = (ArrayList<String>) eventHolder.getValue();
            commentView.setImage(photos);
            commentView.focusInput(this);
        }
    }

    @Override
    public void onKeyboardStateChange(boolean visible) {
        if (!visible) {
            commentView.onKeyboardHidden();
        }
    }

    /**
     * Does nothing until podcast is set. Non-owners share directly. The owner gets a sheet with
     * share, edit (left out for picture books) and delete. The chosen item is matched by its
     * displayed string.
     */
    @Override
    protected void onNavBarRightViewClick() {
        if(podcast != null) {
            if (podcast.getUser().getId() != ServiceLocator.getHttpClient().getUserId()) {
                sharePodcast();
            } else {
                ArrayList<String> sheetItems = new ArrayList<>();
                sheetItems.add(getString(AppResources.StringRes.my_news_share));
                if (ServiceLocator.getHttpClient().getUserId() == podcast.getUser().getId()) {
                    if (podcast.getType() != Podcast.PodcastType.kPictureBook) {
                        sheetItems.add(getString(AppResources.StringRes.my_news_edit));
                    }
                    sheetItems.add(getString(AppResources.StringRes.delete));
                }
                XCActionSheet.show(this, sheetItems, new XCActionSheet.ItemListener() {
                    @Override
                    public void onItemSelected(String item) {
                        if (item.equals(getString(AppResources.StringRes.my_news_share))) {
                            sharePodcast();
                        } else if (item.equals(getString(AppResources.StringRes.delete))) {
                            SDAlertDlg.showWithTitle(getString(AppResources.StringRes.prompt),
                                    getString(AppResources.StringRes.my_news_update_action_delete_prompt),
                                    PodcastDetailActivity.this, new SDAlertDlg.ResultListener() {
                                        @Override
                                        public void onResult(boolean confirmed) {
                                            // After confirmation the post is deleted on the
                                            // server. On success it is removed from the report
                                            // service, the call bus is refreshed, a kDeletePodcast
                                            // event carrying the id is posted, and the screen
                                            // finishes. On failure a toast is shown and the screen
                                            // stays.
                                            if (confirmed) {
                                                LoadingDialog.show(PodcastDetailActivity.this);
                                                LiveApi.deleteLive(PodcastDetailActivity.this, podcastId,
                                                        new HttpTask.HttpTaskCallback() {
                                                            @Override
                                                            public void onTaskFinish(HttpTask task) {
                                                                LoadingDialog.dismiss(PodcastDetailActivity.this);
                                                                if (task.result.success) {
                                                                    ServiceLocator.getReportService().removePodcast(podcast);
                                                                    ServiceLocator.getCallBus().refresh();

                                                                    EnumHolder event = new EnumHolder(PodcastEvent.kDeletePodcast);
                                                                    event.setValue(podcastId);
                                                                    de.greenrobot.event.EventBus.getDefault().post(event);
                                                                    finish();
                                                                } else {
                                                                    ToastUtil.showLongToast(task.result.getErrorMsg());
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        } else if (item.equals(getString(AppResources.StringRes.my_news_edit))) {
                            // Articles open MomentCreateActivity and other types open
                            // PodcastEditActivity. Both use request 1000, so onActivityResult
                            // picks up the edited post.
                            if(podcast.getType() == Podcast.PodcastType.kArticle) {
                                MomentCreateActivity.start(PodcastDetailActivity.this, podcast,
                                        1000);
                            } else {
                                PodcastEditActivity.start(PodcastDetailActivity.this, podcast,
                                        1000);
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Takes the picture-selection tag back on each resume, so that picks made after returning from
     * another screen reach this instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Companion.setLongSelectPictureTag(openTime);
    }

    /**
     * Wires the comment view back to this activity, along with the list row taps and the header's
     * reply button. A tap on a comment row makes it the reply target. A long press on a row owned
     * by the current user offers delete under item id 1. Any comment row returns true, so the long
     * press is consumed even when no sheet is shown.
     */
    @Override
    protected void registerListeners() {
        commentView.setCommentViewListener(this);
        // the first two list rows are headers, comments start at position 2
        commentList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 2) {
                    commentView.setCurrentComment((Comment) commentManager.getItem(position - 2));
                }
            }
        });
        commentList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (null == podcast || position < 2) {
                    return false;
                }
                final Comment comment = (Comment) commentManager.getItem(position - 2);
                if (comment.getUserId() == ServiceLocator.getHttpClient().getUserId()) {
                    ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                    items.add(new XCEditSheet.SheetItem(1, getString(AppResources.StringRes.delete)));
                    XCEditSheet.show(PodcastDetailActivity.this, null, items, new XCEditSheet.EditSheetListener() {
                        @Override
                        public void onEditItemSelected(int index) {
                            if (1 == index) {
                                // On success the comment row is removed, the reply count is
                                // lowered, the header is rebound and the change is broadcast. On
                                // error only a toast is shown.
                                CommentHelper.deleteLiveReply(getPodcastId(), comment.getCourseId(), new CommentHelper.ReplyDeleteCallback() {
                                    @Override
                                    public void onSuccess() {
                                        commentManager.removeLoadListener(comment);
                                        podcast.decReplyCount();
                                        headerView.bind(podcast, userDesc);
                                        notifyPodcastUpdated();
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        ToastUtil.showLongToast(msg);
                                    }
                                });
                            }
                        }
                    });
                }
                return true;
            }
        });

        // Pressing the header's reply button focuses the comment input. No target is set here, so
        // the reply goes to whatever comment the view already holds.
        headerView.setReplyListener(new PodcastDetailHeader.ReplyClickListener() {
            @Override
            public void onReplyClick() {
                commentView.focusInput(PodcastDetailActivity.this);
            }
        });
    }
}
