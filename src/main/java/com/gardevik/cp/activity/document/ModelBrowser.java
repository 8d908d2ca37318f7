/*
 * Displays a file or model preview in an X5 web view and lets the user share a link to that file
 * by WeChat, QQ, email or the clipboard. onCreate reads the intent extras and init() prepares the
 * web view, then asks UserService for a login token. The token comes back through onCallback into
 * mHandler, which loads either the given preview URL or a token-login page that forwards to mUrl.
 * setTitle picks the title bar's right side from the extras: a drop-down menu, a share entry that
 * appears only after a permission request reports public access, or nothing. Sharing runs from
 * ShareListener's dialog, whose radio and check-box listeners set the share options, through
 * sharePlat and shareFile to DocumentService. shareCallback then hands the created link to
 * shareHandler, which sends it out on the chosen channel and resets the options.
 */
package com.gardevik.cp.activity.document;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.bean.FileShareRequestBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.PackageUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.x5webview.X5WebView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.utils.TbsLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ThreadCallback so UserService can return the login token to this activity. The
 * OnClickListener role covers the title bar's left and right areas and the refresh button.
 */
public class ModelBrowser extends XieZhuBaseActivity implements OnClickListener, ThreadCallback {
    private DocumentService mDocumentService;

    /**
     * Found in init() and set to null by the back button in the title bar and by onDestroy. Once
     * it is null, onCallback stops forwarding token results.
     */
    private X5WebView mWebView;

    private UserService mUserService;

    private ProgressBar mProgressBar;
    /**
     * The page opened after token login. It comes from the "url" extra, or is built from fileId
     * when that extra is absent.
     */
    private String mUrl;

    /**
     * Null until the first token arrives. The refresh button uses this to choose between asking
     * for a new token and reloading straight away.
     */
    private String mLoginToken;

    private ImageView mAnimation;

    private LinearLayout mProgress_layout;

    private LinearLayout mEmpty_layout;

    private boolean mNetError;

    private String fileName;

    private String fileId;

    private String modelId;

    /**
     * When present, this address is loaded as given, without the token-login wrapper.
     */
    private String previewURL;

    private String revId;

    /**
     * When both flags are set, isShowRightIcon wins in setTitle.
     */
    private boolean isShowRightIcon;

    private boolean isShowRightShare;

    /**
     * Workspace id passed to the self-viewpoint list and to shares started from the share text in
     * the title. Shares started from the drop-down menu use Constants.getWorkspaceId() instead.
     */
    private String wsId;

