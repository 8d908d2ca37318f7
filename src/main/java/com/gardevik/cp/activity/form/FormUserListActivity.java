/*
 * Shows and edits the approver and copy-to user lists of one workflow step, in two tabs backed by
 * two FormUserListFragment instances that are created on first use. The launching intent's flags
 * choose the mode. In create mode, edits change the step's lists locally and the edited step is
 * handed back on exit. In update mode, each add or delete is sent at once as a PUT of the step,
 * and the response either redraws the screen or undoes the change. The activity and both fragments
 * read their lists from the same step bean, and the field flag, set by showFragment, decides which
 * list an add or delete touches.
 */
package com.gardevik.cp.activity.form;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 步骤人员列表
 *
 */

public class FormUserListActivity extends XieZhuBaseActivity {


    /**
     * Tab markers stored in flag; they are passed to the fragment in setParame and must equal the
     * fragment's constants of the same names.
     */
    public static final int FLAG_EXEXUTE_STEP = 12;
    public static final int FLAG_COPYUSER_STEP = 11;

    /**
     * Request code of the member picker, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_ADD = 1;
    private FragmentManager fragmentManager;
    private int flag;
    private String titleStr = "";
    /**
     * The step being edited; its assignees and participators lists are changed in place, and in
     * create mode the whole bean is returned to the caller.
     */
    private TemplateBean.WorkflowBean.StagesBean progressBean;
    /**
     * 根据intent中的数据计算,传递到Fragment
     */
    private boolean canAddAndDel;

    /**
     * Replaced by the step's own list in getIntentData when both template and step arrive, so
     * additions and removals here act on the list that progressBean holds.
     */
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assigneeUsers = new ArrayList<>();
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> copyUsers = new ArrayList<>();
    /**
     * Read from the "isCurrentStep" extra and passed to the fragments, where it turns on the state
     * labels of the approver tab.
     */
    private boolean isCurrentStep;

    /**
     * Mode values compared with intentFlag, which is read from the launching intent's flags rather
     * than from an extra.
     */
    public static final int FLAG_CASE_UPDATE = 10;
    public static final int FLAG_CASE_CREATE = 11;
    /**
     * 前一个Activity传递过来的标记:
     * FLAG_CASE_CREATE 返回时把修改后的步骤带回
     * FLAG_CASE_UPDATE 修改后立即提交
     */
    private int intentFlag;
    private FormUserListFragment executeFrag; //审批人页面
    private FormUserListFragment copyUserFrag; //抄送人页面
    /**
     * Set once a change has taken effect; the back button reports RESULT_OK only when it is true.
     */
    public boolean isUpdate;
    /**
     * Users returned by the last pick; addUserList appends them, refreshView records them, and a
     * failed add uses their count to drop the same number of entries from the end of the list.
     */
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> addUsers;
    /**
     * Kept by delUser so that a failed delete can put the user back at its old position.
     */
    private TemplateBean.WorkflowBean.StagesBean.AssigneesBean lastDelUser;
    private int lastDelIndex = -1;
    /**
     * Union of both lists, rebuilt each time the picker opens and converted into the picker's
     * existList.
     */
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> allUserList = new ArrayList<>();

    private TextView tvExecute, tvCopyUser;
    private ImageView ivExecute, ivCopyUser;
    private Button btnAdd;
    private TemplateBean template;
    private String templateId;

