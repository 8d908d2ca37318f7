/*
 * Lets the user walk down a workspace's department tree and pick members, then either hands the
 * picks back to the caller or submits them to a task or task step. Each tap on a department starts
 * a new instance of this same activity with childFlag set, and passes along the breadcrumb list,
 * the exclusion list and the current selection. Every instance registers with ActivityController
 * so that breadcrumb taps can act on deeper levels. Service replies arrive in onCallback, which
 * forwards them to mHandler to fill the lists. Selections travel back up the stack as
 * RESULT_CODE_BACK results, while RESULT_OK collapses the whole chain.
 */
package com.gardevik.cp.activity.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.MemberAdapter;
import com.gardevik.cp.adapter.RecycleViewUserAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.DepUserBean;
import com.gardevik.cp.bean.DeparmentUserBean;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.flowlayout.TagAdapter;
import com.gardevik.cp.widget.flowlayout.TagFlowLayout;
import com.gardevik.cp.widget.flowlayout.XCFlowLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ThreadCallback so that UserService and TaskService can report every request back to
 * onCallback, and View.OnClickListener so that both title bar buttons route to onClick.
 */
public class DepartmentListActivity extends XieZhuBaseActivity implements View.OnClickListener,ThreadCallback{
	
	/**
	 * Result sent when a level closes while holding a selection. Its value 10 differs from
	 * Android's RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult can tell the three
	 * cases apart.
	 */
	private static final int RESULT_CODE_BACK = 10;
	private static final int REQUEST_CODE_ITEM = 10;

	private TagAdapter tagAdapter;
	//返回按钮与标题
	private String titleStr="";
	
	/**
	 * Mode read from the launching Intent's flags field and compared against
	 * MemberSelectActivity's FLAG_ constants. It decides single versus multi select and which
	 * submit action the confirm button runs, and it is passed unchanged to each child level.
	 */
	private int flag;
	
	/**
	 * Comes from the "workspaceId" extra, falling back to Constants.getWorkspaceId() when that
	 * extra is empty or absent.
	 */
	private String workspaceId;

	private ListView lvGroup;
	private ListView lvMember;
	private TextView tvEmpty;
	private Button btnTitleRight;
	private EditText etQuery;
	private RecyclerView recyclerView;
	//控制是否有组，成员层  
	private boolean isHasChild= true;
	/**
	 * Both start true and are only ever set to false. The empty view shows only once neither
	 * groups nor members remain.
	 */
	private boolean isHasGroup = true;
	private boolean isHasMember = true;
	
	/**
	 * Field-level copy of the adapter's selection, kept as an ArrayList so it can go straight into
	 * the "users" extra in setReceivers.
	 */
	private ArrayList<User> selectUsers = new ArrayList<User>();
	/**
	 * Filled by addStepUser before the request is sent, because the ADDSTEPUSER handler returns
	 * this list rather than the server response.
	 */
	private ArrayList<TaskInfoUserDetailBean> taskSelectUsers = new ArrayList<TaskInfoUserDetailBean>();
	
	//下层查询要用
	private String groupId;
	
	//判断是否进入下级根据人员树
	private boolean isChildDepertment;
	/**
	 * Breadcrumb of departments shown in mFlowLayout. At the root it holds only a placeholder
	 * entry, and each child level receives its parent's list with the tapped department appended.
	 */
	private List<DepartmentBean> depList = new ArrayList<DepartmentBean>();
	private TagFlowLayout mFlowLayout ;
	/**
	 * Users to hide from every list. Matching is by userId in convertAndSortUser and
	 * getNotExistUser.
	 */
	private ArrayList<User> mExistList;
	private String mCurrentPhaseId;
	
	/**
	 * Items for the horizontal selection strip, carried between levels through the "selectDate"
	 * extra.
	 */
	private List<DepUserBean> selectDate = new ArrayList<>();
	private List<User> selectUserList = new ArrayList<>();
	
	
	/**
	 * The last unfiltered group and member lists loaded for this level. The TextWatcher restores
	 * them when the search box is cleared, without a new request.
	 */
	private List<User> allUsers = new ArrayList<User>();
	private List<DepartmentBean> allGroups = new ArrayList<DepartmentBean>();
	
