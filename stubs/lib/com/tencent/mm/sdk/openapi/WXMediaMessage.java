// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi, the old libammsdk.jar), which is
// not served. Only the members the app calls. A message with its content object.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public IMediaObject mediaObject;
    public String description;

    /** 消息内容（文字、网页等） */
    public interface IMediaObject {
    }
}
