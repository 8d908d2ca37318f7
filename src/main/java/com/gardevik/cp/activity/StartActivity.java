/*
 * Routes each app launch to its first screen. If the guide version saved in preferences is missing
 * or differs from the current version name, the launching intent is pointed at the guide screen.
 * Otherwise the saved user's table names and workspace state are copied into Constants, the saved
 * token is reused if the login has not expired, the database helper is initialised, and the intent
 * is pointed at the splash screen. Both branches then restart the same intent with task flags and
 * close this activity.
 */
package com.gardevik.cp.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.dao.DBOpenHelper;
import com.gardevik.cp.util.PackageUtil;
import com.gardevik.cp.util.SharedPrefUtil;

public class StartActivity extends XieZhuBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String curtVc = PackageUtil.getVersionName(this);
		String shownGuideVersion = (String)SharedPrefUtil.getState(StartActivity.this,
				String.class, null, "naviChange");
		if(shownGuideVersion==null||!shownGuideVersion.equals(curtVc)){
			//当前版本首次启动  显示引导页
			getIntent().setClass(StartActivity.this, NaviHelpActivity.class);
		}else{
			// With no saved username, none of the per-user table names or workspace fields below
			// are set here.
			String username=getState("username");
			if(username!=null){
				Constants.currentUsername = username;
				// Every table name ends with the username, so user "ann" gets "workspace_ann",
				// "taskgroup_ann" and so on, which keeps each account's rows in its own tables.
				Constants.table_workspace="workspace_"+username;
				Constants.table_taskgroup="taskgroup_"+username;
				Constants.table_period="period_"+username;
				Constants.table_dynamic="dynamic_"+username;
				Constants.table_document="document_"+username;
				Constants.table_member="member_"+username;
				Constants.table_upload_images="uploadimages_"+username;
				
				Constants.defaultWordSpaceId = (String)SharedPrefUtil.getState(StartActivity.this,
						String.class, username, "defaultworkspaceId");
				
				Constants.setWorkspaceId((String)SharedPrefUtil.getState(StartActivity.this,
						String.class, username, "workspaceId"));
				Constants.currentWorkspaceName = (String)SharedPrefUtil.getState(StartActivity.this,
						String.class, username, "workspaceName");
				Constants.currentWorkspaceCreatorId = (String)SharedPrefUtil.getState(StartActivity.this,
						String.class, username, "workspaceCreatorId");
				
				Constants.currentUserNikName = (String)SharedPrefUtil.getState(StartActivity.this,
						String.class, username, "fullname");
			}
			long expirationTime = (Long)SharedPrefUtil.getState(StartActivity.this,
					Long.class, null, "expires_in");
			String loginPsw=getState("password");
			String loginTime=getState("loginTime");
			// 登录未过期时沿用保存的token
			if(username!=null&&loginPsw!=null&&
					loginTime!=null&& 
					System.currentTimeMillis()-Long.parseLong(loginTime)<=expirationTime){
					// Reached only when the username, password and loginTime are all saved and the
					// elapsed milliseconds do not exceed expires_in. For example, loginTime 1000
					// at now 5000 with expires_in 3600000 gives 4000, which is within the limit.
					Constants.currentToken = (String)SharedPrefUtil.getState(StartActivity.this,
							String.class, null, "token");
					Constants.currentLoginState = true;
			}
			DBOpenHelper dbOpenHelper = DBOpenHelper.getDBOpenHelper(StartActivity.this);
			// The database is prepared before the splash screen starts.
			dbOpenHelper.init();
			// setClass changes only the target, so extras on the launching intent carry over to
			// the next screen.
			getIntent().setClass(this, StartSplash.class);
			PackageManager packageManager=getPackageManager();
			PackageInfo packInfo;
			try {
				packInfo = packageManager.getPackageInfo(getPackageName(), 1);
				int appVer=packInfo.versionCode;
				String appVc=packInfo.versionName;
			} 
			
			catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		// Set for both branches just before the launch, then this activity finishes and leaves the
		// back stack.
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(getIntent());
		finish();
	}
	
	/**
	 * Reads a String preference with null as the third argument, as the non-user-specific reads in
	 * onCreate do.
	 */
	private String getState(String key){
		String value=(String)SharedPrefUtil.getState(StartActivity.this,String.class, null, key);
		return value;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
