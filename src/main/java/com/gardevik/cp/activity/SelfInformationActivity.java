/*
 * Runs the profile and settings screen as a small state machine: mCurrentState picks which layout
 * changePage inflates and which bar setTitle builds, and onClick moves between states or closes
 * the activity. Profile edits (name, gender, birthday), feedback and update checks go to the
 * server through UserService or RequestAPI. Their replies arrive in onCallback and are forwarded
 * by sendMessage to mHandler, which updates views and stored preferences on the main looper.
 * Portrait changes come back through onActivityResult, which resizes the image, saves it to
 * iconPath and uploads it. The signature row is loaded separately through OkHttp callbacks handled
 * by CustomResponse.
 */
package com.gardevik.cp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.AddSignatureActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.DownloadApkService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ImageUtils;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.PackageUtil;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.UpdateUI;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 个人信息/设置页  主控.
 */
public class SelfInformationActivity extends XieZhuBaseActivity implements OnClickListener, ThreadCallback {
    /**
     * Request code for the signature screen; onActivityResult also matches codes 0 (camera), 1
     * (gallery) and 2, so this value must stay distinct from those.
     */
    private static final int REQUEST_CODE_SIGN = 10;
    /**
     * The TYPE_EDIT_* values go into mEditType; changePage, setTitle, reNickname and the
     * EDITUSERINFO handler branch all switch on them to decide which profile field is being
     * changed.
     */
    private final int TYPE_EDIT_NAME = 1;
    private final int TYPE_EDIT_SEX = 2;
    private final int TYPE_EDIT_BIRTHDAY = 3;
    /**
     * logo 头像的地址路径
     */
    public static final String iconPath = FileCache.getCacheDir("image") + "icon.png";

    /**
     * 意见反馈成功
     */
    public static final int MESSAGE_SUGGESTION_OK = 1;
    /**
     * 检查更新成功 不需要更新
     */
    public static final int MESSAGE_NEWEST_VERSION = 2;
    /**
     * 检查更新成功 需要更新
     */
    public static final int MESSAGE_SHOULD_UPDATE = 3;
    /**
     * 网络超时（其他错误提示）
     */
    public static final int MESSAGE_NETERROR = 0;
    /**
     * 当前画面状态
     */
    private int mCurrentState;
    /**
     * 个人信息及设置主页
     */
    public static final int STATE_PERSONAL_INFORMATION_PAGE = 0;
    /**
     * 关于页
     */
    public static final int STATE_ABOUT_PAGE = 4;
    /**
     * 设置页
     */
    public static final int STATE_SETTING_PAGE = 5;
    /**
     * 更改个人信息页
     */
    public static final int STATE_CHANGENAME_PAGE = 6;
    /**
     * 意见反馈页
     */
    public static final int STATE_RESPONSE_PAGE = 7;
    /**
     * Holds whichever update prompt or photo-source dialog was shown last; cancelListener,
     * updateListener, takePhotoListener and gallaryListener all dismiss through this field, so it
     * must be assigned before any of them can fire.
     */
    Dialog commonDialog;
    /**
     * 当前正在编辑的个人信息 1表示姓名 2表示性别 3表示出生日期
     */
    private int mEditType;
    /**
     * 网络请求类
     */
    RequestAPI mRequest;
    /**
     * 服务
     */
    private UserService mUserService;
    /**
     * 关于我页的各个TEXTVIEW
     */
    private TextView mNameTextView, mSexTextView, mBirthdayTextView;
    /**
     * Looked up again by setIcon and by changePage, because each setContentView replaces the view
     * tree and an older reference would point at a detached view.
     */
    private ImageView mPortraitImageView;
    private EditText mEditText;
    private DatePicker mDatePicker;
    private Spinner mSpinner;
    /**
     * Last resized portrait, set in onActivityResult before the upload starts and shown by the
     * PORTRAITUPLOAD handler branch only once the server reports success.
     */
    private Bitmap mPortraitBitmap;
    private AsyncImageLoader asyncImageLoader;
    /**
     * Assigned when the nickname dialog opens; reNickname reads it to build the request and the
     * EDITUSERINFO branch reads it again to store the accepted name.
     */
    private EditText reNameEditText;
    /**
     * Created in onCreate after the first changePage; sendMessage uses it for every network
     * result.
     */
    private Handler mHandler;

    /**
     * Passed into CustomResponse to choose between parsing the signature status JSON and decoding
     * the signature image bytes.
     */
    private static final int FLAG_SIGN_INFO = 1;
    private static final int FLAG_SIGN_FILE = 2;
    private ImageView ivSignature;
    private TextView tvAddSign;


    /**
     * The custom title feature is requested before changePage, because changePage calls
     * setContentView and window features must be requested before content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        if (mUserService == null) {
            mUserService = new UserService(this);
        }
        //获取当前状态
        mCurrentState = getIntent().getIntExtra("state", 0);
        // true makes setTitle animate the first title bar; later page switches pass false.
        changePage(true);
        initHandler();
    }

    /**
     * Refreshes the name and portrait each time the screen comes back to the front, so a change
     * made elsewhere appears. The name is cut to four characters plus "...", e.g. "abcdefg"
     * becomes "abcd...".
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView userName = (TextView) findViewById(R.id.oneself_setting_information_name);
        // The name view exists only in the profile layout, so other pages skip this step.
        if (userName != null) {
            String text = getStringValue("fullname");
            if (text != null && text.length() > 4) {
                text = text.substring(0, 4) + "...";
            }
            userName.setText(text);
        }
        setIcon();
    }

    /**
     * Rebuilds the rounded-corner loader on each call with 5dp corners and a grey border paint,
     * then chooses the portrait source.
     */
    private void setIcon() {
        File imgpath = new File(iconPath);
        mPortraitImageView = (ImageView) findViewById(R.id.oneself_information_icon);
        // Returns early on pages whose layout has no portrait view.
        if (mPortraitImageView == null) {
            return;
        }
        asyncImageLoader = new AsyncImageLoader();
        asyncImageLoader.setRoundCornerDip(5);
        asyncImageLoader.setPaintColor("#bebebe");
        asyncImageLoader.setOutSidePaintColor("#bebebe");
        // The cached portrait file is used only while a user is logged in; otherwise the bundled
        // default image is shown, even when a file exists.
        if (imgpath.exists() && Constants.currentLoginState) {
            byte[] data = getFileStream(iconPath);
            // getFileStream has already shown a toast when it returns null, so this just stops.
            if (data == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            mPortraitImageView.setImageBitmap(asyncImageLoader.getRoundCornerImage(bitmap));
            // Removes the view background behind a real portrait; the default-image branch leaves
            // the background in place.
            mPortraitImageView.setBackgroundDrawable(null);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_item_default);
            mPortraitImageView.setImageBitmap(asyncImageLoader.getRoundCornerImage(bitmap));
        }
    }

