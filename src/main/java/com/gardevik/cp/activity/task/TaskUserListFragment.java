/*
 * Shows the executors or the copy recipients of one task phase and lets the user delete one by
 * swiping a row. setParame must run before the view is created, because onViewCreated,
 * initSwipeView and setUserListByPos read the flag, position, end state and phase list it stores.
 * A delete runs through a chain of calls: onMenuItemClickListener, handlerDelUser, showDelDialog,
 * DelOnClickListener, then deleteStepUser, which sends the request through TaskService. The reply
 * arrives in onCallback, which passes it to mHandler, and mHandler updates the rows. The fields
 * delPos, isAllExecutedCurrStep and commonDialog carry state between these steps.
 */
package com.gardevik.cp.activity.task;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TaskInfoProgressBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.swipeMenu.lib.SwipeMenu;
import com.gardevik.swipeMenu.lib.SwipeMenuCreator;
import com.gardevik.swipeMenu.lib.SwipeMenuItem;
import com.gardevik.swipeMenu.lib.SwipeMenuListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @包名: com.gardevik.cp.activity.task
 * @类描述: 执行人/抄送人 列表
 */
public class TaskUserListFragment extends Fragment implements ThreadCallback{

    private SwipeMenuListView listview;
    private TextView tvEmpty;
    private UserAdapter adapter;
    /**
     * Row index of the pending delete, recorded by deleteStepUser and read by refreshUserList once
     * the server reports success; stays -1 until a request is sent.
     */
    private int delPos = -1;
    private Dialog commonDialog;   //删除确认弹出框
    //状态表示
    public static final int FLAG_COPYUSER_STEP = 11;
    /**
     * The two flag values choose the user type: executors map to type 1 and copy recipients to
     * type 2, both when filtering rows and in the userType field sent to the server.
     */
    public static final int FLAG_EXEXUTE_STEP = 12;
    /**
     * Set only by setParame; refreshProceedUser takes its own flag argument and leaves this field
     * unchanged.
     */
    private int flag;
    private String taskId;
    private String mCurrentPhaseId;
    /**
     * Read once in initSwipeView, so a later change does not add or remove the swipe menu.
     */
    private boolean isEnd;
    /**
     * True when the shown phase has state 2 or 16; it drives the state badge and the
     * last-unexecuted check in handlerDelUser.
     */
    private boolean isCurrentStep;      //当前阶段：可删除人员标示
    private TaskService mTaskService;
    private View mRet;
    /**
     * Index into proceedsList used for the first fill in onViewCreated.
     */
    private int statePos = -1;
    private List<TaskInfoProgressBean> proceedsList = new ArrayList<TaskInfoProgressBean>();
    /**
     * Set in handlerDelUser, cleared on cancel or on a failed delete, and on success makes the
     * activity's showNextDialog run.
     */
    private boolean isAllExecutedCurrStep; //删除的是当前阶段最后一个未执行的执行人

    /**
     * Every user of the shown phase as returned by its bean; mTaskInfoUsers holds only the rows of
     * one type that the adapter shows.
     */
    private List<TaskInfoUserDetailBean> allUserList = new ArrayList<TaskInfoUserDetailBean>();  //所有user
    private List<TaskInfoUserDetailBean> mTaskInfoUsers = new ArrayList<TaskInfoUserDetailBean>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in mRet because initView finds its widgets through this view.
        mRet = inflater.inflate(R.layout.fragment_task_user_list, container, false);
        return mRet;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mTaskService = new TaskService(getActivity());
        initView();

