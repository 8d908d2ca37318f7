/*
 * Shows the password-recovery web page in a WebView with JavaScript enabled, keeping every link it
 * follows inside the same view. The back key steps through the WebView's history before falling
 * back to default handling, and the title-bar left button closes the screen.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardevik.cp.R;
import com.gardevik.cp.util.TitleUtil;

/**
 * 找回密码Activity
 */
public class FindpswNewActivity extends Activity implements OnClickListener {
	private WebView find_pwd_webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_findpsw_new);
		setTitle();

		find_pwd_webview = (WebView) findViewById(R.id.find_pw_webView);
		WebSettings webSettings = find_pwd_webview.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		find_pwd_webview.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps navigation in this WebView rather than
			// passing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		find_pwd_webview.loadUrl("https://account.vendor.example/forgetInit");
	}

	private void setTitle() {
		TitleUtil tu = TitleUtil.getTitleUtil();
		tu.setCommonTitle(this, getString(R.string.app_title_lefttxt2), this,
				getString(R.string.findpsw_title), null, null, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back walks the page history first; only with no history left does the activity get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && find_pwd_webview.canGoBack()) {
			find_pwd_webview.goBack();
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			finish();
			break;
		}
	}
}
