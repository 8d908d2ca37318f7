/*
 * Binds a list of TaskBean entries to task list rows, reusing inflated rows through a ViewHolder
 * kept in each row's tag. For each row it fills in the description, the first executor with a head
 * count, the creator, a type icon and label, a status badge whose background, text color and label
 * come from the status code, and an optional due date. The adapter holds the caller's own list, so
 * the caller edits that list and then notifies the adapter to refresh.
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

import com.gardevik.cp.bean.TaskBean;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务列表数据适配器
 * 
 */
public class TaskBeanAdapter extends BaseAdapter {
    /**
     * getView uses index 0 for type 1 and index 1 for every other type.
     */
    private String[] taskTypes = new String[] { "普通任务", "流程任务"};
    /**
     * Labels in display order: getView maps status codes 1, 2, 4, 8, 16 and 32 to indexes 0
     * through 5, so status 16 reads 已延期.
     */
    private String[] taskStatus = new String[] { "未发布", "进行中", "已完成","已归档","已延期","已终止"};
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The constructor replaces this with the list it is given, so getCount and getItem index the
	 * caller's own list and not a copy.
	 */
	public List<TaskBean> dataList = new ArrayList<TaskBean>();

	private View.OnClickListener listener;

	public TaskBeanAdapter(Context context, List<TaskBean> dataList, View.OnClickListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
		this.listener = listener;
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
		// The id is just the row position, so an id does not stay with a task when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A holder is built only when a new row is inflated; a recycled row brings its holder back
		// through getTag, which avoids repeating the findViewById lookups.
		ViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.task_list_item_new, parent, false);
			holder = new ViewHolder();
			holder.task_type_icon = (ImageView) view.findViewById(R.id.task_type_icon);
			holder.task_type_txt = (TextView) view.findViewById(R.id.task_type_txt);
			holder.task_endtime_txt = (TextView) view.findViewById(R.id.task_end_time_txt);
			holder.task_proceed_txt = (TextView) view.findViewById(R.id.task_proceed_txt);
			holder.task_description_txt = (TextView) view.findViewById(R.id.task_desc);
			holder.task_current_excutor_txt = (TextView) view.findViewById(R.id.task_current_excutor);
			holder.tvExecuteNum = (TextView) view.findViewById(R.id.task_current_excutor_num);
			holder.tvCreator = (TextView) view.findViewById(R.id.task_creator);

			holder.task_endtime_layout = (LinearLayout) view.findViewById(R.id.task_end_time_layout);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();

		}

		// A null bean skips all binding, so the row's views keep whatever they showed before.
		TaskBean item = dataList.get(position);
		if (item != null) {
			holder.task_description_txt.setText(item.getDescription());
			String execution = "";
			int executorCount = 0;
			// This counts every executor, including the one whose name is shown. Three executors
			// read as the first name followed by "等3人". None shows "无" and hides the count.
			if(item.getExecutors()!=null&&item.getExecutors().size()>0){
				execution = execution+item.getExecutors().get(0);
				executorCount = item.getExecutors().size();
			}else{
				execution = "无";
			}
			holder.task_current_excutor_txt.setText(execution);
			if(executorCount>0){
				holder.tvExecuteNum.setVisibility(View.VISIBLE);
				holder.tvExecuteNum.setText("等"+executorCount+"人");
			}else{
				holder.tvExecuteNum.setVisibility(View.GONE);
			}
			holder.tvCreator.setText(item.getCreatorName());
			String type = "";
			// Only type 1 gets the first icon and 普通任务; any other value, zero included, is shown
			// as 流程任务.
			if(item.getType()==1){
				holder.task_type_icon.setBackgroundResource(R.drawable.icon_task_type_1);
				type =  taskTypes[0];
			}else{
				holder.task_type_icon.setBackgroundResource(R.drawable.icon_task_type_2);
				type = taskTypes[1];
			}
			holder.task_type_txt.setText(type);
			
			// Each code is matched by exact equality, so a value outside 1, 2, 4, 8, 16 and 32
			// (for example 6) matches no branch and leaves the badge as it was.
			int status = item.getStatus();
			if(status == 4){//已完成
				holder.task_proceed_txt.setBackgroundResource(R.drawable.task_circle_bg_gray);
				holder.task_proceed_txt.setTextColor(context.getResources().getColor(R.color.grey));
				holder.task_proceed_txt.setText(taskStatus[2]);
			}else if(status == 2){//进行中
				holder.task_proceed_txt.setBackgroundResource(R.drawable.task_circle_bg_blue_light);
				holder.task_proceed_txt.setTextColor(context.getResources().getColor(R.color.blue_light));
				holder.task_proceed_txt.setText(taskStatus[1]);
			}else if(status == 1){//未发布
				holder.task_proceed_txt.setBackgroundResource(R.drawable.task_circle_bg_gray_light);
				holder.task_proceed_txt.setTextColor(context.getResources().getColor(R.color.grey));
				holder.task_proceed_txt.setText(taskStatus[0]);
			}else if(status == 8){//已归档
				holder.task_proceed_txt.setBackgroundResource(R.drawable.task_circle_bg_gray_light);
				holder.task_proceed_txt.setTextColor(context.getResources().getColor(R.color.grey));
				holder.task_proceed_txt.setText(taskStatus[3]);
			}else if(status == 16){//已延期
				holder.task_proceed_txt.setBackgroundResource(R.drawable.task_circle_bg_red);
				holder.task_proceed_txt.setTextColor(context.getResources().getColor(R.color.white));
				holder.task_proceed_txt.setText(taskStatus[4]);
			}else if(status == 32){//已终止
				holder.task_proceed_txt.setBackgroundResource(R.drawable.task_circle_bg_red);
				holder.task_proceed_txt.setTextColor(context.getResources().getColor(R.color.white));
				holder.task_proceed_txt.setText(taskStatus[5]);
			}
			
			// A null or empty end time hides the whole date block. Otherwise the string must parse
			// as a decimal long, since Long.valueOf throws NumberFormatException on anything else,
			// and Util.getDateString formats that number with the pattern yyyy-MM-dd.
			if (item.getEstimatedEndTime() == null || "".equals(item.getEstimatedEndTime())) {
                holder.task_endtime_layout.setVisibility(View.GONE);
            } else {
                String endtime = Util.getDateString(Long.valueOf(item.getEstimatedEndTime()), "yyyy-MM-dd");
                holder.task_endtime_layout.setVisibility(View.VISIBLE);
                holder.task_endtime_txt.setText(endtime);
            }
			

		}

		return view;
	}
	
	/**
	 * Holds the row's child views so that rebinding a recycled row skips the lookups.
	 */
	class ViewHolder {
		
		ImageView task_type_icon;
		TextView task_type_txt;
		
		TextView task_description_txt;
		
		TextView task_current_excutor_txt;
		
		TextView tvExecuteNum;

		TextView task_proceed_txt;
		
		TextView tvCreator;

		TextView task_endtime_txt;
		
		LinearLayout task_endtime_layout;
	}

}
