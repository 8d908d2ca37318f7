/*
 * Runs a registration screen that collects a phone number (or an email) and then a verification
 * code and a password, switching modes on one layout instead of moving between screens. Submitting
 * a validated phone opens a confirmation dialog, and its OK button calls identity(). When that
 * request succeeds, mHandler chains to getVerifyCode(), which starts a 60-second resend countdown.
 * The register branch sends the code and password to the signup URL. Network calls run on
 * ThreadPool and report back through onCallback, which reposts every result to mHandler so that
 * popups and view changes happen there. mCurrentMode and mClickNext together decide what the
 * title-bar back button and the hardware Back key do.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.DESedeUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.DipUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.widget.CustomEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户注册Activity
 */
@SuppressLint("InlinedApi")
public class RegisterActivity extends Activity implements View.OnClickListener,
		ThreadCallback {
	// 注册章节的文本标识
	private TextView mRegister_remind_txtv;
	/**
	 * Holds the phone number or the email, depending on mode; its trimmed text becomes
	 * mPhoneOrEmail once it passes validation.
	 */
	private CustomEditText mRegister_input;
	/**
	 * The verification code field; the register branch requires its trimmed text to be non-empty.
	 */
	private CustomEditText mCode_input;
	/**
	 * Disabled and greyed while count_timer runs, then restored by its onFinish.
	 */
	private Button mGet_code_btn;
	/**
	 * The password and its confirmation; registration goes ahead only when their trimmed texts are
	 * equal, so "abc" and " abc " count as a match.
	 */
	private CustomEditText mRegister_psw_input;
	private CustomEditText mRegister_psw_input2;
	private TextView mRegister_psw_txtv;
	// 注册章节的按钮
	private Button mRegister_next_btn;
	// 选择按钮
	private LinearLayout mRegister_selectimg_layout;
	private ImageView mRegister_select_imgv;
	private TextView mRegister_select_txtv;
	private TextView mRegister_clause_txtv;
	private TextView mRegister_getcode_txtv;
	/**
	 * The confirmation dialog that is currently open; it is set back to null whenever it is
	 * dismissed, so each dismiss path checks it first.
	 */
	Dialog mDialog;
	/**
	 * Each request method replaces this with a new RequestAPI, so it only refers to the most
	 * recent request.
	 */
	private RequestAPI mRequestAPI;
	/**
	 * Read from the launching Intent's "url" extra in onCreate.
	 */
	private String mUrl;
	// 网络请求接口
	private final String GETVERIFYCODE_URL = "https://api.account.example/account/code?mobile=";
	private final String VERIFYCODEINFO_URL = "https://api.account.example/account/signup";
	private final String IDENTITY_URL = "https://api.account.example/account/identity?id=";
	/**
	 * Result code that the dialog_btn case passes to setResult, together with the username and
	 * password extras.
	 */
	private final Integer RESULT_STATE_REGISTER = 1;
	// 显示当前输入模式
	private String mCurrentMode = "input_phone";
	/**
	 * Set to true only by inputCode and back to false by inputPhone, inputEmail and the back
	 * handlers; true means back returns to the current mode's input screen.
	 */
	private boolean mClickNext = false;
	// 获取到的手机号或邮件名字
	private String mPhoneOrEmail;
	/**
	 * State of the terms checkbox, toggled by select(); every submit path checks it before doing
	 * anything else and otherwise shows register_dialog_text4.
	 */
	private boolean mSelect = true;
	private String mPassWord;
	/**
	 * Created once in onCreate and used by registerCount.
	 */
	private UserService mUserService;

	/**
	 * 初始化标题
	 * 
	 * @param context
	 *            当前Acitvity
	 * @param titleResIdBtn
	 *            标题文字
	 * @param isFirst
	 *            是否是第一次请求
	 */
	private void setTitle(Activity context, int titleResIdBtn, boolean isFirst) {
		// Passes this activity as the listener, so taps on the left title button arrive in onClick
		// as common_titlebarleft_btn.
		TitleUtil.getTitleUtil().setCommonTitle(context,
				this.getString(R.string.app_title_lefttxt2), this,
				getString(titleResIdBtn), null, null, isFirst);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(7);
		if (mUserService == null) {
			mUserService = new UserService(RegisterActivity.this);
		}
		// Stored here; in the code shown, the only other use is being cleared in onDestroy.
		mUrl = getIntent().getStringExtra("url");
		// Builds the first screen; true is forwarded to the title setup as the first-time flag.
		inputPhone(true);

	}

	/**
	 * 初始化控件
	 * 
	 * @param isFirst
	 *            是否是第一次请求
	 */
	private void inputPhone(boolean isFirst) {
		// Inflates the layout again on every call, so every view field is bound afresh and the
		// earlier input is dropped; the back paths rely on this to reset the screen.
		mClickNext = false;
		setContentView(R.layout.register_user);
		setTitle(this, R.string.register_title1, isFirst);
		mCurrentMode = "input_phone";
		mRegister_input = (CustomEditText) findViewById(R.id.register_input);
		// Gives the field's icon a 20dp by 20dp size, converted to pixels for this device.
		mRegister_input.setWidthAndHeight(DipUtil.dip2px(this, 20),
				DipUtil.dip2px(this, 20));
		mRegister_input.setHint(getString(R.string.register_editv_hint1));
		mRegister_input.setText("");
		// 验证码
		mCode_input = (CustomEditText) findViewById(R.id.input_code);
		mCode_input.setWidthAndHeight(DipUtil.dip2px(this, 20),
				DipUtil.dip2px(this, 20));
		mCode_input.setHint(getString(R.string.findpsw_editv_hint2));
		mCode_input.setText("");
		mRegister_psw_input = (CustomEditText) findViewById(R.id.register_psw_input);
		mRegister_psw_input
				.setWidthAndHeight(DipUtil.dip2px(this, 20),
						DipUtil.dip2px(this, 20));
		mRegister_psw_input.setText("");
		mRegister_psw_input2 = (CustomEditText) findViewById(R.id.register_psw_input2);
		mRegister_psw_input2.setText("");
		mRegister_psw_input2
				.setWidthAndHeight(DipUtil.dip2px(this, 20),
						DipUtil.dip2px(this, 20));
		mRegister_next_btn = (Button) findViewById(R.id.register_next_btn);
		mRegister_next_btn.setOnClickListener(this);
		mGet_code_btn = (Button) findViewById(R.id.get_code_btn);
		mGet_code_btn.setOnClickListener(this);
		mRegister_selectimg_layout = (LinearLayout) findViewById(R.id.register_selectimg_layout);
		// 显示选中框
		mRegister_selectimg_layout.setVisibility(View.VISIBLE);
		mRegister_select_imgv = (ImageView) findViewById(R.id.register_select_imgv);
		mRegister_select_imgv
				.setBackgroundResource(R.drawable.register_imgv_select_pressed);
		mRegister_select_imgv.setOnClickListener(this);
		mRegister_select_txtv = (TextView) findViewById(R.id.register_select_txtv);
		mRegister_select_txtv.setOnClickListener(this);
		mRegister_clause_txtv = (TextView) findViewById(R.id.register_clause_txtv);
		mRegister_clause_txtv.setOnClickListener(this);
		mRegister_getcode_txtv = (TextView) findViewById(R.id.register_getcode_txtv);
	}

	/**
	 * 输入email信息
	 */
	private void inputEmail() {
		// Reuses the views that inputPhone bound without inflating again, so inputPhone must have
		// run first.
		mClickNext = false;
		mCurrentMode = "input_email";
		setTitle(this, R.string.register_title2, false);
		mRegister_input.setHint(getString(R.string.register_editv_hint2));
		mRegister_input.setText("");
		((View) mRegister_psw_txtv.getParent()).setVisibility(View.GONE);
		mRegister_selectimg_layout.setVisibility(View.GONE);
		mRegister_getcode_txtv.setVisibility(View.GONE);
	}

	/**
	 * 输入验证码界面
	 */
	private void inputCode() {
		// Marks the code-entry step, so the next back press goes to the input screen for
		// mCurrentMode instead of finishing.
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
		// 返回按钮
		case R.id.common_titlebarleft_btn:
			// Back button: in email mode before the code step it returns to phone input; after the
			// code step it rebuilds the current mode's input screen; otherwise it finishes the
			// activity.
			if (!mClickNext && "input_email".equals(mCurrentMode)) {
				// 如果是输入email
				inputPhone(false);
			} else if (mClickNext) {
				// 如果到了注册界面
				if ("input_phone".equals(mCurrentMode)) {
					inputPhone(false);
				} else if ("input_email".equals(mCurrentMode)) {
					inputEmail();
				}
				mClickNext = false;
			} else {
				// 如果只有手机输入界面
				finish();

			}
			break;
		// 弹出框按钮
		case R.id.dialog_btn:
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			// Hands the registered username and trimmed password back to the caller through
			// setResult and then closes.
			Intent intent = new Intent();
			intent.putExtra("username", mPhoneOrEmail);
			intent.putExtra("password", this.mRegister_psw_input.getText()
					.toString().trim());
			setResult(RESULT_STATE_REGISTER, intent);
			this.finish();
			break;
		// 获取验证码按钮
		case R.id.get_code_btn:
			// Checks in order: terms accepted, field not empty, then NetworkUtil.isMobile. Only a
			// valid mobile number opens the confirmation dialog, whose OK runs mNextListener.
			if (mSelect) {
				if (!mRegister_input.getText().toString().trim().equals("")) {
					mPhoneOrEmail = mRegister_input.getText().toString().trim();
					if (NetworkUtil.isMobile(mPhoneOrEmail)) {
						mDialog = DialogUtil.showCommonDialog(
								RegisterActivity.this,
								getString(R.string.register_dialog_text9), this
										.getString(R.string.register_dialog_text11)
										+ mPhoneOrEmail,
								null, getString(R.string.cancel),
								getString(R.string.ok), null, mNextListener);
					} else {
						sendHandler(getString(R.string.findpsw_dialog_text3));
					}
				} else {
					sendHandler(getString(R.string.findpsw_dialog_text2));
				}
			} else {
				sendHandler(getString(R.string.register_dialog_text4));
			}
			break;
		// Requests a code directly for the stored mPhoneOrEmail, without reading or checking the
		// input field again.
		case R.id.register_getcode_txtv:
			// 请求获取验证码
			getVerifyCode(mPhoneOrEmail);
			break;
		// 下一步按钮
		case R.id.register_next_btn:
			// The branch is picked from mCurrentMode and the button's current label: phone submit,
			// email submit, or register.
			Button button = (Button) v;
			// Phone submit: validates the same way as get_code_btn and ends in the same
			// confirmation dialog.
			if ("input_phone".equals(mCurrentMode)
					&& button.getText().equals(
							RegisterActivity.this
									.getString(R.string.register_btn_text1))) {
				if (mSelect) {
					if (!mRegister_input.getText().toString().trim()
							.equals("")) {
						mPhoneOrEmail = mRegister_input.getText().toString()
								.trim();
						if (NetworkUtil.isMobile(mPhoneOrEmail)) {
							mDialog = DialogUtil.showCommonDialog(
									RegisterActivity.this,
									getString(R.string.register_dialog_text9),
									this.getString(R.string.register_dialog_text11)
											+ mPhoneOrEmail, null,
									getString(R.string.cancel),
									getString(R.string.ok), null, mNextListener);
						} else {
							sendHandler(getString(R.string.findpsw_dialog_text3));
						}
					} else {
						sendHandler(getString(R.string.findpsw_dialog_text2));
					}
				} else {
					sendHandler(getString(R.string.register_dialog_text4));
				}
				// 邮箱输入的下一步按钮
			} else if (mSelect
					&& button.getText()
							.equals(RegisterActivity.this
									.getString(R.string.register_btn_text1))
					&& "input_email".equals(mCurrentMode)) {

				if (mSelect) {
					if (!mRegister_input.getText().toString().trim()
							.equals("")) {
						mPhoneOrEmail = mRegister_input.getText().toString()
								.trim();
						// Email mode checks with NetworkUtil.isEmail and uses a different dialog
						// title, but OK leads through the same mNextListener.
						if (NetworkUtil.isEmail(mPhoneOrEmail)) {
							mDialog = DialogUtil.showCommonDialog(
									RegisterActivity.this,
									getString(R.string.register_dialog_text10),
									this.getString(R.string.register_dialog_text11)
											+ mPhoneOrEmail, null,
									getString(R.string.cancel),
									getString(R.string.ok), null,
									mNextListener
									);
						} else {
							sendHandler(getString(R.string.findpsw_dialog_text11));
						}
					} else {
						sendHandler(getString(R.string.register_txtv_text4));
					}
				} else {
					sendHandler(getString(R.string.register_dialog_text4));
				}
				// 点击注册的确定
			} else if (button.getText().equals(
					RegisterActivity.this
							.getString(R.string.register_title1))) {

				if (mSelect) {
					if (!mRegister_input.getText().toString().trim().equals("")
							&& !mCode_input.getText().toString().trim()
									.equals("")
							&& !mRegister_psw_input.getText().toString().trim()
									.equals("")
							&& mRegister_psw_input
									.getText()
									.toString()
									.trim()
									.equals(mRegister_psw_input2.getText()
											.toString().trim())) {
						mPhoneOrEmail = mRegister_input.getText().toString()
								.trim();
						// Only a value that passes isMobile reaches verifyCodeInfo in this branch.
						if (NetworkUtil.isMobile(mPhoneOrEmail)) {
							verifyCodeInfo(mCode_input.getText().toString()
									.trim(), mRegister_psw_input.getText()
									.toString().trim());
							// Recorded after the request has been queued; verifyCodeInfo itself
							// takes the password as an argument.
							mPassWord = mRegister_psw_input.getText()
									.toString().trim();
						} else {
							sendHandler(getString(R.string.findpsw_dialog_text3));
						}
					} else {
						if (mRegister_input.getText().toString().trim()
								.equals("")) {
							sendHandler(getString(R.string.findpsw_dialog_text2));
						} else if (mCode_input.getText().toString().trim()
								.equals("")) {
							sendHandler(getString(R.string.findpsw_dialog_text4));
						} else if (mRegister_psw_input.getText().toString()
								.trim().equals("")) {
							sendHandler(getString(R.string.login_password_notnull));
						} else if (!mRegister_psw_input.getText().toString()
								.trim()
								.equals(mRegister_psw_input2.getText()
										.toString().trim())) {
							sendHandler(getString(R.string.register_dialog_text12));
						}
					}
				} else {
					sendHandler(getString(R.string.register_dialog_text4));
				}
			}
			break;
		// 选择按钮
		case R.id.register_select_imgv:
			// The checkbox image and its label both toggle the same state.
			select();
			break;
		// 选择按钮
		case R.id.register_select_txtv:
			select();
			break;
		// 《移动产品服务与隐私条款》按钮
		case R.id.register_clause_txtv:
			// Opens the privacy terms page bundled in the app assets in InformationBrowser, titled
			// with register_txtv_text2.
			Intent intent1 = new Intent(RegisterActivity.this,
					InformationBrowser.class);
			intent1.putExtra("url", "file:///android_asset/PrivacyPolicy.html");
			intent1.putExtra("title",
					getString(R.string.register_txtv_text2));
			startActivity(intent1);
			break;
		// 输入邮件
		case R.id.register_email_txtv:
			TextView text = (TextView) v;
			// Switches to email input only in phone mode and only with the terms accepted; a label
			// matching findpsw_txtv_text2 instead asks for a code again.
			if (text.getText().equals(
					RegisterActivity.this
							.getString(R.string.register_txtv_text3))
					&& "input_phone".equals(mCurrentMode)) {
				if (mSelect) {
					inputEmail();
				} else {
					sendHandler(getString(R.string.register_dialog_text4));
				}
			} else if (text.getText().equals(
					RegisterActivity.this
							.getString(R.string.findpsw_txtv_text2))) {
				getVerifyCode(mPhoneOrEmail);
			}
			break;
		}

	}

	/**
	 * 选中按钮
	 */
	private void select() {
		// Flips mSelect and swaps the image between the pressed and default drawables to match.
		if (mSelect == false) {
			mSelect = true;
			mRegister_select_imgv
					.setBackgroundResource(R.drawable.register_imgv_select_pressed);
		} else {
			mSelect = false;
			mRegister_select_imgv
					.setBackgroundResource(R.drawable.register_imgv_select_default);
		}
	}

	/**
	 * 核实账户信息
	 * 
	 * @param phone
	 *            用户电话号
	 */
	private void identity(String phone) {
		// Shows a progress dialog and then queues the identity check; the progress dialog is
		// dismissed later from mHandler.
		ProgressUtil
				.showProgressDialog(this,
						getString(R.string.findpsw_dialog_text8));
		mRequestAPI = new RequestAPI(this, "identity", IDENTITY_URL + phone,
				null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * 请求验证码
	 * 
	 * @param phone
	 *            用户手机号
	 */
	private void getVerifyCode(String phone) {
		ProgressUtil
				.showProgressDialog(this,
						getString(R.string.findpsw_dialog_text8));
		// The result comes back through onCallback, and on success mHandler starts the resend
		// countdown.
		mRequestAPI = new RequestAPI(this, "getVerifyCode", GETVERIFYCODE_URL
				+ phone, null, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	/**
	 * 注册账号
	 * 
	 * @param code
	 *            验证码
	 * @param psw
	 *            新密码
	 */
	private void verifyCodeInfo(String code, String psw) {
		// Builds the JSON body by hand from identity, password and captcha, escaping each value,
		// then sends it as the single "json" entry of a one-map parameter list.
		String json = "{\"identity\":\"" + escapeJson(mPhoneOrEmail)
				+ "\",\"password\":\"" + escapeJson(psw) + "\",\"captcha\":\""
				+ escapeJson(code) + "\"}";
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", json);
		params.add(map);
		ProgressUtil.showProgressDialog(this,
				getString(R.string.findpsw_dialog_text5));
		mRequestAPI = new RequestAPI(this, "verifyCodeInfo",
				VERIFYCODEINFO_URL, params, this);
		ThreadPool.getThreadPool().execute(mRequestAPI);
	}

	// 转义JSON字符串中的反斜杠和引号
	private static String escapeJson(String value) {
		// Backslashes are escaped before quotes so that the backslashes added for quotes are not
		// doubled; for example a"b becomes a\"b and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// onCallback may arrive on a pool thread, so each result is wrapped in a Message and
		// handed to mHandler. Successes keep the payload and use callid as what; failures go
		// through sendHandler as a popup text; a successful callid with no matching case sends
		// nothing.
		Message msg = new Message();
		if (success) {
			switch (callid) {
			// 验证码请求
			case Constants.GETVERIFYCODE:
				msg.obj = object;
				msg.what = Constants.GETVERIFYCODE;
				mHandler.sendMessage(msg);
				break;
			// 注册账号
			case Constants.VERIFYCODEINFO:
				msg.obj = object;
				msg.what = Constants.VERIFYCODEINFO;
				mHandler.sendMessage(msg);
				break;
			// 账号信息核实
			case Constants.IDENTITY:
				msg.obj = object;
				msg.what = Constants.IDENTITY;
				mHandler.sendMessage(msg);
				break;
			case Constants.REGISTERCOUNT:
				msg.obj = object;
				msg.what = Constants.REGISTERCOUNT;
				mHandler.sendMessage(msg);
				break;
			}
		} else {
			sendHandler((String) object);
		}
	}

	// 确认对话框的下一步点击事件：核实账号信息
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		// Closes the confirmation dialog before starting the identity request, whose success then
		// triggers getVerifyCode.
		public void onClick(View v) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			identity(mPhoneOrEmail);
		}
	};
	/**
	 * Counts down 60 seconds in 1-second ticks; at 59000 ms remaining the label shows 59 in
	 * parentheses. onFinish re-enables the button and restores its color and label.
	 */
	private CountDownTimer count_timer=new CountDownTimer(60000, 1000) {

		public void onTick(long millisUntilFinished) {
			mGet_code_btn.setText("再次发送"+"("+millisUntilFinished/1000+")");
		}
		public void onFinish() {
			mGet_code_btn.setEnabled(true);
			mGet_code_btn.setBackgroundColor(Color.parseColor("#5691fd"));
			mGet_code_btn.setText("发送验证码");
		}
	};

	/**
	 * Created as a field while the activity is being built, so this Handler is tied to the thread
	 * that constructs the activity and runs UI work there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent;
			switch (msg.what) {
			// This case has no break and falls through into case 1, so a registerCount result is
			// also shown as a popup.
			case Constants.REGISTERCOUNT:
				ProgressUtil.dismissProgressDialog();
			// 弹出提示框
			case 1:
				ProgressUtil.dismissProgressDialog();
				DialogUtil.showPopupwindow(RegisterActivity.this,
						(String) msg.obj);
				// When the text equals the fixed success message, the username and the password
				// (trimmed, spaces removed, passed through DESedeUtil.encryptMode) are saved, and
				// LoginActivity is started.
				if ("注册成功".equals(
						(String) msg.obj)) {
					saveState("username", mPhoneOrEmail);
					saveState("password",
							DESedeUtil.encryptMode(null,
									mRegister_psw_input.getText().toString().trim()
											.replace(" ", "")));
					Intent loginintent =new Intent(RegisterActivity.this,
							LoginActivity.class);
					startActivity(loginintent);

				}
				break;
			// 请求验证码成功
			case Constants.GETVERIFYCODE:
				// 开始重发验证码倒计时
				ProgressUtil.dismissProgressDialog();
				DialogUtil.showPopupwindow(RegisterActivity.this,
						RegisterActivity.this.getString(R.string.findpsw_dialog_text9));
				// Blocks repeat requests until count_timer finishes.
				mGet_code_btn.setEnabled(false);
				mGet_code_btn.setBackgroundColor(Color.parseColor("#bebebe"));
				count_timer.start();
				break;
			// 注册账号成功
			case Constants.VERIFYCODEINFO:
				// After a successful signup it reports the registration count, shows a popup,
				// saves the credentials and opens LoginActivity; this activity stays open.
				ProgressUtil.dismissProgressDialog();
				// 注册接口调用数
				registerCount();
				DialogUtil.showPopupwindow(RegisterActivity.this,
						RegisterActivity.this.getString(R.string.register_txtv_text5));
				saveState("username", mPhoneOrEmail);
				saveState("password",
						DESedeUtil.encryptMode(null,
								mRegister_psw_input.getText().toString().trim()
										.replace(" ", "")));
				intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(intent);
				break;
			// 核实账号信息成功
			case Constants.IDENTITY:
				// A successful identity check moves straight on to requesting the verification
				// code.
				getVerifyCode(mPhoneOrEmail);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 保存到共享参数
	 * 
	 * @param key
	 * @param value
	 */
	private void saveState(String key, Object value) {
		// Passes null as the store name to SharedPrefUtil together with the key and value.
		SharedPrefUtil.saveState(this, null, key, value);
	}
	
	private void registerCount() {
		// Builds one map with the account, a device id, the app version, "android" and
		// brand_model, then passes it to the user service with this activity as the callback.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("userID", this.mPhoneOrEmail);
		map.put("deviceUDID", getDeviceId_2());
		map.put("appVer", getAppVer());
		map.put("sysType", "android");
		map.put("deviceModel", getModel());
		
		
		list.add(map);
		mUserService.registerCount(list, this);
	}
	
	public String getAppVer(){
		// Keeps "1.0" when the package lookup throws NameNotFoundException.
		String versionName = "1.0";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public String getModel(){
		// Joins brand and model with an underscore; brand "A" and model "B1" give "A_B1".
		String brand = android.os.Build.BRAND;
		String model = android.os.Build.MODEL;
		return brand + "_" + model;
	}
	
	private String getDeviceId_2() {
		// Uses the telephony device id when it is non-null, and otherwise falls back to
		// Settings.Secure.ANDROID_ID.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = null;
		if (telephonyManager.getDeviceId() == null) {
			deviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} else {
			deviceID = telephonyManager.getDeviceId();
		}
		return deviceID;
	}
	/**
	 * 发出Handler消息
	 * 
	 * @param content
	 *            收到的信息
	 */
	private void sendHandler(String content) {
		// What 1 sends the text to mHandler's popup case, which is how every validation and
		// failure message is shown.
		Message msg = new Message();
		msg.obj = content;
		msg.what = 1;
		mHandler.sendMessage(msg);
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 注意，不是onKeyUp事件
		// android.view.KeyEvent.KEYCODE_BACK = 4
		boolean result = false;
		// Handles the Back key the same way as the title back button and returns true to consume
		// it; other keys return false without calling super.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (!mClickNext && "input_email".equals(mCurrentMode)) {
				// 如果是输入email
				inputPhone(false);
				result = true;
			} else if (mClickNext) {
				// 如果到了注册界面
				if ("input_phone".equals(mCurrentMode)) {
					inputPhone(false);
				} else if ("input_email".equals(mCurrentMode)) {
					inputEmail();
				}
				mClickNext = false;
				result = true;
			} else {
				// 如果只有手机输入界面
				finish();
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so that onTick and onFinish no longer update the button after the
		// activity is destroyed.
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
