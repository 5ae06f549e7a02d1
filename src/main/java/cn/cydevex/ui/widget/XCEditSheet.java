/*
 * Shows a list of icon-and-text items, with an optional title, as a full-screen overlay on the
 * activity's root view, and reports the id of the item tapped. Unlike the other sheets,
 * showWithOptions does nothing when a sheet is already present, so the first sheet stays until it
 * is detached. Each row carries its SheetItem id as its view tag, and onClick reads that tag back
 * after removing the overlay. A tap outside the action container only removes the overlay, without
 * calling the listener.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.Logger;

import java.util.ArrayList;

public class XCEditSheet extends FrameLayout implements View.OnClickListener {

    /**
     * Describes one row. An iconRes of zero, as left by the two-argument constructor, means no
     * icon is set.
     */
    public static class SheetItem {
        int id;
        int iconRes;
        String text;

        public SheetItem(int id, int iconRes, String text) {
            this.id = id;
            this.iconRes = iconRes;
            this.text = text;
        }

        public SheetItem(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public interface EditSheetListener {
        void onEditItemSelected(int id);
    }

    private View sheetView;
    private ViewGroup actionContainer;
    private boolean showBackground = false;
    private EditSheetListener editListener;
    private Activity activity;

    private XCEditSheet(Activity activity, String title, ArrayList<SheetItem> items,
                          EditSheetListener listener, boolean showMask) {
        super(activity);
        this.activity = activity;
        this.editListener = listener;
        // findSheet and dismiss locate this overlay from the root view through this fixed id.
        setId(ResourceIds.Id.viewEditSheet);
        inflateLayout(activity, title, items, showMask);
    }

    private void attach() {
        ViewGroup rootView = UiUtils.findRootView(activity);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(this);
    }

    private void inflateLayout(Activity activity, String title, ArrayList<SheetItem> items,
                               boolean showMask) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent and then added, so sheetView holds a direct reference for the
        // background change below.
        sheetView = inflater.inflate(ResourceIds.Layout.view_edit_sheet, null);
        addView(sheetView);
        actionContainer = findViewById(ResourceIds.Id.vgActionContainer);

        TextView tvTitle = findViewById(ResourceIds.Id.tvTitle);
        // A null or empty title hides both the title text and its divider.
        if(TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(GONE);
            findViewById(ResourceIds.Id.vTitleDivider).setVisibility(GONE);
        } else {
            tvTitle.setText(title);
        }

        populateItems(inflater, items);

        if(!showMask) {
            sheetView.setBackgroundResource(0);
            findViewById(ResourceIds.Id.vMask).setVisibility(VISIBLE);
        }
    }

    public static void show(Activity activity, String title, ArrayList<SheetItem> items,
                            EditSheetListener listener) {
        // Passes true for showMask.
        XCEditSheet.showWithOptions(activity, title, items, listener, true);
    }

    public static void showWithOptions(Activity activity, String title, ArrayList<SheetItem> items,
                            EditSheetListener listener, boolean showMask) {
        activity = UiUtils.getRootActivity(activity);

        if(null == UiUtils.findRootView(activity)) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
            return;
        }

        XCEditSheet sheet = findSheet(activity);
        // An existing sheet is kept, and the new title, items and listener are dropped.
        if(sheet == null) {
            sheet = new XCEditSheet(activity, title, items, listener, showMask);
            sheet.attach();
        }

    }

    private void populateItems(LayoutInflater inflater, ArrayList<SheetItem> items) {
        View itemView = null;
        ImageView ivIcon;
        for(SheetItem item : items) {
            itemView = inflater.inflate(ResourceIds.Layout.view_edit_sheet_item, null);
            // The id is stored as an Integer tag that onClick unboxes. For example, SheetItem(7,
            // "Delete") makes a tap on its row report 7.
            itemView.setTag(item.id);
            itemView.setOnClickListener(this);
            // Only a positive resource id sets and shows the icon; otherwise the icon view stays
            // as the layout defines it.
            if(item.iconRes > 0) {
                ivIcon = itemView.findViewById(ResourceIds.Id.ivIcon);
                ivIcon.setImageResource(item.iconRes);
                ivIcon.setVisibility(VISIBLE);
            }

            ((TextView)itemView.findViewById(ResourceIds.Id.tvItem)).setText(item.text);

            actionContainer.addView(itemView);
        }

        // Hides the last row's divider. An empty list leaves itemView null, and this step is
        // skipped.
        if(null != itemView) {
            itemView.findViewById(ResourceIds.Id.dividerLine).setVisibility(GONE);
        }
    }

    public static boolean dismiss(Activity activity) {
        // Removes the sheet without calling the listener and reports whether a sheet was found.
        XCEditSheet sheet = findSheet(UiUtils.getRootActivity(activity));
        if(sheet != null) {
            sheet.detach();
            return true;
        } else {
            return false;
        }
    }

    private static XCEditSheet findSheet(Activity activity) {
        View rootView = UiUtils.findRootView(activity);
        if(null == rootView) return null;
        View view = rootView.findViewById(ResourceIds.Id.viewEditSheet);
        return (XCEditSheet)view;
    }

    private void detach() {
        ViewGroup rootView = UiUtils.findRootView(activity);
        rootView.removeView(this);
    }


    @Override
    public void onClick(View view) {
        // The sheet is removed first and then the tagged id is reported. Only item rows get this
        // click listener, so the tag is always an Integer.
        detach();
        int itemId = (Integer)view.getTag();
        editListener.onEditItemSelected(itemId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press outside the action container closes the sheet without notifying the listener.
        // Touches are consumed either way.
        if(MotionEvent.ACTION_DOWN == event.getAction()) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Rect rect = new Rect();
            actionContainer.getGlobalVisibleRect(rect);
            if(!rect.contains(x, y)) {
                detach();
            }
        }
        return true;
    }
}
