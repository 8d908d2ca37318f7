/*
 * Runs a registration screen that walks a user from entering a phone number or email, through a
 * confirmation dialog and an account lookup, to requesting a verification code and then submitting
 * code and password. The shown screens share one layout; fields such as mCurrentMode, mClickNext
 * and mSelect, plus the button and link texts, decide which step each click means. Lookup, code
 * and email-signup requests run on a thread pool and come back through onCallback, which hands
 * them to mHandler so results are applied on the thread that created the activity. Phone signup
 * goes through an OkHttp post whose CustomResponse ends in handlerRegister.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.SimpleWebViewActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.RegisterBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.DESedeUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.CustomEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册
 */
public class RegisterActivity extends XieZhuBaseActivity implements OnClickListener, ThreadCallback {
    /**
     * Tag passed to CustomResponse so onResponseSuccess knows the reply belongs to the phone
     * signup post made in register().
     */
    private static final int FLAG_REGISTER = 10;
    private final String GETVERIFYCODE_URL = "https://api.vendor.example/account/code?mobile=";
    private final String VERIFYCODEINFO_URL = "https://api.vendor.example/account/signup";
    private final String IDENTITY_URL = "https://api.vendor.example/account/identity?id=";
    /**
     * Result code given to setResult when the dialog_btn handler returns the username and password
     * to the calling activity.
     */
    private final Integer RESULT_STATE_REGISTER = 1;
    private TextView mRegister_remind_txtv, mRegister_psw_txtv, mRegister_clause_txtv, mRegister_privacy_txtv, mRegister_getcode_txtv;
    private Button mRegister_next_btn, mGet_code_btn;
    private CustomEditText mRegister_input, mCode_input, mRegister_psw_input, mRegister_psw_input2;
    private LinearLayout mRegister_selectimg_layout;
    private ImageView mRegister_select_imgv;
    private TextView mRegister_select_txtv;
    private String mUrl;
    private RequestAPI mRequestAPI;
    /**
     * Either "input_phone" or "input_email"; the back handling, the next button and the email link
     * compare against these exact strings.
     */
    private String mCurrentMode = "input_phone";
    /**
     * True once the code-entry step has been shown; back handling uses it to return to the mode's
     * entry screen instead of leaving.
     */
    private boolean mClickNext;
    private String mPhoneOrEmail, mPassWord;
    /**
     * Agreement checkbox state; starts true to match the pressed image inputPhone sets. Sending a
     * code, submitting and switching to email are refused with a message while it is false.
     */
    private boolean mSelect = true;
    Dialog mDialog;
    private UserService mUserService;
    /**
     * Confirm action for the number or address dialog: closes the dialog and starts the account
     * lookup, whose success in mHandler then requests the verification code.
     */
    private OnClickListener mNextListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            identity(mPhoneOrEmail);
        }
    };
    /**
     * Passes this activity as the title bar's click listener, so the title-bar back controls
     * arrive in onClick under the common_titlebarleft cases.
     */
    private void setTitle(Activity activity, int title, boolean isShowBottomColor) {
        TitleUtil.getTitleUtil().setCommonTitle(activity, getString(R.string.app_title_lefttxt2), this, getString(title), null, null, isShowBottomColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content view is set, so this runs before
        // inputPhone calls setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        if(mUserService==null){
        	mUserService=new UserService(this);
        }
        mUrl = getIntent().getStringExtra("url");
        inputPhone(true);
    }

    /**
     * 输入手机号码
     */
    private void inputPhone(boolean isShowBottomColor) {
        mClickNext = false;
        // Re-inflates the layout each time, so every view reference below is looked up again and
        // the fields are cleared; returning to this step always discards earlier input.
        setContentView(R.layout.register_user);
        setTitle(this, R.string.register_title1, isShowBottomColor);
        mCurrentMode = "input_phone";
        mRegister_input = (CustomEditText) findViewById(R.id.register_input);
        mRegister_input.setWidthAndHeight(SystemUtil.dip2px(this, 20), SystemUtil.dip2px(this, 20));
        mRegister_input.setHint(getString(R.string.register_editv_hint1));
        mRegister_input.setText("");
        mCode_input = (CustomEditText) findViewById(R.id.input_code);
        mCode_input.setWidthAndHeight(SystemUtil.dip2px(this, 20), SystemUtil.dip2px(this, 20));
        mCode_input.setHint(getString(R.string.findpsw_editv_hint2));
        mCode_input.setText("");
        mRegister_psw_input = (CustomEditText) findViewById(R.id.register_psw_input);
        mRegister_psw_input.setWidthAndHeight(SystemUtil.dip2px(this, 20), SystemUtil.dip2px(this, 20));
        mRegister_psw_input.setText("");
        mRegister_psw_input2 = (CustomEditText) findViewById(R.id.register_psw_input2);
        mRegister_psw_input2.setText("");
        mRegister_psw_input2.setWidthAndHeight(SystemUtil.dip2px(this, 20), SystemUtil.dip2px(this, 20));
        mRegister_next_btn = (Button) findViewById(R.id.register_next_btn);
        mRegister_next_btn.setOnClickListener(this);
        mGet_code_btn = (Button) findViewById(R.id.get_code_btn);
        mGet_code_btn.setOnClickListener(this);
        mRegister_selectimg_layout = (LinearLayout) findViewById(R.id.register_selectimg_layout);
        mRegister_selectimg_layout.setVisibility(View.VISIBLE);
        mRegister_select_imgv = (ImageView) findViewById(R.id.register_select_imgv);
        mRegister_select_imgv.setBackgroundResource(R.drawable.register_imgv_select_pressed);
        mRegister_select_imgv.setOnClickListener(this);
        mRegister_select_txtv = (TextView) findViewById(R.id.register_select_txtv);
        mRegister_select_txtv.setOnClickListener(this);
        mRegister_clause_txtv = (TextView) findViewById(R.id.register_clause_txtv);
        mRegister_clause_txtv.setOnClickListener(this);
        mRegister_privacy_txtv = (TextView) findViewById(R.id.register_privacy_txtv);
        mRegister_privacy_txtv.setOnClickListener(this);
        mRegister_getcode_txtv = (TextView) findViewById(R.id.register_getcode_txtv);
        mRegister_psw_txtv = (TextView) findViewById(R.id.register_psw_txtv);
        // The email link's meaning depends on its current text; see the register_email_txtv case
        // in onClick.
        findViewById(R.id.register_email_txtv).setOnClickListener(this);
    }

    /**
     * 输入邮箱
     */
    private void inputEmail() {
        // Reuses the current layout without inflating it again, so it relies on inputPhone having
        // already bound the views.
        mClickNext = false;
        mCurrentMode = "input_email";
        setTitle(this, R.string.register_title2, false);
        mRegister_input.setHint(getString(R.string.register_editv_hint2));
        mRegister_input.setText("");
        // Sets the button text the next-button email branch checks for, so the next tap sends the
        // address for confirmation.
        mRegister_next_btn.setText(getString(R.string.register_btn_text1));
        ((View) mCode_input.getParent()).setVisibility(View.GONE);
        ((View) mRegister_psw_txtv.getParent()).setVisibility(View.GONE);
        mRegister_selectimg_layout.setVisibility(View.GONE);
        mRegister_getcode_txtv.setVisibility(View.GONE);
    }

    /**
     * Turns the single input into the code field (it only gets a new hint) and shows the password
     * rows; from here the next button, now labelled ok, reaches the email branch that calls
     * verifyCodeInfo.
     */
    private void inputCode() {
        mClickNext = true;
        setTitle(this, R.string.register_title1, false);
        mRegister_input.setHint(getString(R.string.findpsw_editv_hint2));
        mRegister_input.setText("");
        mRegister_psw_input.setText("");
        mRegister_psw_input2.setText("");
        ((View) mRegister_psw_txtv.getParent()).setVisibility(View.VISIBLE);
        mRegister_next_btn.setText(getString(R.string.ok));
        mRegister_selectimg_layout.setVisibility(View.GONE);
        mRegister_getcode_txtv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_layout:
                // Back logic, repeated in onKeyDown: email entry returns to phone entry, the code
                // step returns to its mode's entry screen, and phone entry closes the activity.
                if ((!mClickNext) && "input_email".equals(mCurrentMode)) {
                    inputPhone(false);
                } else if (mClickNext) {
                    if ("input_phone".equals(mCurrentMode)) {
                        inputPhone(false);
                    } else if ("input_email".equals(mCurrentMode)) {
                        inputEmail();
                    }
                    mClickNext = false;
                } else {
                    finish();
                }
                break;
            case R.id.register_select_txtv:
            case R.id.register_select_imgv:
                select();
                break;
            case R.id.get_code_btn:
                //发送短信
                if (mSelect) {
                    // Same checks as the next button's phone branch: empty input, then mobile
                    // format, then a confirmation dialog whose ok button runs mNextListener.
                    if (mRegister_input.getText().toString().trim().equals("")) {
                        sendHandler(getString(R.string.findpsw_dialog_text2));
                    } else {
                        mPhoneOrEmail = mRegister_input.getText().toString().trim();
                        if (NetworkUtil.isMobile(mPhoneOrEmail)) {
                            mDialog = DialogUtil.showCommonDialog(this, getString(R.string.register_dialog_text9), getString(R.string.register_dialog_text11) + mPhoneOrEmail, null, getString(R.string.cancel),
                                    getString(R.string.ok), null, mNextListener);
                        } else {
                            sendHandler(getString(R.string.findpsw_dialog_text3));
                        }
                    }

                } else {
                    sendHandler(getString(R.string.register_dialog_text4));
                }
                break;
            case R.id.register_getcode_txtv:
        	// Resends a code to the number or address already confirmed, not to whatever the field
        	// now holds.
        	getVerifyCode(mPhoneOrEmail);
                break;
            case R.id.register_next_btn:
                Button t_btn = (Button) v;
                // Branches are chosen by mode and the button's current text, so changing the
                // strings register_btn_text1, register_title1 or ok changes which step a tap
                // performs.
                if ("input_phone".equals(mCurrentMode) && t_btn.getText().equals(getString(R.string.register_btn_text1))) {
                    if (mSelect) {
                        if (mRegister_input.getText().toString().trim().equals("")) {
                            sendHandler(getString(R.string.findpsw_dialog_text2));
                        } else {
                            mPhoneOrEmail = mRegister_input.getText().toString().trim();
                            if (NetworkUtil.isMobile(mPhoneOrEmail)) {
                                mDialog = DialogUtil.showCommonDialog(this, getString(R.string.register_dialog_text9), getString(R.string.register_dialog_text11) + mPhoneOrEmail, null, getString(R.string.cancel),
                                        getString(R.string.ok), null, mNextListener);
                            } else {
                                sendHandler(getString(R.string.findpsw_dialog_text3));
                            }
                        }

                    } else {
                        sendHandler(getString(R.string.register_dialog_text4));
                    }
                } else if (mSelect && t_btn.getText().equals(getString(R.string.register_btn_text1)) && "input_email".equals(mCurrentMode)) {
                    if (mSelect) {
                        if (mRegister_input.getText().toString().trim().equals("")) {
                            sendHandler(getString(R.string.register_txtv_text4));
                        } else {
                            mPhoneOrEmail = mRegister_input.getText().toString().trim();
                            if (NetworkUtil.isEmail(mPhoneOrEmail)) {
                                mDialog = DialogUtil.showCommonDialog(this, getString(R.string.register_dialog_text10), getString(R.string.register_dialog_text11) + mPhoneOrEmail, null, getString(R.string.cancel),
                                        getString(R.string.ok), null, mNextListener);
                            } else {
                                sendHandler(getString(R.string.findpsw_dialog_text11));
                            }
                        }

                    } else {
                        sendHandler(getString(R.string.register_dialog_text4));
                    }
                } else if (t_btn.getText().equals(getString(R.string.register_title1))) {
                    if (mSelect) {
                        if (!mRegister_input.getText().toString().trim().equals("") && !mCode_input.getText().toString().trim().equals("")
                                && !mRegister_psw_input.getText().toString().trim().equals("")
                                && mRegister_psw_input.getText().toString().trim().equals(mRegister_psw_input2.getText().toString().trim())) {
                            mPhoneOrEmail = mRegister_input.getText().toString().trim();
                            if (NetworkUtil.isMobile(mPhoneOrEmail)) {
                                //请求注册
                            	register();

                                mPassWord = mRegister_psw_input.getText().toString().trim();
                                TrackingUtil.setTrackCollect("10", "1000311", true);
                            } else {
                                sendHandler(getString(R.string.findpsw_dialog_text3));
                            }
                        } else {
                            // Reports only the first failed check, in this order: number, code,
                            // password, confirmation mismatch.
                            if (mRegister_input.getText().toString().trim().equals("")) {
                                sendHandler(getString(R.string.findpsw_dialog_text2));
                            } else if (mCode_input.getText().toString().trim().equals("")) {
                                sendHandler(getString(R.string.findpsw_dialog_text4));
                            } else if (mRegister_psw_input.getText().toString().trim().equals("")) {
                                sendHandler(getString(R.string.login_password_notnull));
                            } else if (!mRegister_psw_input.getText().toString().trim().equals(mRegister_psw_input2.getText().toString().trim())) {
                                sendHandler(getString(R.string.register_dialog_text12));
                            }
                        }
                    } else {
                        sendHandler(getString(R.string.register_dialog_text4));
                    }
                } else if (mClickNext && "input_email".equals(mCurrentMode)) {
                    // In the code step the main input holds the verification code; the address
                    // itself comes from mPhoneOrEmail inside verifyCodeInfo.
                    verifyCodeInfo(mRegister_input.getText().toString().trim(), mRegister_psw_input.getText().toString().trim());
                }
                break;
            case R.id.register_privacy_txtv://隐私条款
                startActivity(new Intent(getApplicationContext(), SimpleWebViewActivity.class).putExtra("url", "https://sy.vendor.example/yun/latest/portal/relevant/page/privacy/CHS/APP/index.html").putExtra("title", "隐私条款"));
                break;
            case R.id.register_clause_txtv://用户协议
                startActivity(new Intent(getApplicationContext(), SimpleWebViewActivity.class).putExtra("url", "https://sy.vendor.example/yun/latest/portal/relevant/page/agreement/CHS/APP/index.html").putExtra("title", "用户协议"));
                break;
            case R.id.register_email_txtv:
                TextView textview = (TextView) v;
                // Switches to email entry only from phone mode with the agreement ticked; when the
                // link instead shows findpsw_txtv_text2 it resends the code.
                if (textview.getText().equals(getString(R.string.register_txtv_text3)) && "input_phone".equals(mCurrentMode)) {
                    if (mSelect) {
                        inputEmail();
                    } else {
                        sendHandler(getString(R.string.register_dialog_text4));
                    }
                } else if (textview.getText().equals(getString(R.string.findpsw_txtv_text2))) {
                    getVerifyCode(mPhoneOrEmail);
                }
                break;
            // Returns the entered account and password to the caller under "username" and
            // "password" with RESULT_STATE_REGISTER, then closes.
            case R.id.dialog_btn:
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                Intent intent = new Intent();
                intent.putExtra("username", mPhoneOrEmail);
                intent.putExtra("password", mRegister_psw_input.getText().toString().trim());
                setResult(RESULT_STATE_REGISTER, intent);
                finish();
                break;
        }
    }

    /**
     * Toggles the agreement flag and swaps the checkbox image to match it.
     */
    private void select() {
        if (!mSelect) {
            mSelect = true;
            mRegister_select_imgv.setBackgroundResource(R.drawable.register_imgv_select_pressed);
        } else {
            mSelect = false;
            mRegister_select_imgv.setBackgroundResource(R.drawable.register_imgv_select_default);
        }
    }

    private void identity(String phoneOrEmail) {
        ProgressUtil.showProgressDialog(this, getString(R.string.findpsw_dialog_text8));
        mRequestAPI = new RequestAPI(this, "identity", IDENTITY_URL + Uri.encode(phoneOrEmail), null, this);
        ThreadPool.getThreadPool().execute(mRequestAPI);
    }

    /**
     * 获取手机验证码
     */
    private void getVerifyCode(String phoneOrEmail) {
        ProgressUtil.showProgressDialog(this, getString(R.string.findpsw_dialog_text8));
        // Replaces mRequestAPI, so only the latest request is referenced; the reply arrives in
        // mHandler as GETVERIFYCODE.
        mRequestAPI = new RequestAPI(this, "getVerifyCode", GETVERIFYCODE_URL + Uri.encode(phoneOrEmail), null, this);
        ThreadPool.getThreadPool().execute(mRequestAPI);
    }
    
    /**
     * Reads number, code and password straight from the inputs; only captcha, identity, password
     * and returnTo are serialized, and the reply is handled by CustomResponse tagged
     * FLAG_REGISTER.
     */
    private void register() {
        String identity = mRegister_input.getText().toString().trim();
        String captcha = mCode_input.getText().toString().trim();
        String password = mRegister_psw_input.getText().toString().trim();
        RegisterBean info =  new RegisterBean();
        info.captcha =captcha;
        info.identity = identity;
        info.password = password;
        String data =  FastJsonUtils.toJsonPreFilter(info, new SimplePropertyPreFilter(RegisterBean.class, "captcha", "identity","password","returnTo"));
        IOkHttpResponse iOkHttpcustomResponse = new CustomResponse(FLAG_REGISTER);
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.findpsw_dialog_text5));
        okHttpUtils.enqueueAsyPostWithoutToken("https://xz.vendor.example/workspace/account/api/signup", data, "case list", new OkHttpCallBack(this, iOkHttpcustomResponse), false);
    }

    
    /**
     * 验证验证码
     */
    
    private void verifyCodeInfo(String code, String newPSW) {
        // An ordered JSONObject keeps keys in insertion order, so the body is written as identity,
        // password, captcha.
        JSONObject json = new JSONObject(true);
        json.put("identity", mPhoneOrEmail);
        json.put("password", newPSW);
        json.put("captcha", code);
        String str = json.toJSONString();
        // The request takes a list of parameter maps; here it is one map whose single "json" entry
        // carries the whole body.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("json", str);
        list.add(map);
        ProgressUtil.showProgressDialog(this, getString(R.string.findpsw_dialog_text5));
        mRequestAPI = new RequestAPI(this, "verifyCodeInfo", VERIFYCODEINFO_URL, list, this);
        ThreadPool.getThreadPool().execute(mRequestAPI);
    }

    /**
     * Phone signup success: stores the account and the DESede-encrypted password in shared
     * preferences, opens the login screen and finishes this one.
     */
    private void handlerRegister() {
        ToastUtils.show(this, getString(R.string.register_txtv_text5));

        saveState("username", mPhoneOrEmail);
        saveState("password", DESedeUtil.encryptMode(null, mRegister_psw_input.getText().toString().trim()));

        startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    public void onCallback(Object response, boolean response_success, int type) {
        // Runs on the worker thread; each success type becomes a message with the same what value
        // so mHandler does the UI work. A failure's response is cast to String and shown as a
        // toast.
        Message msg = new Message();
        if (response_success) {
            switch (type) {
                case Constants.IDENTITY://账户查询完成回调
                    msg.obj = response;
                    msg.what = Constants.IDENTITY;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.VERIFYCODEINFO://注册完成回调
                    msg.obj = response;
                    msg.what = Constants.VERIFYCODEINFO;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETVERIFYCODE://获取验证码完成回调
                    msg.obj = response;
                    msg.what = Constants.GETVERIFYCODE;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.REGISTERCOUNT:
                    msg.obj = response;
                    msg.what = Constants.REGISTERCOUNT;
                    mHandler.sendMessage(msg);
                    break;
            }
        } else {
            sendHandler((String) response);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the thread that created
     * the activity and its work runs there, not on the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.IDENTITY://身份验证
                	ProgressUtil.dismissProgressDialog();
                	// A successful account lookup goes straight on to requesting the code, so a
                	// code is only requested once the lookup succeeds.
                	getVerifyCode(mPhoneOrEmail);
                    break;
                // Message type used by sendHandler: dismisses any progress dialog and toasts the
                // text.
                case 1:
                	ProgressUtil.dismissProgressDialog();
                    ToastUtils.show(RegisterActivity.this, msg.obj.toString());
                    break;
               
                case Constants.VERIFYCODEINFO://注册成功
                	ProgressUtil.dismissProgressDialog();
                    DialogUtil.showPopupwindow(RegisterActivity.this, getString(R.string.register_txtv_text5));

                    // Email signup success stores the same credentials as handlerRegister; unlike
                    // that path, it does not call finish.
                    saveState("username", mPhoneOrEmail);
                    saveState("password", DESedeUtil.encryptMode(null, mRegister_psw_input.getText().toString().trim()));

                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                    break;
                case Constants.GETVERIFYCODE://获取验证码
                	//获取验证码成功
                    ProgressUtil.dismissProgressDialog();
                    DialogUtil.showPopupwindow(RegisterActivity.this, getString(R.string.findpsw_dialog_text9));
                    // Locks the send button for the countdown; count_timer restores its colour,
                    // text and enabled state after sixty seconds.
                    mGet_code_btn.setEnabled(false);
                    mGet_code_btn.setBackgroundColor(Color.parseColor("#bebebe"));
                    count_timer.start();
                    // Only email mode moves on to the separate code step; phone mode already shows
                    // its code and password fields.
                    if ("input_email".equals(mCurrentMode)) inputCode();
                    break;
                case Constants.REGISTERCOUNT:
                	ProgressUtil.dismissProgressDialog();
                    break;
            }
        }
    };


    /**
     * Handles replies to the OkHttp phone signup: failure dismisses the progress dialog and shows
     * a generic toast, success dismisses it and acts on the stored flag.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(RegisterActivity.this
                    , getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onResponseSuccess(HttpResponseBody data) {
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            String strOut = "";
            if (data != null) {
                if (data.getData() != null && !TextUtils.isEmpty(data.getData().toString())) {
                    strOut = data.getData().toString();
                }
            }

            if (flag == FLAG_REGISTER) {
                handlerRegister();
            }
        }
    }


    /**
     * 发送handler
     */
    private void sendHandler(String content) {
        // Queues rather than toasting directly, so it can be called from the worker-thread
        // callback too.
        Message msg = new Message();
        msg.obj = content;
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * Writes through SharedPrefUtil with a null second argument; the key and value are passed as
     * given.
     */
    private void saveState(String key, Object value) {
        SharedPrefUtil.saveState(this, null, key, value);
    }

    /**
     * 验证码时间监听
     */
    private CountDownTimer count_timer = new CountDownTimer(60 * 1000, 1 * 1000) {
        // Shows whole seconds left by integer division, e.g. 45300 ms left gives "(45)".
        public void onTick(long millisUntilFinished) {
            mGet_code_btn.setText("再次发送" + "(" + millisUntilFinished / 1000 + ")");
        }

        public void onFinish() {
            mGet_code_btn.setEnabled(true);
            mGet_code_btn.setBackgroundColor(Color.parseColor("#5691fd"));
            mGet_code_btn.setText("发送验证码");
        }
    };

    /**
     * 用户数据统计上传
     */
    private void registerCount() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userID", mPhoneOrEmail);
        map.put("deviceUDID", getDeviceId_2());
        map.put("appVer", getAppVer());
        map.put("sysType", "android");
        map.put("deviceModel", getModel());
        list.add(map);
        mUserService.registerCount(list, RegisterActivity.this);
    }

    /**
     * 获取客户端版本号，获取失败返回默认值
     */
    public String getAppVer() {
        // Returns this package's versionName, or "1.0" when the package lookup throws
        // NameNotFoundException.
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0";
        }
    }

    /**
     * 获取设备品牌和型号，格式为“品牌_型号”
     */
    public String getModel() {
        // Joins brand and model with an underscore, e.g. brand "Brand" and model "X1" give
        // "Brand_X1".
        return android.os.Build.BRAND + "_" + android.os.Build.MODEL;
    }

    /**
     * 获取用户设备号
     */
    private String getDeviceId_2() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // When the telephony device id is null, falls back to the secure ANDROID_ID setting.
        String device_id = telephonyManager.getDeviceId();  //获取设备号
        if (device_id == null) {
            //获取Android设备唯一标识
            device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return device_id;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here with the same steps as the title-bar back button and returns true;
        // any other key returns false, reporting it as not handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if ((!mClickNext) && "input_email".equals(mCurrentMode)) {
                    inputPhone(false);
                } else if (mClickNext) {
                    if ("input_phone".equals(mCurrentMode)) {
                        inputPhone(false);
                    } else if ("input_email".equals(mCurrentMode)) {
                        inputEmail();
                    }
                    mClickNext = false;
                } else {
                    finish();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so onTick and onFinish do not touch the send button after the
        // activity is gone.
        count_timer.cancel();
        mRegister_remind_txtv = null;
        mRegister_input = null;
        mRegister_next_btn = null;
        mRegister_selectimg_layout = null;
        mRegister_select_imgv = null;
        mRequestAPI = null;
        mUrl = null;
        mCurrentMode = null;
        mClickNext = false;
        mPhoneOrEmail = null;
        mSelect = false;
        super.onDestroy();
    }

}
