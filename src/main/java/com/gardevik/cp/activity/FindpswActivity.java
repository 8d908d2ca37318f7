/*
 * Drives a two-stage password reset. In the first stage the user types a phone number or e-mail
 * address and the text of a locally drawn image captcha. The submit handler sorts the input into a
 * mode, compares the captcha and calls switchInputView to reveal the SMS-code and new-password
 * fields. getVerifyCode and verifyCodeInfo build a URL and run a RequestAPI on the thread pool.
 * Results come back through onCallback as Messages, so mHandler updates views and closes the
 * progress dialog. mCurrentMode and mPhoneOrEmailNum are set in stage one and read by everything
 * after it.
 */
package com.gardevik.cp.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.Code;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for its own views and for the confirm dialog, and as the
 * ThreadCallback of its requests, so one onClick switch routes clicks by view id.
 */
public class FindpswActivity extends XieZhuBaseActivity implements
		View.OnClickListener, ThreadCallback {
	private TextView mFindpsw_remind_txtv;
	private TextView mFindpsw_inputprefix_txtv;
	private EditText mFindpsw_input;
	private Button mFindpsw_submit_btn;
	private TextView mFindpsw_getcode_txtv;
	private EditText mFindpswCode;
	private ImageView mFindpswCodePre;
	private Button mFinspswGetCode;

	private RequestAPI mRequestAPI;
	/**
	 * Ends in "mobile=", so callers append the URL-encoded identity; verifyCodeInfo also adds
	 * "&code=".
	 */
	private final String GETVERIFYCODE_URL = "https://api.vendor.example/account/code?mobile=";
	/**
	 * Replaced by the "url" extra in onCreate and rebuilt by each request method before it runs.
	 */
	private String mUrl = "https://account.vendor.example/api/code?captcha=mobile&";

	/**
	 * Holds "input_phone", "input_email" or "input_code"; the back handling and the second-stage
	 * submit branches read it.
	 */
	private String mCurrentMode;
	private Dialog mDialog;
	/**
	 * Identity captured by the first-stage submit; the masked reminder text and both requests use
	 * it.
	 */
	private String mPhoneOrEmailNum;

	private ImageView yanzhengma_img, yanzhengma_huan, find_pwd_input1_img,
			find_pwd_input2_img;
	private EditText yanzhengma_val, find_pwd_input1, find_pwd_input2;
	private Code code;
	/**
	 * mCodeGenerated is the expected text of the captcha image on screen, and mCode is what the
	 * user typed.
	 */
	private String mCodeGenerated, mCode;
	private LinearLayout find_pwd_split_line;

	/**
	 * Passes this activity as the title bar's listener, so its left controls arrive in onClick.
	 */
	private void setTitle(boolean isShowBottomColor) {
		TitleUtil.getTitleUtil().setCommonTitle(this,
				getString(R.string.app_title_lefttxt2), this,
				getString(R.string.findpsw_title), null, null, isShowBottomColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mUrl = getIntent().getStringExtra("url");
		mCurrentMode = getIntent().getStringExtra("mode");
		// A missing "mode" extra falls back to phone entry.
		if (mCurrentMode == null) {
			this.mCurrentMode = "input_phone";
		}
		initView(true);
	}

	/**
	 * Inflates the layout again, so a second call from the back handling drops typed text. It
	 * hides the reminder, prefix, SMS-code field and get-code controls, and draws a fresh captcha.
	 */
	private void initView(boolean isShowBottomColor) {
		setContentView(R.layout.findpsw);
		this.mCurrentMode = "input_phone";
		setTitle(isShowBottomColor);

		mFindpsw_remind_txtv = (TextView) this.findViewById(R.id.findpsw_remind_txtv);
		mFindpsw_remind_txtv.setVisibility(View.GONE);
		mFindpsw_inputprefix_txtv = (TextView) this.findViewById(R.id.findpsw_inputprefix_txtv);
		mFindpsw_inputprefix_txtv.setVisibility(View.GONE);
		mFindpsw_input = (EditText) this.findViewById(R.id.findpsw_input);
		mFindpsw_input.setHint(this.getString(R.string.findpsw_editv_hint1));
		mFindpsw_submit_btn = (Button) this .findViewById(R.id.findpsw_submit_btn);
		// This label is the stage marker: onClick compares the button text with this string to
		// decide whether stage one is running.
		mFindpsw_submit_btn.setText(this.getString(R.string.findpsw_dialog_text13));
		mFindpsw_submit_btn.setOnClickListener(this);
		mFindpsw_getcode_txtv = (TextView) this.findViewById(R.id.findpsw_getcode_txtv);
		mFindpsw_getcode_txtv.setOnClickListener(this);
		mFindpsw_getcode_txtv.setVisibility(View.GONE);
		mFindpswCodePre = (ImageView) findViewById(R.id.find_pwd_input_code_img);
		mFindpswCodePre.setVisibility(View.GONE);
		mFindpswCode = (EditText) findViewById(R.id.find_pwd_input_code);
		mFindpswCode.setVisibility(View.GONE);
		mFinspswGetCode = (Button) findViewById(R.id.get_code_btn);
		mFinspswGetCode.setVisibility(View.GONE);

		yanzhengma_img = (ImageView) this.findViewById(R.id.yanzhengma_img);
		yanzhengma_huan = (ImageView) this.findViewById(R.id.yanzhengma_huan);
		yanzhengma_val = (EditText) this.findViewById(R.id.findpsw_code_input);
		find_pwd_input1_img = (ImageView) this .findViewById(R.id.find_pwd_pwd_txtv);
		find_pwd_input1 = (EditText) this .findViewById(R.id.find_pwd_psw_input);
		find_pwd_input2_img = (ImageView) this .findViewById(R.id.find_pwd_pwd_again);
		find_pwd_input2 = (EditText) this .findViewById(R.id.find_pwd_psw_input2);
		find_pwd_split_line = (LinearLayout) this .findViewById(R.id.find_pwd_split_layout);
		// createBitmap is called before getCode here and on refresh, and the stored value is what
		// submit compares against.
		yanzhengma_img.setImageBitmap(code.getInstance().createBitmap());
		mCodeGenerated = code.getInstance().getCode();
		// The refresh icon redraws the captcha and replaces the expected text, so a value typed
		// for the previous image no longer matches.
		yanzhengma_huan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yanzhengma_img.setImageBitmap(code.getInstance().createBitmap());
				mCodeGenerated = code.getInstance().getCode();
			}
		});

	}

	/**
	 * Enters "input_code" mode. It shows the identity unmasked, empties mFindpsw_input for reuse
	 * and sets the submit label to text14, so the next submit takes the second-stage branch.
	 */
	private void switchInputCode() {
		mCurrentMode = "input_code";
		mFindpsw_remind_txtv.setText(mPhoneOrEmailNum);
		mFindpsw_remind_txtv.setVisibility(View.VISIBLE);
		mFindpsw_input.setHint(this.getString(R.string.findpsw_editv_hint2));
		mFindpsw_input.setText("");
		mFindpsw_submit_btn.setText(this.getString(R.string.findpsw_dialog_text14));
	}

	/**
	 * The first-stage inputs are always hidden; the code and password fields are shown in phone and
	 * e-mail mode.
	 */
	private void switchInputView() {
		mFindpsw_input.setVisibility(View.GONE);
		yanzhengma_img.setVisibility(View.GONE);
		yanzhengma_huan.setVisibility(View.GONE);
		yanzhengma_val.setVisibility(View.GONE);
		mFindpsw_submit_btn.setText(this.getString(R.string.findpsw_dialog_text14));
		if (mCurrentMode == "input_phone" || mCurrentMode == "input_email") {
			mFindpsw_inputprefix_txtv.setVisibility(mCurrentMode == "input_phone" ? View.VISIBLE : View.GONE);
			mFindpsw_remind_txtv.setVisibility(View.VISIBLE);
			// A phone number keeps the first three characters and everything from index 7 on, e.g.
			// "13812345678" becomes "138****5678". An e-mail address is shown as typed.
			String mPhoneOrEmailNumStr = mCurrentMode == "input_email" ? mPhoneOrEmailNum : mPhoneOrEmailNum.substring(0, 3) + "****" + mPhoneOrEmailNum.substring(7, mPhoneOrEmailNum.length());
			mFindpsw_remind_txtv.setText(mPhoneOrEmailNumStr);
			mFindpswCodePre.setVisibility(View.VISIBLE);
			mFindpswCode.setVisibility(View.VISIBLE);
			mFinspswGetCode.setVisibility(View.VISIBLE);
			find_pwd_input1_img.setVisibility(View.VISIBLE);
			find_pwd_input1.setVisibility(View.VISIBLE);
			find_pwd_input2_img.setVisibility(View.VISIBLE);
			find_pwd_input2.setVisibility(View.VISIBLE);
			find_pwd_split_line.setVisibility(View.VISIBLE);
			// The get-code button gets its listener only here, once stage one has passed.
			mFinspswGetCode.setOnClickListener(this);
		}
	}
	/**
	 * Runs for 60 seconds and ticks each second after mHandler starts it. The seconds shown use
	 * integer division, so 59980 ms remaining shows as 59. onFinish enables the button again and
	 * restores its blue colour and label.
	 */
	private CountDownTimer count_timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			mFinspswGetCode.setText("再次发送(" + (millisUntilFinished / 1000)+")");// 停留60秒
		}
		@Override
		public void onFinish() {
			mFinspswGetCode.setEnabled(true);
			mFinspswGetCode.setBackgroundColor(Color.parseColor("#5691fd"));
			mFinspswGetCode.setText("发送验证码");
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_layout:
			// Same rule as onKeyDown: from "input_code" the first stage is rebuilt, otherwise the
			// activity closes.
			if ("input_code".equals(mCurrentMode)) {
				initView(false);
			} else {
				finish();
			}
			break;
		// Right button of the confirm dialog built in the submit branches, which passes this
		// activity as its listener.
		case R.id.confirmdialog_right_btn:
			if (mDialog != null) {
				mDialog.dismiss();
			}
			getVerifyCode();
			break;
		case R.id.findpsw_getcode_txtv:
			getVerifyCode();
			break;
		case R.id.findpsw_submit_btn: {
			// Stage one runs while the label is still text13; switchInputView changes it to
			// text14.
			if (this.mFindpsw_submit_btn.getText().equals(this.getString(R.string.findpsw_dialog_text13))) {
				mPhoneOrEmailNum = this.mFindpsw_input.getText().toString().trim();
				mCode = this.yanzhengma_val.getText().toString().trim();
				// Checks run in order: empty, e-mail, phone, then rejection. E-mail is tested
				// first, so input accepted by both tests becomes e-mail mode. Empty or
				// unrecognised input returns before the captcha is read.
				if (mPhoneOrEmailNum.equals("")) {
					DialogUtil.showPopupwindow(this, this.getString(R.string.findpsw_editv_hint1));
					return;
				} else if (NetworkUtil.isEmail(mPhoneOrEmailNum)) {
					this.mCurrentMode = "input_email";
				} else if (NetworkUtil.isPhone(mPhoneOrEmailNum)) {
					this.mCurrentMode = "input_phone";
				} else {
					DialogUtil.showPopupwindow(this,this.getString(R.string.findpsw_dialog_text15));
					return;
				}
				if (mCode.equals("")) {
					DialogUtil.showPopupwindow(this,this.getString(R.string.findpsw_dialog_text12));
					return;
				}
				// Compared case-insensitively, so "aB3x" typed against "AB3X" passes.
				if (!mCode.toUpperCase().equals(mCodeGenerated.toUpperCase())) {
					DialogUtil.showPopupwindow(this,this.getString(R.string.findpsw_dialog_text16));
					return;
				}
				switchInputView();
			} else {
				// Once an SMS code is typed, the new password is checked. An empty first field is
				// reported first, then a mismatch, and only then is the request sent. Both fields
				// are trimmed, so " abc" equals "abc".
				if (("input_phone".equals(mCurrentMode) || "input_email".equals(mCurrentMode)) && !mFindpswCode.getText().toString().trim().equals("")) {
					// 已填短信验证码：校验新密码后提交
					if (find_pwd_input1.getText().toString().trim().equals("")) {
						sendHandler(this.getString(R.string.login_password_notnull));
					} else if (!find_pwd_input1.getText().toString().trim().equals(find_pwd_input2.getText().toString().trim())) {
						sendHandler(this.getString(R.string.register_dialog_text12));
					} else {
						verifyCodeInfo();
					}
				} else if ("input_phone".equals(mCurrentMode)) {
					if (!mFindpsw_input.getText().toString().trim().equals("")) {
						mPhoneOrEmailNum = mFindpsw_input.getText().toString().trim();
						if (NetworkUtil.isMobile(mPhoneOrEmailNum)) {
							mDialog = DialogUtil.showConfirmDialog(this, R.string.findpsw_dialog_title,
									this.getString(R.string.findpsw_dialog_text1) + mPhoneOrEmailNum,
									R.string.cancel,
									R.string.findpsw_dialog_btn1 ,null, this);
						} else {
							sendHandler(this.getString(R.string.findpsw_dialog_text3));
						}
					} else {
						sendHandler(this.getString(R.string.findpsw_dialog_text2));
					}
				} else if ("input_email".equals(mCurrentMode)) {
					if (!mFindpsw_input.getText().toString().trim().equals("")) {
						mPhoneOrEmailNum = mFindpsw_input.getText().toString().trim();
						if (NetworkUtil.isEmail(mPhoneOrEmailNum)) {
							mDialog = DialogUtil.showConfirmDialog(this,R.string.findpsw_dialog_title,this.getString(R.string.findpsw_dialog_text7)+ ":"+ mPhoneOrEmailNum,R.string.cancel,R.string.findpsw_dialog_btn1,null, this);
						} else {
							sendHandler(this.getString(R.string.findpsw_dialog_text11));
						}
					} else {
						sendHandler(this.getString(R.string.register_txtv_text4));
					}
				} else if ("input_code".equals(mCurrentMode)) {
					if (!mFindpsw_input.getText().toString().trim().equals("")) {
						verifyCodeInfo();
					} else {
						sendHandler(this.getString(R.string.findpsw_dialog_text4));
					}
				}
			}
			break;
		}
		// Accepts a mobile number or an e-mail address. The OK button of the dialog goes to
		// mNextListener.
		case R.id.get_code_btn: {
			if (!mFindpsw_input.getText().toString().trim().equals("")) {
				mPhone = mFindpsw_input.getText().toString().trim();
				if (NetworkUtil.isMobile(mPhone) || NetworkUtil.isEmail(mPhone)) {
					mDialog = DialogUtil.showCommonDialog(this,
							getString(R.string.register_dialog_text9),
							getString(R.string.register_dialog_text11) + mPhone,
							null, getString(R.string.cancel),
							getString(R.string.ok), null, mNextListener);
				} else {
					DialogUtil.showPopupwindow(this,
							this.getString(R.string.findpsw_dialog_text3));
				}
			} else {
				DialogUtil.showPopupwindow(this,
						this.getString(R.string.findpsw_dialog_text2));
			}
			break;
		}
		default:
			break;
		}
	}

	private String mPhone;
	/**
	 * Dismisses the dialog and clears mDialog before asking for a code.
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			getVerifyCode();
		}
	};

	/**
	 * The number is URL-encoded into the URL. The progress dialog shown here is closed by mHandler
	 * when any result or error message arrives.
	 */
	private void getVerifyCode() {
		mUrl = GETVERIFYCODE_URL + Uri.encode(mPhoneOrEmailNum);
		ProgressUtil.showProgressDialog(FindpswActivity.this,
				FindpswActivity.this
				.getString(R.string.findpsw_dialog_text8));
		// onCallback passes the result through mHandler before any view is touched.
		mRequestAPI = new RequestAPI(this, "getVerifyCode", mUrl, null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * Sends the SMS code with the new password: code= goes on the code URL of this number, and the
	 * body holds identity, captcha and password.
	 */
	private void verifyCodeInfo() {
		mUrl = GETVERIFYCODE_URL + Uri.encode(mPhoneOrEmailNum) + "&code=" + mFindpswCode.getText().toString().trim();
		Map<String, String> body = new HashMap<String, String>();
		body.put("identity", mPhoneOrEmailNum);
		body.put("captcha", mFindpswCode.getText().toString().trim());
		body.put("password", find_pwd_input1.getText().toString().trim());
		// The JSON body is placed under the key "json" in a one-element list, which is passed to
		// RequestAPI as its parameters.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", JSON.toJSONString(body));
		list.add(map);
		ProgressUtil.showProgressDialog(FindpswActivity.this, FindpswActivity.this.getString(R.string.findpsw_dialog_text5));
		mRequestAPI = new RequestAPI(this, "verifyCodeInfo", mUrl, list, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	@Override
	public void onCallback(Object msg, boolean isSuccess, int tag) {
		Message message = new Message();
		if (isSuccess) {
			switch (tag) {
			case Constants.GETVERIFYCODE:
				message.obj = msg;
				message.what = Constants.GETVERIFYCODE;
				mHandler.sendMessage(message);
				break;
			case Constants.VERIFYCODEINFO:
				message.obj = msg;
				message.what = Constants.VERIFYCODEINFO;
				mHandler.sendMessage(message);
				break;
			}
		} else {
			sendHandler((String) msg);
		}
	}

	/**
	 * what=1 means "show msg.obj as a popup". Local validation errors also go through here, so
	 * they too close any progress dialog.
	 */
	private void sendHandler(String msg) {
		Message message = new Message();
		message.obj = msg;
		message.what = 1;
		mHandler.sendMessage(message);
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the main
	 * looper and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message, so any popup or result first closes the progress dialog.
			ProgressUtil.dismissProgressDialog();
			switch (msg.what) {
			case 1:
				DialogUtil.showPopupwindow(FindpswActivity.this,(String) msg.obj);
				break;
			case Constants.GETVERIFYCODE:
				DialogUtil.showPopupwindow(FindpswActivity.this,
						FindpswActivity.this
								.getString(R.string.findpsw_dialog_text9));
				// The button is disabled and greyed while the countdown runs; onFinish undoes
				// this.
				mFinspswGetCode.setEnabled(false);
				mFinspswGetCode.setBackgroundColor(Color.parseColor("#bebebe"));
				count_timer.start();
				break;
			case Constants.VERIFYCODEINFO:
				// mDialog is set to this dialog, and dialogListener closes the activity when its
				// button is pressed.
				mDialog = DialogUtil.showDialog(FindpswActivity.this,0,FindpswActivity.this.getString(R.string.findpsw_dialog_text10),0,dialogListener);
				break;
			default:
				break;
			}
		}
	};

	View.OnClickListener dialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null) {
				mDialog.dismiss();
				FindpswActivity.this.finish();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("input_code".equals(mCurrentMode)) {
				initView(false);
			} else {
				this.finish();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its callbacks do not change the button after the activity is
		// gone.
		count_timer.cancel();
		mFindpsw_remind_txtv = null;
		mFindpsw_inputprefix_txtv = null;
		mFindpsw_input = null;
		mFindpsw_submit_btn = null;
		mFindpsw_getcode_txtv = null;
		mRequestAPI = null;
		mUrl = null;
		mCurrentMode = null;
		mDialog = null;
		mPhoneOrEmailNum = null;
		super.onDestroy();
	}
}