	private UserService mUserService;
	private TaskService mTaskService;
	private String taskId;
	private View depView;
	private MemberAdapter memberAdapter;
	private GroupAdapter adapter;
	private RecycleViewUserAdapter recycleViewAdapter;
	
	private String keyword;

	/**
	 * The order matters. requestWindowFeature must come before setContentView. getData must run
	 * before setTitle and initView because they read flag, titleStr, depList and selectUserList.
	 * The services must exist before initData calls them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 设置自定义布局标题栏
		setContentView(R.layout.activity_member_group_list);
		ActivityController.addDepActivity(this);
		getData();
		setTitle(this);
		initView();
		mUserService = new UserService(this);
		mTaskService = new TaskService(this);
		initData(true);
	}
	
	/**
	 * Unregisters from ActivityController on every finish path, including finishes triggered from
	 * the handler and from onActivityResult.
	 */
	@Override
	public void finish() {
		super.finish();
		ActivityController.removeDepActivity(this);
	}
	
	/**
	 * Describes the title bar as maps of view id, text, background and listener, and lets
	 * TitleUtil build it.
	 */
	public void setTitle(Activity activity) {
		Map<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("layoutId", R.layout.common_titlebar);
		itemMap.put("parent_id", R.id.common_titlebar_layout);

		//左Button
		List<Map<String, Object>> viewList = new ArrayList<Map<String, Object>>();
		Map<String, Object> titleLeftButton = new HashMap<String, Object>();
		titleLeftButton.put("view_id", R.id.common_titlebarleft_btn);
		titleLeftButton.put("view_text", getString(R.string.app_title_lefttxt_cancle));
		titleLeftButton.put("view_bg", R.color.transparent);
		titleLeftButton.put("view_listener", this);
		viewList.add(titleLeftButton);

		Map<String, Object> titleCenterTextview = new HashMap<String, Object>();
		titleCenterTextview.put("view_id", R.id.common_titlebarcenter_txtv);
		titleCenterTextview.put("view_text", titleStr);
		viewList.add(titleCenterTextview);

		Map<String, Object> titleRightButton = new HashMap<String, Object>();
		titleRightButton.put("view_id", R.id.common_titlebarright_btn);
		titleRightButton.put("view_text", getString(R.string.confirm));
		titleRightButton.put("view_bg", R.color.transparent);
		titleRightButton.put("view_listener", this);
		viewList.add(titleRightButton);

		TitleUtil.getTitleUtil().setTitle(activity, itemMap, viewList, true);
		btnTitleRight = (Button) findViewById(R.id.common_titlebarright_btn);
		// 单选模式不需要确认按钮
		if (MemberSelectActivity.FLAG_SIGLE_SELECT == flag) {
			btnTitleRight.setVisibility(View.GONE);
		}
	}

