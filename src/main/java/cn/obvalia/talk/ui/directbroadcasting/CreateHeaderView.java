/*
 * Inflates the live-creation header layout once, in the constructor, and hands the same inflated
 * view back from getView.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.obvalia.talk.AppResources;

/**
 * 创建直播HeaderView
 */
public class CreateHeaderView {

    private Context context;
    private View headerView;

    public CreateHeaderView(Context context) {
        this.context = context;

        headerView = LayoutInflater.from(this.context).inflate(AppResources.LayoutResources.view_header_direct_broadcasting_create, null);
        // Tagging the view with this object lets code that only holds the view reach its wrapper
        // through getTag().
        headerView.setTag(this);
    }

    public View getView() {
        return this.headerView;
    }
}
