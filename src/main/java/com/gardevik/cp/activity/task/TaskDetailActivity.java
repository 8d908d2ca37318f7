/*
 * Shows one task's details in two tabs (basic info and process) and lets the user run the task's
 * workflow actions from a button bar with an opinion field. Intent extras fill shared static task
 * fields. onResume restores those fields and the shared static views, and onDestroy clears the
 * views this page still owns. A button click goes through controlAction, which may pick a child
 * action or open a chooser, then through handlerPearentAction, which submits at once, asks for
 * confirmation first, or opens member selection for a transfer. controlTask serializes the request
 * and sends it through TaskService, and the callback posts to mHandler, which closes the page on
 * success; the More button instead hands the actions to TaskOperationActivity, whose result
 * returns in onActivityResult.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.adapter.FragmentViewPagerAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.TaskAction;
import com.gardevik.cp.bean.TaskActionBean;
import com.gardevik.cp.bean.TaskActionRequest;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务详情
 */
public class TaskDetailActivity extends XieZhuBaseActivity implements View.OnClickListener {
    /**
     * 传递的任务ID
     */
    public static String taskId;
    /**
     * 传递的专业ID
     */
    public static String workspaceId;
    /**
     * 当前步骤ID
     */
    public static String mCurrentStepId;
    /**
     * Set to true by setTitleTxt for status 4 or 32, and then passed on to proceedFrag.
     */
    public boolean isEnd = false;
    /**
     * 当前阶段的ID
     */
    public static String mCurrentPhaseId;
    /**
     * Process users picked in proceedFrag. It is refreshed from getSelectProceedUsers before the
     * More screen or a transfer opens, and convertExistUser reads it.
     */
    private List<TaskInfoUserDetailBean> allUserList = new ArrayList<>();

    /**
     * 输入建议的EditText
     */
    private EditText etNitoce;
    private TabLayout tablayout;
    private ViewPager viewPager;
    private FragmentManager fragmentManager;
    private String[] titles;
    /**
     * 任务标题
     */
    private String titleTxt;
    /**
     * Read from the intent extra, and 0 when the extra is absent; setTitleTxt turns it into the
     * title label.
     */
    private int taskStatus;
    private LinearLayout layoutAction;
    public static boolean isAddUser;
    /**
     * true 添加文件     false不添加文件
     */
    public static boolean isAddAttach;
    /**
     * 是否为消息中打开的任务
     */
    public static boolean isMsgTask;

