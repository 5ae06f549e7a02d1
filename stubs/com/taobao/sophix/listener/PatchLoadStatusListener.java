// Stand-in for Sophix's patch load-status callback (com.taobao.sophix.listener), which is not
// served here.
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handleId);
}
