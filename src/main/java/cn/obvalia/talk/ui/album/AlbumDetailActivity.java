/*
 * Shows one album: a header view with the album's details above a pull-to-refresh list of its
 * programs. The AlbumInfo arrives as a serializable intent extra, and the program list is
 * requested by that album's category id. When a refresh returns fuller album info, it replaces the
 * local album and redraws the header. The share button shares the current album.
 */
package cn.obvalia.talk.ui.album;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.program.AlbumInfo;
import cn.obvalia.talk.program.ProgramListRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.share.ShareHelper;

public class AlbumDetailActivity extends BaseActivity implements PagingLoader.OnResultListener {

    private AlbumInfo album;

    private QueryListView listView;

    private ProgramListRequest programList;

    private ShareSheet shareHelper;

    private AlbumHeaderView albumHeader;

    /**
     * Starts the screen with only an id; the header shows this sparse AlbumInfo until the first
     * refresh fills it in.
     */
    public static void startWithAlbumId(Context context, long albumId) {
        start(context, new AlbumInfo(albumId));
    }

    public static void start(Context context, AlbumInfo albumInfo) {
        EventReporter.reportEvent(context, "album_detail", "页面进入");
        Intent intent = new Intent(context, AlbumDetailActivity.class);
        intent.putExtra("album", albumInfo);
        context.startActivity(intent);
    }

    /**
     * Only refresh results update the header; appended pages (refresh false) and results with no
     * album info leave it unchanged.
     */
    @Override
    public void onResult(boolean success, boolean refresh, String errMsg) {
        if (refresh && programList.getAlbumInfo() != null) {
            // The album from the server replaces the one from the intent, so later shares use the
            // fresher data.
            album = programList.getAlbumInfo();
            albumHeader.setAlbum(album);
            Logger.info("mHeaderHolder.setData(mAlbum)");
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_album_detail;
    }

    @Override
    protected void getViews() {
        // albumHeader is built with album, so it needs initData to have run first; otherwise it
        // receives null.
        listView = findViewById(AppResources.IdResources.qlProgram);
        albumHeader = new AlbumHeaderView(this, album);
        shareHelper = new ShareSheet(this);
    }

    @Override
    protected boolean initData() {
        // Without an "album" extra the method returns false, and programList is never created.
        album = (AlbumInfo) getIntent().getSerializableExtra("album");
        if (album == null) {
            return false;
        } else {
            programList = new ProgramListRequest("/ugc/prog/withcate");
            // Programs are listed by the album's category id, not by the album id.
            programList.setCateId(album.getCateId());
            return true;
        }
    }

    @Override
    protected void initViews() {
        // The header is added before setQuery and refresh, so it sits above the program rows from
        // the first load.
        listView.getRefreshableView().addHeaderView(albumHeader.getView());
        ProgramListAdapter adapter = new ProgramListAdapter(this, programList);
        listView.setQuery(programList, adapter);
        listView.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener that registerListeners added, so late results do not call back into
        // a destroyed activity.
        programList.removeResultListener(this);
    }

    @Override
    protected void onNavBarRightViewClick() {
        ShareHelper.shareAlbum(shareHelper, getString(AppResources.StringRes.my_news_share), album);
    }

    @Override
    protected void registerListeners() {
        programList.addResultListener(this);
    }
}