        // If setParame was never called, flag is 0, neither branch runs and the list stays empty.
        if(FLAG_EXEXUTE_STEP ==flag) {
            setUserListByPos(statePos, 1);
        }
        if(FLAG_COPYUSER_STEP == flag)
        {
            setUserListByPos(statePos, 2);
        }

    }

    /**
     * 第一步：设置参数
     * @param flag
     * @param taskId
     * @param proceedsList
     * @param isEnd
     */
    public void setParame(int flag, int pos,  String taskId, String mCurrentPhaseId, List<TaskInfoProgressBean> proceedsList, boolean isEnd) {
        // Stores proceedsList by reference, so later changes by the caller show up in
        // setUserListByPos.
        this.flag = flag;
        this.statePos = pos;
        this.taskId = taskId;
        this.mCurrentPhaseId = mCurrentPhaseId;
        this.proceedsList = proceedsList;
        this.isEnd = isEnd;
    }

    /**
     * 更新成员
     */
    public void refreshProceedUser(int flag, int pos) {

        // Uses the given flag and pos, not the stored ones; for example
        // refreshProceedUser(FLAG_COPYUSER_STEP, 2) shows the copy recipients of the third phase.
        if (FLAG_EXEXUTE_STEP == flag) {
            setUserListByPos(pos, 1);
        }
        if (FLAG_COPYUSER_STEP == flag) {
            setUserListByPos(pos, 2);
        }
    }

    /** 第二步：初始化控件以及数据 */
    private void initView() {
        listview = (SwipeMenuListView) mRet.findViewById(R.id.member_listview);
        tvEmpty = (TextView) mRet.findViewById(R.id.tv_empty);
        // The list shows tvEmpty whenever the adapter has no rows.
        listview.setEmptyView(tvEmpty);

        adapter = new UserAdapter(getActivity());
        listview.setAdapter(adapter);

        initSwipeView();
    }

    private void initSwipeView() {
        // A finished task gets neither a menu creator nor a click listener, so no row can be
        // deleted.
        if (isEnd) {// 结束状态不显示删除按钮
            listview.setMenuCreator(null);
        } else {
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    // Only one item is added, so the delete action always arrives as index 0 in
                    // onMenuItemClick.
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getActivity());
                    // set item background
                    deleteItem.setBackground(R.color.red);
                    // set item width
                    deleteItem.setWidth(SystemUtil.dip2px(getActivity(), 60));
                    // set item title
                    deleteItem.setTitle(getResources().getString(R.string.tasktab_tabbar_title6));
                    // set item title fontsize
                    deleteItem.setTitleSize(15);
                    // set item title font color
                    deleteItem.setTitleColor(Color.WHITE);

                    menu.addMenuItem(deleteItem);
                }
            };
            listview.setMenuCreator(creator);
            listview.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }

    /**
     * 初始化设置 执行人/抄送人 列表
     * @param pos
     */
    private void setUserListByPos(int pos, int type) {
        // Returns without touching the adapter, so the rows shown before stay on screen.
        if (pos < 0 || null == proceedsList || proceedsList.size() < 1) {
            return;
        }
        TaskInfoProgressBean bean = proceedsList.get(pos);
        if(null == bean) {
            return;
        }
        // Overwrites the stored phase id, so a later delete goes to the phase now on screen.
        mCurrentPhaseId = bean.getPhaseId();
        this.allUserList = bean.getUserList();
        if(2 == bean.getState() || 16 == bean.getState()) {
            isCurrentStep = true;
        }
        else
        {
            isCurrentStep = false;
        }

        bean.getPhaseName();

        if(null == mTaskInfoUsers)
        {
            mTaskInfoUsers = new ArrayList<TaskInfoUserDetailBean>();
        }
        // Clears the list in place instead of replacing it before the filtered rows are added.
        if(mTaskInfoUsers.size() > 0)
        {
            mTaskInfoUsers.clear();
        }

        if(!StringUtil.isListEmpty(allUserList))
        {
            for (TaskInfoUserDetailBean userBean : allUserList) {
                // Keeps only users of the requested type; with users of types 1, 2, 1 and type 1,
                // the first and third are kept.
                if(type == userBean.getType()) {
                    mTaskInfoUsers.add(userBean);
                }
            }
        }

        // Creates an adapter if none exists yet; setData then hands it the filtered rows.
        if(null == adapter)
        {
            adapter = new UserAdapter(getActivity());
        }
        adapter.setData(mTaskInfoUsers);
    }


    // 列表删除选项监听
    SwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            TaskInfoUserDetailBean user = adapter.getItem(position);
            if (user == null) {
                return false;
            }
            switch (index) {
                case 0:
                    // An executor list with one row cannot lose that row, while a copy-recipient
                    // list may become empty.
                    if(FLAG_EXEXUTE_STEP == flag && null != mTaskInfoUsers && mTaskInfoUsers.size() <= 1)
                    {
                        ToastUtils.show(getActivity(), "您不可以删除最后一个执行人");
                        return false;
                    }
                    handlerDelUser(position);
                    break;
            }
            return false;
        }
    };

    /**
     * 处理删除步骤用户操作
     *
     * @param position
     */
    private void handlerDelUser(int position) {
        TaskInfoUserDetailBean user = adapter.getItem(position);
        if(user == null)
            return;
        // For an unexecuted executor of the current phase, counts the unexecuted rows in the
        // adapter. If this user is the only one, for example rows executed true, false, true
        // giving a count of 1, the delete leaves every remaining executor done, so
        // isAllExecutedCurrStep is set.
        if(isCurrentStep && 1 == user.getType() && false == user.getExcuted()) // 当前步骤，未执行执行人
        {
            int nUnexecuted = 0;  //当前步骤未执行人数量
            List<TaskInfoUserDetailBean> userList = adapter.getData();
            isAllExecutedCurrStep = false;
            // With no adapter rows no dialog is shown and the flag stays false.
            if(StringUtil.isListEmpty(userList))
                return;
            for (TaskInfoUserDetailBean bean : userList) {
                if(false == bean.getExcuted())
                {
                    nUnexecuted++;
                }
            }
            if(1 == nUnexecuted)
            {
                isAllExecutedCurrStep = true;
            }
            showDelDialog(position, user);
        }else{
            // Any other user never triggers the next-step prompt.
            isAllExecutedCurrStep = false;
            showDelDialog(position, user);
        }

    }

    /**
     * 显示删除弹出窗体
     *
     * @param position
     */
    private void showDelDialog(int position, TaskInfoUserDetailBean user) {

        // The flag holds one value, so at most one tip is non-empty and joining them gives the
        // single message; with any other flag the message is empty.
        String copyUserTip = "";
        String executorTip = "";

        if(FLAG_COPYUSER_STEP == flag)
        {
            copyUserTip = "确定删除抄送人 "+ user.getUserName() + " ?";
        }
        if(FLAG_EXEXUTE_STEP == flag)
        {
            executorTip = "确定删除执行人 "+ user.getUserName() + " ?";
        }

        // Cancel gets a listener with position -1, which captures no user; confirm gets the row
        // position.
        commonDialog = DialogUtil.showCommonDialog(
                getActivity(),
                getString(R.string.reminder),
                copyUserTip + executorTip,
                null,
                getString(R.string.cancel),
                getString(R.string.ok),
                new DelOnClickListener(-1),
                new DelOnClickListener(position)
        );
    }

    class DelOnClickListener implements View.OnClickListener {

        private int pos;
        private TaskInfoUserDetailBean user;

        /**
         * The user is looked up when the dialog opens, so the confirm button deletes that user
         * even if rows change before the tap.
         */
        DelOnClickListener(int position) {
            this.pos = position;
            if(position >= 0) {
                this.user = adapter.getItem(pos);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.commondialog_left_btn: //取消
                    if (null != commonDialog) {
                        commonDialog.dismiss();
                    }
                    // Cleared so that a later delete does not inherit the last-unexecuted state.
                    isAllExecutedCurrStep = false;
                    break;
                case R.id.commondialog_right_btn:  //确定
                    if(null != commonDialog)
                    {
                        commonDialog.dismiss();
                    }
                    // A confirm listener that captured no user only closes the dialog.
                    if(user == null)
                        return;
                    if (FLAG_COPYUSER_STEP == flag || FLAG_EXEXUTE_STEP == flag) {
                        deleteStepUser(pos, user.getUserId());
                    }

                    break;
            }
        }
    }


    /**
     * 删除任务步骤人
     * @param position
     * @param userId
     */
    private void deleteStepUser(int position, String userId) {
        // Returns before any progress dialog is shown, so nothing is left to dismiss.
        if (TextUtils.isEmpty(mCurrentPhaseId) || TextUtils.isEmpty(userId)) {
            return;
        }
        // Recorded before the request so the handler knows which row to remove when the reply
        // arrives.
        delPos = position;

        // The body is {"userIds":[id],"userType":1 or 2}, sent as the single value under the key
        // "json" in one parameter map.
        JSONArray userArray = new JSONArray();
        JSONObject userJson = new JSONObject();
        userArray.put(userId);
        try {
            userJson.put("userIds", userArray);

            if (FLAG_EXEXUTE_STEP == flag) {
                userJson.put("userType", 1);
            }

            if (FLAG_COPYUSER_STEP == flag) {
                userJson.put("userType", 2);
            }

            List<Map<String, String>> params = new ArrayList<Map<String, String>>();
            Map<String, String> param = new HashMap<String, String>();
            param.put("json", userJson.toString());
            params.add(param);

            // Dismissed in mHandler on both the failure and the success path.
            ProgressUtil.showProgressDialog(getActivity(), getString(R.string.blueprint_text17));
            mTaskService.deleteStepUser(taskId, mCurrentPhaseId, params, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新列表成员
     */
    private void refreshUserList() {
        // Runs only after the server reports success; it removes the row at delPos from the
        // adapter, then the first user in allUserList with the same user id.
        TaskInfoUserDetailBean user = adapter.getItem(delPos);
        adapter.removeData(delPos);
        // Points mTaskInfoUsers at the adapter data, so the size check in onMenuItemClick sees the
        // reduced count.
        mTaskInfoUsers = adapter.getData();             //删除整理过的列表，数据同步

        //分开的列表，老列表也要同步删除
        if(user == null || this.allUserList == null) {
            return;
        }
        for (TaskInfoUserDetailBean userBean : allUserList) {
            // Users with empty ids are skipped because they cannot be matched.
            if(TextUtils.isEmpty(user.getUserId()) || TextUtils.isEmpty(userBean.getUserId()) ) {
                continue;
            }
            if(user.getUserId().equals(userBean.getUserId())) {
                // The break right after removing ends the for-each loop, which would otherwise
                // throw ConcurrentModificationException on the changed ArrayList.
                allUserList.remove(userBean);
                break;
            }
        }
    }

    /**
     * 刷新列表成员
     */
    public void addRefreshUserList(List<TaskInfoUserDetailBean> users) {
        // Appends to the shown rows only; allUserList does not receive the new users.
        adapter.addData(users);
        mTaskInfoUsers = adapter.getData();
    }


    /**
     * 步骤 用户列表 数据适配器
     */
    class UserAdapter extends XieZhuBaseAdapter<TaskInfoUserDetailBean> {

        private Context context;
        private ImageLoader imageLoader;
        private DisplayImageOptions avatarOptions;

        /**
         * Caches a row's child views in its tag, so recycled rows skip findViewById.
         */
        final class ViewHolder {
            ImageView ivAvatar;
            TextView tvName;
            TextView tvState;
        }

        public UserAdapter(Context context) {
            super();
            this.context = context;
            // All three image cases use the same default drawable; images are cached in memory and
            // on disk and decoded as RGB_565.
            imageLoader = ImageLoader.getInstance();
            // 显示图片的配置
            avatarOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.newsimg_default)
                    .showImageForEmptyUri(R.drawable.newsimg_default)
                    .showImageOnFail(R.drawable.newsimg_default)
                    .cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A new row is inflated only when the list offers no recycled view.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_task_user, null);
                holder.tvName = (TextView) view.findViewById(R.id.tv_mate_name);
                holder.tvState = (TextView) view.findViewById(R.id.tv_state);
                holder.ivAvatar = (ImageView) view.findViewById(R.id.img_avatar);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            TaskInfoUserDetailBean user = (TaskInfoUserDetailBean) getItem(position);
            if(user != null) {
                if(!TextUtils.isEmpty(user.getUserName())) {
                    holder.tvName.setText(user.getUserName());
                }
                if(!TextUtils.isEmpty(user.getUserId())) {
                    // The avatar URL is the base URL plus the user id plus "/48"; user id "u1"
                    // gives base + "u1/48".
                    String avatarUrl = Constants.http_AVATAR_BASE_URL + user.getUserId() + "/48";
                    imageLoader.displayImage(avatarUrl, holder.ivAvatar, avatarOptions);
                }

                setState(holder.tvState, user.getType(), user.getExcuted());
            }
            return view;
        }

        /**
         * 设置状态
         * @param view
         * @param type
         * @param executed
         */
        private void setState(TextView view, int type, boolean executed) {

            // The badge appears only for executors of the current phase, green when done and
            // orange when not; every other row hides it.
            if(isCurrentStep && 1 == type) { //当前步骤且是执行人类型
                view.setVisibility(View.VISIBLE);
                if (executed) { //已执行
                    view.setBackgroundResource(R.drawable.bg_btn_green);
                    view.setText(getResources().getString(R.string.text_already_done));
                } else {
                    view.setBackgroundResource(R.drawable.bg_btn_orange);
                    view.setText(getResources().getString(R.string.text_not_done));
                }
            }else
            {
                view.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onCallback(Object obj, boolean success, int requestMark) {
        if (null == mHandler) {
            return;
        }
        // Forwards each result to mHandler so UI work runs on that handler's looper thread.
        // Successful replies keep their request mark as msg.what and replies with other marks are
        // dropped; a failure becomes what -1 with no obj.
        Message msg = new Message();
        if (success) {
            switch (requestMark) {
                case Constants.EXCUTETASKINFOACTION:
                    msg.what = Constants.EXCUTETASKINFOACTION;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.DELETETASKUSER:
                    msg.what = Constants.DELETETASKUSER;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                    break;
                case Constants.DELETESTEPUSER: // 删除步骤人结果
                    msg.what = Constants.DELETESTEPUSER;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                    break;
            }
        } else {
            msg.what = -1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1: // 连接服务器失败
                    if (null != msg.obj) {
                        DialogUtil.showDialog(getActivity(), 0, getString(R.string.request_error), 0, null);
                    }
                    // On failure the progress dialog from deleteStepUser is closed and a short
                    // error toast is shown.
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.DELETESTEPUSER: // 删除步骤人结果
                    ProgressUtil.dismissProgressDialog();
                    // A non-empty result string counts as success: the activity is marked updated,
                    // the row is removed and, if the deleted user was the last unexecuted
                    // executor, the activity's next-step dialog is shown.
                    if(!TextUtils.isEmpty(msg.obj.toString())) {
                        ((TaskUserListActivity)getActivity()).isUpdate = true;
                        ToastUtils.show(getActivity(), getString(R.string.task_del_succ));
                        refreshUserList();
                        if(isAllExecutedCurrStep && getActivity() instanceof TaskUserListActivity) {
                            ((TaskUserListActivity) getActivity()).showNextDialog();
                        }
                    }
                    else
                    {
                        // A failed delete also clears the last-unexecuted state.
                        isAllExecutedCurrStep = false;
                        ToastUtils.show(getActivity(), getString(R.string.task_del_fail));
                    }
                    break;
            }
        }
    };


}
