/*
 * Static helpers for working with activity views: find the outermost activity in a nested chain,
 * measure a view before layout, locate the container that overlays are added to, and hide the soft
 * keyboard.
 */
package cn.cydevex.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import cn.cydevex.res.ResourceIds;

public class UiUtils {
    /**
     * 在多个Activity嵌套的情况下，获取根Activity
     */
    public static Activity getRootActivity(Activity activity){
        // Follows getParent until an activity has no parent, then returns that outermost one.
        if(activity.getParent() != null){
            //recursively
            return getRootActivity(activity.getParent());
        }
        return activity;
    }

    public static void measureView(View child){
        try {
            ViewGroup.LayoutParams p = child.getLayoutParams();
            if (p == null) {
                p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // A fixed width becomes an exact spec; MATCH_PARENT and WRAP_CONTENT are resolved
            // against an unspecified parent spec of size zero with no padding.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                    0, p.width);
            int lpHeight = p.height;
            int childHeightSpec;
            // Only a positive height is taken exactly. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
            // fall through to UNSPECIFIED, so the view reports its natural height.
            if (lpHeight > 0) {//固定大小
                childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
                        View.MeasureSpec.EXACTLY);
            } else {//自适应大小
                childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, childHeightSpec);
        } catch (Exception e) {
        }
    }

    public static ViewGroup findRootView(Activity activity){
        ViewGroup parent;
        // A view carrying the rootView id is preferred. Otherwise the window's decor view is cast
        // to FrameLayout, and if that throws, null is returned.
        View view = activity.findViewById(ResourceIds.Id.rootView);
        if(view instanceof ViewGroup){
            parent = (ViewGroup)view;
        }else{
            parent = null;
            try{
                parent = (FrameLayout)activity.getWindow().getDecorView();
            }catch(Throwable e){
                // 取不到DecorView时返回null
            }
        }
        return parent;
    }

    public static void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (imm != null && view != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


}
