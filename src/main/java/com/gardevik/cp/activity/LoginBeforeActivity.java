/*
 * Entry screen with two buttons that lead to the login or registration screen once a network check
 * passes. Without a network it shows a dialog with a message, and the dialog's button clears the
 * dialog state. Opening either screen finishes this one first, so pressing back does not return
 * here.
 */
package com.gardevik.cp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.view.R;

public class LoginBeforeActivity extends XieZhuBaseActivity implements
		View.OnClickListener {

	private Button before_login_btn;
	private Button before_regist_btn;
	private Dialog mDialog;
	private String mDialogMsg;
	private boolean mDialogstate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_before);
		before_login_btn = (Button) findViewById(R.id.before_login_btn);
		before_regist_btn = (Button) findViewById(R.id.before_register_btn);
		before_login_btn.setOnClickListener(this);
		before_regist_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// The network is checked on every tap, before the button is told apart.
		if (NetworkUtil.isAvailable(this)) {
			if (v.getId() == R.id.before_login_btn) {
				startActivity(LoginActivity.class);
			} else if (v.getId() == R.id.before_register_btn) {
				startActivity(RegisterActivity.class);
			}
		} else {
			showDialog(getString(R.string.login_dialog_text1));
		}

	}

	/**
	 * Keeps a reference to the dialog so its button and onDestroy can dismiss it.
	 */
	private void showDialog(String msg) {
		mDialogMsg = msg;
		mDialog = DialogUtil.showDialog(LoginBeforeActivity.this, 0,
				mDialogMsg, 0, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						mDialog = null;
						mDialogMsg = null;
						mDialogstate = false;
					}
				});
	}

	/**
	 * This private helper takes a class, which sets it apart from the framework's
	 * startActivity(Intent) that it calls at the end.
	 */
	private void startActivity(Class cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		this.finish();
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still open so it is not left attached to the finished window.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
		super.onDestroy();
	}
}
