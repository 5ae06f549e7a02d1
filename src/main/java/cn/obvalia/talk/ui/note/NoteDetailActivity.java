/*
 * Shows one note in a NoteDetailHeader added to the content layout. initData takes the note from
 * the "note" extra, or only its lid from "lid", and returns false when neither gives a non-zero
 * lid. initViews shows any passed note at once, then loadNote replaces it with the parsed server
 * copy. When the reply lists no users, the server copy keeps the old note's author.
 */
package cn.obvalia.talk.ui.note;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.NoteApi;

/**
 * 笔记详情
 * <p>
 * Opened with a note or only its lid. A given note shows at once; either way the detail is
 * loaded again (the note under ent.info, its author as the first entry of ext.users) and the
 * play is reported.
 */
public class NoteDetailActivity extends BaseActivity {
    private long lid;
    private NoteInfo note;
    private ViewGroup contentView;
    private NoteDetailHeader header;

    public static void start(Context context, long lid) {
        Intent intent = new Intent(context, NoteDetailActivity.class);
        intent.putExtra("lid", lid);
        context.startActivity(intent);
    }

    public static void start(Context context, NoteInfo note) {
        Intent intent = new Intent(context, NoteDetailActivity.class);
        intent.putExtra("note", note);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_note_detail;
    }

    @Override
    protected boolean initData() {
        note = (NoteInfo) getIntent().getSerializableExtra("note");
        // A passed note wins: its lid is used and the "lid" extra is ignored. With no note, the
        // default 0 marks a missing id.
        lid = null != note ? note.getLid() : getIntent().getLongExtra("lid", 0);
        return 0 != lid;
    }

    @Override
    protected void getViews() {
        contentView = findViewById(AppResources.IdResources.llContent);
        // The header is built here but only added to the layout in initViews.
        header = new NoteDetailHeader(this);
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.note_detail_title));
        contentView.addView(header.getView());
        // note may still be null here when only a lid was passed.
        header.setNote(note);
        loadNote();
        NoteApi.playNote(this, lid);
    }

    @Override
    protected void registerListeners() {
    }

    private void loadNote() {
        NoteApi.getNoteDetail(this, lid, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // A failed load keeps whatever note is already shown and shows the server message
                // in a long toast.
                if (!task.result.success) {
                    ToastUtil.showLongToast(task.result.getErrorMessage());
                    return;
                }
                JSONObject ent = task.result.data.optJSONObject("ent");
                // A missing ent or info passes null to parse; a null return ends the callback
                // without touching the shown note.
                NoteInfo loaded = new NoteInfo().parse(null == ent ? null : ent.optJSONObject("info"));
                if (null == loaded) {
                    return;
                }
                JSONObject ext = task.result.data.optJSONObject("ext");
                JSONArray users = null == ext ? null : ext.optJSONArray("users");
                // Only the first user is taken as the author.
                if (null != users && users.length() > 0) {
                    loaded.setUser(new GroupMember().fromJson(users.optJSONObject(0)));
                } else if (null != note) {
                    loaded.setUser(note.getUser());
                }
                note = loaded;
                header.setNote(note);
            }
        });
    }
}
