/*
 * Runs a two-stage password reset in one screen. First the user types a phone number or email plus
 * the text of a locally drawn picture captcha, and both are checked on the device. Then the screen
 * reveals an SMS-code field and two password fields. getVerifyCode and verifyCodeInfo each start a
 * RequestAPI on the thread pool; onCallback turns the outcome into a Message for mHandler, which
 * updates the UI. mCurrentMode, the submit button's label and mPhoneOrEmailNum carry the stage
 * between clicks.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.R;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.Code;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 找回密码Activity
 */
public class FindpswActivity extends Activity implements OnClickListener,ThreadCallback{
    private static final String GETVERIFYCODE_URL = "https://api.vendor.example/account/code?mobile=";
   	private String mUrl = "https://account.vendor.example/api/code?captcha=mobile&";
	private TextView mFindpsw_remind_txtv;
	private TextView mFindpsw_inputprefix_txtv;
	private EditText mFindpsw_input;
	private Button mFindpsw_submit_btn;
	private TextView mFindpsw_getcode_txtv;
	private RequestAPI mRequestAPI;
	/**
	 * Holds "input_phone", "input_email" or "input_code"; onClick, onKeyDown and switchInputView
	 * branch on it.
	 */
	private String mCurrentMode;
	private Dialog mDialog;
	/**
	 * Account entered in the first stage; getVerifyCode and verifyCodeInfo append it to their
	 * URLs.
	 */
	private String mPhoneOrEmailNum;
	private ImageView mFindpswCodePre;
	private EditText mFindpswCode;
	private LinearLayout find_pwd_split_line;
	private Button mFinspswGetCode;
	/**
	 * Captcha text the user typed, compared with mCodeGenerated.
	 */
	private String mCode;
	private ImageView yanzhengma_img;
	private ImageView yanzhengma_huan;
	private EditText yanzhengma_val;
	private ImageView find_pwd_input1_img;
	private EditText find_pwd_input1;
	private ImageView find_pwd_input2_img;
	private EditText find_pwd_input2;
	private Code code;
	/**
	 * Text of the picture captcha currently shown, regenerated whenever the image is redrawn.
	 */
	private String mCodeGenerated;
	private String mPhone;
	private void setTitle(boolean isFirst) {
		TitleUtil tu = TitleUtil.getTitleUtil();
		tu.setCommonTitle(this, getString(R.string.app_title_lefttxt2), this,
				getString(R.string.findpsw_title), null, null, isFirst);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before any setContentView, so this precedes initView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mUrl=this.getIntent().getStringExtra("url");
		mCurrentMode = this.getIntent().getStringExtra("mode");
		if (mCurrentMode == null) {
			mCurrentMode = "input_phone";
		}
		initView(true);	
	}
	
