/*
 * Shows the account site's password-recovery page in an embedded WebView instead of native forms.
 * JavaScript is enabled and links open in the same view. The title bar's left controls close the
 * activity. The back key steps back through the page history before leaving.
 */
package com.gardevik.cp.activity;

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
 * 找回密码
 *
 */
public class FindpswNewActivity extends XieZhuBaseActivity implements View.OnClickListener {
    private WebView find_pwd_webview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_findpsw_new);
        setTitle();

        find_pwd_webview = (WebView) findViewById(R.id.find_pw_webView);
        WebSettings webSettings = find_pwd_webview.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);//允许js脚本交互
        //找回密码不使用浏览器打开
        find_pwd_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);// 跳转的页面仍在当前WebView中加载
                return true;
            }
        });

        // The start address goes through UrlConfig.redirect, and whatever that returns is what
        // loads.
        find_pwd_webview.loadUrl(UrlConfig.redirect("https://account.vendor.example/forgetInit"));

    }
    /**
     * 标题
     */
    private void setTitle() {
        TitleUtil.getTitleUtil().setCommonTitle(this,
                getString(R.string.app_title_lefttxt2), this, getString(R.string.findpsw_title), null, null, true);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
        // With no page history, back falls through to the default handling of the activity.
        if((keyCode == KeyEvent.KEYCODE_BACK)&& find_pwd_webview.canGoBack())
        {
            find_pwd_webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
