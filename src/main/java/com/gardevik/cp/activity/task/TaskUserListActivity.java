/*
 * Shows the people on one stage of a task in two tabs, executors and copy recipients, and lets the
 * user switch stage, add people or push the task to its next stage. The launching intent supplies
 * the task id, the chosen stage index, the end flag and the stage list. The start stage is dropped
 * from that list, and the title bar, wheel labels and both fragments are then built from the
 * result. A click listener and a wheel listener share the stage index and user list with the
 * result handlers. Server replies reach the activity through onCallback and are handled on the
 * handler's thread.
 */
package com.gardevik.cp.activity.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.TaskAction;
import com.gardevik.cp.bean.TaskActionRequest;
import com.gardevik.cp.bean.TaskInfoProgressBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.wheelview.OnItemSelectedListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskUserListActivity extends XieZhuBaseActivity implements ThreadCallback
{
    /**
     * 任务执行人页
     */
    public static final int FLAG_EXEXUTE_STEP = 12;
    /**
     * 任务抄送人页
     */
    public static final int FLAG_COPYUSER_STEP = 11;
    /**
     * 跳转添加执行人请求码
     */
    public static final int REQUEST_CODE_ADD = 1;
    
    private TextView tvExecute;
    
    private TextView tvCopyUser;
    
    private ImageView ivExecute;
    
    private ImageView ivCopyUser;
    
    private TaskUserListFragment executeFrag;
    
    private TaskUserListFragment copyUserFrag;
    
    private FragmentManager fragmentManager;
    
    private FragmentTransaction fragmentTrans;
    
    private TextView tvTitle;
    
    private Button btnTitleRight;
    
    private ImageView ivTitleCenter;
    
    private String titleStr = "";
    
    private int flag;
    
    /**
     * Index of the chosen stage in proceedsList after the start stage has been removed; -1 until
     * the intent is read, which then defaults it to 0.
     */
    private int statePos = -1;
    /** 阶段滚轮中当前滚动到的位置，确认后才写入statePos */
    private int wheelPos = -1;
    /** 是否是当前步骤 */
    private boolean isCurrentStep;
    /** 当前展示的fragment，0:执行人,1：抄送人 */
    private int currentFragIndex = 0;
    
    private String taskId;
    
    private String mCurrentPhaseId;
    /** 是否需要更新上一个界面的数据 */
    public boolean isUpdate;
    
    /**
     * When true, the add-participant button stays hidden for every stage.
     */
    private boolean isEnd = false;
    
    /** 从上一个界面传递过来的所有的执行人，用于传递到选人页面 */
    private List<TaskInfoUserDetailBean> allUserList = new ArrayList<TaskInfoUserDetailBean>();
    
    /**
     * Stage list from the intent, minus the start stage; indices here, in proceedListStr and in
     * the wheel all line up.
     */
    private List<TaskInfoProgressBean> proceedsList = new ArrayList<TaskInfoProgressBean>();
    
    /**
     * Stage names in the same order as proceedsList, used as the wheel's labels.
     */
    private List<String> proceedListStr = new ArrayList<String>();
    
    /**
     * One map per title-bar view (id, text, background, listener), handed to TitleUtil together
     * with titleDatas.
     */
    private List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
    
    private Map<String, Object> titleDatas = new HashMap<String, Object>();
    
    /**
     * Created last in onCreate; only goNextStep uses it, so no earlier step may need it.
     */
    private TaskService mTaskService;
    
    /**
     * Holds the next-stage confirmation so either of its buttons can dismiss it.
     */
    private Dialog commonDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_task_user_list);
        // The steps run in a fixed order. setTitle must find the title views before getIntentData
        // calls setUserListByPos, which writes to them. The fragments are created after the intent
        // is read because they capture statePos, taskId and the stage list.
        initView();
        setTitle(this);
        getIntentData();
        initFragment();
        mTaskService = new TaskService(this);
    }
    
    private void initView()
    {
        tvExecute = (TextView)findViewById(R.id.tv_execute);
        tvCopyUser = (TextView)findViewById(R.id.tv_copyuser);
        ivExecute = (ImageView)findViewById(R.id.cursor_execute);
        ivCopyUser = (ImageView)findViewById(R.id.cursor_copyuser);
        tvExecute.setOnClickListener(onClickListener);
        tvCopyUser.setOnClickListener(onClickListener);
    }
    
    /**
     * After the activity is recreated, the fragment manager may still hold TaskUserListFragment
     * instances while executeFrag and copyUserFrag are null. Removing those first keeps
     * showFragment from stacking fresh copies on top of them.
     */
    private void initFragment()
    {
        fragmentManager = getSupportFragmentManager();
        List<Fragment> restored = fragmentManager.getFragments();
        if (restored != null && !restored.isEmpty())
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : restored)
            {
                if (fragment instanceof TaskUserListFragment)
                {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
        // Opens on the executor tab; fragmentChange is not called, so the tab highlight comes from
        // the layout's initial state.
        showFragment(0);
    }
    
    @SuppressWarnings("unchecked")
    private void getIntentData()
    {
        Intent intent = getIntent();
        if (null != intent)
        {
            // Reads the intent flags back as the page type; the same field is used by the member
            // picker, where 12 or 11 is set as flags.
            flag = intent.getFlags();
            statePos = intent.getIntExtra("clickPos", 0);
            taskId = intent.getStringExtra("taskId");
            mCurrentPhaseId = intent.getStringExtra("mCurrentPhaseId");
            isEnd = intent.getBooleanExtra("isEnd", false);
        }
        proceedsList = (List<TaskInfoProgressBean>)intent.getSerializableExtra("proceeds");
        // The start stage must be removed before the names are collected, or wheel positions would
        // be off by one against proceedsList.
        setWithoutStart();
        
        if (proceedsList != null && proceedsList.size() > 0)
        {
            for (TaskInfoProgressBean bean : proceedsList)
            {
                proceedListStr.add(bean.getPhaseName());
            }
        }
        // Sets the title, phase id, user list and button visibility for the stage passed in.
        setUserListByPos(statePos);
    }
    
    /**
     * Only titleStr, still empty here, is given to the centre text; the real stage name is written
     * later by setUserListByPos. Every title view routes clicks to onClickListener.
     */
    public void setTitle(Activity act)
    {
        titleDatas.put("layoutId", R.layout.common_titlebar);
        titleDatas.put("parent_id", R.id.common_titlebar_layout);
        
        Map<String, Object> mapLeft = new HashMap<String, Object>();
        mapLeft.put("view_id", R.id.common_titlebarleft_btn);
        mapLeft.put("view_text", getString(R.string.app_title_lefttxt2));
        mapLeft.put("view_bg", R.color.transparent);
        mapLeft.put("view_listener", onClickListener);
        viewDatas.add(mapLeft);
        
        Map<String, Object> mapCenter = new HashMap<String, Object>();
        mapCenter.put("view_id", R.id.common_titlebarcenter_txtv);
        mapCenter.put("view_text", titleStr);
        mapCenter.put("view_listener", onClickListener);
        viewDatas.add(mapCenter);
        
        Map<String, Object> mapCenterImg = new HashMap<String, Object>();
        mapCenterImg.put("view_id", R.id.common_titlebarcenterdrop_down);
        mapCenterImg.put("view_listener", onClickListener);
        viewDatas.add(mapCenterImg);
        
        Map<String, Object> mapRight = new HashMap<String, Object>();
        mapRight.put("view_id", R.id.common_titlebarright_btn);// 标题栏右侧按钮id
        mapRight.put("view_text", getString(R.string.task_new_create_joiner));
        mapRight.put("view_bg", R.color.transparent); // 透明色不显示背景
        mapRight.put("view_listener", onClickListener);
        viewDatas.add(mapRight);
        
        TitleUtil.getTitleUtil().setTitle(act, titleDatas, viewDatas, true);
        // These lookups work only after TitleUtil has inflated the custom title layout.
        tvTitle = (TextView)findViewById(R.id.common_titlebarcenter_txtv);
        btnTitleRight = (Button)findViewById(R.id.common_titlebarright_btn);
        ivTitleCenter = (ImageView)findViewById(R.id.common_titlebarcenterdrop_down);
    }
    
    private void setWithoutStart()
    {
        if (!StringUtil.isListEmpty(proceedsList))
        {
            for (TaskInfoProgressBean bean : proceedsList)
            {
                if ("start_id".equals(bean.getPhaseId()))
                {
                    // Removes only the first stage whose id is "start_id". The break is required:
                    // continuing a for-each after removing from the list would throw
                    // ConcurrentModificationException on the next step.
                    proceedsList.remove(bean);
                    break;
                }
            }
        }
    }
    
    /**
     * 下一步
     */
    private void goNextStep()
    {
        // An empty task id or empty JSON returns before the progress dialog is shown, so no dialog
        // is left open.
        if (TextUtils.isEmpty(taskId))
        {
            return;
        }
        TaskActionRequest nextReq = new TaskActionRequest();
        TaskAction nextAction = new TaskAction();
        nextAction.taskId = taskId;
        nextAction.option = "";
        nextReq.map = nextAction;
        
        String jsonStr = FastJsonUtils.toJson(nextReq);
        if (TextUtils.isEmpty(jsonStr))
        {
            return;
        }
        // The dialog stays up until mHandler receives the reply, on either success or failure.
        ProgressUtil.showProgressDialog(this,
            getResources().getString(R.string.taskdetails_text15));
        List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", jsonStr);
        paramsList.add(params);
        
        // Sends the request as one parameter map whose "json" entry holds the serialized
        // TaskActionRequest (task id, empty option). The reply comes back through onCallback with
        // this activity as the callback.
        mTaskService.excuteTaskinfoAction(taskId,
            "actToNextPhase",
            paramsList,
            this);
    }
    
    /**
     * Keeps only the id and name of each participant of the chosen stage, giving the member picker
     * the people already present. Returns an empty list when allUserList is null or empty.
     */
    private List<User> convertExistUser()
    {
        List<User> userList = new ArrayList<User>();
        if (!StringUtil.isListEmpty(allUserList))
        {
            for (TaskInfoUserDetailBean data : allUserList)
            {
                User user = new User();
                user.setUserId(data.getUserId());
                user.setName(data.getUserName());
                userList.add(user);
            }
        }
        return userList;
    }
    
    /**
     * Fragment切换
     * 
     * @param index 0:执行人页，1：抄送人页
     */
    private void fragmentChange(int index)
    {
        // Index 0 highlights the executor tab and its cursor; 1 does the same for copy recipients.
        // Any other value changes nothing.
        if (index == 0)
        {
            tvExecute.setTextColor(getResources().getColor(R.color.maintab_textcolor_pressed));
            tvCopyUser.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
            ivExecute.setVisibility(View.VISIBLE);
            ivCopyUser.setVisibility(View.INVISIBLE);
            showFragment(0);
        }
        
        if (1 == index)
        {
            tvExecute.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
            tvCopyUser.setTextColor(getResources().getColor(R.color.maintab_textcolor_pressed));
            ivExecute.setVisibility(View.INVISIBLE);
            ivCopyUser.setVisibility(View.VISIBLE);
            showFragment(1);
        }
    }
    
    /**
     * 显示fragment
     * 
     * @param index 0:执行人页，1：抄送人页
     */
    public void showFragment(int index)
    {
        // Fragment切换
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hiding both tabs first means only the one shown below is visible. Each fragment is
        // created on first display with the current statePos, taskId, phase id and stage list.
        // Later stage changes reach it only through refreshProceedUser.
        hideFragment(transaction);
        
        switch (index)
        {
        case 0:
            currentFragIndex = 0;
            if (executeFrag == null)
            {
                executeFrag = new TaskUserListFragment();
                executeFrag.setParame(FLAG_EXEXUTE_STEP,
                    statePos,
                    taskId,
                    mCurrentPhaseId,
                    proceedsList,
                    isEnd);
                transaction.add(R.id.fragment_content, executeFrag);
            }
            else
            {
                transaction.show(executeFrag);
            }
            break;
        case 1:
            currentFragIndex = 1;
            if (copyUserFrag == null)
            {
                copyUserFrag = new TaskUserListFragment();
                copyUserFrag.setParame(FLAG_COPYUSER_STEP,
                    statePos,
                    taskId,
                    mCurrentPhaseId,
                    proceedsList,
                    isEnd);
                transaction.add(R.id.fragment_content, copyUserFrag);
            }
            else
            {
                transaction.show(copyUserFrag);
            }
            break;
        default:
            break;
        }
        transaction.commit();
    }
    
    /**
     * hide all fragment 避免fragment之间重叠
     * 
     * @param fragmentTransaction
     */
    public void hideFragment(FragmentTransaction fragmentTransaction)
    {
        // A fragment not yet created is skipped; both stay attached and are only hidden.
        if (executeFrag != null)
        {
            fragmentTransaction.hide(executeFrag);
        }
        if (copyUserFrag != null)
        {
            fragmentTransaction.hide(copyUserFrag);
        }
    }
    
    /**
     * A single listener serves the tabs, the title bar, the stage wheel dialog and the next-stage
     * dialog, all told apart by view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.tv_execute:
                fragmentChange(0);
                break;
            case R.id.tv_copyuser:
                fragmentChange(1);
                break;
            // 选择阶段
            case R.id.common_titlebarcenter_txtv:
            case R.id.common_titlebarcenterdrop_down:
                // The wheel starts from the confirmed stage, so confirming without scrolling keeps
                // statePos, and cancelling leaves it untouched.
                wheelPos = statePos;
                initWheelView(onClickListener, listener, proceedListStr, statePos);
                mBottomDialog.show();
                break;
            case R.id.common_titlebarright_btn:
                // 添加参与者
                Intent intent = new Intent(TaskUserListActivity.this, MemberSelectActivity.class).putExtra("taskId",
                    taskId)
                    .putExtra("mCurrentPhaseId", mCurrentPhaseId)
                    .putExtra("isSelectDep", true);
                // The picker is told which list it fills through intent flags: 12 for executors,
                // 11 for copy recipients. The existing people are sent only when the list is
                // non-empty.
                if (currentFragIndex == 0)
                {
                    intent.setFlags(FLAG_EXEXUTE_STEP);
                }
                if (1 == currentFragIndex)
                {
                    intent.setFlags(FLAG_COPYUSER_STEP);
                }
                if (allUserList != null && allUserList.size() > 0)
                {
                    intent.putExtra("existList", (Serializable)convertExistUser());
                }
                startActivityForResult(intent, REQUEST_CODE_ADD);
                TrackingUtil.setTrackCollect("14", "1400110");
                break;
            // 左侧
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_layout:
            case R.id.common_titlebarleft_imgv:
                // RESULT_OK is set only after people were added or the stage moved, so the
                // previous screen reloads only then.
                if (isUpdate)
                {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            // 选择阶段确认
            case R.id.tv_select:
                if (mBottomDialog != null)
                {
                    mBottomDialog.dismiss();
                }
                
                // The wheel choice is committed only here. Fragments not created yet pick up the
                // new statePos when showFragment creates them. Those already created are refreshed
                // below.
                statePos = wheelPos;
                if (statePos >= 0)
                {
                    if (executeFrag != null)
                    {
                        executeFrag.refreshProceedUser(FLAG_EXEXUTE_STEP, statePos);
                    }
                    if (copyUserFrag != null)
                    {
                        copyUserFrag.refreshProceedUser(FLAG_COPYUSER_STEP, statePos);
                    }
                    
                    // Also swaps allUserList and mCurrentPhaseId, so the next add action targets
                    // the new stage.
                    setUserListByPos(statePos);
                }
                break;
            // 阶段取消
            case R.id.tv_cancle:
                if (mBottomDialog != null)
                {
                    mBottomDialog.dismiss();
                }
                break;
            case R.id.commondialog_right_btn:
                if (commonDialog != null)
                {
                    commonDialog.dismiss();
                }
                // The dialog is dismissed before the request starts, so only the progress dialog
                // remains visible.
                goNextStep();
                break;
            case R.id.commondialog_left_btn:
                if (commonDialog != null)
                {
                    commonDialog.dismiss();
                }
                break;
            default:
                break;
            }
        }
    };
    
    OnItemSelectedListener listener = new OnItemSelectedListener()
    {
        
        @Override
        public void onItemSelected(int position)
        {
            // The wheel position is kept aside and only becomes statePos when the user confirms.
            wheelPos = position;
        }
    };
    
    /**
     * Worked case: with stages [A, B] left after the start stage was removed, position 1 selects
     * B. It sets B's phase id and user list, and shows B's name in the title. A negative position
     * or an empty list changes nothing.
     */
    private void setUserListByPos(int position)
    {
        if (position < 0 || proceedsList == null || proceedsList.size() <= 0)
        {
            return;
        }
        
        TaskInfoProgressBean selectProceed = proceedsList.get(position);
        if (selectProceed == null)
        {
            return;
        }
        mCurrentPhaseId = selectProceed.getPhaseId();
        allUserList = selectProceed.getUserList();
        
        // 状态2：当前阶段
        if (2 == selectProceed.getState())
        {
            isCurrentStep = true;
        }
        else
        {
            isCurrentStep = false;
        }
        
        String phase = selectProceed.getPhaseName();
        tvTitle.setText(phase);
        // The button is shown first and hidden again below, so it ends up visible only for stages
        // open to additions.
        btnTitleRight.setVisibility(View.VISIBLE);
        
        // 状态4、开始阶段或任务已结束时不能添加参与者
        if (4 == selectProceed.getState()
            || "start_id".equals(selectProceed.getPhaseId()) || isEnd)
        {
            btnTitleRight.setVisibility(View.INVISIBLE);
        }
        
        if (proceedsList != null && proceedsList.size() > 0)
        {
            ivTitleCenter.setVisibility(View.VISIBLE);
        }
        else
        {
            ivTitleCenter.setVisibility(View.GONE);
        }
    }
    
    /**
     * The handler is created with the activity, so the UI work below runs on that thread whatever
     * thread onCallback is called on.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case -1:
                // onCallback's failure path leaves obj null, so from that path only the progress
                // dismissal and the failure toast run.
                if (msg.obj != null)
                {
                    DialogUtil.showDialog(TaskUserListActivity.this,
                        0,
                        getString(R.string.request_error),
                        0,
                        null);
                }
                ProgressUtil.dismissProgressDialog();
                Toast.makeText(TaskUserListActivity.this,
                    getString(R.string.taskdetails_text16),
                    Toast.LENGTH_SHORT).show();
                break;
            case Constants.EXCUTETASKINFOACTION:
                ProgressUtil.dismissProgressDialog();
                // Only a String reply counts as success. The stage list is put back into the
                // launching intent and returned with RESULT_OK before the screen closes. Any other
                // reply shows the failure toast and keeps the screen open.
                if (msg.obj != null && msg.obj instanceof String)
                {
                    isUpdate = true;
                    Toast.makeText(TaskUserListActivity.this,
                        getString(R.string.taskdetails_text17),
                        Toast.LENGTH_SHORT).show();
                    
                    Intent it = getIntent();
                    it.putExtra("proceeds", (Serializable)proceedsList);
                    setResult(RESULT_OK, it);
                    finish();
                }
                else
                {
                    Toast.makeText(TaskUserListActivity.this,
                        getString(R.string.taskdetails_text16),
                        Toast.LENGTH_SHORT).show();
                }
                
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * A success with an action other than EXCUTETASKINFOACTION sends no message at all, while any
     * failure sends -1 whatever the action was.
     */
    @Override
    public void onCallback(Object obj, boolean isSuccess, int action)
    {
        if (mHandler != null)
        {
            Message message = new Message();
            if (isSuccess)
            {
                if (action == Constants.EXCUTETASKINFOACTION)
                {
                    message.what = Constants.EXCUTETASKINFOACTION;
                    message.obj = obj;
                    mHandler.sendMessage(message);
                }
            }
            else
            {
                message.what = -1;
                mHandler.sendMessage(message);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers return before isUpdate is touched.
        if (resultCode == RESULT_CANCELED)
        {
            return;
        }
        if (requestCode == REQUEST_CODE_ADD && RESULT_OK == resultCode)
        {
            // isUpdate is set even when the picker returns no users.
            isUpdate = true;
            @SuppressWarnings("unchecked")
            List<TaskInfoUserDetailBean> userList =
                (List<TaskInfoUserDetailBean>)data.getSerializableExtra("users");
            if (userList != null && userList.size() > 0)
            {
                if (allUserList == null)
                {
                    allUserList = new ArrayList<TaskInfoUserDetailBean>();
                }
                // Appending here means a later picker launch passes these people as existing too.
                allUserList.addAll(userList);
                // New users are pushed only to the tab that is showing, the one that chose the
                // picker flag.
                if (currentFragIndex == 0 && executeFrag != null)
                {
                    executeFrag.addRefreshUserList(userList);
                }
                if (1 == currentFragIndex && copyUserFrag != null)
                {
                    copyUserFrag.addRefreshUserList(userList);
                }
            }
        }
    }
    
    /**
     * 下一步对话框
     */
    public void showNextDialog()
    {
        String title = getString(R.string.reminder);
        String btnLeftText = getString(R.string.cancel);
        String btnRightText = getString(R.string.ok);
        String content = "所有执行人已通过，任务是否进入下一阶段？";
        // Both buttons route to onClickListener: the right one starts goNextStep, the left one
        // only closes the dialog.
        commonDialog = DialogUtil.showCommonDialog(this,
            title,
            content,
            null,
            btnLeftText,
            btnRightText,
            onClickListener,
            onClickListener);
    }
    
}
