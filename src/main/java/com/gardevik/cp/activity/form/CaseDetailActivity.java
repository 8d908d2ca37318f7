/*
 * Shows one form workflow case in two tabs, the form and its approval steps, and lets the current
 * user act on it: approve, confirm, keep, reject to the first or previous stage, copy or delete.
 * The case is loaded over HTTP into bean, which later steps read and mutate before sending
 * filtered parts of it back to the server. Each action runs a chain of async calls, each started
 * from the previous response in CustomResponse: save components, save workflow stages, check for a
 * next approver, then execute. Fragments call the public methods to open pickers, camera, files
 * and signatures, and onActivityResult routes each result back using layoutPos.
 */
package com.gardevik.cp.activity.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.member.AddSignatureActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.adapter.FormAdapter;
import com.gardevik.cp.adapter.FragmentViewPagerAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 协筑：表单流程详情页面
 */
public class CaseDetailActivity extends XieZhuMapBaseActivity {
	/**
	 * Launch mode, read from the intent's flags. When it equals FLAG_FROM_MSG, caseId and the
	 * title come from extras instead of a passed bean.
	 */
	private int flag;
	/**
	 * Carried through Intent.setFlags, and also reused as the request code for the approver list
	 * page and as the result code set after a delete.
	 */
	public static final int FLAG_FROM_MSG = 10;//从消息过来
	/**
	 * The response flags 10, 11, 12, 14, 15, 16, 17 and 18 are distinct, so CustomResponse can
	 * switch on them. The two reject values below only travel as rejectFlag, so sharing 10 and 11
	 * with them causes no clash.
	 */
	private static final int FLAG_GET_DETAILS = 10;//获取表单流程详情
	private static final int FLAG_OPERATE = 12;//操作流程 通过/驳回/保留
	private static final int FLAG_GET_DEL = 11;//删除表单流程
	private static final int FLAG_GET_COPY = 18;//复制表单流程
	private static final int FLAG_ATTACH_ID = 14;//获取附件id
	/**
	 * Passed to setProceedList to pick the target stage of a reject; see the worked ids there.
	 */
	private static final int FLAG_REJECT_FIRST = 10;//驳回到第一步
	private static final int FLAG_REJECT_PRIVIOU = 11;//驳回到上一步
	private static final int FLAG_UPDATE_WORKFLOW = 16;//更新流程
	private static final int FLAG_UPDATE_COMPONENT = 17;//更新组件
	private static final int FLAG_NEXT_STATE = 15;//通过时，设置下一步
	/**
	 * Instance id used in every request URL. When it is empty, initData, delCase, copyCase and
	 * requestFileId do nothing.
	 */
	private String caseId;
	private String workspaceId;
	/**
	 * True only when startAction saw creator equal to the current user; it decides whether the
	 * copy/delete menu is wired.
	 */
	private boolean isCreater;//是否创建者
	private TabLayout tablayout;
	private ViewPager viewPager;
	private FragmentViewPagerAdapter adapter;
	private FragmentManager fragmentManager;
	public CaseFormFragment formFrag;//表单
	public CaseProceedFragment proceedFrag;//流程
	private String[] titles;
	private TextView tvAgree,//通过
			tvReject,//驳回
			tvReserve;//保留
	private LinearLayout layoutBottom;//底部操作
	private EditText etComment;
	/**
	 * Current case. It is replaced by each details or copy response and by the data-table result,
	 * and mutated in place (comment, who, operationCode, nextStageId, UserSelectObjData) before
	 * being serialized for requests.
	 */
	private TemplateBean bean;
	/**
	 * Case state: a draft per TemplateBean.isDraft, 1 in progress, 2 finished, 16 stopped, and -1
	 * treated as invalid by setOperateView.
	 */
	private int status;
	private String titleTxt;
	public boolean isEnd = false;//标志流程是否结束
	private static final int REQUEST_CODE_DATATABLE = 11;//打开表格组件页面标志
	private static final int REQUEST_CODE_NEXTSTATE = 12;//打开设置下一步审批人列表页面标志
	private static final int REQUEST_CODE_SPINNER = 13;//打开下拉菜单自定义项页面
	/**
	 * Signature row saved by addSignature and handed back to formFrag when request 15 returns OK.
	 */
	FormAdapter.ViewHolderSign viewHolder;
	private PullToRefreshListView listview;//刷新流程列表
	public List<Fragment> fragmentList = new ArrayList<Fragment>();
	/**
	 * Component being edited on the spinner page; replaced by the copy that page returns.
	 */
	private TemplateBean.LayoutBean.FieldsBean currentLayout;//当前组件类型

