/*
 * Shows a three-page introduction pager and, from its last page, records the installed version and
 * moves on to the login/register choice. onCreate inflates one view per image/text pair, hands
 * that fixed list to an inline PagerAdapter that adds and removes the same view objects, and uses
 * a page listener to show the start button only on the final page. onClick is the single exit: it
 * saves the version under "naviChange", starts LoginBeforeActivity and finishes.
 */
package com.gardevik.cp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.util.PackageUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：当前版本首次启动时显示。最后一页的按钮记录当前版本（"naviChange"，StartActivity读取），
 * 然后进入登录/注册选择页。
 */
public class NaviHelpActivity extends XieZhuBaseActivity implements View.OnClickListener {

	/**
	 * PAGE_IMAGES and PAGE_TEXTS are read in parallel by index, so both arrays must keep the same
	 * length and order; the loop is bounded by PAGE_IMAGES alone.
	 */
	private static final int[] PAGE_IMAGES = {R.drawable.navi_page1, R.drawable.navi_page2, R.drawable.navi_page3};
	private static final int[] PAGE_TEXTS = {R.string.navi_page_text1, R.string.navi_page_text2, R.string.navi_page_text3};

	private ViewPager mViewPager;
	private Button mStartBtn;
	private List<View> mPages = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_navi_help);
		for (int i = 0; i < PAGE_IMAGES.length; i++) {
			// Inflated with no parent, because the adapter attaches each page to the pager itself
			// in instantiateItem.
			View page = getLayoutInflater().inflate(R.layout.navi_help_page, null);
			((ImageView) page.findViewById(R.id.navi_page_img)).setImageResource(PAGE_IMAGES[i]);
			((TextView) page.findViewById(R.id.navi_page_txtv)).setText(PAGE_TEXTS[i]);
			mPages.add(page);
		}
		mStartBtn = (Button) findViewById(R.id.navi_start_btn);
		mStartBtn.setOnClickListener(this);
		// Hidden at start since the pager opens on page 0; only a page selection can make it
		// visible.
		mStartBtn.setVisibility(View.GONE);
		mViewPager = (ViewPager) findViewById(R.id.navi_viewpager);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The pages are built once and reused, so the same View is returned as the page
				// key and isViewFromObject can compare by identity.
				container.addView(mPages.get(position));
				return mPages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// 只在最后一页显示进入按钮
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages the last index is 2, so the button shows on position 2 and
				// hides again when the user swipes back to 0 or 1.
				mStartBtn.setVisibility(position == mPages.size() - 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.navi_start_btn) {
			// Saving the current version name before leaving is what marks this introduction as
			// seen for this version.
			SharedPrefUtil.saveState(this, null, "naviChange", PackageUtil.getVersionName(this));
			startActivity(new Intent(this, LoginBeforeActivity.class));
			finish();
		}
	}
}
