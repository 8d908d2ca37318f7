/*
 * Signs a user in. login checks the two fields and posts them as one JSON string to the login
 * endpoint on a pool thread. onCallback turns every result into a Message, so the steps that
 * follow run on mHandler's thread. A successful login reply supplies the token and expiry,
 * switches the per-user table names and asks UserService for the workspaces. The workspace reply
 * chooses the current workspace, saves the session through SharedPrefUtil and opens
 * MainTabActivity.
 */
package com.gardevik.cp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.DBOpenHelper;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.DESedeUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录：用户名（手机号、邮箱或账号）和密码。
 * 登录成功后获取工作空间列表，保存StartActivity启动时恢复的登录状态，然后进入主界面（主界面获取用户信息）。
 */
public class LoginActivity extends XieZhuBaseActivity implements View.OnClickListener, ThreadCallback {
	private static final String LOGIN_URL = "https://api.vendor.example/account/login";
	// RegisterActivity 注册成功后返回的结果码
	private static final int REQUEST_REGISTER = 1;
	/**
	 * Only this result code, together with REQUEST_REGISTER and non-null data, fills in the
	 * username and password that registration returns.
	 */
	private static final int RESULT_STATE_REGISTER = 1;

	private EditText mUsername_input, mPassword_input;
	private Button mLogin_btn;
	private TextView mFindpsw_txtv, mFindpswWeb_txtv, mRegister_txtv;
	/**
	 * mUsername and mPassword keep the trimmed input of the latest attempt, because setUserTables
	 * and loginSuccess use them after the network round trips. mToken and mExpiresIn are filled
	 * from the login reply.
	 */
	private String mUsername, mPassword, mToken;
	private long mExpiresIn;
	private UserService mUserService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		TitleUtil.getTitleUtil().setCommonTitle(this, null, null, getString(R.string.login_login), null, null, true);
		mUserService = new UserService(this);

		mUsername_input = (EditText) findViewById(R.id.login_username_input);
		mPassword_input = (EditText) findViewById(R.id.login_password_input);
		mLogin_btn = (Button) findViewById(R.id.login_btn);
		mFindpsw_txtv = (TextView) findViewById(R.id.login_findpsw_txtv);
		mFindpswWeb_txtv = (TextView) findViewById(R.id.login_findpsw_web_txtv);
		mRegister_txtv = (TextView) findViewById(R.id.login_register_txtv);
		mLogin_btn.setOnClickListener(this);
		mFindpsw_txtv.setOnClickListener(this);
		mFindpswWeb_txtv.setOnClickListener(this);
		mRegister_txtv.setOnClickListener(this);