    /**
     * Fragment of the visible tab; every redraw goes through it, so it must be set before any add
     * or delete.
     */
    private FormUserListFragment currentFrag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: getIntentData sets canAddAndDel before initView uses it to show
        // btnAdd, and initFragment runs last because the fragments receive progressBean and
        // canAddAndDel.
        init(R.layout.activity_form_user_list);
        getIntentData();
        initView();
        initTitle();
        initFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_left:
                    // Leaving without an applied change sets no result, so the caller gets
                    // Android's default RESULT_CANCELED.
                    if (isUpdate) {
                        if (FLAG_CASE_CREATE == intentFlag) {
                            // Create mode sends the edited step back inside the same intent that
                            // started this activity, under the key "progressBean".
                            Intent intent = getIntent();
                            intent.putExtra("progressBean", progressBean);
                            setResult(RESULT_OK, intent);
                        }

                        // Update mode has already saved each change on the server, so only success
                        // is reported.
                        if (FLAG_CASE_UPDATE == intentFlag) {//更新任务页面
                            setResult(RESULT_OK);
                        }
                    }
                    finish();
                    break;
                case R.id.tv_execute:
                    fragmentChange(0);
                    break;
                case R.id.tv_copyuser:
                    fragmentChange(1);
                    break;
                case R.id.btn_add:
                    selectUsers();
                    break;
                default:
                    break;
            }
        }
    };

    private void initView() {
        tvExecute = (TextView) findViewById(R.id.tv_execute);
        tvCopyUser = (TextView) findViewById(R.id.tv_copyuser);
        ivExecute = (ImageView) findViewById(R.id.cursor_execute);
        ivCopyUser = (ImageView) findViewById(R.id.cursor_copyuser);
        btnAdd = (Button) findViewById(R.id.btn_add);

        tvExecute.setOnClickListener(onClickListener);
        tvCopyUser.setOnClickListener(onClickListener);
        btnAdd.setOnClickListener(onClickListener);
        if (canAddAndDel) {
            btnAdd.setVisibility(View.VISIBLE);
        } else {
            btnAdd.setVisibility(View.GONE);
        }
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, the FragmentManager brings back the old fragments while
        // executeFrag and copyUserFrag are still null, so showFragment would add new ones next to
        // them; removing the restored ones first keeps one fragment per tab.
        List<Fragment> restored = fragmentManager.getFragments();
        if (restored != null && !restored.isEmpty()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : restored) {
                if (fragment instanceof FormUserListFragment) {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
        // Opens on the approver tab, which also sets flag and currentFrag.
        showFragment(0);
    }

    //从intent中获取参数
    private void getIntentData() {

        Intent intent = getIntent();
        if (intent != null) {
            // The mode travels as the intent's flags; a value other than 10 or 11 leaves both mode
            // branches inactive throughout the class.
            intentFlag = intent.getFlags();
            template = (TemplateBean) intent.getSerializableExtra("template");
            progressBean = (TemplateBean.WorkflowBean.StagesBean) intent.getSerializableExtra("proceed");
            isCurrentStep = intent.getBooleanExtra("isCurrentStep", false);
        }
        if (null != template && null != progressBean) {
            templateId = template._id;
            assigneeUsers = progressBean.assignees;
            copyUsers = progressBean.participators;
            titleStr = progressBean.name;
            // Null lists from the step become empty lists so that addAll and remove work; the
            // step's fields get these lists back only when an add or delete writes them.
            if (assigneeUsers == null) {
                assigneeUsers = new ArrayList<>();
            }
            if (copyUsers == null) {
                copyUsers = new ArrayList<>();
            }
        }
        // Runs last because setCanAdd reads intentFlag, template and progressBean.
        canAddAndDel = setCanAdd();
    }

    private void initTitle() {
        initTitleView(onClickListener);
        titleText.setText(titleStr);
    }

    /**
     * 步骤上的审批/抄送人新增处理
     */
    private void addUserList() {

        // A null or empty pick changes nothing and sends nothing.
        if (!StringUtil.isListEmpty(addUsers)) {
            if (FLAG_EXEXUTE_STEP == flag)//对选择的用户进行保存
            {
                assigneeUsers.addAll(addUsers);
                progressBean.assignees = assigneeUsers;
            }
            if (FLAG_COPYUSER_STEP == flag) {
                copyUsers.addAll(addUsers);
                progressBean.participators = copyUsers;
            }
            // In update mode the server call follows and the redraw waits for its response; in
            // create mode the caller runs refreshView itself.
            if (FLAG_CASE_UPDATE == intentFlag) {
                requestWorkflowUsers(false);
            }
        }
    }

    /**
     * 删除步骤的审批/抄送人
     *
     * @param deluser
     */
    public void delUser(TemplateBean.WorkflowBean.StagesBean.AssigneesBean deluser) {
        if (null == deluser) {
            return;
        }
        // Only the list of the visible tab changes; indexOf returns -1 when the user is absent,
        // and the undo path then skips reinsertion.
        if (FLAG_EXEXUTE_STEP == flag) {
            lastDelUser = deluser;
            lastDelIndex = assigneeUsers.indexOf(deluser);
            assigneeUsers.remove(deluser);
            progressBean.assignees = assigneeUsers;
        }
        if (FLAG_COPYUSER_STEP == flag) {
            lastDelUser = deluser;
            lastDelIndex = copyUsers.indexOf(deluser);
            copyUsers.remove(deluser);
            progressBean.participators = copyUsers;
        }

        // Create mode redraws straight away. Update mode redraws only after the server confirms,
        // or after undoing a failed change.
        if (FLAG_CASE_CREATE == intentFlag) {
            isUpdate = true;
            currentFrag.refreshUserList();
        }
        if (FLAG_CASE_UPDATE == intentFlag) {
            requestWorkflowUsers(true);
        }
    }

    /**
     * 更新工作流 中的该步骤人员时候调用此方法,当前步骤人员数据也用此方法
     */
    private void requestWorkflowUsers(boolean isDel) {
        // Returns before the progress dialog is shown when the template has no stages or the step
        // is missing, so no request is made and nothing is redrawn.
        if (null == template || null == template.workflow || StringUtil.isListEmpty(template.workflow.stages)
            || null == progressBean) {
            return;
        }
        //转换为模板里面的步骤实体
        List<TemplateBean.WorkflowBean.StagesBean> list = new ArrayList<>();
        list.add(progressBean);
        // The body is a bare TemplateBean holding the template id and a workflow with only this
        // step; the SimplePropertyPreFilter limits TemplateBean's serialized properties to _id and
        // workflow.
        TemplateBean bean = new TemplateBean();
        TemplateBean.WorkflowBean workflow = new TemplateBean.WorkflowBean();
        workflow.stages = list;
        bean.workflow = workflow;
        bean._id = templateId;

        String json = FastJsonUtils.toJsonPreFilter(bean,
                new SimplePropertyPreFilter(TemplateBean.class, "_id", "workflow"));

        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // The PUT is sent only in update mode; CustomResponse carries whether the change was a
        // delete so the response can pick its path.
        if (FLAG_CASE_UPDATE == intentFlag) {
            okHttpUtils.enqueueAsyPut("https://api.example/form/api/instance/workflow/stage",
                json, "tag", new OkHttpCallBack(this, new CustomResponse(isDel)), true);
        }
    }

    /**
     * isDel selects the success path. A delete only redraws. An add goes through refreshView so
     * the new users also join allUserList. On failure a toast is shown and the local list
     * change is undone.
     */
    class CustomResponse implements IOkHttpResponse {
        boolean isDel;

        public CustomResponse(boolean isDel) {
            this.isDel = isDel;
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(FormUserListActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
            // The undo acts on the list of whichever tab is visible when the response arrives.
            List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> target =
                    FLAG_EXEXUTE_STEP == flag ? assigneeUsers : copyUsers;
            if (isDel) {
                // Example: removing index 2 from 5 users leaves 4; since 2 ≤ 4, the user goes back
                // to index 2 and the old order returns.
                if (lastDelIndex >= 0 && lastDelIndex <= target.size()) {
                    target.add(lastDelIndex, lastDelUser);
                }
            } else if (!StringUtil.isListEmpty(addUsers) && target.size() >= addUsers.size()) {
                target.subList(target.size() - addUsers.size(), target.size()).clear();
            }
            currentFrag.refreshUserList();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody response) {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(FormUserListActivity.this, getString(R.string.dialog_saving_succ), Toast.LENGTH_SHORT).show();
            if (isDel) {
                isUpdate = true;
                currentFrag.refreshUserList();
            }
            else {
                refreshView();
            }
        }
    }

    /**
     * Marks the list as changed, records the new users in allUserList and redraws the visible tab;
     * it is reached from a create-mode pick and from a successful update-mode add.
     */
    private void refreshView()
    {
        isUpdate = true;
        if (!StringUtil.isListEmpty(addUsers))
        {
            allUserList.addAll(addUsers);
        }
        currentFrag.refreshUserList();
    }


    /**
     * 新建或者编辑跳转到账户选择界面
     */
    private void selectUsers() {
        Intent intent = new Intent(FormUserListActivity.this, MemberSelectActivity.class);
        intent = intent.setFlags(15);

        // allUserList is rebuilt from both lists on each opening of the picker. existList is
        // attached only when it is non-empty.
        allUserList.clear();
        if (!StringUtil.isListEmpty(assigneeUsers)) {
            allUserList.addAll(assigneeUsers);
        }

        if (!StringUtil.isListEmpty(copyUsers)) {
            allUserList.addAll(copyUsers);
        }

        // convertExistUser returns an empty list rather than null when there are no users, and the
        // extra is then left off.
        List<User> existList = convertExistUser();
        if (!StringUtil.isListEmpty(existList)) {
            intent.putExtra("existList", (Serializable) existList);
        }
        intent.putExtra("workspaceId", Constants.getWorkspaceId());
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }

    /**
     * Each existing entry becomes a User carrying only its id and name, so the picker can tell
     * which users the step already has.
     */
    private List<User> convertExistUser() {
        List<User> list = new ArrayList<>();
        if (!StringUtil.isListEmpty(allUserList)) {
            for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean assigneeUser : allUserList) {
                User user = new User();
                user.setUserId(assigneeUser.id);
                user.setName(assigneeUser.name);
                list.add(user);
            }
        }
        return list;
    }


    // 0: 审批人页面, 1: 抄送人页面
    private void fragmentChange(int index) {
        if (index == 0) {
            tvExecute.setTextColor(getResources().getColor(R.color.common_blue));
            tvCopyUser.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            ivExecute.setVisibility(View.VISIBLE);
            ivCopyUser.setVisibility(View.INVISIBLE);
            showFragment(0);
        }
        if (1 == index) {
            tvExecute.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            tvCopyUser.setTextColor(getResources().getColor(R.color.common_blue));
            ivExecute.setVisibility(View.INVISIBLE);
            ivCopyUser.setVisibility(View.VISIBLE);

            showFragment(1);
        }
    }

    /**
     * Hides both fragments and then shows or adds the chosen one in one transaction. On the first
     * visit the fragment is built and setParame is called before it is added, so its parameters
     * are set before its view exists. An index other than 0 or 1 only hides both.
     */
    public void showFragment(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragment(transaction);
        switch (index) {
            case 0: {
                this.flag = FLAG_EXEXUTE_STEP;

                if (executeFrag == null) {
                    executeFrag = new FormUserListFragment();
                    executeFrag.setParame(FLAG_EXEXUTE_STEP, progressBean, canAddAndDel,isCurrentStep);
                    transaction.add(R.id.fragment_content, executeFrag);
                }
                else {
                    transaction.show(executeFrag);
                }
                currentFrag = executeFrag;
            }

            break;
            case 1: {
                this.flag = FLAG_COPYUSER_STEP;

                if (copyUserFrag == null) {
                    copyUserFrag = new FormUserListFragment();
                    copyUserFrag.setParame(FLAG_COPYUSER_STEP, progressBean, canAddAndDel,isCurrentStep);
                    transaction.add(R.id.fragment_content, copyUserFrag);
                }
                else {
                    transaction.show(copyUserFrag);
                }
                currentFrag = copyUserFrag;
            }


            break;
            default:
                break;
        }
        transaction.commit();
    }


    public void hideFragment(FragmentTransaction transaction) {
        if (executeFrag != null) {
            transaction.hide(executeFrag);
        }
        if (copyUserFrag != null) {
            transaction.hide(copyUserFrag);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker also skips the super call's result, since super was already called;
        // nothing changes.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // 从选择用户界面返回
        if (requestCode == REQUEST_CODE_ADD && RESULT_OK == resultCode) {
            List<User> selectusersistmp = (List<User>) data.getSerializableExtra("users");

            if (StringUtil.isListEmpty(selectusersistmp)) {
                return;
            } else {
                addUsers = convertUsers(selectusersistmp);
                // Update mode only stages the lists and sends the PUT, so the redraw waits for the
                // response; create mode redraws at once through refreshView.
                if (FLAG_CASE_UPDATE == intentFlag) {
                    addUserList();
                }
                if (FLAG_CASE_CREATE == intentFlag) {
                    addUserList();
                    refreshView();
                }
            }
        }
    }

    /**
     * Each picked user becomes an entry with its id, its display name and type "user"; a null or
     * empty input gives an empty list.
     */
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> convertUsers(List<User> users) {
        List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> list = new ArrayList<>();
        if (!StringUtil.isListEmpty(users)) {
            for (User user : users) {

                TemplateBean.WorkflowBean.StagesBean.AssigneesBean bean = new TemplateBean.WorkflowBean.StagesBean.AssigneesBean();
                bean.id = user.getUserId();
                bean.name = user.getDisplayName();
                bean.type = "user";
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * Trace: create mode with updateAssigneeParticipator gives true whatever the state; otherwise
     * state 2 gives false; otherwise it needs updateAssigneeParticipator, related, state not -1, a
     * step, and a step state other than 1. For example, update mode with an updatable related
     * template in state 0 but a step in state 1 gives false.
     */
    private boolean setCanAdd() {
        if (null == template) {
            return false;
        }
        if (FLAG_CASE_CREATE == intentFlag && template.updateAssigneeParticipator) {
            return true;
        } else if (2 == template.state) {//流程归档不可操作
            return false;
        } else if (template.updateAssigneeParticipator && template.related && -1 != template.state) {
            if (null == progressBean) {
                return false;
            }
            if (1 == progressBean.state) {//该步骤已经处理完成不可操作
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
