/*
 * Binds one list row per workflow stage of a TemplateBean. Each row shows the stage name, a
 * colored status and a nested list of per-person operations. getView styles the row through
 * setStateView, which compares each stage's id with the template's current stage, and fills the
 * member line and nested list through setStateUsers. The template and the create-case flag are
 * shared by every row, so both setters should run before the list binds. In create-case mode the
 * first row fetches the creator's name over HTTP, and AdapterResponse fills that row's nested
 * adapter when the reply arrives. Tapping a row's member area hands the stage and its position to
 * the hosting activity.
 */
package com.gardevik.cp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.activity.form.FormProceedActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.ListViewWithScrollview;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Items are the workflow stages, held by the base adapter and read through getItem and
 * data.size().
 */
public class FormProceedAdapter extends XieZhuBaseAdapter<TemplateBean.WorkflowBean.StagesBean> {
    private TemplateBean templateBean;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Snapshot of templateBean.currentStage taken in setTemplateBean. When it is zero or less,
     * setStateView applies no status style to any row.
     */
    private long currentState;
    /**
     * When true, every row gets the gray style and the first row loads its creator over the
     * network instead of from the stage's assignees.
     */
    private boolean isCreateCase = false;//是否是创建案件页面

    public FormProceedAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Must be called before the list binds, because setStateUsers reads templateBean fields
     * without a null check. currentState is copied here and is not refreshed if the bean changes
     * later.
     */
    public void setTemplateBean(TemplateBean templateBean) {
        this.templateBean = templateBean;
        this.currentState = templateBean.currentStage;
    }

