package cn.obvalia.talk.ui.profile;

import de.greenrobot.event.EventBus;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.note.NoteList;
import cn.obvalia.talk.teacher.TeacherDetail;
import cn.obvalia.talk.ui.note.MyNoteAdapter;
import cn.obvalia.talk.ui.note.NoteEvent;

/**
 * Lists one profile's notes and shows a prompt when the profile has none. The profile arrives in
 * the argument bundle under the key "profile".
 */
public class CustomerProfileNoteFragment extends Fragment {
    private NoteList noteQuery;
    private TeacherDetail profile;
    private MyNoteAdapter noteAdapter;

    private TextView promptView;

    private int deletedNoteCount;

    private QueryListView noteListView;

    /**
     * The key "profile" must match the one onActivityCreated reads back.
     */
    public static CustomerProfileNoteFragment newInstance(TeacherDetail profile) {
        CustomerProfileNoteFragment f = new CustomerProfileNoteFragment();

        Bundle args = new Bundle();
        args.putSerializable("profile", profile);

        f.setArguments(args);
        return f;
    }

    /**
     * onActivityCreated uses noteListView and promptView without a null check, so both have to be
     * found here before it runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View contentView = inflater.inflate(AppResources.LayoutResources.view_customer_profile_note_fragment, container, false);
        noteListView = contentView.findViewById(AppResources.IdResources
                .id_stickynavlayout_innerscrollview);
        promptView = contentView.findViewById(AppResources.IdResources.tvPrompt);

        return contentView;
    }

    public void setProfile(TeacherDetail profile) {
        this.profile = profile;
        deletedNoteCount = 0;
        updatePromptVisibility(this.profile.getNoteCount());
    }

    /**
     * Zero shows the prompt; any other value reloads the list and hides the prompt. Nothing
     * happens while promptView is still null.
     */
    private void updatePromptVisibility(int noteCount) {
        if (promptView != null) {
            if (noteCount == 0) {
                promptView.setVisibility(View.VISIBLE);
            } else {
                noteQuery.refresh();
                promptView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        Bundle bundle;
        bundle = getArguments();
        // The prompt text differs between the servicer app and the other app.
        profile = (TeacherDetail) bundle.getSerializable("profile");
        noteQuery = new NoteList(profile.getId());
        noteListView.prepare();
        noteAdapter = new MyNoteAdapter(getActivity(), noteQuery, false);
        noteListView.bind(noteQuery, noteAdapter);

        if (BaseApplication.isServicerApp()) {
            promptView.setText(getString(AppResources.StringRes.zero_note_prompt2));
        } else {
            promptView.setText(getString(AppResources.StringRes.zero_note_prompt));
        }
    }

    /**
     * Only note deletions are handled. The event value is used as the deleted note's id. The
     * profile's stored count is not changed here, so the notes deleted so far are taken off it
     * for the prompt check.
     */
    public void onEventMainThread(EnumHolder event) {
        if (event.getEnumValue() == NoteEvent.kDeleteNote) {
            noteQuery.removeNote(new NoteInfo((long)event.getValue()));
            deletedNoteCount++;
            updatePromptVisibility(profile.getNoteCount() - deletedNoteCount);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
