// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served. A plain stand-in:
// WeChat is never installed here, so nothing is sent and every request answers false (a payment
// stays unpaid, a share or sign-in goes nowhere).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
