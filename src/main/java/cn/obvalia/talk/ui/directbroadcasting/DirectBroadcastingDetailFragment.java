/*
 * Shows a live room's detail page: a header built from the room's RoomInfo sits above a paged list
 * of that room's comments. newInstance stores the room and its id as fragment arguments,
 * onCreateView finds the list view, and onActivityCreated reads the arguments, builds the header
 * and the LiveCommentList, binds them to the list and starts the first load. Taps on comment rows
 * and on the write-comment view are not handled here; they are posted to the default EventBus as
 * EnumHolder events carrying a DirectBroadcastingAction. The host pushes later changes in through
 * updateRoom, addComment and removeComment, and each of these rebinds the header.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.LiveCommentList;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.ui.comment.CommentAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 直播详情界面fragment
 */
public class DirectBroadcastingDetailFragment extends android.support.v4.app.Fragment implements View
        .OnClickListener, DataSource
        .Observer {
    /**
     * Cleared each time onActivityCreated runs and not otherwise assigned in this class.
     */
    protected Comment selectedComment;
    private RoomInfo roomInfo;
    /**
     * Fallback id read from the arguments, used by getRoomId while roomInfo is null.
     */
    private long roomId;
    private DirectBroadcastingHeader headerView;
    private QueryListView commentListView;
    private LiveCommentList commentList;
    private TextView writeCommentView;

    /**
     * Both values go into the arguments as Serializable, so the long is boxed here and read back
     * with getLong in onActivityCreated. A null roomInfo is allowed and makes getRoomId fall back
     * to roomId.
     */
    public static DirectBroadcastingDetailFragment newInstance(RoomInfo roomInfo, long roomId) {
        DirectBroadcastingDetailFragment fragment = new DirectBroadcastingDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("room_info", roomInfo);
        bundle.putSerializable("room_id", roomId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(cn.obvalia.talk.AppResources.LayoutResources
                .view_direct_broadcasting_detail, container, false);
        commentListView = view.findViewById(cn.obvalia.talk.AppResources
                .IdResources.id_stickynavlayout_innerscrollview);
        return view;
    }

    /**
     * Does nothing until onActivityCreated has built commentList. Otherwise the comment goes to
     * the list, the room's reply count goes up by one and the header is rebound, so a count of 0
     * becomes 1 and the hidden comment count view appears.
     */
    public void addComment(Comment comment) {
        if (null != commentList) {
            commentList.addLoadListener(comment);
            if (null != roomInfo) {
                roomInfo.incReplyCount();
            }
            if (null != headerView) {
                headerView.setRoomInfo(roomInfo);
            }
        }
    }

    /**
     * roomInfo is replaced even when there is no header yet. If either teacher collection is null
     * or empty, the method returns before clearMembers, so the header keeps its previous members.
     * Otherwise avatars follow the order of teacherIds, and ids missing from the map are skipped.
     */
    public void updateRoom(RoomInfo roomInfo, HashMap<Long, TeacherInfo> teachers, ArrayList<Long>
            teacherIds, boolean purchased) {
        this.roomInfo = roomInfo;
        if (null != headerView) {
            headerView.setRoomInfo(this.roomInfo);
            headerView.setPurchased(purchased);
            if (teachers == null || teachers.isEmpty() || teacherIds == null || teacherIds
                    .isEmpty()) {
                return;
            }
            headerView.clearMembers();
            for (long id : teacherIds) {
                if (teachers.containsKey(id)) {
                    headerView.addMember(teachers.get(id));
                }
            }
        }
    }

    protected long getRoomId() {
        return null != roomInfo ? roomInfo.getLid() : roomId;
    }

    /**
     * Mirror of addComment: it only acts once commentList exists, lowers the reply count by one
     * and rebinds the header.
     */
    public void removeComment(Comment comment) {
        if (null != commentList) {
            commentList.removeLoadListener(comment);
            if (null != roomInfo) {
                roomInfo.decReplyCount();
            }
            if (null != headerView) {
                headerView.setRoomInfo(roomInfo);
            }
        }
    }

    /**
     * DataSource observer callback, registered on commentList in onActivityCreated; it takes no
     * action.
     */
    @Override
    public void onDataChanged() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectedComment = null;
        // commentListView is assigned in onCreateView(), so onCreateView() must have run before this point.
        roomId = getArguments().getLong("room_id");
        roomInfo = (RoomInfo) getArguments().getSerializable
                ("room_info");
        // The header is built from the argument RoomInfo, and its write-comment view is routed to
        // this fragment's onClick further down.
        headerView = new DirectBroadcastingHeader(getActivity(), roomInfo);
        writeCommentView = headerView.getWriteCommentView();
        commentList = new LiveCommentList(getRoomId());
        commentList.addObserver(this);
        // prepare runs before the header is added, and before the list is bound and refreshed.
        commentListView.prepare();
        commentListView.getRefreshableView().addHeaderView(headerView.getView());
        CommentAdapter adapter = new CommentAdapter(getActivity(), commentList);
        commentListView.bind(commentList, adapter);
        // The observer is registered above before this first load starts.
        commentList.refresh();
        writeCommentView.setOnClickListener(this);
        commentListView.getRefreshableView().setOnItemClickListener(new AdapterView
                .OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions 0 and 1 are not comment rows, so a tap at position 4 posts
                // comment item 2. A kStartComment event that carries a comment targets that
                // comment, unlike the bare one sent from onClick.
                if (position >= 2) {
                    EnumHolder enumHolder = new EnumHolder(DirectBroadcastingAction.kStartComment);
                    enumHolder.setValue(commentList.getItem(position - 2));
                    de.greenrobot.event.EventBus.getDefault().post(enumHolder);
                }
            }
        });
        commentListView.getRefreshableView().setOnItemLongClickListener(new
                                                                                             AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long
                    id) {
                if (position < 2) {
                    return false;
                }
                Comment comment = (Comment) commentList.getItem(position - 2);
                // A delete request is posted only when the comment's user id matches the signed-in
                // user. The long press is still consumed (true) for every comment row.
                if (comment.getUserId() == ServiceLocator.getHttpClient().getUserId()) {
                    EnumHolder enumHolder = new EnumHolder(DirectBroadcastingAction.kDeleteComment);
                    enumHolder.setValue(commentList.getItem(position - 2));
                    de.greenrobot.event.EventBus.getDefault().post(enumHolder);
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the header's write-comment view is registered with this listener, so a tap there
        // posts kStartComment with no value.
        if (AppResources.IdResources.tvWriteComment == v.getId()) {
            de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(DirectBroadcastingAction.kStartComment));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onActivityCreated built the list.
        // Removing the observer stops the list from calling back into this fragment.
        if (null != commentList) {
            commentList.removeObserver(this);
        }
    }
}
