/*
 * Entry screen offering login or registration; each button opens its screen only when the network
 * is available, otherwise an error dialog is shown.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;

public class LoginBeforeActivity extends Activity implements View.OnClickListener{
	
	private Button before_login_btn,before_regist_btn;
	private Dialog mDialog;
	private boolean mDialogstate;
	private String mDialogMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_before);
		
		before_login_btn = (Button) findViewById(R.id.before_login_btn);
		before_regist_btn = (Button) findViewById(R.id.before_register_btn);
		
		before_login_btn.setOnClickListener(this);
		before_regist_btn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// The network check comes before the button switch, so while offline neither button does
		// anything but show the dialog.
		if (NetworkUtil.isAvailable(this)) {
			switch (v.getId()) {
			case R.id.before_login_btn:
				startActivity(LoginActivity.class);
				break;
			case R.id.before_register_btn:
				startActivity(RegisterActivity.class);
				break;
			default:
				break;
			}
		} else {
			showDialog(getString(R.string.login_dialog_text1));
		}
	}

	private void showDialog(String msg) {
		mDialogMsg = msg;
		// The dialog's button dismisses it and clears the stored dialog fields.
		mDialog = DialogUtil.showDialog(this, 0, msg, 0, new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
				mDialog = null;
				mDialogMsg = null;
				mDialogstate = false;
			}
		});
	}
	@Override
	protected void onDestroy() {
		// A dialog still open at destroy time is dismissed so it does not outlive its window.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();
	}
	private void startActivity(Class aclass) {
        Intent intent = new Intent();
        intent.setClass(this, aclass);
        // Finishing before starting the target removes this screen from the back stack, so Back
        // from login or register does not return here.
        this.finish();
        this.startActivity(intent);
	}
}
