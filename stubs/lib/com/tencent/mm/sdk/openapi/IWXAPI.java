// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi, the old libammsdk.jar), which is
// not served. Only the members the app calls. The WeChat app can't be reached from here, so it is
// reported as not installed and requests are not sent.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
