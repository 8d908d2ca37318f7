/*
 * Shows a pull-down list of four identical task rows, each split into four tappable sections.
 * Tapping a row opens TaskTabActivity with a fixed task id and TaskListActivity.taskGroup. Tapping
 * a section opens TaskTabActivity, or TaskAttachmentActivity for the attachment section. The
 * refresh and load-more callbacks have empty bodies.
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

import com.gardevik.cp.widget.PullDownView;

/**
 * 全部任务管理Activity
 */

public class TaskAllActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener {

	private LayoutInflater inflater;

	private PullDownView mPullDownView;

	private ListView myListView;

	private MyListAdapter mAdapter;

	private boolean isRefresh;
	
	private int pageNo=0;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.taskall);

		initViews();
	}

	/**
	 * The ListView comes from PullDownView rather than the layout, so the adapter and item
	 * listener are attached to that instance; this activity is set as pull listener before
	 * notifyDidLoad is called.
	 */
	private void initViews() {
		mPullDownView=(PullDownView) findViewById(R.id.taskall_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		myListView = mPullDownView.getListView();
		inflater = LayoutInflater.from(this);
		mAdapter = new MyListAdapter(this, inflater);
		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(this);
		// ListView takes the divider height in pixels, so the gap between rows varies with screen
		// density.
		myListView.setDividerHeight(25);
		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.notifyDidLoad(); 
	}
	
	
	@Override
	public void onRefresh() {

	}


	@Override
	public void onMore() {

	}

	/**
	 * position is not read, so every row opens the same task with the same extras.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.putExtra("taskId", "437cd59bbffa479682ff4a1a6a0a5dcd");
		intent.putExtra("taskGroup", TaskListActivity.taskGroup);
		intent.setClass(TaskAllActivity.this, TaskTabActivity.class);
		startActivity(intent);
	}


	/**
	 * Sections are told apart by view id; the tags set in getView are not read here. Three of the
	 * four branches start TaskTabActivity without extras.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 到期Item
		case R.id.button0:
			Intent intentExpiration = new Intent();
			intentExpiration.setClass(TaskAllActivity.this,
					TaskTabActivity.class);
			startActivity(intentExpiration);
			break;
		// 事项Item
		case R.id.button1:
			Intent intentItems = new Intent();
			intentItems.setClass(TaskAllActivity.this, TaskTabActivity.class);
			startActivity(intentItems);
			break;
		// 附件Item
		case R.id.button2:
			Intent intentAttachment = new Intent();
			intentAttachment.setClass(TaskAllActivity.this,
					TaskAttachmentActivity.class);
			startActivity(intentAttachment);
			break;
		// 评论Item
		case R.id.button3:
			Intent intentComment = new Intent();
			intentComment.setClass(TaskAllActivity.this, TaskTabActivity.class);
			startActivity(intentComment);
			break;
		}

	}

	/**
	 * Holds the four section layouts and their text views for one inflated row.
	 */
	public static class ViewHolder {
		public LinearLayout taskExpirationLayout;
		// 到期时间
		public TextView taskExpirationText;
		public LinearLayout taskItemsLayout;
		// 任务事项描述
		public TextView taskItemsText;
		public LinearLayout taskAttachmentLayout;
		// 任务附件描述
		public TextView taskAttachmentText;

		public LinearLayout taskCommentLayout;
		// 评论
		public TextView taskCommentText;
	}

	/**
	 * getCount is fixed at 4, getItem returns null, and the item id equals the position, so the
	 * rows carry no data of their own.
	 */
	class MyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		MyListAdapter(Context context, LayoutInflater inflater) {
			this.inflater = inflater;
			this.context = context;
		}

		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Listeners and tags are set only on freshly inflated rows; a recycled convertView is
			// returned unchanged, keeping the tag of the position it was first built for.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.taskall_list_item,
						parent, false);
				ViewHolder holder = new ViewHolder();
				holder.taskExpirationLayout = (LinearLayout) convertView
						.findViewById(R.id.button0);
				// Every section uses the activity as its click listener, and onClick routes by the
				// ids button0 to button3.
				holder.taskExpirationLayout.setOnClickListener(TaskAllActivity.this);
				holder.taskExpirationLayout.setTag(position);
				holder.taskExpirationText = (TextView) convertView
						.findViewById(R.id.taskall_expiration_date_text);

				holder.taskItemsLayout = (LinearLayout) convertView
						.findViewById(R.id.button1);
				holder.taskItemsLayout.setOnClickListener(TaskAllActivity.this);
				holder.taskItemsLayout.setTag(position);
				holder.taskItemsText = (TextView) convertView
						.findViewById(R.id.taskall_items_text);

				holder.taskAttachmentLayout = (LinearLayout) convertView
						.findViewById(R.id.button2);
				holder.taskAttachmentLayout.setOnClickListener(TaskAllActivity.this);
				holder.taskAttachmentLayout.setTag(position);
				holder.taskAttachmentText = (TextView) convertView
						.findViewById(R.id.taskall_attachment_text);

				holder.taskCommentLayout = (LinearLayout) convertView
						.findViewById(R.id.button3);
				holder.taskCommentLayout.setOnClickListener(TaskAllActivity.this);
				holder.taskCommentLayout.setTag(position);
				holder.taskCommentText = (TextView) convertView
						.findViewById(R.id.taskall_comment_text);

			}
			return convertView;
		}
	}

}
