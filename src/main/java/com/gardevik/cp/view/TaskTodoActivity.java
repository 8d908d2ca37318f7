/*
 * Shows one task's to-do checklist in a pull-down list, loads it through TaskService, and lets a
 * tap flip an item between done and not done. TaskService reports results through onCallback,
 * which wraps each result in a Message for ToodHandler; only the handler changes mDataList and the
 * views. mIsRefresh keeps list fetches from overlapping: getTaskTodo sets it, and the handler
 * clears it when a fetch succeeds or fails. The task id is read once at creation and sent with
 * every request. After onDestroy nulls the adapter, list and pull-down view, the handler drops any
 * late message.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.TaskTodoBean;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @todo 任务-待办清单

 */

public class TaskTodoActivity extends Activity 
	implements View.OnClickListener, AdapterView.OnItemClickListener,
		ThreadCallback, PullDownView.OnPullDownListener{

	/**
	 * Created in onCreate; while it is null, onCallback posts nothing.
	 */
	private Handler mHandler;
	private TaskService mTaskService;

	private PullDownView mPullDownView;
	private MyAdapter mAdapter;

	/**
	 * Copied from TaskTabActivity.taskId and sent with both the fetch and the status edit
	 * requests.
	 */
	private String mTaskId;
	/**
	 * True while a list fetch is pending, so getTaskTodo ignores repeat calls from the button or a
	 * pull-down.
	 */
	private boolean mIsRefresh;
	/**
	 * A non-empty fetch result replaces the whole list, and the adapter reads this field directly,
	 * so it must stay non-null while the list is shown.
	 */
	private List<TaskTodoBean> mDataList = new ArrayList<TaskTodoBean>();
	
	private LinearLayout mProgress_layout, mEmpty_layout;//加载View，空数据View
	private TextView mEmpty_textv;//空数据提示

	/**初始化Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasktodo);
		// The handler must exist before initViews, because initViews may start a fetch whose
		// callback posts to it.
		mHandler = new ToodHandler();
		
		mTaskId = TaskTabActivity.taskId;
		if(mTaskService == null){
			mTaskService = new TaskService(this);
		}
		initViews();
	}

	/**查看待办清单列表
	 */
	private void getTaskTodo(){
		if(mIsRefresh)return;
		mIsRefresh = true;
		mTaskService.getTaskTodo(mTaskId, this);
	}
	
	/**编辑任务待办清单状态（是否完成）
	 */
	private void editTaskTodo(String id, int state){
		// Builds a one-entry parameter list whose "json" value is, for state 1, the text
		// {"status":1}.
		List<Map<String, String>> params = new ArrayList<Map<String,String>>();
		Map<String, String> todoMap = new HashMap<String, String>();
		StringBuilder jsonparam = new StringBuilder();
		jsonparam.append("{");
		jsonparam.append("\"status\":"+state);
		jsonparam.append("}");
		todoMap.put("json", jsonparam.toString());
		params.add(todoMap);
		
		mTaskService.editTaskTodo(mTaskId, id, params, this);
	}

	/**
	 * Copies the state of the bean the server returned onto every list entry with the same id;
	 * other entries keep their state. Each entry's getId must be non-null, since equals is called
	 * on it.
	 */
	private void replaceStatus(TaskTodoBean bean){
		for(TaskTodoBean todoBean : mDataList){
			if(todoBean.getId().equals(bean.getId())){
				todoBean.setState(bean.getState());
			}
		}
	}
	
	private void initViews() {
		mAdapter = new MyAdapter(LayoutInflater.from(this), this);
		mPullDownView = (PullDownView) findViewById(R.id.tasktodo_listview);
		mPullDownView.setOnPullDownListener(this);

		mPullDownView.getListView().setFastScrollEnabled(true);//设置快速滚动条是否可见，默认值为 false
		mPullDownView.getListView().setAdapter(mAdapter);
		mPullDownView.getListView().setOnItemClickListener(this);
		// With a threshold of 1, the view asks for the next page when one unshown row remains, and
		// that request reaches onMore.
		mPullDownView.enableAutoFetchMore(true /*是否允许自动获取下一页*/, 1 /*设置自动获取下一页还剩多少条未显示时开始加载*/);
		mPullDownView.notifyDidInfromation();
		
		mProgress_layout = (LinearLayout)findViewById(R.id.tasktodo_progress_layout);
		mEmpty_layout = (LinearLayout)findViewById(R.id.tasktodo_empty_layout);
		mEmpty_textv = (TextView)findViewById(R.id.tasktodo_empty_textv);
		Button mRefresh_btn = (Button) findViewById(R.id.tasktodo_refresh_btn);
		mRefresh_btn.setOnClickListener(this);
		// With a network, the spinner shows only while the list is empty (always so in onCreate)
		// and a fetch starts; without one, the empty view shows the network error text.
		if(NetworkUtil.isAvailable(this)){
			if(mProgress_layout != null){
				if(mDataList != null && mDataList.size() == 0){
					mProgress_layout.setVisibility(View.VISIBLE);
				}else if(mDataList != null && mDataList.size() > 0){
					mProgress_layout.setVisibility(View.GONE);
				}
			}
			if(mEmpty_layout != null){
				mEmpty_layout.setVisibility(View.GONE);
			}
			getTaskTodo();
		}else{
			if(mProgress_layout != null){
				mProgress_layout.setVisibility(View.GONE);
			}
			if(mDataList == null || (mDataList != null && mDataList.size() == 0)){
				if(mEmpty_layout != null && mEmpty_textv != null){
					mEmpty_layout.setVisibility(View.VISIBLE);
					mEmpty_textv.setText(getString(R.string.networkerror));
				}
			}else if(mDataList != null && mDataList.size() > 0){
				if(mEmpty_layout != null){
					mEmpty_layout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onCallback(Object object, boolean success, int callid) {
		// Success messages carry the callid as what; a success with an unknown callid sends
		// nothing. Failures use what = -1 and keep the callid in arg1 so the handler can tell
		// which request failed.
		if(mHandler != null){
			Message msg = new Message();
			if(success){
				switch (callid) {
				case Constants.GETTASKTODO:
					msg.what = Constants.GETTASKTODO;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				case Constants.EDITTASKTODO:
					msg.what = Constants.EDITTASKTODO;
					msg.obj = object;
					mHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			}else{
				msg.what = -1;
				msg.arg1 = callid;
				msg.obj = object;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**Handler
	 */
	class ToodHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// onDestroy nulls these fields, so messages that arrive after it are ignored here.
			if(mAdapter == null || mPullDownView == null || mDataList == null){
				return;
			}

			switch (msg.what) {
			case Constants.GETTASKTODO:
				// Only a non-empty result replaces the list; a null or empty one keeps the old
				// items but still ends the refresh.
				List<TaskTodoBean> todoList = (List<TaskTodoBean>)msg.obj;
				if(todoList != null && todoList.size() > 0){
					mDataList = todoList;
					mAdapter.notifyDataSetChanged();
				}
				mPullDownView.notifyDidRefresh();
				mIsRefresh = false;
				break;
			case Constants.EDITTASKTODO:
				// The confirmation toast shows even when no bean came back, and the progress
				// dialog opened in onItemClick is closed here or in the failure case.
				if(msg.obj != null){
					TaskTodoBean todoBean = (TaskTodoBean)msg.obj;
					replaceStatus(todoBean);
					mAdapter.notifyDataSetChanged();
				}
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(TaskTodoActivity.this, 
						getString(R.string.tasktodo_text3), Toast.LENGTH_SHORT).show();
				break;
			case -1:
				ProgressUtil.dismissProgressDialog();
				if(msg.obj != null){
					Toast.makeText(TaskTodoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				// A failed list fetch ends the refresh state; otherwise a status edit failed.
				if(msg.arg1 == Constants.GETTASKTODO){
					mPullDownView.notifyDidInfromationRefresh();
					mIsRefresh = false;
				}else{
					mPullDownView.notifyDidInfromation();
				}
				break;
			default:
				break;
			}

			// Runs after every message: the spinner hides, and the empty view follows the list
			// size, so a first fetch that returns nothing shows tasktodo_text4.
			mProgress_layout.setVisibility(View.GONE);
			if(mDataList != null && mDataList.size() == 0){
				mEmpty_layout.setVisibility(View.VISIBLE);
				mEmpty_textv.setText(getString(R.string.tasktodo_text4));
			}else if(mDataList != null && mDataList.size() > 0){
				mEmpty_layout.setVisibility(View.GONE);
			}
		}
	}

	/** 列表Adapter
	 */
	class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private Context context;

		MyAdapter(LayoutInflater _inflater, Context _context) {
			this.inflater = _inflater;
			this.context = _context;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as its id; the adapter has no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.tasktodo_list_item, null, false);
				holder = new ViewHolder();
				holder.txtv = (TextView)convertView.findViewById(R.id.tasktodo_item_desc);
				holder.imgv = (ImageView)convertView.findViewById(R.id.tasktodo_item_img);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.txtv.setText(mDataList.get(position).getName());
			// State 1 means done: checked image and strike-through text. Any other value is drawn
			// as open.
			if(mDataList.get(position).getState() == 1){
				holder.imgv.setBackgroundResource(R.drawable.file_choose_checked);
				holder.txtv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				holder.txtv.setText(mDataList.get(position).getName());
			}else{
				// setFlags replaces every paint flag, so a recycled row that was struck through
				// loses the line.
				holder.txtv.getPaint().setFlags(Paint.LINEAR_TEXT_FLAG);
				holder.imgv.setBackgroundResource(R.drawable.file_choose_default);
			}
			return convertView;
		}

		class ViewHolder{
			TextView txtv;
			ImageView imgv;
		}
	}


	/**Listener
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.tasktodo_refresh_btn:
			if(NetworkUtil.isAvailable(this)){
				// Shows the spinner at once; if a fetch is already pending, getTaskTodo returns,
				// and the spinner hides when that fetch's message arrives.
				mProgress_layout.setVisibility(View.VISIBLE);
				mEmpty_layout.setVisibility(View.GONE);
				getTaskTodo();
			}else{
				DialogUtil.showDialog(this, 0, getString(R.string.networkerror), 0, null);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		ProgressUtil.showProgressDialog(this, getString(R.string.tasktodo_text1));
		TaskTodoBean todoBean = mDataList.get(position);
		// Sends the opposite state: 1 becomes 0, and any other value becomes 1. For example, an
		// item with state 0 is sent as {"status":1}.
		editTaskTodo(todoBean.getId(), todoBean.getState()==1?0:1);
	}

	//下拉刷新
	@Override
	public void onRefresh() {
		// Has no effect while another fetch is pending, because of the mIsRefresh guard.
		getTaskTodo();
	}

	//上滑获取更多
	@Override
	public void onMore() {}


	@Override
	protected void onDestroy() {
		// Clearing and nulling these fields makes the handler's null check discard callbacks that
		// finish after the activity is gone.
		mAdapter = null;
		if(mDataList != null){
			mDataList.clear();
			mDataList = null;
		}
		mTaskId = null;
		mTaskService = null;
		mIsRefresh = false;
		mPullDownView = null;
		super.onDestroy();
	}

}