    /**
     * 功能：初始化handler
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Bound to the main looper, so view and dialog work requested from onCallback runs on the
        // UI thread whichever thread delivered the result.
        mHandler = new Handler(getMainLooper()) {
            @SuppressWarnings("static-access")
            @SuppressLint("UseValueOf")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Upload success is detected by comparing the message text with the success
                    // string resource, so the upload reply must carry exactly that text for the
                    // portrait to change.
                    case Constants.PORTRAITUPLOAD:
                        //更新头像
                        ProgressUtil.dismissProgressDialog();
                        DialogUtil.showToast(SelfInformationActivity.this, msg.obj.toString(), false);
                        if(msg.obj.toString().equals(getString(R.string.oneself_change_icon_success))){
                            mPortraitImageView.setImageBitmap(mPortraitBitmap);
                            // Also refreshes MainTabActivity's side-menu head image from the file
                            // saveIcon wrote, so both screens show the same rounded portrait.
                            MainTabActivity mainTab = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
                            AsyncImageLoader img = new AsyncImageLoader();
                            mainTab.mSlidingmenu_lefthead_imgv.setImageBitmap(img.getRoundCornerImage(BitmapFactory.decodeFile(iconPath)));
                            mainTab.clearDynamicImg();
                        }
                        break;
                    case MESSAGE_SUGGESTION_OK:
                        //意见反馈成功
                        finishMySelf();
                        DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_submit_ok), false);
                        break;
                    case Constants.EDITUSERINFO:
                        //个人信息修改成功
                        ProgressUtil.dismissProgressDialog();
                        DialogUtil.showToast(SelfInformationActivity.this, msg.obj.toString(), false);
                        // Only the exact success text counts. For a name edit, the trimmed dialog
                        // text becomes the global nickname, is saved under "fullname" and is
                        // pushed to MainTabActivity. For a gender edit, spinner position 0 maps to
                        // "m" and any other position maps to "f".
                        if (msg.obj.toString().equals(getString(R.string.oneself_toast_edit3))) {
                            if (mEditType == TYPE_EDIT_NAME) {
                                Constants.currentUserNikName = reNameEditText.getText().toString().trim();
                                SharedPrefUtil.saveState(SelfInformationActivity.this, Constants.currentUsername, "fullname", reNameEditText.getText().toString().trim());
                                MainTabActivity mainTab = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
                                mainTab.editName();
                            } else if (mEditType == TYPE_EDIT_SEX) {
                                String gender = "f";
                                if (mSpinner.getSelectedItemPosition() == 0) {
                                    gender = "m";
                                }
                                SharedPrefUtil.saveState(SelfInformationActivity.this, Constants.currentUsername, "gender", gender);
                            }
                            // Returning to the profile page rebuilds its layout, so the row texts
                            // are read again from the preferences that were just written.
                            setmCurrentState(SelfInformationActivity.STATE_PERSONAL_INFORMATION_PAGE);
                            changePage(false);
                        }
                        break;
                    // Shared failure path for network errors, non-zero statuses and failed
                    // feedback; msg.obj is the text shown in the toast.
                    case MESSAGE_NETERROR:
                        //失败
                        if (ProgressUtil.isShow()) {
                            ProgressUtil.dismissProgressDialog();
                        }
                        DialogUtil.showToast(SelfInformationActivity.this, msg.obj.toString(), false);

                        break;
                    case MESSAGE_NEWEST_VERSION:
                        //不要更新
                        DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_newest), false);
                        break;
                    case MESSAGE_SHOULD_UPDATE:
                        //需要更新
                        String text = getString(R.string.oneself_newestversion);
                        // Two-button prompt: cancelListener only closes it, while updateListener
                        // closes it and starts the APK download.
                        commonDialog = DialogUtil.showCommonDialog(SelfInformationActivity.this, getString(R.string
                                        .reminder),
                                getString(R.string.oneself_found_newversion), text, getString(R.string
                                        .oneself_update_next),
                                getString(R.string.oneself_update_at_once), cancelListener, updateListener);
                        break;
                    // Download progress codes; DOWNLOAD_PROGRESS passes arg1 and arg2 straight to
                    // the progress view.
                    case DOWNLOAD_START:
                        if (mDownloadProsses != null) {
                            mDownloadProsses.invalidate();
                        }
                        break;
                    case DOWNLOAD_PROGRESS:
                        if (mDownloadProsses != null) {
                            mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
                        }
                        break;
                    case DOWNLOAD_DONE:
                        // Both the dialog and its progress view references are cleared, so a later
                        // stopDownload finds nothing to touch.
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                            mDownloadProsses = null;
                        }
                        String path = (String) msg.obj;
                        File file = new File(path);
                        // msg.obj must be the path of the finished APK; it is handed to the
                        // installer.
                        ActivityManagerUtil.installApk(SelfInformationActivity.this, file);
                        break;
                    case DOWNLOAD_FAILURE:
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                            mDownloadProsses = null;
                        }
                        // The partial download is removed before the failure dialog is shown.
                        deleteTempFile();
                        DialogUtil.showDialog(SelfInformationActivity.this, 0, getString(R.string.app_dialog_downloadfailed), 0, null);
                        break;
                }
            }

        };
    }

    /**
     * 功能：根据当前状态切换画面
     */
    private void changePage(boolean isAnimation) {
        // Every state except the change-name state inflates a new layout and sets the title after
        // it. The change-name state keeps the current views and only adjusts the edit widgets.
        switch (getmCurrentState()) {
            case STATE_ABOUT_PAGE:
                //关于我
                setContentView(R.layout.about);
                setTitle(this, isAnimation);
                //版本号
                TextView version = (TextView) findViewById(R.id.oneself_about_verison);
                // The installed package's version name is put into the formatted version string.
                version.setText(String.format(getString(R.string.oneself_about_verison), PackageUtil.getVersionName
                        (this)));
                break;
            case STATE_PERSONAL_INFORMATION_PAGE:
                //主页
                setContentView(R.layout.oneselfinformaion);
                setTitle(this, isAnimation);

                tvAddSign = (TextView) findViewById(R.id.tv_add_signature);
                ivSignature = (ImageView) findViewById(R.id.iv_signature);
                // Each time the profile page is built, the signature status is requested again and
                // a progress dialog stays up until CustomResponse handles the reply.
                getSignInfo();//获取签名信息

                // The portrait row, three field rows, signature row and "add signature" text all
                // use this activity as their listener, and onClick dispatches on the view id.
                RelativeLayout reNameLayout = (RelativeLayout) findViewById(R.id.oneself_information_icon_layout);
                reNameLayout.setOnClickListener(this);
                //设置名字点击范围
                reNameLayout = (RelativeLayout) findViewById(R.id.oneself_information_name_layout);
                reNameLayout.setOnClickListener(this);
                //设置性别点击范围
                reNameLayout = (RelativeLayout) findViewById(R.id.oneself_information_vocation_layout);
                reNameLayout.setOnClickListener(this);
                //设置出生日期点击范围
                reNameLayout = (RelativeLayout) findViewById(R.id.oneself_information_company_layout);
                reNameLayout.setOnClickListener(this);

                RelativeLayout rlSign = (RelativeLayout) findViewById(R.id.rl_sign);
                tvAddSign.setOnClickListener(this);
                rlSign.setOnClickListener(this);

                //用户头像设置
                mPortraitImageView = (ImageView) findViewById(R.id.oneself_information_icon);
                mPortraitImageView.setOnClickListener(this);
                //设置用户名字
                mNameTextView = (TextView) findViewById(R.id.oneself_setting_information_name);
                String userName = getStringValue("fullname");
                if (userName != null && userName.length() > 4) {
                    userName = userName.substring(0, 4) + "...";
                }
                mNameTextView.setText(userName);
                setIcon();
                mSexTextView = (TextView) findViewById(R.id.oneself_setting_information_vocation);
                // Only a stored "f" shows the female label; "m", an empty value or anything else
                // shows male.
                if ((getStringValue("gender") != null) && (getStringValue("gender")
                        .equals("f"))) {
                    mSexTextView.setText("女");
                } else {
                    mSexTextView.setText("男");
                }
                mBirthdayTextView = (TextView) findViewById(R.id.oneself_setting_information_company);
                // A stored literal "null" shows the no-information placeholder. A missing key
                // gives "" from getStringValue, so the row is shown empty.
                mBirthdayTextView.setText(!getStringValue("birthday").equals("null") ? getStringValue
                        ("birthday") : getString(R.string.onself_nomsg));
                break;
            case STATE_SETTING_PAGE:
                //设置页
                setContentView(R.layout.setting);
                LinearLayout clearCacheLayout = (LinearLayout) findViewById(R.id.setting_clearcache_layout);
                clearCacheLayout.setOnClickListener(this);
                LinearLayout responseLayout = (LinearLayout) findViewById(R.id.setting_response_layout);
                responseLayout.setOnClickListener(this);
                LinearLayout updateLayout = (LinearLayout) findViewById(R.id.setting_checkupdate_layout);
                updateLayout.setOnClickListener(this);
                LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.setting_about_layout);
                aboutLayout.setOnClickListener(this);

                //版本号
                TextView tTextView = (TextView) findViewById(R.id.onself_setting_receintversion);
                // Shows Constants.NEWEST_VERSION, not the installed version; when
                // Constants.NEWESTVERSION is true the update marker row is hidden.
                tTextView.setText("V " + Constants.NEWEST_VERSION);
                //是否已经是最新版本的处理
                if (Constants.NEWESTVERSION) {
                    findViewById(R.id.onself_setting_update).setVisibility(View.GONE);
                }
                setTitle(this, isAnimation);
                break;
            case STATE_CHANGENAME_PAGE:
                //更改姓名 性别 出生日期页
                switch (mEditType) {
                    case TYPE_EDIT_NAME:
                        EditText text = (EditText) nickNameDialog.findViewById(R.id.filerenamedialog_editetext);
                        text.setText(text.getText().toString());
                        nickNameDialog.dismiss();
                        break;
                    case TYPE_EDIT_SEX:
                        mSpinner.setVisibility(View.VISIBLE);
                        mDatePicker.setVisibility(View.GONE);
                        // Only a stored "m" selects position 0; every other value selects position
                        // 1, matching the 0 = "m" mapping used when saving.
                        if (getStringValue("gender") != null && getStringValue("gender").equals("m")) {
                            mSpinner.setSelection(0);
                        } else {
                            mSpinner.setSelection(1);
                        }
                        break;
                    case TYPE_EDIT_BIRTHDAY:
                        mSpinner.setVisibility(View.GONE);
                        mDatePicker.setVisibility(View.VISIBLE);
                        int y = 0;
                        int m = 0;
                        int d = 0;
                        String[] values = null;
                        // The stored birthday must contain "-" and split into at least three parts
                        // to be used, e.g. "1990-5-17" becomes year 1990, month 4, day 17.
                        if (getStringValue("birthday").indexOf("-") != -1) {
                            values = getStringValue("birthday").split("-");
                        }
                        if (values != null && values.length > 2) {
                            y = Integer.parseInt(values[0]);
                            // DatePicker months are zero-based, so the stored month is reduced by
                            // one.
                            m = Integer.parseInt(values[1]) - 1;
                            d = Integer.parseInt(values[2]);
                            mDatePicker.init(y, m, d, null);
                        } else {
                            // With no usable stored date, the picker starts at today's date.
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(System.currentTimeMillis());
                            y = c.get(Calendar.YEAR);
                            m = c.get(Calendar.MONTH);
                            d = c.get(Calendar.DAY_OF_MONTH);
                            mDatePicker.init(y, m, d, null);
                        }
                        break;
                }
                setTitle(this, isAnimation);
                break;
            case STATE_RESPONSE_PAGE:
                //进入意见反馈页
                setContentView(R.layout.suggestion);
                final EditText suggestionEditText = (EditText) findViewById(R.id.setting_suggestion_et);
                final TextView sizeText = (TextView) findViewById(R.id.oneself_characters);
                // The counter reads "n/100" and is updated on every text change; it only displays
                // the length and does not limit the input.
                sizeText.setText("0/100");
                suggestionEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                        if (arg0 == null) {
                            sizeText.setText("0/100");
                        } else {
                            sizeText.setText(arg0.length() + "/100");
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                });
                setTitle(this, isAnimation);
                break;
        }
    }

    /**
     * 读取当前用户保存的值
     *
     * @param key
     * @return
     */
    public String getStringValue(String key) {
        // Preferences are kept per user under Constants.currentUsername; an absent value comes
        // back as "", so this method never returns null and callers' null checks never fire.
        Object obj = SharedPrefUtil.getState(this, String.class, Constants.currentUsername, key);
        return obj != null ? obj.toString() : "";
    }

    /**
     * 功能：设置标题 默认 标题 右侧按钮 无内容
     *
     * @param activity this:当前Activity
     * @param isAnimation boolean:是否有滑入滑出 true:有动画 false:无动画
     */
    private void setTitle(Activity activity, boolean isAnimation) {
        // Defaults shared by every page: a transparent left back button with fixed text, and no
        // centre title or right button until the state switch fills them in.
        int titleBarLayoutID = R.layout.common_titlebar;
        //父容器id
        int headTitlePId = R.id.common_titlebar_layout;
        //左侧返回按钮文字
        int titleLeftBtnTitle = R.string.app_title_lefttxt2;
        //左侧返回按钮背景
        int titleLeftBtnRes = R.color.transparent;
        //中间标题Id
        int titleCenterId = 0;
        //右侧按钮背景
        int rightBtnRes = 0;
        //右侧按钮字
        int rightBtnText = 0;

        switch (getmCurrentState()) {
            case STATE_PERSONAL_INFORMATION_PAGE:
                titleCenterId = R.string.oneself_information_title;
                break;
            case STATE_ABOUT_PAGE:
                titleCenterId = R.string.oneself_information_about;
                break;
            // Only the change-name and feedback pages get a right-hand button, labelled save or
            // submit respectively.
            case STATE_CHANGENAME_PAGE:
                rightBtnText = R.string.oneself_setting_save;
                switch (mEditType) {
                    case TYPE_EDIT_NAME:
                        titleCenterId = R.string.oneself_information_setting_name;
                        break;
                    case TYPE_EDIT_SEX:
                        titleCenterId = R.string.oneself_information_setting_vocation;
                        break;
                    case TYPE_EDIT_BIRTHDAY:
                        titleCenterId = R.string.oneself_information_setting_company;
                        break;
                }
                rightBtnRes = R.color.transparent;
                break;
            case STATE_SETTING_PAGE:
                titleCenterId = R.string.oneself_information_setting;
                break;
            case STATE_RESPONSE_PAGE:
                titleCenterId = R.string.oneself_response_title;
                rightBtnText = R.string.oneself_submit;
                rightBtnRes = R.color.transparent;
                break;
        }

        //title的布局集合
        Map<String, Object> titleLayoutMap = new HashMap<String, Object>();
        titleLayoutMap.put("layoutId", titleBarLayoutID);
        titleLayoutMap.put("parent_id", headTitlePId);

        //当前标题栏包含的子元素集合(左侧按钮、中间标题、中间标题文字、右侧按钮)
        List<Map<String, Object>> titleChildList = new ArrayList<Map<String, Object>>();

        //左侧按钮
        Map<String, Object> leftBtnMap = new HashMap<String, Object>();
        leftBtnMap.put("view_id", R.id.common_titlebarleft_btn);
        leftBtnMap.put("view_bg", titleLeftBtnRes);
        leftBtnMap.put("view_text", getString(titleLeftBtnTitle));
        leftBtnMap.put("view_listener", this);
        titleChildList.add(leftBtnMap);

        //中间标题文字
        Map<String, Object> titleTxtMap = new HashMap<String, Object>();
        titleTxtMap.put("view_id", R.id.common_titlebarcenter_txtv);
        titleTxtMap.put("view_text", getString(titleCenterId));
        titleChildList.add(titleTxtMap);

        //中间标题
        Map<String, Object> titleCenterMap = new HashMap<String, Object>();
        titleCenterMap.put("view_id", R.id.common_titlebarroot_btn);
        titleChildList.add(titleCenterMap);

        Map<String, Object> rightBtnMap = new HashMap<String, Object>();
        rightBtnMap.put("view_id", R.id.common_titlebarright_btn);
        // Background, text and listener for the right button are set only in these two states, the
        // same states where rightBtnText was given a resource; other pages pass just the view id.
        if (getmCurrentState() == STATE_RESPONSE_PAGE || getmCurrentState() == STATE_CHANGENAME_PAGE) {
            //右侧按钮
            rightBtnMap.put("view_bg", rightBtnRes);
            rightBtnMap.put("view_text", getString(rightBtnText));
            rightBtnMap.put("view_listener", this);
        }

        titleChildList.add(rightBtnMap);
        // isAnimation is passed through so only the first build in onCreate slides in.
        TitleUtil.getTitleUtil().setTitle(activity, titleLayoutMap, titleChildList, isAnimation);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        //左侧 返回按钮 点击
        if (v.getId() == R.id.common_titlebarleft_btn || v.getId() == R.id.common_titlebarleft_layout || v.getId() ==
                R.id.common_titlebarleft_imgv) {
            hideInputMethod();
            // Only the change-name state stays in this activity and returns to the profile page;
            // every other state finishes the activity with result 1.
            if (getmCurrentState() != STATE_PERSONAL_INFORMATION_PAGE && getmCurrentState() != STATE_SETTING_PAGE) {
                if (getmCurrentState() == STATE_RESPONSE_PAGE || getmCurrentState() == STATE_ABOUT_PAGE) {
                    finishMySelf();
                } else if (getmCurrentState() == STATE_CHANGENAME_PAGE) {
                    setmCurrentState(SelfInformationActivity.STATE_PERSONAL_INFORMATION_PAGE);
                    changePage(false);
                }
            } else {
                finishMySelf();
            }
        }
        //右侧 提交按钮 点击
        if (v.getId() == R.id.common_titlebarright_btn) {
            if (getmCurrentState() == STATE_RESPONSE_PAGE) {
                //提交意见反馈
                final EditText suggestionTextView = (EditText) findViewById(R.id.setting_suggestion_et);
                EditText emailView = (EditText) findViewById(R.id.setting_suggestion_email);
                // Feedback shorter than three characters is refused with a toast, e.g. "ok" (2
                // characters) is refused and "okay" is accepted.
                if (suggestionTextView.getText() == null || suggestionTextView.getText().equals("") || suggestionTextView
                        .getText().length() < 3) {
                    DialogUtil.showToast(this, getString(R.string.oneself_needmoretext), false);
                } else if (!emailView.getText().toString().equals("") && !NetworkUtil.isMobile(emailView.getText()
                        .toString()) && !NetworkUtil.isPhone(emailView.getText().toString()) && !NetworkUtil.isEmail
                        (emailView.getText().toString())) {
                    DialogUtil.showDialog(this, 0, getString(R.string.oneself_email_text1), 0, null);
                } else {
                    ProgressUtil.showProgressDialog(this, getString(R.string.request_wait));
                    ProgressUtil.setCancelable();
                    // One parameter map in a single-item task list, carrying the token, the text,
                    // the contact, the app version and device details.
                    List<Map<String, String>> task = new ArrayList<Map<String, String>>();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", Constants.currentToken);
                    params.put("content", suggestionTextView.getText().toString());
                    params.put("contact", emailView.getText() == null ? " " : emailView.getText().toString());
                    params.put("appVer", PackageUtil.getVersionName(this));
                    params.put("deviceType", "Android");
                    params.put("deviceModel", Build.MODEL);
                    params.put("systemVersion", "" + Build.VERSION.RELEASE);
                    params.put("appId", "com.gardevik.cp.view");//android包名
                    task.add(params);
                    // RequestAPI runs on the shared thread pool under the "suggestion" method
                    // name; its result returns through onCallback, which this activity implements.
                    mRequest = new RequestAPI(SelfInformationActivity.this, "suggestion", Constants.SERVER_ADDRESS, task,
                            this);
                    ThreadPool.getThreadPool().execute(mRequest);
                }
            }
        }

        if (v.getId() == R.id.setting_about_layout) {
            //关于我们页面
            setmCurrentState(SelfInformationActivity.STATE_ABOUT_PAGE);
            changePage(false);
        } else if (v.getId() == R.id.setting_checkupdate_layout) {
            //检查更新
            ProgressUtil.showProgressDialog(this, getString(R.string.request_wait));
            ProgressUtil.setCancelable();
            mRequest = new RequestAPI(SelfInformationActivity.this, "update", Constants.SERVER_ADDRESS, null, this);
            ThreadPool.getThreadPool().execute(mRequest);
        } else if (v.getId() == R.id.setting_response_layout) {
            //意见反馈
            setmCurrentState(SelfInformationActivity.STATE_RESPONSE_PAGE);
            changePage(false);
        } else if (v.getId() == R.id.oneself_information_icon) {
            commonDialog = DialogUtil.showPhotoDialog(this, takePhotoListener, gallaryListener);
        } else if (v.getId() == R.id.oneself_information_icon_layout) {
            commonDialog = DialogUtil.showPhotoDialog(this, takePhotoListener, gallaryListener);
        } else if (v.getId() == R.id.oneself_information_name_layout) {
            //验证网络是否连接 修改姓名
            if (NetworkUtil.isAvailable(SelfInformationActivity.this)) {
                nickNameDialog = DialogUtil.showFileRenameDialog(SelfInformationActivity.this, getString(R.string
                                .oneself_changenickname_title),
                        getString(R.string.cancel), getString(R.string.document_confirm), nickNameDialogCancelListener,
                        reNicknameListener);
                // The field is prefilled with the stored full name and the cursor is put at its
                // end.
                reNameEditText = (EditText) nickNameDialog.findViewById(R.id.filerenamedialog_editetext);
                reNameEditText.setText(getStringValue("fullname"));
                reNameEditText.setSelection(reNameEditText.length());
            }
        } else if (v.getId() == R.id.oneself_information_vocation_layout) {
            //修改性别
            showSexDialog();
        } else if (v.getId() == R.id.oneself_information_company_layout) {
            //修改出生日期
            showDateDialog();
        } else if (R.id.rl_sign == v.getId() || R.id.tv_add_signature == v.getId()) {
            startActivityForResult(new Intent(this, AddSignatureActivity.class), REQUEST_CODE_SIGN);
        }


    }

    /**
     * app更新对话框的界面处理
     */
    private Dialog mDialog;
    /**
     * Progress view inside the download dialog; it is null whenever no download dialog is showing.
     */
    private DownloadImageView mDownloadProsses;
    /**
     * The DOWNLOAD_* codes are handled as message codes by mHandler; their values 8 to 11 do not
     * overlap the MESSAGE_* codes 0 to 3.
     */
    private final int DOWNLOAD_START = 8;
    private final int DOWNLOAD_PROGRESS = 9;
    private final int DOWNLOAD_DONE = 10;
    private final int DOWNLOAD_FAILURE = 11;

    /**
     * app文件下载
     */
    private void startDownload(String url) {
        // The intent targets DownloadApkService through an instance's class. The APK name
        // "GCP.apk" must match the file name deleteTempFile removes.
        Intent intent = new Intent(this, mDownloadApkService.getClass());
        intent.putExtra("url", url);
        intent.putExtra("apkName", "GCP.apk");
        startService(intent);
        //弹出下载对话框
        showDownloadDialog(this);
    }

    /**
     * 显示下载对话框
     */
    private void showDownloadDialog(Activity activity) {
        // The download dialog can't be cancelled by back or by touching outside, so the cancel
        // button is the only way to stop the download from here.
        mDialog = DialogUtil.showDialog(activity, activity.getLayoutInflater().inflate(R.layout.downloaddialog, null),
                "");
        mDialog.setCancelable(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true swallows the search key; every other key falls through to the
                // dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        Button cancelBtn = (Button) mDialog.findViewById(R.id.downloaddialog_cancel);
        mDownloadProsses = (DownloadImageView) mDialog.findViewById(R.id.downloaddialog_process);
        // Cancel closes the dialog and then stops the service download and deletes its partial
        // file.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                stopDownload();
            }
        });
    }

    /**
     * 结束下载
     */
    private void stopDownload() {
        // The progress view is redrawn once and its reference dropped before the service is told
        // to stop.
        if (mDownloadProsses != null) {
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }
        if (mDownloadApkService != null) {
            DownloadApkService.stopDownload();
        }
        deleteTempFile();
    }

    /**
     * Used here only for its class in startDownload and for the null check in stopDownload;
     * stopping goes through the static DownloadApkService.stopDownload.
     */
    private DownloadApkService mDownloadApkService = new DownloadApkService();

    /**
     * 删除下载的临时文件
     */
    public void deleteTempFile() {
        // Removes the cached APK path. If that path is a directory, its direct children are
        // deleted first, because File.delete only removes empty directories.
        String filePath = FileCache.getCacheDir("download") + "GCP.apk";
        File file = new File(filePath);
        if (file.exists()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File f : children) {
                    f.delete();
                }
            }
            file.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public int getmCurrentState() {
        return mCurrentState;
    }

    public void setmCurrentState(int mCurrentState) {
        this.mCurrentState = mCurrentState;
    }

    /**
     * Called by RequestAPI and UserService with the request id; the progress dialog is always
     * closed first, and each outcome is forwarded to mHandler instead of touching views here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCallback(Object result, boolean isSucceed, int id) {
        ProgressUtil.dismissProgressDialog();
        if (isSucceed) {
            Map<String, Object> callResult = null;
            int status = 1;
            if (result instanceof Map) {
                callResult = (Map<String, Object>) result;
                // A Map result must carry "status"; any value other than 0 is shown through
                // MESSAGE_NETERROR with the whole map as text.
                status = Integer.parseInt(callResult.get("status").toString());
                if (status != 0) {
                    sendMessage(MESSAGE_NETERROR, result.toString());
                    return;
                }
            }
            // id tells which request finished; portrait and profile results pass their text on so
            // the handler can compare it with the success strings.
            switch (id) {
                case Constants.PORTRAITUPLOAD:
                    sendMessage(Constants.PORTRAITUPLOAD, result.toString());
                    break;
                case Constants.EDITUSERINFO:
                    sendMessage(Constants.EDITUSERINFO, result.toString());
                    break;
                case Constants.GETSUGGESTION:
                    // Feedback counts as sent only when "errorDesc", trimmed and lower-cased,
                    // equals "success", so "Success " also counts.
                    String text = callResult.get("errorDesc").toString();
                    if (text != null && text.toLowerCase().trim().equals("success")) {
                        sendMessage(MESSAGE_SUGGESTION_OK, "");
                    } else {
                        //反馈意见 网络错误
                        sendMessage(MESSAGE_NETERROR, getString(R.string.net_error));
                    }
                    break;
                case Constants.GETUPDATEVERISON:
                    // The server "version" is compared with the installed version name;
                    // PackageUtil.isNeedUpgrade decides whether to show the update prompt.
                    text = callResult.get("version").toString();
                    if (PackageUtil.isNeedUpgrade(text, PackageUtil.getVersionName(this))) {//确认是否需要更新
                        //需要更新
                        sendMessage(MESSAGE_SHOULD_UPDATE, "");
                    } else {
                        //不需要更新
                        sendMessage(MESSAGE_NEWEST_VERSION, "");
                    }
                    break;
            }
        } else {
            sendMessage(MESSAGE_NETERROR, result.toString());
        }
    }

    /**
     * A fresh Message is sent each time, with the text in obj, because the handler reads
     * msg.obj.toString() in several branches.
     */
    private void sendMessage(int what, String msg) {
        Message message = new Message();
        message.what = what;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    View.OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
        }
    };

    /**
     * Starts the download from Constants.updateUrl after closing the prompt.
     */
    View.OnClickListener updateListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            //添加下载开始显示
            startDownload(Constants.updateUrl);
        }
    };

    View.OnClickListener takePhotoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            // The camera is asked to write the photo to imgPath, which onActivityResult reads back
            // under request code 0.
            callbackCamera(imgPath);
        }
    };

    View.OnClickListener gallaryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            // Opens the system picker; its result arrives under request code 1.
            switchGarrery();
        }
    };

    /**
     * 修改昵称dialog
     */
    Dialog nickNameDialog;
    View.OnClickListener nickNameDialogCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            nickNameDialog.dismiss();
        }
    };
    /**
     * The order matters: mEditType and the state are set before reNickname runs, because
     * reNickname only sends when the state is STATE_CHANGENAME_PAGE.
     */
    View.OnClickListener reNicknameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mEditType = TYPE_EDIT_NAME;
            setmCurrentState(STATE_CHANGENAME_PAGE);
            reNickname();
            nickNameDialog.dismiss();
        }
    };

    private void hideInputMethod() {
        // Needs a focused view because hideSoftInputFromWindow takes that view's window token.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 拍照
     */
    String imgPath = FileCache.getCacheDir("image") + "capture.jpg";

    /**
     * Creates the cache folder if needed and deletes any old capture, so the file read after
     * RESULT_OK can only be the new photo.
     */
    public void callbackCamera(String path) {
        String savePath = path;
        File file = new File(savePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        // EXTRA_OUTPUT makes the camera save a full-size image at this file URI instead of
        // returning a thumbnail.
        Uri imageUri = Uri.fromFile(new File(savePath));
        // 下面这句指定调用相机拍照后的照片存储的路径
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        PictureUtil.startCameraActivity(this, takeIntent, 0);
    }

    /**
     * 功能：根据文件名生成新的文件路径
     *
     * @param name String: 文件名称
     * @return String: 生成的文件路径
     */
    public String generatePath(String name) {
        //取出原文件扩展名
        String extName = null;
        // The extension includes the dot, e.g. "a.jpg" gives ".jpg"; with no dot extName stays
        // null and string concatenation appends "null".
        if (name.lastIndexOf(".") != -1) {
            extName = name.substring(name.lastIndexOf("."));
        }
        //重命名文件名
        DateFormat sdf = new DateFormat();
        // "hh" is a 12-hour field, e.g. 15:04:05 on 1 Mar 2020 gives "20200301_030405.jpg"; names
        // repeat within the same second.
        String newName = sdf.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + extName;
        //生成新文件路径
        String cachePath = FileCache.getCacheDir("image");
        String newPath = cachePath + newName;
        File file = new File(newPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return newPath;
    }

    /**
     * 访问相册
     */
    public void switchGarrery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 1);

    }

    /**
     * Kept as a field so the finally block in getFileStream can close whichever stream that call
     * opened.
     */
    private FileInputStream fileInputStream;

    /**
     * 功能：读文件成 Byte数组
     *
     * @param path 文件路径
     * @return 读取到的字节数组
     */
    private byte[] getFileStream(String path) {
        // Reads the whole file into memory in 1024-byte chunks; a missing file shows a toast and
        // returns null, and an I/O error also returns null after logging.
        File file = new File(path);
        if (!file.exists()) {
            DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_icon_null), false);
            return null;
        }
        try {
            fileInputStream = new FileInputStream(file);
            byte[] buff = new byte[1024];
            int i;
            //建立一个字节数组输出流
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((i = fileInputStream.read(buff)) != -1) {
                bos.write(buff, 0, i);//读取到的数据转换成字节数组
            }
            bos.flush();
            bos.close();
            return bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed signature swaps the add-signature text for the image view and fetches the
        // new image.
        if (requestCode == REQUEST_CODE_SIGN && Activity.RESULT_OK == resultCode) {
            tvAddSign.setVisibility(View.GONE);
            ivSignature.setVisibility(View.VISIBLE);
            ivSignature.setOnClickListener(this);
            getSignFile();
        }
        // 拍照
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // getFileStream already shows the "icon missing" toast when it returns null, so this
            // branch shows it a second time.
            byte[] imageBytes = getFileStream(imgPath);
            if (imageBytes == null) {
                DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_icon_null), false);
                return;
            }
            int bytes = imageBytes.length;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888; the purgeable and
            // shareable flags only affect older Android versions.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inJustDecodeBounds = false;
            // 图片较大时缩小采样
            if (bytes > 200 * 1000) {
                opts.inSampleSize = 2;
            }
            Bitmap basemap = BitmapFactory.decodeFile(imgPath, opts);

            // The portrait is saved to iconPath before the upload starts, because portraitUpload
            // sends that file and the handler later reloads it.
            mPortraitBitmap = resizeBitmap(basemap, imgPath);
            saveIcon(mPortraitBitmap);
            //上传头像
            ProgressUtil.showProgressDialog(this, getString(R.string.oneself_toast_edit1));
            mUserService.portraitUpload(new File(iconPath), this);
        }
        //打开相册
        if (requestCode == 1 && data != null) {
            Uri uri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            if (uri != null && uri.toString().startsWith("content:/")) {
                Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        int column_index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        cursor.moveToFirst();
                        // 返回值可能为null，继续往下走的话会抛NullPointerException
                        String path = cursor.getString(column_index);
                        // When the provider gives no file path, the image is loaded through the
                        // content resolver and written to a local file by
                        // ImageUtils.saveAlumeBitmap.
                        if (path == null || path.equals("")) {
                            // 路径为空时读取图片并另存到本地
                            Bitmap bm = null;
                            try {
                                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            File file = ImageUtils.saveAlumeBitmap(bm);
                            path = file.getPath();
                        }

                        if (new File(path).exists()) {
                            // The extension test is case-sensitive, so "a.jpg" passes while
                            // "a.JPG" is refused with the unsupported-file toast.
                            if (path != null && path.indexOf(".") != -1 && ("jpg".equals(path.substring(path
                                    .lastIndexOf(".") + 1)) ||
                                    "jpeg".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                    "png".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                    "bmp".equals(path.substring(path.lastIndexOf(".") + 1))
                                    || "gif".equals(path.substring(path.lastIndexOf(".") + 1)))) {
                            } else {
                                DialogUtil.showToast(this, getString(R.string.oneself_noSupportFile), false);
                                return;
                            }
                            byte[] imageBytes;
                            imageBytes = getFileStream(path);
                            if (imageBytes == null) {
                                DialogUtil.showToast(SelfInformationActivity.this, getString(R.string
                                        .oneself_icon_null), false);
                                return;
                            }
                            // The gallery image is decoded at full size, with none of the sampling
                            // used for camera photos, before being scaled down.
                            Bitmap basemap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            //图片压缩处理
                            mPortraitBitmap = resizeBitmap(basemap, path);
                            saveIcon(mPortraitBitmap);
                            //上传头像
                            ProgressUtil.showProgressDialog(this, getString(R.string.oneself_toast_edit1));
                            mUserService.portraitUpload(new File(iconPath), this);
                        } else {
                            DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_icon_null),
                                    false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            } else if (uri != null && uri.toString().startsWith("file://")) {

                String path = uri.getPath();
                if (path != null) {
                }
                return;
            }
        } else if (requestCode == 2 && data != null) {
            //意见反馈 选择图片后页面处理
            String path = data.getStringExtra("filepath");

            File file = new File(path);

            try {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buff = new byte[1280];
                int i;
                //建立一个字节数组输出流
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((i = inputStream.read(buff)) != -1) {
                    bos.write(buff, 0, i);//读取到的数据转换成字节数组
                }
                inputStream.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 功能：修改头像图片的大小
     *
     * @param bitmap
     */
    private Bitmap resizeBitmap(Bitmap bitmap, String imgPath) {
        // Scales width and height separately to 80dp, so the result is square whatever the source
        // shape; at density 2, a 640x480 image scales by 0.25 and 0.333 to 160x160.
        int degree = UpdateUI.readPictureDegree(imgPath);
        Matrix matrix = new Matrix();
        matrix.postScale((float) UpdateUI.dip2px(this, 80) / bitmap.getWidth(),
                (float) UpdateUI.dip2px(this, 80) / bitmap.getHeight());
        // Rotation is applied after scaling by the angle UpdateUI.readPictureDegree reads for the
        // source file, so sideways photos end up upright.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 功能：保存头像
     *
     * @param bitmap
     */
    private void saveIcon(Bitmap bitmap) {
        // Replaces any existing portrait file: the parent folder is created if needed, the old
        // file deleted and a new empty one created before writing.
        File file = new File(iconPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能：关闭Activity
     */
    private void finishMySelf() {
        // Result code 1 is returned to the caller on every way out of this screen.
        setResult(1);
        finish();
    }

    /**
     * 功能：提交昵称、设置等
     */
    private void reNickname() {
        // Sends a change only in the change-name or feedback state; for the name, empty text and
        // text failing NetworkUtil.isName each get their own toast and no request.
        if (getmCurrentState() == STATE_CHANGENAME_PAGE) {
            //子功能
            List<Map<String, String>> task = new ArrayList<Map<String, String>>();
            Map<String, String> params = new HashMap<String, String>();
            if (mEditType == TYPE_EDIT_NAME) {
                String name = reNameEditText.getText().toString().trim();
                if (!name.equals("") && NetworkUtil.isName(name)) {
                    // The body is a JSON string built by concatenation, e.g. name X gives
                    // {"fullname":"X"}.
                    params.put("json", "{\"fullname\":\"" + name + "\"}");
                    task.add(params);
                    //正在修改个人信息
                    ProgressUtil.showProgressDialog(this, getString(R.string.oneself_toast_edit1));
                    //------------访问服务器
                    mUserService.editUserInfo(task, this);
                } else if (name.equals("")) {
                    DialogUtil.showToast(this, getString(R.string.oneself_toast_edit6), false);
                } else if (!name.equals("") && !NetworkUtil.isName(name)) {
                    DialogUtil.showToast(this, getString(R.string.oneself_toast_edit5), false);
                }
            } else if (mEditType == TYPE_EDIT_SEX) {
                // Spinner position 0 is sent as "m" and any other position as "f", matching how
                // changePage preselects the spinner.
                params.put("json", "{\"gender\":\"" + (mSpinner.getSelectedItemPosition() == 0 ? "m" : "f") + "\"}");
                task.add(params);
                //正在修改个人信息
                ProgressUtil.showProgressDialog(this, getString(R.string.oneself_toast_edit1));
                //------------访问服务器
                mUserService.editUserInfo(task, this);
            }
        } else if (getmCurrentState() == STATE_RESPONSE_PAGE) {
            // Same length check and request as the submit button, but without the contact-format
            // check.
            final EditText suggestionTextView = (EditText) findViewById(R.id.setting_suggestion_et);
            EditText emailView = (EditText) findViewById(R.id.setting_suggestion_email);
            if (suggestionTextView.getText() == null || suggestionTextView.getText().equals("") || suggestionTextView
                    .getText().length() < 3) {
                DialogUtil.showToast(this, getString(R.string.oneself_needmoretext), false);
            } else {
                ProgressUtil.showProgressDialog(this, getString(R.string.request_wait));
                ProgressUtil.setCancelable();
                List<Map<String, String>> task = new ArrayList<Map<String, String>>();
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", Constants.currentToken);
                params.put("content", suggestionTextView.getText().toString());
                params.put("contact", emailView.getText() == null ? " " : emailView.getText().toString());
                params.put("appVer", PackageUtil.getVersionName(this));
                params.put("deviceType", "Android");
                params.put("deviceModel", Build.MODEL);
                params.put("systemVersion", "" + Build.VERSION.RELEASE);
                params.put("appId", "com.gardevik.cp.view");//android包名
                task.add(params);
                mRequest = new RequestAPI(SelfInformationActivity.this, "suggestion", Constants.SERVER_ADDRESS, task,
                        this);
                ThreadPool.getThreadPool().execute(mRequest);
            }
        }
    }

    /**
     * 功能：设置出生日期
     **/
    @SuppressWarnings("static-access")
    private void showDateDialog() {
        // The date dialog closes on an outside touch, on the exit icon or on cancel, and none of
        // these send anything.
        final Dialog dialog = DialogUtil.showDialog(this, this.getLayoutInflater().inflate(R.layout.taskdate, null),
                "other");
        dialog.setCanceledOnTouchOutside(true);
        ((TextView) dialog.findViewById(R.id.taskdetails_text1)).setText(R.string.oneself_changenickdate_title);
        ((ImageView) dialog.findViewById(R.id.taskdate_title_exit)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.taskdate_cancel_btn)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.taskdate_datepicker);
        // Starts from the text shown in the birthday row; an empty value or the placeholder falls
        // back to today.
        String usertime = mBirthdayTextView.getText().toString();
        if (usertime == null || "".equals(usertime) || getString(R.string.onself_nomsg).equals(usertime)) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        } else {
            // Expects "year-month-day" with at least three numeric parts, e.g. "1990-5-17" gives
            // init(1990, 4, 17); the month is shifted to DatePicker's zero-based range.
            String[] dateParts = usertime.split("-");
            datePicker.init(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]),
                    null);
        }
        ((Button) dialog.findViewById(R.id.taskdate_ok_btn)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // clearFocus makes the picker commit a value typed into its fields before it is
                // read.
                datePicker.clearFocus();
                Map<String, String> params = new HashMap<String, String>();
                List<Map<String, String>> task = new ArrayList<Map<String, String>>();
                // The month goes back to one-based and is not zero-padded, e.g. 17 May 1990 is
                // sent as "1990-5-17".
                int month = datePicker.getMonth() + 1;
                params.put("json", "{\"birthday\":\"" + datePicker.getYear() + "-" + month + "-" + datePicker
                        .getDayOfMonth() + "\"}");
                task.add(params);
                ProgressUtil.showProgressDialog(SelfInformationActivity.this, getString(R.string.oneself_toast_edit1));
                mUserService.editUserInfo(task, SelfInformationActivity.this);
                // The row text and the stored preference are updated right away, without waiting
                // for the server reply that onCallback later reports.
                mBirthdayTextView.setText(datePicker.getYear() + "-" + month + "-" + datePicker.getDayOfMonth());
                dialog.dismiss();
                SharedPrefUtil.saveState(SelfInformationActivity.this, Constants.currentUsername, "birthday", datePicker
                        .getYear() + "-" + month + "-" + datePicker.getDayOfMonth());
            }
        });
    }

    /**
     * 功能：设置性别
     */
    private void showSexDialog() {
        // A two-option dialog; the current choice is preselected from the stored "gender".
        final Dialog dialog = DialogUtil.showDialog(this, this.getLayoutInflater().inflate(R.layout.dialog_sex_choose,
                null), "other");
        dialog.setCanceledOnTouchOutside(true);
        final RadioButton manRtb = (RadioButton) dialog.findViewById(R.id.rtb_man);
        final RadioButton womanRtb = (RadioButton) dialog.findViewById(R.id.rtb_woman);
        Button cancel = (Button) dialog.findViewById(R.id.oneself_changesex_cancel);
        Button ok = (Button) dialog.findViewById(R.id.oneself_changesex_confirm);
        // Only a stored "m" checks male; any other value, including empty, checks female.
        if (getStringValue("gender") != null && getStringValue("gender").equals("m")) {
            manRtb.setChecked(true);
            womanRtb.setChecked(false);
        } else {
            manRtb.setChecked(false);
            womanRtb.setChecked(true);
        }
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The checked button gives "m" or "f"; the request is sent and the preference
                // saved at once, before the server replies.
                Map<String, String> params = new HashMap<String, String>();
                List<Map<String, String>> task = new ArrayList<Map<String, String>>();
                String gender = "";
                if (manRtb.isChecked()) {
                    gender = "m";
                } else if (womanRtb.isChecked()) {
                    gender = "f";
                }
                params.put("json", "{\"gender\":\"" + gender + "\"}");
                task.add(params);
                ProgressUtil.showProgressDialog(SelfInformationActivity.this, getString(R.string.oneself_toast_edit1));
                mUserService.editUserInfo(task, SelfInformationActivity.this);
                SharedPrefUtil.saveState(SelfInformationActivity.this, Constants.currentUsername, "gender", gender);
                dialog.dismiss();
            }
        });
        // Each click sets both buttons, so exactly one stays checked and gender is never left empty.
        manRtb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                manRtb.setChecked(true);
                womanRtb.setChecked(false);
            }
        });
        womanRtb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                manRtb.setChecked(false);
                womanRtb.setChecked(true);
            }
        });
    }

    /**
     * Requests the signature status asynchronously; CustomResponse with FLAG_SIGN_INFO handles the
     * reply and closes the progress dialog on failure.
     */
    public void getSignInfo() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        okHttpUtils.enqueueAsyGet("https://app-server.example/workspace/api/v2017/sign/name/info", "user profile", new
                OkHttpCallBack(SelfInformationActivity.this, new SelfInformationActivity.CustomResponse
                (FLAG_SIGN_INFO)), true);

    }

    /**
     * Fetches the signature image as a stream; CustomResponse with FLAG_SIGN_FILE decodes it into
     * ivSignature.
     */
    public void getSignFile() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        okHttpUtils.enqueueAsyGetStream("https://app-server.example/workspace/api/v2017/sign/name", "user profile", new
                OkHttpCallBack(SelfInformationActivity.this, new SelfInformationActivity.CustomResponse
                (FLAG_SIGN_FILE)), true);
    }

    /**
     * One callback type for both signature requests, with flag choosing how a successful body is
     * read.
     */
    class CustomResponse implements IOkHttpResponse {
        int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            // Any failure closes the progress dialog and shows a generic toast, whichever request
            // failed.
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(SelfInformationActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody response) {
            switch (flag) {
                case FLAG_SIGN_INFO:
                    // An absent or empty body becomes "", which setSign ignores, so the row stays
                    // as the layout defined it.
                    String jsonStr = "";
                    if (response != null && response.getData() != null && !TextUtils.isEmpty(response.getData()
                            .toString())) {
                        jsonStr = response.getData().toString();
                    }
                    setSign(jsonStr);
                    break;
                case FLAG_SIGN_FILE:
                    if (response == null || response.getData() == null) {
                        return;
                    }

                    // Only a ByteArrayOutputStream body is decoded; bytes that BitmapFactory can't
                    // decode leave the current image unchanged.
                    if (response.getData() instanceof ByteArrayOutputStream) {
                        byte[] data = ((ByteArrayOutputStream) response.getData()).toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap == null) {
                            return;
                        }
                        ivSignature.setImageBitmap(bitmap);
                    }
                    break;
            }
        }
    }

    private void setSign(String signInfo) {
        // Reads "hasSignName" from the JSON: true shows the image view and starts getSignFile,
        // false shows the add-signature text instead.
        if (TextUtils.isEmpty(signInfo)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(signInfo);
            // getBoolean throws when the key is missing or not a boolean; that is caught below and
            // the visibility is left as it was.
            boolean hasSign = jsonObject.getBoolean("hasSignName");
            if (hasSign) {
                tvAddSign.setVisibility(View.GONE);
                ivSignature.setVisibility(View.VISIBLE);
                getSignFile();
            } else {
                tvAddSign.setVisibility(View.VISIBLE);
                ivSignature.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
