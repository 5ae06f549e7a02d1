// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which is not served. A plain stand-in:
// the text part of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
