/*
 * Reacts to an incoming push: the base service handles the intent first, then the "body" extra is
 * parsed into a UMessage, an integer type is read from body.extra of its raw JSON, and unless the
 * type is 7 or 8 a two-button dialog with the message title and text is shown over MainTabActivity
 * when ActivityManagerUtil holds that screen.
 */
package com.gardevik.cp.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengPushIntentService extends UmengBaseIntentService{
	 
        @Override
        protected void onMessage(Context context, Intent intent) {
            super.onMessage(context, intent);
            String message = intent.getStringExtra("body");  
            try {   
                UMessage msg = new UMessage(new JSONObject(message));
                JSONObject obj = msg.getRaw();
                String title = msg.title;
                String text = msg.text;
                // Stays 0 when body, extra or type is absent, and 0 passes the check below, so
                // such messages still show the dialog.
                int type = 0;
                try {
					// getJSONObject and getInt throw JSONException for a missing or mistyped key;
					// the inner catch keeps that from skipping the dialog.
					JSONObject body = obj.getJSONObject("body");
	                if(body != null){
	                	JSONObject extra = body.getJSONObject("extra");
	                	if(extra != null){
	                		type = extra.getInt("type");
	                	}
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				} 
	            //类型7、8的消息不弹窗
	            if(type != 7 && type != 8){
	            	//提示推送消息
	             	if (ActivityManagerUtil.getObject("MainTabActivity") != null) {
	             		// The push SDK calls onMessage on its worker thread, so the dialog is made and
	             		// shown on the main screen's UI thread.
	             		final MainTabActivity main = (MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
	             		main.runOnUiThread(new Runnable() {
	             			@Override
	             			public void run() {
	             				mdialog = DialogUtil.showCommonDialog(main, 
	             						getString(R.string.delete_dialog_title), 
	             						title, 
	             						text, 
	             						getString(R.string.cancel), 
	             						getString(R.string.document_confirm), 
	             						null, 
	             						null); 
	             				mdialog.show();
	             			}
	             		});
	            	}
	            }
            } catch (JSONException e) {   
               // Reached when the body extra is not valid JSON; no dialog is shown then.
               e.printStackTrace();   
            }   
        }  
        /**
         * Holds the latest dialog created on the UI thread; each push that shows a dialog replaces
         * the reference.
         */
        private Dialog mdialog;
        
}
