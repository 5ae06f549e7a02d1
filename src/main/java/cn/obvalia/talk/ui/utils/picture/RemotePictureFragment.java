/*
 * Shows a grid of remote pictures passed in as arguments, tracks which ones the user has selected,
 * and reports a chosen picture to a RemotePictureListener. newInstance stores the list, the
 * selection count and the blank-whiteboard flag in the arguments, and onActivityCreated reads them
 * back before it builds the grid and its RemotePhotoAdapter. Adapter events either pass a position
 * -1 pick straight to the listener or update selectedPictures and currentIndex. A click opens
 * ShowBigPictureActivity, and onActivityResult maps its answer back to a MediaInfo by origin URL.
 * setShowBottomBar may be called before or after the view exists, because initGrid reads the same
 * showBottomBar field.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.picture.PictureSource.LocalPicture;

import java.util.ArrayList;

public class RemotePictureFragment extends Fragment {

    private QueryGridView gridView;
    private TextView confirmView;
    /**
     * Holds the chosen items. In single-select mode the list is cleared before each add, so
     * selection events leave at most one item in it.
     */
    private ArrayList<MediaInfo> selectedPictures = new ArrayList<>();
    private ArrayList<MediaInfo> pictures;
    private RemotePhotoAdapter adapter;
    /**
     * A value of 1 means single selection. The adapter's single mode, the clearing in
     * onPhotoSelected and both send paths all test for exactly 1.
     */
    private int selectCount = 0;
    private RemotePictureListener listener;
    private boolean showBottomBar;
    private View bottomBar;
    /**
     * When this is set, adapter positions run one ahead of indexes into pictures (see
     * onActivityResult).
     */
    private boolean blankWhiteBoard;
    /**
     * Index into pictures of the last real selection. The confirm button and the viewer result use
     * it when reporting to the listener.
     */
    private int currentIndex;

    public interface RemotePictureListener {
        void onPictureSelected(MediaInfo picture, int position);
    }

    /**
     * The three keys must match the ones that loadArguments reads. The count and flag are boxed
     * into Serializable values, which getInt and getBoolean then read back.
     */
    public static RemotePictureFragment newInstance(ArrayList<MediaInfo> pictures, int selectCount, boolean blankWhiteBoard) {
        Bundle args = new Bundle();
        args.putSerializable("pictures", pictures);
        args.putSerializable("select_count", selectCount);
        args.putSerializable("blank_white_board", blankWhiteBoard);
        RemotePictureFragment fragment = new RemotePictureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Inflates the fragment layout and looks up its views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutResources.view_select_remote_photo_fragment, container, false);
        gridView = root.findViewById(AppResources.IdResources.viewPictures);
        confirmView = root.findViewById(AppResources.IdResources.textConform);
        bottomBar = root.findViewById(AppResources.IdResources.ll_bottom_bar);
        return root;
    }

    // Runs once the view exists: reads the arguments and sets up the grid
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadArguments();
        initGrid();
    }

    private void loadArguments() {
        // The list is shared by reference with the adapter, and both onPhotoClicked and
        // onActivityResult iterate it, so the argument must be present.
        pictures = (ArrayList<MediaInfo>) getArguments().getSerializable("pictures");
        blankWhiteBoard = getArguments().getBoolean("blank_white_board", false);
        selectCount = getArguments().getInt("select_count", 0);
    }

    private int getColumnCount() {
        Configuration configuration = this.getResources().getConfiguration();
        // Landscape gets 6 columns and portrait gets 3. The same count is also passed to the
        // adapter so that it can size its cells.
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3;
    }

    private void initGrid() {
        // One spacing value serves as the horizontal gap, the vertical gap and the top and bottom
        // padding of the grid.
        int spacing = DisplayUtils.dpToPx(3.0f, getActivity());
        int columnCount = getColumnCount();
        gridView.getRefreshableView().setNumColumns(columnCount);
        gridView.getRefreshableView().setHorizontalSpacing(spacing);
        gridView.getRefreshableView().setVerticalSpacing(spacing);
        gridView.getRefreshableView().setPadding(0, spacing, 0, spacing);
        // The view did not exist when setShowBottomBar may first have been called, so the stored
        // flag is applied here.
        if (showBottomBar) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        // The adapter runs in single mode only when selectCount is 1.
        adapter = new RemotePhotoAdapter(getActivity(), pictures, selectCount == 1, blankWhiteBoard);
        adapter.setColumns(columnCount, spacing);
        // Items can be selected only while the bottom bar is shown; setShowBottomBar keeps the two
        // in step.
        adapter.setSelectable(showBottomBar);
        gridView.setLoadMoreOnLastItemVisible(true);
        gridView.getRefreshableView().setAdapter(adapter);

        adapter.setListener(new RemotePhotoAdapter.OnPhotoActionListener() {
            @Override
            public void onPhotoSelected(MediaInfo picture, boolean isSelected, int position) {
                // A position of -1 is forwarded to the listener without touching selectedPictures.
                // Any other position updates the local selection only.
                if (isSelected) {
                    // currentIndex is updated only for real positions, so a -1 event keeps
                    // the last real index.
                    if (position == -1) {
                        if (RemotePictureFragment.this.listener != null) {
                            RemotePictureFragment.this.listener.onPictureSelected(picture,
                                    position);
                        }
                    } else {
                        currentIndex = position;
                        if (selectCount == 1) {
                            // For example, selecting index 2 and then index 5 in single mode
                            // leaves only picture 5 in the list and sets currentIndex to 5.
                            selectedPictures.clear();
                        }
                        selectedPictures.add(picture);
                    }
                } else {
                    // Removal matches by MediaInfo.equals and does nothing if the item was never
                    // added.
                    selectedPictures.remove(picture);
                }
            }

            @Override
            public void onPhotoClicked(MediaInfo picture, boolean isSelected, int position) {

                if (position == -1) {
                    if (RemotePictureFragment.this.listener != null) {
                        RemotePictureFragment.this.listener.onPictureSelected(picture,
                                position);
                    }
                } else {
                    // The full list and the current selection are both converted to LocalPicture
                    // objects built from origin URLs. The viewer therefore works in URLs, which
                    // onActivityResult matches back against pictures.
                    ArrayList<LocalPicture> pictures = new ArrayList<>();
                    for (MediaInfo info : RemotePictureFragment.this.pictures) {
                        LocalPicture item = new LocalPicture(info.getOriginUrl());
                        pictures.add(item);
                    }
                    ArrayList<LocalPicture> selected = new ArrayList<>();
                    for (MediaInfo info : selectedPictures) {
                        LocalPicture item = new LocalPicture(info.getOriginUrl());
                        selected.add(item);
                    }

                    // Request code 1234 must stay equal to the one checked in onActivityResult(int, int, Intent).
                    ShowBigPictureActivity.startWithPictures(getActivity(), pictures,
                            position, showBottomBar,
                            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
                            selected, selectCount, 1234);
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button acts only in single mode with a pick; in other modes tapping
                // it does nothing here.
                if (selectCount == 1 && !selectedPictures.isEmpty()) {
                    if (listener != null) {
                        listener.onPictureSelected(selectedPictures.get(0), currentIndex);
                    }
                }
            }
        });
    }

    // Handles the result coming back from ShowBigPictureActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code has to match the 1234 passed to ShowBigPictureActivity; results for
        // other requests are ignored.
        if (Activity.RESULT_OK == resultCode && 1234 == requestCode) {
            // On RESULT_OK the intent is expected to carry a non-null "selected_pics" list.
            ArrayList<LocalPicture> pictures = (ArrayList<LocalPicture>) data.getSerializableExtra("selected_pics");
            boolean send = data.getBooleanExtra("send", false);
            // Only the first returned picture is used. The list is cleared before matching, so a
            // URL that matches nothing in pictures leaves the selection empty and skips the
            // single-mode branch below.
            if (!pictures.isEmpty()) {
                selectedPictures.clear();
                LocalPicture picture = pictures.get(0);
                for (MediaInfo mediaInfo : this.pictures) {
                    if (mediaInfo.getOriginUrl().equals(picture.getPath())) {
                        selectedPictures.add(mediaInfo);
                        // indexOf returns the position of the first element equal to the match.
                        currentIndex = this.pictures.indexOf(mediaInfo);
                        break;
                    }
                }
            }
            if (selectCount == 1 && !selectedPictures.isEmpty()) {
                // If "send" is true the pick is reported at once. Otherwise it is only highlighted
                // in the grid so the user can still confirm.
                if (send) {
                    if (listener != null) {
                        listener.onPictureSelected(selectedPictures.get(0), currentIndex);
                    }
                } else {
                    if (blankWhiteBoard) {
                        // For example, a currentIndex of 4 becomes adapter position 5 when
                        // blankWhiteBoard is set, and stays 4 otherwise.
                        adapter.setSelectedPosition(currentIndex + 1);
                    } else {
                        adapter.setSelectedPosition(currentIndex);
                    }

                }
            }
        }
    }

    /**
     * The listener may stay null; every place that uses it checks for null first.
     */
    public void setListener(RemotePictureListener listener) {
        this.listener = listener;
    }

    public void setShowBottomBar(boolean showBottomBar) {
        this.showBottomBar = showBottomBar;
        // Before onCreateView, bottomBar is null and only the field is stored; initGrid applies it
        // later.
        if (bottomBar != null) {
            if (this.showBottomBar) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            adapter.setSelectable(this.showBottomBar);
        }
    }
}
