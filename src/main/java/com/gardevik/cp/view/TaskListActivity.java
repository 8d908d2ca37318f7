/*
 * Shows a task group's periods as swipeable tabs. onCreate reads the TaskGroup extra into the
 * static taskGroup, fills the title bar, copies the period names into the static titles array and
 * then builds the pager. Each page is a new TaskProceedActivity fragment that gets the period
 * name, the period id and the group. The static isActive flag tracks whether the app is in front.
 * On the first resume after the app returns without network, a dialog offers a logout that sends
 * the user to LoginActivity.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.gardevik.cp.activity.LoginActivity;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.Period;
import com.gardevik.cp.bean.TaskGroup;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskListActivity extends FragmentActivity implements View.OnClickListener {

	private int count;
	private ViewPager mViewPager;
	private TabPageIndicator indicator;
	/**
	 * Static and shared by getPageTitle and getCount. It is filled in onCreate before the adapter
	 * exists.
	 */
	private static String[] titles = null;
	public static TaskGroup taskGroup;
	/**
	 * Static, so it describes the app rather than one instance. onStop clears it and onResume sets
	 * it.
	 */
	public static boolean isActive = false;

	private TabPageIndicatorAdapter adapter;
	private List<Period> periods = new ArrayList<Period>();
	private int type;

	/**
	 * Kept in a field so the dialog's own button listener can dismiss it.
	 */
	Dialog commonDialog;

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared only when the whole app leaves the foreground, so moving between this app's
		// activities keeps the flag set.
		if (!Util.isAppOnForeground(TaskListActivity.this)) {
			// 切换到后台
			isActive = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The network check runs only on the first resume after isActive was cleared.
		if (!isActive) {
			isActive = true;
			if (!Util.isNetworkAvailable(TaskListActivity.this)) {
				commonDialog = DialogUtil.showDialog(TaskListActivity.this,
						0,
						getString(R.string.neterrorlogin), 0,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 退出文档操作，清楚缓存数据
								if (ActivityManagerUtil.getObject("DocumentFragment") != null) {
									DocumentFragment documentFragment = (DocumentFragment) ActivityManagerUtil
											.getObject("DocumentFragment");
									DocumentFragment.isExit = true;
									documentFragment.disposeReloginResource();
								}
								if (commonDialog != null) {
									commonDialog.dismiss();
								}
								loginOut();
							}
						});
			}
		}
	}

	// 退出登录
	public void loginOut() {
		// Clears the login flag and the saved login time. The four workspace preferences are
		// blanked only when a default workspace id is set. It then opens LoginActivity and
		// finishes this activity and the registered MainTabActivity.
		Constants.currentLoginState = false;

		SharedPrefUtil.remove(TaskListActivity.this,
				"loginTime");
		if (Constants.defaultWordSpaceId != null
				&& !"".equals(Constants.defaultWordSpaceId)) {
			// 清空用户默认的协作空间
			SharedPrefUtil.saveState(TaskListActivity.this,
					Constants.currentUsername,
					"workspaceId", "");
			SharedPrefUtil.saveState(TaskListActivity.this,
					Constants.currentUsername,
					"workspaceName", "");
			SharedPrefUtil.saveState(TaskListActivity.this,
					Constants.currentUsername,
					"workspaceCreatorId", "");
			SharedPrefUtil.saveState(TaskListActivity.this,
					Constants.currentUsername,
					"defaultworkspaceId", "");
		}
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		Intent intent = new Intent(TaskListActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
		mainTabActivity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tasklist);
		// getExtras returns null when the intent has no extras, so the caller must supply a
		// "taskGroup" extra.
		taskGroup = (TaskGroup) getIntent().getExtras().getSerializable(
				"taskGroup");
		// Must run after taskGroup is assigned, because setTitle reads the group name.
		setTitle(this);
		periods = taskGroup.getPeriods();
		// titles[i] and periods.get(i) share the index i, and getItem relies on this.
		count = periods.size();
		titles = new String[count];
		for (int i = 0; i < count; i++) {
			titles[i] = periods.get(i).getName();
		}
		initViewpager();
	}

	private void initViewpager() {
		// 实例化TabPageIndicator然后设置ViewPager与之关联
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		mViewPager = (ViewPager) findViewById(R.id.tasktab_list_viewpager);
		adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
		// Lets the pager keep up to count pages on each side of the current one. Example: with 4
		// periods, every period page stays alive.
		mViewPager.setOffscreenPageLimit(count);
		mViewPager.setAdapter(adapter);
		indicator.setViewPager(mViewPager);
		indicator.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	public void setTitle(Activity context) {
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		titleDatas.put("layoutId", R.layout.common_titlebar);
		titleDatas.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();

		// left
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_text", getString(R.string.app_title_lefttxt2));
		leftMap.put("view_bg", R.color.transparent);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);
		// center
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		// Names longer than 7 characters are passed through Util.subStringForName with a limit of
		// 7.
		if (taskGroup.getName().length() > 7) {
			centerMap.put("view_text", Util.subStringForName(
					taskGroup.getName(), 7));
		} else {
			centerMap.put("view_text", taskGroup.getName());
		}
		viewDatas.add(centerMap);

		// right
		Map<String, Object> rightRoot = new HashMap<String, Object>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(rightRoot);

		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		// This button's listener is the activity, so onClick opens TaskNewCreateActivity.
		rightMap.put("view_bg", R.drawable.icon_add);
		rightMap.put("view_listener", this);
		viewDatas.add(rightMap);

		TitleUtil.getTitleUtil()
				.setTitle(context, titleDatas, viewDatas, false);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			this.finish();
			break;
		case R.id.common_titlebarright_btn:
			Intent intent  = new Intent();
			intent.setClass(TaskListActivity.this, TaskNewCreateActivity.class);
			// onActivityResult checks only the result code, not this request code.
			startActivityForResult(intent, 10027);
			break;
			
		}
	}

	/**
	 * Dismisses the popup and, only with network, starts TaskNewCreateActivity without a result
	 * and finishes this activity.
	 */
	private View.OnClickListener createNewTaskListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			DialogUtil.dismissPopupWindow(TaskListActivity.this);
			// 创建任务
			if (NetworkUtil.isAvailable(TaskListActivity.this)) {
				Intent intent = new Intent();
				intent.setClass(TaskListActivity.this,
						TaskNewCreateActivity.class);
				TaskListActivity.this.startActivity(intent);
				TaskListActivity.this.finish();
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 11099){
			// With FragmentPagerAdapter's default getItemPosition, pages that already exist are
			// kept. The call refreshes the count and titles.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		mViewPager = null;
		super.onDestroy();
	}

	/**
	 * 为选项卡绑定监听器
	 */
	class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		/**
		 * Switches the pager to the tab index stored at construction.
		 */
		public TabOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
		}
	}

	/**
	 * ViewPager适配器
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Called only when the adapter needs a page that does not exist yet. The arguments carry
		 * the tab title, the period id as "taskId" and the whole group.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new TaskProceedActivity();
			Bundle args = new Bundle();
			args.putString("arg", titles[position].toString());
			args.putString("taskId", periods.get(position).getId());
			args.putSerializable("taskGroup", taskGroup);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position].toString();
		}

		@Override
		public int getCount() {
			// Equals count, since titles is sized from the periods in onCreate.
			return titles.length;
		}
	}

	/**
	 * 设置ViewPage的滑动监听
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Registered through the indicator. All three callbacks have empty bodies.
		 */
		@Override
		public void onPageSelected(int arg0) {
		}
	}

}
