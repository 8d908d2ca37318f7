/*
 * Shows a fixed list of four identical rows inside a pull-down list widget, where each row offers
 * four tappable areas that open other task screens. onCreate reads the task group passed in the
 * launching intent, then initViews wires the widget's list to the adapter and to this activity as
 * listener. Tapping a row forwards that group to TaskTabActivity, while taps on the areas inside a
 * row reach onClick, which tells them apart by view id.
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

public class TaskNotStartedActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullDownView.OnPullDownListener {
	private MyListAdapter mAdapter;
	private PullDownView mPullDownView;
	private ListView myListView;
	private boolean isRefresh;
	private int pageNo = 0;
	private LayoutInflater inflater;
	private TaskGroup mTaskGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasknotstarted);
		// getSerializableExtra returns null when the extra is absent, and the value is forwarded
		// unchanged by onItemClick.
		mTaskGroup = (TaskGroup) getIntent().getSerializableExtra("taskGroup");
		initViews();
	}

	private void initViews() {
		mPullDownView = (PullDownView) this
				.findViewById(R.id.tasknotstarted_PullDownView);
		mPullDownView.setOnPullDownListener(this);
		myListView = mPullDownView.getListView();
		inflater = LayoutInflater.from(this);
		mAdapter = new MyListAdapter(TaskNotStartedActivity.this, inflater);
		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(this);
		// Divider height is given in pixels.
		myListView.setDividerHeight(25);
		mPullDownView.enableAutoFetchMore(true, 1);
		// The list content is fixed and no fetch is started here, so the widget is told the
		// initial load is done right after setup.
		mPullDownView.notifyDidLoad();
	}

	public void onRefresh() {

	}

	public void onMore() {

	}

	/**
	 * The position is ignored, so every row opens the same screen with the same group.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent();
		intent.putExtra("taskGroup", mTaskGroup);
		intent.setClass(this, TaskTabActivity.class);
		startActivity(intent);
	}

	public static class ViewHolder {
		public LinearLayout taskExpirationLayout;
		public TextView taskExpirationText;
		public LinearLayout taskItemsLayout;
		public TextView taskItemsText;
		public LinearLayout taskAttachmentLayout;
		public TextView taskAttachmentText;
		public LinearLayout taskCommentLayout;
		public TextView taskCommentText;
	}

	/**
	 * Reports four rows with no backing data, so getItem returns null and ids equal positions.
	 */
	class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		MyListAdapter(Context context, LayoutInflater inflater) {
			this.inflater = inflater;
			this.context = context;
		}

		public int getCount() {
			return 4;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Views are built only when no recycled view is offered; a recycled row is returned as it
		 * is, so its areas keep the listeners and position tags set when it was first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.tasknotstarted_list_item, parent, false);
				vh = new ViewHolder();

				vh.taskExpirationLayout = (LinearLayout) convertView
						.findViewById(R.id.button0);
				// The activity handles every area's click, and onClick tells them apart by the
				// shared ids button0 to button3.
				vh.taskExpirationLayout.setOnClickListener(TaskNotStartedActivity.this);
				vh.taskExpirationLayout.setTag(position);
				vh.taskExpirationText = (TextView) convertView
						.findViewById(R.id.tasknotstarted_expiration_date_text);

				vh.taskItemsLayout = (LinearLayout) convertView
						.findViewById(R.id.button1);
				vh.taskItemsLayout.setOnClickListener(TaskNotStartedActivity.this);
				vh.taskItemsLayout.setTag(position);
				vh.taskItemsText = (TextView) convertView
						.findViewById(R.id.tasknotstarted_items_text);

				vh.taskAttachmentLayout = (LinearLayout) convertView
						.findViewById(R.id.button2);
				vh.taskAttachmentLayout.setOnClickListener(TaskNotStartedActivity.this);
				vh.taskAttachmentLayout.setTag(position);
				vh.taskAttachmentText = (TextView) convertView
						.findViewById(R.id.tasknotstarted_attachment_text);

				vh.taskCommentLayout = (LinearLayout) convertView
						.findViewById(R.id.button3);
				vh.taskCommentLayout.setOnClickListener(TaskNotStartedActivity.this);
				vh.taskCommentLayout.setTag(position);
				vh.taskCommentText = (TextView) convertView
						.findViewById(R.id.tasknotstarted_comment_text);

			}
			return convertView;
		}

	}

	/**
	 * button0, button1 and button3 open TaskTabActivity and button2 opens TaskAttachmentActivity;
	 * none of these intents carry the task group or the row's tag.
	 */
	public void onClick(View v) {
		Intent commentIntent;
		switch (v.getId()) {
		case R.id.button0:
			Intent expirationIntent = new Intent();
			expirationIntent.setClass(TaskNotStartedActivity.this,
					TaskTabActivity.class);
			startActivity(expirationIntent);
			break;
		case R.id.button1:
			Intent itemsIntent = new Intent();
			itemsIntent.setClass(TaskNotStartedActivity.this,
					TaskTabActivity.class);
			startActivity(itemsIntent);
			break;
		case R.id.button2:
			Intent attachmentIntent = new Intent();
			attachmentIntent.setClass(TaskNotStartedActivity.this,
					TaskAttachmentActivity.class);
			startActivity(attachmentIntent);
			break;
		case R.id.button3:
			commentIntent = new Intent();
			commentIntent.setClass(TaskNotStartedActivity.this,
					TaskTabActivity.class);
			startActivity(commentIntent);
			break;
		}
	}

}
