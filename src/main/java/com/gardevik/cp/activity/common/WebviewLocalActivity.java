/*
 * Shows one web page inside an X5WebView under a titled bar, with both the title and the address
 * taken from the launching Intent's "title" and "mUrl" extras. onCreate inflates the layout
 * through the base class, reads the extras, then init wires the page and progress callbacks,
 * applies the browser settings and starts the load, and finally fills in the title. A progress
 * dialog opened when a page starts is closed by whichever resource, finish or error callback
 * arrives first. The back key closes the screen instead of stepping back through page history, and
 * onDestroy tears the view down.
 */
package com.gardevik.cp.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.x5webview.X5WebView;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.utils.TbsLog;

public class WebviewLocalActivity extends XieZhuBaseActivity {

    /**
     * Stays null until init finds it in the layout, and is set back to null in onDestroy; the
     * listener, settings and load code all dereference it.
     */
    private X5WebView mWebView;
    private String title;
    /**
     * Taken from the "mUrl" extra; when it is null or empty, no page is ever loaded.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.webview_local);
        // Must run before init, because loadPage reads mUrl and would find it null; initTitle
        // below also needs the title read here.
        getIntentData();
        init();
        initTitle();
    }

    private void getIntentData(){
        Intent intent = getIntent();
        // With no Intent, both fields stay null, which leaves the title blank and skips the page
        // load.
        if(intent == null){
            return;
        }
        title = intent.getStringExtra("title");
        mUrl = intent.getStringExtra("mUrl");
    }

    private void initTitle(){
        initTitleView(null);
        // A missing "title" extra passes null, which leaves the title text empty.
        titleText.setText(title);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any back press finishes the activity at once, even when the page has its own history;
        // every other key returns false and is not consumed here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Destroys the web view before the activity's own teardown, then drops the reference so
        // nothing here still points at a destroyed view.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView.destroyDrawingCache();
            Runtime.getRuntime().gc();
            mWebView = null;
        }
        mUrl = null;
        super.onDestroy();
    }

    public void init() {
        mWebView = (X5WebView) findViewById(R.id.webview);

        // Listeners and settings are applied before loadPage, so the first navigation already
        // reports to the callbacks and runs with JavaScript and storage enabled.
        setListener();
        setWebview();
        loadPage();
    }

    private void loadPage() {
        // TextUtils.isEmpty treats both null and "" as empty.
        if(TextUtils.isEmpty(mUrl)){
            return;
        }
        // The null second argument sends no extra HTTP headers.
        mWebView.loadUrl(mUrl, null);
    }

    private void setListener(){
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView, s);
                // Any resource load closes the progress dialog, so it can disappear before
                // onPageFinished fires.
                ProgressUtil.dismissProgressDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogMgr.e("onPageStartedonPageStarted==");
                // The isShow check keeps a second page start, such as a redirect, from opening
                // another dialog on top of the first.
                if (!ProgressUtil.isShow()) {

                    ProgressUtil.showProgressDialog(WebviewLocalActivity.this, getResources().getString(R.string.dialog_wait));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogMgr.e("onPageFinishedonPageFinished==");
                ProgressUtil.dismissProgressDialog();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                LogMgr.e("onReceivedErroronReceivedErroronReceivedError==");
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // Load errors and HTTP errors both close the dialog, so a failed page does not
                // leave it showing.
                ProgressUtil.dismissProgressDialog();
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                LogMgr.e("onReceivedHttpErroronReceivedHttpError==");
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                ProgressUtil.dismissProgressDialog();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            View myVideoView;
            View myNormalView;
            IX5WebChromeClient.CustomViewCallback callback;

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            }

            /**
             * 视频播放结束，恢复原页面
             */
            @Override
            public void onHideCustomView() {
                if (callback != null) {
                    // Tells the engine the full-screen view is gone before the original page view
                    // is swapped back into the same parent.
                    callback.onCustomViewHidden();
                    callback = null;
                }
                if (myVideoView != null) {
                    ViewGroup parent = (ViewGroup) myVideoView.getParent();
                    parent.removeView(myVideoView);
                    parent.addView(myNormalView);
                }
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                // The engine reports progress as a percentage from 0 to 100; it is only logged
                // here.
                LogMgr.e("WebChromeClient==onProgressChanged==" + i);
            }

        });
    }

    private void setWebview(){
        WebSettings webSetting = mWebView.getSettings();
        // Allows file: URLs, so locally stored pages can be opened in this view.
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE puts no practical cap on the application cache size.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // Mode 0 is Context.MODE_PRIVATE, so each store gets a private directory under the app's
        // data folder.
        webSetting.setAppCachePath(this.getDir("appcache", 0).getPath());
        webSetting.setDatabasePath(this.getDir("databases", 0).getPath());
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", 0)
                .getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        long time = System.currentTimeMillis();

        TbsLog.d("time-cost", "cost time: "
                + (System.currentTimeMillis() - time));

        // createInstance is called first so that getInstance has an instance to return; sync then
        // flushes the cookies.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }
}
