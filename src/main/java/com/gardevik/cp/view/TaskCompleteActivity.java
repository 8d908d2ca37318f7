/*
 * Shows a list of four fixed rows, each with four tappable sections, and opens task screens from
 * them. initViews wires PullDownView to a MyListAdapter whose row count is constant and reports
 * loading done at once, since nothing is fetched; onRefresh and onMore do nothing. Section taps
 * reach onClick through listeners set in getView and are routed by view id: button2 opens
 * TaskAttachmentActivity, the other three open TaskTabActivity. A tap on a whole row also opens
 * TaskTabActivity, and none of the intents carry extras.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.bean.TaskGroup;
import com.gardevik.cp.widget.PullDownView;

public class TaskCompleteActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener,PullDownView.OnPullDownListener{

	private LayoutInflater inflater;
	private PullDownView mPullDownView;
	private ListView myListView;
	private TaskGroup mTaskGroup;
	private MyListAdapter mAdapter;
	
	private boolean isRefresh;
	private int pageNo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskcomplete);
		// Reads the TaskGroup passed as a Serializable extra under "taskGroup"; it is null when
		// the caller sends none.
		mTaskGroup = (TaskGroup) getIntent().getSerializableExtra("taskGroup");
		initViews();
	}

	private void initViews() {
		mPullDownView = (PullDownView) findViewById(R.id.taskcomplete_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		myListView = mPullDownView.getListView();
		inflater = LayoutInflater.from(this);
		mAdapter = new MyListAdapter(this, inflater);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(this);
        // Divider height is given in pixels.
        myListView.setDividerHeight(25);
        mPullDownView.enableAutoFetchMore(true, 1);
        // Loading is reported as finished right away, since the adapter needs no data.
        mPullDownView.notifyDidLoad();
	}
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onMore() {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(this, TaskTabActivity.class);
		startActivity(intent);	
	}


	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Dispatch uses only the view id, so the position tag set in getView does not change which
		// screen opens.
		switch (v.getId()) {
		case R.id.button0:
			intent.setClass(this, TaskTabActivity.class);
			startActivity(intent);
			break;
		case R.id.button1:
			intent.setClass(this, TaskTabActivity.class);
			startActivity(intent);
			break;
		case R.id.button2:
			intent.setClass(this, TaskAttachmentActivity.class);
			startActivity(intent);
			break;
		case R.id.button3:
			intent.setClass(this, TaskTabActivity.class);
			startActivity(intent);
			break;
		default:
			break;	
		}	
	}
	
	class MyListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private Context context;

		MyListAdapter(Context context, LayoutInflater inflater) {
			this.inflater = inflater;
			this.context = context;
		}

		@Override
		public int getCount() {
			// The row count is fixed at four and getItem returns null, so rows carry no data
			// items.
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int id, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			// Listeners and position tags are set only when a row is inflated; a recycled
			// convertView is returned as it is, without rebinding.
			if(convertView == null){
				view = inflater.inflate(R.layout.taskcomplete_list_item, parent, false);
				holder = new ViewHolder();
				holder.taskExpirationLayout = (LinearLayout)view.findViewById(R.id.button0);
				holder.taskExpirationLayout.setOnClickListener(TaskCompleteActivity.this);
				holder.taskExpirationLayout.setTag(id);
				holder.taskExpirationText = (TextView)view.findViewById(R.id.taskcomplete_expiration_date_text);
				holder.taskItemsLayout = (LinearLayout)view.findViewById(R.id.button1);
				holder.taskItemsLayout.setOnClickListener(TaskCompleteActivity.this);
				holder.taskItemsLayout.setTag(id);
				holder.taskItemsText = (TextView)view.findViewById(R.id.taskcomplete_items_text);
				holder.taskAttachmentLayout = (LinearLayout)view.findViewById(R.id.button2);
				holder.taskAttachmentLayout.setOnClickListener(TaskCompleteActivity.this);
				holder.taskAttachmentLayout.setTag(id);
				holder.taskAttachmentText = (TextView)view.findViewById(R.id.taskcomplete_attachment_text);
				holder.taskCommentLayout = (LinearLayout)view.findViewById(R.id.button3);
				holder.taskCommentLayout.setOnClickListener(TaskCompleteActivity.this);
				holder.taskCommentLayout.setTag(id);
				holder.taskCommentText = (TextView)view.findViewById(R.id.taskcomplete_comment_text);
			}else{
				view = convertView;
			}
			
			return view;
		}
	}
	
	/**
	 * Holds the four section layouts, whose ids button0 to button3 onClick switches on, together
	 * with their text views.
	 */
	public static class ViewHolder{
		public LinearLayout taskExpirationLayout;
		public TextView taskExpirationText;
		public LinearLayout taskItemsLayout;
		public TextView taskItemsText;
		public LinearLayout taskAttachmentLayout;
		public TextView taskAttachmentText;
		public LinearLayout taskCommentLayout;
		public TextView taskCommentText;
	}

	
}
