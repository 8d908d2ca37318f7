/*
 * Shows the current workspace's blueprints in a pull-to-refresh list and handles each row's
 * actions: open, edit, delete, show its problems, and create from the root folder. Loads start in
 * setUserVisibleHint, onRefresh or onMore, which ask the two services for the root folder and a
 * page of blueprints. Results come back through onCallback and are re-posted as Messages to
 * mHandler, which replaces or appends adapter data and updates the title, footer and empty layout.
 * isRefresh blocks overlapping loads, and pageNo decides replace versus append.
 * currentClickFileItemPosition carries the row picked in the popup menu through to edit, delete
 * and the delete result.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.BlueprintService;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.ProblemListActivity;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance acts as click, item-click, service-callback, pull-down, row-binding and scroll
 * listener; onClick tells its sources apart only by view id.
 */
public class BlueprintFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback, PullDownView.OnPullDownListener, AdapterListeners, AbsListView.OnScrollListener {

	private PullDownView mPullDownView;
	private LinearLayout mProgress_layout, mEmpty_layout;
	private TextView mEmpty_textv;
	private CommonAdapter mAdapter;
	
	//根目录下的文件
	private List<FileItem> mRootFileList;
	
	//是否正在刷新
	private boolean isRefresh;
	
	/**
	 * Configured once in onCreate and used in listeners to fetch each row's thumbnail; its cache
	 * is cleared whenever page 0 replaces the list.
	 */
	private AsyncImageLoader mAsyncImageLoader;
	
	private Dialog mFileDeleteDialog;
	
	/**
	 * Format string filled in listeners with the workspace id first and the blueprint id second;
	 * it is set to null in onDestroy.
	 */
	private String THUMBNAIL_URL = "https://api.field.example/field/%1$s/scene/id/%2$s?thumbnail&dimension=96";
	
	//这个变量用来页面是不是要获取数据，则true，这个变量主要用来判断是否获取数据，防止重复获取
	public boolean isGetData;
	
	private DocumentService mDocumentService;
	
	private BlueprintService mBlueprintService;

	//创建图纸
	private final int ACTIVITY_CODE_CREATEBLUEPRINT=1;
	
	/**
	 * Only compared with zero: 0 makes the next GETBLUEPRINTLIST result replace the list, and any
	 * larger value makes it append.
	 */
	private int pageNo = 0;
	
	private PopupWindow mPopMenu;
	
	/**
	 * Row index taken from the tag of the tapped row button; edit, the delete dialog and the
	 * delete result all read it, and it is reset to 0 after a delete result.
	 */
	private int currentClickFileItemPosition;
	
	//列表是否正在快速滑动
	private boolean mBusy;
	
