/*
 * Shows one program with a header and a paged list of its comments, and lets the user reply by
 * text or recorded audio, reply to a tapped comment, or delete one of their own by long press. The
 * program comes as a serializable extra or only as an id. In either case onCreate fetches fresh
 * details, and until they arrive program may be null, so getProgramId falls back to the id extra.
 * The comment list, reply count and share sheet are all rebuilt from the current program. The
 * scrollToComments flag links a successful reply to the next data-change callback so the list
 * jumps to the comments.
 */
package cn.obvalia.talk.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.program.ProgramCommentListRequest;
import cn.obvalia.talk.program.ProgramInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.comment.CommentAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.AudioUploadApi;
import cn.obvalia.talk.ui.utils.api.CommentHelper;
import cn.obvalia.talk.ui.utils.api.UgcProgramApi;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.widget.CommentView;

import java.util.ArrayList;

public class ProgramDetailActivity extends BaseActivity implements DataSource.Observer, CommentView.CommentViewListener {

    private ProgramInfo program;

    private QueryListView commentList;

    private CommentView commentView;

    /**
     * Set when a reply is added and cleared by the next onDataChanged, so only the list change
     * that follows a new reply scrolls the view.
     */
    private boolean scrollToComments = false;

    /**
     * Handler on the main thread, used to delay setSelection until after the current data-change
     * pass.
     */
    private Handler handler = new Handler();

    private ProgramCommentListRequest commentRepository;

    private ProgramHeaderView headerHolder;

    private ShareSheet shareHelper;

    /**
     * Id from the "program_id" extra, 0 when absent; used only while program is null.
     */
    private long programId;

    public static void startWithProgramId(Context context, long programId) {
        Intent intent = new Intent(context, ProgramDetailActivity.class);
        intent.putExtra("program_id", programId);
        context.startActivity(intent);
    }

    public static void start(Context context, ProgramInfo programInfo) {
        Intent intent = new Intent(context, ProgramDetailActivity.class);
        intent.putExtra("program", programInfo);
        context.startActivity(intent);
    }

    /**
     * Builds the share sheet at most once, the first time program is known. Audio and video get a
     * typed sheet, a link gets the default one, and any other type leaves shareHelper null, so a
     * later call can still build it.
     */
    private void updateShareHelper() {
        if (program != null && shareHelper == null) {
            if (program.getType() == ProgramInfo.ProgramType.kAudio) {
                shareHelper = new ShareSheet(this, ShareSheet.ShareType.kMusic);
            } else if (program.getType() == ProgramInfo.ProgramType.kVideo) {
                shareHelper = new ShareSheet(this, ShareSheet.ShareType.kVideo);
            } else if (program.getType() == ProgramInfo.ProgramType.kLink) {
                shareHelper = new ShareSheet(this);
            }
        }
    }

    /**
     * The comment argument is the reply target set through setCurrentComment. The loading dialog
     * stays up until either callback dismisses it.
     */
    @Override
    public void onCommentSubmit(Comment comment, String audioUrl, int voiceDuration, String text, ArrayList<String> imageUrls) {
        DisplayUtils.hideKeyboard(this);

        LoadingDialog.show(this);
        CommentHelper.addProgReply(getProgramId(), comment, audioUrl, voiceDuration, text, new CommentHelper.ReplyAddCallback() {
            @Override
            public void onReplyAdded(Comment resultComment) {
                LoadingDialog.dismiss(ProgramDetailActivity.this);
                // The flag is set before the repository changes, so the onDataChanged that follows
                // sees it and scrolls to the comments.
                scrollToComments = true;
                commentRepository.addLoadListener(resultComment);
                if (program != null) {
                    // The local reply count goes up and the header is redrawn without refetching
                    // the program; if program is still null, the header keeps its old count.
                    program.increaseReplyCount();
                    headerHolder.setProgram(program);
                }
                commentView.clearInput();
            }

            @Override
            public void onError(String err) {
                LoadingDialog.dismiss(ProgramDetailActivity.this);
                ToastUtil.showLongToast(err);
            }
        });
    }

    @Override
    public void onAudioRecorded(String filePath) {
        // Only uploads the file; the returned URL is stored in commentView, which passes it back
        // through onCommentSubmit when the user sends.
        AudioUploadApi.uploadLiveAudio(filePath, new AudioUploadApi.UploadCallback() {
            @Override
            public void onSucceed(String audioUrl) {
                commentView.setAudioUrl(audioUrl);
            }

            @Override
            public void onFailed(String err) {
                ToastUtil.showLongToast(err);
            }
        });
    }

    /**
     * For example, opened with program_id 42 and no ProgramInfo, this returns 42 until the detail
     * request fills in program, and after that it returns program.getLid().
     */
    protected long getProgramId() {
        return program == null ? programId : program.getLid();
    }

