/*
 * Binds the shared NoteList from ServiceLocator to a QueryListView through MyNoteAdapter, and
 * starts its first refresh in initViews. Events delivered to onEventMainThread keep the list
 * current without a full reload. Draft events refresh the adapter, and a delete event removes that
 * note from the list.
 */
package cn.obvalia.talk.ui.note;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.note.NoteList;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

/**
 * 我的笔记：本地草稿在前，已发布的笔记在后。Long-pressing a row offers delete (see MyNoteAdapter);
 * the nav bar's right view writes a new note.
 */
public class MyNoteListActivity extends BaseActivity {
    private NoteList noteList;
    private MyNoteAdapter noteAdapter;
    private QueryListView noteListView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyNoteListActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_my_note_list;
    }

    @Override
    protected void getViews() {
        noteListView = findViewById(AppResources.IdResources.qvNotes);
    }

    @Override
    protected boolean initData() {
        // The shared instance from ServiceLocator; both the adapter and the list view wrap this
        // same object.
        noteList = ServiceLocator.getMediaService();
        return true;
    }

    @Override
    protected void initViews() {
        noteAdapter = new MyNoteAdapter(this, noteList);
        noteListView.init(noteList, noteAdapter);
        noteListView.refresh();
    }

    @Override
    protected void registerListeners() {
    }

    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(this, "my_notes", "点击写笔记");
        NoteEditActivity.start(this);
    }

    /**
     * Draft changes re-read the drafts; a deleted note (its id is the event value) leaves the list.
     */
    @Override
    public void onEventMainThread(EnumHolder event) {
        // The base handler still runs first for every event.
        super.onEventMainThread(event);
        if (NoteEvent.kDraftCountChanged == event.getEnumValue()
                || NoteEvent.kUpdateDraft == event.getEnumValue()) {
            noteAdapter.refresh();
        } else if (NoteEvent.kDeleteNote == event.getEnumValue()) {
            // The value is cast through Long, so a delete event must carry the note id as a Long
            // or the cast throws.
            noteList.removeNote(new NoteInfo((long) event.getValue()));
        }
    }
}
