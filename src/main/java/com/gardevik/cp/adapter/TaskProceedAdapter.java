/*
 * Draws a task's phases as a vertical timeline with one row per TaskInfoProgressBean: a
 * state-colored dot and connector, the phase name, a nested list of the phase's operations and,
 * for most phases, the people assigned to it. Assignees load lazily: the first bind of a phase
 * starts a TaskService request, and its ThreadCallback posts the result to a UserHandler. The
 * handler caches the users on the bean and flags it, so later binds draw from the bean without
 * asking again. setTaskId must come before binding, or no request starts.
 */
package com.gardevik.cp.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.task.TaskCreateActivity;
import com.gardevik.cp.activity.task.TaskDetailActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TaskInfoProgressBean;
import com.gardevik.cp.bean.TaskInfoProgressOpBean;
import com.gardevik.cp.bean.TaskInfoUserBean;
import com.gardevik.cp.bean.TaskInfoUserDetailBean;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.ListViewWithScrollview;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目进度
 *
 */
public class TaskProceedAdapter extends XieZhuBaseAdapter<TaskInfoProgressBean> {
	private LayoutInflater inflater;
	private boolean isEnd = false;
	private Context context;
	
	/**
	 * Both ids go into the assignee request; while the task id is empty no request is made.
	 */
	private String workspaceId;
	private String taskId;

	public TaskProceedAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 外面传入项目任务id
	 * */
	public void setTaskId(String workspaceId, String taskId){
		this.workspaceId = workspaceId;
		this.taskId = taskId;
	}
	
