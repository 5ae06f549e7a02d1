// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which is not served. A plain stand-in:
// a share request.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
    public String transaction;
    public WeiboMultiMessage multiMessage;
}