    public static boolean isDelTask;
    /**
     * 标题字数上限
     */
    public static final int WORD_LENGTH = 100;
    /**
     * 意见字数上限
     */
    public static final int WORD_LENGTH_OPTION = 200;
    /**
     * These static view references are shared by every open detail page. onResume points them back
     * at this page's views, and onDestroy clears only those still pointing here.
     */
    public static TextView tvWordLength, tvWordLengthOption;
    public static EditText etTitle;
    private TextView tvActionFiest, tvActionSecond, tvActionMore, tvTitle;
    public static TextView tvDesSure;
    public static TextView tvDesCancel;
    /**
     * Top-level actions from the last setActions call. The first two back the buttons, and the
     * whole list goes to TaskOperationActivity.
     */
    public List<TaskActionBean> mTaskActions = new ArrayList<>();
    private TaskService mTaskService;
    private FragmentViewPagerAdapter adapter;
    /**
     * action is the one being run now. transferTask reads it again after member selection returns,
     * so it must still hold the transfer action at that point.
     */
    private TaskActionBean action, actionFirst, actionSecond;
    /**
     * Confirmation dialog; ActionOnClickListener dismisses it through this field.
     */
    private Dialog commonDialog;
    /**
     * 执行操作需要提交的类
     */
    private TaskActionRequest actionBean = new TaskActionRequest();
    /**
     * 执行操作提交上去的json
     */
    private TaskAction taskAction = new TaskAction();
    /**
     * Tab order is index 0 for basic info and index 1 for process, matching titles.
     */
    public List<Fragment> fragmentList = new ArrayList<>();
    public static LinearLayout layoutDesSure;
    public TaskBasicInfoFragment basicInfoFrag;
    public TaskProceedFragment proceedFrag;
    /**
     * onActivityResult tells these two request codes apart; any other code goes to the fragments.
     */
    private static final int REQUEST_CODE_ACTION = 10;
    private static final int REQUEST_CODE_TRANSFER = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 自定义标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Content is set only after the custom-title feature is requested, because Android
        // requires window features before content.
        setContentView(R.layout.activity_task_detail);
        getIntentData();
        setTitle(this);
        initView();
        initFragment();
        // setTitle must run first so that tvTitle exists, and initFragment must run first so that
        // a finished or terminated status reaches proceedFrag.
        setTitleTxt(taskStatus);
        if (mTaskService == null) {
            // The service is created once per page and is used only when an action is submitted.
            mTaskService = new TaskService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到本页时恢复本页的任务参数和共享控件（另一个详情页会改写它们，并在关闭时清空）
        String shownTaskId = taskId;
        getIntentData();
        etTitle = (EditText) findViewById(R.id.et_title);
        tvWordLength = (TextView) findViewById(R.id.tv_length);
        tvWordLengthOption = (TextView) findViewById(R.id.tv_option_length);
        layoutDesSure = (LinearLayout) findViewById(R.id.layout_sure);
        tvDesSure = (TextView) findViewById(R.id.taskinfo_ok);
        tvDesCancel = (TextView) findViewById(R.id.taskinfo_cancel);
        // Example: page A shows task t1 and opens page B for t2, so the static taskId becomes t2.
        // Back on A, shownTaskId is t2 and getIntentData sets t1, so the ids differ and A reloads.
        // Right after onCreate the ids match, so nothing reloads.
        if (!TextUtils.equals(shownTaskId, taskId) && basicInfoFrag != null && basicInfoFrag.getView() != null) {
            // 重新加载本任务基本信息，以恢复 mCurrentStepId / mCurrentPhaseId
            basicInfoFrag.initTaskInfos(taskId);
        }
    }


