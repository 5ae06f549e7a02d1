// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served. A plain stand-in:
// WeChat is never installed here, so nothing is sent and every request answers false (a payment
// stays unpaid, a share or sign-in goes nowhere).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }

    public static class Resp extends BaseResp {
    }
}
