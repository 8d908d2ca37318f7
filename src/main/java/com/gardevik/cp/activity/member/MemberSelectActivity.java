/*
 * A member picker. It loads the workspace member list and the recent-contacts list as two
 * independent requests, merges them into one indexed list with a letter sidebar, and lets the user
 * check members, search by keyword or go to a department screen. The mode arrives as the launching
 * intent's flags. It decides the title, whether a row tap returns at once, and what confirm does:
 * post task or step users, return the picks in the result intent, or write them into a form
 * template and PUT it. Every network reply comes back through CustomResponse, whose own flag
 * routes the body to one handler.
 */
package com.gardevik.cp.activity.member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.MemberAdapter;
import com.gardevik.cp.adapter.RecycleViewUserAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.PinyinUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.SideBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberSelectActivity extends XieZhuBaseActivity implements AbsListView.OnScrollListener {

    /**
     * 任务模块copyUser
     */
    public static final int FLAG_COPYUSER_TASK = 10;
    /**
     * 步骤模块copyUser
     */
    public static final int FLAG_COPYUSER_STEP = 11;
    /**
     * 步骤模块 执行人
     */
    public static final int FLAG_EXEXUTE_STEP = 12;
    /**
     * 单选成员
     */
    public static final int FLAG_SIGLE_SELECT = 13;
    /**
     * 一般成员选择
     */
    public static final int FLAG_COMMON_SELECT = 14;
    /**
     * 表单字段成员选择
     */
    public static final int FLAG_FORM_SELECT = 15;
    /**
     * 表单成员选择覆盖式
     */
    public static final int FLAG_FORM_USER_SELECT = 16;
    /**
     * 表单成员更新后的返回码
     */
    public static final int RESULT_USER_UPDATE = 0x32;
    /**
     * Request code for the department screen; onActivityResult acts only on results that carry
     * this code.
     */
    private static final int REQUEST_CODE_GROUP = 10;
    /**
     * Response routing codes for CustomResponse. They reuse the numbers 10 to 16 of the launch
     * modes above, but they are only compared with CustomResponse's own flag and never with the
     * activity's mode.
     */
    private static final int FLAG_RES_UPDATE_USER = 10;
    private static final int FLAG_RES_GET_MEMBERS = 11;
    private static final int FLAG_RES_GET_RECENT = 12;
    private static final int FLAG_RES_GET_MEMBERS_LIST = 13;
    private static final int FLAG_ADD_TASK_USER = 14;
    private static final int FLAG_ADD_STEP_USER = 15;
    private static final int FLAG_GET_MEMBERS_BYDEP = 16;
    /**
     * First sidebar entry and the indexName given to every recent user, so the adapter's alpha
     * indexer can jump to the recent block.
     */
    public static final String STRING_RECENT = "最近";
    private ListView listview;
    private TextView overlay;
    private TextView tvEmpty;
    private LinearLayout layoutGroup;
    private MemberAdapter mAdapter;
    private PullToRefreshListView refreshListView;
    private RecyclerView recyclerView;
    private RecycleViewUserAdapter recycleViewAdapter;
    private EditText etQuery;
    private SideBar sideBar;
    private String mCurrentPhaseId;
    private String workspaceId;
    private String taskId;
    private boolean isSelectDep;
    //判断从flag 传递过来的
    private int flag;
    /**
     * True only while the list is flinging; onScrollStateChanged passes it on to the adapter.
     */
    private boolean mBusy;
    /**
     * Users who are already attached. They are filtered out of every loaded list. getIntentData
     * replaces this list with the intent extra, which may be null.
     */
    private ArrayList<User> mExistList = new ArrayList();
    private List<DepartmentBean> existDepList = new ArrayList();
    private ArrayList<User> selectUsers = new ArrayList<>();
    /**
     * Filled only from the department screen's result. When it is non-empty, confirm in the task
     * and step modes first expands each department into its members.
     */
    private List<DepartmentBean> selectDepList = new ArrayList<>();
    //选择人总部门的个数
    private int depCount = 0;
    /**
     * Count of department replies so far. countDepLoaded submits once it equals depCount.
     */
    private int depLoadCount = 0;
    /**
     * Unfiltered member list, restored when the search box is cleared. Only loads made without a
     * keyword overwrite it.
     */
    private List<User> allUsers = new ArrayList<>();
    /**
     * Snapshot of the adapter's checked users. While departments are being expanded, their members
     * are appended here.
     */
    private List<User> selectUserList = new ArrayList<>();
    /**
     * Recent users built by handlerRecentList. setData puts them ahead of the member list.
     */
    private List<User> rencentList = new ArrayList<>();
    /**
     * Built by addStepUser so the result intent can carry the step users once the server accepts
     * them.
     */
    private List<TaskInfoUserDetailBean> taskSelectUsers = new ArrayList<>();
    //标题
    private String titleStr = "";

    /**
     * Null or empty means the full member list. It is set only when Enter is pressed with
     * non-blank text.
     */
    private String keyword;

    /**
     * 表单整体请求的bean
     */
    private TemplateBean templateBean;
    /**
     * 表单字段
     */
    private TemplateBean.LayoutBean.FieldsBean layout;

    /**
     * Chooses the component endpoint instead of the instance endpoint in UpdateUserSelectToCase.
     */
    private boolean isChildForm;

    /**
     * The member and recent requests finish in any order. setData merges only after both of these
     * flags are true.
     */
    private boolean isLoadRecent;
    private boolean isLoadList;
    /**
     * Maps a form field id to its selection. In form-user mode it becomes the template's own map,
     * so a put here also changes the template.
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    /**
     * Selection entry already stored for this screen's field, or null when the field has none yet.
     */
    private TemplateBean.UserSelectBean userBean;
    /**
     * Sidebar letters. "#" comes last, matching compareUsers, which moves "#" names to the end of
     * the list.
     */
    private String[] strs = {STRING_RECENT, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * Shared by the group row and the title's right area, and dispatched by the clicked view's id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_group:
                    //分组

                    hiddenInputMethod();
                    // The current checks are taken before leaving so that the department screen
                    // receives them.
                    selectUserList = mAdapter.getSelectUsers();
                    Intent intent = new Intent();
                    // isSelectDep picks the department-selection screen over the plain department
                    // list. Task and step modes send task context, and the other modes send the
                    // form template and field.
                    if (isSelectDep) {
                        intent.setClass(MemberSelectActivity.this, DepartmentSelectListActivity.class);
                        intent.putExtra("existDepList", (Serializable) existDepList);
                        if (FLAG_COPYUSER_TASK == flag || FLAG_EXEXUTE_STEP == flag || FLAG_COPYUSER_STEP == flag) {
                            intent.putExtra("title", getResources().getString(R.string.title_member_dep))
                                    .putExtra("taskId", taskId)
                                    .setFlags(flag)
                                    .putExtra("mCurrentPhaseId", mCurrentPhaseId)
                                    .putExtra("workspaceId", workspaceId);

                        } else {
                            intent.putExtra("title", titleStr)
                                    .putExtra("templete", templateBean)
                                    .putExtra("layout", layout)
                                    .setFlags(flag);
                        }

                    } else {
                        intent.setClass(MemberSelectActivity.this, DepartmentListActivity.class);
                        intent.putExtra("title", getResources().getString(R.string.title_member_dep))
                                .putExtra("taskId", taskId)
                                .setFlags(flag)
                                .putExtra("mCurrentPhaseId", mCurrentPhaseId)
                                .putExtra("workspaceId", workspaceId);
                    }
                    // existList is sent only when it is non-empty.
                    if (mExistList != null && mExistList.size() > 0) {
                        intent.putExtra("existList", mExistList);
                    }
                    // The current checks and chips are handed over so the department screen can
                    // show them, and they come back with result code RESULT_CODE_DEP_SELECT.
                    intent.putExtra("selectUsers", (Serializable) selectUserList);
                    if (!StringUtil.isListEmpty(recycleViewAdapter.getData())) {
                        intent.putExtra("selectDate", (Serializable) recycleViewAdapter.getData());
                    }
                    intent.putExtra("workspaceId", workspaceId);
                    intent.putExtra("isChildForm", isChildForm);
                    startActivityForResult(intent, REQUEST_CODE_GROUP);
                    break;
                // Confirm. Each mode has its own branch. FLAG_SIGLE_SELECT has none here, because
                // that mode returns through a row tap.
                case R.id.layout_right:
                    if (FLAG_COPYUSER_TASK == flag) {
                        // Type 2 marks the added users as copy users, matching the addTaskCopyUser
                        // parameter.
                        addTaskCopyUser(2);
                        TrackingUtil.setTrackCollect("14", "1400107");
                    }
                    if (FLAG_EXEXUTE_STEP == flag) {
                        addStepUser(1);
                    }
                    if (FLAG_COPYUSER_STEP == flag) {
                        addStepUser(2);
                    }
                    // A screen opened with the form field mode returns its picks through
                    // setReceivers.
                    if (FLAG_FORM_SELECT == flag) {
                        setReceivers();
                    }
                    if (FLAG_COMMON_SELECT == flag) {
                        setReceivers();
                    }
                    if (FLAG_FORM_USER_SELECT == flag) {
                        addUserForForm();
                    }

                    break;

            }
        }
    };


    /**
     * Used only in single-select mode. position - 1 skips the header row that the pull-to-refresh
     * list puts ahead of the adapter's items.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (FLAG_SIGLE_SELECT == flag) {
                User user = (User) mAdapter.getItem(position - 1);
                if (user == null) {
                    return;
                }
                // The launching intent is reused as the result, with the tapped user added under
                // "user".
                Intent intent = getIntent().putExtra("user", user);
                MemberSelectActivity.this.setResult(RESULT_OK, intent);
                MemberSelectActivity.this.finish();
            }
        }
    };

    /**
     * initView sets the refresh mode to DISABLED, so a pull reload happens only if a mode is
     * enabled later.
     */
    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            initData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }
    };
    View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-up of Enter starts a search. Returning false lets the EditText still
            // handle the key itself.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                keyword = etQuery.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    ToastUtils.show(MemberSelectActivity.this, "请输入需要搜索的内容");
                } else {
                    //隐藏键盘
                    hiddenInputMethod();
                    initData();
                }
            }
            return false;
        }
    };

    TextWatcher textWatcherListener = new TextWatcher() {
        /**
        * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
        */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the box restores allUsers without a request. Typed text does not filter
            // anything until Enter is pressed.
            if (s.length() <= 0) {
                mAdapter.setData(allUsers);
                return;
            }
        }

        /**
        * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
        */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
        * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
        */
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * getIntentData must run before initTitle and initView, because both branch on flag. The two
     * loads then start together, and setData waits for both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_member_select);
        getIntentData();
        initTitle();
        initView();
        initData();
        initRecentUsers();
    }

    /**
     * Binds the views and listeners. It gives the adapter direct references to the title button,
     * the chip list and the chip adapter.
     */
    private void initView() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.lv_member);
        listview = refreshListView.getRefreshableView();
        layoutGroup = (LinearLayout) findViewById(R.id.layout_group);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setSideBarStrs(strs);
        overlay = (TextView) findViewById(R.id.floating_header);
        tvEmpty = (TextView) findViewById(R.id.empty);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        etQuery = (EditText) this.findViewById(R.id.query);
        mAdapter = new MemberAdapter(this);
        //单选模式显示单选框
        if (FLAG_SIGLE_SELECT == flag) {
            mAdapter.setIsSigleSelect(true);
            //单选模式 条目点击直接退出
            refreshListView.setOnItemClickListener(onItemClickListener);
        }
        sideBar.setTextView(overlay);
        sideBar.setOnTouchingLetterChangedListener(onTouchingLetterChangedListener);
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshListView.setOnRefreshListener(onRefreshListener);
        layoutGroup.setOnClickListener(onClickListener);
        refreshListView.setEmptyView(tvEmpty);
        refreshListView.setAdapter(mAdapter);
        etQuery.setOnKeyListener(keyListener);
        etQuery.addTextChangedListener(textWatcherListener);

        // Must run before the assignments below, or the adapter would be given a null
        // recycleViewAdapter.
        initRecycleView();

        mAdapter.titleRight = titleRightText;
        mAdapter.recyclerView = recyclerView;
        mAdapter.recycleViewAdapter = recycleViewAdapter;
    }

    /**
     * 初始化recycleView
     *
     */
    private void initRecycleView() {
        // Horizontal strip of selected items, whose data is passed back as "selectDate".
        recycleViewAdapter = new RecycleViewUserAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        recyclerView.setAdapter(recycleViewAdapter);
    }

    /**
     * The mode comes from intent.getFlags(), so callers set it with setFlags. An empty workspaceId
     * falls back to Constants.getWorkspaceId(). In form-user mode it finds the UserSelectObjData
     * entry whose key equals layout.id.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        flag = intent.getFlags();
        mCurrentPhaseId = intent.getStringExtra("mCurrentPhaseId");
        workspaceId = intent.getStringExtra("workspaceId");

        isSelectDep = intent.getBooleanExtra("isSelectDep", false);

        if (TextUtils.isEmpty(workspaceId)) {
            workspaceId = Constants.getWorkspaceId();
        }
        taskId = intent.getStringExtra("taskId");
        mExistList = (ArrayList<User>) intent.getSerializableExtra("existList");
        existDepList = (List<DepartmentBean>) intent.getSerializableExtra("existDepList");
        if (FLAG_FORM_USER_SELECT == flag) {
            templateBean = (TemplateBean) intent.getSerializableExtra("templete");
            layout = (TemplateBean.LayoutBean.FieldsBean) intent.getSerializableExtra("layout");
            isChildForm = intent.getBooleanExtra("isChildForm", false);
            userMap = templateBean.UserSelectObjData;
            if (userMap != null) {
                for (String key : userMap.keySet()) {
                    if (layout.id.equals(key)) {
                        userBean = userMap.get(key);
                        break;
                    }
                }
            } else {
                userMap = new HashMap<>();
            }
        }
    }

    /**
     * Requests the workspace members, adding keywords when a search is active. The keyword is
     * URL-encoded as UTF-8, so "a b" becomes "keywords=a+b". The raw text is used only if that
     * encoding throws.
     */
    private void initData() {
        ProgressUtil.showProgressDialog(MemberSelectActivity.this, getString(R.string.dialog_wait));
        String url = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members", workspaceId);
        if (!TextUtils.isEmpty(keyword)) {
            try {
                url = url + "?" + "keywords=" + URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = url + "?" + "keywords=" + keyword;
            }
        }

        // The reply is routed to handlerUserList.
        okHttpUtils.enqueueAsyGet(url, "send msg", new OkHttpCallBack(this, new CustomResponse(FLAG_RES_GET_MEMBERS_LIST)), true);
    }

    /**
     * Requests the member history. The reply is routed to handlerRecentList.
     */
    private void initRecentUsers() {
        ProgressUtil.showProgressDialog(MemberSelectActivity.this, getString(R.string.dialog_wait));
        String url = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members/history", workspaceId);
        okHttpUtils.enqueueAsyGet(url, "send msg", new OkHttpCallBack(this, new CustomResponse(FLAG_RES_GET_RECENT)), true);
    }

    /**
     * Resets both counters, then sends one request per selected department with recursive=1. Every
     * reply goes to handlerUsers, which calls countDepLoaded. With three departments, depCount is
     * 3 and the third reply to arrive triggers the submission.
     */
    private void getMembersByDeps() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_gettting));
        depCount = selectDepList.size();
        depLoadCount = 0;
        for (DepartmentBean dep : selectDepList) {
            String url = MessageFormat.format("https://api.example/ws/v2017/ws/{0}/members?departmentId={1}&recursive={2}",
                    workspaceId, dep.getId(), 1);
            okHttpUtils.enqueueAsyGet(url, "send msg", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_MEMBERS_BYDEP)), true);
        }
    }

    /**
     * 添加任务复制人
     *
     * @param userType 1为执行人 2为复制人
     */
    private void addTaskCopyUser(int userType) {
        // Does nothing when neither users nor departments are picked. With departments, submission
        // waits for the asynchronous expansion, and the checked users stay because handlerUsers
        // appends to selectUserList.
        selectUserList = mAdapter.getSelectUsers();
        if (StringUtil.isListEmpty(selectUserList) && StringUtil.isListEmpty(selectDepList)) {
            return;
        }
        if (!StringUtil.isListEmpty(selectDepList)) {
            getMembersByDeps();
        } else {
            addTaskCopyUsers(userType, selectUserList);
        }
    }

    /**
     * 提交任务成员
     */
    private void addTaskCopyUsers(int userType, List<User> users) {
        if (StringUtil.isListEmpty(users)) {
            finish();
        }
        // Each user becomes {"userId":…,"type":userType,"organization":1}. Two copy users give a
        // two-element array, each with type 2.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (User user : users) {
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
        // An empty array sends no request.
        if (jsonArray.length() <= 0) {
            return;
        }
        ProgressUtil.showProgressDialog(MemberSelectActivity.this, getString(R.string.tasktodo_text1));
        String url = MessageFormat.format("https://app.example/coqui/api/v2016/{0}/task/{1}/users", workspaceId, taskId);
        okHttpUtils.enqueueAsyPost(url, jsonArray.toString(), "task user ", new OkHttpCallBack(this, new CustomResponse(FLAG_ADD_TASK_USER)), true);
    }

    /**
     * 步骤模块 执行人 复制人
     *
     * @param userType 1为执行人 2为复制人
     */
    private void addStepUser(int userType) {
        // Same flow as addTaskCopyUser, but submits to the current phase through the two-argument
        // overload.
        selectUserList = mAdapter.getSelectUsers();
        if (StringUtil.isListEmpty(selectUserList) && StringUtil.isListEmpty(selectDepList)) {
            return;
        }
        if (!StringUtil.isListEmpty(selectDepList)) {
            getMembersByDeps();
        } else {
            addStepUser(userType, selectUserList);
        }
    }


    /**
     * Posts {"userIds":[…],"userType":n}. It also fills taskSelectUsers for the result, since
     * handlerStepUser only checks that the reply is non-empty. Each bean's type comes from the
     * mode flag, not from userType.
     */
    private void addStepUser(int userType, List<User> users) {
        if (StringUtil.isListEmpty(users)) {
            finish();
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        taskSelectUsers.clear();
        for (User user : users) {
            TaskInfoUserDetailBean taskInfoUserDetailBean = new TaskInfoUserDetailBean();
            taskInfoUserDetailBean.setUserId(user.getUserId());
            taskInfoUserDetailBean.setUserName(user.getDisplayName());
            taskInfoUserDetailBean.setExcuted(false);
            if (FLAG_COPYUSER_STEP == flag) {
                taskInfoUserDetailBean.setType(2);
            }
            if (FLAG_EXEXUTE_STEP == flag) {
                taskInfoUserDetailBean.setType(1);
            }
            taskSelectUsers.add(taskInfoUserDetailBean);
            jsonArray.put(user.getUserId());
        }
        if (jsonArray.length() <= 0) {
            return;
        }
        try {
            jsonObject.put("userIds", jsonArray);
            jsonObject.put("userType", userType);
            ProgressUtil.showProgressDialog(MemberSelectActivity.this, getString(R.string.tasktodo_text1));
            String url = MessageFormat.format("https://app.example/coqui/api/v2016/{0}/task/{1}/phase/{2}/user",
                    workspaceId, taskId, mCurrentPhaseId);
            okHttpUtils.enqueueAsyPost(url, jsonObject.toString(), "task user ", new OkHttpCallBack(this, new CustomResponse(FLAG_ADD_STEP_USER)), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the picks without any server call: the users and selectDepList, plus the chip data
     * only when it is non-empty.
     */
    private void setReceivers() {
        selectUserList = mAdapter.getSelectUsers();
        selectUsers.clear();
        selectUsers.addAll(selectUserList);
        Intent intent = getIntent();
        intent.putExtra("users", selectUsers);
        intent.putExtra("selectDepList", (Serializable) selectDepList);
        if (!StringUtil.isListEmpty(recycleViewAdapter.getData())) {
            intent.putExtra("selectDate", (Serializable) recycleViewAdapter.getData());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 成员选择
     *
     */
    private void addUserForForm() {
        selectUserList = mAdapter.getSelectUsers();
        selectUsers.clear();
        if (StringUtil.isListEmpty(selectDepList) && StringUtil.isListEmpty(selectUserList)) {
            return;
        }
        if (userBean == null) {
            userBean = new TemplateBean.UserSelectBean();
        }
        List<TemplateBean.UserSelectBean.UserSelecteDetails> depSelectedData = userBean.DepSelectedData;
        List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectedData = userBean.UserSelectedData;
        if (!StringUtil.isListEmpty(selectDepList)) {
            if (depSelectedData == null) {
                depSelectedData = new ArrayList<>();
            }
            for (DepartmentBean dep : selectDepList) {
                TemplateBean.UserSelectBean.UserSelecteDetails details = new TemplateBean.UserSelectBean.UserSelecteDetails();
                details.depid = dep.getId();
                details.name = dep.getName();
                details.type = "dep";
                depSelectedData.add(details);
            }
        }
        if (!StringUtil.isListEmpty(selectUserList)) {
            if (userSelectedData == null) {
                userSelectedData = new ArrayList<>();
            }
            for (User user : selectUserList) {
                TemplateBean.UserSelectBean.UserSelecteDetails details = new TemplateBean.UserSelectBean.UserSelecteDetails();
                details.id = user.getUserId();
                details.name = user.getDisplayName();
                details.type = "user";
                userSelectedData.add(details);
            }
        }
        userBean.DepSelectedData = depSelectedData;
        userBean.UserSelectedData = userSelectedData;
        if (layout != null && templateBean != null) {
            userMap.put(layout.id, userBean);
            templateBean.UserSelectObjData = userMap;

            UpdateUserSelectToCase();
        }
    }

    /**
     * 调用更新接口 添加成员数据到对应实例
     *
     */
    private void UpdateUserSelectToCase() {
        ProgressUtil.showProgressDialog(MemberSelectActivity.this, getString(R.string.dialog_doing));
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        String json = FastJsonUtils.toJsonPreFilter(templateBean, filter);
        String url = isChildForm ? "https://app.example/form/api/instance/component"
                : "https://app.example/form/api/instance";
        okHttpUtils.enqueueAsyPut(url, json, "tag", new OkHttpCallBack(this, new CustomResponse(FLAG_RES_UPDATE_USER)), true);
    }

    /**
     * Sets a title for each mode. titleStr is also handed to the department screen in the form
     * modes. Single-select hides the confirm text.
     */
    private void initTitle() {
        initTitleView(null);
        titleLeftImage.setVisibility(View.GONE);
        titleLeftText.setText(getResources().getString(R.string.cancel));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.ok));
        rlTitleRight.setOnClickListener(onClickListener);

        if (FLAG_COPYUSER_TASK == flag || FLAG_COPYUSER_STEP == flag) {
            titleStr = getString(R.string.text_add_copyuser);
        }
        if (FLAG_EXEXUTE_STEP == flag) {
            titleStr = getString(R.string.text_add_executor);
        }
        if (FLAG_COMMON_SELECT == flag) {
            titleStr = getString(R.string.msg_receiver);
        }
        if (FLAG_FORM_SELECT == flag) {
            titleStr = getString(R.string.txt_member);
        }
        if (FLAG_FORM_SELECT == flag) {
            titleStr = getString(R.string.txt_member);
        }
        if (FLAG_FORM_USER_SELECT == flag) {
            titleStr = getString(R.string.title_member_dep);
        }

        titleText.setText(titleStr);

        if (FLAG_SIGLE_SELECT == flag) {
            titleRightText.setVisibility(View.GONE);
        }
    }

    /**
     * One instance per request. Its flag field shadows the activity's flag, so flag inside this
     * class is the response code. Methods it calls, such as countDepLoaded, still read the
     * activity's mode.
     */
    class CustomResponse implements IOkHttpResponse {

        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            // Clears the progress dialog and the refresh state, then shows a toast. The screen
            // stays open.
            ProgressUtil.dismissProgressDialog();
            refreshListView.onRefreshComplete();
            Toast.makeText(MemberSelectActivity.this, getResources().getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody httpResponseBody) {
            LogMgr.d("******onResponseSuccess");
            refreshListView.onRefreshComplete();
            // data stays "" when the body or its data is missing, and each handler treats "" as
            // having no content.
            String data = "";
            if (httpResponseBody != null && httpResponseBody.getData() != null && !TextUtils.isEmpty(httpResponseBody.getData().toString())) {
                data = httpResponseBody.getData().toString();
            }
            switch (flag) {
                case FLAG_RES_GET_MEMBERS_LIST:
                    handlerUserList(data);
                    break;
                case FLAG_RES_GET_RECENT:
                    handlerRecentList(data);
                    break;
                case FLAG_ADD_TASK_USER:
                    handlerTaskUser(data);
                    break;
                case FLAG_ADD_STEP_USER:
                    handlerStepUser(data);
                    break;
                case FLAG_GET_MEMBERS_BYDEP:
                    //根据部门选择人
                    handlerUsers(data);
                    break;
                // The form update succeeded. The merged map goes back under RESULT_USER_UPDATE.
                case FLAG_RES_UPDATE_USER:
                    Intent intent = getIntent();
                    intent.putExtra("UserSelectObjData", (Serializable) templateBean.UserSelectObjData);
                    setResult(RESULT_USER_UPDATE, intent);
                    finish();
                    break;
            }
        }

    }

    /**
     * Marks the member load as done before any early return, so a later recent reply can still
     * merge. It parses data.memberList.items, drops existing users, sorts, shows the list and then
     * calls setData. Results of a keyword search never replace allUsers.
     */
    private void handlerUserList(String data) {
        isLoadList = true;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        JSONObject jb;
        try {
            jb = new JSONObject(data);
            if (TextUtils.isEmpty(jb.getString("memberList"))) {
                return;
            }
            String memberList = jb.getString("memberList");
            JSONObject jsonMemberList = new JSONObject(memberList);
            if (TextUtils.isEmpty(jsonMemberList.getString("items"))) {
                return;
            }
            String items = jsonMemberList.getString("items");
            List<User> users = FastJsonUtils.parseJsonToEntityList(items, User.class);
            if (users != null) {
                getNotExistAndSortUser(users);
                mAdapter.setData(users);
                setData();
                if (TextUtils.isEmpty(keyword)) {
                    allUsers = users;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the adapter as the recent users followed by the current adapter data. It reads
     * mAdapter.getData(), so handlerUserList must call setData(users) before it.
     */
    private void setData() {
        if (!isLoadRecent || !isLoadList) {
            return;
        }
        List<User> data = new ArrayList<>();
        if (!StringUtil.isListEmpty(rencentList)) {
            data.addAll(rencentList);
        }
        if (!StringUtil.isListEmpty(mAdapter.getData())) {
            data.addAll(mAdapter.getData());
        }
        mAdapter.setData(data);
    }

    /**
     * History records hold their id in getId and their name in getName. These are copied into new
     * User objects under STRING_RECENT and appended to rencentList.
     */
    private void handlerRecentList(String data) {
        isLoadRecent = true;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        List<User> users = FastJsonUtils.parseJsonToEntityList(data, User.class);
        if (users != null) {
            getNotExistUser(users);
            for (User user1 : users) {
                User user = new User();
                user.setUserId(user1.getId());
                user.setDisplayName(user1.getName());
                user.indexName = STRING_RECENT;
                rencentList.add(user);
            }
        }
        setData();
    }


    /**
     * Reads "newUsers" from the reply and returns them as "users", together with selectDepList.
     * The screen then finishes.
     */
    private void handlerTaskUser(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject jsonO = new JSONObject(data);
            String str = jsonO.getString("newUsers");
            if (TextUtils.isEmpty(str)) {
                return;
            }
            List<TaskInfoUserDetailBean> taskInfoUserDetailBean = FastJsonUtils.parseJsonToEntityList(str, TaskInfoUserDetailBean.class);
            Toast.makeText(MemberSelectActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            if (taskInfoUserDetailBean != null && taskInfoUserDetailBean.size() > 0) {
                intent.putExtra("users", (Serializable) taskInfoUserDetailBean);
            }
            intent.putExtra("selectDepList", (Serializable) selectDepList);
            setResult(RESULT_OK, intent);
            MemberSelectActivity.this.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty reply counts as failure: a toast is shown and the screen stays open. Otherwise it
     * returns the taskSelectUsers prepared by addStepUser.
     */
    private void handlerStepUser(String data) {
        if (TextUtils.isEmpty(data)) {
            Toast.makeText(MemberSelectActivity.this, getString(R.string.tasktodo_text2), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MemberSelectActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            if (taskSelectUsers != null && taskSelectUsers.size() > 0) {
                intent.putExtra("users", (Serializable) taskSelectUsers);
            }
            setResult(RESULT_OK, intent);
            MemberSelectActivity.this.finish();
        }
    }

    /**
     * 处理添加成员
     */
    private void handlerUsers(String data) {
        if (TextUtils.isEmpty(data)) {
            countDepLoaded();
            return;
        }
        JSONObject jb;
        try {
            jb = new JSONObject(data);
            if (TextUtils.isEmpty(jb.getString("memberList"))) {
                countDepLoaded();
                return;
            }
            String memberList = jb.getString("memberList");
            JSONObject jsonMemberList = new JSONObject(memberList);
            if (TextUtils.isEmpty(jsonMemberList.getString("items"))) {
                countDepLoaded();
                return;
            }
            String items = jsonMemberList.getString("items");
            List<UserBean> us = FastJsonUtils.parseJsonToEntityList(items, UserBean.class);
            List<User> users = coonvertUsers(us);
            getNotExistUserTwo(users);
            if (selectUserList == null) {
                selectUserList = new ArrayList<>();
            }
            if (!StringUtil.isListEmpty(users)) {
                selectUserList.addAll(users);
            }
            //部门的集体调用接口
            countDepLoaded();
        } catch (JSONException e) {
            e.printStackTrace();
            countDepLoaded();
        }

    }

    /**
     * Only the reply that makes the counts equal submits. The mode is read from the activity's
     * flag. Form modes have no branch here.
     */
    private void countDepLoaded() {
        depLoadCount = depLoadCount + 1;
        if (depCount == depLoadCount) {

            if (FLAG_COPYUSER_TASK == flag) {
                addTaskCopyUsers(2, selectUserList);
            }
            if (FLAG_EXEXUTE_STEP == flag) {
                addStepUser(1, selectUserList);
            }
            if (FLAG_COPYUSER_STEP == flag) {
                addStepUser(2, selectUserList);
            }
        }
    }

    /**
     * 回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-cancelled result is assumed to carry a data intent, because
        // RESULT_CODE_DEP_SELECT reads extras from it directly.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == REQUEST_CODE_GROUP) {
            if (RESULT_OK == resultCode) {
                setResult(RESULT_OK, data);
                finish();
            }
            // RESULT_CODE_DEP_SELECT means the department screen returned a selection to merge.
            // This screen stays open, updates its list and chips, and presets the same code as its
            // own result in case the user backs out.
            if (DepartmentSelectListActivity.RESULT_CODE_DEP_SELECT == resultCode) {
                // This local shadows the field, so the assignment below uses this. to store it.
                List<User> selectUserList = (List<User>) data.getSerializableExtra("selectUsers");

                selectDepList = (List<DepartmentBean>) data.getSerializableExtra("selectDeps");

                List userDatas = (List) data.getSerializableExtra("selectDate");

                this.selectUserList = selectUserList;
                setResult(DepartmentSelectListActivity.RESULT_CODE_DEP_SELECT, data);
                // The adapter receives both the user and the department picks, and the chip strip
                // gets the returned chip data.
                mAdapter.setUserNames(selectUserList, selectDepList);

                recycleViewAdapter.setData(userDatas);
            }
            // A form update finished on the department screen is passed straight back to this
            // screen's caller.
            if (RESULT_USER_UPDATE == resultCode) {
                setResult(RESULT_USER_UPDATE, data);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Busy only during a fling. Idle and touch scrolling both clear it, and the adapter is told
     * either way.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
        mAdapter.setListViewScroll(mBusy);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private boolean isScroll = true;
    private Handler overlayHandler = new Handler();
    private OverlayThread overlayThread = new OverlayThread();

    /**
     * Looks up the letter's first position in the adapter's alpha indexer and adds 1 for the
     * header row. Letters with no entry do nothing. Removing the pending hide before posting
     * restarts the 1000 ms timer, so the overlay stays visible while the finger moves.
     */
    SideBar.OnTouchingLetterChangedListener onTouchingLetterChangedListener = new SideBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            isScroll = false;
            HashMap<String, Integer> mIndexerMap = mAdapter.getAlphaIndexer();
            if (mIndexerMap != null && mIndexerMap.size() > 0 && mIndexerMap.get(s) != null) {
                int position = mIndexerMap.get(s);
                listview.setSelection(position + 1);
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
                overlayHandler.removeCallbacks(overlayThread);
                overlayHandler.postDelayed(overlayThread, 1000);
            }
        }
    };

    /**
     * A Runnable posted on the main-thread Handler, not a separate thread. It hides the letter
     * overlay.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }

    /**
     * Drops loaded users whose userId matches an existing user's userId, skipping empty ids on
     * either side. It then sorts in place through compareUsers.
     */
    private void getNotExistAndSortUser(List<User> users) {
        if (users != null && users.size() >= 0) {
            if (mExistList != null && mExistList.size() >= 0) {
                for (User user1 : mExistList) {
                    for (int i = 0; i < users.size(); i++) {
                        User user2 = users.get(i);
                        if (user2 != null && !TextUtils.isEmpty(user2.getUserId()) && !TextUtils.isEmpty(user1.getUserId()) && user2.getUserId().equals(user1.getUserId())) {
                            users.remove(user2);
                        }
                    }
                }
                if (users.size() > 0) {
                    compareUsers(users);
                }
            } else {
                compareUsers(users);
            }
        }
    }

    /**
     * Unlike the other filters, this one compares the candidate's getId() with the existing
     * getUserId(), because history records keep their id in getId.
     */
    private void getNotExistUser(List<User> users) {
        if (users != null && users.size() >= 0 && !StringUtil.isListEmpty(mExistList)) {
            for (User user1 : mExistList) {
                for (int i = 0; i < users.size(); i++) {
                    User user2 = users.get(i);
                    if (user2 != null && !TextUtils.isEmpty(user2.getId()) && !TextUtils.isEmpty(user1.getUserId()) && user2.getId().equals(user1.getUserId())) {
                        users.remove(user2);
                    }
                }
            }
        }
    }

    /**
     * Same userId filter as getNotExistAndSortUser, but without sorting. It is used for the
     * members of departments.
     */
    private void getNotExistUserTwo(List<User> users) {
        if (users != null && users.size() >= 0 && !StringUtil.isListEmpty(mExistList)) {
            for (User user1 : mExistList) {
                for (int i = 0; i < users.size(); i++) {
                    User user2 = users.get(i);
                    if (user2 != null && !TextUtils.isEmpty(user2.getUserId()) && !TextUtils.isEmpty(user1.getUserId()) && user2.getUserId().equals(user1.getUserId())) {
                        users.remove(user2);
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty input, which handlerUsers tolerates by checking isListEmpty before
     * addAll. Only the user id and the display name are copied.
     */
    private List<User> coonvertUsers(List<UserBean> old) {
        if (StringUtil.isListEmpty(old)) {
            return null;
        }
        List<User> result = new ArrayList<>();
        for (UserBean userBean : old) {
            User user = new User();
            user.setUserId(userBean.getUserId());
            user.setDisplayName(userBean.getDisplayName());
            result.add(user);
        }
        return result;
    }

    /**
     * Sorts in place with StringUtil.MyComparator. It then moves users whose pinyin first
     * character is "#" to the tail, keeping their order. For example, sorted [X#, Amy, Bob] with
     * X# mapping to "#" becomes [Amy, Bob, X#]. Callers ignore the return value and rely on the
     * in-place change.
     */
    private List<User> compareUsers(List<User> users) {
        if (StringUtil.isListEmpty(users)) {
            return null;
        }
        Collections.sort(users, new StringUtil.MyComparator());
        // 首字母为"#"的成员排到最后
        List<User> hashUsers = new ArrayList();
        for (User user : users) {
            String key = PinyinUtil.getFirstChar(user.getDisplayName()) + "";
            if ("#".equals(key)) {
                hashUsers.add(user);
            }
        }
        users.removeAll(hashUsers);
        users.addAll(hashUsers);
        return users;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