	/**
	 * Opens the page for a case by id. When fromMsg is false no flag is set, and getIntentData
	 * then takes caseId from a "bean" extra that this method does not put, so the id passed here
	 * is only read on the message path. isCreater is put only on a match; otherwise the reader
	 * defaults to false.
	 */
	public static void startAction(Context context, String instanceId, String workspaceId, String titleStr, String creator, boolean fromMsg) {
		Intent intent = new Intent(context, CaseDetailActivity.class);
		if (fromMsg) {
			intent.setFlags(FLAG_FROM_MSG);
		}
		intent.putExtra("instanceId", instanceId);
		intent.putExtra("workspaceId", workspaceId);
		intent.putExtra("titleStr", titleStr);
		if (!TextUtils.isEmpty(creator) && creator.equals(Constants.currentUserId)) {//判断当前用户是否创建者
			intent.putExtra("isCreater", true);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getIntentData must run first: initTitle reads flag and isCreater, initView reads status,
		// and initData needs caseId and workspaceId.
		init(R.layout.activity_form_case_detail);
		getIntentData();
		initTitle();
		initView();
		initFragment();
		// Loads asynchronously; handlerCaseDetails later resets the title and the bottom bar from
		// the fetched state.
		initData(false, null);
		// From a list, status comes from the passed bean, so the title can be set before the
		// request returns. From a message, the title from the extra is kept.
		if (FLAG_FROM_MSG != flag) {//如果从列表页进来，title随之流程状态变化
			setTitleTxt(status);
		}
		checkPermissions(needPermissions);
	}

	private void getIntentData() {
		Intent intent = getIntent();
		if (null == intent) {
			return;
		}
		// The launch marker rides in the intent flags rather than in an extra.
		flag = intent.getFlags();
		workspaceId = intent.getStringExtra("workspaceId");
		isCreater = intent.getBooleanExtra("isCreater", false);//是否创建者
		if (FLAG_FROM_MSG == flag) {
			caseId = intent.getStringExtra("instanceId");
			titleTxt = intent.getStringExtra("titleStr");
		} else {
			bean = (TemplateBean) intent.getSerializableExtra("bean");
			if (null != bean) {
				caseId = bean._id;
				status = bean.state;
			}
		}
		// Falls back to the globally selected workspace so the detail request is not skipped.
		if (TextUtils.isEmpty(workspaceId)) {
			workspaceId = Constants.getWorkspaceId();
		}
	}

	/**
	 * 获取流程详情
	 */
	public void initData(boolean isClean, PullToRefreshListView v) {
		if (TextUtils.isEmpty(workspaceId) || TextUtils.isEmpty(caseId)) {
			return;
		}
		// Kept so both response callbacks can end the pull-to-refresh animation; passing null
		// drops any earlier list.
		listview = v;
		if (!isClean) {//isClean为true时不显示进度
			ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
		}
		String url = MessageFormat.format("https://forms.example/form/api/instance/{0}", caseId);
		// The response is handled under FLAG_GET_DETAILS, which parses bean and calls
		// handlerCaseDetails.
		okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_DETAILS)), true);
	}

	/**
	 * Maps a state to a title. A state other than draft, 1, 2 or 16 leaves titleTxt unchanged, so
	 * the previous title text is shown again.
	 */
	public void setTitleTxt(int status) {
		if (TemplateBean.isDraft(status)) {
			titleTxt = getString(R.string.case_state_draft);//草稿
		} else if (1 == status) {
			titleTxt = "进行中";//进行中
		} else if (2 == status) {
			titleTxt = getString(R.string.case_state_finished);//已结束
		} else if (16 == status) {
			titleTxt = getString(R.string.case_state_stopped);//已终止
		}
		titleText.setText(titleTxt);
	}

	/**
	 * 初始化title
	 */
	private void initTitle() {
		initTitleView(null);
		if (FLAG_FROM_MSG == flag) {
			titleText.setText(titleTxt);
		}
		// Only the creator gets the more button, whose click opens the copy/delete dropdown in
		// onClickListener.
		if (isCreater) {//只有创建者才有更多选项
			titleRightImage.setVisibility(View.VISIBLE);
			titleRightImage.setImageResource(R.drawable.icon_more);
			rlTitleRight.setOnClickListener(onClickListener);
		}
	}

	private void initView() {
		layoutBottom = (LinearLayout) findViewById(R.id.lay_bottom);
		tablayout = (TabLayout) findViewById(R.id.tablayout);
		viewPager = (ViewPager) findViewById(R.id.pager);
		tvAgree = (TextView) findViewById(R.id.tv_agree);
		tvReject = (TextView) findViewById(R.id.tv_reject);
		tvReserve = (TextView) findViewById(R.id.tv_reserve);
		etComment = (EditText) findViewById(R.id.et_comment);
		// Keep uses code 5 and, like approve, goes through verifyInput and the component/workflow
		// save chain. Reject opens the choice dialog instead.
		tvReserve.setOnClickListener(new OperateClickListener(5));//保留
		tvReject.setOnClickListener(onClickListener);
		// Here status is only known on the list path; setOperateView sets the bar again once
		// details load.
		if (2 == status) {//已结束 底部操作区域隐藏
			layoutBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by the title's more button, the reject button and the reject choice dialog. Both
	 * reject choices send operation 100 with the matching reject flag through updateComponents,
	 * without the verifyInput check that the approve buttons use.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.layout_right://更多
					// The two labels pair by index with copyListener and delListener.
					DialogUtil.showDropDownWindow(CaseDetailActivity.this, v, R.layout.dialog_dropdown_common, new String[]{getString(R.string.form_copy), getString(R.string.delete)}, new View.OnClickListener[]{copyListener, delListener}, 2, 0);
					break;
				case R.id.tv_reject://驳回
					showBottomDialog();
					break;
				case R.id.tv_first://驳回第一步
					closeDialog();
					updateComponents(100, FLAG_REJECT_FIRST);
					TrackingUtil.setTrackCollect("19", "1900608");
					break;
				case R.id.tv_second://驳回前一步
					closeDialog();
					updateComponents(100, FLAG_REJECT_PRIVIOU);
					TrackingUtil.setTrackCollect("19", "1900607");
					break;
				case R.id.dialog_bottom_list_cancel://关闭驳回选项弹出框
					closeDialog();
					break;
			}
		}
	};

	View.OnClickListener delListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes the shared dropdown before starting the request.
			if (null != DialogUtil.mPopupWindow && DialogUtil.mPopupWindow.isShowing()) {
				DialogUtil.mPopupWindow.dismiss();
			}
			delCase();
			TrackingUtil.setTrackCollect("19", "1900609");
		}
	};
	View.OnClickListener copyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != DialogUtil.mPopupWindow && DialogUtil.mPopupWindow.isShowing()) {
				DialogUtil.mPopupWindow.dismiss();
			}
			copyCase();
		}
	};
	/**
	 * 删除
	 */
	private void delCase() {
		if (TextUtils.isEmpty(caseId)) {
			return;
		}
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_delete));
		// The delete body carries both ids. On success the response sets result 10 and finishes
		// the page.
		JSONObject object = new JSONObject();
		object.put("_id", caseId);
		object.put("workspaceId", workspaceId);
		okHttpUtils.enqueueAsyDelete("https://forms.example/form/api/instance", object.toString(), "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_DEL)), true);
	}

	/**
	 * 复制
	 */
	private void copyCase() {
		if (TextUtils.isEmpty(caseId)) {
			return;
		}
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
		String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/copy", caseId);
		// No body is sent; the server's copy comes back under FLAG_GET_COPY and replaces bean.
		okHttpUtils.enqueueAsyPost(url, null, "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_COPY)), true);
	}

	/**
	 * 流程操作，通过，驳回，保留
	 *
	 * @param type 操作类型
	 */
	private void operateCase(int type, int rejectFlag) {
		if (bean == null || TextUtils.isEmpty(Constants.currentUserId)) {
			return;
		}
		String userid = Constants.currentUserId;
		String comment = etComment.getText().toString().trim();//备注
		bean.comment = comment;
		bean.who = userid;
		SimplePropertyPreFilter filter = null;// 属性过滤器
		// For approve, confirm and keep, this overload only starts the next-approver check and
		// then returns, since filter stays null. The check's response later calls the one-argument
		// overload.
		if (2 == type || 3 == type || 5 == type) {
			requestSetNextState(type);
		}
		// 100 is the reject code, and rejectFlag chooses the first or the previous stage.
		if (100 == type && rejectFlag > 0) {//驳回
			long sid = setProceedList(rejectFlag);//找到流程驳回到哪个节点的id
			// No target stage, for example a reject to previous from the first stage, ends the
			// chain without a request.
			if (sid <= 0) {
				return;
			}
			bean.nextStageId = sid;
			bean.operationCode = type;
			// The filter limits the JSON to these properties, so nextStageId is sent only for a
			// reject.
			filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "comment", "operationCode", "who", "layout", "nextStageId","refValues", "fieldValues");
		}
		if (filter == null) {
			return;
		}
		String data = FastJsonUtils.toJsonPreFilter(bean, filter);
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
		// Success shows a toast and reloads the details through FLAG_OPERATE.
		okHttpUtils.enqueueAsyPost("https://forms.example/form/api/instance/workflow/execute", data, "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_OPERATE)), true);
	}

	/**
	 * 流程操作，通过，驳回，保留
	 *
	 * @param type 操作类型
	 */
	private void operateCase(int type) {
		if (bean == null || TextUtils.isEmpty(Constants.currentUserId)) {
			return;
		}
		String userid = Constants.currentUserId;
		String comment = etComment.getText().toString().trim();//备注
		bean.comment = comment;
		bean.who = userid;
		SimplePropertyPreFilter filter = null;// 属性过滤器
		// Only 2, 3 and 5 are executed here; any other code returns without a request.
		if (2 == type || 3 == type || 5 == type) {
			bean.operationCode = type;
			// This payload leaves out refValues and fieldValues, which updateComponents sent
			// earlier in the same chain.
			filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "comment", "operationCode", "who", "layout");
		}
		if (filter == null) {
			return;
		}
		String data = FastJsonUtils.toJsonPreFilter(bean, filter);
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
		okHttpUtils.enqueueAsyPost("https://forms.example/form/api/instance/workflow/execute", data, "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_OPERATE)), true);
	}

	/**
	 * 查找通过时是否要设置下一审批人
	 */
	private void requestSetNextState(int type) {
		if (bean == null || TextUtils.isEmpty(Constants.currentUserId)) {
			return;
		}
		String userid = Constants.currentUserId;
		bean.who = userid;
		SimplePropertyPreFilter filter = null;// 属性过滤器
		// Posts to the check endpoint with the same fields plus refValues and fieldValues. The
		// operation code rides in CustomResponse so that handleNextState can finish the same
		// action.
		if (2 == type || 3 == type || 5 == type) {
			bean.operationCode = type;
			filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "comment", "operationCode", "who", "layout","refValues", "fieldValues");
		}
		if (filter == null) {
			return;
		}
		String data = FastJsonUtils.toJsonPreFilter(bean, filter);
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
		okHttpUtils.enqueueAsyPost("https://forms.example/form/api/instance/workflow/execute/check", data, "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_NEXT_STATE, type)), true);
	}

	/**
	 * 更新case状态
	 *
	 * @param type      要进行的操作(通过 or 驳回)
	 * @param rejectFlag 驳回到第一步 or 驳回到上一步
	 */
	private void updateWorkflow(int type, int rejectFlag) {
		// With no stages the chain stops here and no operation is executed.
		if (null == bean || null == bean.workflow || StringUtil.isListEmpty(bean.workflow.stages)) {
			return;
		}
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
		// Only the stages list of the workflow is serialized. Success continues with operateCase,
		// using the carried type and rejectFlag.
		SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "stages");
		String data = FastJsonUtils.toJsonPreFilter(bean.workflow, filter);
		String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/workflow", bean._id);
		okHttpUtils.enqueueAsyPost(url, data, "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_UPDATE_WORKFLOW, type, rejectFlag)), true);
	}

	/**
	 * 更新case组件
	 *
	 * @param type      要进行的操作(通过 or 驳回)
	 * @param rejectFlag 驳回到第一步 or 驳回到上一步
	 */
	public void updateComponents(int type, int rejectFlag) {
		// Entry point of every action chain. A case without components skips straight to the
		// workflow save. Otherwise the component values are saved first, and FLAG_UPDATE_COMPONENT
		// continues with updateWorkflow.
		if (null == bean || null == bean.components || bean.components.size() <= 0) {
			updateWorkflow(type, rejectFlag);//更新case状态
			return;
		}
		SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "components","UserSelectObjData","refValues","fieldValues");
		String data = FastJsonUtils.toJsonPreFilter(bean, filter);
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
		okHttpUtils.enqueueAsyPut("https://forms.example/form/api/instance", data, "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_UPDATE_COMPONENT, type, rejectFlag)), true);
	}

	/**
	 * 获取附件id
	 *
	 * @param fileId 已上传的文件或图片id
	 */
	private void requestFileId(String fileId) {
		// Registers an already uploaded file on this case; handlerFileId attaches the returned
		// attachment at layoutPos.
		if (TextUtils.isEmpty(caseId)) {
			return;
		}
		ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
		JSONObject object = new JSONObject();
		object.put("fileId", fileId);
		String url = MessageFormat.format("https://forms.example/form/api/instance/{0}/file", caseId);
		okHttpUtils.enqueueAsyPut(url, object.toString(), "case list", new OkHttpCallBack(this, new CustomResponse(FLAG_ATTACH_ID)), true);
	}

	/**
	 * 点击组件，跳转数据表格组件页面
	 *
	 * @param pos    点击位置
	 * @param layout 组件
	 */
	public void goDataTable(int pos, TemplateBean.LayoutBean.FieldsBean layout) {
		// Editing is allowed when the form fragment is absent. Otherwise only the current
		// assignee, as the fragment judged it, may save.
		boolean isAssigner = true;
		if (null != formFrag) {//当前处理人才可以编辑
			isAssigner = formFrag.isAssigner;
		}
		// The returned layout and template are merged in onActivityResult under
		// REQUEST_CODE_DATATABLE.
		startActivityForResult(new Intent(this, FormDataTableActivity.class).putExtra("layout", layout)
				.putExtra("templateBean", this.bean).putExtra("clickPos", pos)
				.putExtra("isCanSave", isAssigner), REQUEST_CODE_DATATABLE);
	}

	/**
	 * Position of the component that started the last picker. It starts at -1, is set by the
	 * spinner, photo, picture, file and signature entry points, and is read when their results
	 * return.
	 */
	private int layoutPos = -1;

	/**
	 * 跳转下拉菜单组件自定义组件列表页
	 *
	 * @param pos    组件位置
	 * @param list   数据
	 * @param layout 组件
	 */
	public void goSpinnerItem(int pos, List<SpinnerBean> list, TemplateBean.LayoutBean.FieldsBean layout) {
		this.layoutPos = pos;
		this.currentLayout = layout;
		JSONObject webSettings = layout.WebSettings;
		boolean isAllowCustom = false;//是否可以自定义
		// allowCustomized is read as a string, so only a case-insensitive "true" enables custom
		// items. A missing key or any other value leaves them off.
		if (null != webSettings && webSettings.containsKey("allowCustomized") && Boolean.parseBoolean(webSettings.getString("allowCustomized"))) {
			isAllowCustom = true;
		}
		startActivityForResult(new Intent(this, FormCustomItemActivity.class).putExtra("titleStr",titleTxt)
				.putExtra("values", (Serializable) list).putExtra("layout", layout)
				.putExtra("allowCustomized",isAllowCustom), REQUEST_CODE_SPINNER);
	}

	/**
	 * 找到驳回目标节点的id
	 */
	private long setProceedList(int type) {
		// Returns 0 when there are no stages or no target, and operateCase treats 0 as a stop.
		if (null == bean || null == bean.workflow || StringUtil.isListEmpty(bean.workflow.stages)) {
			return 0;
		}
		List<TemplateBean.WorkflowBean.StagesBean> stages = bean.workflow.stages;
		long sid = 0;
		// Example: with stage ids 101, 102 and 103 and currentStage 103, first gives 101 and
		// previous gives 102.
		if (FLAG_REJECT_FIRST == type) {//驳回到第一步
			sid = stages.get(0).id;
		}
		if (FLAG_REJECT_PRIVIOU == type) {//驳回到上一步
			long cid = bean.currentStage;
			for (int i = 0; i < stages.size(); i++) {
				if (stages.get(i).id == cid) {
					// If the current stage is the first one, or currentStage matches no stage, sid
					// stays 0.
					if (i >= 1) {//不是第一项即可
						TemplateBean.WorkflowBean.StagesBean s = stages.get(i - 1);
						if (null != s) {//上一节点
							sid = s.id;
						}
					}
					break;
				}
			}
		}
		return sid;
	}

	private void initFragment() {
		// Tab titles and fragments share index order: form first, approval steps second.
		titles = new String[]{getResources().getString(R.string.form_text), getResources().getString(R.string.approve_text)};
		fragmentManager = getSupportFragmentManager();
		formFrag = new CaseFormFragment();
		proceedFrag = new CaseProceedFragment();
		fragmentList.add(formFrag);
		fragmentList.add(proceedFrag);
		adapter = new FragmentViewPagerAdapter(fragmentManager, fragmentList, titles);
		viewPager.setAdapter(adapter);
		tablayout.setupWithViewPager(viewPager);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private void closeDialog() {
		if (null != mBottomDialog) {
			mBottomDialog.dismiss();
		}
	}

	/**
	 * 验证
	 */
	private boolean verifyInput() {
		// Passes while the form fragment or its adapter is not ready. Only an adapter that reports
		// invalid input blocks the action.
		if (null != formFrag && null != formFrag.adapter && !formFrag.adapter.verifyInput()) {
			return false;
		}
		return true;
	}

	/**
	 * 处理流程详情
	 */
	private void handlerCaseDetails() {
		// Pushes the freshly loaded bean to both tabs and rebuilds the bottom bar; also reused
		// after the data-table page returns a new bean.
		if (null == bean) {
			return;
		}
		status = bean.state;
		setTitleTxt(bean.state);//根据状态重置标题
		if (null != formFrag) {
			formFrag.setTemplateBean(bean);
		}
		if (null != proceedFrag) {
			proceedFrag.setTemplateBean(bean);
		}
		setOperateView(bean);
	}

	/**
	 * 处理复制
	 */
	private void handlerCaseCopy() {
		if (null == bean) {
			return;
		}
		status = bean.state;
		// bean already holds the copy in every case; only a draft copy opens the draft editor and
		// closes this page.
		if (TemplateBean.isDraft(status)) {//如果是草稿则进入草稿编辑页面
			startActivity(new Intent(this, FormDetailsActivity.class).putExtra("template",bean).addFlags(10));
			finish();
		}
	}

	/**
	 * 处理文件id
	 */
	private void handlerFileId(String data) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		TemplateBean.AttachmentBean a = FastJsonUtils.fromJson(data, TemplateBean.AttachmentBean.class);
		if (null != a && null != formFrag) {
			formFrag.selectFile(a, layoutPos);
		}
	}
	/**
	 * Callback for every request here. flag picks the follow-up step, and operateCode and
	 * rejectFlag carry the pending action through the save chain; the one- and two-argument
	 * constructors leave them at 0.
	 */
	class CustomResponse implements IOkHttpResponse {
		private int flag;//标志
		private int operateCode;//操作码
		private int rejectFlag;//驳回标志

		public CustomResponse(int flag) {
			this.flag = flag;
		}

		public CustomResponse(int flag, int operateCode) {
			this.flag = flag;
			this.operateCode = operateCode;
		}

		public CustomResponse(int flag, int operateCode, int rejectFlag) {
			this.flag = flag;
			this.operateCode = operateCode;
			this.rejectFlag = rejectFlag;
		}

		@Override
		public void onResponseFailed() {
			// Failure ends the refresh and the progress dialog, shows a toast and stops any chain;
			// fields already set on bean before the call stay set.
			if(null != listview){
				listview.onRefreshComplete();
			}
			ProgressUtil.dismissProgressDialog();
			Toast.makeText(CaseDetailActivity.this,getString(R.string.taskdetails_text16),Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponseSuccess(HttpResponseBody result) {
			if(null != listview){
				listview.onRefreshComplete();
			}
			ProgressUtil.dismissProgressDialog();
			String data = "";//返回数据
			// data stays empty when the response has no body data, and the parsers below receive
			// that empty string.
			if(null != result && null != result.getData() && !TextUtils.isEmpty(result.getData().toString())){
				data = result.getData().toString();
			}
			switch (flag) {
				case FLAG_GET_DETAILS:
					bean = FastJsonUtils.fromJson(data,TemplateBean.class);
					handlerCaseDetails();
					break;
				case FLAG_GET_DEL:
					Toast.makeText(CaseDetailActivity.this,getString(R.string.task_del_succ),Toast.LENGTH_SHORT).show();
					// Result code 10 tells the caller that the case was deleted.
					setResult(FLAG_FROM_MSG);//删除后设置一个结果标志
					finish();
					break;
				case FLAG_GET_COPY:
					bean = FastJsonUtils.fromJson(data,TemplateBean.class);
					handlerCaseCopy();
					break;
				case FLAG_OPERATE:
					Toast.makeText(CaseDetailActivity.this,getString(R.string.dialog_doing_succ),Toast.LENGTH_SHORT).show();
					etComment.setText("");
					// Reloads without a progress dialog so the new stage and bottom bar show.
					initData(true, null);
					break;
				case FLAG_UPDATE_WORKFLOW://更新流程后，进行流程操作
					operateCase(operateCode,rejectFlag);
					break;
				case FLAG_UPDATE_COMPONENT://更新组件后，然后更新case流程
					updateWorkflow(operateCode,rejectFlag);
					break;
				case FLAG_ATTACH_ID:
					handlerFileId(data);
					break;
				case FLAG_NEXT_STATE:
					handleNextState(data, operateCode);
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result is dropped for every request code before any case runs.
		if (Activity.RESULT_CANCELED == resultCode) {
			return;
		}
		switch (requestCode) {
			// Request code 10 is the approver list page opened by goProceedUserList; an OK result
			// reloads the details.
			case FLAG_FROM_MSG:
				if (Activity.RESULT_OK == resultCode) {
					initData(false, null);
				}
				break;
			// photoPath was set by tokePhoto before the camera started.
			case 20:// 拍照
				if (null != formFrag) {
					formFrag.attachPhoto(photoPath, layoutPos);
				}
				break;
			case 21:// 选图
				if (null != formFrag) {
					formFrag.attachChoosePic(data,layoutPos);
				}
				break;
			case 30://选择已上传文件
				// The file picker must return the attachment result code and a FileItem with an
				// id; that id is then registered on the case.
				if(resultCode == Constants.SELECTATTACHMENTRRESULTCODE && null != data && null != data.getExtras() && null != data.getExtras().get("selectFileItem")){
					FileItem fileItem = (FileItem) data.getExtras().get("selectFileItem");
					if(null != fileItem && !TextUtils.isEmpty(fileItem.getId())){
						requestFileId(fileItem.getId());
					}
				}
				break;
			case 15://添加签名
				if(Activity.RESULT_OK == resultCode && null != formFrag){
					formFrag.addSignature(layoutPos, viewHolder);
				}
				break;
			case FormAdapter.REQUEST_CODE_SELECT_SDFILE://选择本地文件
				if (Activity.RESULT_OK == resultCode && null != formFrag) {
					formFrag.attachChooseSDFile(data);
				}
				break;
			case 16://选择人员
				// Result code 50 from the member picker carries the new selections, which replace
				// the whole map and redraw the form.
				if(50 == resultCode){
					Map<String, TemplateBean.UserSelectBean> map = (Map<String, TemplateBean.UserSelectBean>) data.getSerializableExtra("UserSelectObjData");
					bean.UserSelectObjData = map;
					if(null != formFrag){
						formFrag.setTemplateBean(bean);
					}
				}
				break;
			case REQUEST_CODE_DATATABLE://获取表格值
				if (Activity.RESULT_OK == resultCode) {
					// The page returns both the edited table component and a whole template. bean
					// is replaced first, then the component is swapped in by id, and both tabs
					// refresh.
					TemplateBean.LayoutBean.FieldsBean l = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
					bean = (TemplateBean) data.getSerializableExtra("template");
					updateDateTableLayout(l);
					handlerCaseDetails();
				}
				break;
			case REQUEST_CODE_NEXTSTATE://获取设置的下一审批人
				// After the next approver is set on that page, the case is reloaded.
				if (Activity.RESULT_OK == resultCode) {
					initData(false, null);
				}
				break;
			case REQUEST_CODE_SPINNER:
				if(Activity.RESULT_OK == resultCode){
					if(null != data){
						currentLayout = (TemplateBean.LayoutBean.FieldsBean) data.getSerializableExtra("layout");
						if(null != formFrag){
							// The returned component replaces the one at layoutPos in the form
							// tab.
							formFrag.updateLayout(currentLayout,layoutPos);
						}
					}
				}

				break;
		}
	}

	/**
	 * 更新表格组件layout
	 */
	private void updateDateTableLayout(TemplateBean.LayoutBean.FieldsBean lb) {
		// Replaces the first field whose id equals the returned component's id; no match leaves
		// the list unchanged.
		if (null == lb || null == bean || null == bean.layout || StringUtil.isListEmpty(bean.layout.fields)) {
			return;
		}
		List<TemplateBean.LayoutBean.FieldsBean> list = bean.layout.fields;
		for (int i = 0; i < list.size(); i++) {
			TemplateBean.LayoutBean.FieldsBean l = list.get(i);
			if (lb.id.equals(l.id)) {
				list.set(i, lb);
				break;
			}
		}
	}

	/**
	 * 设置流程操作区域
	 */
	private void setOperateView(TemplateBean b) {
		// The comment box is cleared on every refresh.
		etComment.setText("");
		// Invalid, finished and stopped cases never show the bar. With no stages, the bar's
		// visibility is left as it was.
		if (-1 == status || 2 == status || 16 == status) {//无效，已结束，已终止 不能操作
			layoutBottom.setVisibility(View.GONE);
			return;
		}
		if (null == b || null == b.workflow || StringUtil.isListEmpty(b.workflow.stages)) {//流程为空
			return;
		}
		boolean isShow = false;
		long currentId = b.currentStage;//当前节点id
		TemplateBean.WorkflowBean.StagesBean currentStages = null;
		List<TemplateBean.WorkflowBean.StagesBean> stages = b.workflow.stages;
		// Finds the stage whose id equals currentStage; if none is found, isShow stays false and
		// the bar is hidden.
		for (TemplateBean.WorkflowBean.StagesBean sb : stages) {
			if (currentId == sb.id) {
				currentStages = sb;//当前节点
				break;
			}
		}
		// 流程是否隐藏底部选项
		if (currentStages != null && currentStages.operation != null) {
			List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees = currentStages.assignees;
			if (!StringUtil.isListEmpty(assignees) && !TextUtils.isEmpty(Constants.currentUserId)) {// 判断当前人是否是处理人
				String cid = Constants.currentUserId;// 当前用户id
				for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean ab : assignees) {
					// The user must be an assignee of the current stage whose own operationCode is
					// still 0; the first such match decides the bar.
					if (cid.equals(ab.id) && 0 == ab.operationCode) {//找到自己
						TemplateBean.WorkflowBean.StagesBean.OperationBean operation = currentStages.operation;
						// Code 2 shows approve and keep, and shows reject only when canRevert.
						// Code 3 shows a single confirm button. Any other code leaves isShow
						// false. The approve listener is replaced on each call so it carries the
						// right code.
						if (2 == operation.code) {// 常规流程 通过和保留，可驳回时显示驳回 (code 是2)
							isShow = true;
							tvAgree.setText(getResources().getString(R.string.common_agree));
							tvReserve.setVisibility(View.VISIBLE);
							tvAgree.setOnClickListener(new OperateClickListener(2));
							if (operation.canRevert) {//canRevert确定是否驳回
								tvReject.setVisibility(View.VISIBLE);
							} else {
								tvReject.setVisibility(View.GONE);
							}
						}
						if (3 == operation.code) {// 阅知，只有确认
							isShow = true;
							tvReserve.setVisibility(View.GONE);
							tvAgree.setText(getResources().getString(R.string.confirm));
							tvReject.setVisibility(View.GONE);
							tvAgree.setOnClickListener(new OperateClickListener(3));
						}
						break;//找到自己即可
					}
				}
			}
		}
		if (isShow) {//可以操作
			layoutBottom.setVisibility(View.VISIBLE);
			etComment.setVisibility(View.VISIBLE);
		} else {//不可以操作
			layoutBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * 底部菜单点击监听
	 */
	class OperateClickListener implements View.OnClickListener {
		/**
		 * Used for approve (2), confirm (3) and keep (5). Each click validates the form, then
		 * starts the save chain with no reject flag.
		 */
		private int operateCode;

		public OperateClickListener(int operateCode) {
			this.operateCode = operateCode;
		}

		@Override
		public void onClick(View v) {
			if (!verifyInput()) {
				return;
			}
			updateComponents(operateCode, 0);
			TrackingUtil.setTrackCollect("19", "1900606");
		}
	}

	private void showBottomDialog() {
		// The two labels are reject to the first stage and reject to the previous stage, and the
		// clicks go to onClickListener.
		initImgDialog(onClickListener,
				null, null,
				getResources().getString(R.string.reject_first_state),
				getResources().getString(R.string.reject_first_preview),
				null);
		mBottomDialog.show();
	}

	/**
	 * Target file of the last camera capture, read by the request 20 case.
	 */
	String photoPath;

	public void tokePhoto(int pos) {
		this.layoutPos = pos;
		// Example name: the base path plus img/<millis>.jpg. The directory and an empty file are
		// created first so the camera can write to the file's URI.
		photoPath = Constants.PATH_SCARD_BASE + "img" + File.separator + System.currentTimeMillis() + ".jpg";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File out = new File(photoPath);
			if (!out.getParentFile().exists()) {
				out.getParentFile().mkdirs();
			}
			if (!out.exists()) {
				try {
					out.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Uri uri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// Request code 20 matches the photo case in onActivityResult.
			PictureUtil.startCameraActivity(this, intent, 20);
		} else {
			Log.i("xx", "SD card is not avaiable/writeable right now.");
			DialogUtil.showToast(this, "请检查SD卡");
		}
	}

	public void choosePic(int pos) {
		this.layoutPos = pos;
		// The picked image is handled by the request 21 case in onActivityResult, using the
		// layoutPos set here.
		PictureUtil.chooseDivicePic(this);
	}

	public void selectFile(int pos) {
		this.layoutPos = pos;
		Intent intent = new Intent(this, SelectFileActivity.class);
		// 传递当前所在的空间id
		intent.putExtra("currentSpaceId", workspaceId);
		// Request 30 returns the chosen uploaded file.
		startActivityForResult(intent, 30);
	}

	/**
	 * 添加签名
	 */
	public void addSignature(int pos, FormAdapter.ViewHolderSign s) {
		this.layoutPos = pos;
		this.viewHolder = s;
		// Request 15; an OK result adds the signature to the saved row.
		startActivityForResult(new Intent(this,AddSignatureActivity.class),15);
	}

	/**
	 * 跳转到选择人员页面
	 *
	 * @param b 模板
	 * @param l 当前组件
	 */
	public void selectUsers(TemplateBean b, TemplateBean.LayoutBean.FieldsBean l) {
		// Rebuilds earlier selections for this component as id-only User and DepartmentBean
		// objects, so the picker can show them as already chosen.
		String componentId = l.id;//当前组件id
		Map<String, TemplateBean.UserSelectBean> UserSelectObjDatas = b.UserSelectObjData;
		List<User> list = new ArrayList<User>();
		List<DepartmentBean> depList = new ArrayList<DepartmentBean>();
		if (null != UserSelectObjDatas && UserSelectObjDatas.size() > 0) {
			if (!TextUtils.isEmpty(componentId)) {
				for (String key : UserSelectObjDatas.keySet()) {
					// Only the entry keyed by this component's id is used.
					if (componentId.equals(key) && UserSelectObjDatas.get(key) != null) {//找到当前组件元组
						TemplateBean.UserSelectBean userSelBean = UserSelectObjDatas.get(key);
						List<TemplateBean.UserSelectBean.UserSelecteDetails> DepSelectedData = userSelBean.DepSelectedData;//部门数据
						List<TemplateBean.UserSelectBean.UserSelecteDetails> UserSelectedData = userSelBean.UserSelectedData;//用户数据
						if (!StringUtil.isListEmpty(DepSelectedData)) {
							DepartmentBean departmentBean = null;
							for (TemplateBean.UserSelectBean.UserSelecteDetails dp : DepSelectedData) {
								departmentBean = new DepartmentBean();
								departmentBean.setId(dp.depid);
								depList.add(departmentBean);
							}
						}
						if (!StringUtil.isListEmpty(UserSelectedData)) {
							User user = null;
							for (TemplateBean.UserSelectBean.UserSelecteDetails u : UserSelectedData) {
								user = new User();
								user.setUserId(u.id);
								list.add(user);
							}
						}
					}
				}
			}
		}
		// setFlags(16) and request code 16 both mark the member picker. The existing lists are
		// only sent when they are not empty.
		Intent intent = new Intent(this,MemberSelectActivity.class).putExtra("isSelectDep", true)
				.setFlags(16)
				.putExtra("templete",b).putExtra("layout",l);
		if(!StringUtil.isListEmpty(list)){
			intent.putExtra("existList",(Serializable) list);
		}
		if(!StringUtil.isListEmpty(depList)){
			intent.putExtra("existDepList",(Serializable) depList);
		}
		startActivityForResult(intent,16);
	}

	private void startMemberSelect(TemplateBean b, TemplateBean.LayoutBean.FieldsBean l) {
	}

	/**
	 * 进入流程审批列表页
	 *
	 * @param has      流程节点
	 * @param position 节点位置
	 */
	public void goProceedUserList(TemplateBean.WorkflowBean.StagesBean has, int position) {
		if (null == has) {
			return;
		}
		boolean currentStep = false;
		// A stage counts as current when its state is 1 or its id equals currentStage; this needs
		// bean to be loaded.
		if (1 == has.state || bean.currentStage == has.id) {//是否当前节点
			currentStep = true;
		}
		startActivityForResult(new Intent(this, FormUserListActivity.class).putExtra("proceed", has)
				.putExtra("isCurrentStep", currentStep).putExtra("template", bean).putExtra("pos", position)
				.addFlags(10), FLAG_FROM_MSG);
	}

	/**
	 * 处理下一审批人
	 */
	private void handleNextState(String data, int operateCode) {
		// If the check does not ask for a next approver, or the next stage has no assignees, the
		// action executes right away. Otherwise the picker page gets the candidates, the bean and
		// the code, and its OK result only reloads the details.
		if (!isSetNextState(data)) {
			operateCase(operateCode);
		} else {
			List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> list = getNextStateUsers();
			if (StringUtil.isListEmpty(list)) {
				operateCase(operateCode);
			} else {
				startActivityForResult(new Intent(this, FormNextStateUserSelectActivity.class)
						.putExtra("nextUsers", (Serializable) list)
						.putExtra("bean", bean)
						.putExtra("operateCode", operateCode), REQUEST_CODE_NEXTSTATE);
			}
		}
	}

	/**
	 * next state request
	 */
	static class NextStateBean implements Serializable {
		/**
		 * Item of the check response; only type is read, by isSetNextState.
		 */
		public int type;
		public String text;
	}

	/**
	 * Only the first entry of the returned list is read, and type 1 means a next approver must be
	 * chosen. Empty data or an empty list means no.
	 */
	private boolean isSetNextState(String data) {
		if (TextUtils.isEmpty(data)) {
			return false;//不需要指定下一审批人
		}
		List<NextStateBean> list = FastJsonUtils.parseJsonToEntityList(data, NextStateBean.class);
		if (StringUtil.isListEmpty(list)) {
			return false;
		}
		// This local variable shadows the case field bean.
		NextStateBean bean = list.get(0);
		if (1 == bean.type) {
			return true;
		}
		return false;
	}

	/**
	 * 获取当前节点位置
	 */
	public int getCurrentStateIndex() {
		// Returns -1 when stages are missing or when no stage id matches currentStage.
		if (null == bean || null == bean.workflow || StringUtil.isListEmpty(bean.workflow.stages)) {
			return -1;
		}
		List<TemplateBean.WorkflowBean.StagesBean> stages = bean.workflow.stages;
		int index = -1;
		for (int i = 0; i < stages.size(); i++) {
			if (stages.get(i).id == bean.currentStage) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 获取下一审批节点人
	 */
	public List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> getNextStateUsers() {
		int id = getCurrentStateIndex();
		if (null == bean || null == bean.workflow || StringUtil.isListEmpty(bean.workflow.stages)) {
			return null;
		}
		List<TemplateBean.WorkflowBean.StagesBean> stages = bean.workflow.stages;
		// Example: current index 1 gives stage 2, and a not-found -1 gives stage 0.
		id = id + 1;//当前节点的下一节点
		TemplateBean.WorkflowBean.StagesBean stage = stages.get(id);
		List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> newList = new ArrayList<>();
		if (null != stage) {//获取到需要设置的审批人
			return stage.assignees;
		}
		return null;
	}
}