    /**
     * 获取传入的 taskId workspaceId taskStatus isMsgTask
     */
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        taskId = intent.getStringExtra("taskId");
        workspaceId = intent.getStringExtra("workspaceId");
        // A missing or empty workspaceId falls back to the global one from Constants.
        if (TextUtils.isEmpty(workspaceId)) {
            workspaceId = Constants.getWorkspaceId();
        }
        // taskStatus defaults to 0, which setTitleTxt shows as an empty title.
        taskStatus = intent.getIntExtra("taskStatus", 0);
        isMsgTask = intent.getBooleanExtra("isMsgTask", false);
    }

    /**
     * 设置任务标题
     *
     * @param taskStatus
     */
    public void setTitleTxt(int taskStatus) {
        // Codes outside the listed cases hit default and leave titleTxt unchanged, so the previous
        // label stays, or none on the first call.
        switch (taskStatus) {
            case 0:
                titleTxt = "";
                break;
            case 1:
                titleTxt = "未发布";
                break;
            case 2:
                titleTxt = "进行中";
                break;
            case 4:
                titleTxt = "已完成";
                isEnd = true;
                if (proceedFrag != null)
                    proceedFrag.setIsEnd(isEnd);
                break;
            case 8:
                titleTxt = "已归档";
                break;
            case 16:
                titleTxt = "已延期";
                break;
            case 32:
                isEnd = true;
                if (proceedFrag != null)
                    proceedFrag.setIsEnd(isEnd);
                titleTxt = "已终止";
                break;
            default:
                break;
        }
        tvTitle.setText(titleTxt);
    }

    /**
     * 设置标题栏
     *
     * @param context
     */
    public void setTitle(final Activity context) {
        // The maps describe the left back button, which is routed to onClick and finishes the
        // page, and the centre title, which stays empty until setTitleTxt fills it.
        Map<String, Object> layoutIdMap = new HashMap<String, Object>();
        layoutIdMap.put("layoutId", R.layout.common_titlebar);
        layoutIdMap.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewMapList = new ArrayList<Map<String, Object>>();
        Map<String, Object> backMap = new HashMap<String, Object>();
        backMap.put("view_id", R.id.common_titlebarleft_btn);
        backMap.put("view_text", getString(R.string.app_title_lefttxt2));
        backMap.put("view_bg", R.color.transparent);
        backMap.put("view_listener", this);
        viewMapList.add(backMap);
        // 标题名
        Map<String, Object> titleMap = new HashMap<String, Object>();
        titleMap.put("view_id", R.id.common_titlebarcenter_txtv);
        titleMap.put("view_text", "");
        viewMapList.add(titleMap);
        TitleUtil.getTitleUtil().setTitle(context, layoutIdMap, viewMapList, true);
        // Looked up after TitleUtil.setTitle runs; setTitleTxt writes through this reference.
        tvTitle = (TextView) findViewById(R.id.common_titlebarcenter_txtv);
    }

    private void initView() {
        tablayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        etTitle = (EditText) findViewById(R.id.et_title);
        layoutAction = (LinearLayout) findViewById(R.id.layout_action);
        etNitoce = (EditText) findViewById(R.id.et_notice);
        tvWordLengthOption = (TextView) findViewById(R.id.tv_option_length);
        tvActionFiest = (TextView) findViewById(R.id.tv_first);
        tvActionSecond = (TextView) findViewById(R.id.tv_second);
        tvActionMore = (TextView) findViewById(R.id.tv_more);
        // The opinion counter starts full because the field starts empty; the title counter gets
        // no starting text here.
        tvWordLengthOption.setText("200/200");
        // When a task name is passed in, the title field no longer takes focus on touch; without a
        // name the field stays editable.
        String title = getIntent().getStringExtra("taskName");
        if (!TextUtils.isEmpty(title)) {
            etTitle.setText(title);
            //不能编辑该名称
            etTitle.setFocusableInTouchMode(false);
        }
        // Both watchers keep their counters in step with each edit.
        etTitle.addTextChangedListener(textWatchListener);
        etNitoce.addTextChangedListener(optionTextWatchListener);
        tvWordLength = (TextView) findViewById(R.id.tv_length);
        layoutDesSure = (LinearLayout) findViewById(R.id.layout_sure);
        tvDesSure = (TextView) findViewById(R.id.taskinfo_ok);
        tvDesCancel = (TextView) findViewById(R.id.taskinfo_cancel);
        tvDesSure.setOnClickListener(this);
        tvDesCancel.setOnClickListener(this);
        tvActionFiest.setOnClickListener(this);
        tvActionSecond.setOnClickListener(this);
        tvActionMore.setOnClickListener(this);
    }

    TextWatcher textWatchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This counts trimmed length and shows the characters left. For example, 30 characters
            // shows "70/100". An empty field leaves the counter unchanged. Over 100 shows "0/100"
            // and cuts the text back to 100 characters.
            int length = etTitle.getText().toString().trim().length();
            if (length > 0 && length <= WORD_LENGTH) {
                tvWordLength.setText(WORD_LENGTH - length + "/100");
            }
            // s.delete fires this watcher again, and that pass finds the trimmed length back
            // within 100.
            if (length > WORD_LENGTH) {
                tvWordLength.setText("0/100");
                //超出字数，不让输入！！
                s.delete(WORD_LENGTH, s.length());
            }
        }
    };
    TextWatcher optionTextWatchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Unlike the title counter, an empty field shows 200/200 and text over the limit is
            // not cut. For example, 50 characters show 150/200 and 230 show 0/200, and
            // handlerPearentAction then refuses to submit.
            int length = etNitoce.getText().toString().trim().length();
            if (length <= WORD_LENGTH_OPTION) {
                tvWordLengthOption.setText(WORD_LENGTH_OPTION - length + "/" + WORD_LENGTH_OPTION);
            }
            if (length > WORD_LENGTH_OPTION) {
                tvWordLengthOption.setText("0/" + WORD_LENGTH_OPTION);
            }
        }
    };

    private void initFragment() {
        // Titles and fragments must stay in the same order, because the adapter pairs them by
        // index.
        titles = new String[]{getResources().getString(R.string.task_detail_basic), getResources().getString(R.string.task_detail_proceed)};
        fragmentManager = getSupportFragmentManager();
        //基本信息
        basicInfoFrag = new TaskBasicInfoFragment();
        //流程
        proceedFrag = new TaskProceedFragment();

        fragmentList.add(basicInfoFrag);
        fragmentList.add(proceedFrag);
        adapter = new FragmentViewPagerAdapter(fragmentManager, fragmentList, titles);
        viewPager.setAdapter(adapter);
        // setupWithViewPager builds one tab per adapter page, using the page titles.
        tablayout.setupWithViewPager(viewPager);
    }

    /**
     * 刷新流程
     */
    public void refreshProceed() {
        // Both refreshes read the static taskId, so they load whichever task getIntentData set
        // last.
        if (proceedFrag != null) {
            proceedFrag.initTaskInfoProceed(taskId);
        }
    }

    /**
     * 刷新基本信息
     */
    public void refreshTaskInfo() {
        if (basicInfoFrag != null) {
            basicInfoFrag.initTaskInfos(taskId);
        }
    }

    public void refreshTaskInfoAndProceed() {
        // Shows the wait dialog and then starts both reloads; this method itself never dismisses
        // the dialog.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        refreshTaskInfo();
        refreshProceed();
    }

    /**
     * 设置可执行的操作
     *
     * @param list
     */
    public void setActions(List<TaskActionBean> list) {
        // The list is stored even when null or empty, and the More button sends that value on.
        // Example: with three actions, the first two go on the buttons and the third is reached
        // only through tv_more.
        mTaskActions = list;
        if (list == null || list.size() <= 0) {
            layoutAction.setVisibility(View.GONE);
        } else {
            layoutAction.setVisibility(View.VISIBLE);
            // The opinion field is cleared whenever a non-empty action list arrives.
            etNitoce.setText("");
            if (1 == list.size()) {
                tvActionSecond.setVisibility(View.GONE);
                actionFirst = list.get(0);
                tvActionFiest.setText(actionFirst.getTitle());
                // Only the actPass code gets the blue style; any other code is drawn gray.
                if ("actPass".equals(actionFirst.getCode())) {
                    tvActionFiest.setBackgroundResource(R.drawable.bg_btn_blue);
                    tvActionFiest.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tvActionFiest.setBackgroundResource(R.drawable.bg_btn_gray);
                    tvActionFiest.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
                }
            }
            //大于1 包括数量大于2的在内
            if (1 < list.size()) {
                actionFirst = list.get(0);
                actionSecond = list.get(1);
                tvActionFiest.setText(actionFirst.getTitle());
                tvActionSecond.setText(actionSecond.getTitle());
                if ("actPass".equals(actionFirst.getCode())) {
                    tvActionFiest.setBackgroundResource(R.drawable.bg_btn_blue);
                    tvActionFiest.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tvActionFiest.setBackgroundResource(R.drawable.bg_btn_gray);
                    tvActionFiest.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
                }
                if ("actPass".equals(actionSecond.getCode())) {
                    tvActionSecond.setBackgroundResource(R.drawable.bg_btn_blue);
                    tvActionSecond.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tvActionSecond.setBackgroundResource(R.drawable.bg_btn_gray);
                    tvActionSecond.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
                }
            }
        }
    }


    /**
     * 把父子类的actionList放在一起
     *
     * @return
     */
    private List<TaskActionBean> setActionList() {
        // Flattens one level: a parent with children is replaced by those children, and a parent
        // without children is kept. Example: [A with a1, a2; B] gives [a1, a2, B]. Null or empty
        // input returns null and leaves layoutAction as it is.
        if (mTaskActions == null || mTaskActions.size() <= 0) {
            return null;
        }
        List<TaskActionBean> allActionList = new ArrayList<>();
        for (TaskActionBean bean : mTaskActions) {
            List<TaskActionBean> childActionList = bean.getSubActionList();
            if ((childActionList != null) && (childActionList.size() > 0)) {
                allActionList.addAll(childActionList);
            } else {
                allActionList.add(bean);
            }
        }
        if (allActionList.size() <= 0) {
            layoutAction.setVisibility(View.GONE);
        } else {
            layoutAction.setVisibility(View.VISIBLE);
        }
        return allActionList;
    }

    @Override
    protected void onDestroy() {
        // Each static view is cleared only if it still points at this page's view. Example: page A
        // opens page B, so the statics hold B's views. If A is destroyed first, B keeps them, and
        // B's own destruction clears them.
        if (tvWordLength == findViewById(R.id.tv_length)) tvWordLength = null;
        if (tvWordLengthOption == findViewById(R.id.tv_option_length)) tvWordLengthOption = null;
        if (etTitle == findViewById(R.id.et_title)) etTitle = null;
        if (tvDesSure == findViewById(R.id.taskinfo_ok)) tvDesSure = null;
        if (tvDesCancel == findViewById(R.id.taskinfo_cancel)) tvDesCancel = null;
        if (layoutDesSure == findViewById(R.id.layout_sure)) layoutDesSure = null;
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        Intent execute;
        switch (v.getId()) {
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_layout:
                // The three title-bar ids all belong to the back control, and any of them closes
                // the page.
                finish();
                break;
            case R.id.tv_first:
                // Each button stores its action in the action field first, because controlAction
                // reads that field instead of taking an argument.
                action = actionFirst;
                controlAction();
                break;
            case R.id.tv_second:
                action = actionSecond;
                controlAction();
                break;
            case R.id.tv_more:
                //跳转新的activity来进行操作
                execute = new Intent(TaskDetailActivity.this, TaskOperationActivity.class).putExtra("taskId", taskId).putExtra("mTaskActions", (Serializable) mTaskActions).putExtra("mCurrentStepId", mCurrentStepId).putExtra("isAddAttach", isAddAttach);
                if (proceedFrag != null) {
                    allUserList = proceedFrag.getSelectProceedUsers();
                    // An empty user list or a blank opinion is left out of the intent rather than
                    // sent empty.
                    if (allUserList != null && allUserList.size() > 0) {
                        execute.putExtra("allUserList", (Serializable) allUserList);
                    }
                }
                String msg = etNitoce.getText().toString().trim();
                if (!TextUtils.isEmpty(msg)) {
                    execute.putExtra("option", msg);
                }
                execute.putExtra("workspaceId", workspaceId);
                startActivityForResult(execute, REQUEST_CODE_ACTION);
                break;
            default:
                break;
        }
    }

    /**
     * 直接操作或者弹出dialog进行操作
     */
    private void controlAction() {
        // A null action or empty code does nothing. With no children the action runs itself, with
        // exactly one child that child replaces it, and with two or more children a chooser opens.
        if (action == null || TextUtils.isEmpty(action.getCode())) {
            return;
        }
        //查看是否有子action的集合
        List<TaskActionBean> childActions = action.getSubActionList();
        if (StringUtil.isListEmpty(childActions)) {
            handlerPearentAction();
        } else if (1 == childActions.size()) {
            action = childActions.get(0);
            handlerPearentAction();
        } else {
            //父action的子action数量大于1
            showBottomDialog(childActions);
        }

    }

    /**
     * 弹出子action选择的dialog
     *
     * @param childActions
     */
    private void showBottomDialog(List<TaskActionBean> childActions) {
        // Reached only when there are at least two children, so get(1) is in range; only the first
        // two child titles go into the dialog. initImgDialog and mBottomDialog come from the base
        // activity.
        initImgDialog(new ChildOnClickListener(childActions), null, null, childActions.get(0).getTitle(), childActions.get(1).getTitle(), null);
        mBottomDialog.show();
    }

    /**
     * 父action直接操作
     */
    private void handlerPearentAction() {
        if (action == null || TextUtils.isEmpty(action.getCode())) {
            return;
        }
        String msg = etNitoce.getText().toString().trim();
        // An over-long opinion stops here with a toast, before taskAction is touched.
        if (msg.length() > WORD_LENGTH_OPTION) {
            ToastUtils.show(this, getResources().getString(R.string.task_tip_option));
            return;
        }
        String actionCode = action.getCode();
        if (!TextUtils.isEmpty(msg)) {
            // taskAction and actionBean are single fields reused by every submission. option and
            // taskId are overwritten each time, while other fields keep their last value.
            taskAction.option = msg;
        } else {
            taskAction.option = "";
        }
        taskAction.taskId = taskId;
        // A direct-submit action is sent now. A confirmation dialog comes first only when the
        // action needs one and has text for it; the left button only dismisses, and the right one
        // submits.
        if (action.isDirectSubmit()) {
            actionBean.map = taskAction;
            if (action.isNeedConfirm() && !TextUtils.isEmpty(action.getConfirmText())) {
                commonDialog = DialogUtil.showCommonDialog(this, getString(R.string.reminder), action.getConfirmText(), null, getString(R.string.cancel), getString(R.string.ok), new ActionOnClickListener(null, null), new ActionOnClickListener(actionCode, actionBean));
            } else {
                controlTask(actionCode, actionBean);
            }

        } else if ("actTransfer".equals(actionCode)) {
            //跳转选择人员实现转办
            Intent intent = new Intent(TaskDetailActivity.this, MemberSelectActivity.class).setFlags(MemberSelectActivity.FLAG_SIGLE_SELECT).putExtra("taskId", taskId);
            // proceedFrag is set in initFragment during onCreate and never cleared afterwards.
            allUserList = proceedFrag.getSelectProceedUsers();
            if (allUserList != null && allUserList.size() > 0) {
                //已有的流程人员作为已选择的用户传过去
                List<User> userList = convertExistUser();
                intent.putExtra("existList", (Serializable) userList);
            }
            // The picked user comes back in onActivityResult under REQUEST_CODE_TRANSFER and goes
            // to transferTask, which still reads the action field set here.
            startActivityForResult(intent, REQUEST_CODE_TRANSFER);
        } else if ("actDeleteTask".equals(actionCode)) {
            //删除任务
            String userId = "";
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            taskAction.targetId = userId;
        }
    }

    /**
     * 把用户集合转换成可以当成已经被选择的用户集合
     *
     * @return
     */
    private List<User> convertExistUser() {
        // Returns an empty list, never null. Each process user becomes a User that carries only an
        // id and a name.
        List<User> userList = new ArrayList<>();
        if (StringUtil.isListEmpty(allUserList)) {
            return userList;
        }
        for (TaskInfoUserDetailBean bean : allUserList) {
            User user = new User();
            user.setUserId(bean.getUserId());
            user.setName(bean.getUserName());
            userList.add(user);
        }
        return userList;
    }


    /**
     * 操作流程任务
     *
     * @param actionCode
     * @param actionBean
     */
    private void controlTask(final String actionCode, TaskActionRequest actionBean) {
        // Returns without a word when taskId, the code or the request is missing, or when
        // serialization yields nothing; no progress dialog appears in those cases.
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(actionCode) || actionBean == null) {
            return;
        }
        String jsonString = FastJsonUtils.toJson(actionBean);
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.taskdetails_text15));
        // The service call takes a list holding one map, whose "json" key holds the serialized
        // request.
        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
        Map<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put("json", jsonString);
        listMap.add(jsonMap);
        // mHandler treats a success reported under Constants.EXCUTETASKINFOACTION as this action's
        // result. Tracking is recorded right after the call is made, whatever the outcome.
        mTaskService.excuteTaskinfoAction(workspaceId, taskId, actionCode, listMap, callback);
        setTrackCollect(actionCode);
    }

    /**
     * 各个接口点击量统计
     *
     * @param actionCode
     */
    private void setTrackCollect(String actionCode) {
        // Each recognised action code sends one fixed pair of strings to TrackingUtil, and other
        // codes send nothing. Since the codes all differ, at most one branch matches.
        if (TextUtils.isEmpty(actionCode)) {
            return;
        }
        if ("actPass".equals(actionCode)) {
            TrackingUtil.setTrackCollect("14", "1400401");
        }
        if ("actRejectPrestep".equals(actionCode)) {
            TrackingUtil.setTrackCollect("14", "1400402");
        }
        if ("actRejectFirst".equals(actionCode)) {
            TrackingUtil.setTrackCollect("14", "1400403");
        }
        if ("actTransfer".equals(actionCode)) {
            TrackingUtil.setTrackCollect("14", "1400405");
        }
        if ("actDeleteTask".equals(actionCode)) {
            TrackingUtil.setTrackCollect("14", "1400404");
        }
        if ("actTermination".equals(actionCode)) {
            TrackingUtil.setTrackCollect("14", "1400407");
        }
    }

    /**
     * requestCode names which request finished. Results are passed to mHandler, which was built
     * with no Looper argument on the activity's thread, so all UI work happens on that thread.
     */
    ThreadCallback callback = new ThreadCallback() {
        @Override
        public void onCallback(Object object, boolean isSuccess, int requestCode) {
            if (mHandler != null) {
                Message message = new Message();
                // Each success keeps its request code as what and its payload as obj. Every
                // failure becomes what = -1 with no obj, whatever the request code.
                if (isSuccess) {
                    switch (requestCode) {
                        case Constants.ADDTASKINFOATTACHMENT:
                            message.what = Constants.ADDTASKINFOATTACHMENT;
                            message.obj = object;
                            mHandler.sendMessage(message);
                            break;
                        case Constants.EXCUTETASKINFOACTION:
                            message.what = Constants.EXCUTETASKINFOACTION;
                            message.obj = object;
                            mHandler.sendMessage(message);
                            break;
                        case Constants.UPLOADTASKFILE:
                            message.what = Constants.UPLOADTASKFILE;
                            message.obj = object;
                            mHandler.sendMessage(message);
                            break;
                        default:
                            break;
                    }
                } else {
                    message.what = -1;
                    mHandler.sendMessage(message);
                }
            }
        }

    };
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.EXCUTETASKINFOACTION:
                    ProgressUtil.dismissProgressDialog();
                    // Success needs a String payload. Any other payload, null included, is
                    // reported as a failure and the page stays open.
                    if (msg.obj != null && msg.obj instanceof String) {
                        //流程任务提交成功，关闭详情页
                        Toast.makeText(TaskDetailActivity.this, getString(R.string.taskdetails_text17), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(TaskDetailActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case -1:
                    if (msg.obj != null) {
                        DialogUtil.showDialog(TaskDetailActivity.this, 0, getString(R.string.request_error), 0, null);
                    }
                    // Dismisses the progress dialog that controlTask showed, as the success branch
                    // also does.
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(TaskDetailActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before anything else, including super.onActivityResult.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // For REQUEST_CODE_ACTION, RESULT_OK, RESULT_CODE_DELETE and RESULT_CODE_REJECT_FIRST close
        // the page. RESULT_HAVE_OPTION brings back the opinion edited in TaskOperationActivity, and
        // data must then be non-null.
        if (REQUEST_CODE_ACTION == requestCode) {
            if (RESULT_OK == resultCode) {
                finish();
            }
            if (TaskOperationActivity.RESULT_CODE_DELETE == resultCode) {
                finish();
            }
            if (TaskOperationActivity.RESULT_CODE_REJECT_FIRST == resultCode) {
                finish();
            }
            if (TaskOperationActivity.RESULT_HAVE_OPTION == resultCode) {
                String msg = data.getStringExtra("option");
                etNitoce.setText(msg);
                // Uses the same counter rule as optionTextWatchListener: 200 minus the trimmed
                // length, shown as 0/200 once over the limit.
                int length = etNitoce.getText().toString().trim().length();
                if (length <= WORD_LENGTH_OPTION) {
                    tvWordLengthOption.setText(WORD_LENGTH_OPTION - length + "/" + WORD_LENGTH_OPTION);
                }
                if (length > WORD_LENGTH_OPTION) {
                    tvWordLengthOption.setText("0/" + WORD_LENGTH_OPTION);
                }
            }
        } else if (REQUEST_CODE_TRANSFER == requestCode) {
            if (RESULT_OK == resultCode) {
                // On RESULT_OK the picked member is read from the "user" extra, so data must be
                // non-null here.
                User user = (User) data.getSerializableExtra("user");
                transferTask(user);
            }
        } else {
            // Any other request code goes to both fragments so that each can handle its own codes.
            if (basicInfoFrag != null) {
                basicInfoFrag.onActivityResult(requestCode, resultCode, data);

            }
            if (proceedFrag != null) {
                proceedFrag.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 转办任务
     *
     * @param user
     */
    private void transferTask(User user) {
        // A missing user or empty user id aborts. Otherwise the id joins the option and taskId
        // that handlerPearentAction already set on the shared taskAction. It then follows the same
        // confirm-or-submit path as direct actions, using the action field kept since the transfer
        // started.
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            return;
        }
        taskAction.assigneeId = user.getUserId();
        actionBean.map = taskAction;
        if (action.isNeedConfirm() && !TextUtils.isEmpty(action.getConfirmText())) {
            commonDialog = DialogUtil.showCommonDialog(this, getString(R.string.reminder), action.getConfirmText(), null, getString(R.string.cancel), getString(R.string.ok), new ActionOnClickListener(null, null), new ActionOnClickListener(action.getCode(), actionBean));
        } else {
            controlTask(action.getCode(), actionBean);
        }
    }

    /**
     * 编辑任务
     */
    public void startCreateTaskActivity() {
        // Opens the editor for the current static taskId and closes this page.
        Intent intentEdit = new Intent(TaskDetailActivity.this, TaskCreateActivity.class).setFlags(TaskCreateActivity.FLAG_EDIT_TASK).putExtra("taskId", taskId);
        startActivity(intentEdit);
        finish();
    }

    /**
     * 弹出父action 的dialog的具体操作的监听事件
     */
    class ChildOnClickListener implements View.OnClickListener {
        private List<TaskActionBean> childActions;

        public ChildOnClickListener(List<TaskActionBean> actions) {
            this.childActions = actions;
        }

        @Override
        public void onClick(View v) {
            // The dialog's buttons reuse the tv_first and tv_second ids and pick child 0 or child
            // 1 here. The dialog is dismissed before acting. The chosen child goes straight to
            // handlerPearentAction, so its own children are not expanded.
            switch (v.getId()) {
                case R.id.dialog_bottom_list_cancel:
                    if (mBottomDialog != null) mBottomDialog.dismiss();
                    break;
                case R.id.tv_first:
                    if (mBottomDialog != null) mBottomDialog.dismiss();
                    TaskActionBean childActionFirst = childActions.get(0);
                    if (childActionFirst != null) {
                        action = childActionFirst;
                        handlerPearentAction();
                    }
                    break;
                case R.id.tv_second:
                    if (mBottomDialog != null) mBottomDialog.dismiss();
                    TaskActionBean childActionSecond = childActions.get(1);
                    if (childActionSecond != null) {
                        action = childActionSecond;
                        handlerPearentAction();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 确认dialog按钮的监听事件
     */
    class ActionOnClickListener implements View.OnClickListener {
        private String actionCode;

        /**
         * One instance exists per dialog button. The cancel instance carries a null code and
         * request and only dismisses. The confirm instance dismisses and then calls controlTask
         * with its stored code and request.
         */
        private ActionOnClickListener(String actionCode, TaskActionRequest request) {
            this.actionCode = actionCode;
            this.request = request;
        }

        TaskActionRequest request;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.commondialog_left_btn:
                    if (commonDialog != null) commonDialog.dismiss();
                    break;
                case R.id.commondialog_right_btn:
                    if (commonDialog != null) commonDialog.dismiss();
                    controlTask(actionCode, request);
                    break;
                default:
                    break;
            }
        }
    }
}
