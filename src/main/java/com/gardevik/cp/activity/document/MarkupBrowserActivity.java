/*
 * Opens a document address in an X5WebView behind a token login. onCreate installs a custom title
 * bar, init reads the "mUrl" extra and configures the views, and getToken asks UserService for a
 * login token with callback as the listener. The callback forwards the result to mHandler as a
 * GETLOGINTOKEN message; the handler either shows the empty layout with a refresh button on a
 * network error, or loads a login address that carries the token and the encoded target. Refresh
 * repeats the token request, and onDestroy clears cookies and cache before destroying the view.
 */
package com.gardevik.cp.activity.document;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.x5webview.X5WebView;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.utils.TbsLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MarkupBrowserActivity  extends XieZhuBaseActivity implements  View.OnClickListener{
	private ProgressBar mProgressBar;
	private X5WebView mWebView;
	private String mUrl;
	private LinearLayout mProgress_layout, mEmpty_layout;
	private ImageView mAnimation;
	private boolean mNetError;
    /**
     * Holds the last token received; it is set only from a result that is not the network-error
     * string.
     */
    private String mLoginToken;
    private UserService mUserService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.modelbrowser);
        mUserService = new UserService(this);
		setTitle();
		// init runs before getToken so that mUrl and the views exist when the token arrives; with
		// an empty URL, init stops early, mWebView stays null and handleMessage ignores the
		// result.
		init();
		getToken();
		// 友盟统计
		setUmengStatistical("MarkupViewPoint");
	}
	private void setTitle() {
		TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this, getIntent().getStringExtra("fileName"), null, null, true);
	}
	private void getToken() {
        mUserService.getLoginToken(callback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_layout:
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_imgv:
			// Because mWebView is destroyed and nulled here, onDestroy later skips its own destroy
			// block, and clearCookie skips the cache clearing.
			if (mWebView != null) {
				mWebView.destroy();
				mWebView.destroyDrawingCache();
				Runtime.getRuntime().gc();
				mWebView = null;
			}
			finish();
			break;
		case R.id.modelbrowser_refresh_btn: // 重新加载
			// Hides the error layout and fetches a fresh token, which reloads the page through
			// mHandler.
			mEmpty_layout.setVisibility(View.GONE);
			getToken();
			break;
		default:
			break;
		}
	}
	
	private void setWebview(){
		WebSettings webSetting = mWebView.getSettings();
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
		webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
		// MODE_PRIVATE keeps the cache, database and geolocation stores in directories only this
		// app can read.
		webSetting.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
		webSetting.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
		webSetting.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE)
				.getPath());
		webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
		long time = System.currentTimeMillis();

		TbsLog.d("time-cost", "cost time: "
				+ (System.currentTimeMillis() - time));

		// createInstance is called first so that getInstance has an instance to sync.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
	}

	ThreadCallback callback = new ThreadCallback() {
        @Override
        public void onCallback(Object responseValue, boolean success, int threadTag) {
            // Only GETLOGINTOKEN results are forwarded; the message carries them to the thread
            // that created mHandler, which is the main thread that builds the activity.
            if (mHandler != null) {
                switch (threadTag) {
                    case Constants.GETLOGINTOKEN: // 获取登录token
                        Message message = new Message();
                        message.obj = responseValue;
                        message.what = Constants.GETLOGINTOKEN;
                        mHandler.sendMessage(message);
                        break;
                    default:
                        break;
                }
            }
        }
    };
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			return true;
		}
		return false;
	}

	private void startOrStopAnim() {
		// The view's background must be an AnimationDrawable, or this cast fails.
		AnimationDrawable background = (AnimationDrawable) mAnimation
				.getBackground();
		// AnimationDrawable.start does nothing while the animation is running, so stop followed by
		// start restarts it from the first frame whenever the progress layout is visible.
		if (mProgress_layout.getVisibility() == View.VISIBLE) {
			background.stop();
			background.start();
		} else {
			background.stop();
		}
	}

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null web view means init stopped early or the user has left through the title bar,
            // so the result is dropped.
            if (mWebView == null) {
                return;
            }
            switch (msg.what) {
                case Constants.GETLOGINTOKEN: // 获取登录token
                    // The result is compared with the net_error string, and any other value is
                    // treated as the token.
                    if (getString(R.string.net_error).equals(msg.obj)){
                        mEmpty_layout.setVisibility(View.VISIBLE);
                        mProgress_layout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        startOrStopAnim();
                    }else {
                        mLoginToken = msg.obj.toString();
                        try {
                            String loginUrl = "https://account.vendor.example/tokenLogin?token=" + mLoginToken + "&target_url="
                                    + URLEncoder.encode(mUrl, "UTF-8");
                            LogMgr.e("-----------https://account.vendor.example/tokenLogin?target_url="
                                    + URLEncoder.encode(mUrl, "UTF-8"));
                            mWebView.loadUrl(loginUrl, null);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
        }
    };

	/**
	 * 清除WebView缓存
	 */
	private void clearCookie() {
		// 清除cookie即可彻底清除缓存
		CookieSyncManager.createInstance(this).startSync();
		// removeAllCookie empties the shared cookie store for every site, not only this page.
		CookieManager.getInstance().removeAllCookie();

		if (mWebView != null) {
			// Passing true also deletes the cache files on disk.
			mWebView.clearCache(true);
			mWebView.clearFormData();
		}
	}

	@Override
	public void onDestroy() {
		// clearCookie runs before the destroy block because it still needs mWebView to clear the
		// cache.
		clearCookie();
		if (mWebView != null) {
			mWebView.destroy();
			mWebView.destroyDrawingCache();
			Runtime.getRuntime().gc();
			mWebView = null;
		}
		mProgressBar = null;
		mAnimation = null;
		mUrl = null;
		mProgress_layout = null;
		mEmpty_layout = null;
		mNetError=false;
		super.onDestroy();
	}

	public void init() {
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("mUrl");
		// Returning here also leaves the progress and empty layouts unset and the refresh button
		// without a listener.
		if (TextUtils.isEmpty(mUrl)) {
			return;
		}

		mProgressBar = (ProgressBar) findViewById(R.id.modelbrowser_progressbar);
		mWebView = (X5WebView) findViewById(R.id.modelbrowser_webview);
		mProgress_layout = (LinearLayout) findViewById(R.id.modelbrowser_progress_layout);
		mAnimation = (ImageView) findViewById(R.id.modelbrowser_animation);
		mEmpty_layout = (LinearLayout) findViewById(R.id.modelbrowser_empty_layout);
		// The error layout starts hidden and is shown only after a failed token request.
		mEmpty_layout.setVisibility(View.GONE);
		setWebview();
		
		Button refresh = (Button) findViewById(R.id.modelbrowser_refresh_btn);
		refresh.setOnClickListener(this);
		// Starts the loading animation if the progress layout is visible in the inflated layout;
		// otherwise it only stops it.
		startOrStopAnim();
	}
}
