/*
 * Shows the bitmaps of the shared Bimp.bmp list in a ViewPager, with the title bar driving
 * navigation and deletion. The adapter reads Bimp.bmp directly on every call, so removing from
 * that list and notifying the adapter is enough to rebuild the pages. The title counter is
 * refreshed on every page change and after each deletion, and this activity is the click listener
 * passed to the title bar.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.util.TitleUtil;

/**
 * 查看已选的图片(Bimp.bmp)，左右滑动切换，从 "ID" 指定的一张开始。
 * 新建问题时可以删除当前图片：从 Bimp 中移除，以结果码 10000060 返回，调用方据此刷新图片列表；
 * 从问题详情("type" 为 problemDetails)打开时只查看。
 */
public class ShowPhotoActivity extends Activity implements View.OnClickListener {

	private ViewPager mViewPager;
	private PhotoPagerAdapter mAdapter;
	private boolean mCanDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showphoto);
		// Any type other than "problemDetails", including no extra at all, allows deleting.
		mCanDelete = !"problemDetails".equals(getIntent().getStringExtra("type"));
		mViewPager = (ViewPager) findViewById(R.id.showphoto_viewpager);
		mAdapter = new PhotoPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitle();
			}
		});
		int position = getIntent().getIntExtra("ID", 0);
		// An out-of-range ID leaves the pager on the first page.
		if (position >= 0 && position < Bimp.bmp.size()) {
			mViewPager.setCurrentItem(position);
		}
		setTitle();
	}

	/**
	 * 标题：返回、第几张/共几张、删除(可删除时)
	 */
	private void setTitle() {
		// E.g. current item 2 of 5 images shows "3/5"; an empty list shows no counter and no
		// delete button.
		String count = Bimp.bmp.isEmpty() ? "" : (mViewPager.getCurrentItem() + 1) + "/" + Bimp.bmp.size();
		TitleUtil.getTitleUtil().setCommonTitle(this, getString(R.string.app_title_lefttxt2), this, count,
				mCanDelete && !Bimp.bmp.isEmpty() ? getString(R.string.delete) : null, this, false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_titlebarright_btn) {
			int position = mViewPager.getCurrentItem();
			// Guards against a stale position when the list has already shrunk.
			if (position < Bimp.bmp.size()) {
				Bimp.bmp.remove(position);
				// selectedPaths is kept aligned with bmp by index and is only trimmed when it has
				// an entry at that position.
				if (position < Bimp.selectedPaths.size()) {
					Bimp.selectedPaths.remove(position);
				}
				// The counter drops with the list and never goes below 0.
				Bimp.max = Math.max(0, Bimp.max - 1);
				// Set only after a deletion; otherwise the caller gets the default
				// RESULT_CANCELED.
				setResult(Constants.CREAT_TASK_SHOW_PHOTO_RESULTCODE);
				mAdapter.notifyDataSetChanged();
			}
			// Deleting the last image closes the viewer.
			if (Bimp.bmp.isEmpty()) {
				finish();
			} else {
				setTitle();
			}
		} else if (v.getId() == R.id.common_titlebarleft_btn || v.getId() == R.id.common_titlebarleft_imgv
				|| v.getId() == R.id.common_titlebarleft_layout) {
			finish();
		}
	}

	class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Bimp.bmp.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView holding the bitmap at that index of Bimp.bmp.
			ImageView imageView = new ImageView(ShowPhotoActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(Bimp.bmp.get(position));
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// 删除后重新建立各页
			return POSITION_NONE;
		}
	}
}
