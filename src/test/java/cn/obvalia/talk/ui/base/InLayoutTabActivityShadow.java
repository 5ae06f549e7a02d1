package cn.obvalia.talk.ui.base;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's own TabActivity shadow hands out a new TabHost outside the layout, whose setup()
 * then finds no TabWidget. As on a phone, the TabHost is the one of the activity's layout.
 * Use with @Config(shadows = InLayoutTabActivityShadow.class).
 */
@Implements(TabActivity.class)
public class InLayoutTabActivityShadow extends ShadowActivityGroup {
    @RealObject
    private TabActivity realTabActivity;

    @Implementation
    protected TabHost getTabHost() {
        return realTabActivity.findViewById(android.R.id.tabhost);
    }
}
