/*
 * Hosts the main screen. A FragmentTabHost holds placeholder tabs, and a ViewPager shows the real
 * fragment for each tab. TabHostListener and ViewPagerListener keep the two in step, and a cursor
 * image slides under the tabs. mTabClasses, mTabTexts and mFragments share one index per tab.
 * renewTabFragments rebuilds the fragments whenever the workspace changes, and setTitle lets the
 * fragment of the selected tab draw its own title bar. The drawer menu lists the workspaces from
 * UserDao, and picking one switches the workspace. User information is fetched on a pool thread
 * and delivered back to the main thread through mHandler.
 */
package com.gardevik.cp.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.FragmentViewPagerAdapter;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.activity.task.TaskMainFragment;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.JsonParse;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.TabHostListener;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.ViewPagerListener;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面：底部标签（FragmentTabHost）和 ViewPager 由 TabHostListener、ViewPagerListener 保持同步；
 * 侧边菜单显示当前用户和工作空间列表，点选即切换当前工作空间。
 * 在 ActivityManagerUtil 中登记为 "MainTabActivity"，各标签碎片和其它界面由此找到它。
 */
public class MainTabActivity extends XieZhuBaseActivity implements View.OnClickListener, ThreadCallback {
	private static final String USERINFO_URL = "https://api.vendor.example/account/userinfo";

	private DrawerLayout mDrawerLayout;
	private View mMenuLayout;
	/**
	 * Set by the drawer listener and also flipped directly by showMenuOrContent.
	 * setSlidingMenuEnabled reads it to choose which state to lock.
	 */
	private boolean mMenuShown;
	private FragmentTabHost mTabHost;
	private ViewPager mViewPager;
	private TabHostListener mTabHostListener;
	private FragmentViewPagerAdapter mPagerAdapter;

