/*
 * A full-size overlay around the folder list that closes the picker's folder popup when a press
 * lands outside the list.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.obvalia.talk.AppResources;

public class CatalogPopupLayout extends FrameLayout {

    private SelectLocalPicturesActivity activity;
    private ListView listCatalog;

    public CatalogPopupLayout(SelectLocalPicturesActivity activity, Context context) {
        super(context);
        this.activity = activity;
        LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_picture_catalogs, this, true);
        listCatalog = findViewById(AppResources.IdResources.listCatalog);
    }

    public ListView getListCatalog() {
        return listCatalog;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            listCatalog.getGlobalVisibleRect(frame);

            // The press's raw coordinates are tested against the list's global visible rect. A
            // press outside it calls hideCatalogs and is consumed, and anything else returns false
            // so the event is not claimed.
            if (!frame.contains(x, y)) {
                activity.hideCatalogs();
                return true;
            }
        }
        return false;
    }
}
