// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi, the old libammsdk.jar), which is
// not served. Only the members the app calls. Base of the requests passed to IWXAPI.sendReq.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    /** 请求的唯一标识 */
    public String transaction;
}
