/*
 * Routes the launch straight on: it copies every extra of the incoming intent into a new one and
 * sends it to the main tabs when Constants.currentLoginState is true, otherwise to the
 * login/register choice, then closes itself.
 */
package com.gardevik.cp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.view.R;

/**
 * 启动页：StartActivity已恢复登录状态，未过期的登录直接进入主界面，否则进入登录/注册选择页。
 * 启动时的intent参数原样传给下一个界面。
 */
public class StartSplash extends XieZhuBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_splash);
		Intent intent = new Intent();
		// Copying the extras lets whatever the launch carried reach the chosen screen unchanged.
		intent.putExtras(getIntent());
		if (Constants.currentLoginState) {
			intent.setClass(this, MainTabActivity.class);
		} else {
			intent.setClass(this, LoginBeforeActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
