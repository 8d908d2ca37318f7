// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi, the old libammsdk.jar), which is
// not served. Only the members the app calls. The request that sends a message to a chat.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {

        /** 发到聊天会话 */
        public static final int WXSceneSession = 0;

        public WXMediaMessage message;
        public int scene;
    }
}