	/**
	 * The department list lives in depView, which is added as a header of lvMember so that
	 * departments scroll above the members. This header is why member positions are off by one.
	 */
	private void initView() {
		depView = View.inflate(this, R.layout.layout_department_list, null);
		lvGroup = (ListView) depView.findViewById(R.id.lv_group);
		lvMember = (ListView) findViewById(R.id.lv_member);
		lvMember.addHeaderView(depView);;
		etQuery = (EditText) findViewById(R.id.query);
		tvEmpty = (TextView) findViewById(R.id.tv_empty);
		mFlowLayout = (TagFlowLayout) findViewById(R.id.layout_dep_names);
		// At the top level depList starts empty, so a root placeholder is added. Child levels
		// arrive with a non-empty list from getData.
		if(StringUtil.isListEmpty(depList)){
			DepartmentBean bean = new DepartmentBean();
			bean.setName("全部成员");
			depList.add(bean);
		}
		
		initDepList();
		adapter = new GroupAdapter(this);
		lvGroup.setAdapter(adapter);
		lvGroup.setOnItemClickListener(onItemClickListener);
		
		memberAdapter = new MemberAdapter(this);
		memberAdapter.setFlag(MemberAdapter.FALG_NO_INDEX);
		memberAdapter.titleRight = btnTitleRight;
		if(!StringUtil.isListEmpty(selectUserList)){
			memberAdapter.setSelectUsers(selectUserList);
		}

		
		// The item click listener is attached only in single-select mode. In multi-select mode the
		// selection is left to memberAdapter.
		if(MemberSelectActivity.FLAG_SIGLE_SELECT == flag){
			memberAdapter.setIsSigleSelect(true);
			lvMember.setOnItemClickListener(userOnItemClickListener);
		}
		lvMember.setAdapter(memberAdapter);
		
		etQuery.setOnKeyListener(keyListener);
		etQuery.addTextChangedListener(textWatcherListener);
		// initRecycleView must run before these assignments, or memberAdapter would receive null
		// for recyclerView and recycleViewAdapter.
		initRecycleView();
		memberAdapter.titleRight = btnTitleRight;
		memberAdapter.recyclerView = recyclerView;
		memberAdapter.recycleViewAdapter = recycleViewAdapter;
		initSelectDate();
	}
	
	/**
	 * Does nothing on an empty list. Otherwise it loads the strip and scrolls to its last item;
	 * with three items, getItemCount()-1 gives position 2.
	 */
	private void initSelectDate() {
		if(!StringUtil.isListEmpty(selectDate)){
			recycleViewAdapter.setData(selectDate);	
			
			 //默认滚到最后一项
	        recyclerView.scrollToPosition(recycleViewAdapter.getItemCount()-1);
		}
		
	}