	// 各标签的碎片类和文字，顺序即底部标签的顺序；mFragments 是当前工作空间下的碎片实例
	private List<Class<? extends Fragment>> mTabClasses = new ArrayList<Class<? extends Fragment>>();
	private List<String> mTabTexts = new ArrayList<String>();
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	// 侧边菜单：头像、名字、工作空间列表
	public ImageView mSlidingmenu_lefthead_imgv;
	private TextView mSlidingmenu_name_txtv;
	private ListView mWorkspace_listv;
	private WorkspaceAdapter mWorkspaceAdapter;
	private UserDao mUserDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_tab);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
		// Registered first, so that fragments and screens created afterwards can look this
		// activity up by that key.
		ActivityManagerUtil.putObject("MainTabActivity", this);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.maintab_drawer);
		mMenuLayout = findViewById(R.id.slidingmenu_layout);
		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				mMenuShown = true;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mMenuShown = false;
			}
		});
		mSlidingmenu_lefthead_imgv = (ImageView) findViewById(R.id.slidingmenu_lefthead_imgv);
		mSlidingmenu_name_txtv = (TextView) findViewById(R.id.slidingmenu_name_txtv);
		mWorkspace_listv = (ListView) findViewById(R.id.slidingmenu_workspace_listv);
		mWorkspaceAdapter = new WorkspaceAdapter();
		mWorkspace_listv.setAdapter(mWorkspaceAdapter);
		mWorkspace_listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped row's workspace. switchWorkspace returns early if it is
				// already current.
				switchWorkspace(mWorkspaceAdapter.getItem(position));
			}
		});
		findViewById(R.id.slidingmenu_setting_txtv).setOnClickListener(this);
		mUserDao = new UserDao(this);
		// The list comes from the database that LoginActivity.loginSuccess filled.
		mWorkspaceAdapter.setData(mUserDao.getWorkspaces());
		setIcon();
		editName();

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		mViewPager = (ViewPager) findViewById(R.id.maintab_viewpager);
		// initTabs must run before renewTabFragments, because fragments are created from
		// mTabClasses.
		initTabs();
		renewTabFragments();

		// Created after initTabs, so it receives the full tab count of six.
		mTabHostListener = new TabHostListener(this, mViewPager, mTabHost, mTabHost.getTabWidget().getTabCount());
		mTabHost.setOnTabChangedListener(mTabHostListener);
		ImageView cursor = (ImageView) findViewById(R.id.maintab_cursor_imgv);
		int cursorWidth = cursor.getLayoutParams().width;
		// Worked example: a 1080-pixel screen with 6 tabs gives tabWidth 180. A 60-pixel cursor
		// then gets offset (180-60)/2 = 60, which centres it under a tab. Math.max avoids dividing
		// by zero when there are no tabs.
		int tabWidth = getResources().getDisplayMetrics().widthPixels / Math.max(mTabClasses.size(), 1);
		mViewPager.addOnPageChangeListener(new ViewPagerListener(mTabHost, cursor, (tabWidth - cursorWidth) / 2, cursorWidth));

		setTitle(getCurrentTab());
		// 第一次布局后 ViewPager 才加入碎片，再同步一次标题、页面和标签文字颜色
		mViewPager.post(mTabHostListener);

		// Runs only when logged in and no fetch has succeeded yet. LoginActivity resets the flag,
		// so a new login always fetches again.
		if (Constants.currentLoginState && !Constants.CHECKED_GETINFORMATION) {
			getUserInformation();
		}
	}

	/**
	 * 底部标签，依次为：0 动态 DynamicFragment，1 文档 DocumentFragment，
	 * 2 图纸 BlueprintFragment（它只在第2个标签时刷新标题），3 任务 TaskMainFragment，
	 * 4 应用 ApplicationFragment，5 成员 MemberFragment；各自在 setTabTitle 中设置自己的标题栏。
	 */
	private void initTabs() {
		// The order of these calls sets each tab's index, and that index is shared by mTabClasses,
		// mTabTexts, mFragments and the ViewPager pages.
		addTab(DynamicFragment.class, R.string.maintab_dynamic_text);
		addTab(DocumentFragment.class, R.string.maintab_doc_text);
		addTab(BlueprintFragment.class, R.string.maintab_blueprint_text);
		addTab(TaskMainFragment.class, R.string.maintab_task_text);
		addTab(ApplicationFragment.class, R.string.maintab_app_text);
		addTab(MemberFragment.class, R.string.maintab_member_text);
	}

	/**
	 * 标签碎片设置自己的标题栏（各碎片的 setTitle(Activity)）；返回 false 时显示当前工作空间名。
	 */
	private boolean setTabTitle(Fragment fragment) {
		// Each branch returns true after the fragment sets its own title bar. Only a fragment that
		// is none of these six types falls through to the workspace-name title.
		if (fragment instanceof DynamicFragment) {
			((DynamicFragment) fragment).setTitle(this);
			return true;
		}
		if (fragment instanceof DocumentFragment) {
			((DocumentFragment) fragment).setTitle(this);
			return true;
		}
		if (fragment instanceof BlueprintFragment) {
			((BlueprintFragment) fragment).setTitle(this);
			return true;
		}
		if (fragment instanceof TaskMainFragment) {
			((TaskMainFragment) fragment).setTitle(this);
			return true;
		}
		if (fragment instanceof ApplicationFragment) {
			((ApplicationFragment) fragment).setTitle(this);
			return true;
		}
		if (fragment instanceof MemberFragment) {
			((MemberFragment) fragment).setTitle(this);
			return true;
		}
		return false;
	}

	private void addTab(Class<? extends Fragment> tabClass, int textId) {
		View tabView = LayoutInflater.from(this).inflate(R.layout.maintab_item, null);
		((TextView) tabView.findViewById(R.id.maintab_item_textv)).setText(textId);
		// 内容由 ViewPager 显示，标签本身只放一个空碎片；标签名不能与 ViewPager 中碎片的类名相同
		mTabHost.addTab(mTabHost.newTabSpec("tab" + mTabClasses.size()).setIndicator(tabView), Fragment.class, null);
		mTabClasses.add(tabClass);
		mTabTexts.add(getString(textId));
	}

	/**
	 * 为当前工作空间新建各标签碎片。旧碎片被移除，它们在 onDestroy 中清掉已加载标记，新碎片可见时重新加载。
	 */
	private void renewTabFragments() {
		// The old adapter is detached, and stops receiving page events, before its fragments are
		// removed.
		mViewPager.setAdapter(null);
		if (mPagerAdapter != null) {
			mViewPager.removeOnPageChangeListener(mPagerAdapter);
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : mFragments) {
			if (fragment.isAdded()) {
				ft.remove(fragment);
			}
		}
		// The removal runs at once rather than being queued, so the old instances are gone before
		// the new adapter adds the new ones.
		ft.commitNowAllowingStateLoss();
		mFragments.clear();
		for (Class<? extends Fragment> tabClass : mTabClasses) {
			// New instances are created in mTabClasses order, so list index i stays the fragment
			// of tab i.
			mFragments.add(Fragment.instantiate(this, tabClass.getName()));
		}
		mPagerAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), mFragments,
				mTabTexts.toArray(new String[mTabTexts.size()]));
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.addOnPageChangeListener(mPagerAdapter);
	}

	/**
	 * 切换到第 tabIndex 个标签后由 TabHostListener 调用：显示该标签的标题栏，并让已加入的碎片加载数据。
	 */
	@Override
	public void setTitle(int tabIndex) {
		// An index outside the list, such as -1 when no tab is current, gives null, and the title
		// falls back to the workspace name.
		Fragment fragment = tabIndex >= 0 && tabIndex < mFragments.size() ? mFragments.get(tabIndex) : null;
		// 直接点选不相邻的标签时，该页的碎片还没有加入：先让 ViewPager 显示该页（加入碎片），再设标题、让它加载
		if (fragment != null && !fragment.isAdded() && mViewPager.getCurrentItem() != tabIndex) {
			mViewPager.setCurrentItem(tabIndex, false);
		}
		// The fallback bar's left button uses this activity as listener, so tapping it reaches
		// onClick and toggles the drawer.
		if (fragment == null || !setTabTitle(fragment)) {
			Map<String, Object> layoutMap = new HashMap<String, Object>();
			layoutMap.put("layoutId", R.layout.common_titlebar);
			layoutMap.put("parent_id", R.id.common_titlebar_layout);
			List<Map<String, Object>> viewList = new ArrayList<Map<String, Object>>();
			Map<String, Object> leftMap = new HashMap<String, Object>();
			leftMap.put("view_id", R.id.common_titlebarleft_btn);
			leftMap.put("view_bg", R.drawable.titlebar_left_bg);
			leftMap.put("view_listener", this);
			viewList.add(leftMap);
			Map<String, Object> titleMap = new HashMap<String, Object>();
			titleMap.put("view_id", R.id.common_titlebarcenter_txtv);
			titleMap.put("view_text", Constants.currentWorkspaceName);
			viewList.add(titleMap);
			Map<String, Object> rightMap = new HashMap<String, Object>();
			rightMap.put("view_id", R.id.common_titlebarright_btn);
			viewList.add(rightMap);
			TitleUtil.getTitleUtil().setTitle(this, layoutMap, viewList, false);
		}
		// Only an added fragment is told it is visible. A fragment not yet added receives the hint
		// when the ViewPager shows it.
		if (fragment != null && fragment.isAdded()) {
			fragment.setUserVisibleHint(true);
		}
	}

	public int getCurrentTab() {
		return mTabHost.getCurrentTab();
	}

	/**
	 * 收藏页“所在目录”（FileCollectActivity）带 fromcollect、parentId 回到本界面（singleTask）：
	 * 切到文档标签，显示该文件夹（DocumentFragment.isFromCollectPage 时标题左键回到根目录）
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return this intent rather than the one that started
		// the activity.
		setIntent(intent);
		int tab = mTabClasses.indexOf(DocumentFragment.class);
		// The intent is ignored unless the document fragment is already added, because its folder
		// view cannot be set otherwise.
		if (intent.getBooleanExtra("fromcollect", false) && tab >= 0 && mFragments.get(tab).isAdded()) {
			DocumentFragment.isFromCollectPage = true;
			DocumentFragment.parentId = intent.getStringExtra("parentId");
			mViewPager.setCurrentItem(tab);
			((DocumentFragment) mFragments.get(tab)).setDirectoryVisible(DocumentFragment.parentId);
			setTitle(tab);
		}
	}

	/**
	 * 文档标签的上传菜单（UploadFilePopupWindow）以本界面 startActivityForResult 打开相册、相机等，
	 * 结果交给文档碎片的 disposeActivityResult；碎片自己发起的请求由 super 交给碎片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests started from a support Fragment carry non-zero upper 16 bits and were already
		// handed to that fragment by super. For example, 0x00010005 stops here, while 5 continues.
		if ((requestCode & 0xffff0000) != 0) {
			return;
		}
		for (Fragment fragment : mFragments) {
			if (fragment instanceof DocumentFragment && fragment.isAdded()) {
				((DocumentFragment) fragment).disposeActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_titlebarleft_btn) {
			showMenuOrContent();
		} else if (v.getId() == R.id.slidingmenu_setting_txtv) {
			// 侧边菜单的设置入口
			TrackingUtil.setTrackCollect(TrackingUtil.MODULE_PORTAL, TrackingUtil.PORTAL_BTN_SETTING);
			startActivity(new Intent(this, SystemSetActivity.class));
		}
	}

	/**
	 * 打开或关闭侧边菜单
	 */
	public void showMenuOrContent() {
		// Because the flag is flipped right after, two quick taps alternate between open and close
		// even before the drawer callbacks arrive.
		if (mMenuShown) {
			mDrawerLayout.closeDrawer(mMenuLayout);
		} else {
			mDrawerLayout.openDrawer(mMenuLayout);
		}
		mMenuShown = !mMenuShown;
	}

	/**
	 * false 时侧边菜单停在当前的打开或关闭状态，不能再滑动（如工作空间已过期时停在打开状态）
	 */
	public void setSlidingMenuEnabled(boolean enabled) {
		if (enabled) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			// When disabled, the drawer is locked in whichever state mMenuShown records at that
			// moment.
			mDrawerLayout.setDrawerLockMode(mMenuShown ? DrawerLayout.LOCK_MODE_LOCKED_OPEN
					: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * 切换当前工作空间，按用户保存（StartActivity 启动时读回），标题和各标签随之更新
	 */
	private void switchWorkspace(Workspace workspace) {
		// Re-enabled and closed first, so a drawer locked open (for example, an expired workspace)
		// is released even when the same workspace is picked.
		setSlidingMenuEnabled(true);
		mDrawerLayout.closeDrawer(mMenuLayout);
		mMenuShown = false;
		if (workspace == null || workspace.getId().equals(Constants.getWorkspaceId())) {
			return;
		}
		Constants.setWorkspaceId(workspace.getId());
		Constants.currentWorkspaceName = workspace.getName();
		Constants.currentWorkspaceCreatorId = workspace.getCreatorId();
		// Saved under the current username. defaultworkspaceId, which LoginActivity writes, is not
		// changed here.
		SharedPrefUtil.saveState(this, Constants.currentUsername, "workspaceId", workspace.getId());
		SharedPrefUtil.saveState(this, Constants.currentUsername, "workspaceName", workspace.getName());
		SharedPrefUtil.saveState(this, Constants.currentUsername, "workspaceCreatorId", workspace.getCreatorId());
		TrackingUtil.isChangeWs = true;
		TrackingUtil.setTrackCollect(TrackingUtil.MODULE_PORTAL, TrackingUtil.PORTAL_BTN_WS_ITEM);
		mWorkspaceAdapter.notifyDataSetChanged();
		// The tab index is read before the rebuild, so the new fragments open on the same tab.
		int currentTab = getCurrentTab();
		renewTabFragments();
		if (currentTab >= 0) {
			mViewPager.setCurrentItem(currentTab);
		}
		setTitle(currentTab);
		// Posted so that the resync runs after the new fragments are laid out, as in onCreate.
		mViewPager.post(mTabHostListener);
	}

	/**
	 * 图纸新建或修改后（BlueprintCreateActivity）刷新界面：主界面此时在后台，只重新加载图纸列表，不重建碎片。
	 * 调用方只传 false（不切换标签）。
	 */
	public void updateUI(boolean switchTab) {
		refreshBlueprints();
	}

	/**
	 * 新建问题后（ProblemCreateActivity）重新加载图纸列表，图纸上的问题数随之更新。
	 */
	public void refreshBlueprints() {
		// Only added blueprint fragments are refreshed; one not yet added loads its data when it
		// becomes visible.
		for (Fragment fragment : mFragments) {
			if (fragment instanceof BlueprintFragment && fragment.isAdded()) {
				((BlueprintFragment) fragment).onRefresh();
			}
		}
	}

	/**
	 * 打开登录界面，登录后由 LoginActivity 重新进入主界面
	 */
	public void startLoginUI() {
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing here means LoginActivity later starts a fresh main screen instead of returning
		// to this one.
		finish();
	}

	/**
	 * 获取当前用户信息（JsonParse 200008），保存到 Constants 和按用户保存的设置中
	 */
	public void getUserInformation() {
		// The request has no body; the reply comes back through onCallback.
		ThreadPool.getThreadPool().execute(new RequestAPI(this, "getUserInformation", USERINFO_URL, null, this));
	}

	@Override
	public void onCallback(Object result, boolean status, int action) {
		Message msg = new Message();
		// Any failure becomes -1, and the handler ignores it.
		msg.what = status ? action : -1;
		msg.obj = result;
		mHandler.sendMessage(msg);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 失败时保留已保存的用户信息
			if (msg.what == Constants.GETUSERINFORMATION && msg.obj != null) {
				saveUserInformation(msg.obj);
			}
		}
	};

	/**
	 * result 是 RequestAPI 按 JsonParse 200008 解析好的 Map，或是未解析的应答文字
	 */
	@SuppressWarnings("unchecked")
	private void saveUserInformation(Object result) {
		try {
			// A failed cast or parse is caught below, and CHECKED_GETINFORMATION stays false, so
			// the next onCreate fetches again.
			Map<String, Object> info = result instanceof Map ? (Map<String, Object>) result
					: (Map<String, Object>) JsonParse.getJsonParse().parse(result.toString(), Constants.GETUSERINFORMATION);
			Constants.currentUserId = (String) info.get("id");
			Constants.currentUserNikName = (String) info.get("fullname");
			Constants.currentUserEmail = (String) info.get("email");
			Constants.currentUserMobile = (String) info.get("mobile");
			SharedPrefUtil.saveState(this, Constants.currentUsername, "fullname", info.get("fullname"));
			SharedPrefUtil.saveState(this, Constants.currentUsername, "gender", info.get("gender"));
			SharedPrefUtil.saveState(this, Constants.currentUsername, "birthday", info.get("birthday"));
			// Set only after every field is stored, so a partial failure leaves the flag false.
			Constants.CHECKED_GETINFORMATION = true;
			editName();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 侧边菜单显示当前用户的名字
	 */
	public void editName() {
		// When logged out, the menu shows the logged-out text instead of a name.
		mSlidingmenu_name_txtv.setText(Constants.currentLoginState ? Constants.currentUserNikName
				: getString(R.string.maintab_menu_unlogin));
	}

	/**
	 * 头像更换后，清掉动态列表中当前用户头像的缓存
	 */
	public void clearDynamicImg() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Skipped when the loader is not initialized, because its caches are not available then.
		if (imageLoader.isInited()) {
			// The URL must match the one the dynamic list used to load the avatar exactly, or
			// neither cache entry is removed.
			String url = Constants.http_AVATAR_BASE_URL + Constants.currentUserId + "/48";
			MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
			DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
		}
	}

	/**
	 * 侧边菜单头像：SelfInformationActivity 保存的头像文件，没有时用默认图
	 */
	private void setIcon() {
		String iconPath = FileCache.getCacheDir("image") + "icon.png";
		// The saved file is used only while logged in; otherwise, or when the file is missing, the
		// default image is shown.
		if (Constants.currentLoginState && new File(iconPath).exists()) {
			mSlidingmenu_lefthead_imgv.setImageBitmap(BitmapFactory.decodeFile(iconPath));
		} else {
			mSlidingmenu_lefthead_imgv.setImageResource(R.drawable.app_item_default);
		}
	}

	@Override
	protected void onDestroy() {
		// Removed before super, so a lookup by this key no longer returns a finished activity.
		ActivityManagerUtil.remove("MainTabActivity");
		super.onDestroy();
	}

	/**
	 * 侧边菜单的工作空间列表，当前工作空间带标记
	 */
	class WorkspaceAdapter extends XieZhuBaseAdapter<Workspace> {
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainTabActivity.this).inflate(R.layout.maintab_menu_item, parent, false);
			}
			Workspace workspace = getItem(position);
			((TextView) convertView.findViewById(R.id.slidingmenu_item_txtv)).setText(workspace.getName());
			// INVISIBLE rather than GONE keeps the mark's space, so rows stay aligned whichever
			// one is current.
			convertView.findViewById(R.id.slidingmenu_item_check_imgv).setVisibility(
					workspace.getId().equals(Constants.getWorkspaceId()) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
