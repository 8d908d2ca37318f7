/*
 * Shows a cloud-hosted model file in a Crosswalk XWalkView after signing the user in with a login
 * token. onCreate builds the view URL from the intent extras. init then lays out the screen,
 * starts the loading animation and asks UserService for a token. The token comes back through
 * onCallback and is relayed to mHandler, which either shows the retry layout or loads a
 * token-login page that redirects to the view URL. The refresh button repeats that last step, and
 * the back button and onDestroy tear the XWalkView down.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.TitleUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

@SuppressLint("JavascriptInterface")
public class ModelBrowser extends Activity implements View.OnClickListener,
		ThreadCallback {

	private XWalkView mXWalkView;
	private ProgressBar mProgressBar;
	private ImageView mAnimation;
	private UserService mUserService;
	private String mUrl;
	private String mLoginToken;
	private LinearLayout mProgress_layout;
	private LinearLayout mEmpty_layout;
	private boolean mNetError;

	private void setTitle(String fileName) {
		TitleUtil.getTitleUtil().setCommonTitle(this,
				getString(R.string.app_title_lefttxt2), this, fileName, null,
				null, true);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// This must run before init, because a window feature can only be requested before
		// setContentView, which init calls.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		String fileId = getIntent().getStringExtra("fileId");
		String fileName = getIntent().getStringExtra("fileName");
		// The revision falls back to 1 when the extra is absent, so the URL then ends with
		// rev=1&minisite=1.
		int revisionNumber = getIntent().getIntExtra("revisionNumber", 1);
		mUrl = "https://cloud.vendor.example/document/id/file/" + fileId
				+ "?view&rev=" + revisionNumber + "&minisite=1";
		init();
		// Names longer than six characters are cut, e.g. "Building-A" becomes "Buildi..."; a null
		// name skips the cut and is passed to the title as is.
		if (null != fileName
				&& fileName.length() > 6) {
			fileName = fileName.substring(0, 6)+"...";
		}
		setTitle(fileName);
	}

	public void init() {
		setContentView(R.layout.modelbrowser);
		mProgressBar = (ProgressBar) findViewById(R.id.modelbrowser_progressbar);
		mXWalkView = (XWalkView) findViewById(R.id.modelbrowser_webview);
		mXWalkView.setUIClient(new XWalkUIClient(mXWalkView));
		mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView));
		mProgress_layout = (LinearLayout) findViewById(R.id.modelbrowser_progress_layout);
		mAnimation = (ImageView) findViewById(R.id.modelbrowser_animation);
		mEmpty_layout = (LinearLayout) findViewById(R.id.modelbrowser_empty_layout);
		mEmpty_layout.setVisibility(View.GONE);
		Button blueprint_refresh_btn = (Button) findViewById(R.id.modelbrowser_refresh_btn);
		blueprint_refresh_btn.setOnClickListener(this);
		mUserService = new UserService(this);
		startOrStopAnim();
		mUserService.getLoginToken(this);
	}

	/**
	 * AnimationDrawable.start has no effect while the animation is already running, so it is
	 * stopped first to restart from the first frame whenever the progress layout is visible.
	 */
	private void startOrStopAnim() {
		AnimationDrawable animi = (AnimationDrawable) mAnimation
				.getBackground();
		if (mProgress_layout.getVisibility() == View.VISIBLE) {
			animi.stop();
			animi.start();
		} else {
			animi.stop();
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage can touch views
	 * even when the token arrives from elsewhere.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case Constants.GETLOGINTOKEN:
				// The service reports failure by passing the net_error string itself as the
				// result, so an equal string means no token was obtained.
				if (getString(R.string.net_error).equals(msg.obj)) {
					mEmpty_layout.setVisibility(View.VISIBLE);
					mProgress_layout.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					startOrStopAnim();
				} else {
					mLoginToken = msg.obj.toString();
					// Log in with the token, then redirect to the model view page
					try {
						// mUrl is URL-encoded so that its own ?view&rev=…&minisite=1 parameters
						// stay inside target_url instead of being read as extra parameters of the
						// login page.
						mXWalkView.load(
								"https://account.vendor.example/tokenLogin?token="
										+ mLoginToken + "&target_url="
										+ URLEncoder.encode(mUrl, "UTF-8"),
								null);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The view is destroyed and nulled before finish, so onDestroy later finds it null and
		// does not destroy it twice.
		case R.id.common_titlebarleft_btn:
			if (mXWalkView != null) {
				mXWalkView.onDestroy();
				mXWalkView.destroyDrawingCache();
				Runtime.getRuntime().gc();
				mXWalkView = null;
			}
			finish();
			break;
		case R.id.modelbrowser_refresh_btn:
			// Refresh puts the screen back into its loading state; an existing token is reused,
			// and a new one is requested only if none was ever received.
			mNetError = false;
			mProgress_layout.setVisibility(View.VISIBLE);
			mEmpty_layout.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			startOrStopAnim();
			if (mLoginToken == null) {
				mUserService.getLoginToken(this);
			} else {
				try {
					mXWalkView.load(
							"https://account.vendor.example/tokenLogin?token="
									+ mLoginToken + "&target_url="
									+ URLEncoder.encode(mUrl, "UTF-8"), null);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void onCallback(Object object, boolean run, int callbackType) {
		// After onDestroy nulls mHandler and mXWalkView, late callbacks are dropped here instead
		// of reaching released views.
		if (mHandler != null && mXWalkView != null) {
			switch (callbackType) {
			case Constants.GETLOGINTOKEN:
				Message message = new Message();
				message.obj = object;
				message.what = callbackType;
				mHandler.sendMessage(message);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and closes the screen directly; every other key returns false and is
		// left unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;

	}

	class LocalImage {
		public String getImageUrl() {
			return FileCache.getCacheDir("image") + "1.jpg";
		}
	}

	/**
	 * Clears the cookies held by the Android CookieManager, and the XWalkView cache and form data
	 * while the view still exists.
	 */
	private void clearCookie() {
		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(this);
		cookieSyncManager.startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		if (mXWalkView != null) {
			mXWalkView.clearCache(true);
			mXWalkView.clearFormData();
		}
	}

	@Override
	public void onDestroy() {
		// clearCookie must run before mXWalkView is nulled, since it clears the view's cache
		// through that field.
		clearCookie();
		if (mXWalkView != null) {
			mXWalkView.onDestroy();
			mXWalkView.destroyDrawingCache();
			Runtime.getRuntime().gc();
			mXWalkView = null;
		}
		mProgressBar = null;
		mAnimation = null;
		mHandler = null;
		mUserService = null;
		mUrl = null;
		mLoginToken = null;
		mProgress_layout = null;
		mEmpty_layout = null;
		mNetError = false;
		super.onDestroy();
	}

}
