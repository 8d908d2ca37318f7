// Stand-in for the QQ share SDK (com.tencent.tauth), which is not served. Only the members the app
// calls. Receives the result of a share.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