    @Override
    public void onDataChanged() {
        if (scrollToComments) {
            scrollToComments = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Row 2 is the first comment row, the same offset the item click listeners
                    // subtract.
                    commentList.getRefreshableView().setSelection(2);
                }
            });
        }
    }

    @Override
    public void onCommentDismissed() {

    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_comment_for_header;
    }

    @Override
    protected void getViews() {
        commentList = findViewById(AppResources.IdResources.qlComments);
        commentView = findViewById(AppResources.IdResources.cvComment);
        headerHolder = new ProgramHeaderView(this, program);
    }

    /**
     * Either extra is enough; the screen closes only when neither a ProgramInfo nor a non-zero id
     * was passed.
     */
    @Override
    protected boolean initData() {
        program = (ProgramInfo) getIntent().getSerializableExtra("program");
        programId = getIntent().getLongExtra("program_id", 0L);
        if (program == null && programId == 0L) {
            return false;
        } else {
            commentRepository = new ProgramCommentListRequest(getProgramId());
            // The observer is removed in onDestroy, which checks for null because this branch is
            // skipped when initData returns false.
            commentRepository.addObserver(this);
            updateShareHelper();
            return true;
        }
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.program_detail_title));
        getMNavBar().setRightImageResource(AppResources.DrawableResources.img_navbar_share);
        commentView.setInputEnabled(false);
        // The header must be added before setQuery attaches the adapter, so the header stays at
        // the top above the comment rows.
        commentList.configure();
        commentList.getRefreshableView().addHeaderView(headerHolder.getView());
        CommentAdapter adapter = new CommentAdapter(this, commentRepository);
        commentList.setQuery(commentRepository, adapter);
        commentRepository.refresh();
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventReporter.reportEvent(this, "program_detail", "页面进入");
        // getProgramId here depends on initData having set program or programId during
        // super.onCreate; a failed fetch is ignored, and the header keeps any data from the
        // intent.
        UgcProgramApi.getProgramDetail(getProgramId(), new UgcProgramApi.ProgramDetailCallback() {

            @Override
            public void onDetail(ProgramInfo result) {
                program = result;
                // Runs after the fetch so a screen opened with only an id gets its share sheet
                // once the type is known.
                updateShareHelper();
                headerHolder.setProgram(result);
            }

            @Override
            public void onError(String err) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentRepository != null) {
            commentRepository.removeObserver(this);
        }
    }

    @Override
    public void onKeyboardStateChange(boolean shown) {
        if (!shown) {
            commentView.onKeyboardHidden();
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Sharing does nothing until program is known, whether it comes from the intent or from
        // the detail fetch.
        if (program != null) {
            ShareHelper.shareProgram(shareHelper, getString(AppResources.StringRes.my_news_share), program);
        }
    }

    @Override
    protected void registerListeners() {
        commentView.setCommentViewListener(this);
        commentList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows below 2 are not comments; a comment's index is position - 2, so position 5
                // selects repository item 3.
                if (position >= 2) {
                    commentView.setCurrentComment((Comment) commentRepository.getItem(position - 2));
                }
            }
        });
        commentList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row from position 2 on consumes the long press and returns true, even when
                // the comment is not the user's and no sheet is shown.
                if (position >= 2) {
                    final Comment comment = (Comment) commentRepository.getItem(position - 2);
                    // The delete sheet appears only for comments whose user id matches the
                    // logged-in user id.
                    if (comment.getUserId() == ServiceLocator.getHttpClient().getUserId()) {
                        ArrayList<XCEditSheet.SheetItem> names = new ArrayList<>();
                        names.add(new XCEditSheet.SheetItem(1, getString(AppResources.StringRes.delete)));
                        XCEditSheet.show(ProgramDetailActivity.this, null, names, new XCEditSheet.EditSheetListener() {
                            @Override
                            public void onEditItemSelected(int selectIdx) {
                                // 1 is the id given to the single delete item above.
                                if (1 == selectIdx) {
                                    CommentHelper.deleteProgReply(getProgramId(), comment.getCourseId(), new CommentHelper.ReplyDeleteCallback() {
                                        @Override
                                        public void onSuccess() {
                                            // On success the comment is removed locally and the
                                            // reply count is lowered, mirroring what onReplyAdded
                                            // does for a new reply.
                                            commentRepository.removeLoadListener(comment);
                                            if (program != null) {
                                                program.decreaseReplyCount();
                                                headerHolder.setProgram(program);
                                            }
                                        }

                                        @Override
                                        public void onError(String err) {
                                            ToastUtil.showLongToast(err);
                                        }
                                    });

                                }
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
