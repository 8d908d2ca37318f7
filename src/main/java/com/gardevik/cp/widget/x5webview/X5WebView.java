/*
 * Wraps the X5 SDK WebView, applying a fixed set of page settings on construction and passing each
 * URL it loads through UrlConfig.redirect. Both loadUrl overloads rewrite the address before
 * handing it to the SDK. The installed client catches in-page navigations, so their rewritten
 * addresses also load in this view.
 */
package com.gardevik.cp.widget.x5webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.gardevik.cp.UrlConfig;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

/**
 * X5 内核的 WebView：创建时打开页面常用的设置（JavaScript、DOM 存储、自适应屏幕、缩放），
 * 页内链接在本控件中打开。加载的地址都经过 {@link UrlConfig#redirect(String)}。
 */
public class X5WebView extends WebView {

    /**
     * 默认的 WebViewClient：页内跳转在本控件中打开，地址按 cp.server 改写
     */
    private final WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only a non-null result that differs from the original starts a new load and returns
            // true.
            String target = UrlConfig.redirect(url);
            if (target != null && !target.equals(url)) {
                view.loadUrl(target);
                return true;
            }
            // Returning false lets the WebView load the original URL itself.
            return false;
        }
    };

    public X5WebView(Context context) {
        super(context);
        init();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A client the caller sets later replaces this one, together with its link handling.
        setWebViewClient(client);
        initWebViewSettings();
        setClickable(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        // A wide viewport with overview mode lays pages out at their declared viewport width and
        // zooms out to fit the screen.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        // LOAD_DEFAULT follows normal HTTP cache rules.
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    public void loadUrl(String url) {
        // The overload with headers below rewrites the address the same way.
        super.loadUrl(UrlConfig.redirect(url));
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(UrlConfig.redirect(url), additionalHttpHeaders);
    }
}
