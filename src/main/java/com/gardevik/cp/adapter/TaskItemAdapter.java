/*
 * Binds a list of TaskDetails to rows of a task list. getView builds one row per item and fills in
 * the creator, the creation time, the description and a priority icon. It shows the checklist,
 * attachment, comment and due-date sections only when the task has something to put in them. Every
 * section it shows gets the one click listener passed to the constructor, and the row itself
 * carries its TaskDetails as its tag.
 */
package com.gardevik.cp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.bean.TaskDetails;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskItemAdapter extends BaseAdapter {
	public List<TaskDetails> dataList = new ArrayList<TaskDetails>();
	private LayoutInflater inflater;
	private View.OnClickListener listener;

	public TaskItemAdapter(Context context, List<TaskDetails> dataList,
			View.OnClickListener onClickListener) {
		this.inflater = LayoutInflater.from(context);
		// The caller's list reference is stored as given, so getCount and getView read whatever
		// that list holds at the time they run.
		this.dataList = dataList;
		this.listener = onClickListener;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id matches the same task only while the list order
		// stays unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not reused. The visibility, text
		// and background changes below therefore start from the layout's own state, never from a
		// previous item's row.
		View view = inflater.inflate(R.layout.task_my_list_item, parent, false);

		TaskDetails task_detail = dataList.get(position);
		view.setTag(task_detail);

		TextView taskCreatorTxT = (TextView) view
				.findViewById(R.id.task_creator_name);
		taskCreatorTxT.setText(task_detail.getCreator().getDisplayName());

		TextView taskCreatTimeTxt = (TextView) view
				.findViewById(R.id.task_create_time);
		// Creation time is read as epoch milliseconds, wrapped in a Date and formatted by Util.
		taskCreatTimeTxt.setText(Util.getDateString(new Date(Long
				.valueOf(task_detail.getCreateTime()))));

		TextView taskDescTxT = (TextView) view.findViewById(R.id.task_desc);
		taskDescTxT.setText(task_detail.getDesc());

		ImageView taskPriorityImg = (ImageView) view
				.findViewById(R.id.task_level_icon);
		// Priority "2" maps to level_2 and "3" maps to level_1. Any other value, such as "1",
		// falls through to level_3.
		if (task_detail.getPriority().equals("2")) {
			taskPriorityImg.setBackgroundResource(R.drawable.level_2);
		} else if (task_detail.getPriority().equals("3")) {
			taskPriorityImg.setBackgroundResource(R.drawable.level_1);
		} else {
			taskPriorityImg.setBackgroundResource(R.drawable.level_3);
		}

		TextView taskMyList = (TextView) view
				.findViewById(R.id.task_my_list_count);
		// A count of zero leaves this section as the layout defines it, with no text set and no
		// listener attached; the same holds for the attachment and comment sections.
		if (task_detail.getChecklistCount() > 0) {
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.button0);
			layout.setVisibility(View.VISIBLE);
			taskMyList
					.setText(String.valueOf(task_detail.getChecklistCount()));
			layout.setOnClickListener(listener);
		}

		TextView taskAttachList = (TextView) view
				.findViewById(R.id.task_attach_count);
		if (task_detail.getAttachmentCount() > 0) {
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.button1);
			layout.setVisibility(View.VISIBLE);
			taskAttachList.setText(String.valueOf(task_detail
					.getAttachmentCount()));
			layout.setOnClickListener(listener);
		}

		TextView taskCommentList = (TextView) view
				.findViewById(R.id.task_comment_txt);
		if (task_detail.getCommentCount() > 0) {
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.button3);
			layout.setVisibility(View.VISIBLE);
			taskCommentList.setText(String.valueOf(task_detail
					.getCommentCount()));
			layout.setOnClickListener(listener);
		}

		TextView taskEndTimeList = (TextView) view
				.findViewById(R.id.task_completetime_txt);
		// An end time that is null, empty or "0" counts as no deadline, so the due-date section is
		// left untouched.
		if (task_detail.getEndTime() != null && !task_detail.getEndTime().equals("") && !task_detail.getEndTime().equals("0")) {
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.button2);
			layout.setVisibility(View.VISIBLE);
			taskEndTimeList.setText(Util.getDateShortString(new Date(Long
					.valueOf(task_detail.getEndTime()))));

			// overdue tasks get a red background
			if (Long.valueOf(task_detail.getEndTime()) - System.currentTimeMillis() < 0) {
				// A past deadline gives a negative difference. For example, an end of 1000 ms with
				// now at 2000 ms yields -1000, so the background turns red.
				layout.setBackgroundResource(R.drawable.task_circle_bg_red);
			}
			layout.setOnClickListener(listener);
		}

		return view;
	}

}
