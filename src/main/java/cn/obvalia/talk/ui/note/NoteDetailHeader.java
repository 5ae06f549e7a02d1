/*
 * Builds the header view for a note's detail screen. The constructor inflates the layout, tags the
 * view with this object, caches the subviews and sets up the listeners. setNote then fills in the
 * author, title, text, time, counts and photos. Tapping the avatar opens the profile of the user
 * from the last note passed to setNote.
 */
package cn.obvalia.talk.ui.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.picture.PodcastPhotoAdapter;
import cn.obvalia.talk.ui.widget.CopyableTextView;

/**
 * 笔记详情头
 */
public class NoteDetailHeader {
    private View headerView;
    private Context context;
    private PictureView avatar;
    private GridViewInScrollView photoGrid;
    private TextView titleView;
    private TextView nicknameView;
    private TextView createTimeView;
    private CopyableTextView contentView;
    private TextView listenCountView;
    private TextView commentCountView;
    private NoteInfo note;

    public NoteDetailHeader(Context context) {
        this.context = context;
        headerView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_header_note_detail, null);
        // Storing this object as the tag lets code that holds only the view get back to the
        // header.
        headerView.setTag(this);
        bindViews();
        setupListeners();
    }

    private void bindViews() {
        avatar = headerView.findViewById(AppResources.IdResources.pvAvatar);
        photoGrid = headerView.findViewById(AppResources.IdResources.lvPhotos);
        titleView = headerView.findViewById(AppResources.IdResources.tvTitle);
        nicknameView = headerView.findViewById(AppResources.IdResources.tvNickname);
        createTimeView = headerView.findViewById(AppResources.IdResources.tvCreateTime);
        contentView = headerView.findViewById(AppResources.IdResources.tvContent);
        listenCountView = headerView.findViewById(AppResources.IdResources.tvListenCount);
        commentCountView = headerView.findViewById(AppResources.IdResources.tvCommentCount);
    }

    private void setupListeners() {
        // Starts with an adapter that has no photos, so the grid is never without one before
        // setNote supplies the note's pictures.
        photoGrid.setAdapter(new PodcastPhotoAdapter(context, null));
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the note field at click time, so the profile opened belongs to whatever
                // setNote stored last.
                ProfileLauncher.launchProfile(context, note.getUser());
            }
        });
    }

    public View getView() {
        return headerView;
    }

    /**
     * A null note, or a note without a user, is ignored, and the header keeps showing its previous
     * content.
     */
    public void setNote(NoteInfo note) {
        if (note != null && note.getUser() != null) {
            this.note = note;
            avatar.setData(note.getUser().getAvatarImage());
            nicknameView.setText(note.getUser().getRemarkName());
            titleView.setText(note.getTitle());
            contentView.setText(note.getText());
            // The relative creation time is followed by two spaces and the edit label.
            createTimeView.setText(DateUtils.formatRelativeTime(note.getCreateTime()) + "  " + context.getString(AppResources.StringRes.edit));

            // The comment count shows only when there is at least one reply.
            if (note.getReplyCount() < 1) {
                commentCountView.setVisibility(View.GONE);
            } else {
                commentCountView.setVisibility(View.VISIBLE);
                commentCountView.setText(context.getString(AppResources.StringRes.my_news_detail_comment_count, note.getReplyCount()));
            }
            // Each call installs a new adapter for the current note's pictures instead of updating
            // the old one.
            photoGrid.setAdapter(new PodcastPhotoAdapter(context, note.getPictures()));
            // Shows the play count plus one, so a note with 5 plays displays "6".
            listenCountView.setText("" + (note.getPlayCount() + 1));
        }
    }
}
