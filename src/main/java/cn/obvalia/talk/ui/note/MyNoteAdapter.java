/*
 * Shows a user's notes in one list, with locally stored drafts first and then the notes from the
 * paged data source. loadLocalNotes reads the drafts from NoteDraftDao into localNotes, and
 * getCount and getItem merge that list with dataSource by shifting positions. getItemView binds
 * each row and wires its listeners. A tap opens the editor for a draft or the detail screen for a
 * published note. A long press offers deletion: drafts are deleted locally, while published notes
 * are deleted through NoteApi. refresh re-reads the drafts and redraws the list.
 */
package cn.obvalia.talk.ui.note;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.db.NoteDraftDao;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.note.NoteList;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.NoteApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;

import java.util.ArrayList;

import org.json.JSONArray;

public class MyNoteAdapter extends BaseListAdapter<NoteInfo> {
    /**
     * When false, drafts are never read, and the adapter shows only the data source.
     */
    private boolean includeDrafts;
    /**
     * Starts empty, so getCount and getItem work before any drafts load, and also when drafts are
     * turned off.
     */
    private ArrayList<NoteInfo> localNotes = new ArrayList<NoteInfo>();

    public MyNoteAdapter(Context context, DataSource<? extends NoteInfo> list) {
        this(context, list, true);
    }

    public MyNoteAdapter(Context context, DataSource<? extends NoteInfo> list, boolean includeDrafts) {
        super(context, list);
        this.includeDrafts = includeDrafts;
        loadLocalNotes();
    }

    /**
     * Replaces localNotes with a freshly parsed list. If the query returns null, the previous list
     * is kept.
     */
    private void loadLocalNotes() {
        if (includeDrafts) {
            JSONArray array = NoteDraftDao.queryAllDrafts();
            if (array != null) {
                localNotes = new ArrayList<NoteInfo>();
                for (int i = 0; i < array.length(); i++) {
                    NoteInfo noteInfo = new NoteInfo().parse(array.optJSONObject(i));
                    localNotes.add(noteInfo);
                }
            }
        }
    }