    /**
     * Receives the GETLOGINTOKEN messages that onCallback posts. msg.obj holds either the
     * net_error text or the token. onDestroy sets this field to null, after which onCallback drops
     * late results.
     */
    private Handler mHandler = new Handler() {

        @SuppressLint("SetJavaScriptEnabled")
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.GETLOGINTOKEN:
                    // A result equal to the net_error text means the token request failed. The
                    // empty layout with its refresh button is shown and the progress views are
                    // hidden. startOrStopAnim then stops the animation because the progress layout
                    // is now gone.
                    if (getString(R.string.net_error).equals(msg.obj)) {
                        mEmpty_layout.setVisibility(View.VISIBLE);
                        mProgress_layout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        startOrStopAnim();
                    } else {
                        mLoginToken = msg.obj.toString();
                        try {
                            // previewURL takes priority. Otherwise the page goes through token
                            // login, with mUrl URL-encoded so its own query characters travel as
                            // one target_url value; for example "a?b=1" becomes "a%3Fb%3D1".
                            if (previewURL != null) {
                                mWebView.loadUrl(previewURL, null);
                            } else {
                                LogMgr.e("-----------target_url=" + URLEncoder.encode(mUrl, "UTF-8"));
                                mWebView.loadUrl("https://account.builder.example/tokenLogin?token=" + mLoginToken + "&target_url=" + URLEncoder.encode(mUrl, "UTF-8"), null);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.modelbrowser);
        // Must run before init() and setTitle(). The token handler later reads mUrl and
        // previewURL, and the title reads fileName and the right-side flags.
        getIntentData();
        init();
        setTitle();
        initShare();
    }

    /**
     * @Title: getIntentData
     * @Description: (获取模型对应的intent参数)
     */
    private void getIntentData() {
        Intent mIntent = getIntent();
        // Without an intent every extra-backed field stays at its default and mUrl stays null.
        if (mIntent == null) {
            return;
        }
        fileName = mIntent.getStringExtra("fileName");
        fileId = mIntent.getStringExtra("fileId");
        modelId = mIntent.getStringExtra("modelId");
        previewURL = mIntent.getStringExtra("previewURL");
        // revId is the String extra, or the string form of an int extra, and falls back to "1"
        // when the extra is absent or empty.
        revId = mIntent.getStringExtra("revisionNumber");
        if (TextUtils.isEmpty(revId)) {
            revId = mIntent.getIntExtra("revisionNumber", 1) + "";
        }
        isShowRightIcon = mIntent.getBooleanExtra("isShowRightIcon", false);
        isShowRightShare = mIntent.getBooleanExtra("isShowRightShare", false);
        wsId = mIntent.getStringExtra("wsId");

        // The "url" extra wins whenever the key is present, even if its value is null. Otherwise
        // MessageFormat fills the preview pattern's placeholder with fileId.
        if (mIntent.hasExtra("url")) {
            mUrl = mIntent.getStringExtra("url");
        } else {
            String fileId = mIntent.getStringExtra("fileId");
            int revisionNumber = mIntent.getIntExtra("revisionNumber", 1);
            mUrl = MessageFormat.format(Constants.OnlinePreviewUrl.office_online_preview_url, fileId);
        }
    }

    /**
     * @Title: setTitle
     * @Description: (根据isShowRightIcon的值设置title)
     */
    private void setTitle() {
        // The share option needs a network round trip, so its branch leaves the title to
        // customResponse. Both the success and failure paths there end in a title setup.
        if (isShowRightIcon) {
            initTitleWithRightIcon(R.drawable.icon_more, this);
        } else if (isShowRightShare) {
            isSharePremiss();
        } else {
            initTitleCommon();
        }
    }

    /**
     * @Title: initTitleCommon
     * @Description: (不带菜单的title)
     */
    private void initTitleCommon() {
        // Title showing only the file name. It is also the fallback when the permission request
        // fails or does not grant public access.
        initTitleView(null);
        titleText.setText(fileName);
    }

    /**
     * @param menuId
     * @param listener
     * @Title: initTitleWithRightIcon
     * @Description: (设置title的右键图标)
     */
    private void initTitleWithRightIcon(int menuId, OnClickListener listener) {
        // Shows the icon on the right and sends taps there to listener. With this activity as the
        // listener, taps land in onClick's layout_right case.
        initTitleView(null);
        titleText.setText(fileName);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setImageResource(menuId);
        rlTitleRight.setOnClickListener(listener);
    }

    /**
     * Same as the icon variant but shows a text label. It is used for the share entry once public
     * access is confirmed.
     */
    private void initTitleWithRightText(String options, OnClickListener listener) {
        initTitleView(null);
        titleText.setText(fileName);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(options);
        rlTitleRight.setOnClickListener(listener);
    }

    /**
     * Asks for fileId's permission list. customResponse dismisses the wait dialog on both outcomes
     * and chooses the title.
     */
    private void isSharePremiss() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        String url = MessageFormat.format(UrlConfig.DOC_PREMISS_LIST, fileId);
        OkHttpCallBack okHubCallBack = new OkHttpCallBack(this, customResponse);
        okHttpUtils.enqueueAsyGet(url, "msg list", okHubCallBack, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Destroys the web view before finishing. Nulling mWebView makes onDestroy skip a
            // second destroy and makes onCallback ignore a token that arrives late.
            case R.id.layout_left:
                if (mWebView != null) {
                    mWebView.destroy();
                    mWebView.destroyDrawingCache();
                    Runtime.getRuntime().gc();
                    mWebView = null;
                }
                finish();
                break;
            case R.id.layout_right:
                // A tap while the popup is showing closes it, so the right button toggles the
                // menu.
                if (DialogUtil.mPopupWindow != null && DialogUtil.mPopupWindow.isShowing()) {
                    DialogUtil.dismissPopupWindow(this);
                } else {
                    // Files that allow markup get the markup, viewpoint and share entries (a model
                    // file also its 3D viewpoints); other files get only share.
                    if (Util.isCanMarkup(fileName)) {
                        if (Util.isRvtFile(fileName)) {
                            // Labels and listeners are matched by position, so both arrays must
                            // keep the same order and length.
                            DialogUtil.showDropDownWindow(this, v, R.layout.dialog_dropdown_common, new String[]{getString(R.string.markup_look), getString(R.string.viewpoint_self), getString(R.string.tv_file_op_share), getString(R.string.viewpoint_3D)},
                                    new OnClickListener[]{lookListener, viewPointSelfListener, new ShareListener(Constants.getWorkspaceId()), viewPoint3DListener}, 2, 0);
                        } else {
                            DialogUtil.showDropDownWindow(this, v, R.layout.dialog_dropdown_common, new String[]{getString(R.string.markup_look), getString(R.string.viewpoint_self), getString(R.string.tv_file_op_share)},
                                    new OnClickListener[]{lookListener, viewPointSelfListener, new ShareListener(Constants.getWorkspaceId())}, 2, 0);
                        }
                    } else {
                        DialogUtil.showDropDownWindow(this, v, R.layout.dialog_dropdown_common, new String[]{getString(R.string.tv_file_op_share)},
                                new OnClickListener[]{new ShareListener(Constants.getWorkspaceId())}, 2, 0);
                    }
                }
                break;
            // Puts the screen back into its loading state. With no token yet, a new one is
            // requested and mHandler loads the page when it arrives. Otherwise the token-login
            // address is reloaded directly, even when previewURL had been used the first time.
            case R.id.modelbrowser_refresh_btn:
                mNetError = false;
                mProgress_layout.setVisibility(View.VISIBLE);
                mEmpty_layout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                // Called after the progress layout becomes visible, so the animation restarts
                // instead of stopping.
                startOrStopAnim();
                if (mLoginToken == null) {
                    mUserService.getLoginToken(this);
                } else {
                    try {
                        mWebView.loadUrl("https://account.builder.example/tokenLogin?token=" + mLoginToken + "&target_url=" + URLEncoder.encode(mUrl, "UTF-8"), null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Set by ShareListener and dismissed in sharePlat. sharePlat therefore needs the share dialog
     * to have been opened first.
     */
    private Dialog fileShareDialog;

    /**
     * Each menu listener first closes the drop-down, then opens its list screen with the same file
     * identifiers.
     */
    OnClickListener viewPoint3DListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(ModelBrowser.this);
            startActivity(new Intent(ModelBrowser.this, ViewPoint3DListActivity.class).putExtra("fileId", fileId).putExtra("fileName", fileName).putExtra("modelId", modelId).putExtra("revId", revId));
        }
    };

    OnClickListener viewPointSelfListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(ModelBrowser.this);
            // Only the self-viewpoint list also receives the workspace, under the key
            // "workspaceId".
            startActivity(new Intent(ModelBrowser.this, ViewPointSelfListActivity.class).putExtra("fileId", fileId).putExtra("fileName", fileName).putExtra("modelId", modelId).putExtra("revId", revId).putExtra("workspaceId", wsId));
        }
    };

    OnClickListener lookListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(ModelBrowser.this);
            TrackingUtil.setTrackCollect("12", "1205002");
            startActivity(new Intent(ModelBrowser.this, MarkupListActivity.class).putExtra("fileId", fileId).putExtra("fileName", fileName).putExtra("modelId", modelId).putExtra("revId", revId));
        }
    };

