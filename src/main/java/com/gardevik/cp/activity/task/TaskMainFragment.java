/*
 * Shows a paged task list in a pull-down list view and loads its pages through TaskService, using
 * either a preset condition picked in the title-bar spinner or a custom filter map returned by
 * TaskFilterActivity. Requests are built by getMyTaskList or getFilterTaskList. TaskService
 * answers through onCallback, which posts a Message to mHandler, and handleMessage updates the
 * adapter, the pull-down view and the empty layout. The fields page, isRefresh, currentCondition
 * and mCurrentFilterParam are shared by all these paths, and whether mCurrentFilterParam is empty
 * decides which builder onRefresh and onMore use. setTitle installs the title bar and wires the
 * spinner on a given activity, and onDestroy resets the state.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.MainTabActivity;
import com.gardevik.cp.adapter.TaskBeanAdapter;
import com.gardevik.cp.bean.SerializableMap;
import com.gardevik.cp.bean.TaskBean;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务主界面
 */
public class TaskMainFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback, PullDownView.OnPullDownListener, AdapterListeners {

    /**
     * Assigned in setTitle, not in initViews, so it stays null until setTitle has run on the host
     * activity.
     */
    private Spinner mFilterSpinner;
    private Button mRefreshBtn;
    private PullDownView mPullDownView;
    private LinearLayout mTaskinfoNew;

