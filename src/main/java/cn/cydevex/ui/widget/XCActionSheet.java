/*
 * Shows a list of text choices as a full-screen overlay added to the activity's root view, which
 * finds the sheet by a fixed view id. showWithOptions removes any sheet already present, then
 * inflates the sheet layout. It adds one item row per string, applies day or night colours and
 * attaches the sheet. A tap on an item, or outside the action container, detaches the sheet and
 * passes the listener the item's text, or an empty string for an outside tap. Item and divider
 * views are kept in parallel lists, in item order, so theming and setItemColor can reach them.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;

import java.util.ArrayList;

public class XCActionSheet extends FrameLayout implements View.OnClickListener {

    public interface ItemListener {
        void onItemSelected(String item);
    }

    private ItemListener itemListener;
    /**
     * Chooses between the day and the night backgrounds and text colours in applyTheme.
     */
    private boolean dayMode;
    private View layoutRoot;
    private ViewGroup actionContainer;
    /**
     * Index i holds the text view for the i-th string passed in; setItemColor relies on this
     * order.
     */
    private ArrayList<TextView> itemViews = new ArrayList<TextView>();
    private ArrayList<View> dividerViews = new ArrayList<View>();
    private Activity activity;

    private XCActionSheet(Activity activity, ArrayList<String> items, boolean dayMode,
                          ItemListener itemListener, FrameLayout.LayoutParams params) {
        super(activity);
        this.activity = activity;
        this.dayMode = dayMode;
        this.itemListener = itemListener;
        // findSheet and dismiss locate the sheet through this id.
        setId(ResourceIds.Id.viewActionSheet);
        inflateLayout(activity, items, params);
    }

    public static XCActionSheet showWithOptions(Activity activity, ArrayList<String> items, boolean dayMode,
                                                ItemListener itemListener, FrameLayout.LayoutParams params) {
        activity = UiUtils.getRootActivity(activity);

        // Returns null when no root view exists, before any view is built.
        if(null == UiUtils.findRootView(activity)) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
            return null;
        }

        // Sheets replace each other instead of stacking: an existing sheet is removed first,
        // without its listener being called.
        XCActionSheet sheet = findSheet(activity);
        if(sheet != null) sheet.detach();

        sheet = new XCActionSheet(activity, items, dayMode, itemListener, params);
        sheet.attach();
        return sheet;
    }

    private void attach() {
        ViewGroup rootView = UiUtils.findRootView(activity);
        // Full-screen params let the overlay catch touches anywhere, which onTouchEvent uses to
        // close the sheet on outside taps.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(this);
    }

    private void inflateLayout(Activity activity, ArrayList<String> items, LayoutParams params) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(ResourceIds.Layout.view_action_sheet, this);
        layoutRoot = findViewById(ResourceIds.Id.layoutRoot);
        actionContainer = findViewById(ResourceIds.Id.vgActionContainer);

        // Optional params replace the inner root's layout params so callers can position or size
        // the panel; null keeps the layout's own params.
        if(params !=null ) {
            layoutRoot.setLayoutParams(params);
        }

        populateItems(inflater, items);
        // Theming runs after population because it walks the item and divider lists that
        // population fills.
        applyTheme();
    }

    public static void show(Activity activity, ArrayList<String> items,
                            ItemListener itemListener) {
        XCActionSheet.showWithOptions(activity, items, true, itemListener, null);
    }

    private void populateItems(LayoutInflater inflater, ArrayList<String> items) {
        View itemView = null;
        for(String item : items) {
            itemView = inflater.inflate(ResourceIds.Layout.view_action_sheet_item, null);
            TextView tv = itemView.findViewById(ResourceIds.Id.tvItem);
            tv.setText(item);
            tv.setOnClickListener(this);
            actionContainer.addView(itemView);
            itemViews.add(tv);
            dividerViews.add(itemView.findViewById(ResourceIds.Id.dividerLine));
        }

        // Hides only the last row's divider. With an empty list, itemView stays null and nothing
        // is hidden.
        if(null != itemView) {
            itemView.findViewById(ResourceIds.Id.dividerLine).setVisibility(GONE);
        }
    }

    public static boolean dismiss(Activity activity) {
        // Returns true if a sheet was found and removed; the listener is not called.
        XCActionSheet sheet = findSheet(UiUtils.getRootActivity(activity));
        if(sheet != null) {
            sheet.detach();
            return true;
        } else {
            return false;
        }
    }

    private static XCActionSheet findSheet(Activity activity) {
        View rootView = UiUtils.findRootView(activity);
        if(null == rootView) return null;
        View view = rootView.findViewById(ResourceIds.Id.viewActionSheet);
        return (XCActionSheet)view;
    }

    private void detach() {
        ViewGroup rootView = UiUtils.findRootView(activity);
        rootView.removeView(this);
    }

    private void applyTheme() {
        if(dayMode) {
            layoutRoot.setBackgroundResource(ResourceIds.Drawable2.sheet_bg);
            for (TextView itemView : itemViews) {
                itemView.setBackgroundResource(ResourceIds.Drawable2.item_sheet_selector);
                itemView.setTextColor(getResources().getColor(ResourceIds.Color2.dark_50));
            }

            for (View divider : dividerViews) {
                divider.setBackgroundResource(ResourceIds.Color2.divide_line_day);
            }
        } else {
            layoutRoot.setBackgroundResource(ResourceIds.Drawable2.sheet_bg_night);
            for (TextView itemView : itemViews) {
                itemView.setBackgroundResource(ResourceIds.Drawable2.item_sheet_selector_night);
                itemView.setTextColor(getResources().getColor(ResourceIds.Color2.gray_80));
            }

            for (View divider : dividerViews) {
                divider.setBackgroundResource(ResourceIds.Color2.dark_50);
            }
        }

        // Padding is converted from dp so that the inner panel gets 4 dp on each side, 3 dp on top
        // and 5 dp at the bottom at any density. It overrides any padding set by the layout.
        int paddingLeftRight = DisplayUtils.dpToPx(4.0F, activity);
        int paddingTop = DisplayUtils.dpToPx(3.0F, activity);
        int pandingBottom = DisplayUtils.dpToPx(5.0F, activity);
        layoutRoot.setPadding(paddingLeftRight, paddingTop,
                paddingLeftRight, pandingBottom);
    }

    public void setItemColor(int index, int color) {
        // An index at or beyond the item count is ignored.
        if(index < itemViews.size()) {
            TextView tvItem = itemViews.get(index);
            tvItem.setTextColor(color);
        }
    }

    @Override
    public void onClick(View view) {
        // The sheet is removed before the listener runs. Only item text views have this click
        // listener, so the reported text is the clicked item's label.
        detach();
        if(view instanceof TextView) {
            itemListener.onItemSelected(((TextView) view).getText().toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial press is checked. A press outside the action container closes the sheet
        // and reports "", so listeners have to treat an empty string as a cancel.
        if(MotionEvent.ACTION_DOWN == event.getAction()) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Rect rect = new Rect();
            actionContainer.getGlobalVisibleRect(rect);
            if(!rect.contains(x, y)) {
                detach();
                itemListener.onItemSelected("");
            }
        }
        // Every touch is consumed, so views beneath the overlay get none while the sheet is shown.
        return true;
    }
}
