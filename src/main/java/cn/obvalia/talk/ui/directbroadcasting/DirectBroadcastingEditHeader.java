/*
 * Inflates the edit-mode header layout with no parent and tags its root view with this holder, so
 * the holder can be recovered from the view; getView hands that root to the caller to attach.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.obvalia.talk.AppResources;

public class DirectBroadcastingEditHeader {
    private Context context;
    private View headerView;

    public DirectBroadcastingEditHeader(Context context)  {
        this.context = context;
        headerView = LayoutInflater.from(this.context).inflate(AppResources.LayoutResources
                .view_header_direct_broadcasting_edit,
                null);
        headerView.setTag(this);
    }

    public View getView() {
        return headerView;
    }
}
