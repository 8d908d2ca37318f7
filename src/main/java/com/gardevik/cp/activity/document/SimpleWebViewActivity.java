/*
 * Shows one web page given by the intent extra "url" under a common title bar whose text comes
 * from the extra "title". JavaScript is on, links clicked inside the page are redirected through
 * UrlConfig and stay in the same WebView, and the back key walks the page history before it closes
 * the activity; the title bar's left controls close it directly.
 */
package com.gardevik.cp.activity.document;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;

/**
 * 简单网页：显示intent参数"url"的页面，标题为参数"title"（用户协议、隐私条款等）。
 */
public class SimpleWebViewActivity extends XieZhuBaseActivity implements View.OnClickListener {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature has to be requested before setContentView, or the window
        // rejects it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_simple_webview);
        // This activity is passed as the click listener, so taps on the title bar's left controls
        // arrive in onClick below.
        TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this,
                getIntent().getStringExtra("title"), null, null, true);

        mWebView = (WebView) findViewById(R.id.simple_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        // 页面内的链接仍在当前WebView中打开
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView this call handled the navigation, so the
                // redirected address is the only one loaded.
                view.loadUrl(UrlConfig.redirect(url));
                return true;
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no "url" extra nothing is loaded and the page stays blank under the title bar.
        if (url != null) {
            mWebView.loadUrl(UrlConfig.redirect(url));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left title bar button, its icon and its surrounding layout all close the page,
            // so a tap anywhere in that area works.
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_layout:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 先在网页历史中后退，没有历史时关闭页面
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
