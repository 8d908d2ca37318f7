/*
 * Shows one problem's basic fields (privacy, priority, location, executors, phase, deadline,
 * creation date, description) and its image attachments in a grid, with pull-to-refresh and
 * in-place editing. A refresh requests the problem details and the member list from the services.
 * onCallback turns each service reply into a Message for mHandler, which updates the views and the
 * grid adapter on the thread that created the activity. Edits are sent as one-key JSON through
 * editProblem, executor changes as a diff of add and delete requests, and new images are uploaded
 * one at a time from a queue. The static Bimp lists and the ActivityManagerUtil registry are state
 * shared with the photo viewer, the picker and the hosting ProblemDetailsActivity.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.Period;
import com.gardevik.cp.bean.ProblemBeans;
import com.gardevik.cp.bean.TaskAttachmentBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.UploadingImagesDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ProblemService;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.DipUtil;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.PullDownLinearLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ThreadCallback so services report back through onCallback, AdapterListeners so
 * CommonAdapter asks it to bind each grid cell, and OnPullDownListener so the pull-down layout can
 * trigger onRefresh.
 */
@SuppressLint("NewApi")
public class ProblemBasicActivity extends Activity implements
		ThreadCallback, View.OnClickListener, AdapterListeners,
		AdapterView.OnItemClickListener, PullDownLinearLayout.OnPullDownListener {
	private ProblemService mProblemService;
	private UserService mUserService;
	private TaskService mTaskService;
	private UploadingImagesDao mUploadingImagesDao;
	private AsyncImageLoader mAsyncImageLoader;
	private FileCache mFileCache;
	private CommonAdapter mDialogAdapter;
	/**
	 * Member list from the GETMEMBER reply, handed to the executor chooser as the full set of
	 * selectable users; null until that reply arrives.
	 */
	private ArrayList<User> mUsers;
	
	private TextView problemDescText;//问题描述
	private LinearLayout problemBasicPrivilegeLay;//问题主体：权限
	private TextView problemBasicPrivilegeText;//问题主体：权限：文字
	private ImageView problemBasicPrivilegeImg;//问题主体：权限：图片
	private LinearLayout problemBasicLevelLay;//问题主体：等级
	private TextView problemBasicLevelText;//问题主体：等级：文字
	private ImageView problemBasicLevelImg;//问题主体：等级：图片
	private LinearLayout problemBasicPlaceLay;//问题主体：地点
	private TextView problemBasicPlaceText;//问题主体：地点：文字
	private LinearLayout problemBasicExecutorLay;//问题主体：执行人
	private TextView problemBasicExecutorText;//问题主体：执行人：文字
	private LinearLayout problemBasicStateLay;//问题主体：状态
	private TextView problemBasicStateText;//问题主体：状态：文字
	private LinearLayout problemBasicDelayLay;//问题主体：超期
	private TextView problemBasicDelayText;//问题主体：超期：文字
	private LinearLayout problemBasicCreateLay;//问题主体：创建日期
	private TextView problemBasicCreateText;//问题主体：创建日期：文字
	public LinearLayout photoLayout;//上传图片布局
	public GridView gridView;//图片列表
	public CommonAdapter adapter;
	private PopupWindows mPhotoPopWin;//照片弹出菜单
	/** 相机路径 */
	private String mPhotoPath;
	/**
	 * Upload queue for the current batch; each map holds "path" and the grid "position" it was
	 * placed at. Null when no batch is running, which the handler's progress check relies on.
	 */
	private List<Map<String, Object>> mPathlist;
	/**
	 * Passed to MuPDFActivity as both request and result code when a priority change must be
	 * redrawn there.
	 */
	private final int ACTIVITY_RESULT_CODE_EDIT=3;
	public String problemId;
	private PullDownLinearLayout mPullDownLayout;
	/**
	 * Set by the GETPROBLEMBASIC reply; the dialogs, the date picker and the executor chooser all
	 * dereference it, so they need a completed load first.
	 */
	private ProblemBeans problemBean;
	/**
	 * Number of executor add/delete replies received in the current round; compared with mTotalNum
	 * to know when the round is finished.
	 */
	private int mNum;
	/**
	 * Number of executor add/delete requests issued in the current round: one for all additions
	 * plus one per removed user.
	 */
	private int mTotalNum;
    /**
     * True while a pull-down refresh is waiting for its replies; onRefresh ignores new refreshes
     * until the handler clears it.
     */
    private boolean mIsRefresh;
    /**
     * Counts the replies of a refresh; the handler finishes the pull-down once it reaches 2.
     */
    private int replyCount=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.problembasic_pulldown);
		ActivityManagerUtil.putObject("ProblemBasicActivity", this);
		if(mProblemService==null){
			mProblemService=new ProblemService(this);
		}
		if(mUserService==null){
			mUserService=new UserService(this);
		}
		if(mTaskService==null)
		{
			mTaskService=new TaskService(this);
		}
		if(mUploadingImagesDao==null){
			mUploadingImagesDao=new UploadingImagesDao(this);
		}
		if(mFileCache==null){
			mFileCache=new FileCache();
		}
		if(mAsyncImageLoader==null){
			mAsyncImageLoader=new AsyncImageLoader();
			mAsyncImageLoader.setDeleteCache(false);
			mAsyncImageLoader.setRound(false);
		}
		// Bimp is static and shared with other screens, and getData appends to Bimp.selectedPaths,
		// so it is emptied before the grid is first built.
		Bimp.bmp.clear();
		Bimp.selectedPaths.clear();
		Bimp.max = 0;
		initViews();
		initImgList();
		// problemId is read from ProblemDetailsActivity's static field before execute(), so any
		// refresh started from the pull-down layout requests the right problem.
		problemId=ProblemDetailsActivity.problemId;
		mPullDownLayout.execute();
	}
	
	private void getMember(){
		mUserService.getMember(this);
	}
	
	private void initViews(){
		mPullDownLayout=(PullDownLinearLayout)findViewById(R.id.problembasic_PullDownLayout);
		// The pull-down layout inflates the content and returns it; the detail views are looked up
		// inside that returned view.
		View view=mPullDownLayout.setContentView(R.layout.problembasic);
		mPullDownLayout.setEmptyText(getString(R.string.problemdetail_text3));
		mPullDownLayout.setOnPullDownListener(this);
		problemDescText=(TextView)view.findViewById(R.id.problem_basic_desc_text);//问题描述
		problemBasicPrivilegeLay=(LinearLayout)view.findViewById(R.id.problem_basic_privilege_lay);//问题主体：权限
		problemBasicPrivilegeText=(TextView)view.findViewById(R.id.problem_basic_privilege_text);//问题主体：权限：文字
		problemBasicPrivilegeImg=(ImageView)view.findViewById(R.id.problem_basic_privilege_img);//问题主体：权限：图片
		problemBasicPrivilegeLay.setOnClickListener(this);
		problemBasicLevelLay=(LinearLayout)view.findViewById(R.id.problem_basic_level_lay);//问题主体：等级
		problemBasicLevelText=(TextView)view.findViewById(R.id.problem_basic_level_text);//问题主体：等级：文字
		problemBasicLevelImg=(ImageView)view.findViewById(R.id.problem_basic_level_img);//问题主体：等级：图片
		problemBasicLevelLay.setOnClickListener(this);
		problemBasicPlaceLay=(LinearLayout)view.findViewById(R.id.problem_basic_place_lay);//问题主体：地点
		problemBasicPlaceText=(TextView)view.findViewById(R.id.problem_basic_place_text);//问题主体：地点：文字
		problemBasicExecutorLay=(LinearLayout)view.findViewById(R.id.problem_basic_executor_lay);//问题主体：执行人
		problemBasicExecutorText=(TextView)view.findViewById(R.id.problem_basic_executor_text);//问题主体：执行人：文字
		problemBasicExecutorLay.setOnClickListener(this);
		problemBasicStateLay=(LinearLayout)view.findViewById(R.id.problem_basic_state_lay);//问题主体：状态
		problemBasicStateText=(TextView)view.findViewById(R.id.problem_basic_state_text);//问题主体：状态：文字
		problemBasicStateLay.setOnClickListener(this);
		problemBasicDelayLay=(LinearLayout)view.findViewById(R.id.problem_basic_delay_lay);//问题主体：超期
		problemBasicDelayText=(TextView)view.findViewById(R.id.problem_basic_delay_text);//问题主体：超期：文字
		problemBasicDelayLay.setOnClickListener(this);
		problemBasicCreateLay=(LinearLayout)view.findViewById(R.id.problem_basic_create_lay);//问题主体：创建日期
		problemBasicCreateText=(TextView)view.findViewById(R.id.problem_basic_create_text);//问题主体：创建日期：文字
		problemBasicCreateLay.setOnClickListener(this);
		photoLayout=(LinearLayout)view.findViewById(R.id.problembasic_photo_layout);
		photoLayout.setOnClickListener(this);
	}
	
	private void initImgList(){
		 // getData(false, null) returns an empty list, so the grid starts empty until the problem
		 // details arrive.
		 adapter = new CommonAdapter(ProblemBasicActivity.this,R.layout.problembasic_list_item,getViewIds(),getData(false,null));
			adapter.setAdapterListeners(this);  
	        gridView = (GridView) findViewById(R.id.problembasic_gridview);
	        gridView.setFastScrollEnabled(true);
	        gridView.setAdapter(adapter);
	        gridView.setOnItemClickListener(this);
	}
	
	/**
	 * Order matters: index 0 is the failure overlay and index 1 the thumbnail, matching
	 * getImageView(0) and getImageView(1) in listeners.
	 */
	private List<Integer> getViewIds()
	{
		List<Integer> viewIds= new ArrayList<Integer>();
		viewIds.add(R.id.problembasic_item_failure);
		viewIds.add(R.id.problembasic_item_imgv);
		return viewIds;
	}

	/**
	 * Takes at most 9 attachments. As a side effect it appends each image's path to the shared
	 * Bimp.selectedPaths, preferring the local path over the cached download file. Callers therefore clear
	 * Bimp before a full rebuild.
	 */
	private List<Map<String, Object>> getData(boolean isFailure,List<TaskAttachmentBean> attachmentBeans) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object> >();
		if(attachmentBeans!=null){
			int len=attachmentBeans.size();
			// Caps the rows at 9; for example 12 attachments give len 9 and only the first 9 are
			// shown.
			len=(len<9)?len:9;
			for(int i=0;i<len;i++)
			{
				TaskAttachmentBean attachmentBean=attachmentBeans.get(i);
				Map<String, Object> map = null;
				// Null attachments are skipped, so the result can hold fewer rows than len.
				if(attachmentBean!=null)
				{
					map=new HashMap<String,Object>();
					map.put("headimg", R.drawable.task_att_default);
					map.put("failure",R.drawable.uploadimg_failure_bg);
					map.put("isFailure", isFailure);
					map.put("attachmentBean", attachmentBean);
					dataList.add(map);
					Bimp.selectedPaths.add((attachmentBean.getLocalPath()!=null)?attachmentBean.getLocalPath():mFileCache.getFile(attachmentBean.getDownloadUrl(),"jpeg").getAbsolutePath());
				}
			}
		}
		return dataList;
	}

	@Override
	public void onClick(View view) {
		// Adding photos and choosing executors need the network and show a notice when it is
		// unavailable; the other rows open local dialogs whose own handlers check the network
		// later.
		switch (view.getId()) {
		case R.id.problembasic_photo_layout: // 添加图片
			if (NetworkUtil.isAvailable(ProblemBasicActivity.this)) {
				createPopuWindows();
			} else {
				DialogUtil.showDialog(ProblemBasicActivity.this, 0,
						getString(R.string.login_dialog_text1), 0, null);
			}
			break;
		case R.id.problem_basic_privilege_lay: // 权限
			showDialog("isPrivacy");
			break;
		case R.id.problem_basic_level_lay: // 级别
			showDialog("priority");
			break;
		case R.id.problem_basic_executor_lay: // 执行人
			if (NetworkUtil.isAvailable(ProblemBasicActivity.this)) {
				Intent intent = new Intent();
				intent.setClass(ProblemBasicActivity.this, ExecutorChoiceAcitivity.class);
				// The current executors go in as the preselection and mUsers as the full list; the
				// chooser's answer comes back through onActivityResult as "checkedExecutor".
				intent.putExtra("selectList",getSelectUsers(Constants.EXECUTORS_RESULTCODE));
				intent.putExtra("executors", mUsers);
				intent.putExtra("resultCode", Constants.EXECUTORS_RESULTCODE);
				startActivityForResult(intent,Constants.EXECUTORS_RESULTCODE);
			} else {
				DialogUtil.showDialog(ProblemBasicActivity.this, 0,
						getString(R.string.login_dialog_text1), 0, null);
			}
			break;
		case R.id.problem_basic_state_lay: // 状态
			showDialog("state");
			break;
		case R.id.problem_basic_delay_lay: // 截至时间
			showDateDialog();
			break;
		}
	}
	
	/**
	 * For the executor code it returns problemBean's own list, not a copy; any other type gives a
	 * new empty list.
	 */
	private ArrayList<User> getSelectUsers(int type){
		ArrayList<User> userList = null;
		switch (type) {
		case Constants.EXECUTORS_RESULTCODE:
			userList = (ArrayList<User>) problemBean.getExecutorList();
			break;
		default:
			userList=new ArrayList<User>();
			break;
		}
		return userList;
	}
	
	/**
	 * Two-argument public method, not the framework's onActivityResult override; it dispatches on
	 * the request code and reads results from data.
	 */
	public void onActivityResult(int requestCode, Intent data) {
		switch (requestCode) {
		case Constants.EXECUTORS_RESULTCODE:
			ArrayList<User> executors=(ArrayList<User>)data.getSerializableExtra("checkedExecutor");
			// Counters are reset before the add and delete calls below, because those calls
			// increment mTotalNum as they issue requests.
			mNum=0;
			mTotalNum=0;
			// The old and new executor lists are diffed by id: users only in the new list are
			// added, users only in the old list are deleted.
			addTaskExecutor(problemId, getAddList(problemBean.getExecutorList(),executors));
			deleteTaskExecutor(problemId,getDeleteList(problemBean.getExecutorList(),executors));
			break;
		case Constants.NEW_TASK_ADD_IMAGE_RESULTCODE:
			ProgressUtil.showProgressDialog(this,getString(R.string.upload_notice));
			addImgToList();
			uploadImg();
			break;
		case Constants.TAKE_PICTURE:
				// photo() creates an empty placeholder file before launching the camera, so a
				// zero-length file means no picture was saved and nothing is uploaded.
				File file=(mPhotoPath!=null)?new File(mPhotoPath):null;
				if(file!=null&&file.exists()&&file.length()>0){
					ProgressUtil.showProgressDialog(this,getString(R.string.upload_notice));
					// Adding the photo path to Bimp.selectedPaths makes addImgToList treat it as a
					// new image not yet in the grid.
					Bimp.selectedPaths.add(mPhotoPath);
					addImgToList();
					uploadImg();
				}
			break;
		case Activity.RESULT_OK:
			// Removes the image the viewer deleted, then drops a trailing add tile and re-adds it.
			// Example: 3 images plus tile (4 rows), delete position 1 gives 3 rows, the tile is
			// removed (2), then re-added (3).
			adapter.dataList.remove(data.getIntExtra("position", 0));
			if (!adapter.dataList.isEmpty()
					&& adapter.dataList.get(adapter.dataList.size() - 1).get(
							"attachmentBean") == null) {
				adapter.dataList.remove(adapter.dataList.size() - 1);
			}
			if (adapter.dataList.isEmpty()) {
				photoLayout.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
			if (adapter.dataList.size() > 0) {
				addLastData(adapter.dataList.size());
			}
			adapter.notifyDataSetChanged();
			setLayoutParams();
			break;
		}
	}

	/**
	 * All additions go in one request, so mTotalNum grows by one however many users are added; an
	 * empty list sends nothing.
	 */
	private void addTaskExecutor(String taskId ,List<User> users){
		showProgress(users);
       	if(users.size()>0)
       	{
       		mTotalNum++;
           	mTaskService.addTaskExecutor(taskId, getJson(users), this);
       	}
	}
	
	/**
	 * Builds the JSON array by hand and wraps it as the "json" parameter. Example: users with ids
	 * u1 and u2 give [{"userId":"u1"},{"userId":"u2"}].
	 */
	private List<Map<String, String>> getJson(List<User> users){
		StringBuilder builder=new StringBuilder();
		builder.append("[");
		for(User user:users)
		{
			builder.append("{");
			builder.append("\"userId\":\"").append(user.getId()).append("\"");
			builder.append("},");
		}
		// Removes the trailing comma after the last object; users must be non-empty, which
		// addTaskExecutor checks before calling.
		builder.deleteCharAt(builder.length()-1);
		builder.append("]");
		List<Map<String, String>> params=new ArrayList<Map<String, String>>();
		Map<String, String> map=new HashMap<String, String>();
		map.put("json", builder.toString());
		params.add(map);
		return params;
	}

 private void showProgress(List<User> users){
		// Shows the dialog once per round; a second call while it is showing, or with an empty
		// list, does nothing.
		if(!ProgressUtil.isShow()&&users.size()>0){
			ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
		}
 }
 /**
  * Replies and requests for the delete round only; the executor list is pruned when the two match.
  */
 private int mDeleteNum;
 private int mDeleteTotalNum;
 /**
  * Users whose removal is pending; only replaced when there is something to delete, and cleared
  * once they are pruned.
  */
 private List<User> mDeleteList;
 /**
  * Sends one delete request per user, each counted in both mTotalNum and mDeleteTotalNum.
  */
 private void deleteTaskExecutor(String taskId ,List<User> users){
	 showProgress(users);
	 int len=users.size();
	 if(len>0)
	 {
		 mDeleteList=users;
	 }
	 mDeleteNum=0;
	 mDeleteTotalNum=0;
  for(int i=0;i<len;i++){	
     	mTotalNum++;
     	mDeleteTotalNum++;
     	mTaskService.deleteTaskExecutor(taskId, users.get(i).getId(), this);
    	}
 }
 
 /**
  * Adds each new path as a grid row before its upload starts, so a later upload reply can find the
  * row by position.
  */
 private void addImgToList(){
	 mPathlist=getImgPaths();
	 if(!mPathlist.isEmpty()){
		 if(!adapter.dataList.isEmpty()){
			 adapter.dataList.remove(adapter.dataList.size()-1);//删除最后一项"添加"
		 }
		 // Rows are appended after the add tile has been removed, so the new images follow the
		 // existing ones directly.
		 for(Map<String, Object> pathMap:mPathlist){
			 File file=new File(pathMap.get("path").toString());
			 Map<String, Object> map=new HashMap<String, Object>();
			 map.put("headimg", R.drawable.task_att_default);
			 map.put("failure",R.drawable.uploadimg_failure_bg);
			 map.put("isFailure", false);
			 TaskAttachmentBean attachment=new TaskAttachmentBean();
			 attachment.setName(file.getName());
			 attachment.setLocalPath(file.getAbsolutePath());
			 map.put("attachmentBean", attachment);
			 adapter.dataList.add(map);
			 // The row index is stored in the queue entry and sent with the upload, so the reply
			 // can mark that exact row as uploaded or failed.
			 pathMap.put("position", adapter.dataList.size()-1);
		 }
		if(adapter.dataList.size()>0){
			photoLayout.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			// Re-adds the add tile at the end when fewer than 9 rows remain, then resizes the grid
			// to fit the new row count.
			addLastData(adapter.dataList.size());
			adapter.notifyDataSetChanged();
			setLayoutParams();
		}
	 }
 }
 
	/**
	 * Bimp.selectedPaths holds every grid path plus any newly picked paths. Paths not already in the grid
	 * are treated as new images to add and upload.
	 */
	private List<Map<String,Object>> getImgPaths() {
		List<Map<String,Object>> pathlist=new ArrayList<Map<String,Object>>();
		for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
			if(!isExists(Bimp.selectedPaths.get(i))){
				Map<String,Object> map=new HashMap<String,Object>();
				map.put("path", Bimp.selectedPaths.get(i));
				pathlist.add(map);
			}
		}
		return pathlist;
	}
	
	/**
	 * A path counts as present if it equals a row's local path or the cache file path derived from
	 * the row's download URL, the same path getData put into Bimp.selectedPaths.
	 */
	private boolean isExists(String filePath) {
		boolean isExists = false;
		for (Map<String, Object> map : adapter.dataList) {
			TaskAttachmentBean attachmentBean = (TaskAttachmentBean) map
					.get("attachmentBean");
			if (attachmentBean != null) {
				if ((attachmentBean.getDownloadUrl() != null && mFileCache
						.getFile(attachmentBean.getDownloadUrl(), "jpeg")
						.getAbsolutePath().equals(filePath))
						|| (attachmentBean.getLocalPath() != null && attachmentBean
								.getLocalPath().equals(filePath))) {
					isExists = true;
					break;
				}
			}
		}
		return isExists;
	}
	
	/**
	 * Uploads only the last queued entry; the handler removes it on reply and calls this again, so
	 * a batch is sent one file at a time from the end. Example: entries at positions 2, 3, 4
	 * upload in order 4, 3, 2.
	 */
	private void uploadImg(){
		if(!mPathlist.isEmpty()){
		Map<String,String> params=new HashMap<String,String>();
		File file=new File(mPathlist.get(mPathlist.size()-1).get("path").toString());
		 params.put("fileName", file.getName());
		 params.put("position", mPathlist.get(mPathlist.size()-1).get("position").toString());
		 try {
		 	// If the size cannot be read, the upload is still sent without a "size" parameter.
		 	long size=FileUtil.getFileSizes(file);
		 	params.put("size", size+"");
		 } catch (Exception e) {
		 	e.printStackTrace();
		 }
		mTaskService.sendNewTaskUploadingImages(problemId, file, params, this);
		}
	}

	/**
	 * Returns the old users whose id is absent from the checked list. Example: old {a,b,c},
	 * checked {b,d} gives {a,c}.
	 */
	private List<User> getDeleteList(List<User> srcList,List<User> checkedList){
		List<User> deleteList=new ArrayList<User>();
		for(User src:srcList)
		{ boolean isExist=false;
		 for(User checked:checkedList)
		 {
			 if(src.getId().equals(checked.getId()))
			 {
				 isExist=true;
				 break;
			 }
		}
		 if(!isExist)
		 {
			 deleteList.add(src);
		 }
		}
		return deleteList;
	}
	
	/**
	 * Returns the checked users whose id is absent from the old list. Example: old {a,b,c},
	 * checked {b,d} gives {d}.
	 */
	private List<User> getAddList(List<User> srcList,List<User> checkedList){
		List<User> addList=new ArrayList<User>();
		for(User checked:checkedList)
		{
			boolean isExist=false;
			 for(User src:srcList)
			 {
				 if(checked.getId().equals(src.getId()))
				 {
					 isExist=true;
					 break;
				 }
			}
			 if(!isExist)
			 {
				 addList.add(checked);
			 }
		}
		return addList;
	}
	
	/**
	 * Removes from srcList, in place, each user whose id matches one in resultList; at most one
	 * match is removed per entry.
	 */
	private void deleteList(List<User> srcList,List<User> resultList){
		if(resultList==null||resultList.size()<=0)return;
		for(User s:resultList)
		{
		 for(User u:srcList)
		  {
		 if(s.getId().equals(u.getId()))
		 {
			 // The break ends the inner for-each right after the removal, so the iterator is not
			 // advanced over the changed list.
			 srcList.remove(u);
			 break;
		 }
		  }
		}
	}
	
	/**
	 * Start-date dialog prefilled from the creation time or today; OK checks the picked date
	 * against the end time and today, showing a notice if either check fails.
	 */
	private void showStartDateDialog(){
		final Dialog dialog=DialogUtil.showDialog(this, getLayoutInflater().inflate(R.layout.taskdate, null),"other");
		dialog.setCanceledOnTouchOutside(true);
		TextView taskdetails_text1=(TextView)dialog.findViewById(R.id.taskdetails_text1);
		taskdetails_text1.setText(getString(R.string.taskdetails_starttime));
		ImageView title_exit=(ImageView)dialog.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button cancelBtn=(Button)dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
						dialog.dismiss();
					}
				});
		final DatePicker datePicker=(DatePicker)dialog.findViewById(R.id.taskdate_datepicker);
		if(problemBean.getProblemCreateTime()!=null&&!"0".equals(problemBean.getProblemCreateTime())){
			long time=Long.parseLong(problemBean.getProblemCreateTime());
			// DatePicker months are zero-based while the "MM" pattern is 1-based, hence the minus
			// one.
			datePicker.init(Integer.parseInt(Util.getDateString(time, "yyyy")), Integer.parseInt(Util.getDateString(time, "MM"))-1,
					Integer.parseInt(Util.getDateString(time, "dd")), null);
		}else{
		    Calendar cal = Calendar.getInstance();  
		    cal.setTimeInMillis(System.currentTimeMillis());
		    datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		}
		Button okBtn=(Button)dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
						 datePicker.clearFocus();
						 dialog.dismiss();
						 // Adds one back to get a calendar month; the string has no zero padding,
						 // so day 5 of month 3 becomes "year-3-5".
						 int month=datePicker.getMonth()+1;
						 String startTime=datePicker.getYear()+"-"+month+"-"+datePicker.getDayOfMonth();
						 long effectiveTime=Util.getTimeForDateStr(startTime);
						 if(problemBean.getProblemEndTime()!=null&&!"0".equals(problemBean.getProblemEndTime())&&effectiveTime>Util.getTimeForDateStr(problemBean.getProblemEndTime())){
							 DialogUtil.showDialog(ProblemBasicActivity.this, 0, getString(R.string.task_text16), 0, null);
							 return;
						 }else if(effectiveTime<Util.getTimeForDateStr(Util.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"))){
							 DialogUtil.showDialog(ProblemBasicActivity.this, 0, getString(R.string.task_text12), 0, null);
							 return;
						 }
					}
				});
	}	

	/**
	 * Deadline dialog, prefilled from the current end time when it is set and not "0", otherwise
	 * from today.
	 */
	private void showDateDialog(){
		final Dialog dialog=DialogUtil.showDialog(this, getLayoutInflater().inflate(R.layout.taskdate, null),"other");
		dialog.setCanceledOnTouchOutside(true);
		ImageView title_exit=(ImageView)dialog.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button cancelBtn=(Button)dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
						dialog.dismiss();
					}
				});
		final DatePicker datePicker=(DatePicker)dialog.findViewById(R.id.taskdate_datepicker);
		if(problemBean.getProblemEndTime()!=null&&!"0".equals(problemBean.getProblemEndTime())){
			long time=Long.parseLong(problemBean.getProblemEndTime());
			datePicker.init(Integer.parseInt(Util.getDateString(time, "yyyy")), Integer.parseInt(Util.getDateString(time, "MM"))-1,
					Integer.parseInt(Util.getDateString(time, "dd")), null);
		}else{
		    Calendar cal = Calendar.getInstance();  
		    cal.setTimeInMillis(System.currentTimeMillis());
		    datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		}
		Button okBtn=(Button)dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
						 datePicker.clearFocus();
						 dialog.dismiss();
						 if(NetworkUtil.isAvailable(ProblemBasicActivity.this))
							 {
						 // The picker month is zero-based, so one is added; for example picker
						 // month 2 is written as 3 in the "year-month-day" string.
						 int month=datePicker.getMonth()+1;
						 String endTime=datePicker.getYear()+"-"+month+"-"+datePicker.getDayOfMonth();
						 long expireTime=Util.getTimeForDateStr(endTime);
						 // A deadline before the creation instant or before today is rejected with
						 // a notice; otherwise the string is sent as the new "expireTime".
						 if(problemBean.getProblemCreateTime()!=null&&!"0".equals(problemBean.getProblemCreateTime())&&expireTime<Long.parseLong(problemBean.getProblemCreateTime())){
							 DialogUtil.showDialog(ProblemBasicActivity.this, 0, getString(R.string.task_text14), 0, null);
						 }else if(expireTime<Util.getTimeForDateStr(Util.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"))){
							 DialogUtil.showDialog(ProblemBasicActivity.this, 0, getString(R.string.task_text15), 0, null);
						 }else{
						 editTask("expireTime", endTime);
						 }}
						 else
						 {
							 DialogUtil.showDialog(ProblemBasicActivity.this, 0,getString(R.string.login_dialog_text1), 0, null) ;
						 }
					}
				});
	}

	/**
	 * Appends the "add" tile when there are fewer than 9 rows; with 9 the grid is full and the
	 * tile is left out. The tile has no "attachmentBean", which is what marks it.
	 */
	private void addLastData(int imageSize) {
		if (imageSize < 9) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("headimg", R.drawable.icon_addpic_unfocused);
			map.put("failure", R.drawable.uploadimg_failure_bg);
			map.put("isFailure", false);
			adapter.dataList.add(map);
		}
	}
	
	@Override
	public void onCallback( Object object ,boolean isSuccess ,int callid ){
		if ( mHandler != null ){
			Message msg = new Message();
			if (isSuccess)
			{
				switch (callid) {
				case Constants.GETMEMBER:
					msg.what = Constants.GETMEMBER;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.ADDTASKEXECUTOR:
					msg.what = Constants.ADDTASKEXECUTOR;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.DELETETASKEXECUTOR:
					msg.what = Constants.DELETETASKEXECUTOR;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES:
					msg.what = Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.GETPROBLEMBASIC:
					msg.what = Constants.GETPROBLEMBASIC;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.EDITPROBLEM:
					msg.what = Constants.EDITPROBLEM;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			}
			else
			{
				msg.what = -1;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Runs on the thread that created the activity, so all view and adapter updates from service
	 * replies happen here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETMEMBER:
				mUsers=(ArrayList<User>)msg.obj;
                // One of the two replies a refresh waits for.
                replyCount++;
				break;
			case Constants.ADDTASKEXECUTOR:
				// Additions return the added users as a list, which is appended to the local
				// executor list and shown.
				mNum++;
				if(msg.obj!=null&&msg.obj instanceof ArrayList){
					problemBean.getExecutorList().addAll((ArrayList<User>)msg.obj);
					setTextView(problemBean.getExecutorList(),problemBasicExecutorText);
				}
				break;
			case Constants.DELETETASKEXECUTOR:
				mNum++;
                mDeleteNum++;
                // Deleted users are pruned only when the last delete reply of the round says
                // "success"; earlier replies just count.
                if(msg.obj!=null&&"success".equals(msg.obj)&&mDeleteList!=null&&mDeleteNum==mDeleteTotalNum){
                	deleteList(problemBean.getExecutorList(),mDeleteList);
					mDeleteList=null;
					setTextView(problemBean.getExecutorList(),problemBasicExecutorText);
				}
                break;
			case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES:
				// Updates the row named in the reply before the queue advances, so both success
				// and failure are shown at once.
				notifyDataSetChanged(msg.obj);
				// No queue means a single retry from onItemClick, so the reply simply ends the
				// progress and shows a toast.
				if(mPathlist==null||mPathlist.isEmpty()){
					showToast(msg.obj);
					break;
				}
				mPathlist.remove(mPathlist.size()-1);
				uploadImg();
				if (mPathlist.isEmpty()) {
					showToast(msg.obj);
					// Clearing the queue lets the progress check at the end of this handler
					// dismiss the dialog for later messages.
					mPathlist = null;
				}
				break;
			case Constants.GETPROBLEMBASIC:
				// problemBean is replaced even when null, so a failed load leaves the screen with
				// no bean and the refresh reports empty.
				problemBean=(ProblemBeans)msg.obj;
				if(problemBean!=null){
				if(problemBean.isPrivacy()){
					problemBasicPrivilegeText.setText(getString(R.string.privacy_text));//问题主体：权限：文字
					problemBasicPrivilegeImg.setBackgroundResource(R.drawable.lock);//问题主体：权限：图片
				}else{
					problemBasicPrivilegeText.setText(getString(R.string.public_text));//问题主体：权限：文字
					problemBasicPrivilegeImg.setBackgroundResource(R.drawable.unlock);//问题主体：权限：图片
				}
				// Priority 1 is shown in red with the level_3 image, 2 with level_2, and any other
				// value with level_1.
				if(Integer.parseInt(problemBean.getPriority())==1){//问题主体：等级
						problemBasicLevelText.setText(Html.fromHtml("<font color=\"#ff0000\">"+getString(R.string.level_text3)+"</font>"));//问题主体：等级：文字
						problemBasicLevelImg.setBackgroundResource(R.drawable.level_3);//问题主体：等级：图片
					}else if(Integer.parseInt(problemBean.getPriority())==2){
						problemBasicLevelText.setText(getString(R.string.level_text2));//问题主体：等级：文字
						problemBasicLevelImg.setBackgroundResource(R.drawable.level_2);//问题主体：等级：图片
					}else{
						problemBasicLevelText.setText(getString(R.string.level_text1));//问题主体：等级：文字
						problemBasicLevelImg.setBackgroundResource(R.drawable.level_1);//问题主体：等级：图片
					}
				problemBasicStateText.setText(getPhaseName(problemBean.getPhaseId()));//问题主体：状态：文字
				setTextView(problemBean.getExecutorList(),problemBasicExecutorText);//问题主体：执行人：文字
				problemBasicPlaceText.setText(problemBean.getBluePrintName());
				// Times are millisecond strings parsed with Long.parseLong and shown as
				// yyyy-MM-dd.
				problemBasicDelayText.setText(Html.fromHtml("<font color=\"#ff0000\">"+Util.getDateString(Long.parseLong(problemBean.getProblemEndTime()), "yyyy-MM-dd")+"</font>"));//问题主体：超期：文字
				problemBasicCreateText.setText(Util.getDateString(Long.parseLong(problemBean.getProblemCreateTime()), "yyyy-MM-dd"));//问题主体：创建日期：文字
				problemDescText.setText(problemBean.getDescption());
				// Bimp is emptied here because getData below refills Bimp.selectedPaths from the
				// new attachments.
				Bimp.selectedPaths.clear();
				Bimp.bmp.clear();
				Bimp.max = 0;
				List<TaskAttachmentBean> attachments = problemBean.getAttachments();
				adapter.dataList = getData(false,attachments);
				// Uploads still pending for this problem are read from the local DAO and appended
				// with isFailure true, so they show the failure overlay and can be retried by
				// tapping.
				attachments = mUploadingImagesDao.getUploadImages(problemId);
				if (attachments!=null&&!attachments.isEmpty())
				{
					adapter.dataList.addAll(getData(true,attachments));
				}
				adapter.notifyDataSetChanged();
				int imageSize = adapter.dataList.size();
				// Shows the grid with a trailing add tile when there are rows, otherwise the
				// placeholder layout that opens the photo menu.
				if (imageSize > 0) {
					photoLayout.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					addLastData(imageSize);
				} else {
					photoLayout.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				}
				}
				replyCount++;
				break;
			case Constants.EDITPROBLEM:
				ProgressUtil.dismissProgressDialog();
				if(msg.obj!=null&&msg.obj instanceof ProblemBeans){
					Toast.makeText(ProblemBasicActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
					ProblemBeans editProblemBean = (ProblemBeans) msg.obj;
					if(editProblemBean.isPrivacy()){
						problemBasicPrivilegeText.setText(getString(R.string.privacy_text));//问题主体：权限：文字
						problemBasicPrivilegeImg.setBackgroundResource(R.drawable.lock);//问题主体：权限：图片
					}else{
						problemBasicPrivilegeText.setText(getString(R.string.public_text));//问题主体：权限：文字
						problemBasicPrivilegeImg.setBackgroundResource(R.drawable.unlock);//问题主体：权限：图片
					}
					// Only a changed priority is copied into problemBean and pushed to the PDF
					// view, so unchanged priorities do not trigger a redraw.
					if(!problemBean.getPriority().equals(editProblemBean.getPriority())){
						problemBean.setPriority(editProblemBean.getPriority());
						drawPdfProblems(editProblemBean.getId(), editProblemBean.getPriority());
					}
					if(Integer.parseInt(editProblemBean.getPriority())==1){//问题主体：等级
							problemBasicLevelText.setText(Html.fromHtml("<font color=\"#ff0000\">"+getString(R.string.level_text3)+"</font>"));//问题主体：等级：文字
							problemBasicLevelImg.setBackgroundResource(R.drawable.level_3);//问题主体：等级：图片
						}else if(Integer.parseInt(editProblemBean.getPriority())==2){
							problemBasicLevelText.setText(getString(R.string.level_text2));//问题主体：等级：文字
							problemBasicLevelImg.setBackgroundResource(R.drawable.level_2);//问题主体：等级：图片
						}else{
							problemBasicLevelText.setText(getString(R.string.level_text1));//问题主体：等级：文字
							problemBasicLevelImg.setBackgroundResource(R.drawable.level_1);//问题主体：等级：图片
						}
					problemBasicStateText.setText(getPhaseName(editProblemBean.getPhaseId()));//问题主体：状态：文字
					// The new end time is stored in problemBean so the next deadline dialog starts
					// from it.
					problemBean.setProblemEndTime(editProblemBean.getProblemEndTime());
					problemBasicDelayText.setText(Html.fromHtml("<font color=\"#ff0000\">"+Util.getDateString(Long.parseLong(editProblemBean.getProblemEndTime()), "yyyy-MM-dd")+"</font>"));//问题主体：超期：文字
					problemDescText.setText(editProblemBean.getDescption());
				}else{
					// A non-bean reply is treated as an error message and shown as it is.
					Toast.makeText(ProblemBasicActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case -1:
				if(mIsRefresh){
					replyCount=2;
				}
				break;
			default:
				break;
			}
            // Refresh ends only after both loads have reported: the member list (100009) and the
            // problem details (10000077) each add one to replyCount. A failed reply during a refresh
            // ends it at once.
            if(replyCount==2&&mPullDownLayout!=null){
                mIsRefresh=false;
                replyCount=0;
                setLayoutParams();
                if(problemBean==null){
                    mPullDownLayout.done(true);
                }else if(problemBean!=null){
                    mPullDownLayout.done(false);
                }

            }
			// With no executor round and no upload batch running, any handled message dismisses
			// the progress dialog, including edit and refresh replies.
			if(mNum==0&&mTotalNum==0&&mPathlist==null){
				ProgressUtil.dismissProgressDialog();
			}
			// When every executor request of the round has replied, the dialog closes and the last
			// reply decides the toast: "success" or a list gives the done text, any other string
			// is shown as it is.
			if((mNum!=0&&mTotalNum!=0)&&mNum==mTotalNum){
				ProgressUtil.dismissProgressDialog();
				if(msg.obj!=null&&msg.obj instanceof String){
					if("success".equals(msg.obj)){
						Toast.makeText( ProblemBasicActivity.this , getString(R.string.tasktodo_text3) ,Toast.LENGTH_SHORT).show();
					}else{
					Toast.makeText( ProblemBasicActivity.this , msg.obj.toString() ,Toast.LENGTH_SHORT).show();
					}
				}else if(msg.obj!=null&&msg.obj instanceof ArrayList)
				{
					Toast.makeText(ProblemBasicActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
				}
				mNum=0;
				mTotalNum=0;
			}
		}
	};

	/**
	 * Looks up the registered MuPDFActivity and calls its onActivityResult directly with the new
	 * priority and problem id; if none is registered nothing happens.
	 */
	private void drawPdfProblems(String problemId, String priority) {
		MuPDFActivity muPDFActivity = (MuPDFActivity) ActivityManagerUtil.getObject("MuPDFActivity");
		if (muPDFActivity != null) {
			Intent data = new Intent();
			data.putExtra("priority", priority);//问题主体：等级
			data.putExtra("problemId", problemId);
			muPDFActivity.onActivityResult(ACTIVITY_RESULT_CODE_EDIT, ACTIVITY_RESULT_CODE_EDIT, data);
		}
	}
	
	/**
	 * Finds the period with the given id by a linear search; with no periods or no match it
	 * returns the default text.
	 */
	private String getPhaseName(String phaseId){
		if(problemBean.getPeriodList()!=null&&!problemBean.getPeriodList().isEmpty()){
			for(Period period:problemBean.getPeriodList()){
				if(period.getId().equals(phaseId)){
					return period.getName();
				}
			}
		}
		return getString(R.string.taskdetails_text10);
	}
	
	/**
	 * Joins display names with a full-width comma and cuts the text to 10 characters plus "...";
	 * for example names A and B give "A，B". An empty list shows the default text.
	 */
	private void setTextView(List<User> users, TextView view) {
		StringBuilder builder = new StringBuilder();
		for (User user : users) {
			builder.append(user.getDisplayName()+"，");
		}
		if (builder.length() > 0) {
			builder = builder.deleteCharAt(builder.length() - 1);
		}
		if (builder.length() > 10) {
			view.setText(builder.toString().substring(0, 10) + "...");
		} else
			view.setText(builder.toString());
		if (users == null || users.size() == 0) {
			view.setText(getString(R.string.taskdetails_text10));
		}
	}
	
	/**
	 * Sets the grid height by row count: 1–4 rows get 80dp, 5–8 get 155dp, 9–12 get 230dp; other
	 * counts keep the current height.
	 */
	public void setLayoutParams() {
		int imageSize = adapter.dataList.size();
		if (imageSize > 0 && imageSize <= 4) { // 一排 80
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					DipUtil.dip2px(this, 80));
			gridView.setLayoutParams(params);
		} else if (imageSize > 4 && imageSize <= 8) { // 两排 155
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					DipUtil.dip2px(this, 155));
			gridView.setLayoutParams(params);
		} else if (imageSize > 8 && imageSize <= 12) { // 三排 230
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					DipUtil.dip2px(this, 230));
			gridView.setLayoutParams(params);
		}
	}
	
	/**
	 * A TaskAttachmentBean means the upload succeeded and a Map means it failed; any other object
	 * only closes the dialog.
	 */
	private void showToast(Object obj){
		ProgressUtil.dismissProgressDialog();
		if (obj != null && obj instanceof TaskAttachmentBean) {
			Toast.makeText(ProblemBasicActivity.this,
					getString(R.string.uploading_image_success),
					Toast.LENGTH_SHORT).show();
		} else if(obj != null && obj instanceof Map){
			Toast.makeText(ProblemBasicActivity.this,
					getString(R.string.uploading_image_fail),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * On success the returned bean replaces the row's bean, keeping the local path and clearing
	 * the download URL, so the thumbnail loads from the local file. On failure the reply's
	 * "position" marks that row failed.
	 */
	private void notifyDataSetChanged(Object obj){
		if(obj != null && obj instanceof TaskAttachmentBean){
			TaskAttachmentBean attachment = (TaskAttachmentBean) obj;
			// The row is found by the position sent with the upload, so rows must not shift while
			// an upload is running.
			TaskAttachmentBean attachmentBean=(TaskAttachmentBean)adapter.dataList.get(attachment.getPosition()).get("attachmentBean");
			attachment.setLocalPath(attachmentBean.getLocalPath());
			attachment.setDownloadUrl(null);
			adapter.dataList.get(attachment.getPosition()).put(
					"attachmentBean", attachment);
		}else if(obj != null && obj instanceof Map){
			@SuppressWarnings("unchecked")
			Map<String,String> map= (HashMap<String,String>)obj;
			if(map.get("position")!=null){
				adapter.dataList.get(Integer.parseInt(map.get("position").toString()))
						.put("isFailure", true);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows a single-choice list for "state", "priority" or "isPrivacy"; a tap closes the dialog
	 * and, if the network is up, sends the matching edit.
	 */
	private void showDialog(final String type) {
		final Dialog dialog=DialogUtil.showDialog(this, getLayoutInflater().inflate(R.layout.taskphase, null),"");
		dialog.setCanceledOnTouchOutside(true);
		ListView listView=(ListView)dialog.findViewById(R.id.taskphase_listview);
		mDialogAdapter = new CommonAdapter(ProblemBasicActivity.this,R.layout.taskphase_list_item,getDialogViewIds(),getDialogData(type));
		listView.setAdapter(mDialogAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick( AdapterView<?> adapter ,View view , int position ,long id ){
				dialog.dismiss();
				if(NetworkUtil.isAvailable(ProblemBasicActivity.this)){
				if(type.equals("state")){
					Period period=(Period)mDialogAdapter.dataList.get(position).get("period");
					editTask("phaseId", period.getId());
				}else if(type.equals("priority")){
					String title=mDialogAdapter.dataList.get(position).get("title").toString();
					 	   	   // The tapped title is mapped back to the server value by text:
					 	   	   // level_text3 is 1, level_text2 is 2 and anything else 3, the
					 	   	   // reverse of the display mapping in the handler.
					 	   	   Integer priority=Integer.valueOf(1);
						   	   if(getString(R.string.level_text3).equals(title)){
						   		   priority=Integer.valueOf(1);
						   	   }else if(getString(R.string.level_text2).equals(title)){
						   		   priority=Integer.valueOf(2);
						   	   }else{
						   		   priority=Integer.valueOf(3);
						   	   }
							editTask("priority", priority);
						   	   
				}else if(type.equals("isPrivacy")){
					Map<String, Object> map=mDialogAdapter.dataList.get(position);
					 	   	   // Privacy is sent as 1 for the privacy row and 0 for any other row.
					 	   	   Integer isPrivacy=Integer.valueOf(0);
						   	   if(map.get("title").equals(getString(R.string.privacy_text))){
						   		   isPrivacy=Integer.valueOf(1);
						   	   }
						   	   editTask("privacy", isPrivacy);
				}}
				else
			{
					DialogUtil.showDialog(ProblemBasicActivity.this, 0,
							getString(R.string.login_dialog_text1), 0, null);
			}
			}
			
		});
	}
	
	/**
	 * Sends a single-field edit wrapped as the "json" parameter; the reply comes back as
	 * EDITPROBLEM, which closes the progress dialog.
	 */
	private void editTask(String typeKey , Object typeValue){
		ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
		List<Map<String, String>>  taskEdit=new ArrayList<Map<String, String>>();
		Map<String, String> map=new HashMap<String, String>();
		map.put("json", getJson(typeKey,typeValue));
		taskEdit.add(map);
		mProblemService.editProblem(problemId,taskEdit, this);
	}
	
	/**
	 * Strings are quoted and other values are written bare. Example: ("priority", 2) gives
	 * {"priority":2}; ("phaseId", "p1") gives {"phaseId":"p1"}.
	 */
	private String getJson(String typeKey , Object typeValue){
		String json = null;
		if(typeValue instanceof String){
			json="{\""+typeKey+"\":\""+typeValue+"\"}";
		}else{
			json="{\""+typeKey+"\":"+typeValue+"}";
		}
		return json;
	}
	
	private List<Integer> getDialogViewIds(){
		List<Integer> viewIds=new ArrayList<Integer>();
		viewIds.add(R.id.taskphase_item_txtv);
		return viewIds;
	}
	
	/**
	 * Rows for the choice dialog: one per period for "state", the three levels from level_text1 to
	 * level_text3 for "priority", and privacy then public for "isPrivacy"; an unknown type gives
	 * an empty list.
	 */
	private List<Map<String, Object>> getDialogData(String type) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		if(type.equals("state")){
			List<Period> periods = problemBean.getPeriodList();
			if (periods != null && !periods.isEmpty()) {
				Map<String, Object> map = null;
				for (Period period : periods) {
					map = new HashMap<String, Object>();
					map.put("title", period.getName());
					map.put("period", period);
					dataList.add(map);
				}
			}
		}else if(type.equals("priority")){
			Map<String, Object> map = null;
			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.level_text1));
			dataList.add(map);
			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.level_text2));
			dataList.add(map);
			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.level_text3));
			dataList.add(map);
		}else if(type.equals("isPrivacy")){
			Map<String, Object> map = null;
			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.privacy_text));
			map.put("isPrivacy", true);
			dataList.add(map);
			map = new HashMap<String, Object>();
			map.put("title", getString(R.string.public_text));
			map.put("isPrivacy", false);
			dataList.add(map);
		}
		return dataList;
	}
	
	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {
		if(viewCache.getImageViewsSize()>1){
			TaskAttachmentBean attachmentBean = (TaskAttachmentBean) adapter.dataList
					.get(position).get("attachmentBean");
			if(attachmentBean!=null){
				// The download URL is used when present, else the local path, so an uploaded image
				// loads from the server cache until a success reply clears its URL.
				mAsyncImageLoader.displayImage(viewCache.getImageView(1), attachmentBean.getDownloadUrl()!=null?attachmentBean.getDownloadUrl():attachmentBean.getLocalPath(),"jpeg",false);
			}
		}
		if(viewCache.getImageViewsSize()>0){
			// INVISIBLE rather than GONE keeps the cell layout the same whether or not the overlay
			// shows.
			boolean isFailure = Boolean.parseBoolean(adapter.dataList.get(position).get("isFailure").toString());
			if(isFailure){
				viewCache.getImageView(0).setVisibility(View.VISIBLE);
			}else{
				viewCache.getImageView(0).setVisibility(View.INVISIBLE);
			}
		}
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TaskAttachmentBean attachmentBean = (TaskAttachmentBean) adapter.dataList
				.get(position).get("attachmentBean");
		if (attachmentBean != null) {
			boolean isFailure = Boolean.parseBoolean(adapter.dataList.get(position).get("isFailure").toString());
			// Viewable when the download is already cached with content, or when a local file
			// exists whose upload did not fail.
			if ((attachmentBean.getDownloadUrl() != null&& mFileCache.getFile(attachmentBean.getDownloadUrl(), "jpeg").length()>0)||
				(attachmentBean.getLocalPath() != null&&!isFailure)) {
				// Bimp is rebuilt from the grid first because the viewer reads its images from
				// there.
				setBmpData();
				Intent intent = new Intent(ProblemBasicActivity.this,ShowPhotoActivity.class);
				intent.putExtra("ID", position);
				intent.putExtra("type", "problemDetails");
				startActivityForResult(intent,Constants.CREAT_TASK_SHOW_PHOTO_REQUESTCODE);
			} else if (attachmentBean.getLocalPath() != null	&& isFailure) {
				File file = new File(attachmentBean.getLocalPath());
				if(file.length() > 0){
					Map<String, String> params = new HashMap<String, String>();
					params.put("fileName", file.getName());
					params.put("size", file.length() + "");
					params.put("position", position + "");
					ProgressUtil.showProgressDialog(
							ProblemBasicActivity.this,
							getString(R.string.upload_notice));
					adapter.dataList.get(position).put("isFailure", false);
					adapter.notifyDataSetChanged();
					mUploadingImagesDao.deleteByPath(attachmentBean
							.getLocalPath());
					mTaskService.sendNewTaskUploadingImages(problemId, file, params, this);
				}
			}

		} else {
			createPopuWindows();
		}
	}
	
	/**
	 * Rebuilds Bimp from the grid rows: each row with a non-empty local file, or else a non-empty
	 * cached download, adds one to max, one scaled bitmap and one path. Any exception stops the
	 * loop and leaves the entries added so far.
	 */
	private void setBmpData(){
		try {
			Bimp.bmp.clear();
			Bimp.selectedPaths.clear();
			Bimp.max = 0;
			FileCache fileCache = new FileCache();
			for (Map<String, Object> map : adapter.dataList) {
				TaskAttachmentBean attachment = (TaskAttachmentBean) map.get("attachmentBean");
				if (attachment != null) {
					attachment.getName().substring(attachment.getName().lastIndexOf(".") + 1,attachment.getName().length()).toLowerCase();
					if (attachment.getLocalPath() != null&& new File(attachment.getLocalPath()).length()>0) {
						Bimp.max+=1;
						Bitmap bm = Bimp.revitionImageSize(attachment.getLocalPath());
						Bimp.bmp.add(bm);
						Bimp.selectedPaths.add(attachment.getLocalPath());
					} else if(attachment.getDownloadUrl()!=null&&fileCache.getFile(attachment.getDownloadUrl(), "jpeg").length()>0){
						Bimp.max+=1;
						File file=fileCache.getFile(attachment.getDownloadUrl(), "jpeg");
						Bitmap bm = Bimp.revitionImageSize(file.getAbsolutePath());
						Bimp.bmp.add(bm);
						Bimp.selectedPaths.add(file.getAbsolutePath());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hidePhotoLayout() {
		photoLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the photo menu over the grid and hides the soft keyboard.
	 */
	private void createPopuWindows(){
		mPhotoPopWin = new PopupWindows(ProblemBasicActivity.this, gridView);
		fixPopupWindow(mPhotoPopWin);
		hideKeyboard(gridView);
	}
	
	public void hideKeyboard(View view) {
		InputMethodManager im = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Hides the keyboard only when the input method is active.
		if (im.isActive()) {
			im.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	private void fixPopupWindow(final PopupWindow window) {
		/* android版本14以下，替换滚动监听：锚点视图已释放时不再回调原监听 */
		if (Build.VERSION.SDK_INT < 14) {
			// Reflection failures are caught, so the window keeps its original scroll listener.
			try {
				final Field fAnchor = PopupWindow.class
						.getDeclaredField("mAnchor");
				fAnchor.setAccessible(true);
				final Field listener = PopupWindow.class
						.getDeclaredField("mOnScrollChangedListener");
				listener.setAccessible(true);
				final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listener
						.get(window);
				final ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						try {
							WeakReference<View> mAnchor = (WeakReference<View>) fAnchor
									.get(window);
							// Calls the original listener only while the weak anchor reference
							// still holds a view.
							if (mAnchor != null && mAnchor.get() != null) {
								originalListener.onScrollChanged();
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				};
				listener.set(window, newListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Full-screen bottom popup with camera, album and cancel buttons; it is shown by its
	 * constructor, so creating one displays it.
	 */
	class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext, View parent) {
			super(parent);
			View view = RelativeLayout.inflate(mContext, R.layout.item_popupwindows,null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.push_bottom_in_2));

			setWidth(LinearLayout.LayoutParams.FILL_PARENT);
			setHeight(LinearLayout.LayoutParams.FILL_PARENT);
			// A background drawable is set so that touches outside the content can dismiss the
			// popup.
			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			setFocusable(true);
			update();

			Button cameraBtn = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button photoBtn = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button cancelBtn = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			cameraBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each button does its action first and then dismisses the popup.
					photo();
					dismiss();
				}
			});
			photoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startAddImgActivity();
					dismiss();
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
	
	  	/**
	  	 * 刷新数据
	  	 */
			@Override
			public void onRefresh() {
		        // Ignores a refresh while one is running. Counters are reset, then the problem
		        // details and member list are requested; both must reply for replyCount to reach 2.
		        if(!mIsRefresh) {
		            replyCount = 0;
					mIsRefresh=true;
				// Resetting the executor counters lets the handler's progress check dismiss the
				// dialog once the refresh replies arrive.
				mNum=0;
				mTotalNum=0;
				mProblemService.getProblemBasic(problemId, ProblemBasicActivity.this);
				getMember();
		        }
			}

	/**
	 * Opens the image picker; its result comes back as the add-image code and is read from
	 * Bimp.selectedPaths.
	 */
	private void startAddImgActivity() {
		Intent intent = new Intent();
		intent.setClass(this, NewTaskImagesActivity.class);
		startActivityForResult(intent, Constants.NEW_TASK_ADD_IMAGE_REQUESTCODE);
	}

	/**
	 * Needs mounted external storage and otherwise shows a toast and stops.
	 */
	private void photo() {

        if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                DialogUtil.showToast(ProblemBasicActivity.this,
                                "请检查SD卡");
                return;
        }
        Intent openCameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds, so each capture gets its own file in
        // the image cache folder.
        File file = new File(FileCache.getCacheDir("image"),
                        String.valueOf(System.currentTimeMillis()) + ".jpeg");
        if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
        }
        // An empty file is created before the camera runs; the TAKE_PICTURE branch uses its length
        // to tell whether a picture was saved.
        if ( !file.exists() ){
                try {
                        file.createNewFile();
                } catch (IOException e) {
                       e.printStackTrace();
                }
        }
        // Stored so the TAKE_PICTURE branch can find the file after the camera returns.
        mPhotoPath=file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The camera is started through the registered ProblemDetailsActivity, so that activity
        // receives the result; it must be registered or this line throws.
        ProblemDetailsActivity activity=(ProblemDetailsActivity)ActivityManagerUtil.getObject("ProblemDetailsActivity");
        activity.startActivityForResult(openCameraIntent,
        		Constants.TAKE_PICTURE);
	}

	 @Override
		protected void onDestroy() {
		 super.onDestroy();
		 // Nulling the layout makes the handler skip its refresh-finish step for replies that
		 // arrive after destruction.
		 mPullDownLayout=null;
		 ActivityManagerUtil.remove("ProblemBasicActivity");
		}
	 
	 
}