	private void initView(boolean isFirst) {
		setContentView(R.layout.findpsw);
		// Rebuilding the view always returns to phone mode, whatever mode the intent supplied.
		mCurrentMode = "input_phone";
		setTitle(isFirst);
		mFindpsw_remind_txtv = (TextView) this
				.findViewById(R.id.findpsw_remind_txtv);
		mFindpsw_remind_txtv.setVisibility(View.GONE);
		mFindpsw_inputprefix_txtv = (TextView) this
				.findViewById(R.id.findpsw_inputprefix_txtv);
		mFindpsw_inputprefix_txtv.setVisibility(View.GONE);
		mFindpsw_input = (EditText) this.findViewById(R.id.findpsw_input);
		mFindpsw_input.setHint(getString(R.string.findpsw_editv_hint1));
		mFindpsw_submit_btn = (Button) this
				.findViewById(R.id.findpsw_submit_btn);
		mFindpsw_submit_btn.setText(getString(R.string.findpsw_dialog_text13));
		mFindpsw_submit_btn.setOnClickListener(this);
		mFindpsw_getcode_txtv = (TextView) this
				.findViewById(R.id.findpsw_getcode_txtv);
		mFindpsw_getcode_txtv.setOnClickListener(this);
		mFindpsw_getcode_txtv.setVisibility(View.GONE);
		mFindpswCodePre = (ImageView) this
				.findViewById(R.id.find_pwd_input_code_img);
		mFindpswCodePre.setVisibility(View.GONE);
		mFindpswCode = (EditText) this
				.findViewById(R.id.find_pwd_input_code);
		mFindpswCode.setVisibility(View.GONE);
		mFinspswGetCode = (Button) this.findViewById(R.id.get_code_btn);
		mFinspswGetCode.setVisibility(View.GONE);
		yanzhengma_img = (ImageView) this.findViewById(R.id.yanzhengma_img);
		yanzhengma_huan = (ImageView) this.findViewById(R.id.yanzhengma_huan);
		yanzhengma_val = (EditText) this.findViewById(R.id.findpsw_code_input);
		find_pwd_input1_img = (ImageView) this.findViewById(R.id.find_pwd_pwd_txtv);
		find_pwd_input1 = (EditText) this.findViewById(R.id.find_pwd_psw_input);
		find_pwd_input2_img = (ImageView) this.findViewById(R.id.find_pwd_pwd_again);
		find_pwd_input2 = (EditText) this.findViewById(R.id.find_pwd_psw_input2);
		find_pwd_split_line = (LinearLayout) this.findViewById(R.id.find_pwd_split_layout);
		//生成验证吗
		yanzhengma_img.setImageBitmap(code.getInstance().createBitmap());
		mCodeGenerated = code.getInstance().getCode();
		yanzhengma_huan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Refreshing replaces both the image and the expected text, so a previously shown
				// captcha no longer matches.
				yanzhengma_img.setImageBitmap(code.getInstance().createBitmap());
				mCodeGenerated = code.getInstance().getCode();
			}
		});
	}
	private void switchInputCode() {
		mCurrentMode = "input_code";
		mFindpsw_remind_txtv.setText(mPhoneOrEmailNum);
		mFindpsw_remind_txtv.setVisibility(View.VISIBLE);
		mFindpsw_input.setHint(getString(R.string.findpsw_editv_hint2));
		mFindpsw_input.setText("");
		mFindpsw_submit_btn.setText(getString(R.string.findpsw_dialog_text14));
	}
	
	/**
	 * Second stage: hides the account and picture-code inputs and shows the reset fields, for a
	 * phone number (with its prefix, masked) or an email address (as typed).
	 */
	private void switchInputView() {
		mFindpsw_input.setVisibility(View.GONE);
		yanzhengma_img.setVisibility(View.GONE);
		yanzhengma_huan.setVisibility(View.GONE);
		yanzhengma_val.setVisibility(View.GONE);
		// The reset fields appear only in phone or email mode, and the number prefix only for a
		// phone.
		if (mCurrentMode == "input_phone" || mCurrentMode == "input_email"){
			mFindpsw_inputprefix_txtv.setVisibility(mCurrentMode == "input_phone" ? View.VISIBLE : View.GONE);
			mFindpsw_submit_btn.setText(getString(R.string.findpsw_dialog_text14));
			mFindpsw_remind_txtv.setVisibility(View.VISIBLE);
			// Masks a phone number's middle digits, e.g. "13812345678" becomes "138****5678". Needs
			// at least 7 characters. An email address is shown as typed.
			String show_numString = mCurrentMode == "input_email" ? mPhoneOrEmailNum : mPhoneOrEmailNum.substring(0,3)+"****"+mPhoneOrEmailNum.substring(7,mPhoneOrEmailNum.length());
			mFindpsw_remind_txtv.setText(show_numString);
			mFindpswCodePre.setVisibility(View.VISIBLE);
			mFindpswCode.setVisibility(View.VISIBLE);
			mFinspswGetCode.setVisibility(View.VISIBLE);
			find_pwd_input1_img.setVisibility(View.VISIBLE);
			find_pwd_input1.setVisibility(View.VISIBLE);
			find_pwd_input2_img.setVisibility(View.VISIBLE);
			find_pwd_input2.setVisibility(View.VISIBLE);
			find_pwd_split_line.setVisibility(View.VISIBLE);
			// get_code_btn gets its listener only here, once it becomes visible.
			mFinspswGetCode.setOnClickListener(this);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			// In code mode, the title back button rebuilds the first stage instead of closing.
			if ("input_code".equals(mCurrentMode) == true) { 
				initView(false);
			} else {
				this.finish();
			}
			break;
		case R.id.confirmdialog_right_btn:
			// Closes the confirm dialog raised by the phone or email branch below, which gave this
			// activity as its listener.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			getVerifyCode();
			break;
		case R.id.get_code_btn:
			// Reads the first-stage input, which stays hidden but keeps its text. Only a valid
			// mobile number or email reaches the confirm dialog, whose OK button runs
			// mNextListener.
			if (!mFindpsw_input.getText().toString().trim().equals("")) {
				mPhone = mFindpsw_input.getText().toString().trim();
				if(NetworkUtil.isMobile(mPhone) || NetworkUtil.isEmail(mPhone)) {
					mDialog = DialogUtil
							.showCommonDialog(
									this,
									getString(R.string.register_dialog_text9),
									getString(R.string.register_dialog_text11)
											+ mPhone, null,
									getString(R.string.cancel),
									getString(R.string.ok), null, mNextListener);
				} else {
					DialogUtil.showPopupwindow(this, getString(R.string.findpsw_dialog_text3));
				}
			} else {
				DialogUtil.showPopupwindow(this, getString(R.string.findpsw_dialog_text2));
			}
				break;
		case R.id.findpsw_submit_btn:
			//进行Btn触发
			if(mFindpsw_submit_btn.getText().equals(getString(R.string.findpsw_dialog_text13))) {
				//验证手机格式正确性
				mPhoneOrEmailNum = mFindpsw_input.getText().toString().trim();
				mCode = yanzhengma_val.getText().toString().trim();
				//未输入手机or邮箱
				if(mPhoneOrEmailNum.equals("")){
					DialogUtil.showPopupwindow(this, getString(R.string.findpsw_editv_hint1));
					break;
				}
				else {
					// Email is checked before phone; input that is neither stops here with a
					// popup.
					if(NetworkUtil.isEmail(mPhoneOrEmailNum))
						mCurrentMode="input_email";
					else if (NetworkUtil.isPhone(mPhoneOrEmailNum))
						mCurrentMode="input_phone";
					else {
						DialogUtil.showPopupwindow(this, getString(R.string.findpsw_dialog_text15));
						break;
					}
				}
				//未输入验证码
				if(mCode.equals("")){
					DialogUtil.showPopupwindow(this, getString(R.string.findpsw_dialog_text12));
					break;
				}
				else if (!mCode.toUpperCase().equals(mCodeGenerated.toUpperCase())){
					DialogUtil.showPopupwindow(this, getString(R.string.findpsw_dialog_text16));
					break;
				}
				switchInputView();
				break;
			}
			// Second stage with an SMS code filled in: the new password must be non-empty and
			// typed the same twice before it is sent.
			if (("input_phone".equals(mCurrentMode) == true || "input_email".equals(mCurrentMode) == true) && !mFindpswCode.getText().toString().trim().equals("")) {
				// 已填短信验证码：校验新密码后提交
				if (find_pwd_input1.getText().toString().trim().equals("")) {
					sendHandler(getString(R.string.login_password_notnull));
				} else if (!find_pwd_input1.getText().toString().trim().equals(find_pwd_input2.getText().toString().trim())) {
					sendHandler(getString(R.string.register_dialog_text12));
				} else {
					verifyCodeInfo();
				}
			} else if ("input_phone".equals(mCurrentMode) == true) { 
				if (!mFindpsw_input.getText().toString().trim().equals("")) {
					mPhoneOrEmailNum = mFindpsw_input.getText().toString().trim();
					if(NetworkUtil.isMobile(mPhoneOrEmailNum)){
						mDialog = DialogUtil.showConfirmDialog(this, R.string.findpsw_dialog_title,
								(getString(R.string.findpsw_dialog_text1) + mPhoneOrEmailNum),
								R.string.cancel, R.string.findpsw_dialog_btn1, null, this);
					} else {
						sendHandler(getString(R.string.findpsw_dialog_text3));
					}
				} else {
					sendHandler(getString(R.string.findpsw_dialog_text2));
				}
			} else if ("input_email".equals(mCurrentMode) == true) {
				if (!mFindpsw_input.getText().toString().trim().equals("")) {
					mPhoneOrEmailNum = mFindpsw_input.getText().toString().trim();
					if(NetworkUtil.isEmail(mPhoneOrEmailNum)){
						mDialog = DialogUtil.showConfirmDialog(this, R.string.findpsw_dialog_title,
								(getString(R.string.findpsw_dialog_text7) + ":"
										+ mPhoneOrEmailNum),
								R.string.cancel, R.string.findpsw_dialog_btn1, null,
								this);
					} else {
						sendHandler(getString(R.string.findpsw_dialog_text11));
					}
				} else {
					sendHandler(getString(R.string.register_txtv_text4));
				}
			} else if ("input_code".equals(mCurrentMode) == true) { 
				if (!mFindpsw_input.getText().toString().trim().equals("")) {
					verifyCodeInfo();
				} else {
					sendHandler(getString(R.string.findpsw_dialog_text4));
				}
			} 
			break;
		case R.id.findpsw_getcode_txtv:
			getVerifyCode();
			break;
		}
	}

	private void getVerifyCode() {
		// The account is appended to the URL exactly as typed.
		mUrl = GETVERIFYCODE_URL + mPhoneOrEmailNum;
		ProgressUtil.showProgressDialog(FindpswActivity.this,
				getString(R.string.findpsw_dialog_text8));
		mRequestAPI = new RequestAPI(this, "getVerifyCode",
				mUrl, null, this);
		// The request runs off the UI thread; its result arrives through onCallback.
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * Sends the SMS code with the new password: code= goes on the code URL of this number, and the
	 * body holds identity, captcha and password.
	 */
	private void verifyCodeInfo() {
		// Reuses the code URL of the same account and adds the typed SMS code as a code parameter.
		mUrl = GETVERIFYCODE_URL + mPhoneOrEmailNum + "&code=" + mFindpswCode.getText().toString().trim();
		Map<String, String> body = new HashMap<String, String>();
		body.put("identity", mPhoneOrEmailNum);
		body.put("captcha", mFindpswCode.getText().toString().trim());
		body.put("password", find_pwd_input1.getText().toString().trim());
		// The JSON-serialized body travels as the single value under key "json" in a one-entry
		// list.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", JSON.toJSONString(body));
		list.add(map);
		ProgressUtil.showProgressDialog(FindpswActivity.this,
				getString(R.string.findpsw_dialog_text5));
		mRequestAPI = new RequestAPI(this, "verifyCodeInfo",
				mUrl, list, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	@Override
	public void onCallback(Object object, boolean success,int callid) {
		// Results are posted to mHandler instead of touching views here, so UI work happens on the
		// thread that created the handler.
		Message msg = new Message();
		if (success) {
			switch (callid) {
			case Constants.GETVERIFYCODE:
				msg.obj = object;
				msg.what = Constants.GETVERIFYCODE;
				mHandler.sendMessage(msg);
				break;
			case Constants.VERIFYCODEINFO:
				msg.obj = object;
				msg.what = Constants.VERIFYCODEINFO;
				mHandler.sendMessage(msg);
				break;
			}
		} else {
			// A failure result is cast to String and shown as a popup through what = 1.
			sendHandler((String)object);
		}
	}
	/**
	 * what = 1 makes mHandler show the text as a popup.
	 */
	private void sendHandler(String content) {
		Message msg = new Message();
		msg.obj = content;
		msg.what = 1;
		mHandler.sendMessage(msg);
	}
	/**
	 * Confirm-dialog callback from get_code_btn: clears mDialog after dismissing it, then requests
	 * the code.
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog=null;
			}
			getVerifyCode();
		}
	};
	/**
	 * Counts down 60 seconds in one-second steps, showing the remaining seconds on the send
	 * button, then re-enables it.
	 */
	private CountDownTimer count_timer = new CountDownTimer(60000, 1000) {
		public void onTick(long millisUntilFinished) {
			mFinspswGetCode.setText("再次发送(" + millisUntilFinished / 1000 + ")");
		}
		public void onFinish() {
			mFinspswGetCode.setEnabled(true);
			mFinspswGetCode.setBackgroundColor(Color.parseColor("#5691fd"));
			mFinspswGetCode.setText("发送验证码");
		}
	};
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message first closes the progress dialog opened by getVerifyCode or
			// verifyCodeInfo.
			ProgressUtil.dismissProgressDialog();
			switch (msg.what){
			case 1:
				DialogUtil.showPopupwindow(FindpswActivity.this, (String)msg.obj);
				break;
			case Constants.GETVERIFYCODE:
				DialogUtil.showPopupwindow(FindpswActivity.this, getString(R.string.findpsw_dialog_text9));
				// The send button stays disabled and grey until count_timer finishes, so a new
				// code cannot be requested during the countdown.
				mFinspswGetCode.setEnabled(false);
				mFinspswGetCode.setBackgroundColor(Color.parseColor("#bebebe"));
				count_timer.start();
				break;
			case Constants.VERIFYCODEINFO:
				// A successful reset shows a dialog whose button runs dialogListener and closes
				// the screen.
				mDialog = DialogUtil.showDialog(FindpswActivity.this, 0,
						getString(R.string.findpsw_dialog_text10), 0, dialogListener);
				break;
			}
		}
	};
	
	View.OnClickListener dialogListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The screen finishes only while a dialog is held.
			if (mDialog != null) {
				mDialog.dismiss();
				FindpswActivity.this.finish();
			}
				
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. In code mode it returns to the first stage; otherwise it closes
		// the screen. Other keys return false without reaching the superclass.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("input_code".equals(mCurrentMode) == true){ 
				initView(false);
			} else {
				this.finish();
			}
			ret = true;
		}
		return ret;
	}
	
	protected void onDestroy(){
		mFindpsw_remind_txtv = null;
		mFindpsw_inputprefix_txtv = null;
		mFindpsw_input = null;
		mFindpsw_submit_btn = null;
		mFindpsw_getcode_txtv = null;
		mRequestAPI = null;
		mUrl = null;
		mCurrentMode = null;
		mDialog =  null;
		mPhoneOrEmailNum = null;
		// Cancelling stops pending ticks from writing to the button after the screen is destroyed.
		count_timer.cancel();
		super.onDestroy();
	}
}
