/*
 * Keeps the pager, the activity title and the tab label colours in step with the tab host's
 * selected tab. onTabChanged only posts this object to a Handler, and run then does the work on a
 * later pass of the looper of the thread that built the listener. The count must not exceed the
 * tab widget's child count, and each tab view must contain maintab_item_textv.
 */
package com.gardevik.cp.service;

import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.view.R;

public class TabHostListener implements TabHost.OnTabChangeListener,Runnable{
	private ViewPager mViewPager;
	private Handler mHandler;
	private FragmentTabHost mTabHost;
	private MainTabActivity mContext;
	private int mCount;
	
	public TabHostListener(MainTabActivity context, ViewPager viewPager,FragmentTabHost tabHost,int count){
		this.mContext = context;
		this.mViewPager = viewPager;
		this.mTabHost = tabHost;
		this.mHandler = new Handler();
		this.mCount = count;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Even a zero delay defers run until the current tab-change call has returned.
		mHandler.postDelayed(this, 0);
	}

	@Override
	public void run() {
		mContext.setTitle(mTabHost.getCurrentTab());
		if(mViewPager.getCurrentItem() != mTabHost.getCurrentTab()){
			mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		}
		for (int i = 0; i < mCount; i++) {
			TextView itemTv = (TextView)(mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.maintab_item_textv));
			if(mTabHost.getCurrentTab() == i){
				itemTv.setTextColor(mContext.getResources().getColor(R.color.maintab_textcolor_pressed));
			}else{
				itemTv.setTextColor(mContext.getResources().getColor(R.color.maintab_textcolor_default));
			}
		}
	}

}
