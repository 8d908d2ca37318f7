/*
 * Runs one level of a drill-down picker for departments and members of a workspace. The finished
 * choice is either handed back to the caller or submitted to a task, a task step or a form.
 * Tapping a department opens a new instance of this same page. The mode flag, the breadcrumb, the
 * exclusions and the current ticks travel in the intent, and results climb back up the chain
 * through onActivityResult. Lists arrive two ways: UserService answers go through onCallback and
 * mHandler, while direct HTTP calls are routed by CustomResponse to the handler methods. Ticked
 * departments are expanded to members with one request each, and the answers are merged before the
 * final submit.
 */
package com.gardevik.cp.activity.member;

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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.MemberAdapter;
import com.gardevik.cp.adapter.RecycleViewUserAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.DepUserBean;
import com.gardevik.cp.bean.DeparmentUserBean;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.flowlayout.TagAdapter;
import com.gardevik.cp.widget.flowlayout.TagFlowLayout;
import com.gardevik.cp.widget.flowlayout.XCFlowLayout;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ThreadCallback so UserService can report department and member lists back through
 * onCallback.
 */
public class DepartmentSelectListActivity extends XieZhuBaseActivity implements ThreadCallback {

    /**
     * Request code used when starting child pages. It has the same value as RESULT_CODE_BACK.
     */
    private static final int REQUEST_CODE_ITEM = 10;

    /**
     * Result code a page sets in setBackDate when it goes back with a selection. The parent adopts
     * the lists from the intent and passes the same code on upward.
     */
    public static final int RESULT_CODE_DEP_SELECT = 11;

    /**
     * Its value equals REQUEST_CODE_ITEM. onActivityResult treats it as a back step carrying
     * selectUsers and selectDeps.
     */
    private static final int RESULT_CODE_BACK = 10;

    /**
     * Department list. It sits inside depView, which is the header of lvMember, so departments
     * scroll above the members in one list.
     */
    private ListView lvGroup;

    /**
     * Workspace that every request URL is scoped to. It comes from the intent, or from Constants
     * when that extra is empty.
     */
    private String workspaceId;

    private View depView;

    /**
     * Department whose subdepartments and members this page shows. It is read only on child pages
     * and is null at the root.
     */
    private String groupId;

    private TextView tvEmpty;

    private GroupAdapter adapter;

    private UserService mUserService;

    private MemberAdapter memberAdapter;

    private ListView lvMember;

    private EditText etQuery;

    /**
     * Trimmed search text, captured when Enter is released and sent URL-encoded by searchMember.
     */
    private String keyword;

    private String titleStr = "";

    /**
     * Page mode. It is read from the launching intent's flags rather than from an extra, and child
     * pages receive the same value through setFlags. It picks the OK action, the result format and
     * the step user type.
     */
    private int flag;

    //添加任务人员
    private static final int FLAG_ADD_TASK_USER = 14;

    //添加步骤处理人
    private static final int FLAG_ADD_STEP_USER = 15;

    //更新表单人员
    private static final int FLAG_RES_UPDATE_USER = 10;

    //搜索成员列表
    private static final int FLAG_RES_GET_MEMBERS_LIST = 13;

    //通过部门ID获取成员列表
    private static final int FLAG_GET_MEMBERS_BYDEP = 16;

    /**
     * Task that copy or step users are added to; it is placed in the task URLs.
     */
    private String taskId;

    /**
     * True on every page opened from a department row. It switches on breadcrumb extension and the
     * member request for groupId.
     */
    private boolean isChildDepertment;

    /**
     * Phase of taskId whose users are set by the step request.
     */
    private String mCurrentPhaseId;

    /**
     * Whether groupId has subdepartments, judged by the parent from getChildDepartmentNum. False
     * skips the department request.
     */
    private boolean isHasChild = true;

    /**
     * Both isHasGroup and isHasMember start true and are cleared when the matching load yields
     * nothing. The empty hint shows only when both are false.
     */
    private boolean isHasGroup = true;

    private boolean isHasMember = true;

    //已经选过的用户列表
    private ArrayList<User> mExistList;

    //已经选择过的部门
    private List<DepartmentBean> existDepList = new ArrayList<>();

    //选中的用户
    private ArrayList<User> selectUsers = new ArrayList<>();

    /**
     * Users ticked across the whole chain of pages. It is refreshed from memberAdapter before each
     * submit and extended with department members by handlerUsers.
     */
    private List<User> selectUserList = new ArrayList<>();

    /**
     * Departments ticked across the chain. It is passed to each child page, read back from its
     * result, and kept in step by GroupAdapter.
     */
    private List<DepartmentBean> selectDepList = new ArrayList<>();

    /**
     * Display copies of the users sent by addStepUser. They are returned as the users extra once
     * the step request answers.
     */
    private List<TaskInfoUserDetailBean> taskSelectUsers = new ArrayList<>();

    /**
     * Form template, set only in form user mode. Only its _id and UserSelectObjData are serialized
     * when saving.
     */
    private TemplateBean templateBean;

    /**
     * Form field being filled. Its id is the key of this field's entry in userMap.
     */
    private TemplateBean.LayoutBean.FieldsBean layout;

    /**
     * Chips for the horizontal selection bar. They are handed down from the parent and sent back
     * up in results.
     */
    private List<DepUserBean> selectDate = new ArrayList<>();

    private TagFlowLayout mFlowLayout;

    private TagAdapter tagAdapter;

    private RecyclerView recyclerView;

    private RecycleViewUserAdapter recycleViewAdapter;

    /**
     * Last member list loaded for groupId, restored when the search field is cleared. On the root
     * page no member list is loaded, so it stays empty.
     */
    private List<User> allUsers = new ArrayList<>();

    /**
     * Last department list shown after exclusions, restored when the search field is cleared.
     */
    private List<DepartmentBean> allGroups = new ArrayList<>();

    /**
     * Breadcrumb from the root down to this page. Entry 0 is the all-members root created in
     * initView, and the last entry is this page's own department.
     */
    private List<DepartmentBean> depList = new ArrayList<>();

    /**
     * depCount is the number of per-department member requests sent, and depLoadCount counts their
     * answers. The merged submit fires when the two become equal.
     */
    private int depCount = 0;

    private int depLoadCount = 0;