    /**
     * Maps the share dialog's validity choice onto validDate, which getFileValid reads when the
     * share request is built.
     */
    RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_oneday:
                    validDate = VALID_ONE_DAY;
                    break;

                case R.id.rb_sevenday:
                    validDate = VALID_SEVEN_DAY;
                    break;

                case R.id.rb_forever:
                    validDate = VALID_FOREVER;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Each check box drives one share flag. Their starting values (no password, download and
     * transfer allowed) are restored after every successful share in shareHandler.
     */
    CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.cb_pwd:
                    if (isChecked) {
                        isShareWithPwd = true;
                    } else {
                        isShareWithPwd = false;
                    }
                    break;

                case R.id.cb_download:
                    if (isChecked) {
                        isShareDownload = true;
                    } else {
                        isShareDownload = false;
                    }
                    break;

                case R.id.cb_trans:
                    if (isChecked) {
                        isShareTransform = true;
                    } else {
                        isShareTransform = false;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Reports the QQ share outcome as a green popup for completion, cancellation or error.
     */
    private IUiListener shareQQIUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            DialogUtil.showPopupGreenwindow(ModelBrowser.this, "分享已完成");
        }

        @Override
        public void onCancel() {
            DialogUtil.showPopupGreenwindow(ModelBrowser.this, "分享已取消");
        }

