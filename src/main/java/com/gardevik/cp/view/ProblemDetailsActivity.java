/*
 * Shows one problem as three swipeable tabs, each the window of a child activity (basic, dynamic,
 * comment) run inside this activity by a LocalActivityManager and placed in a ViewPager. onCreate
 * stores the problem id in the static problemId field before the children are started, because the
 * dynamic child reads it in its own onCreate. It also sizes the tab cursor before the page
 * listener reads its offsets. Tab clicks and swipes both go through the ViewPager, whose page
 * listener recolours the tab labels and slides the cursor image. The activity registers itself in
 * ActivityManagerUtil, forwards camera results to the registered basic-info child and drops both
 * registry entries when destroyed.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProblemDetailsActivity extends Activity implements View.OnClickListener {

	private ImageView mCursorImgv;// 动画图片
	/**
	 * Set in initCursorImgv to centre the cursor bitmap within one third of the screen width;
	 * every cursor offset is built from it.
	 */
	private int mOffset = 0;// 动画图片偏移量
	private ViewPager mViewPager;// Tab页面内容
	private LocalActivityManager mViewManager;// Activity批量管理
	/**
	 * Width in pixels of the cursor bitmap, needed with mOffset to work out the distance of one
	 * tab step.
	 */
	private int mCursorBmpW;

	/**
	 * Static so the child activities can read the id of the problem on screen; each new detail
	 * screen overwrites it.
	 */
	public static String problemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.problem_detail);
		// Registered under this key so other code can look the instance up; onDestroy removes it
		// again.
		ActivityManagerUtil.putObject("ProblemDetailsActivity", this);

		// With false, the right title button's map carries only its id and gets no text or
		// listener.
		setTitle(false, true);

		// Activity方式多视图管理器
		mViewManager = new LocalActivityManager(this, true);
		// The manager is moved to the created state before any child is started, so startActivity
		// in getView runs each child's onCreate straight away.
		mViewManager.dispatchCreate(savedInstanceState);

		if (getIntent() != null) {
			// Must be stored before initViews starts the children, because ProblemDynamicActivity
			// copies problemId in its onCreate.
			problemId = getIntent().getExtras().getString("problemId");
		}
		// Must run before initViews: TaskTabOnPageChangeListener computes its step widths from
		// mOffset and mCursorBmpW when it is constructed.
		initCursorImgv();// 初始化动画
		initViews(0);
		Intent intent = getIntent();
		// page, x and y fall back to 0 when the intent has no such extras.
		page = intent.getIntExtra("page", 0);
		x = intent.getIntExtra("x", 0);
		y = intent.getIntExtra("y", 0);
	}
	int page;
	int x;
	int y;

	private void initCursorImgv() {
		mCursorImgv = (ImageView) findViewById(R.id.problem_detail_cursor);// 动画图片
		Bitmap localBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.tasktab_tabbar_cursor);
		this.mCursorBmpW = localBitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenW = dm.widthPixels;
		// Example: a 720 px screen and a 60 px bitmap give (240 - 60) / 2 = 90, centring the
		// cursor in the first 240 px third.
		mOffset = (screenW / 3 - mCursorBmpW) / 2;//计算偏移缩放量
		Matrix matrix = new Matrix();
		// The matrix only shifts the drawn bitmap; later tab moves are TranslateAnimations of the
		// whole ImageView on top of this shift.
		matrix.postTranslate(mOffset, 0);
		mCursorImgv.setImageMatrix(matrix);//设置动画初始位置
	}

	/**
	 * @Description - 初始化顶部菜单和ViewPager
	 * @param tabNum
	 *            初始选中的页卡
	 */
	private void initViews(int tabNum) {
		// 顶部菜单
		List<TextView> textViews = new ArrayList<TextView>();
		TextView tabbar_basic = (TextView) findViewById(R.id.problem_detail_tabbar_basic);// 问题-基本信息
		textViews.add(tabbar_basic);
		TextView tabbar_dynamic = (TextView) findViewById(R.id.problem_detail_tabbar_dynamic);// 问题-动态信息
		textViews.add(tabbar_dynamic);
		TextView tabbar_comment = (TextView) findViewById(R.id.problem_detail_tabbar_comment);// 问题-讨论信息
		textViews.add(tabbar_comment);

		int len = textViews.size();
		// Every label is reset to the default colour and only the one at tabNum gets the title bar
		// colour.
		for (int i = 0; i < len; i++) {
			textViews.get(i).setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
			if (i == tabNum) {
				textViews.get(tabNum).setTextColor(getResources().getColor(R.color.common_titlebar));
			}
		}

		// Each listener carries its page index, so a click only switches the pager and the page
		// listener does the rest.
		tabbar_basic.setOnClickListener(new TabOnClickListener(0));
		tabbar_dynamic.setOnClickListener(new TabOnClickListener(1));
		tabbar_comment.setOnClickListener(new TabOnClickListener(2));

		mViewPager = (ViewPager) findViewById(R.id.problem_detail_viewPager);// Tab页面内容

		ArrayList<View> list = new ArrayList<View>();
		// Each getView call starts its child at once, so the three children are created here in
		// order under the ids basic, dynamic and comment.
		Intent intent1 = new Intent(this, ProblemBasicActivity.class);
		list.add(getView("basic", intent1));// 设置视图
		Intent intent2 = new Intent(this, ProblemDynamicActivity.class);
		list.add(getView("dynamic", intent2));// 设置视图
		Intent intent3 = new Intent(this, ProblemCommentActivity.class);
		list.add(getView("comment", intent3));// 设置视图

		mViewPager.setAdapter(new TaskTabPagerAdapter(list));
		// The start page is set before the listener exists, so no onPageSelected fires for it; the
		// listener's constructor places the cursor for tabNum instead.
		mViewPager.setCurrentItem(tabNum);
		mViewPager.setOnPageChangeListener(new TaskTabOnPageChangeListener(textViews, tabNum));// 设置tab滚动监听事件
	}

	// 启动子Activity并取得其视图
	private View getView(String id, Intent intent) {
		// The child's decor view becomes one pager page while the child itself stays held by
		// mViewManager under the given id.
		return mViewManager.startActivity(id, intent).getDecorView();
	}

	// TaskTab页面点击事件监听器
	class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TabOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Closes any keyboard open on a child page before the page changes.
			hideKeyboard(v);
			mViewPager.setCurrentItem(index);
		}
	}

	// Tab页面滚动监听事件监听器
	class TaskTabOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * One tab step is two margins plus the bitmap width; with a 720 px screen and a 60 px
		 * bitmap, 90 * 2 + 60 = 240 and two = 480.
		 */
		int one = mOffset * 2 + mCursorBmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量
		int three = one * 3;// 页卡1 -> 页卡4 偏移量

		private int currentIndex;
		List<TextView> textViews;

		public TaskTabOnPageChangeListener(List<TextView> tv, int first) {
			// Starts as a zero move so the default case still has an animation to run.
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0);
			textViews = tv;
			switch (first) {
			case 0:
				animation = new TranslateAnimation(0, 0, 0, 0);
				break;
			case 1:
				animation = new TranslateAnimation(0, one, 0, 0);
				break;
			case 2:
				animation = new TranslateAnimation(0, two, 0, 0);
				break;

			default:
				break;
			}
			// Remembers where the cursor now is, so onPageSelected can pick the start offset of
			// the next slide.
			currentIndex = first;
			animation.setFillAfter(true);// 动画终止时停留在最后一帧，不然会回到没有执行前的状态
			animation.setDuration(300);// 动画持续时间，0.3秒
			mCursorImgv.startAnimation(animation);// 是用ImageView来显示动画的
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// 修改字体颜色
			int len = textViews.size();
			for (int i = 0; i < len; i++) {
				textViews
						.get(i)
						.setTextColor(
								getResources().getColor(
										R.color.maintab_textcolor_default));
				if (i == arg0) {
					textViews.get(arg0).setTextColor(
							getResources().getColor(R.color.common_titlebar));
				}
			}

			// 修改动画位置
			Animation animation = null;
			// The start offset comes from currentIndex and the end from the new page; with the
			// example sizes, going from page 2 to page 1 slides from 480 to 240 px.
			switch (arg0) {
			case 0:
				if (currentIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currentIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				} else if (currentIndex == 3) {
					animation = new TranslateAnimation(three, 0, 0, 0);
				}
				break;
			case 1:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(mOffset, one, 0, 0);
				} else if (currentIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				} else if (currentIndex == 3) {
					animation = new TranslateAnimation(three, one, 0, 0);
				}
				break;
			case 2:
				if (currentIndex == 0) {
					animation = new TranslateAnimation(mOffset, two, 0, 0);
				} else if (currentIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				} else if (currentIndex == 3) {
					animation = new TranslateAnimation(three, two, 0, 0);
				}
				break;
			default:
				break;
			}
			// Updated only after the animation is chosen, since that choice reads the old index.
			currentIndex = arg0;
			animation.setFillAfter(true);// 动画终止时停留在最后一帧，不然会回到没有执行前的状态
			animation.setDuration(300);// 动画持续时间，0.3秒
			mCursorImgv.startAnimation(animation);// 是用ImageView来显示动画的

			// The first tab label is used only for its window token, to close any keyboard left
			// open on the previous page.
			hideKeyboard(textViews.get(0));
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	// 项目ViewPager的Adapter
	class TaskTabPagerAdapter extends PagerAdapter {

		/**
		 * Pages are built once in initViews and kept here; the adapter only attaches and detaches
		 * these views and never creates any.
		 */
		List<View> mViews = new ArrayList<View>();

		public TaskTabPagerAdapter(ArrayList<View> views) {
			mViews = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pViewPager = ((ViewPager) container);
			// Only detaches the view from the pager; it stays in mViews and instantiateItem adds
			// it back later.
			pViewPager.removeView(mViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			ViewPager pViewPager = ((ViewPager) arg0);
			pViewPager.addView(mViews.get(arg1));
			return mViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	/**
	 * @Description - 设置标题
	 * @param isShow
	 *            //设置是否显示
	 */
	public void setTitle(boolean isShow, boolean isSystem) {

		// 创建上部标题栏
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		// Title bar description for TitleUtil: this map gives the bar layout and its parent
		// layout, and viewDatas holds one map per view keyed by view id.
		titleDatas.put("layoutId", R.layout.common_titlebar);// 标题栏布局
		titleDatas.put("parent_id", R.id.common_titlebar_layout);// 设置所要添加到当前的RelativeLayout
																	// 的ID
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();

		Map<String, Object> map1 = new HashMap<String, Object>();// 左边按钮
		map1.put("view_id", R.id.common_titlebarleft_btn);
		map1.put("view_text", this.getString(R.string.app_title_lefttxt2));
		map1.put("view_bg", R.color.transparent);
		// Clicks on the left button come to this activity's onClick, which finishes the screen.
		map1.put("view_listener", this);
		viewDatas.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();// 标题
		map2.put("view_id", R.id.common_titlebarcenter_txtv);
		map2.put("view_text", this.getString(R.string.problem_detail_title));
		viewDatas.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();// 标题右侧
																	// 收缩按钮（默认隐藏）
		map3.put("view_id", R.id.common_titlebarcentermore_btn);
		viewDatas.add(map3);

		Map<String, Object> map4 = new HashMap<String, Object>();// 右边root布局
		map4.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(map4);

		Map<String, Object> map5 = new HashMap<String, Object>();// 右边按钮
		map5.put("view_id", R.id.common_titlebarright_btn);// 设置此id
		// Text, background and listener are added only when isShow is true.
		if (isShow) {
			map5.put("view_text", this.getString(R.string.taskdetails_text18));// 文本
			map5.put("view_bg", R.color.transparent);// 背景图颜色
			map5.put("view_listener", this);
		}
		viewDatas.add(map5);

		TitleUtil.getTitleUtil().setTitle(this, titleDatas, viewDatas, isSystem);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:// 退出
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.TAKE_PICTURE:
			// A TAKE_PICTURE result is passed to the ProblemBasicActivity instance registered
			// under that key, through its two-argument onActivityResult.
			ProblemBasicActivity problemBasicActivity = (ProblemBasicActivity) ActivityManagerUtil
					.getObject("ProblemBasicActivity");
			problemBasicActivity.onActivityResult(Constants.TAKE_PICTURE, data);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Both registry entries are dropped before super.onDestroy so the registry keeps no
		// reference to these instances.
		ActivityManagerUtil.remove("ProblemBasicActivity");
		ActivityManagerUtil.remove("ProblemDetailsActivity");
		super.onDestroy();
	}

	/**
	 * @Description - 键盘隐藏事件
	 * @param edtext
	 *            键盘所在的EditText
	 */
	public void hideKeyboard(View edtext) {

		// The input method service is taken from the given view's context, and the hide request is
		// only made when an input method is active.
		InputMethodManager imm = (InputMethodManager) edtext.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(edtext.getApplicationWindowToken(), 0);
		}
	}

}
