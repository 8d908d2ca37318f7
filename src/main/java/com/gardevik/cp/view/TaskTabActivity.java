/*
 * Hosts a four-page task screen: each page is a separate activity started through a
 * LocalActivityManager, and its decor view is shown inside a ViewPager under a tab bar of four
 * labels with a sliding cursor image. onCreate reads the task identifiers from the launching
 * intent into static fields, builds the title bar, measures the cursor and then builds the tabs
 * and pages. Tab clicks only move the pager, and the page-change listener recolours the labels and
 * animates the cursor. Task actions and image results are handed to the details page registered in
 * ActivityManagerUtil under "TaskDetailsActivity", and deleting a task goes through TaskService,
 * whose callback reaches the UI through mHandler.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.TaskAction;
import com.gardevik.cp.bean.TaskDetails;
import com.gardevik.cp.bean.TaskGroup;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *任务二级界面TAB页
 * 类名称:TaskTabActivity
 */
public class TaskTabActivity extends Activity implements View.OnClickListener, ThreadCallback{

    /**tab子页面管理器**/
    private LocalActivityManager mViewManager;
    /**page切换布局**/
    private ViewPager mViewPager;
    /**切换游标**/
    private ImageView mCursorImgv;
    /**临时记录游标位置信息**/
    private int mOffset;
    /**临时记录游标大小**/
    private int mCursorBmpW;
    /**
     * Static, like taskGroupId, taskDetais and taskId below, so the values set by the most
     * recently created instance are shared by every instance and by any code that reads them;
     * onDestroy resets only this one.
     */
    public static TaskGroup taskGroup;
    /**
     * Created once in onCreate; the delete request passes this activity as its callback, so
     * results come back through onCallback.
     */
    private TaskService mTaskService;
    public static String taskGroupId;
    public static TaskDetails taskDetais;
    private Dialog commonDialog;
    public static String taskId;
    private RelativeLayout mActionLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //自定义标题，需要在setContentView前执行
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tasktab);
        ActivityManagerUtil.putObject("TaskTabActivity", this);
        // The extras are read into the static fields before initViews starts any page.
        taskId = getIntent().getStringExtra("taskId");
        taskGroup = (TaskGroup) getIntent().getSerializableExtra("taskGroup");
        taskGroupId = getIntent().getStringExtra("taskGroupId");
        taskDetais = (TaskDetails)getIntent().getSerializableExtra("task");
        if(mTaskService == null){
        	mTaskService = new TaskService(this);
        }
        setTitle(false, true);
        // The second argument puts the manager in single mode; dispatchCreate then hands it the
        // saved state so it can restore its embedded activities.
        mViewManager = new LocalActivityManager(this, true);
        mViewManager.dispatchCreate(savedInstanceState);
        // initCursorImgv must run before initViews, because the page-change listener built there
        // reads mOffset and mCursorBmpW in its field initializers.
        initCursorImgv();
        // tabNum picks the starting page; without the extra it is 0, the basic page.
        initViews(getIntent().getIntExtra("tabNum", 0));
    }

    /***
     * 初始化切换游标
     */
    private void  initCursorImgv(){
        mCursorImgv = (ImageView) findViewById(R.id.tasktab_cursor);
        // The bitmap is decoded only to learn its width in pixels.
        mCursorBmpW = BitmapFactory.decodeResource(this.getResources(), R.drawable.tasktab_tabbar_cursor).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // Centres the cursor inside the first quarter of the screen. For a 720-pixel-wide screen
        // and a 60-pixel cursor bitmap, mOffset = (180 - 60) / 2 = 60, and one tab step (2 * 60 +
        // 60) is 180, exactly a quarter width.
        mOffset = (screenW / 4 - mCursorBmpW) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(mOffset, 0);
        mCursorImgv.setImageMatrix(matrix);// 设置动画初始位置
    }

    /***
     * 初始化VIEW 包括tabbar和page页
     * @param tabNum
     */
    private void initViews(int tabNum){
        List<TextView> textViews = new ArrayList<TextView>();
        //----------tabbar初始化begin---------------------//
        TextView tabbar_basic = (TextView)findViewById(R.id.tasktab_tabbar_basic);
        textViews.add(tabbar_basic);
        TextView tabbar_todo = (TextView)findViewById(R.id.tasktab_tabbar_todo);
        textViews.add(tabbar_todo);
        TextView tabbar_comment =  (TextView) findViewById(R.id.tasktab_tabbar_comment);
        textViews.add(tabbar_comment);
        TextView tabbar_dynamic =  (TextView) findViewById(R.id.tasktab_tabbar_dynamic);
        textViews.add(tabbar_dynamic);
        int len = textViews.size();
        // Every label is greyed first and only the one at tabNum turns black; a tabNum outside 0
        // to 3 leaves all of them grey.
        for(int i =0;i<len;i++){
            textViews.get(i).setTextColor(
                    this.getResources().getColor(R.color.common_tip_txt));
            if(i==tabNum){
                textViews.get(tabNum).setTextColor(
                        this.getResources().getColor(R.color.black));
            }
        }
        // The indexes are page positions, not the order of these calls: dynamic is page 3 and
        // comment is page 2.
        tabbar_basic.setOnClickListener(new TabOnClickListener(0));
        tabbar_todo.setOnClickListener(new TabOnClickListener(1));
        tabbar_dynamic.setOnClickListener(new TabOnClickListener(3));
        tabbar_comment.setOnClickListener(new TabOnClickListener(2));
        //----------tabbar初始化end---------------------//

        //----------page初始化begin---------------------//
        mViewPager = (ViewPager) findViewById(R.id.tasktab_viewPager);
        
        // Each page is started as an embedded activity under its own id and its decor view is
        // kept, so the order of adds here fixes the page positions.
        final ArrayList<View> list = new ArrayList<View>();
        Intent intent1 = new Intent(this, TaskDetailsActivity.class);
        list.add(getView("basic", intent1));
        
        Intent intent2 = new Intent(this, TaskTodoActivity.class);
        list.add(getView("todo", intent2));
        
        Intent intent4 = new Intent(this, TaskCommentActivity.class);
        list.add(getView("comment", intent4));
        
        Intent intent3 = new Intent(this, TaskDynamicActivity.class);
        list.add(getView("dynamic", intent3));

        mViewPager.setAdapter(new TaskTabPagerAdapter(list));
        // The listener is attached after setCurrentItem, so the initial selection does not reach
        // onPageSelected; the listener's constructor moves the cursor to tabNum instead.
        mViewPager.setCurrentItem(tabNum);
        mViewPager.setOnPageChangeListener(new TaskTabOnPageChangeListener(textViews,tabNum));
        //----------page初始化end---------------------//
        mActionLayout = (RelativeLayout)findViewById(R.id.action_layout);
    }

    /***
     * 公共标题设置
     */
    public void setTitle(boolean isShow,boolean isSystem) {
    	// tData names the title layout and its parent; each map in tDatas configures one title
    	// view by view_id, with optional text, background and click listener, and TitleUtil
    	// applies them all together with isSystem.
    	Map<String, Object> tData = new HashMap<String, Object>();
    	tData.put("layoutId", R.layout.common_titlebar);
    	tData.put("parent_id", R.id.common_titlebar_layout);
    	
        List<Map<String, Object>> tDatas = new ArrayList<Map<String, Object>>();
        //标题左边
        Map<String, Object> tLeft = new HashMap<String, Object>();
        tLeft.put("view_id", R.id.common_titlebarleft_btn);
        tLeft.put("view_text",
                 this.getString(R.string.app_title_lefttxt2));
        tLeft.put("view_bg", R.color.transparent);
        // Clicks on this button and on the right button come back to onClick below.
        tLeft.put("view_listener", this);
        tDatas.add(tLeft);
        
        Map<String, Object> tCenter = new HashMap<String, Object>();
        tCenter.put("view_id", R.id.common_titlebarcenter_txtv);
        tCenter.put("view_text",this.getString(R.string.tasktab_title));
        tDatas.add(tCenter);

        // The centre-more and root entries carry only an id, with no text, background or listener.
        Map<String, Object> tCenterMore = new HashMap<String, Object>();
        tCenterMore.put("view_id", R.id.common_titlebarcentermore_btn);
        tDatas.add(tCenterMore);
        
        Map<String, Object> tRoot = new HashMap<String, Object>();
        tRoot.put("view_id", R.id.common_titlebarroot_btn);
        tDatas.add(tRoot);
        
        Map<String,Object> deleteMap  = new HashMap<String,Object>();
        deleteMap.put("view_id", R.id.common_titlebarright_btn);
        // The right button shows a delete icon; setDeleteTaskIcon decides whether it stays
        // visible.
        deleteMap.put("view_bg", R.drawable.icon_delete_task);
        deleteMap.put("view_listener", this);
        tDatas.add(deleteMap);

        TitleUtil.getTitleUtil().setTitle(this,tData,tDatas,isSystem);
    }
    
	public void setDeleteTaskIcon() {
		TextView mTextView = (TextView)findViewById(R.id.common_titlebarright_btn);
		// The delete button stays visible when the current user id equals, ignoring case and
		// surrounding spaces, the workspace creator id, the creator id of taskDetais (checked only
		// when it is set), or the workspace id; in every other case it is removed with GONE.
		if(!(Constants.currentUserId.trim().equalsIgnoreCase(Constants.currentWorkspaceCreatorId.trim()))){
			if(!(taskDetais != null && Constants.currentUserId.trim().equalsIgnoreCase(taskDetais.getCreator().getId().trim()))){
				if(!(Constants.currentUserId.trim().equalsIgnoreCase(Constants.currentWorkspaceId.trim()))){
					mTextView.setVisibility(View.GONE);
				} else {
					mTextView.setVisibility(View.VISIBLE);
				}
			} else {
				mTextView.setVisibility(View.VISIBLE);
			}
		} else {
			mTextView.setVisibility(View.VISIBLE);
		}
	}
	
    
    public void setAction(boolean isShow) {
    	// Fills up to five action slots named action_layout0 to action_layout4 and action_txt0 to
    	// action_txt4, found by name through getId; with isShow false only the whole bar is
    	// hidden.
    	if(isShow){
    		mActionLayout.setVisibility(View.VISIBLE);
            List<TaskAction> actions = getActions();
            int len = actions.size();
            
            View.OnClickListener[] listener = new View.OnClickListener[len];
            boolean clickable = true;
            // All five slots are hidden first so that slots left from an earlier, longer action
            // list do not remain; the null check skips any slot the layout does not define.
            for(int i=0 ; i < 5 ;i++){
    			LinearLayout action_layout = (LinearLayout) findViewById(getId(this, "action_layout" + i));
    			TextView action_view = (TextView) findViewById(getId(this, "action_txt" + i));
            	if(action_layout != null && action_view!= null){
            		action_layout.setVisibility(View.GONE);
            		action_view.setVisibility(View.GONE);
            	} 
            }
            // Slot i shows action i and gets a listener that remembers i; popwinOnClickListener
            // looks the action up again by that position when clicked.
            for(int i=0 ; i < len ;i++){
    			LinearLayout action_layout = (LinearLayout) findViewById(getId(this, "action_layout" + i));
    			action_layout.setVisibility(View.VISIBLE);
    			TextView action_view = (TextView) findViewById(getId(this, "action_txt" + i));
    			action_view.setVisibility(View.VISIBLE);
    			action_view.setText(actions.get(i).getName().toString());
    			listener[i] = new popwinOnClickListener(i);
    			action_layout.setOnClickListener(listener[i]);
            	// A non-empty actionOpResult on any single action marks the whole set as already
            	// handled.
            	if(actions.get(i).getActionOpResult() != null && !"".equals(actions.get(i).getActionOpResult())){
            		clickable = false;
            	} 
            }
            // In that case every slot is redrawn greyed out and not clickable; for example, with
            // three actions where only the second has a result, all three become inert.
            if(!clickable){
            	for(int i=0 ; i < len ;i++){
        			TextView action_view = (TextView) findViewById(getId(this, "action_txt" + i));
        			action_view.setVisibility(View.VISIBLE);
        			LinearLayout action_layout = (LinearLayout) findViewById(getId(this, "action_layout" + i));
        			action_layout.setVisibility(View.VISIBLE);
        			action_view.setText(actions.get(i).getName().toString());
        			action_view.setClickable(false);
        			action_layout.setClickable(false);
        			action_view.setTextColor(getResources().getColor(R.color.common_tip_txt));
                }
            }
    	} else {
    		mActionLayout.setVisibility(View.GONE);
    	}
    }
    

    /***
     * 获取VIEW的方法
     * @param id
     * @param intent
     * @return
     */
    private View getView(String id,Intent intent){
        // The id keys the embedded activity in mViewManager; its window's decor view becomes the
        // page content.
        return mViewManager.startActivity(id, intent).getDecorView();
    }

    /***
     * page适配器
     */
    class TaskTabPagerAdapter extends PagerAdapter{
    
        /**
         * Holds the list built in initViews; the page views are created once and only attached and
         * detached as the pager asks.
         */
        List<View> mViews = new ArrayList<View>();
    
        public TaskTabPagerAdapter(ArrayList<View> list) {
            mViews = list;
        }
        /***
         * 删除view
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching leaves the view in mViews, so instantiateItem can attach it again later.
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.removeView(mViews.get(position));
        }

        /***
         * 判断是否从对象中创建
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }
        /***
         * 获取当前view的数量
         */
        @Override
        public int getCount() {
            return mViews.size();
        }

        /**
         * Uses the View-based overload; the page is added to the pager and the view is returned as
         * its key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.addView(mViews.get(position));
            return mViews.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No pager state is kept: saveState returns null and restoreState ignores what it is
         * given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /***pageLister 处理只滑动时的动画效果**/
    class TaskTabOnPageChangeListener implements ViewPager.OnPageChangeListener{
    	
    	/**
    	 * Evaluated when the listener is constructed, from the values set in initCursorImgv; one
    	 * is the distance between two neighbouring tab positions, and two and three are its
    	 * multiples.
    	 */
    	int one = mOffset * 2 + mCursorBmpW;// 页卡1 -> 页卡2 偏移量
    	int two = one * 2;// 页卡1 -> 页卡3 偏移量
    	int three = one * 3;// 页卡1 -> 页卡4 偏移量
    	List<TextView> textViews;
    	/**
    	 * Index of the page the cursor currently points at; the next animation starts from its
    	 * offset.
    	 */
    	int currentIndex;
    	public TaskTabOnPageChangeListener(List<TextView> textViews,int tabNum){
    		this.textViews = textViews;
    		// A zero-length move is the default, so a tabNum outside 0 to 3 leaves the cursor
    		// where it starts.
    		Animation animation = new TranslateAnimation(0,0,0,0);
            switch(tabNum){
	            case 0:
	            	animation = new TranslateAnimation(0,0,0,0);
	            	break;
	            case 1:
	            	animation = new TranslateAnimation(0,one,0,0);
	            	break;
	            case 2:
	            	animation = new TranslateAnimation(0,two,0,0);
	            	break;
	            case 3:
	            	animation = new TranslateAnimation(0,three,0,0);
	            	break;
            }
            // Recorded so the first onPageSelected can pick its starting offset.
            currentIndex = tabNum;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            mCursorImgv.startAnimation(animation);
    	}
    	/**
    	 * Scroll progress and scroll state are not used; the cursor moves only once a page is
    	 * selected.
    	 */
    	public void onPageScrollStateChanged(int arg0) {
    		
    	}
	
    	public void onPageScrolled(int arg0, float arg1, int arg2) {
    		
    	}
    	
		@Override
		public void onPageSelected(int index) {
			// Recolours the labels the same way initViews does.
			int len = textViews.size();
			for(int i =0;i<len;i++){
				textViews.get(i).setTextColor(TaskTabActivity.this.getResources().getColor(R.color.common_tip_txt));
				if(i==index){
					textViews.get(index).setTextColor(TaskTabActivity.this.getResources().getColor(R.color.black));
				}
			}
			Animation animation = null;
			// The animation runs from the old page's offset to the new one; with the 720-pixel
			// figures, going from page 1 to page 3 animates from 180 to 540. Leaving page 0 starts
			// at mOffset, while moving to page 0 ends at 0.
			switch(index){
            case 0:
            	if(currentIndex==1){
            		animation = new TranslateAnimation(one, 0, 0, 0);
            		
            	}else if(currentIndex==2){
            		animation = new TranslateAnimation(two, 0, 0, 0);
            		
            	}else if(currentIndex==3){
            		animation = new TranslateAnimation(three, 0, 0, 0);
            		
            	}
            	break;
            case 1:
            	if(currentIndex==0){
            		animation = new TranslateAnimation(mOffset, one, 0, 0);
            	}else if(currentIndex==2){
            		animation = new TranslateAnimation(two, one, 0, 0);
            	}else if(currentIndex==3){
            		animation = new TranslateAnimation(three, one, 0, 0);
            		
            	}
            	break;
            case 2:
            	if(currentIndex==0){
            		animation = new TranslateAnimation(mOffset, two, 0, 0);
            	}else if(currentIndex==1){
            		animation = new TranslateAnimation(one, two, 0, 0);
            	}else if(currentIndex==3){
            		animation = new TranslateAnimation(three, two, 0, 0);
            		
            	}
            	break;
            case 3:
            	if(currentIndex==0){
            		animation = new TranslateAnimation(mOffset, three, 0, 0);
            	}else if(currentIndex==1){
            		animation = new TranslateAnimation(one, three, 0, 0);
            	}else if(currentIndex==2){
            		animation = new TranslateAnimation(two, three, 0, 0);
            		
            	}
            	break;
            }
            // Updated before the animation starts so the next selection measures from this page.
            currentIndex = index;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            mCursorImgv.startAnimation(animation);
		}
    }
    /***tabbar初始化 只处理点击事件  点击后ViewPager 会调用OnPageChangeListener事件**/
    class TabOnClickListener implements View.OnClickListener{
    	private int index = 0;
        public TabOnClickListener(int i) {
            index = i;
        }
        /**
         * Only moves the pager; label colours and the cursor change through onPageSelected, which
         * the pager fires when the page actually changes.
         */
        public void onClick(View v) {
        	mViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two title buttons given this activity as listener in setTitle lead here.
        switch (v.getId()) {
        // 返回主界面
	        case R.id.common_titlebarleft_btn:
	            finish();
	            break;
	        case R.id.common_titlebarright_btn:
	        	// Opens a confirmation dialog whose cancel and confirm buttons run cancelListener
	        	// and deleteListener; the dialog is kept in a field so either listener can dismiss
	        	// it.
	        	commonDialog = DialogUtil.showCommonDialog(this,
						getString(R.string.reminder),
						getString(R.string.delete_task_remider_msg), null,
						getString(R.string.cancel),
						getString(R.string.ok),
						cancelListener, deleteListener);
	            break;
            default:
            	break;
        }
    }
	 /**
	  * These listeners are instance fields, initialised when the activity is constructed, so they
	  * exist before any click reaches onClick.
	  */
	 private View.OnClickListener deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonDialog != null) {
					commonDialog.dismiss();
				}
				// The progress dialog stays up until mHandler handles either the delete result or
				// the failure message.
				ProgressUtil.showProgressDialog(
						TaskTabActivity.this,
						"加载中...");
				// Sends the static taskGroupId and taskId read in onCreate, with this activity as
				// the callback.
				mTaskService.deleteTask(taskGroupId, taskId, TaskTabActivity.this);
			}
		};
		private View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonDialog != null) {
					commonDialog.dismiss();
				}
			}
		};
    
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		TaskDetailsActivity taskDetailsActivity =  (TaskDetailsActivity) ActivityManagerUtil.getObject("TaskDetailsActivity");
		// Forwards the result to the details page, which is looked up through ActivityManagerUtil.
		// The picker is known there by the result code it answers with, the camera by its request
		// code; neither answer's extras are read, and the camera's may be null.
		taskDetailsActivity.onActivityResult(resultCode == Constants.NEW_TASK_ADD_IMAGE_RESULTCODE ? resultCode : requestCode, getIntent());
	}
	
	private List<TaskAction> getActions(){
		// Returns an empty list when the details page is not registered or has no actions, so
		// setAction then shows no slots.
		TaskDetailsActivity taskDetailsActivity =  (TaskDetailsActivity) ActivityManagerUtil.getObject("TaskDetailsActivity");
		if(taskDetailsActivity == null || taskDetailsActivity.getTaskAction() == null){
			return new ArrayList<TaskAction>();
		} else {
			return taskDetailsActivity.getTaskAction();
		}
	}
	private TaskAction getTaskAction(int position) {
		TaskDetailsActivity taskDetailsActivity =  (TaskDetailsActivity) ActivityManagerUtil.getObject("TaskDetailsActivity");
		// A missing details page, missing list or position past its end yields a new TaskAction
		// instead of indexing the list.
		if(taskDetailsActivity == null || taskDetailsActivity.getTaskAction() == null || taskDetailsActivity.getTaskAction().size()<=position){
			return new TaskAction();
		} else {
			return taskDetailsActivity.getTaskAction().get(position);
		}
	}
	
	private void showToast(String showString){
		Toast mToast = Toast.makeText(this, showString, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	/***
	 * 销毁关闭资源
	 */
	@Override
	protected void onDestroy() {
		mViewManager = null;
		mViewPager = null;
		mCursorImgv = null;
		mOffset = 0;
		mCursorBmpW = 0;
		taskGroup = null;
		ActivityManagerUtil.remove("TaskTabActivity");
		ActivityManagerUtil.remove("TaskDetailsActivity");
		super.onDestroy();
	}

	
	/**
	 * Runs the task action held in the slot it was created for.
	 */
	private class popwinOnClickListener implements View.OnClickListener{
		private int position;
		public popwinOnClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			DialogUtil.dismissPopupWindow(TaskTabActivity.this);

			// Without a network only a toast is shown; with one, nothing happens unless the
			// details page is registered.
			if (NetworkUtil.isAvailable(TaskTabActivity.this)) {
				TaskDetailsActivity taskDetailsActivity = (TaskDetailsActivity) ActivityManagerUtil.getObject("TaskDetailsActivity");
				
				if(taskDetailsActivity != null) {
				
					// The action is fetched by position three times to pass its id, actionOpId and
					// actionId.
					taskDetailsActivity.executorTaskAction(taskGroupId,taskId , TaskTabActivity.this
							.getTaskAction(this.position).getId(), TaskTabActivity.this
							.getTaskAction(this.position).getActionOpId(),TaskTabActivity.this
									.getTaskAction(this.position).getActionId());
				}
			} else {
				showToast(getString(R.string.network_unable));
			}
		}
	}
	
	/**
	 * Looks a view id up by resource name in this app's package; getIdentifier returns 0 for an
	 * unknown name, and -1 is kept only when the lookup throws NumberFormatException.
	 */
	private static int getId(Activity context, String name) {
		int id = -1;
		try {
			id = context.getResources().getIdentifier(name, "id",
					context.getPackageName());
		} catch (NumberFormatException localNumberFormatException) {
		}
		return id;
	}
	
	/**
	 * Handles two message kinds: -1 for a failed call and DELETETASK for a finished delete
	 * request.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result;
			switch (msg.what) {
			
				// obj holds the failed call id, so the error dialog shows for every failure sent
				// by onCallback; the progress dialog closes either way.
				case -1:
					if (msg.obj != null) {
						// 弹出提示
						DialogUtil
								.showDialog(
										TaskTabActivity.this,
										0,
										TaskTabActivity.this
												.getString(R.string.request_error),
										0, null);
					}
					ProgressUtil.dismissProgressDialog();
	            	break;
				case Constants.DELETETASK: // 删除任务
					// The server result is compared as text: exactly "success" closes this screen,
					// and anything else shows the no-permission toast.
					if(!((result = msg.obj.toString()).equals("success"))){
						ProgressUtil.dismissProgressDialog();
						Toast.makeText(
								TaskTabActivity.this,
								"您没有权限删除此任务", Toast.LENGTH_SHORT)
								.show();
					} else {
						ProgressUtil.dismissProgressDialog();
						TaskTabActivity.this.finish();
					}
					break;
			}
		}
	};


	@Override
	public void onCallback(Object result, boolean success, int callid) {
		// Results are forwarded, so UI work happens on the thread that created mHandler. A
		// failure carries no result, so the call id goes along and the handler shows the error.
		if (mHandler != null) {
            Message msg = new Message();
            if (success) {
                // Only a successful delete is forwarded; successes for any other call id are
                // dropped here.
                switch(callid) {
                	case Constants.DELETETASK: // 删除任务
                		msg.what = Constants.DELETETASK;
                		msg.obj = result;
                		mHandler.sendMessage(msg);
                		break;
                	default:
                		break;
				}
            } else {
            	// -1 is the failure code handled by the first case of mHandler.
            	msg.what = -1;
            	msg.obj = callid;
            	mHandler.sendMessage(msg);
            }
        }
	}
	
}
