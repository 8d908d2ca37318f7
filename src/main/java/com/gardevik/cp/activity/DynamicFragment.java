/*
 * Shows a paged feed of activity items in a pull-to-refresh list, and sends title bar and login
 * taps to other screens. Requests go through UserService.getDynamic with this fragment as
 * ThreadCallback. onCallback turns each reply into a Message for mHandler, which updates the
 * adapter and tells PullDownView which load finished. pageNo and isRefresh are set before each
 * request, and the handler reads them to decide whether results replace or extend the list and
 * which completion notice to send. Paging passes endtime, the create time of the last item
 * received, as the cursor for the next page of 10.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.message.MsgListTypeActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.DynamicBean;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态
 */
public class DynamicFragment extends Fragment implements View.OnClickListener,ThreadCallback,PullDownView.OnPullDownListener{
	private PullDownView mPullDownView;
	private LinearLayout mProgress_layout,mEmpty_layout;
	private Button mLogin_btn;
	private DynamicAdapter mAdapter;
	private UserService mUserService;
	/**
	 * Zero marks a first load or a refresh, so results replace the adapter data; onMore raises it
	 * so results are appended.
	 */
	private int pageNo=0;
	/**
	 * True while a pull-down or visibility-triggered reload is pending; the handler clears it when
	 * the reply arrives, and onRefresh ignores pulls while it is set.
	 */
	private boolean isRefresh;
	/**
	 * Create time of the last item in the latest non-empty page; onMore passes it as the paging
	 * cursor and sends no request while it is empty or null.
	 */
	private String endtime;
	private TextView mEmpty_textv;
	private boolean mBusy;
	/**
	 * Set once setUserVisibleHint starts a load, so later visibility changes do not fetch again.
	 */
	public boolean isGetData;
	/**
	 * Bound to the looper of the thread that creates the fragment; onCallback posts here so
	 * adapter and view updates run on that thread.
	 */
	private Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgressUtil.dismissProgressDialog();
			// Once onDestroy has nulled the list view, late replies only dismiss the dialog and
			// are otherwise dropped.
			if (mPullDownView == null)
				return;
			switch (msg.what) {
			// On failure only the list's loading or refresh indicator is ended; the adapter data
			// is left as it was.
			case -1://通信失败
				if(isRefresh){// 用户下拉刷新
					mPullDownView.notifyDidInfromationRefresh();
					isRefresh=false;
				}else{
					if(mPullDownView!=null)
						mPullDownView.notifyDidInfromation();
				}
				mAdapter.notifyDataSetChanged();
				break;
			case Constants.GETDYNAMIC://获取动态成功
				final List<DynamicBean> list=(List<DynamicBean>)msg.obj;
				if(list!=null && list.size()>0)
				{
					// Page 0 means a first load or a refresh, so the page replaces the list; any
					// later page is appended.
					if(pageNo==0)
						mAdapter.setData(list);
					else
						mAdapter.addData(list);
					DynamicBean endbean=list.get(list.size()-1);
					if(endbean!=null)
						endtime=endbean.getCreateTime();
				}
				
				// Example: the load from onViewCreated has pageNo 0 and isRefresh false, so
				// notifyDidLoad; after onMore pageNo is 1, so notifyDidMore; after onRefresh
				// isRefresh is true, so notifyDidRefresh and the flag resets.
				if (pageNo == 0&&!isRefresh) {
					if(mPullDownView!=null)
						mPullDownView.notifyDidLoad();// 首次加载完毕
				}
				else if (pageNo> 0 && !isRefresh)
					mPullDownView.notifyDidMore();// 加载更多完毕
				else {// 用户下拉刷新
					 mPullDownView.notifyDidRefresh();
					isRefresh = false;
				}
				// Pages are requested with size 10, so a short page marks the end: 7 items hides
				// the footer, while 10 keeps it for another onMore.
				if (list.size() < 10) {// 没有数据了
					mPullDownView.showFooterView(false);
				} else {// 还有更多
					mPullDownView.showFooterView(true);
				}
				break;
			default:
				break;
			}
			// This runs after every message handled while the view exists, success or failure. The empty hint appears only when
			// the adapter holds no items at all.
			mProgress_layout.setVisibility(View.GONE);
			if(mAdapter!=null && mAdapter.getCount()==0)
			{
				mEmpty_layout.setVisibility(View.VISIBLE);
				mEmpty_textv.setText(getString(R.string.dynamic_text5));
			}
			else if(mAdapter!=null && mAdapter.getCount()>0)
				mEmpty_layout.setVisibility(View.GONE);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Service and adapter are built only once per instance, so the adapter keeps its items if
		// the view is recreated; initViews attaches this same adapter.
		super.onCreate(savedInstanceState);
		if (mUserService == null)
			mUserService = new UserService(getActivity());
		if (mAdapter == null)
			mAdapter = new DynamicAdapter(getActivity());
	}
	
	
	public void setTitle(Activity activity){
		// Describes the shared title bar as maps of a view id plus an optional background,
		// listener or text, then hands them to TitleUtil; the left and right buttons report clicks
		// to onClick.
		Map<String,Object> layoutMap=new HashMap<String, Object>();
		layoutMap.put("layoutId",R.layout.common_titlebar);
		layoutMap.put("parent_id", R.id.common_titlebar_layout);
		
		List<Map<String,Object>> viewList=new ArrayList<Map<String, Object>>();
		Map<String,Object> leftMap=new HashMap<String, Object>();
		leftMap.put("view_id",R.id.common_titlebarleft_btn);
		leftMap.put("view_bg",R.drawable.titlebar_left_bg);
		leftMap.put("view_listener", this);
		viewList.add(leftMap);
		
		Map<String,Object> imgMap=new HashMap<String, Object>();
		imgMap.put("view_id",R.id.common_titlebarcentermore_btn);
		viewList.add(imgMap);
		
		Map<String,Object> titleMap=new HashMap<String, Object>();
		titleMap.put("view_id",R.id.common_titlebarcenter_txtv);
		if(Constants.currentWorkspaceName!=null){
		String nameStr;
		// Names over 10 characters keep their first 10 and get a fixed suffix; a 14-character name
		// shows 10 characters followed by the suffix.
		if(Constants.currentWorkspaceName.length()>10){
			nameStr=Constants.currentWorkspaceName.substring(0, 10)+"...的项目";
		}else{
			nameStr=Constants.currentWorkspaceName;
		}
		titleMap.put("view_text",nameStr);
		}
		viewList.add(titleMap);
		
		Map<String,Object> spinnerMap=new HashMap<String, Object>();
		spinnerMap.put("view_id",R.id.common_titlebarcenter_spinner);
		viewList.add(spinnerMap);
		
		Map<String,Object> rootMap=new HashMap<String, Object>();
		rootMap.put("view_id",R.id.common_titlebarroot_btn);
		viewList.add(rootMap);
		
		Map<String,Object> rightMap=new HashMap<String, Object>();
		rightMap.put("view_id",R.id.common_titlebarright_btn);
		rightMap.put("view_bg",R.drawable.icon_message_list);
		rightMap.put("view_listener", this);
		viewList.add(rightMap);
		
		TitleUtil.getTitleUtil().setTitle(activity,layoutMap,viewList,false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dynamic, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_wait));
		// The first page is requested as soon as the view exists, with an empty end time and
		// pageNo 0, so the handler treats the reply as a first load.
		getDynamic("", 10);
	}
	
	//初始化界面控件
    private void initViews(View v) {
    	mPullDownView = (PullDownView) v.findViewById(R.id.dynamic_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		mPullDownView.getListView().setFastScrollEnabled(true);
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidInfromation();
    	mProgress_layout=(LinearLayout)v.findViewById(R.id.dynamic_progress_layout);
    	mEmpty_layout=(LinearLayout)v.findViewById(R.id.dynamic_empty_layout);
    	mLogin_btn=(Button)v.findViewById(R.id.dynamic_login_btn);
    	mLogin_btn.setOnClickListener(this);
    	mEmpty_textv=(TextView)v.findViewById(R.id.dynamic_empty_textv);
    	setLoginState();
    }
    
    //设置登录状态
    private void setLoginState(){
    	// Hides the login button's parent container when logged in and shows it otherwise;
    	// setUserVisibleHint calls this on every visibility change, so it follows the current
    	// login state.
    	if(mLogin_btn!=null){
    		if(Constants.currentLoginState){
    			((View)mLogin_btn.getParent()).setVisibility(View.GONE);
    		}else{
    			((View)mLogin_btn.getParent()).setVisibility(View.VISIBLE);
    		}
    	}
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		setLoginState();
		// The fetch runs once per fragment lifetime, the first time the page becomes visible with
		// a non-empty workspace id while online and logged in. onDestroy clears isGetData so the next instance fetches again.
		if(isVisibleToUser&&isGetData==false&&Constants.getWorkspaceId()!=null&&!Constants.getWorkspaceId().equals("")){
		
			 // When offline, the progress area hides and, if nothing is loaded, the empty area
			 // shows the network error text; when online but logged out, nothing is requested.
			 if(NetworkUtil.isAvailable(getActivity())){
				 if(Constants.currentLoginState){
			if(mProgress_layout!=null)
			{
				// The full-page progress area shows only while nothing is loaded; if items exist,
				// the list stays visible during the reload.
				if(mAdapter!=null && mAdapter.getData().size()==0)
				{
					mProgress_layout.setVisibility(View.VISIBLE);
					if(mPullDownView!=null)
						mPullDownView.showFooterView(false);
				}
				else if(mAdapter!=null && mAdapter.getData().size()>0)
					mProgress_layout.setVisibility(View.GONE);
			}


			if(mEmpty_layout!=null)
				mEmpty_layout.setVisibility(View.GONE);
			isGetData=true;
			pageNo=0;
			// With isRefresh true the handler sends notifyDidRefresh and clears the flag, and
			// onRefresh ignores pulls until the reply arrives.
			isRefresh = true;
		    getDynamic("", 10);
				 }
	    }else{
	     if(mProgress_layout!=null)
		    mProgress_layout.setVisibility(View.GONE);
	     if(mAdapter==null || mAdapter.getData().size()==0)
	     {
	     if(mEmpty_layout!=null&&mEmpty_textv!=null){
    mEmpty_layout.setVisibility(View.VISIBLE);
	mEmpty_textv.setText(getString(R.string.networkerror));
	    }
	     }
	    else if(mAdapter!=null && mAdapter.getData().size()>0)
	    {
	     if(mEmpty_layout!=null)
		    mEmpty_layout.setVisibility(View.GONE);
	    }
	     }
	   }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dynamic_login_btn:
			// The hosting tab activity is looked up by name from ActivityManagerUtil; it opens the
			// login screen or toggles the menu.
			MainTabActivity mainTabActivity=(MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			mainTabActivity.startLoginUI();
			break;
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_layout:
			MainTabActivity mainTabActivity1=(MainTabActivity)ActivityManagerUtil.getObject("MainTabActivity");
			mainTabActivity1.showMenuOrContent();
			break;
		case R.id.common_titlebarright_btn:
			Intent intent = new Intent();
			// The right title button opens the message list screen.
			intent.setClass(getActivity(), MsgListTypeActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * 获取动态
	 */
	private void getDynamic(String endTime,int pageSize)
	{
		// The result comes back later through onCallback, with what set to Constants.GETDYNAMIC on
		// success.
		mUserService.getDynamic(endTime, pageSize, this);
	}
	
	@Override
	public void onCallback(Object obj, boolean success, int what) {
		// Replies are forwarded only while the handler and adapter exist; a success with any other
		// what code is ignored, while every failure becomes what -1.
		if (mHandler != null && mAdapter != null) {
			Message msg = new Message();
			if (success) {// 请求成功
				if (what == Constants.GETDYNAMIC) {
					msg.what = Constants.GETDYNAMIC;
					msg.obj = obj;
					mHandler.sendMessage(msg);
				}
			}else {// 请求失败
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Each row shows the publish time, an avatar loaded by actor id, and a summary made of the
	 * actor name followed by the content.
	 */
	class DynamicAdapter extends XieZhuBaseAdapter<DynamicBean>{
		private Context context;
		public DisplayImageOptions avatarOptions;
		public ImageLoader imageLoader;
		
		public DynamicAdapter(Context context){
			this.context=context;
			// 显示头像的options
			imageLoader=ImageLoader.getInstance();
			// Avatars show a default image while loading, for empty URIs and on failure; they are
			// cached in memory and on disk and decoded as RGB_565 with integer in-sample scaling
			// to save memory.
			avatarOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.newsimg_default)
					.showImageForEmptyUri(R.drawable.newsimg_default)
					.showImageOnFail(R.drawable.newsimg_default).cacheInMemory(true)
					.resetViewBeforeLoading(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the view tag, so the three child views are
			// looked up only once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.dynamic_list_item, null);
				holder.tvCntent = (TextView)convertView.findViewById(R.id.dynamic_item_summary);
				holder.ivAvatar = (ImageView)convertView.findViewById(R.id.dynamic_item_headimg);
				holder.tvTime = (TextView) convertView.findViewById(R.id.dynamic_item_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			DynamicBean item = (DynamicBean) getItem(position);
			if (item!=null) {
				// publishTime is parsed as epoch milliseconds held in a string, then formatted by
				// Util.getDateString.
				String timeStr =  Util.getDateString(new Date(Long.parseLong(item.getPublishTime())));
				holder.tvTime.setText(timeStr);
				if(!TextUtils.isEmpty(item.getActorId()))
					imageLoader.displayImage(Constants.http_AVATAR_BASE_URL+item.getActorId()+"/48", holder.ivAvatar, avatarOptions);

				// Newlines are dropped and every occurrence of the actor name is removed from the
				// content before the name is put once at the front; name A with content "A
				// commented" gives "A" plus a space plus " commented".
				String contentStr =item.getPlainDisplayContent().replace("\n","");
				contentStr = contentStr.replace(item.getActorName(), "");
				String summaryStr = item.getActorName() + " " + contentStr;
				holder.tvCntent.setText(summaryStr);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}
		
		final class ViewHolder{
			ImageView ivAvatar;
			TextView tvCntent,tvTime;
		}
		
	}

	@Override
	public void onRefresh() {
		// Pulls that arrive while a refresh is pending are ignored, so this method starts at most
		// one refresh at a time.
		if (!isRefresh) {
			pageNo = 0;
			isRefresh = true;
			getDynamic("", 10);
		}
	}
    
    @Override
    public void onMore() {
    	// Raising the page counter makes the handler append the reply instead of replacing the
    	// list.
    	pageNo++;
    	if (!TextUtils.isEmpty(endtime))
    		getDynamic(endtime, 10);
    }
    
    public void clear(){
    	// Empties the adapter and ends the refresh indicator; mPullDownView is used without a
    	// check, so the view must still exist.
    	if(mAdapter!=null){
    		mAdapter.cleanData();
    		mPullDownView.notifyDidRefresh();
    	}
    }
    
    @Override
    public void onDestroy() {
    	// Resets paging and load flags and drops view and service references; the handler's null
    	// check on mPullDownView then discards replies that arrive late.
    	pageNo=0;
		mPullDownView=null;
    	mProgress_layout=null;
    	mEmpty_layout=null;
    	mLogin_btn=null;
    	mUserService = null;
		isRefresh = false;
		mBusy = false;
    	isGetData=false;
    	super.onDestroy();
    }
}
