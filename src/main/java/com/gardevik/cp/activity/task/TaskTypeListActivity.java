/*
 * Shows a list of task types fetched through TaskService, lets the user search them by keyword,
 * and returns the chosen type to the caller. getTaskInfoTypes starts a request, and the service
 * answers through onCallback, which wraps the result in a Message for mHandler. The handler fills
 * the list either with the full response, kept in mAllTaskTypes, or, in search mode, with the
 * flattened children of each returned entry. Picking an entry that has children opens a nested
 * instance of this activity with those children in the intent. Picking a leaf returns it, and
 * onActivityResult relays that result up through every nested level. Touch and text events on the
 * search field switch between the saved keyword history and the type list.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.XieZhuSharedPreference;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TaskTypeBean;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.LogMgr;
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
 * 选择任务类型页面
 */
public class TaskTypeListActivity extends XieZhuBaseActivity implements ThreadCallback {

    /**
     * Preferences holding the saved search keywords under the key "taskTyleList"; read by the
     * touch, focus and text listeners and written when a keyword search starts.
     */
    private XieZhuSharedPreference sp;
    private TaskService mTaskService;
    private TaskTypeAdapter adapter;
    private ListView listview;
    private ListView historyListview;
    private LinearLayout layoutHistory;
    /**
     * Set by getTaskInfoTypes before each request and read by mHandler when a response arrives, so
     * a response is interpreted with the mode of the most recent call.
     */
    private boolean isSearchMode;
    private static final int REQUEST_CODE_ITEM = 10;
    /**
     * Passed as the whole intent flags value of a nested instance; onCreate compares getFlags()
     * for equality, so any extra flag on that intent would make the instance fetch from the
     * service instead of using the passed list.
     */
    private static final int FLAG_ITEM = 10;
    private HistoryAdapter historyAdapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_task_type_list);
        // initView creates the adapters, so it must run before the branch below calls
        // adapter.setData.
        initView();
        setTitle(this);
        mTaskService = new TaskService(this);
        sp = XieZhuSharedPreference.getSharedPreference();
        // A nested instance shows only the children handed over in "mTaskTypes" and makes no
        // service request; if that list is null or empty, nothing is loaded.
        if (FLAG_ITEM == getIntent().getFlags()) {
            mTaskInfoTypes = (ArrayList<TaskTypeBean>) getIntent().getSerializableExtra("mTaskTypes");
            if (mTaskInfoTypes != null && mTaskInfoTypes.size() > 0) {
                // Recorded as this level's full list so that clearing the search field restores
                // it.
                mAllTaskTypes = mTaskInfoTypes;
                adapter.setData(mAllTaskTypes);
            }
        } else {
            getTaskInfoTypes(false, null);
        }

        TrackingUtil.setTrackCollect("14", "1400105");
    }

    /**
     * Builds descriptor maps for TitleUtil: the title-bar layout and its parent id, then one entry
     * per view with its id, text and optionally background and click listener.
     */
    public void setTitle(Activity activity) {
        Map<String, Object> titleData = new HashMap<String, Object>();
        titleData.put("layoutId", R.layout.common_titlebar);
        titleData.put("parent_id", R.id.common_titlebar_layout);

        List<Map<String, Object>> titleItems = new ArrayList<Map<String, Object>>();
        Map<String, Object> titleItem = new HashMap<String, Object>();
        titleItem.put("view_id", R.id.common_titlebarleft_btn);
        titleItem.put("view_text", getString(R.string.app_title_lefttxt2));
        titleItem.put("view_bg", R.color.transparent);
        titleItem.put("view_listener", onClickListener);
        titleItems.add(titleItem);

        titleItem = new HashMap<String, Object>();
        titleItem.put("view_id", R.id.common_titlebarcenter_txtv);
        titleItem.put("view_text", "选择任务类型");
        titleItems.add(titleItem);

        TitleUtil.getTitleUtil().setTitle(activity, titleData, titleItems, true);
    }

    /**
     * Any of the three left title-bar views closes the activity without calling setResult, so the
     * caller receives RESULT_CANCELED.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.common_titlebarleft_btn:
                case R.id.common_titlebarleft_imgv:
                case R.id.common_titlebarleft_layout:
                    TaskTypeListActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * When the view gains focus and saved keywords exist, shows the history panel in place of the
     * type list, but only if the panel is currently hidden.
     */
    View.OnFocusChangeListener onFucusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                List<String> mTaskTypes = sp.getPrefStringList("taskTyleList");
                if (mTaskTypes != null && mTaskTypes.size() > 0 && View.GONE == layoutHistory.getVisibility()) {
                    layoutHistory.setVisibility(View.VISIBLE);

                    listview.setVisibility(View.GONE);
                    historyAdapter.setData(mTaskTypes);
                }
            }
        }
    };

    /**
     * Returns false so the touch still reaches the search field for focus and cursor handling.
     * With saved keywords it shows the history panel and hides the empty view; with none it hides
     * the clear button and restores this level's full list.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            List<String> mTaskTypes = sp.getPrefStringList("taskTyleList");
            if (mTaskTypes != null && mTaskTypes.size() > 0) {
                if (View.GONE == layoutHistory.getVisibility()) {
                    layoutHistory.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                    listview.setVisibility(View.GONE);
                    historyAdapter.setData(mTaskTypes);
                }
            } else {
                clearSearch.setVisibility(View.INVISIBLE);
                layoutHistory.setVisibility(View.GONE);

                listview.setVisibility(View.VISIBLE);
                adapter.setData(mAllTaskTypes);
            }
            return false;
        }
    };

    private void initView() {
        initSearchBar(textWatcherListener, null);

        listview = (ListView) findViewById(R.id.taskphase_listview);
        historyListview = (ListView) findViewById(R.id.history_listview);
        layoutHistory = (LinearLayout) findViewById(R.id.layout_histroy);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        adapter = new TaskTypeAdapter(this);
        historyAdapter = new HistoryAdapter(this);
        // The ListView shows tvEmpty by itself whenever the adapter has no rows, which is how an
        // empty search result becomes visible.
        listview.setEmptyView(tvEmpty);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        historyListview.setAdapter(historyAdapter);
        historyListview.setOnItemClickListener(historyItemClickListener);
        query.setOnKeyListener(keyListener);
        query.setOnTouchListener(touchListener);
    }

    /**
     * An entry with children opens a nested instance showing them; the cast to Serializable
     * requires the bean's child list to be serializable at runtime.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TaskTypeBean taskTypeBean = (TaskTypeBean) adapter.getItem(position);
            if (taskTypeBean != null) {
                List<TaskTypeBean> mTaskTypes = taskTypeBean.getItems();
                if (mTaskTypes != null && mTaskTypes.size() > 0) {
                    startActivityForResult(new Intent(TaskTypeListActivity.this, TaskTypeListActivity.class)
                            .setFlags(FLAG_ITEM).putExtra("mTaskTypes", (Serializable) mTaskTypes), REQUEST_CODE_ITEM);
                } else {
                    // The incoming intent is reused as the result, so its existing extras, such as
                    // "mTaskTypes" in a nested instance, travel back together with the chosen bean
                    // under "type".
                    Intent data = getIntent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("type", taskTypeBean);
                    data.putExtras(bundle);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        }
    };

    AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicking a saved keyword runs the search and then puts the keyword in the field with
            // the cursor at its end. setText fires the text watcher, but because the history panel
            // is still visible it only shows the clear button; the list replaces the history once
            // the response arrives.
            String nameStr = (String) historyAdapter.getItem(position);
            if (!TextUtils.isEmpty(nameStr)) {
                hiddenInputMethod();
                getTaskInfoTypes(true, nameStr);
                query.setText(nameStr);
                query.setSelection(nameStr.length());
            }
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acting only on key-up makes one Enter press start one search instead of two;
            // returning false leaves the key to the field's own handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                // The keyword is trimmed, so input made only of spaces gets the "nothing entered"
                // toast instead of a search.
                String keyword = query.getText().toString().trim();
                if (StringUtil.isEmpty(keyword)) {
                    ToastUtils.show(TaskTypeListActivity.this, "您还没有输入搜索内容");
                } else {
                    hiddenInputMethod();
                    getTaskInfoTypes(true, keyword);
                }
            }
            return false;
        }
    };

    TextWatcher textWatcherListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An empty sequence here means the first character is about to be typed into an empty
            // field, which is when the history panel is offered.
            if (s.length() == 0) {
                List<String> mTaskTypes = sp.getPrefStringList("taskTyleList");
                if (mTaskTypes != null && mTaskTypes.size() > 0) {
                    if (View.GONE == layoutHistory.getVisibility()) {
                        layoutHistory.setVisibility(View.VISIBLE);
                        listview.setVisibility(View.GONE);
                        historyAdapter.setData(mTaskTypes);
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text keeps the history panel shown and reveals the clear button. Text
            // cleared to empty hides the history and restores this level's full list.
            if (s.length() > 0) {
                List<String> mTaskTypes = sp.getPrefStringList("taskTyleList");
                if (mTaskTypes != null && mTaskTypes.size() > 0) {
                    if (View.GONE == layoutHistory.getVisibility()) {
                        layoutHistory.setVisibility(View.VISIBLE);
                        listview.setVisibility(View.GONE);
                        historyAdapter.setData(mTaskTypes);
                    }
                }
                clearSearch.setVisibility(View.VISIBLE);
            } else {
                clearSearch.setVisibility(View.INVISIBLE);
                layoutHistory.setVisibility(View.GONE);

                listview.setVisibility(View.VISIBLE);
                adapter.setData(mAllTaskTypes);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only logs; all visibility changes happen in the two callbacks above.
            LogMgr.d("afterTextChangedafterTextChangedafterTextChanged");
        }
    };

    // 任务详情分类实体类
    private List<TaskTypeBean> mTaskInfoTypes;
    /**
     * Latest full, non-search list for this level, restored whenever the search text is cleared or
     * no history exists.
     */
    private List<TaskTypeBean> mAllTaskTypes;

    /**
     * A search with an empty keyword falls back to the full list, but with the "searching" dialog
     * text. A non-empty keyword is saved to history before the request. A plain load always clears
     * search mode.
     */
    private void getTaskInfoTypes(boolean isSearch, String keyword) {
        if (isSearch) {
            ProgressUtil.showProgressDialog(this, getString(R.string.text_searching));
            if (TextUtils.isEmpty(keyword)) {
                isSearchMode = false;
                mTaskService.getTaskTypes(this, null);
            } else {
                isSearchMode = true;
                sp.setPrefStringToList("taskTyleList", keyword);
                mTaskService.getTaskTypes(this, keyword);
            }
        } else {
            isSearchMode = false;
            ProgressUtil.showProgressDialog(this, getString(R.string.taskdetails_text15));
            mTaskService.getTaskTypes(this, null);
        }
    }

    /**
     * Created on the main thread, so responses delivered through onCallback are handled there
     * before any view is touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed first, so the progress dialog closes for every message, failures included.
            ProgressUtil.dismissProgressDialog();
            switch (msg.what) {
                case Constants.GETTASKTYPES:
                    // A null payload leaves the current list and panel visibility unchanged.
                    if (null != msg.obj) {
                        mTaskInfoTypes = (List<TaskTypeBean>) msg.obj;
                        layoutHistory.setVisibility(View.GONE);
                        listview.setVisibility(View.VISIBLE);
                        if(mTaskInfoTypes != null){
                            if (isSearchMode) {
                                // In search mode the response entries are treated as parents whose
                                // children are the matches. getSearchList returns null only for an
                                // empty response, and an empty list is then set so the empty view
                                // shows.
                                List<TaskTypeBean> searchTypes = getSearchList(mTaskInfoTypes);
                                if (searchTypes != null) {
                                    adapter.setData(searchTypes);
                                } else {
                                    adapter.setData(new ArrayList<TaskTypeBean>());
                                }
                            } else {
                                mAllTaskTypes = mTaskInfoTypes;
                                adapter.setData(mTaskInfoTypes);
                            }
                        }

                    }
                    break;
                // Failure code produced by onCallback for any unsuccessful request.
                case -1:
                    ToastUtils.show(TaskTypeListActivity.this, getString(R.string.taskdetails_text16));
                    break;
            }
        }
    };

    /**
     * Flattens exactly one level: the children of every entry are appended in order, entries
     * without children add nothing, and grandchildren stay nested inside their parents. For
     * example, [A{a1,a2}, B{}] gives [a1,a2].
     */
    private List<TaskTypeBean> getSearchList(List<TaskTypeBean> allData) {
        if(StringUtil.isListEmpty(allData)){
            return null;
        }

        List<TaskTypeBean> searchList = new ArrayList<>();
        for (TaskTypeBean taskTypeBean : allData) {
            List<TaskTypeBean> subList = taskTypeBean.getItems();
            if (subList != null && subList.size() > 0) {
                searchList.addAll(subList);
            }
        }
        return searchList;
    }

    @Override
    public void onCallback(Object obj, boolean isSuccess, int interfaceType) {
        // Only successful GETTASKTYPES responses are forwarded with their payload; every failure
        // becomes what = -1 whatever the interface type. Other successful types produce no
        // message.
        if (mHandler != null) {
            Message msg = new Message();
            if (isSuccess) {
                switch (interfaceType) {
                    case Constants.GETTASKTYPES:
                        msg.what = Constants.GETTASKTYPES;
                        msg.obj = obj;
                        mHandler.sendMessage(msg);
                        break;
                }
            } else {
                msg.what = -1;
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child returns the user to this level without closing it.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // An OK result from a nested level is passed on with the child's intent, which carries
        // "type", and this instance finishes too. For top → level 2 → leaf, level 2 returns OK,
        // then the top relays the same data and closes.
        if (requestCode == REQUEST_CODE_ITEM) {
            if (Activity.RESULT_OK == resultCode) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rows reuse recycled views through ViewHolder tags. Each row shows the bean's data name and
     * displays an arrow only when the bean has children, which matches the click handler opening a
     * nested level.
     */
    class TaskTypeAdapter extends XieZhuBaseAdapter<TaskTypeBean> {
        private Context context;

        public TaskTypeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_task_type, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TaskTypeBean taskTypeBean = (TaskTypeBean) getItem(position);
            if (taskTypeBean != null) {
                if (taskTypeBean.getData() != null && !TextUtils.isEmpty(taskTypeBean.getData().getName())) {
                    holder.tvName.setText(taskTypeBean.getData().getName());
                } else {
                    // Cleared explicitly because a recycled row would otherwise keep the previous
                    // entry's name.
                    holder.tvName.setText("");
                }
                List<TaskTypeBean> mTaskTypes = taskTypeBean.getItems();
                if (mTaskTypes != null && mTaskTypes.size() > 0) {
                    holder.ivMore.setVisibility(View.VISIBLE);
                } else {
                    holder.ivMore.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            TextView tvName;
            ImageView ivMore;
        }
    }

    /**
     * Shows saved keywords with the same row layout as the type list; the arrow is always hidden
     * because history entries have no children.
     */
    class HistoryAdapter extends XieZhuBaseAdapter<String> {
        private Context context;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_task_type, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String nameStr = (String) getItem(position);
            if (!TextUtils.isEmpty(nameStr)) {
                holder.tvName.setText(nameStr);
                holder.ivMore.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            TextView tvName;
            ImageView ivMore;
        }
    }
}