	/**
	 * 外面传入项目任务是否已经结束的状态
	 * */
	public void setIsEnd(boolean isEnd){
		this.isEnd = isEnd;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh row and ignores convertView, so each row gets its own
		// holder, and the asynchronous user callback writes into that holder's views.
		convertView = inflater.inflate(R.layout.item_task_proceed, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.layoutUsers = (LinearLayout) convertView.findViewById(R.id.layout_task_user);
		holder.layoutProceed = (LinearLayout) convertView.findViewById(R.id.layout_details_proceed);
		holder.tvUserNames = (TextView) convertView.findViewById(R.id.tv_users);
		holder.tvPhaseName = (TextView) convertView.findViewById(R.id.tv_state_name);
		holder.tvUserNum = (TextView) convertView.findViewById(R.id.tv_user_num);
		holder.ivPhaseState = (ImageView) convertView.findViewById(R.id.iv_phase_state);
		holder.lvProceedDetails = (ListViewWithScrollview) convertView.findViewById(R.id.lv_proceed);
		holder.divider = convertView.findViewById(R.id.view_divider);
		holder.ivLast = (ImageView) convertView.findViewById(R.id.iv_last);
		holder.tvNoUser = (TextView) convertView.findViewById(R.id.tv_no_users);

		convertView.setTag(holder);

		holder.pos = position;
		TaskInfoProgressBean progressBean = (TaskInfoProgressBean) getItem(position);
		if (null == progressBean) {
			return null;
		}

		if (!TextUtils.isEmpty(progressBean.getPhaseName())) {
			holder.tvPhaseName.setText(progressBean.getPhaseName());
			// State 2 gives the phase name the highlight color; every other state gives it the
			// divider gray.
			if(2 == progressBean.getState()){
				holder.tvPhaseName.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
			}else{
				holder.tvPhaseName.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
			}
		}

		// Only the final row of the base adapter's data list shows the down arrow.
		if (position == (data.size() - 1)) {
			holder.ivLast.setVisibility(View.VISIBLE);
		} else {
			holder.ivLast.setVisibility(View.GONE);
		}

		// States 4, 2 and 16 each set the dot, the connector and the arrow together (light blue,
		// blue, orange); any other state falls back to gray.
		if (4 == progressBean.getState()) {
			holder.ivPhaseState.setBackgroundResource(R.drawable.image_circle_blue_light);
			holder.divider.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
			holder.ivLast.setImageResource(R.drawable.img_down_blue_light);
		} else if (2 == progressBean.getState()) {
			holder.ivPhaseState.setBackgroundResource(R.drawable.image_circle_blue);
			holder.divider.setBackgroundColor(context.getResources().getColor(R.color.maintab_textcolor_pressed));
			holder.ivLast.setImageResource(R.drawable.img_down_blue);
		} else if (16 == progressBean.getState()) {
			holder.ivPhaseState.setBackgroundResource(R.drawable.image_circle_orange);
			holder.divider.setBackgroundColor(context.getResources().getColor(R.color.common_confirm_font));
			holder.ivLast.setImageResource(R.drawable.img_down_orange);
		} else {
			holder.ivPhaseState.setBackgroundResource(R.drawable.image_circle_gray);
			holder.divider.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
			holder.ivLast.setImageResource(R.drawable.img_down_gray);
		}

		// Operations with an empty id are dropped. When none remain, no adapter is attached and
		// the nested list keeps its layout visibility.
		List<TaskInfoProgressOpBean> list = progressBean.getOperations();
		if (null != list && list.size() > 0) {
			List<TaskInfoProgressOpBean> operations = new ArrayList<TaskInfoProgressOpBean>();
			for (TaskInfoProgressOpBean bean : list) {
				if (!TextUtils.isEmpty(bean.getId())) {
					operations.add(bean);
				}
			}
			if (null != operations && operations.size() > 0) {
				holder.lvProceedDetails.setVisibility(View.VISIBLE);
				OperationAdapter adapter = new OperationAdapter(context);
				holder.lvProceedDetails.setAdapter(adapter);
				adapter.setData(operations);
			}
		}

		// These two phase ids hide the users area; they never fetch assignees and get no click
		// listener.
		if ("start_id".equals(progressBean.getPhaseId())||"end".equals(progressBean.getPhaseId())) {
			holder.layoutUsers.setVisibility(View.GONE);
		} else {
			holder.layoutUsers.setVisibility(View.VISIBLE);
			
			String phaseId = progressBean.getPhaseId();
			// Tags the users layout with the phase id so UserHandler can compare it against its
			// bean before writing into the row.
			holder.layoutUsers.setTag(phaseId);
			
			
			// Cached users are drawn at once, as names joined by getMemeberNames plus a total
			// (three users show 共3人). An empty list or empty names show the no-users text instead.
			if (progressBean.isRefreshedUsers && phaseId.equals(holder.layoutUsers.getTag())) {
				if (!StringUtil.isListEmpty(progressBean.getUserList())) {
					String memberNames = getMemeberNames(progressBean.getUserList());
					if (!TextUtils.isEmpty(memberNames)) {
						holder.tvUserNames.setVisibility(View.VISIBLE);
						holder.tvUserNum.setVisibility(View.VISIBLE);
						holder.tvNoUser.setVisibility(View.GONE);
						holder.tvUserNames.setText(memberNames);
						holder.tvUserNum.setText("共" + progressBean.getUserList().size() + "人");
					}else{
						holder.tvUserNames.setVisibility(View.GONE);
						holder.tvUserNum.setVisibility(View.GONE);
						holder.tvNoUser.setVisibility(View.VISIBLE);
					}
				}else {
					holder.tvUserNames.setVisibility(View.GONE);
					holder.tvUserNum.setVisibility(View.GONE);
					holder.tvNoUser.setVisibility(View.VISIBLE);
				}

			}

			// A fetch runs only while the bean is unflagged. UserHandler sets the flag only on
			// success, so a failed request is tried again on the next bind.
			if (!progressBean.isRefreshedUsers && !TextUtils.isEmpty(phaseId)
					&& !TextUtils.isEmpty(taskId)) {
				TaskService service = new TaskService(context);
				service.getTaskInfoProceedUsers(workspaceId, taskId, phaseId,
						new UserThreadCallBack(holder, progressBean));
			}

			// The listener keeps the bean and the row position from this bind.
			holder.layoutUsers.setOnClickListener(new UserOnClickListener(progressBean, position));
		}

		return convertView;
	}

	class ViewHolder {
		private LinearLayout layoutUsers;
		private LinearLayout layoutProceed;
		private TextView tvPhaseName;
		private TextView tvUserNames;
		private TextView tvUserNum;
		private TextView tvNoUser;
		private ImageView ivPhaseState;
		private ListViewWithScrollview lvProceedDetails;
		private View divider;
		private ImageView ivLast;
		private int pos;
		private boolean isRefresh;
	}

	
	/**
	 * Built inside getView on the main thread, so the no-argument Handler constructor ties it to
	 * that thread's looper, and handleMessage can update the row's views.
	 */
	class UserHandler extends Handler {
		private ViewHolder viewHolder;
		private TaskInfoProgressBean progressBean;

		UserHandler(ViewHolder viewHolder, TaskInfoProgressBean progressBean) {
			this.viewHolder = viewHolder;
			this.progressBean = progressBean;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On failure the callback always supplies a non-null obj, so the error dialog appears.
			// The context must be an Activity or the cast throws ClassCastException. Any progress
			// dialog is dismissed in either case.
			case -1:
				if (msg.obj != null) {
					DialogUtil.showDialog((Activity) context,  0,
							context.getString(R.string.request_error), 0, null);
				}
				ProgressUtil.dismissProgressDialog();
				break;
			case Constants.GETTASKINFOPROCEEDUSERS:
				if (msg.obj != null) {
					TaskInfoUserBean userBean = (TaskInfoUserBean) msg.obj;
					if (null != userBean) {
						List<TaskInfoUserDetailBean> userList = userBean.getUserList();
						// The flag and the list are stored before the view check, so even an empty
						// result is cached and is not requested again.
						progressBean.isRefreshedUsers = true;
						progressBean.setUserList(userList);
						if (null != userList && userList.size() > 0) {
							
							if(null == this.progressBean){
								return;
							}
							
							// Writes into the row only when the bean's phase id still matches the
							// tag on the holder's users layout.
							if(this.progressBean.getPhaseId().equals(viewHolder.layoutUsers.getTag())){
								viewHolder.tvUserNames.setVisibility(View.VISIBLE);
								viewHolder.tvUserNum.setVisibility(View.VISIBLE);
								viewHolder.tvNoUser.setVisibility(View.GONE);
								String memberNames = getMemeberNames(userList);
								if (!TextUtils.isEmpty(memberNames)) {
									viewHolder.tvUserNames.setText(memberNames);
									viewHolder.tvUserNum.setText("共" + userList.size() + "人");
								}
							}else{
								viewHolder.tvUserNames.setVisibility(View.GONE);
								viewHolder.tvUserNum.setVisibility(View.GONE);
								viewHolder.tvNoUser.setVisibility(View.VISIBLE);
							}
						}else {
							viewHolder.tvUserNames.setVisibility(View.GONE);
							viewHolder.tvUserNum.setVisibility(View.GONE);
							viewHolder.tvNoUser.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			}
		}
	}
	

	/**
	 * Turns the service callback into a UserHandler message. A success of type
	 * GETTASKINFOPROCEEDUSERS becomes that message, a success of any other type is dropped, and
	 * any failure becomes a -1 message whose obj falls back to the request_error text.
	 */
	class UserThreadCallBack implements ThreadCallback {
		private UserHandler userHandler;

		public UserThreadCallBack(ViewHolder viewHolder, TaskInfoProgressBean progressBean) {
			userHandler = new UserHandler(viewHolder, progressBean);
		}

		public void onCallback(Object obj, boolean isSuccess, int type) {
			if (userHandler != null) {
				Message msg = new Message();
				if (isSuccess) {
					if (Constants.GETTASKINFOPROCEEDUSERS == type) {
						msg.what = Constants.GETTASKINFOPROCEEDUSERS;
						msg.obj = obj;
					} else {
						return;
					}
					userHandler.sendMessage(msg);
				} else {
					msg.what = -1;
					msg.obj = obj != null ? obj : context.getString(R.string.request_error);
					userHandler.sendMessage(msg);
				}
			}
		}

	}

	/**
	 * Lists one phase's operation log inside a timeline row, reusing its rows through its own
	 * ViewHolder.
	 */
	class OperationAdapter extends XieZhuBaseAdapter<TaskInfoProgressOpBean> {

		private LayoutInflater inflater;
		private Context context;
		
		OperationAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_task_operation, parent, false);
				holder = new ViewHolder();
				holder.tvOpTitle = (TextView) convertView.findViewById(R.id.tv_op_title);
				holder.tvOpContent = (TextView) convertView.findViewById(R.id.tv_op_content);
				holder.tvOpTime = (TextView) convertView.findViewById(R.id.tv_op_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			TaskInfoProgressOpBean opBean = getItem(position);
			if (null != opBean) {
				// An entry with an empty id leaves the row's views untouched.
				if (!TextUtils.isEmpty(opBean.getId())) {
					String userName = "";
					String opTitle = "";
					String opTime = "";
					if (!TextUtils.isEmpty(opBean.getUserName())) {
						userName = opBean.getUserName();
					}

					if (!TextUtils.isEmpty(opBean.getOpTitle())) {
						opTitle = opBean.getOpTitle();
					}

					// An opTime of 0 leaves the time field empty; any other value is formatted as
					// yyyy-MM-dd HH:mm.
					if (0 != opBean.getOpTime()) {
						opTime = Util.getDateString(opBean.getOpTime(), "yyyy-MM-dd HH:mm");
					}

					// The title view shows the user name, while the operation title goes at the
					// start of the content line.
					holder.tvOpTitle.setText(userName);
					holder.tvOpTime.setText(opTime);
					
					// The content line reads title：content, and for type 2 with object data it
					// also gets (vN); title T, content C, type 2 and data 3 give T：C(v3). With
					// empty content only the title shows and the version is left out.
					String content = opBean.getContent();
					StringBuffer sb = new StringBuffer();
					sb.append(opTitle);
					if(!TextUtils.isEmpty(content)){
						sb.append("："+content);	
						if(2 == opBean.getType() && !TextUtils.isEmpty(opBean.getObjectData())){
							sb.append("(v" + opBean.getObjectData() + ")");
						}
					}
					holder.tvOpContent.setText(sb);	
				}
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			private TextView tvOpTitle;
			private TextView tvOpContent;
			private TextView tvOpTime;
		}

	}

	/**
	 * Joins every user name with a full-width comma and tags type 2 users with (抄送), so A (type 1)
	 * and B (type 2) give A，B(抄送). Returns null for a null or empty list; callers check the result
	 * with TextUtils.isEmpty.
	 */
	private String getMemeberNames(List<TaskInfoUserDetailBean> userList) {
		if (null != userList && userList.size() > 0) {
			List<String> names = new ArrayList<String>();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < userList.size(); i++) {
				TaskInfoUserDetailBean bean = userList.get(i);
				if (i == userList.size() - 1) {
					sb.append(bean.getUserName());
					if(2 == bean.getType()){
						sb.append("(抄送)");
					}
				} else {
					sb.append(bean.getUserName());
					if(2 == bean.getType()){
						sb.append("(抄送)");
					}
					sb.append("，");
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Ids are row positions, so they do not stay with a phase.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	class UserOnClickListener implements View.OnClickListener {
		TaskInfoProgressBean progressBean;
		private int pos;

		public UserOnClickListener(TaskInfoProgressBean progressBean, int position) {
			this.progressBean = progressBean;
			this.pos = position;
		}

		public void onClick(View v) {
			if (null == progressBean) {
				return;
			}
			// Only TaskCreateActivity and the proceedFrag of TaskDetailActivity handle the tap,
			// each receiving the position less one; with any other context the tap does nothing.
			if (context instanceof TaskCreateActivity) {
				((TaskCreateActivity) context).goProceedUserList(pos-1);
			
			}else if (context instanceof TaskDetailActivity){
				((TaskDetailActivity)context).proceedFrag.goProceedUserList(pos-1);
			}
		}

	}

}
