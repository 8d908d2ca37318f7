/*
 * A WebView subclass that rewrites each URL through UrlConfig.redirect before loading and turns
 * touches into quick-bar signals. onTouchEvent records the down point, reports one hide per drag
 * once movement passes the system touch slop, and reports a show on release only when no drag
 * happened; every event is still passed to WebView so scrolling and links keep working.
 */
package com.gardevik.cp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.gardevik.cp.UrlConfig;

import java.util.Map;

/**
 * 资讯浏览页（InformationBrowser）的 WebView：轻点页面时通知显示底部快捷栏，拖动页面时通知隐藏；
 * 加载的地址都经过 {@link UrlConfig#redirect(String)}。
 */
public class WebBrowser extends WebView {

	/**
	 * 页面触摸的回调：显示、隐藏快捷栏
	 */
	public interface OnTouchListeners {
		void showNaviBar();

		void hideNaviBar();
	}

	private OnTouchListeners mListeners;
	/**
	 * Read once per instance from ViewConfiguration so the drag threshold scales with screen
	 * density.
	 */
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * Set on the first move past the slop and reset on each ACTION_DOWN, so one gesture triggers
	 * hideNaviBar at most once and suppresses the show on release.
	 */
	private boolean mMoved;

	public WebBrowser(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public WebBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnTouchListeners(OnTouchListeners listeners) {
		mListeners = listeners;
	}

	@Override
	public void loadUrl(String url) {
		// Both loadUrl overloads redirect, so callers always pass the plain address.
		super.loadUrl(UrlConfig.redirect(url));
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(UrlConfig.redirect(url), additionalHttpHeaders);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mMoved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// 拖动超过系统的最小滑动距离时隐藏快捷栏，一次拖动只通知一次
				if (!mMoved && (Math.abs(event.getX() - mDownX) > mTouchSlop
						|| Math.abs(event.getY() - mDownY) > mTouchSlop)) {
					mMoved = true;
					if (mListeners != null) {
						mListeners.hideNaviBar();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap is a down/up pair with no drag in between; only then is the bar shown.
				if (!mMoved && mListeners != null) {
					mListeners.showNaviBar();
				}
				break;
			default:
				break;
		}
		// The base handling is never skipped, so page scrolling and clicks behave as in a normal
		// WebView.
		return super.onTouchEvent(event);
	}
}