        @Override
        public void onError(UiError uiError) {
            DialogUtil.showPopupGreenwindow(ModelBrowser.this, "分享出错");
        }
    };

    /**
     * Starts this activity with the given file data. revisionNumber is put as a String, which
     * getIntentData reads first. None of these launchers set previewURL, so the page always opens
     * through token login.
     */
    public static void openInInnerBrower(String fileId, String fileName, String modelId, String revisionNumber, String url, Context context) {
        Intent intent = new Intent();
        intent.putExtra("fileName", fileName);
        intent.putExtra("modelId", modelId);
        intent.putExtra("revisionNumber", revisionNumber);
        intent.putExtra("url", url);
        intent.putExtra("fileId", fileId);
        intent.setClass(context, ModelBrowser.class);
        context.startActivity(intent);
    }

    /**
     * Same extras as the basic launcher plus isShowRightIcon, which selects the drop-down menu in
     * setTitle.
     */
    public static void openInInnerBrower(String fileId, String fileName, String modelId, String revisionNumber, String url, Context context, boolean isShowRightIcon) {
        Intent intent = new Intent();
        intent.putExtra("fileName", fileName);
        intent.putExtra("modelId", modelId);
        intent.putExtra("revisionNumber", revisionNumber);
        intent.putExtra("url", url);
        intent.putExtra("fileId", fileId);
        intent.putExtra("isShowRightIcon", isShowRightIcon);
        intent.setClass(context, ModelBrowser.class);
        context.startActivity(intent);
    }

    /**
     * Adds isShowRightShare and wsId, so setTitle runs the permission check and a granted share
     * uses this workspace.
     */
    public static void openInInnerBrowerWithShare(String fileId, String fileName, String modelId, String revisionNumber, String url, String wsId, Context context, boolean isShowRightShare) {
        Intent intent = new Intent();
        intent.putExtra("fileName", fileName);
        intent.putExtra("modelId", modelId);
        intent.putExtra("revisionNumber", revisionNumber);
        intent.putExtra("url", url);
        intent.putExtra("fileId", fileId);
        intent.putExtra("isShowRightShare", isShowRightShare);
        intent.putExtra("wsId", wsId);
        intent.setClass(context, ModelBrowser.class);
        context.startActivity(intent);
    }

    /**
     * Only GETLOGINTOKEN results are forwarded, and only while both the handler and the web view
     * exist. mHandler is copied once so the null check and the send use the same reference.
     * isRightEnd is not read; failure shows up as the net_error text in ob.
     */
    @Override
    public void onCallback(Object ob, boolean isRightEnd, int callType) {
        Handler handler = mHandler;
        if (handler != null) {
            if (mWebView != null) {
                switch (callType) {
                    case Constants.GETLOGINTOKEN:
                        Message msg = new Message();
                        msg.obj = ob;
                        msg.what = callType;
                        handler.sendMessage(msg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen instead of stepping back through the web view's history. Other
        // keys return false without calling the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * @Title: startOrStopAnim
     * @Description: (动画控制)
     */
    private void startOrStopAnim() {
        // The image's background must be an AnimationDrawable or the cast throws. Calling stop
        // before start makes a running animation restart from its first frame.
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) mAnimation.getBackground();
        if (mProgress_layout.getVisibility() == View.VISIBLE) {
            mAnimationDrawable.stop();
            mAnimationDrawable.start();
        } else {
            mAnimationDrawable.stop();
        }
    }

    /**
     * @Title: clearCookie
     * @Description: (退出应用删除webview的缓存)
     */
    private void clearCookie() {
        // Removes all cookies through both the old and the callback forms of removal, then
        // flushes. It also clears the web view's cache, including disk files, and its form data.
        // onDestroy calls this before destroying the web view so the cache calls still have a view
        // to act on.
        CookieSyncManager.createInstance(this).startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeAllCookies(null);
        cookieManager.removeSessionCookie();
        cookieManager.removeExpiredCookie();
        cookieManager.flush();
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearFormData();
        }
    }

    @Override
    public void onDestroy() {
        clearCookie();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView.destroyDrawingCache();
            Runtime.getRuntime().gc();
            mWebView = null;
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

    /**
     * @Title: init
     * @Description: (初始化方法, 初始化对象)
     */
    public void init() {
        // The web view must be found before setListener and setWebview, which both dereference it.
        // The progress layout and animation view must be found before startOrStopAnim.
        mProgressBar = (ProgressBar) findViewById(R.id.modelbrowser_progressbar);
        mWebView = (X5WebView) findViewById(R.id.modelbrowser_webview);
        setListener();
        setWebview();
        String userAgent = mWebView.getSettings().getUserAgentString();
        // Appends " gcp_android_" and the app's version name to the default user agent, so the
        // server can recognise requests from this app.
        mWebView.getSettings().setUserAgentString(userAgent + " gcp_android_" + PackageUtil.getVersionName(this));

        mProgress_layout = (LinearLayout) findViewById(R.id.modelbrowser_progress_layout);
        mAnimation = (ImageView) findViewById(R.id.modelbrowser_animation);
        mEmpty_layout = (LinearLayout) findViewById(R.id.modelbrowser_empty_layout);
        // Hidden at start; it is shown only when the token request fails.
        mEmpty_layout.setVisibility(View.GONE);

        Button mRefresh = (Button) findViewById(R.id.modelbrowser_refresh_btn);
        mRefresh.setOnClickListener(this);

        mUserService = new UserService(this);
        // Starts the loading animation when the progress layout is visible. The token request
        // follows, and its result returns through onCallback.
        startOrStopAnim();
        mUserService.getLoginToken(this);
    }

    private void setListener() {
        // 监听加载的进度条
        mWebView.setWebChromeClient(new WebChromeClient() {
            View myVideoView;
            View myNormalView;
            IX5WebChromeClient.CustomViewCallback callback;

            @Override
            public boolean onJsAlert(WebView arg0, String arg1, String arg2,
                                     JsResult arg3) {
                return super.onJsAlert(null, arg1, arg2, arg3);
            }

            @Override
            public boolean onJsConfirm(WebView arg0, String arg1, String arg2,
                                       JsResult arg3) {
                return super.onJsConfirm(arg0, arg1, arg2, arg3);
            }

            @Override
            public void onShowCustomView(View view,
                                         IX5WebChromeClient.CustomViewCallback customViewCallback) {
            }

            @Override
            public void onHideCustomView() {
                if (callback != null) {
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
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);

                LogMgr.e("WebChromeClient==" + "onProgressChanged==" + newProgress);
            }
        });

        // 处理Web请求事件
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String s) {
                super.onLoadResource(view, s);
                ProgressUtil.dismissProgressDialog();
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                LogMgr.e("onPageStartedonPageStarted==");

                // Keeps a single dialog when onPageStarted fires again while one is already
                // showing.
                if (!ProgressUtil.isShow()) {
                    ProgressUtil.showProgressDialog(ModelBrowser.this, ModelBrowser.this.getResources().getString(R.string.dialog_wait));
                }
            }

            @Override
            public void onPageFinished(WebView arg0, String arg1) {
                super.onPageFinished(arg0, arg1);
                LogMgr.e("onPageFinishedonPageFinished==");
                ProgressUtil.dismissProgressDialog();
            }

            @Override
            public void onReceivedError(WebView arg0, int arg1, String arg2,
                                        String arg3) {
                LogMgr.e("onReceivedErroronReceivedError==");
                super.onReceivedError(arg0, arg1, arg2, arg3);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                LogMgr.e("onReceivedErroronReceivedErroronReceivedError==");
                super.onReceivedError(view, request, error);
                ProgressUtil.dismissProgressDialog();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                LogMgr.e("onReceivedHttpErroronReceivedHttpError==");
                super.onReceivedHttpError(view, request, errorResponse);
                ProgressUtil.dismissProgressDialog();
            }

        });

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebview() {
        // JavaScript and DOM storage are enabled for the preview page. The app cache, databases
        // and geolocation data live in the app's private directories, and Long.MAX_VALUE sets no
        // size cap from this code.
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
        webSetting.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE)
                .getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        long time = System.currentTimeMillis();
        TbsLog.d("time-cost", "cost time: " + (System.currentTimeMillis() - time));
        // Creates the cookie sync manager before cookies are used, then syncs.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /******************************************
     * 分享功能
     **************************************************/
    // 微信分享 官网开发者的AppId
    private static final String APP_ID_WEIXIN = "YOUR_WECHAT_APP_ID";
    private static final String APP_ID_QQ = "YOUR_QQ_APP_ID"; // qq 开发者的ID

    // 分享的文件有效期
    private static final int VALID_ONE_DAY = 1;
    private static final int VALID_SEVEN_DAY = 2;
    private static final int VALID_FOREVER = 3;

    // 分享渠道
    private static final int PLAT_FLAG_WECHAT = 1;
    private static final int PLAT_FLAG_QQ = 2;
    private static final int PLAT_FLAG_EMAIL = 3;
    private static final int PLAT_FLAG_LINK = 4;

    // 是否通过密码访问
    private boolean isShareWithPwd = false;

    // 是否可下载
    private boolean isShareDownload = true;

    // 是否可转发
    private boolean isShareTransform = true;

    // 分享的文件有效期时间
    private int validDate = -1;

    /**
     * Starts at -1, which matches no channel, so a link arriving before any channel was chosen is
     * not sent anywhere.
     */
    private int PlatFlag = -1;

    private IWXAPI api;

    /**
     * Static, and replaced on every onCreate through initShare.
     */
    public static Tencent mTencent; // qq分享

    /**
     * Registers with the WeChat API and creates the QQ client. Both must be ready before
     * handlerShareWechat or handlerShareQQ run.
     */
    private void initShare() {
        // 实例化分享对象
        registerWXApi();

        mTencent = Tencent.createInstance(APP_ID_QQ, this);

    }

    private void registerWXApi() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID_WEIXIN, true);

        // 将该app注册到微信
        api.registerApp(APP_ID_WEIXIN);
    }

    /**
     * Carries the workspace id for its entry point into the share dialog. The dialog is kept in
     * fileShareDialog so sharePlat can close it.
     */
    class ShareListener implements OnClickListener {

        String wsId;

        public ShareListener(String wsId) {
            this.wsId = wsId;
        }

        @Override
        public void onClick(View v) {
            DialogUtil.dismissPopupWindow(ModelBrowser.this);
            TrackingUtil.setTrackCollect("12", "1204502");
            fileShareDialog = DialogUtil.showShareDialog(ModelBrowser.this, new ShareOnClickListener(wsId), radioGroupListener, checkBoxListener);
        }
    }

    /**
     * Routes the dialog's channel tiles to sharePlat with their PLAT_FLAG code.
     */
    class ShareOnClickListener implements OnClickListener {

        String wsId;

        public ShareOnClickListener(String wsId) {
            this.wsId = wsId;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lay_wechat:
                    sharePlat(PLAT_FLAG_WECHAT, wsId);
                    break;

                case R.id.lay_qq:
                    sharePlat(PLAT_FLAG_QQ, wsId);
                    break;

                case R.id.lay_email:
                    sharePlat(PLAT_FLAG_EMAIL, wsId);
                    break;

                case R.id.lay_link:
                    sharePlat(PLAT_FLAG_LINK, wsId);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Without a network only a toast is shown and the dialog stays open. With a network the
     * channel is recorded before the request, because shareHandler reads it when the link comes
     * back.
     */
    private void sharePlat(int platFlag, String wsId) { // 分享平台--微信，QQ,邮箱,
        if (NetworkUtil.isAvailable(this)) {
            PlatFlag = platFlag;
            fileShareDialog.dismiss();
            shareFile(wsId);
        } else {
            ToastUtils.show(this, getString(R.string.network_unable));
        }
    }

    /**
     * Builds the request from the current options. password is the string "true" only when the box
     * is checked. privilegeList is left out when both rights are off, so download on and transfer
     * off gives ["download"]. expireTime is left out for forever or no choice. The bean goes as
     * JSON under the "json" key, and the result arrives through shareCallback.
     */
    private void shareFile(String wsId) {
        ArrayList<String> idList = getFileIdList();
        if (idList == null || idList.size() <= 0) {
            return;
        }
        mDocumentService = new DocumentService(this);

        FileShareRequestBean mFileShareRequestBean = new FileShareRequestBean();
        mFileShareRequestBean.fileIdList = idList;
        if (isShareWithPwd) {
            // 通过密码访问
            mFileShareRequestBean.password = "true";
        }
        if (isShareDownload || isShareTransform) {
            List<String> mPrivilegList = new ArrayList<String>();
            if (isShareDownload) {
                mPrivilegList.add("download");
            }
            if (isShareTransform) {
                mPrivilegList.add("transfer");
            }
            mFileShareRequestBean.privilegeList = mPrivilegList;
        }
        long validTime = getFileValid();
        if (validTime > 0) {
            mFileShareRequestBean.expireTime = validTime + "";
        }

        // shareHandler dismisses this dialog on both success and failure.
        ProgressUtil.showProgressDialog(this, getString(R.string.share_get_linking));

        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("json", FastJsonUtils.toJson(mFileShareRequestBean));
        params.add(map);
        mDocumentService.createFileShare(params, wsId, shareCallback);
    }

    private ArrayList<String> getFileIdList() {
        ArrayList<String> idlist = new ArrayList<String>();
        idlist.add(fileId);
        return idlist;
    }

    /**
     * Returns -1 when no validity option or forever was picked, and shareFile then leaves expireTime out.
     * The field is Calendar.DATE, so the one-day choice moves the date ahead by 1 and the seven-day
     * choice by 7.
     */
    private long getFileValid() { // 计算分享的有效时间
        if (validDate < 1 || validDate == VALID_FOREVER) {
            return -1;
        } else {
            Date date = new Date();
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(date);
            if (validDate == VALID_ONE_DAY) { // 1天加1天
                gc.add(Calendar.DATE, 1);
            }
            if (validDate == VALID_SEVEN_DAY) { // 7天加7天
                gc.add(Calendar.DATE, 7);
            }
            return StringUtil.getTimeByDate(gc);

        }
    }

    /**
     * A failure posts what=-1. A success with CREATEFILESSHARE forwards the created share, and a
     * success with any other flag posts nothing.
     */
    ThreadCallback shareCallback = new ThreadCallback() {

        @Override
        public void onCallback(Object object, boolean isSuccess, int callbackFlag) {
            if (shareHandler != null) {
                if (isSuccess) {
                    Message message = new Message();
                    switch (callbackFlag) {
                        case Constants.CREATEFILESSHARE:
                            message.obj = object;
                            message.what = callbackFlag;
                            shareHandler.sendMessage(message);
                            break;

                        default:
                            break;
                    }
                } else {
                    shareHandler.sendEmptyMessage(-1);
                }

            }
        }
    };

    /**
     * The progress dialog closes first for every message. On success the options go back to their
     * starting values, so a later share that touches no control sends the defaults.
     */
    Handler shareHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            ProgressUtil.dismissProgressDialog();
            switch (msg.what) {

                case Constants.CREATEFILESSHARE:
                    isShareWithPwd = false;
                    isShareDownload = true;
                    isShareTransform = true;
                    validDate = -1;
                    if (msg == null || msg.obj == null) {
                        return;
                    }
                    FileShare fileShare = (FileShare) msg.obj;
                    // The link is the share base address followed by the token. A password other
                    // than null or the text "null" is added on a new line after the
                    // access-password label.
                    String shareText = Constants.http_urlString + fileShare.getToken();
                    if (fileShare.getPassword() != null && !fileShare.getPassword().equals("null")) {
                        shareText += "\n" + " 访问密码：" + fileShare.getPassword();
                    }
                    // Sends the text on the channel recorded by sharePlat.
                    switch (PlatFlag) {
                        case PLAT_FLAG_QQ:
                            handlerShareQQ(shareText);
                            break;

                        case PLAT_FLAG_WECHAT:
                            handlerShareWechat(shareText);
                            break;

                        case PLAT_FLAG_EMAIL:
                            handlerShareEmail(shareText);
                            break;

                        case PLAT_FLAG_LINK:
                            handlerShareLink(shareText);
                            break;

                        default:
                            break;
                    }
                    break;

                // Request failure, reported with a long toast.
                case -1:
                    Toast.makeText(ModelBrowser.this, ModelBrowser.this.getString(R.string.network_info), Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * The link choice only copies the text to the clipboard and confirms with a popup.
     */
    private void handlerShareLink(String appendStr) {

        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(appendStr);
        DialogUtil.showPopupGreenwindowTwo(this, getResources().getString(R.string.share_success));
    }

    private void handlerShareWechat(String appendStr) {
        // Sharing needs the WeChat client. Without it a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        WXTextObject text = new WXTextObject();
        text.text = appendStr;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = text;
        msg.description = appendStr;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "text" followed by the current milliseconds, which lets a
        // response be matched to its request.
        req.transaction = buildTransaction("text");
        req.message = msg;
        // WXSceneSession sends the text to a chat instead of posting it publicly.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The same text serves as the target, title and summary. The outcome is reported through
     * shareQQIUiListener.
     */
    private void handlerShareQQ(String appendStr) {
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", appendStr);
        bundle.putString("title", appendStr);
        bundle.putString("summary", appendStr);
        bundle.putString("appName", "我在测试");
        bundle.putString("site", "协筑" + APP_ID_QQ);
        mTencent.shareToQQ(this, bundle, shareQQIUiListener);
    }

    private static int REQUEST_CODE_SEND = 1001;

    /**
     * Opens a chooser for any app that handles plain-text sends. The request code is
     * REQUEST_CODE_SEND.
     */
    private void handlerShareEmail(String appendStr) {
        Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_SUBJECT, "来自协筑的分享文件");
        mIntent.putExtra(Intent.EXTRA_TEXT, appendStr);
        startActivityForResult(Intent.createChooser(mIntent, "请选择邮件发送软件"), REQUEST_CODE_SEND);
    }

    // 获取分享图片
    class LocalImage {
        /**
         * Path of "1.jpg" inside the image cache directory.
         */
        public String getImageUrl() {
            return FileCache.getCacheDir("image") + "1.jpg";
        }
    }

    /**
     * Decides whether the share text appears in the title. The data must be a JSON object whose
     * "privilege" entry lists "public". A missing key or bad JSON throws JSONException, which
     * leaves premiss false.
     */
    IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseFailed() {

            // A failed request falls back to the plain title and shows a toast.
            ProgressUtil.dismissProgressDialog();
            initTitleCommon();
            Toast.makeText(ModelBrowser.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody httpResponseBody) {
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");

            boolean premiss = false;
            if (httpResponseBody != null && httpResponseBody.getData() != null && !TextUtils.isEmpty(httpResponseBody.getData().toString())) {
                try {
                    JSONObject json = new JSONObject(httpResponseBody.getData().toString());
                    List<String> arrString = FastJsonUtils.parseJsonToEntityList(json.getString("privilege"), String.class);
                    if (!StringUtil.isListEmpty(arrString)) {
                        if (arrString.contains("public")) {
                            premiss = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Only public access shows the share text, bound to wsId. Every other result gets the
            // plain title.
            if (premiss) {
                initTitleWithRightText(ModelBrowser.this.getResources().getString(R.string.tv_file_op_share), new ShareListener(wsId));
            } else {
                initTitleCommon();
            }

        }
    };
}
