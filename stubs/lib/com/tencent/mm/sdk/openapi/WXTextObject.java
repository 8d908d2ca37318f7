// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi, the old libammsdk.jar), which is
// not served. Only the members the app calls. A text message's content.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;
}
