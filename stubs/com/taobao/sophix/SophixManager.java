// Stand-in for Alibaba's Sophix hotfix SDK (com.taobao.sophix.SophixManager), which is not served
// here. It holds the settings it is given, loads no patch, and answers every patch query with
// "no patch" (code 6) through the load-status listener.
package com.taobao.sophix;

import android.app.Application;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {
    /** The code the real SDK reports when the server has no newer patch. */
    public static final int CODE_REQ_NOUPDATE = 6;

    private static final SophixManager INSTANCE = new SophixManager();

    private PatchLoadStatusListener listener;

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public SophixManager setContext(Application application) {
        return this;
    }

    public SophixManager setAppVersion(String version) {
        return this;
    }

    public SophixManager setAesKey(String aesKey) {
        return this;
    }

    public SophixManager setEnableDebug(boolean enable) {
        return this;
    }

    public SophixManager setPatchLoadStatusStub(PatchLoadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    /** No patch is stored, so nothing is loaded. */
    public void initialize() {
    }

    public void queryAndLoadNewPatch() {
        if (listener != null) {
            listener.onLoad(0, CODE_REQ_NOUPDATE, "no patch", 0);
        }
    }

    public void cleanPatches() {
    }

    /** Never asked for here, since no patch ever needs a relaunch; the process is left running. */
    public void killProcessSafely() {
    }
}
