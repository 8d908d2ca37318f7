/*
 * Displays one member's name, phone, email and avatar from a User passed in the intent, and lets
 * the phone and email icons start a call or a mail. onCreate sets a custom title bar, binds the
 * views and fills them, falling back to a placeholder string for blank fields; the avatar is
 * loaded through AsyncImageLoader with rounded-corner settings applied first. onClick repeats the
 * blank checks before acting, and onDestroy drops the references.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会员信息
 * @FileName:com.gardevik.cp.view.MemberInfoActivity.java
 */
public class MemberInfoActivity extends Activity implements View.OnClickListener{
    //异步加载
  	private AsyncImageLoader mAsyncImageLoader;
	
	//电话，头像，邮件控件
	private ImageView mMemberinfo_phone_imgv,mMemberinfo_head_imgv,mMemberinfo_email_imgv;
	//姓名，电话，邮件控件
	private TextView mMemberinfo_name_txtv,mMemberinfo_phone_txtv,mMemberinfo_email_txtv;
	//用户信息
	private User mUser;
	
	/**
	 * 设置顶部bar信息
	 */
	private void setTitle(){
		//设置titlebar内容，中部左右
		setMemberTitle(this, getString(R.string.app_title_lefttxt2), this, "", null, null,true);
	}
	
	/**
	 * 设置顶部bar
	 * @param context
	 * @param left         左部按钮内容
	 * @param leftListener 左部按钮监听
	 * @param center       中部文字内容
	 * @param right        右部按钮内容
	 * @param rightListener 右部按钮监听
	 */
	@SuppressWarnings("deprecation")
	private void setMemberTitle(Activity context,String left,View.OnClickListener leftListener,
			                   String center,String right,View.OnClickListener rightListener,
			                   boolean isSystemTitle){
		// Left and right entries get text, background and listener only when their text is
		// non-null; otherwise just the view id is passed. setTitle passes an empty centre, a left
		// label whose clicks reach this activity's onClick, and null for the right.
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar_member);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String,Object>>();
		//组装左边按钮显示内容
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		if (left != null) {
			leftMap.put("view_text", left);
			leftMap.put("view_bg", R.color.transparent);
			leftMap.put("view_listener", leftListener);
		}
		viewDatas.add(leftMap);
		//组装中部显示内容
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		centerMap.put("view_text", center);
		viewDatas.add(centerMap);
		//右边按钮
		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		if (right != null) {
			rightMap.put("view_text", right);
			rightMap.put("view_bg", R.color.transparent);
			rightMap.put("view_listener", rightListener);
		}
		viewDatas.add(rightMap);
		
		//显示titlebar
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, isSystemTitle);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature has to be requested before setContentView, so this order must be
		// kept.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.memberinfo);
		setTitle();
		
		 //异步加载图片
		if (mAsyncImageLoader == null) {
			// Created once per instance; onDestroy clears it.
			mAsyncImageLoader = new AsyncImageLoader();
		}
	    //获取用户信息
		mUser=(User)getIntent().getSerializableExtra("user");
		
		//电话，头像，邮件控件
		mMemberinfo_phone_imgv=(ImageView)findViewById(R.id.memberinfo_phone_imgv);
		// Only the phone and email icons get click listeners; the avatar does not.
		mMemberinfo_phone_imgv.setOnClickListener(this);
		mMemberinfo_head_imgv=(ImageView)findViewById(R.id.memberinfo_head_imgv);
		mMemberinfo_email_imgv=(ImageView)findViewById(R.id.memberinfo_email_imgv);
		mMemberinfo_email_imgv.setOnClickListener(this);
		//姓名，电话，邮件控件
		mMemberinfo_name_txtv=(TextView)findViewById(R.id.memberinfo_name_txtv);
		mMemberinfo_phone_txtv=(TextView)findViewById(R.id.memberinfo_phone_txtv);
		mMemberinfo_email_txtv=(TextView)findViewById(R.id.memberinfo_email_txtv);
		
		//设置控件的内容
		if (mUser!=null) {
			//姓名+电话+邮箱
		mMemberinfo_name_txtv.setText((mUser.getName()!=null && !mUser.getName().trim().equals(""))?
				mUser.getName():getString(R.string.memberinfo_text3));
		// Each field shows its value unless it is null or blank after trimming, e.g. a mobile of "
		// " trims to "" and shows the memberinfo_text3 placeholder. If no User was passed, the
		// views keep their layout text and no avatar is loaded.
		mMemberinfo_phone_txtv.setText((mUser.getMobile()!=null && !mUser.getMobile().trim().equals(""))?
				mUser.getMobile():getString(R.string.memberinfo_text3));
		mMemberinfo_email_txtv.setText((mUser.getEmail()!=null && !mUser.getEmail().trim().equals(""))?
				mUser.getEmail():getString(R.string.memberinfo_text3));
			//设置圆角无边框的头像
			mAsyncImageLoader.setPaintColor("#eaecf0");
			mAsyncImageLoader.setOutSidePaintColor("#bebebe");
			// Paint colours and the corner radius are set before displayImage so the avatar is
			// drawn with them.
			mAsyncImageLoader.setRoundCornerDip(13);
		    //设置头像图片
			mAsyncImageLoader.displayImage(mMemberinfo_head_imgv, mUser.getImageUrl(), false);
		}
	}

	@Override
	public void onClick(View v) {
	switch (v.getId()) {
	case R.id.common_titlebarleft_btn://关闭
		this.finish();
		break;
	// Calls only with a number that is non-null and not blank after trimming, otherwise shows a
	// short toast; the email case below follows the same rule.
	case R.id.memberinfo_phone_imgv://拨打电话
		//呼电话
		if (mUser!=null&&(mUser.getMobile()!=null&&!mUser.getMobile().trim().equals(""))) {
			NetworkUtil.callPhone(this, mUser.getMobile());
		}else{
			Toast.makeText(this, getString(R.string.phone_none), Toast.LENGTH_SHORT).show();
		}
		break;
	case R.id.memberinfo_email_imgv://发邮件
		//发邮件
		if (mUser!=null&&(mUser.getEmail()!=null&&!mUser.getEmail().trim().equals(""))) {
			DialogUtil.sendMail(this, mUser.getEmail());
		}else{
			Toast.makeText(this, getString(R.string.email_none), Toast.LENGTH_SHORT).show();
		}
		break;
	default:
		break;
	}
	}
	
	@Override
	protected void onDestroy() {
		// Drops the activity's references to its loader, views and user before the superclass
		// teardown.
		mAsyncImageLoader=null;
		mMemberinfo_phone_imgv=null;
		mMemberinfo_head_imgv=null;
		mMemberinfo_email_imgv=null;
		mMemberinfo_name_txtv=null;
		mMemberinfo_phone_txtv=null;
		mMemberinfo_email_txtv=null;
		mUser=null;
		super.onDestroy();
	}
}