		// 注册成功或上次登录保存的用户名
		String username = (String) SharedPrefUtil.getState(this, String.class, null, "username");
		// The key is not scoped to a user and is the same one loginSuccess writes, so the last
		// user who logged in is prefilled.
		if (username != null) {
			mUsername_input.setText(username);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn:
				login();
				break;
			case R.id.login_findpsw_txtv:
				startActivity(new Intent(this, FindpswActivity.class));
				break;
			case R.id.login_findpsw_web_txtv:
				startActivity(new Intent(this, FindpswNewActivity.class));
				break;
			case R.id.login_register_txtv:
				// Started for a result so that a successful registration can prefill both fields.
				startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_STATE_REGISTER && data != null) {
			mUsername_input.setText(data.getStringExtra("username"));
			mPassword_input.setText(data.getStringExtra("password"));
		}
	}

	private void login() {
		// Both values are trimmed, so a password made only of spaces counts as empty.
		mUsername = mUsername_input.getText().toString().trim();
		mPassword = mPassword_input.getText().toString().trim();
		if (mUsername.equals("")) {
			DialogUtil.showPopupwindow(this, getString(R.string.login_username_notnull));
			return;
		}
		if (mPassword.equals("")) {
			DialogUtil.showPopupwindow(this, getString(R.string.login_password_notnull));
			return;
		}
		// The network is checked only after both fields, so the empty-field messages still appear
		// when offline.
		if (!NetworkUtil.isAvailable(this)) {
			DialogUtil.showPopupwindow(this, getString(R.string.login_dialog_text1));
			return;
		}
		Map<String, String> body = new HashMap<String, String>();
		body.put("username", mUsername);
		body.put("password", mPassword);
		// The request body is a list holding one map whose "json" entry is the serialized
		// username/password object.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", JSON.toJSONString(body));
		list.add(map);
		// The dialog stays open through both requests and is closed either by the failure branch
		// or by loginSuccess.
		ProgressUtil.showProgressDialog(this, getString(R.string.login_dialog_text2));
		ThreadPool.getThreadPool().execute(new RequestAPI(this, "login", LOGIN_URL, list, this));
	}

	@Override
	public void onCallback(Object response, boolean response_success, int type) {
		// Runs on the request thread. Posting the message moves handling to the thread on which
		// mHandler was created.
		Message msg = new Message();
		if (response_success) {
			msg.what = type;
		} else {
			// Every failure becomes 1, whatever the request type, so a failed workspace request is
			// shown with the same failure branch as a failed login.
			msg.what = 1;
		}
		msg.obj = response;
		mHandler.sendMessage(msg);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1://失败，显示服务端返回的信息
					ProgressUtil.dismissProgressDialog();
					// A null, non-string or blank reply falls back to the generic failure text.
					String message = msg.obj instanceof String ? (String) msg.obj : null;
					if (message == null || message.trim().equals("")) {
						message = getString(R.string.login_dialog_text3);
					}
					DialogUtil.showPopupwindow(LoginActivity.this, message);
					break;
				case Constants.LOGIN://登录成功，获取工作空间
					try {
						JSONObject result = new JSONObject(msg.obj.toString());
						mToken = result.getString("access_token");
						// 服务端返回秒，StartActivity按毫秒比较
						mExpiresIn = result.getLong("expires_in") * 1000L;
					} catch (Exception e) {
						e.printStackTrace();
						// A missing or malformed field is treated as a failed login. With a null
						// obj the handler shows the generic failure text and closes the progress
						// dialog.
						onCallback(null, false, Constants.LOGIN);
						return;
					}
					// The token becomes the process-wide current token before the workspace
					// request starts.
					Constants.currentToken = mToken;
					setUserTables();
					mUserService.getWorkspaces(LoginActivity.this);
					break;
				case Constants.GETWORKSPACES://工作空间列表
					@SuppressWarnings("unchecked")
					List<Workspace> workspaces = (List<Workspace>) msg.obj;
					loginSuccess(workspaces);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 每个账号使用自己的表名，与StartActivity相同
	 */
	private void setUserTables() {
		// Worked example: for username u1 the tables become workspace_u1, taskgroup_u1 and so on.
		Constants.currentUsername = mUsername;
		Constants.table_workspace = "workspace_" + mUsername;
		Constants.table_taskgroup = "taskgroup_" + mUsername;
		Constants.table_period = "period_" + mUsername;
		Constants.table_dynamic = "dynamic_" + mUsername;
		Constants.table_document = "document_" + mUsername;
		Constants.table_member = "member_" + mUsername;
		Constants.table_upload_images = "uploadimages_" + mUsername;
		// Runs after every table name is set, so the database helper sees this user's names.
		DBOpenHelper.getDBOpenHelper(this).init();
	}

	/**
	 * 保存工作空间和登录状态，进入主界面。上次使用的工作空间仍在列表中时沿用，否则使用第一个。
	 */
	private void loginSuccess(List<Workspace> workspaces) {
		new UserDao(this).saveWorkspaces(workspaces);
		// Read under the username scope, so each account keeps its own last workspace.
		String workspaceId = (String) SharedPrefUtil.getState(this, String.class, mUsername, "workspaceId");
		Workspace current = null;
		// Every entry is checked. A null saved id never matches, because equals(null) is false.
		for (Workspace workspace : workspaces) {
			if (workspace.getId() != null && workspace.getId().equals(workspaceId)) {
				current = workspace;
			}
		}
		// With an empty list, id, name and creator id are all stored as "".
		if (current == null && workspaces.size() > 0) {
			current = workspaces.get(0);
		}
		String id = current == null ? "" : current.getId();
		String name = current == null ? "" : current.getName();
		String creatorId = current == null ? "" : current.getCreatorId();
		Constants.defaultWordSpaceId = id;
		Constants.setWorkspaceId(id);
		Constants.currentWorkspaceName = name;
		Constants.currentWorkspaceCreatorId = creatorId;

		SharedPrefUtil.saveState(this, mUsername, "defaultworkspaceId", id);
		SharedPrefUtil.saveState(this, mUsername, "workspaceId", id);
		SharedPrefUtil.saveState(this, mUsername, "workspaceName", name);
		SharedPrefUtil.saveState(this, mUsername, "workspaceCreatorId", creatorId);
		// Unscoped keys hold the session that StartActivity restores; the password is stored in
		// DESedeUtil's encrypted form.
		SharedPrefUtil.saveState(this, null, "username", mUsername);
		SharedPrefUtil.saveState(this, null, "password", DESedeUtil.encryptMode(null, mPassword));
		SharedPrefUtil.saveState(this, null, "token", mToken);
		SharedPrefUtil.saveState(this, null, "expires_in", Long.valueOf(mExpiresIn));
		SharedPrefUtil.saveState(this, null, "loginTime", String.valueOf(System.currentTimeMillis()));
		// The login state becomes true only after every value is saved.
		Constants.currentLoginState = true;
		// 新登录的用户信息由主界面重新获取
		Constants.CHECKED_GETINFORMATION = false;

		ProgressUtil.dismissProgressDialog();
		startActivity(new Intent(this, MainTabActivity.class));
		// Finishing removes the login screen, so Back from the main screen does not return to it.
		finish();
	}
}