    private TaskBeanAdapter mTaskAdapter;
    private LinearLayout mEmpty_task_layout;
    /**
     * Order matters: getMyTaskList matches currentCondition against these entries by index, and
     * the spinner listener hides the filter button for index 5. Reordering or renaming entries
     * changes which request is sent.
     */
    private String[] mTaskFilterItems = {"待执行的", "全部任务", "我创建的", "抄送我的","已执行的","已归档的"};
    /**
     * An empty string is treated like entry 0 in getMyTaskList. clear() and onDestroy reset it to
     * "".
     */
    private String currentCondition = "";
    /**
     * Holds the last page received in mHandler. After a page-1 load, the adapter's dataList is
     * this same list object.
     */
    private List<TaskBean> myTasks = new ArrayList<TaskBean>();
    /**
     * 1-based page sent as a string. Each request asks for a fixed page size of 10.
     */
    private int page = 1;
    private boolean isRefresh;
    /**
     * A non-empty map sends onRefresh and onMore through getFilterTaskList. getMyTaskList also
     * refills it with the preset's keys, so after any preset load the map is non-empty. Later
     * pages then go through the filter path, for example {type:"0", status:"0", meExecuted:0} plus
     * page "2", pageSize "10" and an empty executors object.
     */
    private Map<String, Object> mCurrentFilterParam = new HashMap<String, Object>();
    /**
     * Stays false until the first successful response, so refreshView does not show the empty
     * layout before any data has arrived.
     */
    public boolean isDone;
    public boolean isGetData;
    private TaskService mTaskService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service and adapter are created only when null. onDestroy nulls both, so the same
        // instance gets fresh ones if onCreate runs again.
        if (mTaskService == null) {
            mTaskService = new TaskService(getActivity());
        }
        if (mTaskAdapter == null) {
            // The adapter starts on the myTasks list. mHandler later swaps in the list received
            // for page 1.
            mTaskAdapter = new TaskBeanAdapter(getActivity(), myTasks, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_task_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View v) {
        mPullDownView = (PullDownView) v.findViewById(R.id.task_PullDownView);
        mPullDownView.setOnPullDownListener(this);
        mPullDownView.getListView().setFastScrollEnabled(true);
        mPullDownView.getListView().setAdapter(mTaskAdapter);
        mPullDownView.getListView().setOnItemClickListener(this);
        // Combined with onMore, this lets the list request the next page when the user reaches the
        // end.
        mPullDownView.enableAutoFetchMore(true, 1);
        mPullDownView.notifyDidInfromation();
        mPullDownView.requestFocus();
        // The header stays hidden until mHandler handles its first message and makes it visible.
        mPullDownView.mHeaderView.setVisibility(View.GONE);

        mEmpty_task_layout = (LinearLayout) v.findViewById(R.id.task_emptylayout);
        // Hidden until refreshView decides, based on the loaded list, whether it should show.
        mEmpty_task_layout.setVisibility(View.GONE);

        mTaskinfoNew = (LinearLayout) v.findViewById(R.id.task_new_layout);
        mTaskinfoNew.setOnClickListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isGetData limits this to the first time the tab becomes visible with a workspace set,
        // online and logged in. onDestroy resets it, so a recreated fragment loads again.
        if (isVisibleToUser && !isGetData && Constants.getWorkspaceId() != null && !Constants.getWorkspaceId().equals("")) {
            if (NetworkUtil.isAvailable(getActivity())) {
                if (Constants.currentLoginState) {
                    isGetData = true;
                    // The visibility hint can arrive before onViewCreated, so the view fields may
                    // still be null here.
                    if (mEmpty_task_layout != null) {
                        mEmpty_task_layout.setVisibility(View.GONE);
                    }
                    page = 1;
                    // With isRefresh set, mHandler answers with notifyDidRefresh and clears the
                    // flag. It also keeps onRefresh from sending a second page-1 request
                    // meanwhile.
                    isRefresh = true;
                    ProgressUtil.showProgressDialog(getActivity(), "加载中");
                    getMyTaskList(10, page);
                }
            } else {
                // Offline branch: the empty layout is shown only when there is no adapter or its
                // list is empty. Otherwise it is hidden.
                if (mTaskAdapter != null && (mTaskAdapter == null || mTaskAdapter.dataList.size() != 0)) {
                    if (mTaskAdapter != null && mTaskAdapter.dataList.size() > 0) {
                        if (mEmpty_task_layout != null) {
                            mEmpty_task_layout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (mEmpty_task_layout != null) {
                        mEmpty_task_layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back from the create, edit, detail or filter screens
        // reloads page 1 with the current filter or condition.
        onRefresh();
        MobclickAgent.onResume(getActivity());
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // isRefresh prevents overlapping first-page reloads. It is set here only when a request
        // is sent and cleared only in mHandler, so repeated onResume or pull events cause no
        // duplicate request while one is pending.
        if (!isRefresh) {
            page = 1;
            boolean filtered = mCurrentFilterParam != null && !mCurrentFilterParam.isEmpty();
            // isRefresh becomes true only when a request will really be sent: logged in, online,
            // and either a custom filter or a non-empty workspace id. Otherwise the flag would
            // stay set, because no callback would ever clear it.
            isRefresh = Constants.currentLoginState && NetworkUtil.isAvailable(getActivity())
                    && (filtered || (Constants.getWorkspaceId() != null && !"".equals(Constants.getWorkspaceId())));
            if (filtered) {
                getFilterTaskList(10, page);
            } else
                if (Constants.getWorkspaceId() != null)
                    getMyTaskList(10, page);
        }
    }

    @Override
    public void onMore() {
        // The page number is advanced before the request. It is rolled back in mHandler if the
        // request fails.
        page = page + 1;
        // Example: after page 1 loaded with a preset, page becomes 2 and, because the preset left
        // keys in the map, getFilterTaskList sends page "2".
        if (mCurrentFilterParam != null && !mCurrentFilterParam.isEmpty()) {
            getFilterTaskList(10, page);
        } else {
            getMyTaskList(10, page);
        }
    }

    @Override
    public void onCallback(Object object, boolean isCorrect, int requestCode) {
        // TaskService may call back on another thread. Posting to mHandler moves the UI work onto
        // the looper that created the handler. Nothing is posted after onDestroy has nulled the
        // adapter.
        if (mHandler != null && mTaskAdapter != null) {
            Message message = new Message();
            if (isCorrect) {
                // Successful results for any other request code are dropped. Every failure becomes
                // what = -1, whatever its request code.
                switch (requestCode) {
                    case Constants.GETALLTASKLIST:
                        message.what = Constants.GETALLTASKLIST;
                        message.obj = object;
                        mHandler.sendMessage(message);
                        break;
                }
            } else {
                message.what = -1;
                mHandler.sendMessage(message);
            }
        }
    }

    public void onDestroy() {
        page = 1;
        // Nulling the pull-down view makes handleMessage return early for responses that arrive
        // after destruction.
        mPullDownView = null;
        mTaskService = null;
        isRefresh = false;
        isGetData = false;
        isDone = false;
        if (mTaskAdapter != null){
            mTaskAdapter.dataList.clear();
            mTaskAdapter = null;
        }
        mCurrentFilterParam.clear();
        currentCondition = "";
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows whose clicked view has this id open a screen. The position is used directly as
        // an index into the adapter's list.
        if (view.getId() == R.id.task_my_list_layout) {
            if (mTaskAdapter.dataList.get(position) == null) {
                return;
            }
            Intent intent = new Intent();
            // Tasks with status 1 open TaskCreateActivity in edit mode, with its flag constant
            // passed as the intent flags. Other statuses open the detail screen, with the
            // description as its name.
            if (mTaskAdapter.dataList.get(position).getStatus() == 1) {//未完成状态的任务进入编辑界面
                (intent.setClass(getActivity(), TaskCreateActivity.class)).setFlags(TaskCreateActivity.FLAG_EDIT_TASK);
            } else {
                intent.setClass(getActivity(), TaskDetailActivity.class);
                intent.putExtra("taskName", mTaskAdapter.dataList.get(position).getDescription());
            }
            // Both targets receive the task id, its status and the current workspace id.
            intent.putExtra("taskId", mTaskAdapter.dataList.get(position).getId());
            intent.putExtra("taskStatus", mTaskAdapter.dataList.get(position).getStatus());
            intent.putExtra("workspaceId", Constants.getWorkspaceId());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_layout:
                ((MainTabActivity) ActivityManagerUtil.getObject(MainTabActivity.class
                        .getSimpleName())).showMenuOrContent();
                break;
            case R.id.common_titlebarroot_btn:
                Intent intent = new Intent();
                intent.setClass(getActivity(), TaskFilterActivity.class);
                Bundle bundle = new Bundle();
                // getFilterTaskList may have replaced these entries with org.json JSONObject
                // values, which are not Serializable and could not travel in the bundle.
                mCurrentFilterParam.remove("observers");
                mCurrentFilterParam.remove("executors");
                SerializableMap sMap = new SerializableMap();
                sMap.setMap(mCurrentFilterParam);
                bundle.putSerializable("filterParam", sMap);
                intent.putExtras(bundle);

                // Request code 3 is the one onActivityResult matches.
                startActivityForResult(intent, 3);
                break;
            case R.id.task_new_layout:
                Intent newTaskIntent = new Intent();
                newTaskIntent.setClass(getActivity(), TaskCreateActivity.class);
                startActivity(newTaskIntent);
                TrackingUtil.setTrackCollect("14", "1400101");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            // A null result clears the custom filter, so the next refresh goes back to the
            // spinner's preset condition.
            if (data != null) {
                page = 1;
                mCurrentFilterParam.clear();
                // The old map is cleared and then replaced by the map the filter screen returned
                // under "filterParam".
                mCurrentFilterParam = ((SerializableMap) data.getExtras().get("filterParam")).getMap();

                // An empty returned map falls back to the preset condition through getMyTaskList.
                if (mCurrentFilterParam != null && !mCurrentFilterParam.isEmpty()) {
                    getFilterTaskList(10, page);
                } else{
                    getMyTaskList(10, page);
                }
                // The dialog is shown only when a request can really go out, since only mHandler
                // dismisses it. isRefresh is not set here, so a page-1 answer ends with
                // notifyDidLoad.
                if (Constants.currentLoginState && NetworkUtil.isAvailable(getActivity())) {
                    ProgressUtil.showProgressDialog(getActivity(), "加载中...");
                }
            }else {
                mCurrentFilterParam.clear();
            }
        }
    }

    public void setTitle(Activity activity) {
        // TitleUtil receives a layout description plus one map per title-bar view. Only the left
        // and filter entries carry this fragment as listener, so onClick handles just those.
        Map<String, Object> barMap = new HashMap<String, Object>();
        barMap.put("layoutId", R.layout.common_titlebar);
        barMap.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> btnList = new ArrayList<Map<String, Object>>();

        Map<String, Object> backBtnMap = new HashMap<String, Object>();
        backBtnMap.put("view_id", R.id.common_titlebarleft_btn);
        backBtnMap.put("view_bg", R.drawable.titlebar_left_bg);
        backBtnMap.put("view_listener", this);
        btnList.add(backBtnMap);

        Map<String, Object> centerMoreBtnMap = new HashMap<String, Object>();
        centerMoreBtnMap.put("view_id", R.id.common_titlebarcentermore_btn);
        btnList.add(centerMoreBtnMap);

        Map<String, Object> centerSpinnerBtnMap = new HashMap<String, Object>();
        centerSpinnerBtnMap.put("view_id", R.id.common_titlebarcenter_spinner);
        centerSpinnerBtnMap.put("view_bg", R.drawable.msg_spinner_bg);
        btnList.add(centerSpinnerBtnMap);

        Map<String, Object> rootBtnMap = new HashMap<String, Object>();
        rootBtnMap.put("view_id", R.id.common_titlebarroot_btn);
        rootBtnMap.put("view_bg", R.drawable.task_filter_icon);
        rootBtnMap.put("view_listener", this);
        btnList.add(rootBtnMap);

        Map<String, Object> rightBtnMap = new HashMap<String, Object>();
        rightBtnMap.put("view_id", R.id.common_titlebarright_btn);
        btnList.add(rightBtnMap);

        TitleUtil.getTitleUtil().setTitle(activity, barMap, btnList, false);
        TextView title = (TextView) activity.findViewById(R.id.common_titlebarcenter_txtv);
        title.setVisibility(View.GONE);
        mFilterSpinner = (Spinner) activity.findViewById(R.id.common_titlebarcenter_spinner);
        // When the fragment is detached, the spinner is still assigned but gets no adapter or
        // listener.
        if (getActivity() == null)
            return;
        ArrayAdapter arrayAdapte = new ArrayAdapter<String>(getActivity(), R.layout.message_spinner, mTaskFilterItems);
        //下拉菜单的样式
        arrayAdapte.setDropDownViewResource(R.layout.top_spinner_item);
        mFilterSpinner.setPopupBackgroundResource(R.drawable.popwin_dialog_bg);
        mFilterSpinner.setAdapter(arrayAdapte);
        // Android normally calls onItemSelected for the initial selection after layout, so setting
        // the adapter also triggers a first load of the default condition.
        mFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
                                       long rowId) {
                if (Constants.currentLoginState && NetworkUtil.isAvailable(getActivity())
                        && Constants.getWorkspaceId() != null && !"".equals(Constants.getWorkspaceId())) {
                    ProgressUtil.showProgressDialog(getActivity(), "加载中...");
                }
                currentCondition = null;
                // Choosing a preset drops any custom filter, so the preset fully replaces it.
                mCurrentFilterParam.clear();
                currentCondition = mTaskFilterItems[position];
                /**
                 * 以下代码的目的:切换下拉菜单时,筛选的图标是否显示
                 */
                TextView headerRoot = (TextView) TaskMainFragment.this.getActivity().findViewById(R.id.common_titlebarroot_btn);
                if (headerRoot != null) {
                    // Index 5 hides the filter button and keeps its space. Every other index shows
                    // it.
                    if (position == 5) {
                        headerRoot.setVisibility(View.INVISIBLE);
                    } else {
                        headerRoot.setVisibility(View.VISIBLE);
                    }
                }
                page = 1;
                // isRefresh is not set here, so mHandler ends a page-1 answer with notifyDidLoad
                // instead of notifyDidRefresh.
                getMyTaskList(10, 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 根据筛选获取业务列表
     *
     * @param page 页数
     */
    private void getFilterTaskList(int perPage, int page) {
        List<Map<String, String>> getMyTaskParams = new ArrayList<Map<String, String>>();
        Map<String, String> getMyTaskMap = new HashMap<String, String>();
        // Logged out or offline, nothing is sent and no callback follows, so neither the list nor
        // the progress dialog is touched.
        if (Constants.currentLoginState && NetworkUtil.isAvailable(getActivity())) {
            // page and pageSize are written into the shared map, overwriting the previous call's
            // values. The perPage argument does not set the size.
            mCurrentFilterParam.put("page", String.valueOf(page));
            mCurrentFilterParam.put("pageSize", "10");
            // A plain observers value, such as the user id stored by the preset at index 3,
            // becomes {"members":[value]}. Once wrapped, it stays a JSONObject, so repeated calls
            // do not wrap it again.
            if (mCurrentFilterParam.get("observers") != null && !(mCurrentFilterParam.get("observers") instanceof JSONObject)) {
                JSONObject obj = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    array.put(0, mCurrentFilterParam.get("observers").toString());
                    obj.put("members", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mCurrentFilterParam.put("observers", obj);
            }
            // Single members and departments values each become a one-element array inside
            // executors. With neither present, executors is sent as an empty object.
            if (mCurrentFilterParam.get("executors") == null) {
                JSONObject obj = new JSONObject();
                if (mCurrentFilterParam.get("members") != null && !"".equals(mCurrentFilterParam.get("members").toString())) {
                    JSONArray array = new JSONArray();
                    try {
                        array.put(0, mCurrentFilterParam.get("members").toString());
                        obj.put("members", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mCurrentFilterParam.get("departments") != null && !"".equals(mCurrentFilterParam.get("departments").toString())) {
                    JSONArray array = new JSONArray();
                    try {
                        array.put(0, mCurrentFilterParam.get("departments").toString());
                        obj.put("departments", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mCurrentFilterParam.put("executors", obj);
            } else {
                // An existing executors entry must already be a JSONObject for this cast to
                // succeed.
                JSONObject obj = (JSONObject) mCurrentFilterParam.get("executors");
                mCurrentFilterParam.put("executors", obj);
            }
            // After being folded into executors, these keys are removed so they are not sent at
            // the top level.
            mCurrentFilterParam.remove("members");
            mCurrentFilterParam.remove("departments");
            // The whole map is sent as one JSON string under the "json" key.
            getMyTaskMap.put("json", Util.hashMapToJson(mCurrentFilterParam));
            getMyTaskParams.add(getMyTaskMap);
            mTaskService.getAllTaskList(getMyTaskParams, this);
        }
    }

    /**
     * 根据筛选条件获取业务列表
     *
     * @param page             页数
     */
    private void getMyTaskList(int perPage, int page) {
        // The map is cleared even when nothing is sent, so offline it ends up empty and onRefresh
        // then uses this method again.
        mCurrentFilterParam.clear();
        if (Constants.currentLoginState && NetworkUtil.isAvailable(getActivity())) {
            List<Map<String, String>> getMyTaskParams = new ArrayList<Map<String, String>>();
            Map<String, Object> json = new HashMap<String, Object>();
            Map<String, String> getMyTaskMap = new HashMap<String, String>();
            // The request body is built separately from mCurrentFilterParam. The two match except
            // for observers, where the map keeps the raw user id for getFilterTaskList to wrap
            // later.
            json.put("page", String.valueOf(page));
            json.put("pageSize", "10");
            json.put("type", "0");
            json.put("status", "0");
            mCurrentFilterParam.put("type", "0");
            mCurrentFilterParam.put("status", "0");

            // With no condition chosen yet, the first preset applies.
            if ("".equals(currentCondition) || currentCondition.equals(mTaskFilterItems[0])) {
                //待执行的
                json.put("meExecuted", 0);
                mCurrentFilterParam.put("meExecuted", 0);
                TrackingUtil.setTrackCollect("14", "1400301");
            } else if (currentCondition.equals(mTaskFilterItems[1])) {
                //全部任务
                json.put("all", "true");
                mCurrentFilterParam.put("all", "true");
                TrackingUtil.setTrackCollect("14", "1400302");
            } else if (currentCondition.equals(mTaskFilterItems[2])) {
                //我创建的

                json.put("meCreated", true);
                mCurrentFilterParam.put("meCreated", true);
                TrackingUtil.setTrackCollect("14", "1400303");
            } else if (currentCondition.equals(mTaskFilterItems[3])) {
                //抄送我的
                JSONObject obj = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    array.put(0, Constants.currentUserId);
                    obj.put("members", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                json.put("observers", obj);
                mCurrentFilterParam.put("observers", Constants.currentUserId);
                TrackingUtil.setTrackCollect("14", "1400304");
            } else if (currentCondition.equals(mTaskFilterItems[4])) {
                //已执行的
                json.put("meExecuted", 1);
                mCurrentFilterParam.put("meExecuted", 1);
                TrackingUtil.setTrackCollect("14", "1400305");
            } else if (currentCondition.equals(mTaskFilterItems[5])) {
                //已归档的
                json.put("status", "8");
                mCurrentFilterParam.put("status", "8");
                TrackingUtil.setTrackCollect("14", "1400306");
            }

            getMyTaskMap.put("json", Util.hashMapToJson(json));
            getMyTaskParams.add(getMyTaskMap);
            // Without a workspace id no request is sent. In that case no callback arrives, so
            // onRefresh does not set isRefresh then.
            if (Constants.getWorkspaceId() != null && !"".equals(Constants.getWorkspaceId())) {
                mTaskService.getAllTaskList(getMyTaskParams, this);
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages arriving after onDestroy are ignored.
            if (mPullDownView == null || mTaskAdapter == null) {
                return;
            }
            mPullDownView.mHeaderView.setVisibility(View.VISIBLE);
            switch (msg.what) {
                case Constants.GETALLTASKLIST:
                    ProgressUtil.dismissProgressDialog();
                    // On page 1 the adapter's list is replaced by the received list object, so the
                    // adapter and myTasks share it. Later pages are appended to it. An empty first
                    // page clears the list and keeps the filter and the condition.
                    myTasks = (List<TaskBean>) msg.obj;
                    if (myTasks != null && myTasks.size() > 0){
                        if (page == 1){
                            mTaskAdapter.dataList = myTasks;
                        }else{
                            mTaskAdapter.dataList.addAll(myTasks);
                        }
                    }else if (myTasks != null && myTasks.size() == 0 && page == 1){
                        mTaskAdapter.dataList.clear();
                    }
                    mTaskAdapter.notifyDataSetChanged();
                    // Page 1 from a refresh ends with notifyDidRefresh, page 1 from the spinner or
                    // filter ends with notifyDidLoad, and later pages end with notifyDidMore.
                    if (page == 1 && !isRefresh) {
                        mPullDownView.notifyDidLoad();
                    } else if (page > 1 && !isRefresh) {
                        mPullDownView.notifyDidMore();
                    } else {
                        mPullDownView.notifyDidRefresh();
                        isRefresh = false;
                    }
                    isDone = true;
                    refreshView();
                    // A page with fewer than 10 tasks is treated as the last one. For example,
                    // page 3 returning 4 tasks hides the footer, and returning 10 keeps it.
                    if (myTasks.size() < 10) {
                        mPullDownView.showFooterView(false);
                    } else {
                        mPullDownView.showFooterView(true);
                    }
                    break;
                case -1:
                    ProgressUtil.dismissProgressDialog();
                    // On failure, a refresh only clears its flag. A failed next-page load moves
                    // page back, for example from 3 to 2, so the next onMore asks for 3 again.
                    if (isRefresh) {
                        mPullDownView.notifyDidInfromationRefresh();
                        isRefresh = false;
                    } else {
                        mPullDownView.notifyDidInfromation();
                        if (page > 1) {
                            page = page - 1;
                        }
                    }
                    mTaskAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Acts only after isDone is set, showing the empty layout for an empty list and hiding it for
     * a non-empty one.
     */
    public synchronized void refreshView() {
        if (isDone == true) {
            if (mTaskAdapter != null && mTaskAdapter.dataList.size() == 0) {
                mEmpty_task_layout.setVisibility(View.VISIBLE);
            } else if (mTaskAdapter != null && mTaskAdapter.dataList.size() > 0) {
                mEmpty_task_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties the list and resets the filter and condition, so the next refresh loads the default
     * preset through getMyTaskList.
     */
    public void clear() {
        if (mTaskAdapter != null) {
            mTaskAdapter.dataList.clear();
            mTaskAdapter.notifyDataSetChanged();
            mPullDownView.notifyDidRefresh();
        }
        mCurrentFilterParam.clear();
        currentCondition = "";
    }

    /**
     * Row-view callbacks from the adapter trigger nothing in this fragment.
     */
    @Override
    public void listeners(View view, ViewCache cache, int position) {
    }
}
