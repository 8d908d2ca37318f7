/*
 * Shows a web page in an embedded browser with a loading animation, a title bar and a bottom bar
 * for back, forward, refresh and exit. onCreate reads the URL and title from the intent extras and
 * starts the animation. It then posts message 0 to mHandler one second later, and only then does
 * initViews find the WebBrowser, apply its settings and load the URL. Touch callbacks from the
 * WebBrowser post messages 1 and 2, which show the bottom bar or fade it out. A java.util.Timer
 * hides the bar again three seconds after it was last shown, and the hide animation's end listener
 * sets it to GONE.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class InformationBrowser extends XieZhuBaseActivity implements View.OnClickListener, Animation.AnimationListener,
        WebBrowser.OnTouchListeners {
    /**
     * URL and title from the intent extras; urlPath is what initViews loads on every run,
     * including refresh.
     */
    private String urlPath = null;
    private String title = null;
    /**
     * Null until message 0 is handled, about one second after onCreate, so anything touching it
     * earlier must check for null.
     */
    private WebBrowser webView = null;
    /**
     * Count of page moves: up one for each link followed or forward step, down one for each back
     * step.
     */
    private int pageNum = 0;

    private LinearLayout shortcutbrowser_button_layout;
    private LinearLayout mShortcutbrowser_back;
    private LinearLayout shortcutbrowser_refresh;
    private LinearLayout shortcutbrowser_progress;
    private LinearLayout shortcutbrowser_exit;
    private ImageView animiImage;
    private LinearLayout info_progress_layout;
    /**
     * True after the bar was last asked to show and false after it was last asked to hide;
     * onAnimationEnd reads it to decide whether the fade should really remove the bar.
     */
    private boolean naviBar_show;

    private Timer mTimer;

    /**
     * Runs on the thread that created the activity, so the timer and the touch callbacks post here
     * rather than touching views directly. what 0 builds and loads the browser, 1 shows the bottom
     * bar, 2 hides it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // initViews must run first because it assigns webView, which the next lines
                    // use; a refresh re-runs this whole case and reloads urlPath, not the page
                    // currently shown.
                    initViews();
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            pageNum += 1;
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Hides the progress overlay and stops the animation that onCreate
                            // started.
                            info_progress_layout.setVisibility(View.GONE);
                            setLoadingFrame(false);
                        };
                    });

                    webView.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            PackageManager pkgManager = getPackageManager();
                            Uri downloadUrl = Uri.parse(url);
                            // Typing the data as text/html makes queryIntentActivities list the
                            // apps that handle web pages.
                            intent.setDataAndType(downloadUrl, "text/html");
                            // 查询可以进行跳转的Activity
                            List<ResolveInfo> browsers = pkgManager.queryIntentActivities(intent,
                                    0);

                            // 遍历
                            for (ResolveInfo info : browsers) {
                                // When several activities match, the last one whose class name
                                // contains BrowserActivity wins because each match overwrites
                                // intent. If none match, the plain VIEW intent built above is
                                // started and the system picks the handler.
                                if (info.activityInfo.name.contains("BrowserActivity")) {
                                    // 通过包来发现
                                    intent = pkgManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                                    // getLaunchIntentForPackage can return null, so an empty
                                    // intent is built; the explicit component set below decides
                                    // which activity starts either way.
                                    if (intent == null) {
                                        intent = new Intent();
                                    }
                                    ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.addCategory("android.intent.category.BROWSABLE");
                                    intent.setComponent(component);
                                    intent.setData(downloadUrl);
                                }
                            }

                            startActivity(intent);
                        }
                    });
                    break;
                case 1:
                    showNaviBar(shortcutbrowser_button_layout);
                    break;
                case 2:
                    hideNaviBar(shortcutbrowser_button_layout);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lifts StrictMode thread checks for every kind of work on this thread, so disk or network
        // access on the main thread is not flagged. It runs before super.onCreate so the policy is
        // already in place for the base activity setup.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informationbrowser);
        info_progress_layout = (LinearLayout) findViewById(R.id.info_progress_layout);
        // The overlay stays visible until onPageFinished hides it.
        info_progress_layout.setVisibility(View.VISIBLE);
        setLoadingFrame(true);
        if (getIntent().getExtras() != null) {
            // title is still null on a fresh instance, so the extras are read; a missing "url"
            // extra leaves urlPath null.
            if (title == null || title.equals("")) {
                urlPath = getIntent().getExtras().getString("url");
                title = getIntent().getExtras().getString("title");
            }
        }
        setTitle(this);
        Message msg = new Message();
        msg.what = 0;
        // The one-second delay puts the WebBrowser setup after the first layout pass; onDestroy
        // removes this message if the activity closes sooner.
        mHandler.sendMessageDelayed(msg, 1000);
    }

    public void initViews() {
        webView = (WebBrowser) findViewById(R.id.webview);
        // The activity receives showNaviBar and hideNaviBar calls from the WebBrowser's touch
        // handling.
        webView.setOnTouchListeners(InformationBrowser.this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }
        });

        // The bottom bar that showNaviBar and hideNaviBar toggle.
        shortcutbrowser_button_layout = (LinearLayout) findViewById(R.id.shortcutbrowser_button_layout);
        WebSettings webSet = webView.getSettings();
        mShortcutbrowser_back = (LinearLayout) findViewById(R.id.shortcutbrowser_back);
        mShortcutbrowser_back.setOnClickListener(this);
        shortcutbrowser_refresh = (LinearLayout) findViewById(R.id.shortcutbrowser_refresh);
        shortcutbrowser_refresh.setOnClickListener(this);
        shortcutbrowser_exit = (LinearLayout) findViewById(R.id.shortcutbrowser_exit);
        shortcutbrowser_exit.setOnClickListener(this);
        shortcutbrowser_progress = (LinearLayout) findViewById(R.id.shortcutbrowser_progress);
        shortcutbrowser_progress.setOnClickListener(this);

        webSet.setUseWideViewPort(true);
        webSet.setLoadWithOverviewMode(true);
        webSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSet.setJavaScriptEnabled(true);
        // 设置编码格式
        webSet.setDefaultTextEncodingName("gb2312");
        webSet.setSaveFormData(true);

        // Cached copies are used even when stale, and the network is used only when nothing is
        // cached.
        webSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSet.setAppCacheEnabled(true);
        webSet.setDomStorageEnabled(true);

        webSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSet.setAppCacheMaxSize(8*1024*1024);
        webSet.setAppCacheEnabled(true);
        webSet.setAllowFileAccess(false);
        webSet.setDomStorageEnabled(true);
        webSet.setDatabaseEnabled(true);

        webSet.setDatabasePath(getApplicationContext().getDir("database", MODE_PRIVATE).getPath());
        webSet.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSet.setAppCachePath(getDir("netCache", MODE_PRIVATE).getAbsolutePath());
        webSet.setAppCachePath(getApplicationContext().getDir("cache", MODE_PRIVATE).getPath());

        // This replaces the alert client set a few lines up, so only m_chromeClient stays
        // attached.
        webView.setWebChromeClient(m_chromeClient);

        webView.loadUrl(urlPath);

    }

    /**
     * When the app cache is full, grants twice the space the page asked for; for example, a
     * request for 4 MB raises the quota to 8 MB.
     */
    private WebChromeClient m_chromeClient = new WebChromeClient() {

        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
    };

    /**
     * Looks the image view up again on every call. The view's background must be an
     * AnimationDrawable, otherwise the cast throws. Calling stop before start restarts the
     * animation from its first frame, even when it is already running.
     */
    public void setLoadingFrame(boolean show) {
        animiImage = (ImageView) findViewById(R.id.info_animation);
        AnimationDrawable animation = (AnimationDrawable) animiImage.getBackground();
        if (show) {
            animiImage.setVisibility(View.VISIBLE);
            animation.stop();
            animation.start();
        } else {
            animiImage.setVisibility(View.GONE);
            animation.stop();
        }
    }

    /**
     * Builds the map lists that TitleUtil reads: one group map with the title bar layout and its
     * parent, then one map per bar view. The left button gets text, a transparent background and
     * this activity as its click listener, so taps reach onClick. The centre text shows the info
     * detail string, and the root and right buttons carry only their ids.
     */
    public void setTitle(Activity ctx) {

        Map<String, Object> childGroupInfo = new HashMap<String, Object>();
        childGroupInfo.put("layoutId", R.layout.common_titlebar);
        childGroupInfo.put("parent_id", R.id.common_titlebar_layout);

        List<Map<String, Object>> childItemInfo = new ArrayList<Map<String, Object>>();
        Map<String, Object> childItemInfoItem = new HashMap<String, Object>();
        childItemInfoItem.put("view_id", R.id.common_titlebarleft_btn);
        childItemInfoItem.put("view_text", getString(R.string.app_title_lefttxt2));
        childItemInfoItem.put("view_bg", R.color.transparent);
        childItemInfoItem.put("view_listener", this);
        childItemInfo.add(childItemInfoItem);
        childItemInfoItem = new HashMap<String, Object>();
        childItemInfoItem.put("view_id", R.id.common_titlebarcenter_txtv);
        childItemInfoItem.put("view_text", getString(R.string.infodetail));
        childItemInfo.add(childItemInfoItem);

        childItemInfoItem = new HashMap<String, Object>();
        childItemInfoItem.put("view_id", R.id.common_titlebarroot_btn);
        childItemInfo.add(childItemInfoItem);

        childItemInfoItem = new HashMap<String, Object>();
        childItemInfoItem.put("view_id", R.id.common_titlebarright_btn);
        childItemInfo.add(childItemInfoItem);

        TitleUtil.getTitleUtil().setTitle(ctx, childGroupInfo, childItemInfo, false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shortcutbrowser_back:
                // The back and forward steps change pageNum only when the WebView history really
                // moves.
                if (webView.canGoBack()) {
                    webView.goBack();
                    pageNum -= 1;
                }
                break;
            case R.id.shortcutbrowser_refresh:
                // Same path as the first load: all views and settings are rebuilt and urlPath is
                // loaded again.
                mHandler.sendEmptyMessage(0);
                break;
            case R.id.shortcutbrowser_progress:
                if (webView.canGoForward()) {
                    webView.goForward();
                    pageNum += 1;
                }
                break;
            case R.id.shortcutbrowser_exit:
                finish();
                break;
            // All three left-side title bar ids close the screen.
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_layout:
                finish();
                break;
        }
    }


    /**
     * Only one hide task is pending at a time: each show cancels the old timer and starts a new
     * three-second countdown. The task runs on the timer's own thread, so it only posts message 2
     * to the handler.
     */
    private void beginTimer(){
        canceTimer();
        mTimer = new Timer();

        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(2);
            }
        }, 3000);
    }

    /**
     * Safe to call repeatedly; a cancelled Timer cannot be reused, so the field is cleared and
     * beginTimer makes a new one.
     */
    public void canceTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void showNaviBar() {
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public void hideNaviBar() {
        mHandler.sendEmptyMessage(2);
    }


    /**
     * Either way the three-second auto-hide countdown restarts, so continued touches keep the bar
     * up.
     */
    private void showNaviBar(View view) {
        naviBar_show = true;
        if(view.getVisibility() == View.VISIBLE){
            beginTimer();
        }else{
            shortcutbrowser_button_layout.setVisibility(View.VISIBLE);
            beginTimer();
        }

    }

    /**
     * Only a visible bar is animated; the bar is set to GONE in onAnimationEnd, not here.
     */
    private void hideNaviBar(View view) {
        naviBar_show = false;
        if(view.getVisibility() == View.VISIBLE){
            Animation animation;
            animation =
                    AnimationUtils.loadAnimation(this,
                            R.anim.shortcut_navibar_hide);
            animation.setAnimationListener(this);
            view.startAnimation(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A show request that arrives during the fade sets naviBar_show back to true, so the bar
        // is left in place instead of being removed.
        if(!naviBar_show){
            shortcutbrowser_button_layout.setVisibility(View.GONE);
            canceTimer();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onDestroy() {
        // Stops the pending hide task and drops any queued message 0, so initViews cannot run
        // after the activity is gone. webView is still null if the activity closes within the
        // first second.
        canceTimer();
        mHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.destroy();
        }
        naviBar_show = false;
        super.onDestroy();
    }

}