    /**
     * Takes effect on the next bind; rows already on screen keep their look until the list
     * redraws.
     */
    public void isCreateCase(boolean isCreat){
        this.isCreateCase = isCreat;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_form_proceed, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layoutUsers = (LinearLayout)convertView.findViewById(R.id.layout_task_user);
            viewHolder.layoutProceed = (LinearLayout)convertView.findViewById(R.id.layout_details_proceed);
            viewHolder.tvUserNames = (TextView)convertView.findViewById(R.id.tv_users);
            viewHolder.tvPhaseName = (TextView)convertView.findViewById(R.id.tv_state_name);
            viewHolder.tvUserNum = (TextView)convertView.findViewById(R.id.tv_user_num);
            viewHolder.ivPhaseState = (ImageView)convertView.findViewById(R.id.iv_phase_state);
            viewHolder.lvProceedDetails = (ListViewWithScrollview)convertView.findViewById(R.id.lv_proceed);
            viewHolder.divider = (View)convertView.findViewById(R.id.view_divider);
            viewHolder.dividerTop = (View)convertView.findViewById(R.id.view_divider_top);
            viewHolder.ivLast = (ImageView)convertView.findViewById(R.id.iv_last);
            viewHolder.tvNoUser = (TextView)convertView.findViewById(R.id.tv_no_users);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.pos = position;

        TemplateBean.WorkflowBean.StagesBean progressBean = getItem(position);
        if (progressBean == null) {
            return null;
        }
        // The trailing arrow appears only under the last stage; with three stages, only position 2
        // shows it.
        if (position == data.size()-1) {
            viewHolder.ivLast.setVisibility(View.VISIBLE);
        }else {
            viewHolder.ivLast.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the space, so the first row lines up with the others
        // while its upper connector is hidden.
        if (position == 0){
            viewHolder.dividerTop.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.dividerTop.setVisibility(View.VISIBLE);
        }
        if(!TextUtils.isEmpty(progressBean.name)){
            viewHolder.tvPhaseName.setText(progressBean.name);
        }
        // Stages with a negative state skip styling entirely.
        if (progressBean.state >= 0){
            setStateView(progressBean.state, progressBean.id, viewHolder,position);
        }
        setStateUsers(progressBean, viewHolder,position);

        // A new listener is made on every bind, so a recycled row reports the stage it currently
        // shows, not the one it was inflated for.
        viewHolder.layoutUsers.setOnClickListener(new UserOnClickListener(progressBean,position));
        return convertView;
    }

    /**
     * Captures the stage and position at bind time and passes them to the host on tap.
     */
    class UserOnClickListener implements View.OnClickListener{
        TemplateBean.WorkflowBean.StagesBean progressBean;
        private int pos;
        public UserOnClickListener(TemplateBean.WorkflowBean.StagesBean progressBean,int pos) {
            this.progressBean = progressBean;
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            if(progressBean == null){
                return;
            }
            // Only these two host activity types handle the tap; with any other context the click
            // does nothing.
            if (context instanceof FormProceedActivity) {
                ((FormProceedActivity) context).goProceedUserList(progressBean,pos);
            }else if(context instanceof CaseDetailActivity){
                ((CaseDetailActivity) context).goProceedUserList(progressBean,pos);
            }
        }
    }

    class ViewHolder {
        private LinearLayout layoutUsers;
        private LinearLayout layoutProceed;
        private TextView tvUserNames;
        private TextView tvPhaseName;
        private TextView tvUserNum;
        private ImageView ivPhaseState;
        private View divider;
        private View dividerTop;
        private ListViewWithScrollview lvProceedDetails;
        private TextView tvNoUser;
        private int pos;
        private boolean isRefresh;
        private ImageView ivLast;
    }

    /**
     * Picks one of five styles. Example: with currentState 7, the stage with id 7 gets the timeout
     * style if the template is expired and the ongoing style otherwise. If it is the last row and
     * template state is not 16, it gets the finished style instead. A stage with id 3 and state 1
     * is finished. Any other stage gets the light-blue not-started style.
     */
    private void setStateView(int state,long stageId,ViewHolder viewHolder,int pos){
        if(isCreateCase){
            setNotStartState(viewHolder);
        }else if(templateBean != null){
            // A currentState of zero or less applies no style here.
            if(0<currentState){
                if(currentState==stageId){//当前阶段
                    // The current stage in the last row counts as finished, unless the template
                    // state is 16.
                    if(getCount()-1 ==pos && templateBean.state!=16){
                        setFinishState(viewHolder);
                    }else{
                        if(templateBean.expired){//超时
                            setTimeoutState(viewHolder);
                        }else{
                            setOngoingState(viewHolder);
                        }
                    }
                }else if(1 == state){//所有的完成阶段
                    setFinishState(viewHolder);
                }else {
                    // setNotstartState (light blue) is not setNotStartState (gray), which is used
                    // only in create mode.
                    setNotstartState(viewHolder);
                }
            }
        }


    }

    /**
     * Attaches a fresh OperationAdapter to the row's nested list on every bind. Row 0 hides the
     * member line and shows a single creator entry. The last row hides it unless template state is
     * 16. Every other row shows member names, a head count and the operation list.
     */
    private void setStateUsers(TemplateBean.WorkflowBean.StagesBean progressBean,ViewHolder viewHolder,int pos){

        List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees = progressBean.assignees;
        List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> participators = progressBean.participators;

        OperationAdapter adapter = new OperationAdapter(context);
        viewHolder.lvProceedDetails.setAdapter(adapter);
        ArrayList<OpetateBean> pbList = new ArrayList<>();
        if(pos == 0){
            viewHolder.layoutUsers.setVisibility(View.GONE);
            // An empty list is set at once; the network reply later replaces it with the creator
            // row. With an empty _id or no assignees, the row stays empty. Each bind of this row
            // in create mode starts a new request.
            if(isCreateCase){//创建案件时候只显示创建
                if(!TextUtils.isEmpty(templateBean._id) && !StringUtil.isListEmpty(assignees)){
                    TemplateBean.WorkflowBean.StagesBean.AssigneesBean user = assignees.get(0);
                    getUserInfo(templateBean.workspaceId,user.id,adapter);//获取用户信息
                }
                adapter.setData(pbList);
            }else{
                // The first assignee is taken as the creator, with templateBean.createdAt as the
                // time; with no assignees the list stays empty.
                if(templateBean.state >= 0 && !StringUtil.isListEmpty(assignees)){
                    TemplateBean.WorkflowBean.StagesBean.AssigneesBean user = assignees.get(0);
                    if(user!=null){
                        OpetateBean bean = new OpetateBean();
                        bean.title = user.name;
                        bean.content = " 创建";
                        bean.time = templateBean.createdAt;
                        List<OpetateBean> creatorList = new ArrayList<>();
                        creatorList.add(bean);
                        adapter.setData(creatorList);
                    }
                }
            }
        }else{
            // Uses the same condition under which setStateView treats the current last stage as
            // finished, so that row shows no members.
            if(templateBean.state != 16 && getCount()-1==pos){
                viewHolder.layoutUsers.setVisibility(View.GONE);
            }else{
                viewHolder.layoutUsers.setVisibility(View.VISIBLE);
                // With neither assignees nor participators, only the "no users" text is shown.
                if(StringUtil.isListEmpty(assignees) && StringUtil.isListEmpty(participators)){
                    viewHolder.tvUserNames.setVisibility(View.GONE);
                    viewHolder.tvUserNum.setVisibility(View.GONE);
                    viewHolder.tvNoUser.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.layoutUsers.setVisibility(View.VISIBLE);
                    // Operation entries are built from assignees only; participators appear only
                    // in the name line.
                    String memeberNames =getMemeberNames(assignees,participators);
                    if (!TextUtils.isEmpty(memeberNames)){
                        setOpetareList(progressBean,assignees,adapter);
                        viewHolder.tvUserNames.setVisibility(View.VISIBLE);
                        viewHolder.tvUserNum.setVisibility(View.VISIBLE);
                        viewHolder.tvNoUser.setVisibility(View.GONE);
                        viewHolder.tvUserNames.setText(memeberNames);
                        // The count adds whichever lists are present. Example: 2 assignees and 1
                        // participator give "共3人".
                        int num = 0;
                        if(assignees!=null && participators!=null){
                            num = participators.size() + assignees.size();
                        }else if(assignees==null){
                            num = participators.size();
                        }else{
                            num = assignees.size();
                        }
                        viewHolder.tvUserNum.setText("共"+num+"人");
                    }else{
                        viewHolder.tvUserNames.setVisibility(View.GONE);
                        viewHolder.tvUserNum.setVisibility(View.GONE);
                        viewHolder.tvNoUser.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog that both AdapterResponse callbacks dismiss. MessageFormat places
     * the workspace id and member id into the route. The reply is delivered to an AdapterResponse
     * holding this row's nested adapter.
     */
    private void getUserInfo(String wsId,String userId,final OperationAdapter adapter){
        ProgressUtil.showProgressDialog(context,context.getResources().getString(R.string.dialog_wait));
        String apiRoutePath = MessageFormat.format("https://api.example/workspace/api/v2017/ws/{0}/members/basicinfo?memberIds={1}",wsId,userId);
        OkHttpUtils okHttpUtils = new OkHttpUtils();
        okHttpUtils.enqueueAsyGet(apiRoutePath, "case list", new OkHttpCallBack(context,new AdapterResponse(adapter)),true);
    }

    /**
     * Builds one entry per assignee for the current stage or for a finished stage (state 1). Every
     * other stage, and a null stage or empty assignee list, ends with an empty nested list.
     */
    private void setOpetareList(TemplateBean.WorkflowBean.StagesBean stagesBean,List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees,final OperationAdapter adapter){
        List<OpetateBean> pbList = new ArrayList<>();
        if(stagesBean != null){
            if(!StringUtil.isListEmpty(assignees)){
                if(stagesBean.id == templateBean.currentStage || 1 ==stagesBean.state){
                    for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean assignBean : assignees) {
                        OpetateBean bean = new OpetateBean();
                        bean.title = assignBean.name;
                        bean.operationComment = assignBean.operationComment;
                        // Code 0 is marked red with text_not_done and gets no time. Codes 2, 3, 5
                        // and 13 get gray text from their own string resource, plus the operation
                        // time.
                        if(0==assignBean.operationCode){
                            bean.isRed = true;
                            bean.content = context.getResources().getString(R.string.text_not_done);
                        }
                        if(2==assignBean.operationCode){
                            bean.isRed = false;
                            bean.content = context.getResources().getString(R.string.text_already_agree);
                            bean.time = assignBean.operationTime;
                        }
                        if(3==assignBean.operationCode){
                            bean.isRed = false;
                            bean.content = context.getResources().getString(R.string.text_already_confirm);
                            bean.time = assignBean.operationTime;
                        }
                        if(5==assignBean.operationCode){
                            bean.isRed = false;
                            bean.content = context.getResources().getString(R.string.common_reserve);
                            bean.time = assignBean.operationTime;
                        }
                        if(13==assignBean.operationCode){
                            bean.isRed = false;
                            bean.content = context.getResources().getString(R.string.case_operation_stop);
                            bean.time = assignBean.operationTime;
                        }
                        // For any other code, content stays null and time stays 0, so
                        // OperationAdapter shows only the name and any comment.
                        pbList.add(bean);
                    }
                }
            }
        }
        adapter.setData(pbList);
    }

    /**
     * One line of the nested list. A time of 0 or less means no time is shown.
     */
    class OpetateBean{
        private String title;
        private String content;
        private long time;
        private boolean isRed = false;
        private String operationComment;
    }

    /**
     * Nested list adapter. Each bean field maps to one TextView, and any empty field is hidden
     * rather than left blank.
     */
    class OperationAdapter extends XieZhuBaseAdapter<OpetateBean> {
        private Context context;
        private LayoutInflater inflater;

        OperationAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_form_proceed_operation, parent, false);
                viewHolder = new OperationAdapter.ViewHolder();
                viewHolder.tvOpTitle = (TextView)convertView.findViewById(R.id.tv_op_title);
                viewHolder.tvOpContent = (TextView)convertView.findViewById(R.id.tv_op_content);
                viewHolder.tvOpTime = (TextView)convertView.findViewById(R.id.tv_op_time);
                viewHolder.tvTip = (TextView)convertView.findViewById(R.id.tv_op_tip);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (OperationAdapter.ViewHolder)convertView.getTag();
            }
            OpetateBean bean = getItem(position);
            if(bean != null){
                if ( TextUtils.isEmpty(bean.title)){
                    viewHolder.tvOpTitle.setVisibility(View.GONE);
                }else {
                    viewHolder.tvOpTitle.setVisibility(View.VISIBLE);
                    viewHolder.tvOpTitle.setText(bean.title);
                }

                if(TextUtils.isEmpty(bean.content)){
                    viewHolder.tvOpContent.setVisibility(View.GONE);
                }else {
                    viewHolder.tvOpContent.setVisibility(View.VISIBLE);
                    viewHolder.tvOpContent.setText(bean.content);
                    if(bean.isRed){
                        // Orange marks entries flagged isRed, which setOpetareList sets for code
                        // 0. All other entries are dark gray.
                        viewHolder.tvOpContent.setTextColor(context.getResources().getColor(R.color.common_orange));
                    }else {
                        viewHolder.tvOpContent.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
                    }
                }

                // Positive times are formatted as yyyy-MM-dd HH:mm through DateUtil; zero or
                // negative hides the view.
                if(0>=bean.time){
                    viewHolder.tvOpTime.setVisibility(View.GONE);
                }else {
                    viewHolder.tvOpTime.setVisibility(View.VISIBLE);
                    viewHolder.tvOpTime.setText(DateUtil.getDateString(bean.time, "yyyy-MM-dd HH:mm"));
                }
                if(TextUtils.isEmpty(bean.operationComment)){
                    viewHolder.tvTip.setVisibility(View.GONE);
                }else {
                    viewHolder.tvTip.setVisibility(View.VISIBLE);
                    viewHolder.tvTip.setText(bean.operationComment);
                }
            }
            return convertView;
        }

        class ViewHolder{
            private TextView tvOpTitle;
            private TextView tvOpContent;
            private TextView tvOpTime;
            private TextView tvTip;
        }
    }

    /**
     * Gray style applied to every row in create mode. It uses the same resources as
     * setFinishState.
     */
    private void setNotStartState(ViewHolder viewHolder){
        viewHolder.tvPhaseName.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
        viewHolder.tvPhaseName.setBackgroundResource(R.drawable.bg_btn_gray_conner_3);
        viewHolder.ivPhaseState.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        viewHolder.dividerTop.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        viewHolder.divider.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        viewHolder.ivLast.setImageResource(R.drawable.img_down_gray);
    }
    /**
     * Expired current stage: orange label and dot, light-blue connectors.
     */
    private void setTimeoutState(ViewHolder viewHolder){
        viewHolder.tvPhaseName.setTextColor(context.getResources().getColor(R.color.white));
        viewHolder.tvPhaseName.setBackgroundResource(R.drawable.bg_btn_orange_conner_3);
        viewHolder.ivPhaseState.setBackgroundColor(context.getResources().getColor(R.color.common_orange));
        viewHolder.dividerTop.setBackgroundColor(context.getResources().getColor(R.color.common_blue_light_2));
        viewHolder.divider.setBackgroundColor(context.getResources().getColor(R.color.common_blue_light_2));
        viewHolder.ivLast.setImageResource(R.drawable.img_down_blue_light);
    }
    /**
     * Current stage within time: blue label and dot, gray upper connector, light-blue lower
     * connector.
     */
    private void setOngoingState(ViewHolder viewHolder){
        viewHolder.tvPhaseName.setTextColor(context.getResources().getColor(R.color.white));
        viewHolder.tvPhaseName.setBackgroundResource(R.drawable.bg_btn_blue_conner_3);
        viewHolder.ivPhaseState.setBackgroundColor(context.getResources().getColor(R.color.common_blue));
        viewHolder.dividerTop.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        viewHolder.divider.setBackgroundColor(context.getResources().getColor(R.color.common_blue_light_2));
        viewHolder.ivLast.setImageResource(R.drawable.img_down_blue_light);
    }
    private void setFinishState(ViewHolder viewHolder){
        viewHolder.tvPhaseName.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
        viewHolder.tvPhaseName.setBackgroundResource(R.drawable.bg_btn_gray_conner_3);
        viewHolder.ivPhaseState.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        viewHolder.dividerTop.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        viewHolder.divider.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        viewHolder.ivLast.setImageResource(R.drawable.img_down_gray);
    }
    /**
     * Stages not yet reached: light-blue label, dot and connectors.
     */
    private void setNotstartState(ViewHolder viewHolder){
        viewHolder.tvPhaseName.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
        viewHolder.tvPhaseName.setBackgroundResource(R.drawable.bg_btn_blue_light_conner_3);
        viewHolder.ivPhaseState.setBackgroundColor(context.getResources().getColor(R.color.common_blue_light_2));
        viewHolder.dividerTop.setBackgroundColor(context.getResources().getColor(R.color.common_blue_light_2));
        viewHolder.divider.setBackgroundColor(context.getResources().getColor(R.color.common_blue_light_2));
        viewHolder.ivLast.setImageResource(R.drawable.img_down_blue_light);
    }

    /**
     * Joins assignee names and participator names (the latter suffixed "(抄送)") with a full-width
     * comma, then drops the trailing one. Example: assignees [A, B] and participator [C] give
     * "A，B，C(抄送)". setStateUsers calls it only when at least one list has entries, so the buffer
     * is not empty.
     */
    private String getMemeberNames(List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assignees,List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> copys){
        StringBuffer memberNames = new StringBuffer();
        if( !StringUtil.isListEmpty(assignees)){
            for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean assigneesBean : assignees) {
                memberNames.append(assigneesBean.name+"，");//中文逗号
            }
        }
        if( !StringUtil.isListEmpty(copys)){
            for (TemplateBean.WorkflowBean.StagesBean.AssigneesBean copysBean : copys) {
                memberNames.append(copysBean.name+"(抄送)"+"，");
            }
        }
        String trimmedNames;
        String lastChar = memberNames.toString().substring(memberNames.toString().length()-1);
        // Every appended name ends with the full-width comma, so this branch is taken whenever
        // something was appended.
        if(("，").equals(lastChar)){
            trimmedNames = memberNames.toString().substring(0,memberNames.toString().length()-1);
        }else{
            trimmedNames = "";
        }
        return trimmedNames;
    }

    /**
     * Turns the member-info reply into the single creator entry for the first row. An empty result
     * returns without touching the adapter, leaving the empty list set in setStateUsers.
     */
    private void handlerUserInfo(String result,OperationAdapter adapter) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        List<UserBean> list = (List<UserBean>) FastJsonUtils.parseJsonToEntityList(result, UserBean.class);
        if (!StringUtil.isListEmpty(list)) {
            // Only the first returned member is used; the request asks for one member id.
            UserBean userBean = list.get(0);
            if(userBean!=null){
                OpetateBean bean = new OpetateBean();
                bean.title = userBean.getDisplayName();
                bean.content = " 创建";
                // The time comes from the template's creation time, not from the user record.
                bean.time = templateBean.createdAt;
                List<OpetateBean> pbList = new ArrayList<>();
                pbList.add(bean);
                adapter.setData(pbList);
            }
        }
    }

    /**
     * Holds the nested adapter that was current when the request started. If the row rebinds
     * first, the reply fills that earlier adapter instance.
     */
    class AdapterResponse implements IOkHttpResponse {

        private OperationAdapter adapter;
        public AdapterResponse(OperationAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            // After the dialog is dismissed, the failure toast uses taskdetails_text16 and the
            // nested list stays empty.
            Toast.makeText(context, context.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody httpResponseBody) {
            ProgressUtil.dismissProgressDialog();
            // A null body, null data or empty data text passes "", which handlerUserInfo ignores.
            String infos = "";
            if (httpResponseBody != null
                    && httpResponseBody.getData() != null
                    && !TextUtils.isEmpty(httpResponseBody.getData().toString())) {
                infos = httpResponseBody.getData().toString();
            }
            handlerUserInfo(infos,adapter);
        }
    }
}
