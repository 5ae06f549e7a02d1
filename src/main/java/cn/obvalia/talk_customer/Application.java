/*
 * Customer-side application class that finishes process setup and passes app-specific values to
 * BaseApplication through overrides, most of them resource identifiers.
 */
package cn.obvalia.talk_customer;

import android.content.Context;
import android.support.multidex.MultiDex;

import cn.cydevex.util.HotfixManager;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.BaseApplication;

import java.util.ArrayList;

public class Application extends BaseApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public int getChannelId() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public int getPlatformId() {
        return R.mipmap.ic_launcher_rect;
    }

    @Override
    public int getPushType() {
        return R.drawable.palfish_share_logo_round;
    }

    @Override
    public int getServerEnv() {
        return R.drawable.palfish_share_logo;
    }

    @Override
    public int getBuildType() {
        return R.drawable.palfish_share_logo_rect;
    }

    @Override
    public int getThemeId() {
        return R.mipmap.splash_bottom_student;
    }

    @Override
    public int getDefaultTab() {
        // The only getter here that returns a literal instead of a resource identifier.
        return 0;
    }

    @Override
    public int getMaxRetry() {
        return R.mipmap.guide_page_logo;
    }

    @Override
    public int getLogLevel() {
        return R.mipmap.guide_page_bg;
    }

    @Override
    public void onCreate() {
        // Hotfix setup runs first. appType and instance are assigned before super.onCreate, so the
        // base class sees them during its own startup.
        HotfixManager.init(this);
        Logger.setEnabled(false);
        this.appType = 1;
        instance = this;
        super.onCreate();
    }

    @Override
    public int getSplashTab() {
        return R.mipmap.share_check_in_logo;
    }

    @Override
    public int getLaunchActivity() {
        return R.drawable.splash_bg;
    }

    @Override
    public ArrayList<Integer> getTabIds() {
        // Builds a new one-element list on every call.
        ArrayList<Integer> lst = new ArrayList<Integer>();
        lst.add(R.drawable.forth);
        return lst;
    }
}