	/**
	 * Each member is created only if still null, so existing instances are kept if onCreate runs
	 * again; the adapter starts from getData(null), which is an empty list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mAsyncImageLoader == null){
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setDeleteCache(false);
			mAsyncImageLoader.setRound(false);
			mAsyncImageLoader.setWidthAndHeight(100, 60);
			mAsyncImageLoader.setDefaultBitmap(getActivity(), R.drawable.blueprint_item_default);
		}
		if(mAdapter == null){
			mAdapter = new CommonAdapter(getActivity(), R.layout.blueprint_list_item, getViewIds(), getData(null));
			mAdapter.setAdapterListeners(this);
		}
		if(mDocumentService == null){
			mDocumentService = new DocumentService(getActivity());
		}
		if(mBlueprintService == null){
			mBlueprintService = new BlueprintService(getActivity());
		}
	}

	/**
	 * 设置图纸模块标题
	 * @param activity
	 */
	public void setTitle(Activity activity) {
		// Builds the descriptor maps TitleUtil consumes: one map for the title layout and one map
		// per title view, each keyed by view id with optional background, text and listener.
		Map<String, Object> layoutIds = new HashMap<String, Object>();
		layoutIds.put("layoutId", R.layout.common_titlebar);
		layoutIds.put("parent_id", R.id.common_titlebar_layout);
		
		List<Map<String, Object>> buttonIds = new ArrayList<Map<String, Object>>();
		
		//左按钮
		Map<String, Object> leftButtonIds = new HashMap<String, Object>();
		leftButtonIds.put("view_id", R.id.common_titlebarleft_btn);
		leftButtonIds.put("view_bg", R.drawable.titlebar_left_bg);
		leftButtonIds.put("view_listener", this);
		buttonIds.add(leftButtonIds);
		
		//中间
		Map<String, Object> centerButtonIds = new HashMap<String, Object>();
		centerButtonIds.put("view_id", R.id.common_titlebarcenter_txtv);
		if(Constants.currentWorkspaceName != null){
		// Workspace names longer than 6 characters are cut, e.g. a 9-character name shows its
		// first 6 characters followed by "...".
		centerButtonIds.put("view_text", Constants.currentWorkspaceName.length()>6?Constants.currentWorkspaceName.substring(0, 6)+"...":Constants.currentWorkspaceName);
		}
		buttonIds.add(centerButtonIds);
		
		//更多按钮
		Map<String, Object> moreButtonIds = new HashMap<String, Object>();
		moreButtonIds.put("view_id", R.id.common_titlebarcentermore_btn);
		buttonIds.add(moreButtonIds);
		
		//右按钮
		Map<String, Object> rightRootButtonIds = new HashMap<String, Object>();
		rightRootButtonIds.put("view_id", R.id.common_titlebarroot_btn);
		rightRootButtonIds.put("view_bg", R.drawable.blueprint_title_problem);
		rightRootButtonIds.put("view_listener", this);
		buttonIds.add(rightRootButtonIds);
		
		Map<String, Object> rightButtonIds = new HashMap<String, Object>();
		rightButtonIds.put("view_id", R.id.common_titlebarright_btn);
		// The add button gets an icon and a click listener only after the root folder list has
		// arrived and is non-empty, so create cannot be started before FileMoveActivity has a list
		// to show.
		if(mRootFileList != null && !mRootFileList.isEmpty()) {
			rightButtonIds.put("view_bg", R.drawable.blueprint_title_add);
			rightButtonIds.put("view_listener", this);
		}
		buttonIds.add(rightButtonIds);
		
		//设置标题
		 TitleUtil.getTitleUtil().setTitle(activity, layoutIds, buttonIds, false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.blueprint, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter was already built in onCreate, so rows loaded before the view existed appear
		// as soon as initViews attaches it.
		initViews(view);
		initPopMenu();
	}

	private void initViews(View view) {
		mPullDownView = (PullDownView) view.findViewById(R.id.blueprint_PullDownView);
		//设置监听
		mPullDownView.setOnPullDownListener(this);
		mPullDownView.getListView().setFastScrollEnabled(true);
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.getListView().setOnScrollListener(this);
		mPullDownView.getListView().setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
		mProgress_layout = (LinearLayout) view.findViewById(R.id.blueprint_progress_layout);
		mEmpty_layout = (LinearLayout) view.findViewById(R.id.blueprint_empty_layout);
		mEmpty_textv = (TextView) view.findViewById(R.id.blueprint_empty_textv);
		Button refresh_btn = (Button) view.findViewById(R.id.blueprint_refresh_btn);
		refresh_btn.setOnClickListener(this);
	}
	
	/**
	 * 得到图纸列表项的控件id集合
	 * @return
	 */
	private List<Integer> getViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.blueprint_item_headimg);
		viewIds.add(R.id.blueprint_item_name);
		viewIds.add(R.id.blueprint_item_desc);
		return viewIds;
	}
	
	/**
	 * 得到存放每个图纸列表数据的Map对象
	 * @return
	 */
	private List<Map<String, Object>> getData(List<BluePrintBean> bluePrintList) {
		// A null list gives an empty result. Names over 10 characters and descriptions over 12 are
		// cut and given "...", e.g. a 14-character name shows its first 10 characters. The whole
		// bean is kept under "bluePrintBean" so clicks and row binding can reach its id, name,
		// description and issue count; "headimg" is only the default drawable, and the real
		// thumbnail is loaded in listeners.
		List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
		if( bluePrintList != null){ 
			int size = bluePrintList.size();
			Map<String, Object> map = null;
			BluePrintBean bluePrint = null;
			for (int i = 0; i < size; i++) {
				map = new HashMap<String, Object>();
				bluePrint = bluePrintList.get(i);
				map.put("headimg", R.drawable.blueprint_item_default);
				map.put("title", bluePrint.getName()!= null && bluePrint.getName().length()>10 ? bluePrint.getName().substring(0, 10)+"...":bluePrint.getName());
				map.put("desc", bluePrint.getDescription()!=null && bluePrint.getDescription().length()>12?bluePrint.getDescription().substring(0, 12)+"...":bluePrint.getDescription());
				map.put("bluePrintBean", bluePrint);
				mData.add(map);
			}
		}
		return mData;
	}
	
	private void initPopMenu(){
		View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.blueprint_popmenu, null);
		TextView editTextView = (TextView) menuView.findViewById(R.id.blueprint_popmenu_edit);
		editTextView.setOnClickListener(this);
		TextView deleteTextView = (TextView) menuView.findViewById(R.id.blueprint_popmenu_delete);
		deleteTextView.setOnClickListener(this);
		// Full-width menu shared by all rows; which row it acts on comes from
		// currentClickFileItemPosition, not from the menu itself.
		mPopMenu = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuView.setFocusable(true);
		menuView.setFocusableInTouchMode(true);
		mPopMenu.setFocusable(true);
		// Restores full window brightness when the popup closes by any route; the activity is
		// checked because the fragment may already be detached.
		mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Activity activity = getActivity();
				if (activity != null) {
					WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
					lp.alpha = 1f;
					activity.getWindow().setAttributes(lp);
				}
			}
		});
		
		// The back key closes the menu and is consumed, so it does not also leave the screen.
		menuView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					hidePopMenu(getActivity());
					return true;
				}
				return false;
			}
		});
		
		// Touches delivered to the menu view close it and are consumed.
		menuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hidePopMenu(getActivity());
				return true;
			}
		});
	}
	
	private void showPopMenu(View view, boolean showUp){
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		// Dims the whole window while the menu is open. hidePopMenu and the popup's dismiss listener
		// set alpha back to 1.
		lp.alpha = 0.5f;
		getActivity().getWindow().setAttributes(lp);
		// Anchored under the row (the button's parent) at the button's x offset. When showUp is
		// true, the y offset is minus twice the button height, e.g. -80 for a 40-pixel button, so
		// the menu opens above the row.
		mPopMenu.showAsDropDown((View)view.getParent(), view.getLeft(), showUp?-view.getHeight()*2:0);
	}
	
	/**
	 * Does nothing when the menu is missing or already hidden; otherwise it needs a non-null
	 * activity to restore the window alpha before dismissing.
	 */
	private void hidePopMenu(Activity activity){
		if(mPopMenu !=null && mPopMenu.isShowing()){
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.alpha = 1f;
			activity.getWindow().setAttributes(lp);
			mPopMenu.dismiss();
		}
	}
	
	/**
	 * Loading starts only the first time the page becomes visible with isGetData false and a
	 * non-empty workspace id. isGetData is set only on the online, logged-in path, so a visit
	 * while offline tries again next time. The view fields are null-checked because this can run
	 * before onViewCreated.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser && !isGetData && Constants.getWorkspaceId() != null && !Constants.getWorkspaceId().equals("")){
			
			if(NetworkUtil.isAvailable(getActivity())){
				if(Constants.currentLoginState){
					isGetData = true;
					if(mProgress_layout != null){
						// The full-page progress appears only when there are no rows yet; with
						// existing rows, the old list stays visible while it reloads.
						if(mAdapter != null && mAdapter.dataList.size()==0){
							
							mProgress_layout.setVisibility(View.VISIBLE);
							if(mPullDownView != null){
								mPullDownView.showFooterView(false);
							}
						}else if(mAdapter != null && mAdapter.dataList.size() > 0){
							mProgress_layout.setVisibility(View.GONE);
						}
					}
					
					//隐藏空布局
					if(mEmpty_layout != null){
						mEmpty_layout.setVisibility(View.GONE);
					}
					//开始加载
					pageNo = 0;
					isRefresh = true;
					//获取文件列表，用来验证名称是否存在
					getPrivacyRootFolder();
					getBlueprintList(null);
				}
			}else{
				
				if(mProgress_layout != null){
					mProgress_layout.setVisibility(View.GONE);
				}
				
				//显示空布局，提示用户没网
				if(mAdapter == null || mAdapter.dataList.size() == 0){
					if(mEmpty_layout != null && mEmpty_textv != null){
						mEmpty_layout.setVisibility(View.VISIBLE);
						mEmpty_textv.setText(getString(R.string.networkerror));
					}
					
				}else if(mAdapter != null && mAdapter.dataList.size() > 0){
					if(mEmpty_layout != null){
						mEmpty_layout.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	private void showToast(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		
		//选择更多操作
		if(v.getId() == R.id.blueprint_item_operate){
			// The tag is the row position stored in listeners.
			currentClickFileItemPosition = Integer.parseInt(v.getTag().toString());
			if (mPopMenu != null && mPopMenu.isShowing()) {
				hidePopMenu(getActivity());
			}else{
				// With more than 5 items, a row among the last two visible opens the menu upward.
				// E.g. first visible 10 and 8 visible gives 10+8-2=16, so positions 16 and above
				// open upward.
				if(mTotalItemCount > 5){
					if(currentClickFileItemPosition >= mFirstVisibleItem + mVisibleItemCount - 2){
						showPopMenu(v, true);
					}else{
						showPopMenu(v, false);
					}
				}else{
					showPopMenu(v, false);
				}
			}
			
		//图纸问题
		} else if(v.getId() == R.id.blueprint_item_probletxtv){
			
			currentClickFileItemPosition = Integer.parseInt(v.getTag().toString());
			// Positions index mAdapter.dataList, the same list the tag was set from.
			BluePrintBean item = (BluePrintBean) mAdapter.dataList.get(currentClickFileItemPosition).get("bluePrintBean");
			
			if(NetworkUtil.isAvailable(getActivity())){
				Intent intent = new Intent();
				intent.putExtra("fileId", item.getId());
				intent.putExtra("titleString", item.getName());
				intent.setClass(getActivity(), ProblemListActivity.class);
				startActivity(intent);
			}else{
				DialogUtil.showDialog(getActivity(), 0, getString(R.string.network_unable), 0, null);
			}
		
		//开始编辑	
		}else if(v.getId() == R.id.blueprint_popmenu_edit){
			hidePopMenu(getActivity());
			BluePrintBean item = (BluePrintBean) mAdapter.dataList.get(currentClickFileItemPosition).get("bluePrintBean");
			Intent intent = new Intent();
			intent.putExtra("type", "edit");
			intent.putExtra("fileId", item.getId());
			intent.putExtra("fileName", item.getName());
			intent.putExtra("title", item.getName());
			intent.putExtra("desc", item.getDescription());
			intent.setClass(getActivity(), BlueprintCreateActivity.class);
			startActivity(intent);
		
		//开始删除	
		}else if(v.getId() == R.id.blueprint_popmenu_delete){
			hidePopMenu(getActivity());
			if(NetworkUtil.isAvailable(getActivity())){
				// Opens a confirm dialog wired to cancelDeleteListener and deleteFileListener; the
				// row to delete is still the one in currentClickFileItemPosition.
				mFileDeleteDialog = DialogUtil.showCommonDialog(getActivity(), getString(R.string.reminder), getString(R.string.blueprint_text19), getString(R.string.blueprint_text20), getString(R.string.cancel), getString(R.string.ok), cancelDeleteListener, deleteFileListener);
			}else{
				
				showToast(getString(R.string.network_unable));
			}
			
			
		//显示或隐藏侧边菜单	
		} else if(v.getId() == R.id.common_titlebarleft_btn 
				|| v.getId() == R.id.common_titlebarleft_imgv 
				|| v.getId() == R.id.common_titlebarleft_layout){
			((MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity")).showMenuOrContent();
		
		
		}else if(v.getId() == R.id.common_titlebarright_btn){
			
			//根目录文件未获取到时不跳转
			if(NetworkUtil.isAvailable(getActivity())){
				// The sorted root list is sent to FileMoveActivity inside a serializable transport
				// object, and the screen is started for a result under
				// ACTIVITY_CODE_CREATEBLUEPRINT.
				if(mRootFileList != null && !mRootFileList.isEmpty()){
					Intent intent = new Intent();
					intent.setClass(getActivity(), FileMoveActivity.class);
					intent.putExtra("type", "blueprint");
					FileItemTransportObject transportObject = new FileItemTransportObject(mRootFileList);
					Bundle bundle = new Bundle();
					bundle.putSerializable("list", transportObject);
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_CODE_CREATEBLUEPRINT);
				}
			}else{
				DialogUtil.showDialog(getActivity(), 0, getString(R.string.network_unable), 0, null);
			}
		
		//全部问题列表
		}else if(v.getId() == R.id.common_titlebarroot_btn){
			
			if(NetworkUtil.isAvailable(getActivity())){
				Intent intent = new Intent();
				
				// An empty fileId with the generic title, unlike the per-row problem button, which
				// passes that blueprint's id and name.
				intent.putExtra("fileId", "");
				intent.putExtra("titleString", getString(R.string.problem_list_title));
				intent.setClass(getActivity(), ProblemListActivity.class);
				startActivity(intent);
				
			}else{
				DialogUtil.showDialog(getActivity(), 0, getString(R.string.network_unable), 0, null);
			}
		
		//刷新
		}else if(v.getId() == R.id.blueprint_refresh_btn){
			// onRefresh ignores the tap while a load is in flight, and the progress shown here is
			// then hidden when that load's result is handled.
			mProgress_layout.setVisibility(View.VISIBLE);
			mEmpty_layout.setVisibility(View.GONE);
			onRefresh();
		}
	}
	
	/**
	 * A page size of 20 matches the footer check in mHandler. A null lastId asks for the first
	 * page, and onMore passes the id of the last row as the cursor.
	 */
	private void getBlueprintList(String lastId) {
		int pageSize = 20;
		mBlueprintService.getBlueprintList(lastId, pageSize, this);
	}
	
	public void getPrivacyRootFolder() {
		mDocumentService.getPrivacyRootFolder(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(view.getId() == R.id.blueprint_item_layout){
			//跳转到MuPDF
			Intent intent = new Intent(getActivity(), MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			
			Bundle bundle = new Bundle();
			BluePrintBean bluePrint = (BluePrintBean) mAdapter.dataList.get(position).get("bluePrintBean");
			bundle.putSerializable("bluePrint", bluePrint);
			// Fills Constants.api_blueprint_download with the workspace id, blueprint id and
			// current token; MuPDFActivity receives the URL together with the bean.
			String urlString = String.format(Constants.api_blueprint_download, Constants.getWorkspaceId(), bluePrint.getId(), Constants.currentToken);
			bundle.putString("downloadUrl", urlString);
			
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Latest values reported by onScroll; onClick reads them to choose the popup direction.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling sets mBusy; idle and touch-scroll both clear it.
		switch(scrollState){
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			
			mBusy = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			
			mBusy = false;
			break;
		}
		//告诉mAdapter改变了 
		//notifyDataSetChanged可以向Adapter建议，自己的数据改变了。Adapter收到这个消息后，会重新调用getView方法刷新所有可见的Item。 
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void listeners(View view, ViewCache cache, int position) {
		// Called by the adapter for each row it binds; position indexes dataList, and the guard
		// skips binding when the row has no image views or the list is empty.
		if(cache.getImageViewsSize() > 0 && mAdapter.dataList.size() > 0){
			//设置图纸头像
			BluePrintBean item = (BluePrintBean) mAdapter.dataList.get(position).get("bluePrintBean");
			// mBusy chooses the loader's third argument: false when idle or touch-scrolling, true
			// during a fling.
			if(!mBusy){
				mAsyncImageLoader.displayImage(cache.getImageView(0), String.format(THUMBNAIL_URL, Constants.getWorkspaceId(), item.getId()), false);	
			}else{
				mAsyncImageLoader.displayImage(cache.getImageView(0), String.format(THUMBNAIL_URL, Constants.getWorkspaceId(), item.getId()), true);	
			}
			
			//更多操作按钮
			ImageView moreimgv = (ImageView) view.findViewById(R.id.blueprint_item_operate);
			// The position goes into the tags so onClick can find the row; the fragment is the
			// shared click listener.
			moreimgv.setTag(position);
			moreimgv.setOnClickListener(this);
			//问题按钮
			TextView probletxtv = (TextView) view.findViewById(R.id.blueprint_item_probletxtv);
			probletxtv.setTag(position);
			probletxtv.setOnClickListener(this);
			
			TextView probleminum  = (TextView) view.findViewById(R.id.blueprint_item_problemnum);
			// The count shows only when positive; INVISIBLE keeps its space so the row layout does
			// not shift.
			if(item.getIssueCount() > 0 ) {
				probleminum.setVisibility(View.VISIBLE);
				probleminum.setText(""+item.getIssueCount());
			} else {
				probleminum.setVisibility(View.INVISIBLE);
			}
			
			//描述
			if(cache.getTextViewsSize() > 0 && mAdapter.dataList.size() > 0){
				
				// The description view is hidden when the description is null or only whitespace.
				if(item.getDescription()!=null && !item.getDescription().trim().equals("")){
					cache.getTextView(1).setVisibility(View.VISIBLE);
				}else{
					cache.getTextView(1).setVisibility(View.GONE);
				}
			}
		}
	}

	
	@Override
	public synchronized void onCallback(Object data, boolean success, int action) {
		if(mHandler != null && mAdapter != null){
			Message msg = new Message();
			switch(action) {
			//获取根目录文件
			case Constants.GETPRIVACYROOTFOLDER:
				msg.what = Constants.GETPRIVACYROOTFOLDER;
				msg.obj = data;
				mHandler.sendMessage(msg);
				break;
				
			//获取图纸列表
			case Constants.GETBLUEPRINTLIST:
				msg.what = Constants.GETBLUEPRINTLIST;
				msg.obj = data;
				mHandler.sendMessage(msg);
				break;
				
			//删除图纸
			case Constants.DELETEBLUEPRINT:
				msg.what = Constants.DELETEBLUEPRINT;
				msg.obj = data;
				mHandler.sendMessage(msg);
				break;
			}
		 }
	}
	
	/**
	 * 刷新列表数据
	 */
	private Handler mHandler = new Handler() {
		// Runs on the looper of the thread that created the fragment and applies each service
		// result to the list state.
		@Override
		public synchronized void handleMessage(Message msg) {

			super.handleMessage(msg);
			List<BluePrintBean> bluePrintBeanList=null;
			switch(msg.what) {
			
				case Constants.GETPRIVACYROOTFOLDER:
					// Only an ArrayList is accepted. It is sorted in place, and the title is
					// rebuilt only while the main tab activity's current tab is 2, so the add
					// button can appear.
					if(msg.obj!=null && msg.obj instanceof ArrayList){
						mRootFileList = (List<FileItem>)msg.obj;
						sortData(mRootFileList);
						int curentTab=((MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity")).getCurrentTab();
						if(curentTab==2){
							setTitle(getActivity());
						}
					}
					break;
					
				case Constants.GETBLUEPRINTLIST:
					// The result is dropped if the views or adapter were released in onDestroy.
					if(mAdapter == null || mPullDownView == null){
						break;
					}
					bluePrintBeanList = (ArrayList<BluePrintBean>)msg.obj;
					if(bluePrintBeanList!=null){
						// Page 0 clears the thumbnail cache and replaces the rows; a later page
						// appends. A null list leaves the rows unchanged but still ends the
						// refresh below.
						if(pageNo==0){
							mAsyncImageLoader.clearCache();
							mAdapter.dataList = getData(bluePrintBeanList);
						}else{
							mAdapter.dataList.addAll(getData(bluePrintBeanList));
						}

						
						mAdapter.notifyDataSetChanged();
					}
					//刷新表结束
					mPullDownView.notifyDidRefresh();
					isRefresh = false;
					mProgress_layout.setVisibility(View.GONE);
					
					//显示或者隐藏提示的空布局
					showOrHideReminder();
					
					// The footer shows only after a full page of 20, when more may exist; a page
					// of 19 hides it.
					if(bluePrintBeanList != null && bluePrintBeanList.size() >= 20){
						mPullDownView.showFooterView(true);
					}else{
						mPullDownView.showFooterView(false);
					}
					break;
					
				case Constants.DELETEBLUEPRINT:
					ProgressUtil.dismissProgressDialog();
					if(mAdapter == null || mPullDownView == null){
						break;
					}
					// Success is recognised only by the result equalling that string resource, and
					// only then is the row at currentClickFileItemPosition removed.
					if(msg.obj!=null && msg.obj.equals(getString(R.string.problemdetail_text1))){
						//移除被删除的图纸
						mAdapter.dataList.remove(currentClickFileItemPosition);
					}
					mAdapter.notifyDataSetChanged();
					mPullDownView.getListView().setSelection(currentClickFileItemPosition);
					currentClickFileItemPosition = 0;
					showToast(msg.obj.toString());
					
					//显示或者隐藏提示的空布局
					showOrHideReminder();
					break;	
					
			}
		}
	};	
	
	/**
	 * 显示或者隐藏提示的空布局
	 */
	private void showOrHideReminder(){
		// Shows the "no blueprints" text only when the list is empty, and hides the empty layout
		// otherwise.
		if(mAdapter != null && mAdapter.dataList.size() == 0){
			mEmpty_layout.setVisibility(View.VISIBLE);
			//没有图纸
			mEmpty_textv.setText(getString(R.string.blueprint_text7));
		}else if(mAdapter != null && mAdapter.dataList.size() > 0){
			mEmpty_layout.setVisibility(View.GONE);
		}
	}
	
	//删除文件弹框按钮
	private View.OnClickListener deleteFileListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the progress dialog opens; the DELETEBLUEPRINT branch
			// of mHandler dismisses the progress dialog.
			if(mFileDeleteDialog != null){
				mFileDeleteDialog.dismiss();
				mFileDeleteDialog = null;
			}
			ProgressUtil.showProgressDialog(getActivity(), getString(R.string.blueprint_text17));
			//开始删除图纸
			mBlueprintService.deleteBlueprint(((BluePrintBean)mAdapter.dataList.get(currentClickFileItemPosition).get("bluePrintBean")).getId(), BlueprintFragment.this);
		}
		
	};
	
	private View.OnClickListener cancelDeleteListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(mFileDeleteDialog != null){
				mFileDeleteDialog.dismiss();
				mFileDeleteDialog = null;
			}
		}
		
	};
	
	
	/**
	 * 给根目录下的文件排序
	 * @param list
	 */
	public void sortData(List<FileItem> list) {
		// Sorts in place: any folder comes before any file, two folders compare equal and keep
		// their order, and two files are ordered by compareName. An empty list is left as it is.
		if(!list.isEmpty()){
			// The property is set process-wide, not just for this sort.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true"); 
			Collections.sort(list, new Comparator<FileItem>() {
				
				@Override
				public int compare(FileItem lhs, FileItem rhs) {
					
					boolean onlyLeftIsFolder = lhs.isFolder() && !rhs.isFolder();
					if(onlyLeftIsFolder){
						return -1;
					}
					
					boolean onlyRightIsFolder = rhs.isFolder() && !lhs.isFolder();
					if(onlyRightIsFolder){
						return 1;
					}
					
					boolean bothAreFolders = lhs.isFolder() && rhs.isFolder();
					if(bothAreFolders){
						return 0;
					}
					//then compare name
					return compareName(lhs.getName(), rhs.getName());
					
				}
			});
		}
	}
	
	/**
	 * 排序准则：先将字母、数字、汉字分别找出来，然后排序；最后分别是乱码、其他字符(字母和数字除外)
	 */
	public int compareName(String leftName, String rightName){
		// Empty names sort first. Only the first character, uppercased, is compared, so the rest
		// of the name never changes the order.
		if(StringUtil.isEmpty(leftName) && StringUtil.isEmpty(rightName)){
			return 0;
		}
		if(StringUtil.isEmpty(leftName)){
			return -1;
		}
		if(StringUtil.isEmpty(rightName)){
			return 1;
		}
		String resultLeft = "";
		String resultRight = "";
		try{
			resultLeft = leftName.toUpperCase().substring(0, 1);
			resultRight = rightName.toUpperCase().substring(0, 1);
		}catch (Exception e) {}
		
		// isWord first characters come before isNumeric ones, e.g. "3d" against "abc" returns 1.
		// Two digits compare by value, so "7a" against "12b" compares 7 with 1 and puts "12b"
		// first; equal digits fall through to 0.
		if(StringUtil.isWord(resultLeft) && StringUtil.isWord(resultRight)){
			return resultLeft.compareTo(resultRight);
		}else if(StringUtil.isNumeric(resultLeft) && StringUtil.isWord(resultRight)){
			return 1;
		}else if(StringUtil.isNumeric(resultRight) && StringUtil.isWord(resultLeft)){
			return -1;
		}else if(StringUtil.isNumeric(resultLeft) && StringUtil.isNumeric(resultRight)){
			if(Integer.parseInt(resultLeft) > Integer.parseInt(resultRight)){
				return 1;
			}else if(Integer.parseInt(resultLeft) < Integer.parseInt(resultRight)){
				return -1;
			}
		}else{
			if(StringUtil.isAllWord(resultLeft) && !StringUtil.isAllWord(resultRight)){//字母优先级大于汉字和数字
				return -1;
			}else if(!StringUtil.isAllWord(resultLeft) && StringUtil.isAllWord(resultRight)){
				return 1;
			}
		}
		return 0;
	}

	@Override
	public void onRefresh() {
		//不在刷新中，才可开始刷新
		if(!isRefresh){
			// pageNo 0 makes the result replace the rows; isRefresh stays true until the
			// GETBLUEPRINTLIST result is handled.
			pageNo = 0;
			isRefresh = true;
			getPrivacyRootFolder();
			getBlueprintList(null);
		}
	}

	@Override
	public void onMore() {
		if(!isRefresh){
			pageNo++;
			isRefresh = true;
			// Needs at least one row, since the last row's id is the cursor for the next page;
			// pageNo only has to become non-zero so the result appends.
			BluePrintBean bp = (BluePrintBean)mAdapter.dataList.get(mAdapter.dataList.size()-1).get("bluePrintBean");
			getBlueprintList(bp.getId());
		}
	}
	
	/**
	 * 清空数据
	 */
	public void clear() {
		// Empties the rows and the thumbnail cache and ends the pull state; pageNo and isRefresh
		// are left unchanged.
		if(mAdapter != null){
			mAdapter.dataList.clear();
			mAsyncImageLoader.clearCache();
			mAdapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh();
		}
	}
	
	@Override
	public void onDestroy() {
		// Resets the load flags so a later instance state starts fresh. Setting mAdapter to null
		// also makes onCallback drop any results that arrive late.
		pageNo = 0;
		THUMBNAIL_URL=null;
		mPullDownView=null;
		mProgress_layout=null;
		mEmpty_layout=null;
		isRefresh = false;
		mBusy = false;
		isGetData=false;
		if(mAdapter != null){
			mAdapter.dataList.clear();
			mAdapter.onDestroy();
			mAdapter = null;
		}
		
		if(mAsyncImageLoader != null){
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		mDocumentService = null;
		mBlueprintService = null;
		
		if(mRootFileList != null){
			mRootFileList.clear();
			mRootFileList = null;
		}
		
		if(mAsyncImageLoader != null){
			mAsyncImageLoader.clearCache();
			mAsyncImageLoader = null;
		}
		if(mFileDeleteDialog != null){
			mFileDeleteDialog.dismiss();
			mFileDeleteDialog = null;
		}
		currentClickFileItemPosition=0;
		// Called before mPopMenu is set to null so the window alpha is restored if the menu is
		// still open.
		hidePopMenu(getActivity());
		mPopMenu = null;
		mFirstVisibleItem = 0;
		mVisibleItemCount = 0;
		mTotalItemCount = 0;
		super.onDestroy();
	}
}
