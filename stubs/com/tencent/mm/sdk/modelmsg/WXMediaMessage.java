// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served. A plain stand-in:
// WeChat is never installed here, so nothing is sent and every request answers false (a payment
// stays unpaid, a share or sign-in goes nowhere).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public String title;
    public String description;
    private IMediaObject mediaObject;
    private Bitmap thumb;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbImage(Bitmap bitmap) {
        thumb = bitmap;
    }
}
