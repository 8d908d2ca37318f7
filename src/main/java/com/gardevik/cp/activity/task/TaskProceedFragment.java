/*
 * Shows the progress stages of the task opened in TaskDetailActivity, copying that activity's
 * static taskId, workspaceId and mCurrentPhaseId fields when its view is created. It loads the
 * stages through TaskService with itself as the callback; onCallback passes replies to mHandler,
 * which fills TaskProceedAdapter and stores in clickPos the first stage in state 2.
 * goProceedUserList opens TaskUserListActivity for a chosen stage, and a RESULT_OK from that
 * screen makes TaskDetailActivity reload. getSelectProceedUsers returns the user list of the stage
 * at clickPos.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.TaskProceedAdapter;
import com.gardevik.cp.bean.TaskInfoProceedBean;
import com.gardevik.cp.bean.TaskInfoProgressBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskProceedFragment extends Fragment implements PullDownView.OnPullDownListener, ThreadCallback {

    /**
     * The request is started from the host activity, so onActivityResult here gets the result only
     * if that activity passes it on.
     */
    private static final int REQUEST_STATE_USER_LIST = 0x11;

    private TaskService mTaskService;
    private TaskProceedAdapter mTaskInfoProgressAdapter;
    private ListView mTaskinfoProgressListView;
    private TextView tvEmpty;

    private String taskId;
    private String workspaceId;
    private String mCurrentPhaseId;
    /**
     * Set from outside through setIsEnd, and passed on to the adapter and to TaskUserListActivity
     * only when true.
     */
    private boolean isEnd;

    private View mRet;
    /**
     * Adapter index of the selected stage, or -1 for none; each load sets it to the first state-2
     * stage, and goProceedUserList overwrites it.
     */
    private int clickPos = -1;

    private TaskInfoProceedBean mTaskInfoProceed;
    private List<TaskInfoProgressBean> mTaskInfoProgressList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRet = inflater.inflate(R.layout.activity_task_proceed, container, false);
        return mRet;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because it creates the adapter that setTaskId is called on
        // below.
        initView();
        if (mTaskService == null) {
            mTaskService = new TaskService(getActivity());
        }
        // The ids are read once here from static fields, so they hold whatever the detail screen
        // last stored.
        taskId = TaskDetailActivity.taskId;
        workspaceId = TaskDetailActivity.workspaceId;
        mCurrentPhaseId = TaskDetailActivity.mCurrentPhaseId;

        mTaskInfoProgressAdapter.setTaskId(workspaceId, taskId);
        initTaskInfoProceed(taskId);
    }

    private void initView() {
        tvEmpty = (TextView) mRet.findViewById(R.id.tv_empty);
        mTaskinfoProgressListView = (ListView) mRet.findViewById(R.id.listview);
        mTaskInfoProgressAdapter = new TaskProceedAdapter(getActivity());
        mTaskinfoProgressListView.setAdapter(mTaskInfoProgressAdapter);
    }

    /**
     * 初始化进展数据
     *
     * @param taskId
     */
    public void initTaskInfoProceed(String taskId) {
        // Both ids are needed; if either is empty no request is sent and the list keeps its
        // current contents.
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(workspaceId)) {
            return;
        }
        mTaskService.getTaskInfoProceedByPhase(workspaceId, taskId, this);
    }

    @Override
    public void onRefresh() {
        initTaskInfoProceed(taskId);
    }

    @Override
    public void onMore() {

    }

    /**
     * Should be called before the stages load, because mHandler passes the flag to the adapter
     * only while it handles a load.
     */
    public void setIsEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }

    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.GETTASKINFOPROCEED: {               // 获取任务的进展
                    ProgressUtil.dismissProgressDialog();
                    if (null != msg.obj) {
                        mTaskInfoProceed = (TaskInfoProceedBean) msg.obj;
                        if (mTaskInfoProceed != null) {
                            mTaskInfoProgressList = mTaskInfoProceed.getProgressList();
                            if (mTaskInfoProgressList != null && mTaskInfoProgressList.size() > 0) {
                                mTaskinfoProgressListView.setVisibility(View.VISIBLE);
                                tvEmpty.setVisibility(View.GONE);
                                if (isEnd) {
                                    mTaskInfoProgressAdapter.setIsEnd(isEnd);
                                }
                                // The adapter is cleared and refilled on every load, so a refresh
                                // replaces the stages instead of adding to them.
                                mTaskInfoProgressAdapter.cleanData();
                                mTaskInfoProgressAdapter.setData(mTaskInfoProgressList);
                                // 判断当前阶段是哪个节点，并且保存节点信息
                                clickPos = -1;
                                // clickPos was just reset to -1, so a load with no state-2 stage
                                // selects nothing; states [3, 2, 2] give clickPos 1, and null
                                // entries are skipped.
                                for (int i = 0; i < mTaskInfoProgressList.size(); i++) {
                                    TaskInfoProgressBean bean = mTaskInfoProgressList.get(i);
                                    if (bean == null) {
                                        continue;
                                    }
                                    if (2 == bean.getState()) {
                                        clickPos = i;
                                        break;
                                    }
                                }
                            } else {
                                mTaskinfoProgressListView.setVisibility(View.GONE);
                                tvEmpty.setVisibility(View.VISIBLE);

                            }
                        } else {
                            mTaskinfoProgressListView.setVisibility(View.GONE);
                            tvEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A null reply only shows the empty label and leaves the list view's
                        // visibility as it was.
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case -1:                          // 请求失败
                    if (msg.obj != null) {
                        DialogUtil.showDialog(getActivity(), 0,
                                getString(R.string.request_error), 0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    // A failed load for a task opened from a message closes the whole detail
                    // screen; getActivity is checked because the fragment may be detached.
                    if (TaskDetailActivity.isMsgTask) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Successes with any code other than GETTASKINFOPROCEED are dropped and failures go to the -1
     * case; mHandler, created on the main thread, does all the UI work.
     */
    @Override
    public void onCallback(Object obj, boolean isSuccess, int requestMethod) {
        if (null != mHandler) {
            Message msg = new Message();
            if (isSuccess) {
                switch (requestMethod) {
                    case Constants.GETTASKINFOPROCEED:
                        msg.what = Constants.GETTASKINFOPROCEED;
                        msg.obj = obj;
                        mHandler.sendMessage(msg);
                        break;
                }
            } else {
                msg.what = -1;
                msg.obj = obj;
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result stops here; a RESULT_OK for the user list finds the open
        // TaskDetailActivity through ActivityController and has it reload the task and its stages.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == REQUEST_STATE_USER_LIST) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Activity activity = ActivityController.getActivity(TaskDetailActivity.class.getName());
                    if (activity != null && activity instanceof TaskDetailActivity) {
                        ((TaskDetailActivity) activity).refreshTaskInfoAndProceed();
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 跳转到任务进展人员列表
     */
    public void goProceedUserList(int clickPos) {
        // Replaces the stage chosen on load, so getSelectProceedUsers then returns the users of
        // the tapped stage.
        this.clickPos = clickPos;
        TaskInfoProgressBean bean = (TaskInfoProgressBean) mTaskInfoProgressAdapter.getItem(this.clickPos);
        if (null == bean) {
            return;
        }

        Intent intent = new Intent(getActivity(), TaskUserListActivity.class)
                .putExtra("taskId", taskId).putExtra("mCurrentPhaseId", mCurrentPhaseId);
        intent.putExtra("clickPos", clickPos);
        if (isEnd) {
            intent.putExtra("isEnd", isEnd);
        }
        // The stage list is sent as a Serializable extra, and only when it is not empty.
        if (!StringUtil.isListEmpty(mTaskInfoProgressList)) {
            intent.putExtra("proceeds", (Serializable) mTaskInfoProgressList);
        }
        getActivity().startActivityForResult(intent, REQUEST_STATE_USER_LIST);
    }

    /**
     * 获取任务进展列表中选中的一项（目前是选中当前进度）
     *
     * @return
     */
    public List<TaskInfoUserDetailBean> getSelectProceedUsers() {
        // Returns null when no stage is selected or the adapter has no item at that position.
        if (clickPos >= 0) {
            TaskInfoProgressBean bean = (TaskInfoProgressBean) mTaskInfoProgressAdapter.getItem(clickPos);
            if (null == bean) {
                return null;
            }
            return bean.getUserList();
        }

        return null;
    }
}
