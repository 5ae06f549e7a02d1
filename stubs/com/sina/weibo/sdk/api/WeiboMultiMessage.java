// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which is not served. A plain stand-in:
// a share of text and picture.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
