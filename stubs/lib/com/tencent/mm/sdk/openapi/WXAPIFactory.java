// Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi, the old libammsdk.jar), which is
// not served. Only the members the app calls. Plain: the API it makes reports WeChat as not
// installed, and registerApp and sendReq return false (nothing is registered or sent).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