    /**
     * Rows are recycled through a ViewHolder stored as the view's tag. Every field and both
     * listeners are set again on each bind, so a reused view never keeps the previous row's note.
     */
    @Override
    protected View getItemView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_my_note, null);
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            holder.titleView = convertView.findViewById(AppResources.IdResources.tvTitle);
            holder.contentView = convertView.findViewById(AppResources.IdResources.tvContent);
            holder.playCountView = convertView.findViewById(AppResources.IdResources.tvPlayCount);
            holder.replyCountView = convertView.findViewById(AppResources.IdResources.tvReplyCount);
            holder.updateTimeView = convertView.findViewById(AppResources.IdResources.tvUpdateTime);
            holder.divider = convertView.findViewById(AppResources.IdResources.divider2);

            convertView.setTag(holder);

            // Inflating with a null parent leaves the view without list layout params, so
            // full-width, wrap-height params are set here.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(params);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final NoteInfo note = (NoteInfo) getItem(position);
        // The bottom divider shows only under the final row, which is at position getCount() - 1
        // and includes drafts.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // A draft has no play or reply counts, so both views are hidden. Its title is prefixed
        // with the draft label, and only the label is coloured. For example, a two-character label
        // colours characters 0 and 1, and the title follows a space.
        if (note.isDraft()) {
            holder.playCountView.setVisibility(View.GONE);
            holder.replyCountView.setVisibility(View.GONE);
            String draft = context.getString(AppResources.StringRes.draft);
            holder.titleView.setText(SpanUtils.setColor(0, draft.length(), draft + " " + note.getTitle(),
                    context.getResources().getColor(AppResources.ColorResources.main_red)));
        } else {
            holder.playCountView.setVisibility(View.VISIBLE);
            holder.replyCountView.setVisibility(View.VISIBLE);
            holder.playCountView.setText(Integer.toString(note.getPlayCount()));
            holder.replyCountView.setText(Integer.toString(note.getReplyCount()));
            holder.titleView.setText(note.getTitle());
        }
        holder.contentView.setText(note.getText());
        holder.updateTimeView.setText(DateUtils.formatRelativeTime(note.getUpdateTime()));
        // Built per bind so the listener captures this row's note, not the note the recycled view
        // last showed.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (note.isDraft()) {
                    EventReporter.reportEvent(BaseApplication.getInstance(), "my_notes", "点击草稿笔记");
                    // Casts the context to Activity and passes request code 0.
                    NoteEditActivity.start((Activity) context, note, 0);
                } else {
                    EventReporter.reportEvent(BaseApplication.getInstance(), "my_notes", "点击已发布笔记");
                    NoteDetailActivity.start(context, note);
                }
            }
        });
        // Always returns true, so the long press is consumed even when the context is not
        // MyNoteListActivity and no sheet appears.
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (context instanceof MyNoteListActivity) {
                    ArrayList<XCEditSheet.SheetItem> orgList = new ArrayList<XCEditSheet.SheetItem>();
                    // The sheet has a single entry with id 1, which is delete, and
                    // onEditItemSelected checks for that id.
                    orgList.add(new XCEditSheet.SheetItem(1, context.getString(AppResources.StringRes.delete)));
                    XCEditSheet.show((Activity) context, null, orgList, new XCEditSheet.EditSheetListener() {
                        @Override
                        public void onEditItemSelected(int index) {
                            if (1 == index) {
                                // Draft deletion is synchronous: the stored row is removed, the
                                // in-memory entry is dropped, listeners are told the draft count
                                // changed, and the list redraws at once.
                                if (note.isDraft()) {
                                    NoteDraftDao.deleteDraft(note.getLid());
                                    localNotes.remove(note);
                                    EnumHolder eventHolder = new EnumHolder(NoteEvent.kDraftCountChanged);
                                    EventBus.getDefault().post(eventHolder);
                                    notifyDataSetChanged();
                                } else {
                                    // Published notes are deleted on the server. Only after
                                    // success is the note removed from the data source, and only
                                    // when that source is a NoteList. A failure shows the server's
                                    // error message.
                                    NoteApi.deleteNote(context, note.getLid(), new HttpTask.HttpTaskCallback() {
                                        @Override
                                        public void onTaskFinish(HttpTask task) {
                                            if (task.result.success) {
                                                if (dataSource instanceof NoteList) {
                                                    ((NoteList) dataSource).removeNote(note);
                                                    ServiceLocator.getCallBus().refresh();
                                                }
                                            } else {
                                                ToastUtil.showLongToast(task.result.getErrorMessage());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                return true;
            }
        });
        return convertView;
    }

    /**
     * Call after drafts change elsewhere, so the draft rows reflect storage again.
     */
    public void refresh() {
        loadLocalNotes();
        notifyDataSetChanged();
    }

    /**
     * Drafts are counted only when includeDrafts is set. Otherwise localNotes is ignored even if
     * it is not empty.
     */
    @Override
    public int getCount() {
        return includeDrafts ? dataSource.getCount() + localNotes.size() : dataSource.getCount();
    }

    /**
     * Positions below localNotes.size() are drafts, and later positions are shifted down into the
     * data source. For example, with 2 drafts, position 2 maps to data source item 0.
     */
    @Override
    public Object getItem(int position) {
        if (!includeDrafts) {
            return super.getItem(position);
        } else {
            return (position < localNotes.size() ? localNotes.get(position) : super.getItem(position - localNotes.size()));
        }
    }

    /**
     * Caches the row's subviews so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        public View rootView;
        public TextView titleView;
        public TextView contentView;
        public TextView playCountView;
        public TextView replyCountView;
        public TextView updateTimeView;
        public View divider;
    }
}
