/*
 * Shows a web page passed in by intent inside an embedded WebBrowser, with a loading animation and
 * a floating bar of back, forward, refresh and exit buttons. onCreate reads the url and title
 * extras, draws the title bar and posts message 0 to mHandler one second later; that message
 * builds and configures the web view and starts the load. Page-finished callbacks hide the loading
 * frame. Touch callbacks from the web view post messages 1 and 2, which show the button bar or
 * hide it through an animation, and a timer posts message 2 three seconds after the latest show.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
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

import com.gardevik.cp.util.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class InformationBrowser extends Activity implements View.OnClickListener, Animation.AnimationListener, WebBrowser.OnTouchListeners{

	/**
	 * Set only when message 0 runs initViews, so it is null for about the first second after
	 * onCreate.
	 */
	private WebBrowser webView = null;
	/**
	 * Taken from the "url" extra in onCreate and loaded by initViews; every run of message 0,
	 * refresh included, loads this same address.
	 */
	private String urlPath = null;
	private String title = null;
	/**
	 * Counts navigation steps: up on each followed link and each forward, down on each back.
	 */
	private int pageNum = 0;
	
	//后退，继续，刷新，退出等按钮
	private LinearLayout shortcutbrowser_button_layout;//操作按钮

	/**
	 * Made visible in onCreate and hidden again by onPageFinished.
	 */
	private LinearLayout info_progress_layout;//加载
	
	private LinearLayout mShortcutbrowser_back;//后退
	private LinearLayout mShortcutbrowser_progress;//继续
	
	private LinearLayout shortcutbrowser_refresh;//刷新
	private LinearLayout shortcutbrowser_exit;//退出
	
	//动画图片
	private ImageView animiImage; 
	
	/**
	 * Runs on the main thread, so timer and touch callbacks post to it rather than touching views
	 * directly: 0 sets up the web view, 1 shows the button bar, 2 hides it.
	 */
	private Handler mHandler = new Handler(){

		public void dispatchMessage(android.os.Message msg) {
		switch (msg.what) {
		case 0:
			initViews();
			webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the link in this same view and returning true keeps navigation
					// inside the activity instead of handing the URL to another app.
					view.loadUrl(url);
					pageNum++;
					return true;
				}
				
			    @Override
			    public void onPageFinished(WebView view, String url) {
			    	   // Runs after every page load, followed links included, so the loading frame
			    	   // shown in onCreate is cleared once the first page is done.
			    	   info_progress_layout.setVisibility(View.GONE);
					   setLoadingFrame(false);
			    }


			});
			//设置自动下载
			webView.setDownloadListener(new DownloadListener() {
				
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype, long contentLength) {

					// Starts as a plain view intent; typing it as text/html makes the query below
					// list the installed browsers.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					PackageManager pm = getPackageManager();					
					Uri uri = Uri.parse(url);

					browserIntent.setDataAndType(uri, "text/html");
					List<ResolveInfo> list=pm.queryIntentActivities(browserIntent, 0);
					// When an activity whose class name contains BrowserActivity is found, the
					// intent is rebuilt to target that activity explicitly with the download URL;
					// if several match, the last one wins, and if none match the typed intent is
					// started as it is.
					for (ResolveInfo resolveinfo : list) {	
						if(resolveinfo.activityInfo.name.contains("BrowserActivity")){
							browserIntent = pm.getLaunchIntentForPackage(resolveinfo.activityInfo.packageName);
							ComponentName comp = new ComponentName(resolveinfo.activityInfo.packageName,
									                           resolveinfo.activityInfo.name);   
                            browserIntent.setAction(Intent.ACTION_VIEW);
                            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            browserIntent.setComponent(comp);   
                            browserIntent.setData(uri);
						}
					}
					
					startActivity(browserIntent);
				}
			});			
			break;
		case 1:
			showNaviBar(shortcutbrowser_button_layout);
			break;
		case 2:
			hideNaviBar(shortcutbrowser_button_layout);
			break;
		default:
			break;
		}
		}
	};
      /**
       * When the application cache is full, grants twice the space asked for, e.g. a request of 2
       * MB sets the quota to 4 MB. This is the client the web view ends up with, since initViews
       * installs it last.
       */
      private WebChromeClient m_chromeClient = new WebChromeClient() {
        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) { 
            quotaUpdater.updateQuota(spaceNeeded * 2); 
        } 
    };
  
		@Override
		protected void onCreate(Bundle savedInstanceState) {
				// Lifts every StrictMode thread check, so disk or network work on the main thread
				// is neither reported nor penalised.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			
				super.onCreate(savedInstanceState);
				setContentView(R.layout.informationbrowser);
                info_progress_layout = (LinearLayout)findViewById(R.id.info_progress_layout);
				info_progress_layout.setVisibility(View.VISIBLE);
				setLoadingFrame(true);
				
				if (getIntent().getExtras() != null) {
					// title is still null on first creation, so the extras are read whenever the
					// intent carries any.
					if (title==null||title.equals("")) {
				    	 urlPath=getIntent().getExtras().getString("url");
				    	 title=getIntent().getExtras().getString("title");
					}
				}	
				
				setTitle(this);
				
				//延时加载界面
				Message msg = new Message();
				msg.what = 0;
				// Web view setup is deferred by 1000 ms through message 0 instead of running here.
				mHandler.sendMessageDelayed(msg, 1000);//延迟显示
			
		}
	    
        @SuppressLint("NewApi")
		public void initViews(){
        	webView = (WebBrowser) findViewById(R.id.webview);     
        	// Registers this activity for the showNaviBar and hideNaviBar callbacks.
        	webView.setOnTouchListeners(this);//设置滑屏或点击监听
    	    webView.setWebChromeClient(new WebChromeClient() {
    	    	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {					
    	    		return super.onJsAlert(view, url, message, result);
    	    	};
    	    });     	    
    	    shortcutbrowser_button_layout = (LinearLayout)findViewById(R.id.shortcutbrowser_button_layout);
    	    WebSettings webseting = webView.getSettings();        	    
    	    
    	    mShortcutbrowser_back = (LinearLayout)findViewById(R.id.shortcutbrowser_back);
    	    mShortcutbrowser_back.setOnClickListener(this);
    	    
    	    shortcutbrowser_refresh= (LinearLayout)findViewById(R.id.shortcutbrowser_refresh);
    	    shortcutbrowser_refresh.setOnClickListener(this);
    	    shortcutbrowser_exit = (LinearLayout)findViewById(R.id.shortcutbrowser_exit);
    	    shortcutbrowser_exit.setOnClickListener(this);
    	    mShortcutbrowser_progress=(LinearLayout)findViewById(R.id.shortcutbrowser_progress);
    	    mShortcutbrowser_progress.setOnClickListener(this);
    	    
    	    // Wide viewport together with overview mode scales the page to fit the screen width.
    	    webseting.setUseWideViewPort(true);
    	    webseting.setLoadWithOverviewMode(true);
    	    
    	    webseting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    	    webseting.setJavaScriptEnabled(true);  
    	    webseting.setDefaultTextEncodingName("gb2312"); 
    	    webseting.setSaveFormData(true); 
    	    // Cached copies are used whenever present, even if expired; the network is used only
    	    // when nothing is cached.
    	    webseting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	    
    	    webseting.setAppCacheEnabled(true);//是否使用缓存  
    	    webseting.setDomStorageEnabled(true);//DOM Storage 
    	    webseting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	    // 8 × 1024 × 1024 = 8,388,608 bytes.
    	    webseting.setAppCacheMaxSize(1024*1024*8);// 设置缓冲大小，8M  
            webseting.setAppCacheEnabled(true);//是否使用缓存  
            webseting.setAllowFileAccess(true); // 设置启用或禁用文件访问,默认启用  
            webseting.setDomStorageEnabled(true);//DOM Storage 
    	    
            webseting.setDatabaseEnabled(true); 
    	    // getDir creates the private directory if needed, so the database path exists before
    	    // it is handed to the settings.
    	    String  dir =  this.getApplicationContext().getDir("database",  
    	            MODE_PRIVATE).getPath(); 
    	    webseting.setDatabasePath(dir);
            webseting.setRenderPriority(WebSettings.RenderPriority.HIGH);
    	    
            // 设置 Application Caches 缓存目录  
             String appCachePath = this.getDir("netCache", MODE_PRIVATE).getAbsolutePath();
            webseting.setAppCachePath(appCachePath);  
             String  appCacheDir = this.getApplicationContext().getDir("cache",  
                     MODE_PRIVATE).getPath();
    	    webseting.setAppCachePath(appCacheDir);
            
         	webView.setWebChromeClient(m_chromeClient); 
        	webView.loadUrl(urlPath);
        }
        /**
    	 * 加载动画
    	 * @param isShow
    	 */
    	public void setLoadingFrame(boolean isShow){
          // Looked up on every call; the view's background must be an AnimationDrawable or the
          // cast fails.
          animiImage = (ImageView) findViewById(R.id.info_animation);
          AnimationDrawable animi =(AnimationDrawable) animiImage.getBackground();
          if (isShow) {
    	  animiImage.setVisibility(View.VISIBLE);
          // Stopping before starting restarts the frames from the beginning, since start has no
          // effect on an animation that is already running.
          animi.stop();
          animi.start();
          }else {
       	  animiImage.setVisibility(View.GONE);
        
          animi.stop();
          }
    	}
        
        public void setTitle(Activity context){
    		//组装titlebar显示内容
    		Map<String, Object> titleDatas = new HashMap<String, Object>();
    		// Describes the title bar as maps for TitleUtil: the layout and parent id, then one
    		// map per view with its id and, where set, text, background and click listener.
    		titleDatas.put("layoutId", R.layout.common_titlebar);
    		titleDatas.put("parent_id", R.id.common_titlebar_layout);
    		
    		List<Map<String, Object>> viewDatas = new ArrayList<Map<String,Object>>();
    		//组装左边按钮显示内容
    		Map<String, Object> leftMap = new HashMap<String, Object>();
    		leftMap.put("view_id", R.id.common_titlebarleft_btn);
    		leftMap.put("view_text", getString(R.string.app_title_lefttxt2));
    		leftMap.put("view_bg", R.color.transparent);
    		// Clicks on the left button arrive at this activity's onClick; the centre shows a
    		// fixed string resource, and the two right-hand entries carry only their ids.
    		leftMap.put("view_listener", this);
    		viewDatas.add(leftMap);
    		//组装中部显示内容
    		Map<String, Object> centerMap = new HashMap<String, Object>();
    		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
    		centerMap.put("view_text", getString(R.string.infodetail));
    		viewDatas.add(centerMap);
    		//右部按钮
    		Map<String, Object> rightRoot = new HashMap<String, Object>();
    		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
    		viewDatas.add(rightRoot);
    		//右边按钮
    		Map<String, Object> rightMap = new HashMap<String, Object>();
    		rightMap.put("view_id", R.id.common_titlebarright_btn);
    		viewDatas.add(rightMap);
    		
    		//显示titlebar
    		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
    	}

		@Override
		public void onClick(View v) {
		// The title bar's left button and the exit button both just close the activity.
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn://返回
			this.finish();
			break;
		case R.id.shortcutbrowser_exit://主界面
			this.finish();
			break;
		case R.id.shortcutbrowser_back://后退
		    // Back and forward act only when the history allows it, and pageNum moves with them.
		    if (webView.canGoBack()) {
			   webView.goBack();
			   pageNum--;
		    }
			break;
		case R.id.shortcutbrowser_progress://前进
			if(webView.canGoForward()){
				webView.goForward();
				pageNum++;
			}
			break;
		case R.id.shortcutbrowser_refresh://刷新
			// Refresh runs the whole of message 0 again: listeners and settings are reapplied and
			// urlPath, not the page now shown, is loaded.
			mHandler.sendEmptyMessage(0);
			break;
		default:
			break;
		}
	  }  
		
		private Timer mTimer;
	
	private boolean naviBar_show ;
	/**
	 * Each call cancels any pending timer first, so the bar hides 3000 ms after the latest show
	 * rather than the first. The TimerTask runs on a timer thread, hence the hide goes through
	 * mHandler.
	 */
	private void beginTimer() {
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
	 * Does nothing when no timer is pending; clearing the field lets beginTimer start a fresh one.
	 */
	public void canceTimer() {
		if (mTimer != null) {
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
     * Marks the bar shown, makes it visible if it was not, and in both cases restarts the 3 s hide
     * timer.
     */
    private void showNaviBar(View view){
		naviBar_show = true;
		if (view.getVisibility() == View.VISIBLE) {
			beginTimer();
		} else {
			shortcutbrowser_button_layout.setVisibility(View.VISIBLE);
			beginTimer();
		}
	}
    private void hideNaviBar(View view) {
		naviBar_show = false;
		// Only a visible bar is animated out; onAnimationEnd sets it to GONE once the animation
		// finishes.
		if (view.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.shortcut_navibar_hide);
			animation.setAnimationListener(this);
			view.startAnimation(animation);
		}
	}
	@Override
	public void onDestroy() {
		// Cancelling the timer stops a pending hide message from arriving after the activity is
		// gone.
		canceTimer();
		naviBar_show = false;
		super.onDestroy();
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// A show that arrives while the hide animation is running sets naviBar_show back to true,
		// so the bar is then kept visible.
		if (naviBar_show==false) {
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
}