    /**
     * Chooses the component endpoint instead of the instance endpoint when saving the form.
     */
    private boolean isChildForm;

    /**
     * Per-field user selections of the form, keyed by field id. On save it becomes
     * templateBean.UserSelectObjData.
     */
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();

    /**
     * The saved selection for this field found in getData, or a new one made in addUserForForm.
     * New entries are appended to its lists.
     */
    private TemplateBean.UserSelectBean userBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_member_group_list);
        // Registers this page with ActivityController; finish removes it again.
        ActivityController.addDepSelectActivity(this);
        // getData must come first: setTitle needs titleStr, and initView needs flag, depList and
        // selectDate from the intent.
        getData();
        setTitle();
        initView();
        // UserService is created before initData, which uses it. Its answers come back through
        // onCallback.
        mUserService = new UserService(this);
        initData(true);

    }

    @Override
    public void finish() {
        super.finish();
        ActivityController.removeDepSelectActivity(this);
    }

    public void setTitle() {
        initTitleView(onClickListener);
        titleText.setText(titleStr);
        // The right title item acts as the OK button. Its click runs the mode-specific action in
        // onClickListener.
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.okay));
        rlTitleRight.setOnClickListener(onClickListener);
    }


    private void initView() {

        // depView becomes the header row of lvMember, so member rows are shifted by one position
        // in that list.
        depView = View.inflate(this, R.layout.layout_department_list, null);
        lvGroup = (ListView) depView.findViewById(R.id.lv_group);
        lvMember = (ListView) findViewById(R.id.lv_member);
        lvMember.addHeaderView(depView);
        etQuery = (EditText) findViewById(R.id.query);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        mFlowLayout = (TagFlowLayout) findViewById(R.id.layout_dep_names);

        // A root page has no breadcrumb yet, so it starts with one entry without an id, labelled
        // all members. Child pages already hold the list from the intent.
        if (StringUtil.isListEmpty(depList)) {
            DepartmentBean firstDep = new DepartmentBean();
            firstDep.setName("全部成员");
            depList.add(firstDep);
        }

        initDepList();

        adapter = new GroupAdapter(this);
        lvGroup.setAdapter(adapter);
        lvGroup.setOnItemClickListener(onItemClickListener);

        memberAdapter = new MemberAdapter(this);
        memberAdapter.setFlag(MemberAdapter.FALG_NO_INDEX);

        // In single-select mode, a tap on a member row returns that user at once instead of
        // ticking it.
        if (MemberSelectActivity.FLAG_SIGLE_SELECT == flag) {
            memberAdapter.setIsSigleSelect(true);
            lvMember.setOnItemClickListener(userOnItemClickListener);
        }
        lvMember.setAdapter(memberAdapter);

        etQuery.setOnKeyListener(keyListener);
        etQuery.addTextChangedListener(textWatcherListener);
        initRecycleView();
        // Gives the adapter direct references to the OK text and the selection bar.
        memberAdapter.titleRight = titleRightText;
        memberAdapter.recyclerView = recyclerView;
        memberAdapter.recycleViewAdapter = recycleViewAdapter;
        // Hands the adapter the chain-wide selection lists that came in the intent.
        memberAdapter.setUserNames(selectUserList, selectDepList);
        initSelectDate();
    }

    private void initRecycleView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recycleViewAdapter = new RecycleViewUserAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(recycleViewAdapter);
    }

    private void initSelectDate() {
        if (!StringUtil.isListEmpty(selectDate)) {
            recycleViewAdapter.setData(selectDate);
            // Scrolls to the last chip so the newest selection is in view.
            recyclerView.scrollToPosition(recycleViewAdapter.getItemCount() - 1);
        }
    }

    private void initDepList() {

        if (!StringUtil.isListEmpty(depList)) {
            // Publishes this page's breadcrumb to ActivityController before building its tags.
            ActivityController.setDepList(depList);
            tagAdapter = new TagAdapter<DepartmentBean>(depList) {
                @Override
                public View getView(XCFlowLayout parent, int position, DepartmentBean bean) {
                    LayoutInflater mInflater = LayoutInflater.from(DepartmentSelectListActivity.this);
                    View view = mInflater.inflate(R.layout.item_dep_name, mFlowLayout, false);
                    TextView tvDepName = (TextView) view.findViewById(R.id.tv_dep_names);
                    ImageView ivImage = (ImageView) view.findViewById(R.id.iv_more);
                    // Position 0 is the root entry, so only later entries show the iv_more image
                    // before their name.
                    if (0 == position) {
                        ivImage.setVisibility(View.GONE);
                    } else {
                        ivImage.setVisibility(View.VISIBLE);
                    }
                    tvDepName.setText(bean.getName());
                    return view;
                }
            };
            mFlowLayout.setAdapter(tagAdapter);
            mFlowLayout.setOnTagClickListener(tagClickListener);
        }
    }

    private void getData() {

        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        // The mode is carried in the intent flags, which the parent sets with setFlags in
        // onItemClickListener.
        flag = intent.getFlags();
        titleStr = intent.getStringExtra("title");
        taskId = intent.getStringExtra("taskId");
        isChildDepertment = intent.getBooleanExtra("childFlag", false);
        mCurrentPhaseId = intent.getStringExtra("mCurrentPhaseId");
        mExistList = (ArrayList<User>) intent.getSerializableExtra("existList");
        existDepList = (List<DepartmentBean>) intent.getSerializableExtra("existDepList");
        selectUserList = (List<User>) intent.getSerializableExtra("selectUsers");
        selectDepList = (List<DepartmentBean>) intent.getSerializableExtra("selectDepList");
        selectDate = (List<DepUserBean>) intent.getSerializableExtra("selectDate");
        workspaceId = TextUtils.isEmpty(intent.getStringExtra("workspaceId")) ? Constants.getWorkspaceId() :
                intent.getStringExtra("workspaceId");
        // Missing lists are replaced by empty ones, so later loops and the intents for child pages
        // never see null here.
        if (null == mExistList) {
            mExistList = new ArrayList<>();
        }
        if (null == existDepList) {
            existDepList = new ArrayList<>();
        }

        if (null == selectUserList) {
            selectUserList = new ArrayList<>();
        }

        if (null == selectDepList) {
            selectDepList = new ArrayList<>();
        }

        if (isChildDepertment) {
            groupId = intent.getStringExtra("groupId");
            // Child pages require depList in the intent. The tapped department is appended so the
            // breadcrumb ends with this page. Intent extras reach the child as deserialized
            // copies, so the parent's own list stays as it was.
            depList = (List<DepartmentBean>) intent.getSerializableExtra("depList");
            DepartmentBean dep = (DepartmentBean) intent.getSerializableExtra("dep");
            if (null != dep) {
                depList.add(dep);
            }
            isHasChild = intent.getBooleanExtra("isHasChild", true);
        }
        // Form mode requires the templete and layout extras: templateBean is dereferenced here
        // without a check, and layout.id is read for every key.
        if (MemberSelectActivity.FLAG_FORM_USER_SELECT == flag) {
            templateBean = (TemplateBean) intent.getSerializableExtra("templete");
            layout = (TemplateBean.LayoutBean.FieldsBean) intent.getSerializableExtra("layout");
            isChildForm = intent.getBooleanExtra("isChildForm", false);
            userMap = templateBean.UserSelectObjData;
            if (null != userMap) {
                // Finds the saved selection for this field by comparing each key with layout.id.
                // The first match becomes userBean and ends getData.
                Iterator iterator = userMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (layout.id.equals(key)) {
                        userBean = userMap.get(key);
                        return;
                    }
                }
                // No match: userBean stays null and the template's map is kept, so a save adds
                // this field beside the others.
                return;

            }
            // Reached only when the template had no map. templateBean.UserSelectObjData stays null
            // until addUserForForm sets it.
            userMap = new HashMap<>();
        }

    }


    private void initData(boolean isShowDialog) {
        if (isShowDialog) {
            ProgressUtil.showProgressDialog(this, getString(R.string.dialog_wait));
        }

        // Child pages with a groupId request subdepartments, but only if the parent saw any, plus
        // page 1 of the group's members. Both answers arrive separately. The root page only
        // requests top-level departments, passing null as the parent.
        if (isChildDepertment && !TextUtils.isEmpty(groupId)) {
            if (isHasChild) {
                mUserService.getDepartments(workspaceId, groupId, this);
            } else {
                // With no subdepartments, the department side counts as empty for the hint logic.
                isHasGroup = false;
            }
            mUserService.getMembersByGroup(workspaceId, groupId, 1, this);
        } else {
            mUserService.getDepartments(workspaceId, null, this);
        }

    }

    private void searchMember() {
        ProgressUtil.showProgressDialog(this, getString(R.string.dialog_wait));
        // Without a keyword, the whole workspace member list is requested.
        String url = MessageFormat.format("https://app.example/workspace/api/v2017/ws/{0}/members", workspaceId);
        if (!TextUtils.isEmpty(keyword)) {
            try {
                // UTF-8 is always supported by Java, so the catch does not run in practice.
                url += "?keywords=" + URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The answer reaches handlerUserList through FLAG_RES_GET_MEMBERS_LIST.
        okHttpUtils.enqueueAsyGet(url, "send msg", new OkHttpCallBack(this, new CustomResponse(FLAG_RES_GET_MEMBERS_LIST)), true);
    }

    private void getMembersByDeps() {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_gettting));
        // The counters are reset before sending, so countDepLoaded waits for exactly this batch.
        // Example: two ticked departments set depCount to 2, and the submit fires on the second
        // answer.
        depCount = selectDepList.size();
        depLoadCount = 0;
        for (DepartmentBean dep : selectDepList) {
            // Each department gets its own request with recursive set to 1, and each answer
            // reaches handlerUsers.
            String url = MessageFormat.format("https://api.example/ws/v2017/ws/{0}/members?departmentId={1}&recursive={2}",
                    workspaceId, dep.getId(), 1);
            okHttpUtils.enqueueAsyGet(url, "send msg", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_MEMBERS_BYDEP)), true);
        }
    }

    /*
    复制人
     */
    private void addTaskCopyUser(int role) {

        // Takes the current ticks from the adapter. With no ticked user and no chosen department,
        // OK does nothing.
        selectUserList = memberAdapter.getSelectUsers();
        if (StringUtil.isListEmpty(selectUserList) && StringUtil.isListEmpty(selectDepList)) {
            return;
        }

        // Ticked departments are first expanded to members. The submit then happens in
        // countDepLoaded with the same role.
        if (!StringUtil.isListEmpty(selectDepList)) {
            getMembersByDeps();
        } else {
            addTaskCopyUsers(role, selectUserList);
        }
    }

    private void addTaskCopyUsers(int role, List<User> list) {
        // An empty list sets RESULT_OK and finishes the page.
        if (StringUtil.isListEmpty(list)) {
            setResult(RESULT_OK);
            finish();
        }
        // The body is a JSON array with one object per user: userId, type set to the role, and
        // organization 1.
        JSONArray contentArray = new JSONArray();
        for (User user : list) {
            JSONObject content = new JSONObject();
            try {
                content.put("userId", user.getUserId());
                content.put("type", role);
                content.put("organization", 1);
                contentArray.put(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no entries, no request is sent.
        if (contentArray.length() <= 0) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
        String url = MessageFormat.format("https://app.example/coqui/api/v2016/{0}/task/{1}/users", workspaceId, taskId);
        // handlerTaskUser reads newUsers from the answer and returns them to the caller.
        okHttpUtils.enqueueAsyPost(url, contentArray.toString(), "task user ", new OkHttpCallBack(DepartmentSelectListActivity.this, new CustomResponse(FLAG_ADD_TASK_USER)), true);
    }

    /*
    添加步骤处理人
     */
    private void addStepUser(int role) {
        // Same entry logic as addTaskCopyUser. The role is 1 for execute step and 2 for copy step,
        // as chosen by onClickListener.
        selectUserList = memberAdapter.getSelectUsers();
        if (StringUtil.isListEmpty(selectUserList) && StringUtil.isListEmpty(selectDepList)) {
            return;
        }
        if (!StringUtil.isListEmpty(selectDepList)) {
            getMembersByDeps();
        } else {
            addStepUser(role, selectUserList);
        }
    }

    private void addStepUser(int role, List<User> list) {
        if (StringUtil.isListEmpty(list)) {
            setResult(RESULT_OK);
            finish();
        }
        JSONArray uservalues = new JSONArray();
        JSONObject content = new JSONObject();
        taskSelectUsers.clear();
        for (User user : list) {
            TaskInfoUserDetailBean u = new TaskInfoUserDetailBean();
            u.setUserId(user.getUserId());
            u.setUserName(user.getDisplayName());
            u.setExcuted(false);
            // The type stored in the returned copies follows the mode: 2 for copy step, 1 for
            // execute step. Other modes leave it unset.
            if (MemberSelectActivity.FLAG_COPYUSER_STEP == flag) {
                u.setType(2);
            }
            if (MemberSelectActivity.FLAG_EXEXUTE_STEP == flag) {
                u.setType(1);
            }
            taskSelectUsers.add(u);
            uservalues.put(user.getUserId());
        }
        if (uservalues.length() <= 0) {
            return;
        }

        try {
            // The body is {userIds: [...], userType: role}, posted for mCurrentPhaseId of taskId.
            content.put("userIds", uservalues);
            content.put("userType", role);
            ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
            String url = MessageFormat.format("https://app.example/coqui/api/v2016/{0}/task/{1}/phase/{2}/user", workspaceId, taskId, mCurrentPhaseId);
            okHttpUtils.enqueueAsyPost(url, content.toString(), "task user ", new OkHttpCallBack(DepartmentSelectListActivity.this, new CustomResponse(FLAG_ADD_STEP_USER)), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 回退时数据传递
     */
    private void setBackDate() {
        // With nothing ticked, no result is set, so the page closes with RESULT_CANCELED and the
        // parent ignores it.
        List<User> users = memberAdapter.getSelectUsers();
        if (StringUtil.isListEmpty(users) && StringUtil.isListEmpty(selectDepList)) {
            return;
        }
        selectUserList = users;
        // The result reuses this page's own launch intent, so its original extras go back along
        // with the selection.
        Intent intent = getIntent();
        intent.putExtra("selectUsers", (Serializable) selectUserList);
        intent.putExtra("selectDeps", (Serializable) selectDepList);
        // Chips are attached only when the bar holds any.
        if (!StringUtil.isListEmpty(recycleViewAdapter.getData())) {
            intent.putExtra("selectDate", (Serializable) recycleViewAdapter.getData());
        }
        // RESULT_CODE_DEP_SELECT makes the parent adopt these lists and pass them on up.
        setResult(RESULT_CODE_DEP_SELECT, intent);

    }


    /**
     * 返回选中的接收人
     */
    private void setReceivers() {
        // Unlike the other OK actions, this returns even an empty selection.
        selectUserList = memberAdapter.getSelectUsers();
        selectUsers.clear();
        selectUsers.addAll(selectUserList);
        Intent intent = getIntent();
        // users is a fresh ArrayList holding the ticks. Departments go back as chosen, without
        // being expanded to members.
        intent.putExtra("users", selectUsers);
        intent.putExtra("selectDepList", (Serializable) selectDepList);
        // RESULT_OK makes every parent page forward the intent and finish, so the whole chain
        // closes.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 从表单添加人员
     */
    private void addUserForForm() {
        // Stores the ticks in this form field's selection. Departments are kept as dep entries and
        // are not expanded to members.
        selectUserList = memberAdapter.getSelectUsers();
        selectUsers.clear();
        if (StringUtil.isListEmpty(selectDepList) && StringUtil.isListEmpty(selectUserList)) {
            return;
        }

        if (null == userBean) {
            userBean = new TemplateBean.UserSelectBean();
        }
        // Lists that already exist on userBean are extended, so earlier saved entries stay and the
        // new ones follow them.
        List<TemplateBean.UserSelectBean.UserSelecteDetails> depSelectedData = userBean.DepSelectedData;
        List<TemplateBean.UserSelectBean.UserSelecteDetails> userSelectedData = userBean.UserSelectedData;

        if (!StringUtil.isListEmpty(selectDepList)) {
            if (null == depSelectedData) {
                depSelectedData = new ArrayList<>();
            }
            for (DepartmentBean depart : selectDepList) {
                TemplateBean.UserSelectBean.UserSelecteDetails detail = new TemplateBean.UserSelectBean.UserSelecteDetails();
                detail.depid = depart.getId();
                detail.name = depart.getName();
                // Departments keep their id in depid and users keep theirs in id; type tells the
                // two apart.
                detail.type = "dep";
                depSelectedData.add(detail);
            }
        }

        if (!StringUtil.isListEmpty(selectUserList)) {
            if (null == userSelectedData) {
                userSelectedData = new ArrayList<>();
            }
            for (User user : selectUserList) {
                TemplateBean.UserSelectBean.UserSelecteDetails detail = new TemplateBean.UserSelectBean.UserSelecteDetails();
                detail.id = user.getUserId();
                detail.name = user.getDisplayName();
                detail.type = "user";
                userSelectedData.add(detail);
            }
        }
        userBean.DepSelectedData = depSelectedData;
        userBean.UserSelectedData = userSelectedData;

        // Without layout or template, nothing is sent and the page stays open.
        if (layout != null && null != templateBean) {
            userMap.put(layout.id, userBean);
            templateBean.UserSelectObjData = userMap;
            UpdateUserSelectToCase();
        }
    }

    private void UpdateUserSelectToCase() {
        ProgressUtil.showProgressDialog(this, this.getString(R.string.dialog_doing));

        //序例化指定属性到后台表单
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        // SimplePropertyPreFilter limits the JSON to _id and UserSelectObjData, so only the user
        // selections are sent along with the form id.
        String body = FastJsonUtils.toJsonPreFilter(templateBean, filter);
        String url = isChildForm ? "https://app.example/form/api/instance/component" : "https://app.example/form/api/instance";
        // A PUT whose success is handled under FLAG_RES_UPDATE_USER in CustomResponse.
        okHttpUtils.enqueueAsyPut(url, body, "tag", new OkHttpCallBack(DepartmentSelectListActivity.this, new CustomResponse(FLAG_RES_UPDATE_USER)), true);
    }

    private void handlerUserList(String res) {
        // An empty body shows the empty hint; parsing it then throws a JSONException, which is
        // caught.
        if (TextUtils.isEmpty(res)) {
            tvEmpty.setVisibility(View.VISIBLE);
        }
        try {
            JSONObject object = new JSONObject(res);
            // Expected shape: {memberList: {items: [...]}}. A missing key throws a JSONException,
            // which is caught, leaving the list as it was.
            if (TextUtils.isEmpty(object.getString("memberList"))) {
                return;
            }
            String dataObject = object.getString("memberList");
            JSONObject member = new JSONObject(dataObject);
            if (TextUtils.isEmpty(member.getString("items"))) {
                return;
            }
            //解析人员列表
            List<User> userList = FastJsonUtils.parseJsonToEntityList(member.getString("items"), User.class);
            if (null != userList) {
                // Search results hide the department list, and users in mExistList are dropped
                // before display.
                lvGroup.setVisibility(View.GONE);
                getNotExistUser(userList);
                memberAdapter.setData(userList);
            }
            if (null != memberAdapter.getData() && memberAdapter.getCount() > 0) {
                tvEmpty.setVisibility(View.GONE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handlerTaskUser(String res) {
        if (TextUtils.isEmpty(res)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(res);
            // Only an answer with newUsers closes the page; otherwise it stays open with no
            // message.
            if (TextUtils.isEmpty(object.getString("newUsers"))) {
                return;
            }
            String dataObject = object.getString("newUsers");
            List<TaskInfoUserDetailBean> taskUsers = FastJsonUtils.parseJsonToEntityList(dataObject, TaskInfoUserDetailBean.class);
            Toast.makeText(DepartmentSelectListActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            if (null != taskUsers && taskUsers.size() > 0) {
                intent.putExtra("users", (Serializable) taskUsers);
            }
            setResult(RESULT_OK, intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void handlerStepUser(String res) {
        // The body is not parsed, so any non-empty answer counts as success.
        if (TextUtils.isEmpty(res)) {
            Toast.makeText(DepartmentSelectListActivity.this, getString(R.string.tasktodo_text2), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(DepartmentSelectListActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
        Intent intent = getIntent();
        // Returns the copies built in addStepUser, not the server's answer.
        if (null != taskSelectUsers && taskSelectUsers.size() > 0) {
            intent.putExtra("users", (Serializable) taskSelectUsers);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void handlerUsers(String res) {
        if (TextUtils.isEmpty(res)) {
            // Every early return still counts the answer, so the batch can reach depCount.
            countDepLoaded();
            return;
        }
        try {
            JSONObject object = new JSONObject(res);
            if (TextUtils.isEmpty(object.getString("memberList"))) {
                countDepLoaded();
                return;
            }
            String dataObject = object.getString("memberList");
            JSONObject member = new JSONObject(dataObject);
            if (TextUtils.isEmpty(member.getString("items"))) {
                countDepLoaded();
                return;
            }
            //解析人员列表
            List<UserBean> userList = FastJsonUtils.parseJsonToEntityList(member.getString("items"), UserBean.class);
            List<User> users = coonvertUsers(userList);
            // Members already in mExistList are left out of the submit.
            getNotExistUserTwo(users);
            // Each department's answer is added to the selection taken when OK was pressed. Only
            // when the last of depCount answers arrives is the combined list submitted, using the
            // same role per mode as the OK button.
            if (null == selectUserList) {
                selectUserList = new ArrayList<>();
            }
            if (!StringUtil.isListEmpty(users)) {
                selectUserList.addAll(users);
            }
            countDepLoaded();
        } catch (JSONException e) {
            e.printStackTrace();
            countDepLoaded();
        }
    }

    private void countDepLoaded() {
        // Every answer is counted, also an empty or unparsable one; a failed request is not.
        depLoadCount++;
        // The equality test means the submit fires once per batch; answers counted after that do
        // not match again.
        if (depCount == depLoadCount) {
            if (MemberSelectActivity.FLAG_COPYUSER_TASK == flag) {
                addTaskCopyUsers(2, selectUserList);
            }
            if (MemberSelectActivity.FLAG_EXEXUTE_STEP == flag) {
                addStepUser(1, selectUserList);
            }
            if (MemberSelectActivity.FLAG_COPYUSER_STEP == flag) {
                addStepUser(2, selectUserList);
            }
        }
    }

    @Override
    public void onCallback(Object object, boolean isSuccess, int requestCode) {
        if (null == mHandler) {
            return;
        }
        // mHandler was created on the main thread during construction, so handleMessage updates
        // views there whatever thread calls onCallback.
        Message msg = new Message();
        if (isSuccess) {
            switch (requestCode) {
                case Constants.GETALLMEMBER: //成员列表
                    msg.what = Constants.GETALLMEMBER;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETDEPARTMENTS: //部门列表
                    msg.what = Constants.GETDEPARTMENTS;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.GETMEMBERSBYGROUP: //部门成员列表
                    msg.what = Constants.GETMEMBERSBYGROUP;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.ADDTASKUSERS: //添加负责人，复制人
                    msg.what = Constants.ADDTASKUSERS;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.ADDSTEPUSER:
                    msg.what = Constants.ADDSTEPUSER;
                    msg.obj = object;
                    mHandler.sendMessage(msg);
                    break;
                default:
                    break;
            }
        } else {
            // Every failure, whatever the request, becomes message -1 and a toast.
            msg.what = -1;
            mHandler.sendMessage(msg);
        }
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message ends the progress dialog. On a child page, the first of its two answers
            // already hides it.
            ProgressUtil.dismissProgressDialog();
            switch (msg.what) {
                case Constants.GETALLMEMBER:
                    if (null != msg.obj) {
                        List<User> users = (List<User>) msg.obj;
                        if (null != users) {
                            lvGroup.setVisibility(View.GONE);
                            getNotExistUser(users);
                            memberAdapter.setData(users);
                        }
                    }
                    if (null != memberAdapter.getData() && memberAdapter.getCount() > 0) {
                        tvEmpty.setVisibility(View.GONE);
                    } else {
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                    break;
                case Constants.GETDEPARTMENTS:
                    if (null != msg.obj) {
                        lvGroup.setVisibility(View.VISIBLE);
                        List<DepartmentBean> departments = (List<DepartmentBean>) msg.obj;
                        if (null != departments && departments.size() > 0) {
                            getNotExistDep(departments);
                            adapter.setData(departments);
                            // Cached after exclusions, for restoring once a search is cleared.
                            allGroups = departments;
                        } else {
                            isHasGroup = false;
                        }
                    }

                    // The root page shows departments only, so its member list is set empty.
                    if (!isChildDepertment) {
                        memberAdapter.setData(new ArrayList<User>());
                    }
                    // On the root page no member request is made, so isHasMember stays true and
                    // the hint stays hidden here.
                    if (!isHasGroup && !isHasMember) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        tvEmpty.setVisibility(View.GONE);
                    }
                    break;
                case Constants.GETMEMBERSBYGROUP:
                    if (null != msg.obj) {
                        List<DeparmentUserBean> users = (List<DeparmentUserBean>) msg.obj;
                        if (null != users && users.size() > 0) {
                            // Converts to User and drops members in mExistList. A group whose
                            // members are all excluded yields an empty list, not null, so it still
                            // counts as having members.
                            List<User> list = convertAndSortUser(users);
                            if (null != list) {
                                memberAdapter.setData(list);
                                allUsers = list;
                            } else {
                                isHasMember = false;
                            }
                        } else {
                            isHasMember = false;
                        }
                    }
                    if (!isHasGroup && !isHasMember) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        tvEmpty.setVisibility(View.GONE);
                    }
                    break;
                case Constants.ADDTASKUSERS: //添加负责人
                    ProgressUtil.dismissProgressDialog();
                    if (null != msg.obj) {
                        List<TaskInfoUserDetailBean> taskUsers = (List<TaskInfoUserDetailBean>) msg.obj;
                        Toast.makeText(DepartmentSelectListActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
                        Intent intent = getIntent();
                        if (null != taskUsers && taskUsers.size() > 0) {
                            intent.putExtra("users", (Serializable) taskUsers);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(DepartmentSelectListActivity.this, getString(R.string.tasktodo_text2), Toast.LENGTH_SHORT).show();

                    }
                    break;
                case Constants.ADDSTEPUSER:
                    ProgressUtil.dismissProgressDialog();
                    // A null payload shows the failure toast and keeps the page open.
                    if (null != msg.obj) {
                        Toast.makeText(DepartmentSelectListActivity.this, getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
                        Intent intent = getIntent();
                        if (null != selectUsers && selectUsers.size() > 0) {
                            intent.putExtra("users", selectUsers);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(DepartmentSelectListActivity.this, getString(R.string.tasktodo_text2), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case -1:
                    ToastUtils.show(DepartmentSelectListActivity.this, getString(R.string.taskdetails_text16));
            }
        }
    };

    TagFlowLayout.OnTagClickListener tagClickListener = new TagFlowLayout.OnTagClickListener() {
        @Override
        public boolean onTagClick(View view, int position, XCFlowLayout parent) {
            // A click on breadcrumb entry p collects every index after it. Example: with [all
            // members, A, B], a click on A (p = 1) gives [2]; a click on the last entry gives an
            // empty range.
            DepartmentBean dep = depList.get(position);
            if (null != dep) {
                List<Integer> range = new ArrayList<>();
                for (int i = position + 1; i <= depList.size() - 1; i++) {
                    range.add(i);
                }
                // setBackDate runs first, so this page's result already holds the selection when
                // ActivityController acts on the range.
                setBackDate();
                ActivityController.finishDepSelectActivities(range);
            }
            return true;
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.layout_left:  //返回
                    // Sets the selection result before closing, so the parent receives
                    // RESULT_CODE_DEP_SELECT.
                    setBackDate();
                    finish();
                    break;
                case R.id.layout_right:
                    // Copy-task and copy-step users use role 2 and execute-step users role 1.
                    // Common and form select return the ticks, and form user select saves them
                    // into the form.
                    if (MemberSelectActivity.FLAG_COPYUSER_TASK == flag) {
                        addTaskCopyUser(2);
                    }
                    if (MemberSelectActivity.FLAG_EXEXUTE_STEP == flag) {
                        addStepUser(1);
                    }
                    if (MemberSelectActivity.FLAG_COPYUSER_STEP == flag) {
                        addStepUser(2);
                    }
                    if (MemberSelectActivity.FLAG_COMMON_SELECT == flag) {
                        setReceivers();
                    }
                    if (MemberSelectActivity.FLAG_FORM_SELECT == flag) {
                        setReceivers();
                    }

                    if (MemberSelectActivity.FLAG_FORM_USER_SELECT == flag) {
                        addUserForForm();
                    }
                    break;

            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens a new instance of this page for the tapped department, copying mode, task,
            // phase, workspace, breadcrumb, exclusions, ticks and chips, so the selection
            // continues there.
            DepartmentBean dep = (DepartmentBean) adapter.getItem(position);
            if (null != dep) {
                if (null == depList) {
                    depList = new ArrayList<>();
                }
                //创建子部门的页面
                String departmentId = dep.getId();
                Intent intent = new Intent(DepartmentSelectListActivity.this, DepartmentSelectListActivity.class)
                        .setFlags(flag)
                        .putExtra("groupId", departmentId)
                        .putExtra("title", titleStr)
                        .putExtra("taskId", taskId)
                        .putExtra("mCurrentPhaseId", mCurrentPhaseId);

                intent.putExtra("childFlag", true);
                intent.putExtra("depList", (Serializable) depList);
                intent.putExtra("dep", dep);

                // The child skips its department request when this department has no
                // subdepartments.
                if (dep.getChildDepartmentNum() > 0) {
                    intent.putExtra("isHasChild", true);
                } else {
                    intent.putExtra("isHasChild", false);
                }
                if (null != mExistList && mExistList.size() > 0) {
                    intent.putExtra("existList", mExistList);
                }
                intent.putExtra("existDepList", (Serializable) existDepList);
                intent.putExtra("selectDepList", (Serializable) selectDepList);
                intent.putExtra("workspaceId", workspaceId);
                List<User> userList = memberAdapter.getSelectUsers();
                if (null != userList && userList.size() > 0) {
                    intent.putExtra("selectUsers", (Serializable) userList);
                }
                if (!StringUtil.isListEmpty(recycleViewAdapter.getData())) {
                    intent.putExtra("selectDate", (Serializable) recycleViewAdapter.getData());
                }
                // Form mode also forwards the template, field and endpoint choice, so a child page
                // can save the form itself.
                if (MemberSelectActivity.FLAG_FORM_USER_SELECT == flag) {
                    intent.putExtra("templete", templateBean)
                            .putExtra("layout", layout)
                            .putExtra("isChildForm", isChildForm);
                }
                // The child's result comes back to onActivityResult under REQUEST_CODE_ITEM.
                startActivityForResult(intent, REQUEST_CODE_ITEM);
            }

        }
    };


    AdapterView.OnItemClickListener userOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (MemberSelectActivity.FLAG_SIGLE_SELECT == flag) {
                //更新负责人
                User user = (User) memberAdapter.getItem(position - 1);
                if (null == user) {
                    return;
                }
                Intent intent = getIntent()
                        .putExtra("user", user);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };


    /**
     * Routes one HTTP answer to its handler by the request kind given when the request was queued.
     */
    class CustomResponse implements IOkHttpResponse {

        /**
         * Holds the request kind and hides the page mode field of the same name inside this class.
         */
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            // A failure only dismisses the dialog and shows a toast; no handler runs.
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(DepartmentSelectListActivity.this, getResources().getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody data) {
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            // A missing body or data becomes an empty string, which each handler treats as no
            // content.
            String res = "";
            if (null != data && null != data.getData()) {
                res = data.getData().toString();
            }
            switch (flag) {
                case FLAG_RES_GET_MEMBERS_LIST:
                    handlerUserList(res);
                    break;
                case FLAG_ADD_TASK_USER:
                    handlerTaskUser(res);
                    break;
                case FLAG_ADD_STEP_USER:
                    handlerStepUser(res);
                    break;
                case FLAG_GET_MEMBERS_BYDEP:
                    handlerUsers(res);
                    break;

                case FLAG_RES_UPDATE_USER:
                    //更新表单人员列表
                    Intent intent = getIntent();
                    // Returns the form's whole field map, not only this field's entry.
                    intent.putExtra("UserSelectObjData", (Serializable) templateBean.UserSelectObjData);
                    // RESULT_USER_UPDATE marks a saved form selection. Each parent page passes it on
                    // and finishes.
                    setResult(MemberSelectActivity.RESULT_USER_UPDATE, intent);
                    finish();

                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 去除已经选过的用户
     *
     * @param userList
     */
    private void getNotExistUser(List<User> userList) {
        if (null == userList || userList.size() < 0) {
            return;
        }
        if (null == mExistList || mExistList.size() < 0) {
            return;
        }

        // Removes users whose id equals an id in mExistList. Entries with an empty id on either
        // side are never matched.
        for (User user : mExistList) {

            for (int i = 0; i < userList.size(); i++) {
                User u = userList.get(i);
                if (null != u && !TextUtils.isEmpty(u.getUserId()) && !TextUtils.isEmpty(user.getUserId())) {
                    if (u.getUserId().equals(user.getUserId())) {
                        userList.remove(u);
                    }
                }
            }
        }
    }

    /**
     * 去除已经选过的默认部门
     *
     * @param depList
     */
    private void getNotExistDep(List<DepartmentBean> depList) {
        if (null == depList || depList.size() < 0) {
            return;
        }
        if (null == existDepList || existDepList.size() < 0) {
            return;
        }
        // Same id filter as getNotExistUser, applied to departments against existDepList.
        for (DepartmentBean existDep : existDepList) {
            for (int i = 0; i < depList.size(); i++) {
                DepartmentBean dep = depList.get(i);
                if (null != dep && !TextUtils.isEmpty(dep.getId()) && !TextUtils.isEmpty(existDep.getId())) {
                    if (dep.getId().equals(existDep.getId())) {
                        depList.remove(dep);
                    }
                }
            }
        }
    }


    /**
     * 类型转换
     *
     * @param usersBean
     * @return
     */
    private List<User> coonvertUsers(List<UserBean> usersBean) {
        // Returns null rather than an empty list for no input.
        if (StringUtil.isListEmpty(usersBean)) {
            return null;
        }
        List<User> users = new ArrayList<>();
        for (UserBean user : usersBean) {
            User u = new User();
            u.setUserId(user.getUserId());
            u.setDisplayName(user.getDisplayName());
            users.add(u);
        }
        return users;
    }


    /**
     * 第二次去重处理
     *
     * @param userList
     */
    private void getNotExistUserTwo(List<User> userList) {
        if (null == userList || userList.size() < 0) {
            return;
        }
        // Same id filter as getNotExistUser, applied to the members fetched per department before
        // they join the submit.
        if (StringUtil.isListEmpty(mExistList)) {
            return;
        }
        for (User user : mExistList) {

            for (int i = 0; i < userList.size(); i++) {
                User u = userList.get(i);
                if (null != u && !TextUtils.isEmpty(u.getUserId()) && !TextUtils.isEmpty(user.getUserId())) {
                    if (u.getUserId().equals(user.getUserId())) {
                        userList.remove(u);
                    }
                }
            }
        }
    }

    /**
     * 成员列表的类型转化并去重
     */

    private List<User> convertAndSortUser(List<DeparmentUserBean> departments) {
        // Returns null for no input; otherwise a new User list in response order without the
        // members in mExistList. Example: members u1, u2, u3 with u2 existing give [u1, u3].
        if (null == departments || departments.size() <= 0) {
            return null;
        }

        List<User> list = new ArrayList<>();
        for (DeparmentUserBean dep : departments) {
            boolean isAlready = false;
            if (null != mExistList && mExistList.size() > 0) {
                for (User user : mExistList) {
                    if (TextUtils.isEmpty(user.getUserId()) || TextUtils.isEmpty(dep.getUserId())) {
                        continue;
                    }

                    if (user.getUserId().equals(dep.getUserId())) {
                        isAlready = true;
                        break;
                    }
                }
            }
            if (!isAlready) {
                User user = new User();
                user.setUserId(dep.getUserId());
                user.setDisplayName(dep.getDisplayName());
                list.add(user);
            }
        }
        return list;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result comes, for example, when the system back key closes a child page
        // without setting a result.
        if (RESULT_CANCELED == resultCode) {
            return;
        }
        // This branch handles every child page started from the department list.
        if (REQUEST_CODE_ITEM == requestCode) {
            // A child that finished with a final result passes it on and closes this page too, so
            // a submit on any level closes the whole chain.
            if (RESULT_OK == resultCode) {
                setResult(RESULT_OK, data);
                finish();
            }
            // Adopts the child's selection and offers it to this page's parent with
            // RESULT_CODE_DEP_SELECT.
            if (RESULT_CODE_BACK == resultCode) {
                selectUserList = (List<User>) data.getSerializableExtra("selectUsers");
                selectUserList = (List<User>) data.getSerializableExtra("selectUsers");
                selectDepList = (List<DepartmentBean>) data.getSerializableExtra("selectDeps");
                setResult(RESULT_CODE_DEP_SELECT, data);
                memberAdapter.setUserNames(selectUserList, selectDepList

                );
            }
            // Also restores the chips from the child, then passes the result upward. This page
            // stays open.
            if (RESULT_CODE_DEP_SELECT == resultCode) {
                selectUserList = (List<User>) data.getSerializableExtra("selectUsers");
                selectDepList = (List<DepartmentBean>) data.getSerializableExtra("selectDeps");
                selectDate = (List<DepUserBean>) data.getSerializableExtra("selectDate");
                initSelectDate();
                setResult(RESULT_CODE_DEP_SELECT, data);
                memberAdapter.setUserNames(selectUserList, selectDepList);
            }
            // A saved form selection also closes each page on the way up.
            if (MemberSelectActivity.RESULT_USER_UPDATE == resultCode) {
                setResult(MemberSelectActivity.RESULT_USER_UPDATE, data);
                finish();
            }
        }

    }


    private void setDepNames(DepartmentBean dep, boolean isChecked) {
        if (null == dep) {
            return;
        }
        // A department chip is a DepUserBean with isDep set, holding a User whose id and name are
        // the department's.
        DepUserBean user = new DepUserBean();
        user.isDep = true;
        User userBean = new User();
        userBean.setUserId(dep.getId());
        userBean.setDisplayName(dep.getName());
        user.user = userBean;
        if (isChecked) {
            recycleViewAdapter.addData(user);
        } else {
            recycleViewAdapter.removeData(user);
        }
        // Keeps the newest chip in view after each change.
        recyclerView.scrollToPosition(recycleViewAdapter.getItemCount() - 1);
    }

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the release of Enter triggers a search, and an empty query shows a prompt
            // instead.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event
                    .getAction() == KeyEvent.ACTION_UP) {
                keyword = etQuery.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    ToastUtils.show(DepartmentSelectListActivity.this, "请输入需要搜索的内容");
                } else {
                    hiddenInputMethod();
                    if (TextUtils.isEmpty(keyword)) {
                        initData(true);
                    } else {
                        searchMember();
                    }
                }
            }
            // Returning false leaves the key event to the field's own handling.
            return false;
        }
    };

    TextWatcher textWatcherListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the field undoes a search: the department list reappears with the cached
            // lists and the hint is hidden.
            if (s.length() <= 0) {
                lvGroup.setVisibility(View.VISIBLE);
                adapter.setData(allGroups);
                memberAdapter.setData(allUsers);
                tvEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Lists this level's departments with a check box each. It keeps a per-page tick list,
     * selectDeps, in step with the chain-wide selectDepList and the chip bar.
     */
    class GroupAdapter extends XieZhuBaseAdapter<DepartmentBean> {
        /**
         * Check state by row position, rebuilt on every setData.
         */
        private boolean[] isCheckedArray;
        private Context context;

        public GroupAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setData(List<DepartmentBean> departments) {
            super.setData(departments);
            // Check states are taken from this page's ticks, matched by id.
            isCheckedArray = new boolean[departments.size()];
            for (int i = 0; i < departments.size(); i++) {
                for (DepartmentBean old : selectDeps) {
                    if (old.getId().equals(departments.get(i).getId())) {
                        isCheckedArray[i] = true;
                    }
                }
            }
        }

        /**
         * Departments ticked on this page. It starts empty for each page, so a fresh page's rows
         * start unticked.
         */
        private List<DepartmentBean> selectDeps = new CopyOnWriteArrayList<>();

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_menber_group, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DepartmentBean dep = (DepartmentBean) getItem(position);
            if (null != dep) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The listener is cleared before setChecked so that binding a recycled row does
                // not fire the previous row's listener.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(isCheckedArray[position]);
                if (!TextUtils.isEmpty(dep.getName())) {
                    holder.tvName.setText(dep.getName());
                }
                // Each bind installs a listener tied to this position, which updates the array and
                // the selection lists.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        isCheckedArray[position] = isChecked;
                        setSelectDep(position);
                    }
                });
            }

            return convertView;
        }

        private void setSelectDep(int position) {

            // Unticking removes the department from both lists by id. Ticking adds it to both
            // unless selectDeps already holds that id.
            DepartmentBean dep = (DepartmentBean) getItem(position);
            boolean isChecked = isCheckedArray[position];

            if (!isChecked) {
                for (int i = 0; i < selectDeps.size(); i++) {
                    DepartmentBean old = selectDeps.get(i);
                    if (dep.getId().equals(old.getId())) {
                        // selectDepList may also hold departments chosen on other pages
                        selectDepList.remove(old);
                        // old was added to selectDepList together with selectDeps when it was
                        // ticked.
                        selectDeps.remove(i);
                        break;
                    }
                }
            } else {
                if (null != dep && !TextUtils.isEmpty(dep.getId())) {
                    if (null != selectDeps) {
                        boolean isContains = false;
                        for (DepartmentBean old : selectDeps) {
                            if (dep.getId().equals(old.getId())) {
                                isContains = true;
                                break;
                            }
                        }
                        if (!isContains) {
                            if (null == selectDepList) {
                                selectDepList = new ArrayList<>();
                            }
                            if (null == selectDeps) {
                                selectDeps = new ArrayList<>();
                            }
                            selectDepList.add(dep);
                            selectDeps.add(dep);
                        }
                    }
                }
            }
            // Keeps the chip bar and the member adapter's selection lists in step with the tick.
            setDepNames(dep, isChecked);
            memberAdapter.setUserNames(selectUserList, selectDepList);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            CheckBox checkBox;
            TextView tvName;
        }
    }
}