	/**
	 * A horizontal LinearLayoutManager makes the selected-member strip scroll sideways.
	 */
	private void initRecycleView() {
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recycleViewAdapter = new RecycleViewUserAdapter(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
	
		layoutManager.setOrientation(layoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager); 
		recyclerView.setAdapter(recycleViewAdapter);
		
		
	}

	/**
	 * Publishes the breadcrumb to ActivityController and renders one tag per entry. Position 0,
	 * the root, has no more-arrow, and every later crumb shows one.
	 */
	private void  initDepList(){
		if(!StringUtil.isListEmpty(depList)){
			ActivityController.setDepList(depList);
			tagAdapter = new TagAdapter<DepartmentBean>(depList) {

				@Override
				public View getView(XCFlowLayout parent, final int position,
						DepartmentBean s) {
					View view = LayoutInflater.from(DepartmentListActivity.this).inflate(R.layout.item_dep_name, mFlowLayout, false);
					TextView tvDepName = (TextView) view.findViewById(R.id.tv_dep_names);
					ImageView ivMore = (ImageView) view.findViewById(R.id.iv_more);
					if(position == 0){
						ivMore.setVisibility(View.GONE);
					}else {
						ivMore.setVisibility(View.VISIBLE);
					}
					tvDepName.setText(s.getName());
					return view;
				}
			};
				
			mFlowLayout.setAdapter(tagAdapter);
			mFlowLayout.setOnTagClickListener(tagClickListener);
		}
	}
	
	/**
	 * In child mode depList is the parent's breadcrumb plus the "dep" extra. Tapping A at the root
	 * gives [root, A], and tapping B inside A gives [root, A, B]. isHasChild defaults to true when
	 * the extra is missing.
	 */
	private void getData() {
		Intent intent = getIntent();
		if (intent != null) {
            flag = intent.getFlags();
            titleStr = intent.getStringExtra("title");
            taskId =  intent.getStringExtra("taskId");
            isChildDepertment = intent.getBooleanExtra("childFlag", false);
            mCurrentPhaseId = intent.getStringExtra("mCurrentPhaseId");
            mExistList = (ArrayList<User>) intent.getSerializableExtra("existList");
            selectUserList = (List<User>)  intent.getSerializableExtra("selectUsers");
            selectDate = (List<DepUserBean>)  intent.getSerializableExtra("selectDate");
            workspaceId = TextUtils.isEmpty(intent.getStringExtra("workspaceId"))?Constants.getWorkspaceId():intent.getStringExtra("workspaceId");
            if(isChildDepertment){
            	groupId = intent.getStringExtra("groupId");
            	depList = (List<DepartmentBean>) intent.getSerializableExtra("depList");
            	DepartmentBean depBean = (DepartmentBean) intent.getSerializableExtra("dep");
            	if(depBean!=null){
            		depList.add(depBean);
            	}
            	isHasChild = intent.getBooleanExtra("isHasChild", true);
            }
		}
	}
	
	/**
	 * At a child level with a groupId, sub-departments are requested only when isHasChild is true;
	 * otherwise isHasGroup is cleared up front, and members of the group are always requested. At
	 * the root only top-level departments are requested, with a null parent.
	 */
	private void initData(boolean showDialog) {
		if(showDialog){
			ProgressUtil.showProgressDialog(this,getString(R.string.dialog_wait));
		}
		if(isChildDepertment && !TextUtils.isEmpty(groupId)){
			if(isHasChild){
				mUserService.getDepartments(workspaceId, groupId, this);
			}else{
				isHasGroup = false;
			}
			mUserService.getMembersByGroup(workspaceId, groupId,1, this);

		}else{//企业根目录列表
			mUserService.getDepartments(workspaceId, null, this);
		}
	} 

	/**
	 * Searches the whole workspace by keyword rather than the current group. The reply arrives as
	 * GETALLMEMBER.
	 */
	private void searchMember(){
		ProgressUtil.showProgressDialog(this,getString(R.string.dialog_wait));
		mUserService.getAllMember(workspaceId, keyword, -1, this);
	} 
	
	/**
	 * Returns without any request or dialog when nothing is selected. Otherwise it sends one map
	 * whose "json" value is an array with one object per user. For two users and userType 2 that
	 * gives [{"userId":a,"type":2,"organization":1},{"userId":b,"type":2,"organization":1}]. A
	 * user whose put fails is skipped.
	 */
	private void addTaskCopyUser(int userType) {
		List<User> selectUsers = memberAdapter.getSelectUsers();
		if(selectUsers==null||selectUsers.size()<=0){
			return;
		}
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		for (User user : selectUsers) {
			jsonObject = new JSONObject();
			try {
				jsonObject.put("userId", user.getUserId());
				jsonObject.put("type", userType);
				jsonObject.put("organization", 1);
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(jsonArray.length()<=0){
			return;
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("json", jsonArray.toString());
		list.add(map );
		ProgressUtil.showProgressDialog(this,getString(R.string.tasktodo_text1));
		mTaskService.addTaskUsers(taskId, list, this);
	}
	//步骤
	private void addStepUser(int userType) {
		// Mirrors the selection into taskSelectUsers, with type 2 for copy-step and 1 for
		// execute-step, and collects the ids. It then sends one map whose "json" value is
		// {"userIds":[...],"userType":n}. The reply arrives as ADDSTEPUSER.
		List<User> selectUsers = memberAdapter.getSelectUsers();
		if(selectUsers==null||selectUsers.size()<=0){
			return;
		}
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		
		// Cleared first so that a repeated confirm does not append duplicates to what the handler
		// returns.
		taskSelectUsers.clear();
		for (User user : selectUsers) {
			TaskInfoUserDetailBean taskInfoUserDetailBean = new TaskInfoUserDetailBean();
			taskInfoUserDetailBean.setUserId(user.getUserId());
			taskInfoUserDetailBean.setUserName(user.getDisplayName());
			taskInfoUserDetailBean.setExcuted(false);
			if(MemberSelectActivity.FLAG_COPYUSER_STEP == flag){
				taskInfoUserDetailBean.setType(2);
			}
			if(MemberSelectActivity.FLAG_EXEXUTE_STEP == flag){
				taskInfoUserDetailBean.setType(1);
			}
			taskSelectUsers.add(taskInfoUserDetailBean);
			jsonArray.put(user.getUserId());
		}
		if(jsonArray.length()<=0){
			return;
		}
		try {
			jsonObject.put("userIds", jsonArray);
			jsonObject.put("userType", userType);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("json", jsonObject.toString());
			list.add(map );
			ProgressUtil.showProgressDialog(this,getString(R.string.tasktodo_text1));
			mTaskService.addStepUser(taskId,mCurrentPhaseId, list, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Cancel stores any selection as the result before finishing, so the parent level still
	 * receives it. Confirm dispatches on flag: task and step modes finish only after the server
	 * succeeds in mHandler, while common and form modes finish at once in setReceivers.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_titlebarleft_layout:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_btn:
			setBackDate();
			finish();
			break;
		case R.id.common_titlebarright_btn:
			if (MemberSelectActivity.FLAG_COPYUSER_TASK == flag) {
				addTaskCopyUser(2);
			}
			if (MemberSelectActivity.FLAG_EXEXUTE_STEP == flag) {
				addStepUser(1);
			}
			if (MemberSelectActivity.FLAG_COPYUSER_STEP == flag) {
				addStepUser(2);
			}
			if (MemberSelectActivity.FLAG_COMMON_SELECT == flag||MemberSelectActivity.FLAG_FORM_SELECT == flag) {
				setReceivers();
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * 返回保留值
	 */
	private void setBackDate() {
		// When nothing is selected no result is set here, and the activity closes with whatever
		// result it last set. The launching Intent is reused, so its incoming extras travel back
		// together with the selection.
		List<User> selectUsers = memberAdapter.getSelectUsers();
		if(!StringUtil.isListEmpty(selectUsers)){
			selectUserList = selectUsers;
			Intent intent = getIntent();
			intent.putExtra("selectUsers", (Serializable)selectUserList);
			
			if(!StringUtil.isListEmpty(recycleViewAdapter.getData())){
				intent.putExtra("selectDate", (Serializable)recycleViewAdapter.getData());
			}
			// A parent level reads RESULT_CODE_BACK as "carry the selection upward".
			setResult(RESULT_CODE_BACK, intent);
		}
	}
	
	
	/**
	 * 返回收件人
	 */
	private void setReceivers() {
		// Calls finish even when the selection is empty, in which case no RESULT_OK is set and the
		// caller sees the default result.
		List<User> selectUsers = memberAdapter.getSelectUsers();
		this.selectUsers.clear();
		this.selectUsers.addAll(selectUsers);
		if(!StringUtil.isListEmpty(this.selectUsers)){
			Intent intent = getIntent();
			intent.putExtra("users", this.selectUsers);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	

	/**
	 * Created on the main thread, so every branch updates views safely after a service reply. The
	 * progress dialog is dismissed for every message before the switch.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgressUtil.dismissProgressDialog();
			switch (msg.what) {
			// Any failed request, whatever its code, arrives here as -1 from onCallback.
			case -1:
				ToastUtils.show(DepartmentListActivity.this,getString(R.string.taskdetails_text16));
				break;
			// A non-empty reply replaces the group list and is kept in allGroups for later
			// restoring. An empty one marks the level as having no groups.
			case Constants.GETDEPARTMENTS:
				if (msg.obj != null) {
					
					lvGroup.setVisibility(View.VISIBLE);
					List<DepartmentBean> departmentBeanList = (List<DepartmentBean>) msg.obj;
					if(departmentBeanList!=null && departmentBeanList.size()>0){
						adapter.setData(departmentBeanList);
						allGroups = departmentBeanList;
					}else{
						isHasGroup = false;
					}
				}
				// The root level never requests members, so its member list is reset to empty
				// here.
				if(!isChildDepertment){
					memberAdapter.setData(new ArrayList<User>());
				}
				if(!isHasGroup&&!isHasMember){
					tvEmpty.setVisibility(View.VISIBLE);
				}else{
					tvEmpty.setVisibility(View.GONE);
				}
				break;
			// If convertAndSortUser filters out every member, for example when all of them are in
			// mExistList, the list is empty and isHasMember becomes false. The adapter then keeps
			// its previous data.
			case Constants.GETMEMBERSBYGROUP:
				if (msg.obj != null) {
					List<DeparmentUserBean> departmentMemberBeanList = (List<DeparmentUserBean>) msg.obj;
					List<User> userList = null;
					if(departmentMemberBeanList!=null &&departmentMemberBeanList.size()>0){
						userList = convertAndSortUser(departmentMemberBeanList);
						if(userList!=null && userList.size()>0){
							memberAdapter.setData(userList);
							allUsers = userList;
						}else{
							isHasMember = false;
						}
					}else{
						isHasMember = false;
					}
					
				}
				if(!isHasGroup&&!isHasMember){
					tvEmpty.setVisibility(View.VISIBLE);
				}else{
					tvEmpty.setVisibility(View.GONE);
				}
				break;
			// Search results hide the department header and replace the member list. Existing
			// users are removed in place first, and the empty view then follows the adapter's
			// count.
			case Constants.GETALLMEMBER:
				if (msg.obj != null) {
					List<User> userList = (List<User>) msg.obj;
					lvGroup.setVisibility(View.GONE);
					getNotExistUser(userList);
					memberAdapter.setData(userList);
				}
				if(memberAdapter.getData()!=null && memberAdapter.getCount()>0){
					tvEmpty.setVisibility(View.GONE);
				}else{
					tvEmpty.setVisibility(View.VISIBLE);
				}
				break;
			// A non-null reply counts as success: the added ids are returned as "users" with
			// RESULT_OK. A null reply only shows a failure toast and leaves the screen open.
			case Constants.ADDTASKUSERS:
				ProgressUtil.dismissProgressDialog();
				if (msg.obj != null) {
					List<String> addUserIds = (List<String>) msg.obj;
					Toast.makeText(DepartmentListActivity.this,getString(R.string.tasktodo_text3),Toast.LENGTH_SHORT).show();
					Intent intent = getIntent();
					if(addUserIds!=null && addUserIds.size()>0){
						intent.putExtra("users",(Serializable) addUserIds);
					}
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(DepartmentListActivity.this,getString(R.string.tasktodo_text2),Toast.LENGTH_SHORT).show();
				}
				break;
			// On success, returns the locally built taskSelectUsers rather than the server reply.
			case Constants.ADDSTEPUSER:
				ProgressUtil.dismissProgressDialog();
				if (msg.obj != null) {
					Toast.makeText(DepartmentListActivity.this,getString(R.string.tasktodo_text3),Toast.LENGTH_SHORT).show();
					Intent intent = getIntent();
					if(taskSelectUsers!=null && taskSelectUsers.size()>0){
						intent.putExtra("users",(Serializable) taskSelectUsers);
					}
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(DepartmentListActivity.this,getString(R.string.tasktodo_text2),Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};


	/**
	 * Turns each service reply into a Message for mHandler. Successes keep their request code as
	 * what, and unknown codes are dropped. Every failure becomes what = -1 with no payload.
	 */
	@Override
	public void onCallback(Object response, boolean isSuccess, int requestCode) {
		if (mHandler == null) {
			return;
		}
		Message msg = new Message();
		if (isSuccess) {
			switch (requestCode) {
			case Constants.GETDEPARTMENTS:
				msg.what = Constants.GETDEPARTMENTS;
				msg.obj = response;
				mHandler.sendMessage(msg);
				break;
			case Constants.GETMEMBERSBYGROUP:
				msg.what = Constants.GETMEMBERSBYGROUP;
				msg.obj = response;
				mHandler.sendMessage(msg);
				break;
			case Constants.ADDTASKUSERS:
				msg.what = Constants.ADDTASKUSERS;
				msg.obj = response;
				mHandler.sendMessage(msg);
				break;
			case Constants.GETALLMEMBER:
				msg.what = Constants.GETALLMEMBER;
				msg.obj = response;
				mHandler.sendMessage(msg);
				break;
			case Constants.ADDSTEPUSER:
				msg.what = Constants.ADDSTEPUSER;
				msg.obj = response;
				mHandler.sendMessage(msg);
				break;	

			default:
				break;
			}
		} else {
			msg.what = -1;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Converts department members to User objects that carry only id and display name, keeping
	 * server order and skipping anyone whose id is in mExistList. Members [u1,u2,u3] with an
	 * exclusion list of [u2] give [u1,u3]. A member with an empty id never matches and is always
	 * kept. Null or empty input returns null.
	 */
	private List<User> convertAndSortUser(List<DeparmentUserBean> departmentMemberBeanList){
		if(departmentMemberBeanList!=null && departmentMemberBeanList.size()>0){
			List<User> list = new ArrayList<User>();
			for (DeparmentUserBean departmentMemberBean : departmentMemberBeanList) {
				boolean isExist = false;
				if (mExistList != null && mExistList.size() > 0) {
					for (User user : mExistList) {
						if (!TextUtils.isEmpty(user.getUserId()) && 
								!TextUtils.isEmpty(departmentMemberBean.getUserId()) && 
								user.getUserId().equals(departmentMemberBean.getUserId())) {
							isExist = true;
							break;
						}
					}
				}
				if(!isExist){
					User user = new User();
					user.setUserId(departmentMemberBean.getUserId());
					user.setDisplayName(departmentMemberBean.getDisplayName());
					list.add(user);
				}
			}
			return list;
		}
		return null;
	}
	
	
	/**
	 * 功能描述：获取剩余成员
	 */
	private void getNotExistUser(List<User> userList) {
		// Changes the caller's list in place, which is why the GETALLMEMBER branch calls it before
		// passing the same list to the adapter.
		if (userList == null || userList.size() < 0) {
			return;
		}
		if (mExistList == null || mExistList.size() < 0) {
			return;
		}
		// For each excluded user, the search results are scanned and entries with a matching
		// non-empty userId are removed.
		for (User mUser : mExistList) {
			for (int i = 0; i < userList.size(); i++) {
				User user = userList.get(i);

				if (user != null && !TextUtils.isEmpty(user.getUserId()) && !TextUtils.isEmpty(mUser.getUserId()) && user.getUserId().equals(mUser.getUserId())) {
					userList.remove(user);
				}
			}
		}
	}
	
	/**
	 * A cancelled child carries nothing back. RESULT_OK from a child means a final pick or submit:
	 * it is passed up and this level finishes, so the chain closes one level at a time.
	 * RESULT_CODE_BACK brings the child's selection into this level's strip and adapter and
	 * re-sets the same result, so the selection keeps bubbling up when this level closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_ITEM:
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK, data);
				finish();
			}
			if (RESULT_CODE_BACK == resultCode) {
				
				selectUserList =  (List<User>)data.getSerializableExtra("selectUsers");
				selectDate = (List<DepUserBean>)data.getSerializableExtra("selectDate");
				initSelectDate();
				setResult(RESULT_CODE_BACK, data);
				if(!StringUtil.isListEmpty(selectUserList)){
					memberAdapter.setSelectUsers(selectUserList);
				}
				
			}
			break;
		default:
			break;
		}
	}
	

	/**
	 * 部门单击事件
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		// The child gets the same flag, so the mode is kept across levels. isHasChild is derived
		// from getChildDepartmentNum() so that a leaf department skips its department request. The
		// current breadcrumb and the tapped item are sent separately, and the child joins them in
		// getData.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DepartmentBean item = (DepartmentBean) adapter.getItem(position);
			if (item != null) {
				if(depList ==null ){
					depList = new ArrayList<DepartmentBean>();
				}
				String groupId = item.getId();
				Intent intent = new Intent(DepartmentListActivity.this,DepartmentListActivity.class)
				.setFlags(flag)
				.putExtra("groupId", groupId)
				.putExtra("title", titleStr)
				.putExtra("taskId", taskId)
				.putExtra("mCurrentPhaseId", mCurrentPhaseId);
				intent.putExtra("childFlag", true);
				intent.putExtra("depList",(Serializable) depList);
				intent.putExtra("dep",item);
				if(item.getChildDepartmentNum()>0){
					intent.putExtra("isHasChild", true);
				}else{
					intent.putExtra("isHasChild", false);
				}
				if (mExistList != null && mExistList.size()>0) {
					intent.putExtra("existList",mExistList);
				}
				if(!StringUtil.isListEmpty(recycleViewAdapter.getData())){
					intent.putExtra("selectDate", (Serializable)recycleViewAdapter.getData());
				}
				intent.putExtra("workspaceId", workspaceId);
				List<User> selectUsers = memberAdapter.getSelectUsers();
				if(selectUsers!=null&&selectUsers.size()>0)
					intent.putExtra("selectUsers",(Serializable) selectUsers);
				if(!StringUtil.isListEmpty(recycleViewAdapter.getData())){
					intent.putExtra("selectDate", (Serializable)recycleViewAdapter.getData());
				}
					DepartmentListActivity.this.startActivityForResult(intent, REQUEST_CODE_ITEM);
			}
		}

	};
	
	/**
	 * Attached only in single-select mode. It returns the tapped user as "user" with RESULT_OK,
	 * and every parent level passes that up through onActivityResult.
	 */
	AdapterView.OnItemClickListener userOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			if(MemberSelectActivity.FLAG_SIGLE_SELECT == flag){
				// 列表含有部门头部，位置需减一
				User item = (User)memberAdapter.getItem(position-1);
				if(item==null){
					return;
				}
				
				Intent intent = getIntent().putExtra("user", item);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
	
	
	/**
	 * Tapping the crumb at position p collects the indices p+1 through size-1. With four crumbs,
	 * tapping index 1 yields [2,3], and tapping the last crumb yields an empty list. The selection
	 * is stored first with setBackDate, and the indices are then handed to
	 * ActivityController.finishDepActivities.
	 */
	TagFlowLayout.OnTagClickListener tagClickListener = new TagFlowLayout.OnTagClickListener() {
		
		@Override
		public boolean onTagClick(View view, int position, XCFlowLayout parent) {
			DepartmentBean item = depList.get(position);
			if (item != null) {
				List<Integer> list = new ArrayList<Integer>();
				for (int i= position+1;i<=depList.size()-1;i++){
					list.add(i);
				}
				setBackDate();
				ActivityController.finishDepActivities(list);
			}
			return true;
		}
	};
	
	
	
	/**
	 * Acts only on the release of the Enter key, so a single press does not search twice. An empty
	 * keyword shows a toast; otherwise the keyboard is hidden and a workspace-wide search runs. It
	 * returns false so the key event is not consumed.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
				keyword = etQuery.getText().toString().trim();
				if (TextUtils.isEmpty(keyword)) {
					ToastUtils.show(DepartmentListActivity.this,"请输入需要搜索的内容");
				}else {
					hiddenInputMethod();
					if(TextUtils.isEmpty(keyword)){
				       	initData(true);
					}else{
						searchMember();
					}
				}
			}
			return false;
		}
	};

	/**
	 * Only the change to empty matters. It brings back the department header and the lists saved
	 * in allGroups and allUsers, undoing a search without another request.
	 */
	TextWatcher textWatcherListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() <=0){
				lvGroup.setVisibility(View.VISIBLE);
				adapter.setData(allGroups);
				memberAdapter.setData(allUsers);
				tvEmpty.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	

	/**
	 * Renders department rows with a ViewHolder kept in the row's tag, so recycled rows skip
	 * findViewById. Item ids are simply the row positions.
	 */
	class GroupAdapter extends XieZhuBaseAdapter<DepartmentBean> {
		private Context context;

		public GroupAdapter(Context context) {
			this.context = context;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_menber_group, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//设置数据
			DepartmentBean item = (DepartmentBean) getItem(position);
			if(item!=null){
				if(!TextUtils.isEmpty(item.getName()))
					holder.tvName.setText(item.getName());
			}
			return convertView;
		}

		final class ViewHolder {
			TextView tvName;
		}
	}
}
