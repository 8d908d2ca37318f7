/*
 * Shows the next-stage assignees passed in the intent as a member list, all of them preselected,
 * and submits a workflow operation for the form instance when the bottom button is pressed.
 * operateCase stamps the current user and the selected members onto the TemplateBean. It
 * serializes a whitelisted subset of the bean's fields and posts it. CustomResponse handles the
 * reply and closes the screen with RESULT_OK on success. The operation code from the intent
 * decides whether anything is sent at all.
 */
package com.gardevik.cp.activity.form;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.MemberAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormNextStateUserSelectActivity extends XieZhuBaseActivity {
    private PullToRefreshListView refreshListView;
    private MemberAdapter mAdapter;
    //流转节点人员
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> nextUsers = new ArrayList<>();
    private ArrayList<User> mExistList = new ArrayList<>();

    public static final int FLAG_COMMON_SELECT = 14;//普通选人
    public static final int FLAG_FORM_USER_SELECT = 16;

    public static final int FLAG_COPYUSER_STEP = 11;
    public static final int FLAG_COPYUSER_TASK = 10;//流程抄送
    public static final int FLAG_EXEXUTE_STEP = 12;//参与人
    public static final int FLAG_FORM_SELECT = 15;//表单选人
    /**
     * Response tags given to CustomResponse are only compared in its switch, so they need only
     * differ from one another: 14 for the submit, 10 to 13 for the rest.
     */
    private static final int FLAG_OPERATE = 14;//操作
    private static final int FLAG_RES_UPDATE_USER = 10;
    private static final int FLAG_RES_GET_MEMBERS = 11;
    private static final int FLAG_RES_GET_RECENT = 12;
    private static final int FLAG_RES_GET_MEMBERS_LIST = 13;

    /**
     * Result code sent back with updated user-select data, distinct from the RESULT_OK used after
     * a submit.
     */
    public static final int RESULT_USER_UPDATE = 50;
    private static final int REQUEST_CODE_GROUP = 10;
    private int flag;
    private String workspaceId;
    private Map<String, TemplateBean.UserSelectBean> userMap = new HashMap<>();
    private TemplateBean templateBean;
    private int operateCode;
    private TextView tvBottom;
    private boolean isChildForm;
    private TemplateBean.LayoutBean.FieldsBean layout;
    private TemplateBean.UserSelectBean userBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_next_state_user_select);
        getIntentData();
        initTitle();
        initView();
        // initViewDate fills the adapter created in initView, so it runs after it; getIntentData
        // runs first so nextUsers is known.
        initViewDate();
    }

    private void initView(){
        refreshListView = (PullToRefreshListView) findViewById(R.id.lv_member);
        tvBottom = (TextView) findViewById(R.id.tv_bottom);
        tvBottom.setOnClickListener(onClickListener);
        mAdapter = new MemberAdapter(this);
        mAdapter.checkBoxIsSquar = true;
        mAdapter.isFormNextState(true, tvBottom);
        mAdapter.setFlag(1);
        // Pull-to-refresh is off; the list only shows the passed-in assignees.
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        View emptyView = initEmptyView(getResources().getString(R.string.text_member_null));
        refreshListView.setEmptyView(emptyView);
        refreshListView.setAdapter(mAdapter);
    }
    private void initViewDate(){
        List<User> userList = convertAssigneerToUser(nextUsers);
        mAdapter.setData(userList);
        // Every assignee starts selected; the selection is held in a separate list object from the
        // shown data.
        if (!StringUtil.isListEmpty(userList)){
            List<User> selectList = new ArrayList<>();
            selectList.addAll(userList);
            mAdapter.setSelectUsers(selectList);
        }
    }

    private void  getIntentData(){
        Intent intent = getIntent();
        if ( null == intent ) {
            return;
        }
        // flag comes from the intent's flags, not from an extra.
        flag = intent.getFlags();
        workspaceId = intent.getStringExtra("workspaceId");
        if (TextUtils.isEmpty(workspaceId)){
            // Falls back to the global workspace when the caller passes none.
            workspaceId = Constants.getWorkspaceId();
        }
        // May be null if the caller omits it; convertAssigneerToUser then returns null.
        nextUsers = (ArrayList<TemplateBean.WorkflowBean.StagesBean.AssigneesBean>) intent.getSerializableExtra("nextUsers");
        templateBean = (TemplateBean) intent.getSerializableExtra("bean");
        operateCode = intent.getIntExtra("operateCode", -1);
    }

    private List<User> convertAssigneerToUser(List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees){
        // Returns null, not an empty list, for null or empty input, so the adapter gets null when
        // there are no assignees.
        if (StringUtil.isListEmpty(assignees)){
            return null;
        }
        List<User> users = new ArrayList<>();
        for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean assignee : assignees) {
            User user = new User();
            // Only id and name are carried over; the other assignee fields are dropped.
            user.setUserId(assignee.id);
            user.setDisplayName(assignee.name);
            users.add(user);
        }
        return users;
    }

    private void initTitle(){
        initTitleView(null);
        titleLeftText.setText(getString(R.string.cancel));
        titleText.setText(getString(R.string.form_nextstate_title));
    }
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.tv_bottom) {
                operateCase();
            }
        }
    };

    /**
     * 审批操作
     */
    private void operateCase(){
        // Without a bean or a logged-in user, the tap does nothing and no dialog appears.
        if ( null == templateBean || TextUtils.isEmpty(Constants.currentUserId)) {
            return;
        }
        String currentUserId = Constants.currentUserId;
        // who and nextStageAssignees are set on the shared bean before the code check, so they
        // stay changed even when nothing is sent.
        templateBean.who = currentUserId;
        templateBean.nextStageAssignees = getTemplateAssignee();
        SimplePropertyPreFilter filter = null;
        // only these operation codes are submitted to the workflow
        if ( 2 == operateCode || 3 == operateCode || 5 == operateCode){
            templateBean.operationCode = operateCode;
            // Only these six fields are serialized into the body; every other TemplateBean field
            // is left out of the request.
            filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "comment", "operationCode", "who", "layout", "nextStageAssignees");

        }
        if ( null == filter) {
            // Example: operateCode 4, or the default -1 when the extra is missing, leaves filter
            // null and returns before any request.
            return;
        }
        String bodyJson = FastJsonUtils.toJsonPreFilter(templateBean, filter);
        // The dialog is dismissed in CustomResponse, both on failure and after a successful
        // submit.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // Tagging the response FLAG_OPERATE sends onResponseSuccess into the submit branch.
        CustomResponse customResponse = new CustomResponse(FLAG_OPERATE);
        OkHttpCallBack callBack = new OkHttpCallBack(this, customResponse);

        String url = "https://api.example/form/api/instance/workflow/execute";
        okHttpUtils.enqueueAsyPost(url, bodyJson, "tag",
                callBack, true);
    }

    private List<TemplateBean.NextStageAssignee> getTemplateAssignee(){
        List<User> userList = mAdapter.getSelectUsers();
        // With no member selected this returns null, so nextStageAssignees is null on the bean.
        if (StringUtil.isListEmpty(userList)) {
          return null;
        }
        List<TemplateBean.NextStageAssignee> selectUserList = new ArrayList<>();
        for(User user: userList){
            TemplateBean.NextStageAssignee newUser = new TemplateBean.NextStageAssignee();
            newUser.id = user.getUserId();
            newUser.displayName = user.getDisplayName();
            newUser.name = user.getDisplayName();
            // Each entry is marked selected, typed "user" and given operation code 0; the display
            // name fills both name fields.
            newUser.selected = true;
            newUser.type = "user";
            newUser.operationCode = 0;
            selectUserList.add(newUser);
        }
        return selectUserList;
    }

    /**
     * 更新UserSelect控件数据
     */
    private void UpdateUserSelectToCase(){
        ProgressUtil.showProgressDialog(this, getString(R.string.dialog_doing));
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(TemplateBean.class, "_id", "UserSelectObjData");
        FastJsonUtils.toJsonPreFilter(templateBean, filter);
    }

    class CustomResponse implements IOkHttpResponse {
        /**
         * Shadows the activity's flag; it holds the response tag given at construction.
         */
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            // The list's mode is DISABLED, so this only ends any refresh state it may hold.
            refreshListView.onRefreshComplete();
            Toast.makeText(FormNextStateUserSelectActivity.this, getResources().getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody responseBody) {
            LogMgr.d("******onResponseSuccess");
            refreshListView.onRefreshComplete();
            String jsonData = null;
            if (responseBody != null && responseBody.getData() != null && !TextUtils.isEmpty(responseBody.getData().toString())) {
                jsonData = responseBody.getData().toString();
            }
            switch (flag){
                // Returns the bean's user-select data to the caller with RESULT_USER_UPDATE and
                // closes.
                case FLAG_RES_UPDATE_USER:{
                    Intent intent = getIntent();
                    intent.putExtra("UserSelectObjData", (Serializable)templateBean.UserSelectObjData);
                    setResult(RESULT_USER_UPDATE, intent);
                    finish();
                    break;
                }
                case FLAG_OPERATE:{
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(FormNextStateUserSelectActivity.this, getString(R.string.dialog_doing_succ), Toast.LENGTH_SHORT).show();
                    // A plain RESULT_OK with no data tells the caller the operation went through.
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
            }
        }
    }
}
