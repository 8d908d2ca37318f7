/*
 * Runs the screen for composing a new task in the task group taken from TaskListActivity,
 * collecting a description, start and end dates, phase, priority, visibility, executors, observers
 * and attachment paths into one TaskDetails. Submitting posts the task as JSON through
 * TaskService. Results come back through onCallback and are handed to mHandler on the main thread.
 * Once the task id arrives, the handler sends executors and observers and uploads attachments one
 * by one. mTotalNum and mDoneNum track started and finished requests, and when they match the
 * screen opens the new task. Image selection uses the static Bimp lists, which are reset on create
 * and on destroy.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.adapter.CommonAdapter;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.Period;
import com.gardevik.cp.bean.TaskDetails;
import com.gardevik.cp.bean.TaskGroup;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.UploadingImagesDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建任务ACTIVITY
 */
public class TaskNewCreateActivity extends Activity implements OnClickListener,
		ThreadCallback, AdapterListeners, OnItemClickListener,
		OnItemLongClickListener {

	private UserService mUserService;
	private TaskService mTaskService;
	/**
	 * mDialogAdapter is rebuilt each time a phase, priority or visibility dropdown opens, and its
	 * click handler reads the chosen row from it. mExecutorAdapter backs the grid of chosen
	 * executors and observers.
	 */
	private CommonAdapter mDialogAdapter, mExecutorAdapter;
	private TextView taskdetails_startdate_txtv;
	private RelativeLayout startdate_layout;
	private LinearLayout task_new_create_image_photo_layout;
	private TextView taskdetails_enddate_txtv;
	private EditText newtask_description;
	private TextView textView_char_count;
	/**
	 * Upper limit for the description length, also shown by the counter as remaining/limit.
	 */
	private int maxNum = 100;
	private RelativeLayout taskdetails_enddate_layout;
	private RelativeLayout taskdetails_period_layout;
	private TextView taskdetails_period_txtv;
	private RelativeLayout taskdetails_level_layout;
	private TextView taskdetails_level_txtv;
	private RelativeLayout taskdetails_isopen_layout;
	private TextView taskdetails_isopen_txtv;
	private RelativeLayout taskdetails_executor_layout;
	private RelativeLayout taskdetails_participant_layout;
	private RelativeLayout taskdetails_attachment_layout;
	private TextView taskdetails_executor_txtv, taskdetails_participant_txtv;
	private ImageView mLevel_imgv, mIsopen_imgv, taskdetails_arr_attachment,
			mAddExecutorImg;
	private TaskGroup mTaskGroup;
	private GridView noScrollgridview;
	private GridAdapter adapter;
	private PopupWindows myPopupWindows;
	/**
	 * File path of the most recent camera capture, set by photo() and read when the TAKE_PICTURE
	 * result arrives.
	 */
	private String path = "";
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * Requests that have finished, successfully or not. mHandler raises it and compares it with
	 * mTotalNum after every message.
	 */
	private int mDoneNum;
	/**
	 * Requests started so far. Each sender raises it before calling the service, so mDoneNum
	 * cannot catch up while a request is still pending.
	 */
	private int mTotalNum;
	/**
	 * Id returned by the create call. It stays null until then and stays null if the create result
	 * carried no id.
	 */
	private String mTaskId;
	/**
	 * Members loaded by getMember. They are passed to the chooser screen and used to find avatar
	 * URLs for the member grid.
	 */
	private ArrayList<User> mUsers;
	private UploadingImagesDao uploadingImagesDao;
	private GridView mGridViewUser;
	private LayoutInflater inflater;
	private ListView mAttachmentList;
	private int currentItem;
	/**
	 * Attachment paths to upload after the task is created. The attachment adapter is pointed at
	 * this same list, and uploads remove entries from its end.
	 */
	private List<String> pathlist = new ArrayList<String>();
	private MyListAdapter mAttachmentAdapter;
	private AsyncImageLoader mAttachmentImageLoader;

	/**
	 * 新增任务数据
	 */
	private TaskDetails mTaskDetails;
	/**
	 * Set by a long press on the member grid; the next item click reads it and clears it.
	 */
	private boolean isLongClick = false; // 长按
	/**
	 * Starting list for the attachment adapter, replaced by pathlist on the first attachment
	 * change.
	 */
	private List<String> mAttachmentLists = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_new_create);
		
		// Bimp is static and shared with the image picker screens, so leftovers from an earlier
		// screen are dropped. max goes back to 0 so loading() decodes from the first path.
		Bimp.selectedPaths.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;
		if (mUserService == null) {
			mUserService = new UserService(this);
		}
		if (mTaskService == null) {
			mTaskService = new TaskService(this);
		}
		
		// The DAO is also registered with ActivityManagerUtil under a fixed key so it can be
		// reached from there.
		if (uploadingImagesDao == null) {
			uploadingImagesDao = new UploadingImagesDao(this);
			// 管理activity页面，用于关闭页面时，关闭操作
			ActivityManagerUtil.putObject("UploadingImagesDao",
					uploadingImagesDao);
		}

		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = new AsyncImageLoader();
			mAsyncImageLoader.setDeleteCache(false);
			mAsyncImageLoader.setRound(false);
		}
		
		if (mAttachmentImageLoader == null) {
			mAttachmentImageLoader = new AsyncImageLoader();
			mAttachmentImageLoader.setDeleteCache(false);
			mAttachmentImageLoader.setRound(false);
		}
		
		//初始化标题
		setTitle();
		// 初始化数据
		mTaskGroup = TaskListActivity.taskGroup;
		// initData reads mTaskGroup's periods, and initView shows the phase name that initData
		// stores, so the group must be set first and these two calls must run in this order.
		initData();

		// 初始化控件
		initView();

		// 获取人员信息，参与者和任务执行可选人员
		getMember();
	}

	/**
	 * Fills defaults for the new task: today's date as creation time, priority "3" (the third
	 * priority entry and the label initView shows), the group's first period as phase, and private
	 * visibility.
	 */
	private void initData() {

		mTaskDetails = new TaskDetails();
	
		String currentDate = Util.getDateString(System.currentTimeMillis(),
				"yyyy-MM-dd");
		mTaskDetails.setCreateTime(currentDate);
		mTaskDetails.setPriority("3");
		// The group must have at least one period, otherwise get(0) throws
		// IndexOutOfBoundsException.
		mTaskDetails.setPhaseId(mTaskGroup.getPeriods().get(0).getId());
		mTaskDetails.setPhaseName(mTaskGroup.getPeriods().get(0).getName());
		mTaskDetails.setPrivacy(true);

	}

	/**
	 * Looks up the form's views and routes their clicks to onClick, which dispatches on view id.
	 * It also sets up the member grid and the attachment list.
	 */
	private void initView() {
		// 开始时间
		taskdetails_startdate_txtv = (TextView) findViewById(R.id.taskdetails_startdate_txtv);

		taskdetails_startdate_txtv.setText(this
				.getString(R.string.taskdetails_text10));

		taskdetails_startdate_txtv.setOnClickListener(this);
		startdate_layout = (RelativeLayout) findViewById(R.id.taskdetails_startdate_layout);
		task_new_create_image_photo_layout = (LinearLayout) findViewById(R.id.task_new_create_image_photo_layout);
		task_new_create_image_photo_layout.setOnClickListener(this);

		// 结束时间
		taskdetails_enddate_txtv = (TextView) findViewById(R.id.taskdetails_enddate_txtv);
		taskdetails_enddate_txtv.setText(this
				.getString(R.string.taskdetails_text10));
		taskdetails_enddate_txtv.setOnClickListener(this);

		// 阶段
		taskdetails_period_txtv = (TextView) findViewById(R.id.img_left_cource_txt);
		taskdetails_period_txtv.setText(mTaskDetails.getPhaseName());

		// 优先级
		mLevel_imgv = (ImageView) findViewById(R.id.img_left_level);
		taskdetails_level_txtv = (TextView) findViewById(R.id.img_left_level_txt);
		// 一般
		taskdetails_level_txtv.setText(this
				.getString(R.string.taskdetails_text13));

		// 可见范围
		mIsopen_imgv = (ImageView) findViewById(R.id.img_left_public);
		mIsopen_imgv.setBackgroundResource(R.drawable.icon_privacy);

		// 内部
		taskdetails_isopen_txtv = (TextView) findViewById(R.id.img_left_public_txt);
		taskdetails_isopen_txtv.setText(this
				.getString(R.string.taskdetails_text9));

		// 阶段
		taskdetails_period_layout = (RelativeLayout) findViewById(R.id.img_left_cource_layout);
		taskdetails_period_layout.setOnClickListener(this);

		// 优先级
		taskdetails_level_layout = (RelativeLayout) findViewById(R.id.img_left_level_layout);
		taskdetails_level_layout.setOnClickListener(this);

		// 可见范围
		taskdetails_isopen_layout = (RelativeLayout) findViewById(R.id.img_left_public_layout);
		taskdetails_isopen_layout.setOnClickListener(this);

		// 任务执行人
		taskdetails_executor_txtv = (TextView) findViewById(R.id.taskdetails_executor_txtv);

		// 任务描述
		newtask_description = (EditText) findViewById(R.id.newtask_description);
		textView_char_count = (TextView) findViewById(R.id.textView_char_count);

		newtask_description.addTextChangedListener(watcher);
		// Nothing is typed yet, so the counter starts at full: "100/100" with the default limit.
		textView_char_count.setText(maxNum + "/" + maxNum);// 字符个数
		// 任务执行人
		taskdetails_executor_layout = (RelativeLayout) findViewById(R.id.taskdetails_executor_layout);
		taskdetails_executor_layout.setOnClickListener(this);

		mAddExecutorImg = (ImageView) findViewById(R.id.taskdetails_arr_executor);
		mAddExecutorImg.setOnClickListener(this); // 添加任务执行人（观察者）
		// 任务附件
		taskdetails_attachment_layout = (RelativeLayout) findViewById(R.id.taskdetails_attachment_layout);
		// 任务附件三角箭头
		taskdetails_arr_attachment = (ImageView) findViewById(R.id.taskdetails_arr_attachment);
		taskdetails_arr_attachment.setOnClickListener(this);

		// The three view ids are bound in order to each row's avatar, name and delete icon. The
		// row data comes from mTaskDetails's executor and observer lists.
		mExecutorAdapter = new CommonAdapter(this,
				R.layout.task_executors_list_item, getMemberViewIds(),
				getMemeberData(null));
		mExecutorAdapter.setAdapterListeners(this); 

		mGridViewUser = (GridView) findViewById(R.id.task_executor_gridview);
		// Only the long-click listener is set here. The item-click listener is attached by the
		// first long press, which is what enables deleting.
		mGridViewUser.setOnItemLongClickListener(this);
		mGridViewUser.setFastScrollEnabled(true); 
		mGridViewUser.setAdapter(mExecutorAdapter);
		

		/**
		 * 附件列表
		 */
		inflater = LayoutInflater.from(this);

		// The attachment list starts on mAttachmentLists. onActivityResult and the delete button
		// later point the adapter at pathlist.
		mAttachmentAdapter = new MyListAdapter(this, mAttachmentLists,inflater);

		mAttachmentList = (ListView) findViewById(R.id.task_attachment_list);

		Drawable divider = this.getResources().getDrawable(R.drawable.divider);

		mAttachmentList.setDivider(divider); // 设置底部分割线的样式
		mAttachmentList.setDividerHeight(1); // 设置分割线高度
		mAttachmentList.setFastScrollEnabled(true);
		mAttachmentList.setAdapter(mAttachmentAdapter);
		mAttachmentList.requestFocus();
	}

	private void hintCreateImagePhotoLayout() {
		task_new_create_image_photo_layout.setVisibility(View.GONE);
	}

	/**
	 * 显示已选图片的网格
	 */
	private void init() {
		// Shows the picked-image grid and starts GridAdapter's background decode of any paths in
		// Bimp.selectedPaths that are not yet decoded.
		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		noScrollgridview.setVisibility(View.VISIBLE);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		adapter.update();
		noScrollgridview.setAdapter(adapter);

		noScrollgridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The grid has one cell more than Bimp.bmp. The last cell is the add button, and
				// any other cell opens ShowPhotoActivity with the cell index as the image id.
				if (position == Bimp.bmp.size()) {
					createPopuWindows();
				} else {
					Intent intent = new Intent(TaskNewCreateActivity.this,ShowPhotoActivity.class);
					intent.putExtra("ID", position);
					startActivityForResult(intent, Constants.CREAT_TASK_SHOW_PHOTO_REQUESTCODE);
				}
			}
		});
	}
	
	private void createPopuWindows() {
	}

	/**
	 * Grid over the decoded bitmaps in Bimp.bmp plus one trailing add cell. Decoding runs on a
	 * worker thread and refreshes the grid through the handler below.
	 */
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Only stored and returned; getView does not use it.
		 */
		private int selectedPosition = -1;
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void update() {
			loading();
		}

		public int getCount() {
			// One extra cell for the add button, so 3 bitmaps give 4 cells.
			return (Bimp.bmp.size() + 1);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_published_grida, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			} 
			// The add cell sits at index bmp.size(). At index 9, meaning 9 images are already
			// shown, it is hidden, so the grid shows at most 9 images.
			if (position == Bimp.bmp.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_addpic_unfocused));
				if (position == 9) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(Bimp.bmp.get(position));
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}
		
		/**
		 * Created on the thread that builds the adapter, which is the main thread when init() runs
		 * from a click or a result. Posted work and message 1 therefore run there, and message 1
		 * redraws the grid.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					GridAdapter.this.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * Decodes the new tail of Bimp.selectedPaths on a worker thread. The class lock keeps two
		 * loading threads from decoding the same index. Each bitmap is added to Bimp.bmp through
		 * the handler on the main thread, while Bimp.max advances on the worker.
		 */
		public void loading() {
			new Thread(new Runnable() {
				public void run() {

					// Bimp.max counts how many paths in Bimp.selectedPaths have already been decoded into
					// Bimp.bmp. Only the new tail is processed, so the two lists stay aligned by
					// index.
					synchronized (TaskNewCreateActivity.class) {
					while (Bimp.max != Bimp.selectedPaths.size()) {
						String path = Bimp.selectedPaths.get(Bimp.max);
						System.out.println(path);
						final Bitmap bm = Bimp.revitionImageSize(path);
						// The add is posted rather than done here so Bimp.bmp only changes on the
						// main thread, where getView reads it.
						handler.post(new Runnable() {
							public void run() {
								Bimp.bmp.add(bm);
							}
						});
						// The base name is the text between the last "/" and the last ".", e.g.
						// "/dcim/IMG_01.png" gives "IMG_01". A path whose last "." is missing or
						// comes before the last "/" makes substring throw.
						String baseName = path.substring(path
								.lastIndexOf("/") + 1, path
								.lastIndexOf("."));
						FileUtil.saveBitmap(bm, "" + baseName);
						Bimp.max += 1;
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
					}
					// Sent even when nothing new was decoded, so the grid always redraws once
					// after update().
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}).start();
		}
	}

	/**
	 * The order matters: listeners and onItemClick read image 0 as the avatar, image 1 as the
	 * delete icon and text 0 as the name.
	 */
	private List<Integer> getMemberViewIds() {
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.task_excutor_img);
		viewIds.add(R.id.task_excutor_name);
		viewIds.add(R.id.task_delete_excutor_img);
		return viewIds;
	}

	/**
	 * 将执行者和观察者转换为列表数据
	 * 
	 * @param users 未使用，数据取自mTaskDetails
	 * @return
	 */
	private List<Map<String, Object>> getMemeberData(List<User> users) {
		// Builds the member grid rows: executors first, then observers. Each row holds a default
		// head image, a display title and the User itself under "user".
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

		List<User> executor_users = mTaskDetails == null ? null : mTaskDetails
				.getExecutorList();
		int len = executor_users == null ? 0 : executor_users.size();
		for (int i = 0; i < len ; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			User user = executor_users.get(i);
			map.put("headimg", R.drawable.newsimg_default); 

			String name = "";
			// Executor names longer than 6 characters are cut to their first 5 plus "...", so a
			// 7-character name shows 5 characters and "...".
			if (user.getDisplayName().length() > 6) {
				name = user.getDisplayName().substring(0, 5) + "...";
			} else {
				name = user.getDisplayName();
			}

			map.put("title", name);
			map.put("user", user);
			dataList.add(map);
		}

		List<User> observer_users = mTaskDetails == null ? null
				: mTaskDetails.getObserverList();
		int len_observer = observer_users == null ? 0 : observer_users.size();

		for (int i = 0; i < len_observer; i++) {
			Map<String, Object> map_observer = new HashMap<String, Object>();
			User user_observer = observer_users.get(i);
			map_observer.put("headimg", R.drawable.newsimg_default); // default

			String name = "";
			// Observer names get a tighter cut, since the role marker follows: over 5 characters
			// keeps the first 3 plus "...".
			if (user_observer.getDisplayName().length() > 5) {
				name = user_observer.getDisplayName().substring(0, 3) + "...";
			} else {
				name = user_observer.getDisplayName();
			}

			String color = "#2c71fe";
			// The title carries an HTML font tag around the observer marker text. onItemClick
			// checks the displayed text for that marker to decide which list a tapped row belongs
			// to.
			map_observer.put("title", name
					+ "<font color=\"" + color + "\">" + "(观察)" + "</font>");
			map_observer.put("user", user_observer);
			dataList.add(map_observer);
		}

		return dataList;

	}

	// 修复PopupWindow在Android 4.0以下版本出现的兼容性问题
	private void fixPopupWindow(final PopupWindow popup) {
		// Only acts below API 14. It replaces PopupWindow's private scroll listener, through
		// reflection, with one that forwards to the original only while the anchor's weak
		// reference still holds a view. Any reflection failure is printed and leaves the popup as
		// it was.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// ① 获取mAnchor成员变量，并且设置可访问
				final Field fAnchor = PopupWindow.class
						.getDeclaredField("mAnchor");
				fAnchor.setAccessible(true);
				// ② 获取mOnScrollChangedListener成员变量，并且设置可访问
				Field fListener = PopupWindow.class
						.getDeclaredField("mOnScrollChangedListener");
				fListener.setAccessible(true);
				// ③获取PopupWindow.mOnScrollChangedListener的实例，即PopupViewContainer.mOnScrollChangedListener对象
				final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) fListener
						.get(popup);
				// 创建我们自己的滚动处理对象，并且使用原始的PopupViewContainer.mOnScrollChangedListener处理我们的滚动
				ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						try {
							WeakReference<View> mAnchor = (WeakReference<View>) fAnchor
								.get(popup);
							// The anchor is read on every scroll, not once, because the popup can
							// be re-anchored or the view released after this wrapper is installed.
							if (mAnchor != null && mAnchor.get() != null) {
								originalListener.onScrollChanged();
								}
							} catch 
							(IllegalAccessException e) 
							{
										e.printStackTrace();
								}
						}
					};
				// 设置我们自己的滚动处理方法对象并替换系统内部的实现
				fListener.set(popup, newListener);
			}
			catch (Exception e) {
				e.printStackTrace();
				}
		
			}
		}



	/**
	 * Starts the camera with a fresh file as its output. Returns early with a toast when external
	 * storage is not mounted.
	 */
	private void photo() {

		/**检查是否有sd卡**/
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.i("xx", "SD card is not avaiable/writeable right now.");
			DialogUtil.showToast(this, "请检查SD卡");
			return;
		}

		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// 文件保存时间命名
		File file = new File(FileCache.getCacheDir("image"), String.valueOf(System
				.currentTimeMillis()) + ".jpeg");

		// The cache directory and an empty file are created before the camera starts so
		// EXTRA_OUTPUT points at a writable location. An IOException from createNewFile is only
		// printed.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		path = file.getPath();
		// Passing the file URI as EXTRA_OUTPUT makes the camera write the full image there instead
		// of returning a thumbnail in the result.
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// Cleared so that Bimp.selectedPaths holds only this capture when the result comes back.
		Bimp.selectedPaths.clear();
		startActivityForResult(openCameraIntent, Constants.TAKE_PICTURE);

	}

	/**
	 * 获取人员信息，参与者和任务执行可选人员
	 */
	private void getMember() {
		mUserService.getMember(this);
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard(View v) {
		// Hides the soft keyboard using the view's window token; it does nothing when the input
		// method is not active.
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		// 隐藏软键盘
		hideKeyboard(v);

		// The keyboard is hidden first on every click so dialogs and popups don't open under it.
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			finish();
			break;
		case R.id.common_titlebarright_btn:
			// The description is trimmed and escaped before the length check, so whitespace-only
			// input counts as empty and shows the "required" dialog.
			if (getNewtask_description().length() > 0) {
				mTaskDetails.setDesc(getNewtask_description());

				// 检查网络状态
				if (!NetworkUtil.isAvailable(this)) {
					// 设置网络
					DialogUtil.showDialog(this, 0, getString(R.string.login_dialog_text1), 0, null);
					return;
				}
				// The network check runs before sending, so an offline submit shows a dialog and
				// leaves the form as it is.
				sendNewCreateTask(mTaskDetails);

			} else {
				DialogUtil.showDialog(this, 0, getString(R.string.task_text10), 0, null);
			}
			break;
		case R.id.task_new_create_image_photo_layout:
			// Shows the image grid, hides the entry row that opened it, then calls the popup hook.
			init();// 显示图片网格
			hintCreateImagePhotoLayout();
			createPopuWindows();
			break;
		case R.id.img_left_cource_layout:
			showDialog("phase", v);
			break;
		case R.id.img_left_level_layout:
			showDialog("priority", v);
			break;
		case R.id.img_left_public_layout:
			showDialog("isPrivacy", v);
			break;
		case R.id.taskdetails_startdate_txtv:
			showStartDateDialog();
			break;
		case R.id.taskdetails_enddate_txtv:
			showDateDialog();
			break;
		case R.id.taskdetails_arr_executor:
			// Any open dropdown is closed first so only one menu is on screen. The two labels map
			// in order to the executor and observer listeners.
			DialogUtil.dismissPopupWindow(this);
			DialogUtil.showDropDownWindow(
					this,
					v,
					R.layout.dropdown_dialog_shadow,
					new String[] {
							getString(R.string.taskdetails_text5),
							getString(R.string.taskdetails_text6) },
					new OnClickListener[] { addExecutorListener,
							addObservorListener }, 2, Gravity.NO_GRAVITY);
			break;
		case R.id.taskdetails_arr_attachment:
			// The popup shows itself from its constructor; the field is kept so onDestroy can
			// dismiss it.
			myPopupWindows = new PopupWindows(this, v);
			break;
		default:
			break;

		}
	}

	// 添加任务执行人
	private View.OnClickListener addExecutorListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the member chooser for executors, marking the current executors as selected.
			// The same constant is both the request code and the resultCode, and onActivityResult
			// branches on the resultCode.
			Intent intent = new Intent();
			intent.setClass(TaskNewCreateActivity.this,
					ExecutorChoiceAcitivity.class);
			intent.putExtra("selectList",
					getSelectUsers(Constants.EXECUTORS_RESULTCODE));
			// mUsers is null until GETMEMBER has returned, and the chooser then receives no member
			// list.
			intent.putExtra("executors", mUsers);
			intent.putExtra("resultCode",
					Constants.EXECUTORS_RESULTCODE);
			startActivityForResult(intent,
					Constants.EXECUTORS_RESULTCODE);
		}
	};

	// 添加任务观察者
	private View.OnClickListener addObservorListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(TaskNewCreateActivity.this,
					ExecutorChoiceAcitivity.class);
			intent.putExtra("selectList",
					getSelectUsers(Constants.PARTER_RESULTCODE));
			// 排除任务执行人
			intent.putExtra("existList",
					getSelectUsers(Constants.EXECUTORS_RESULTCODE));
			// Observers are chosen from the same member list, with current executors passed as
			// existList so the chooser can exclude them.
			intent.putExtra("executors", mUsers);
			intent.putExtra("resultCode",
					Constants.PARTER_RESULTCODE);
			startActivityForResult(intent,
					Constants.PARTER_RESULTCODE);
		}
	};

	// 任务描述字数限制
	TextWatcher watcher = new TextWatcher() {
		private int selectionEnd;
		private int selectionStart;
		private CharSequence currentText;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps the text as it stands after the change, so afterTextChanged can check its
			// length.
			currentText = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows how many characters remain. Example: 30 characters typed with maxNum = 100
			// gives "70/100".
			int number = maxNum - s.length();
			textView_char_count.setText(number + "/" + maxNum);
			// The selection is read before any deletion because the over-limit branch removes the
			// character just before the cursor.
			selectionStart = newtask_description.getSelectionStart();
			selectionEnd = newtask_description.getSelectionEnd();
			if (currentText.length() > maxNum) {
				// Removes the character before the cursor. setText runs this watcher again, so an
				// over-long paste is cut by one character per pass until it fits within maxNum.
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionEnd;
				newtask_description.setText(s);
				newtask_description.setSelection(tempSelection);
			}
		}
	};

	/**
	 * Maps each selected path to FileUtil.SDPATH plus its base name and ".jpeg", e.g.
	 * "/x/IMG_01.png" becomes SDPATH + "IMG_01.jpeg", using the same base-name cut as loading().
	 */
	private List<String> getNewTaskUploadingImages() {
		List<String> pathlist = new ArrayList<String>();
		for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
			String baseName = Bimp.selectedPaths.get(i).substring(Bimp.selectedPaths.get(i).lastIndexOf("/") + 1, Bimp.selectedPaths.get(i).lastIndexOf("."));
			pathlist.add(FileUtil.SDPATH + baseName + ".jpeg");
		}
		return pathlist;
	}

	/**
	 * 选择任务开始时间对话框
	 */
	private void showStartDateDialog() {
		// Opens the start date picker. OK accepts the date only if it is not after a chosen end
		// date and not before today. Either rejection shows a dialog and keeps the old value.
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.taskdate, null), "other");
		dialog.setCanceledOnTouchOutside(true);

		TextView taskdetails_text1 = (TextView) dialog
				.findViewById(R.id.taskdetails_text1);
		taskdetails_text1.setText(getString(R.string.taskdetails_starttime));

		ImageView title_exit = (ImageView) dialog
				.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button cancelBtn = (Button) dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.taskdate_datepicker);
		
		// A stored date is "y-M-d" and DatePicker months are zero-based, so the stored month is
		// lowered by one. "0" and null both mean "not set" and fall back to today.
		if (mTaskDetails.getStartTime() != null && !"0".equals(mTaskDetails.getStartTime())) {
			datePicker.init(
					Integer.parseInt(mTaskDetails.getStartTime().split("-")[0]) ,
					Integer.parseInt(mTaskDetails.getStartTime().split("-")[1])-1,
					Integer.parseInt(mTaskDetails.getStartTime().split("-")[2]),
					null);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		}

		Button okBtn = (Button) dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.clearFocus();
				dialog.dismiss();
				// The picker month is raised back by one and no zero padding is added, so a picker
				// month of 0 is written as "1".
				String startTime = datePicker.getYear() + "-"
						+ (datePicker.getMonth() + 1) + "-"
						+ datePicker.getDayOfMonth() ;
				long effectiveTime = Util.getTimeForDateStr(startTime);
				if (mTaskDetails.getEndTime() != null
						&& !"0".equals(mTaskDetails.getEndTime())) {

					// Dates are compared as the millisecond values returned by
					// Util.getTimeForDateStr. A start equal to the end passes, because only a
					// greater value is rejected.
					if (effectiveTime > Util.getTimeForDateStr(mTaskDetails
							.getEndTime())) {
						DialogUtil.showDialog(TaskNewCreateActivity.this, 0,
								getString(R.string.task_text16), 0, null);
						return;
					}
				}

				// Today is turned into a date-only string and parsed back, so a start date of
				// today is accepted and only earlier days are rejected.
				if (effectiveTime < Util.getTimeForDateStr(Util
						.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"))) {
					DialogUtil.showDialog(TaskNewCreateActivity.this, 0,
							getString(R.string.task_text12), 0, null);
					return;
				}
				mTaskDetails.setStartTime(startTime);
				taskdetails_startdate_txtv.setText(startTime);

			}
		});

	}

	private void addNewTaskImage() {
		// Opens the image picker; its result is handled in onActivityResult under
		// NEW_TASK_ADD_IMAGE_REQUESTCODE.
		Intent intent = new Intent();
		intent.setClass(TaskNewCreateActivity.this, NewTaskImagesActivity.class);
		// Cleared so that on return Bimp.selectedPaths holds only what the picker added.
		Bimp.selectedPaths.clear();
		startActivityForResult(intent, Constants.NEW_TASK_ADD_IMAGE_REQUESTCODE);
	}

	/**
	 * 描述：新建任务转json
	 */
	private String getJson(TaskDetails taskDetails) {
		// Builds the create-task JSON by hand. The description is already escaped by
		// getNewtask_description, privacy is written as 1 or 0, and priority is a bare number.
		// With no dates the result looks like
		// {"taskSetId":"g","phaseId":"p","description":"d","privacy":1,"priority":3}.
		StringBuilder json = new StringBuilder();
		
		json.append("{\"taskSetId\":\"").append(mTaskGroup.getId()).
		append("\",\"phaseId\":\"").append(taskDetails.getPhaseId()).
		append("\",\"description\":\"").append(taskDetails.getDesc()).
		append("\",\"privacy\":").append((taskDetails.isPrivacy() ? 1: 0)).
		append(",\"priority\":").append(taskDetails.getPriority());

	    // The dates are included only once chosen, as expireTime for the end and effectiveTime for
	    // the start.
	    if(taskDetails.getEndTime() != null) {
			json.append(",\"expireTime\":").append("\"").append(taskDetails.getEndTime()).append("\"");
		}
		if(taskDetails.getStartTime() != null) {
			json.append(",\"effectiveTime\":").append("\"").append(taskDetails.getStartTime()).append("\"");
		}
		json.append("}");
		return json.toString();
	}

	/**
	 * 描述：提交任务
	 */
	private void sendNewCreateTask(TaskDetails taskDetails) {
		// Wraps the JSON in a one-entry map under "json" and starts the create call, whose result
		// arrives as SEND_NEW_CREATE_TASKCOMMENT.
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		
		String json = getJson(taskDetails);
		Log.e("", json);
		map.put("json", json);

		params.add(map);
		ProgressUtil.showProgressDialog(TaskNewCreateActivity.this, getString(R.string.task_text7));
		// This is the first counted request, so after submit mTotalNum is at least 1 and the
		// handler waits for the create result.
		mTotalNum++;
		mTaskService.sendNewCreateTask(params, this);
	}

	/**
	 * //输入的任务描述转义，并去掉头尾多余的空格
	 * @return
	 */
	private String getNewtask_description() {
		// Trims the typed text and escapes it for JSON with Util.string2Json; the second call's
		// result is the one returned.
		String str = newtask_description.getText().toString().trim();
		Util.string2Json(str);
		return Util.string2Json(str);
	}

	/**
	 * 弹出新建创建任务下拉列表，如阶段、级别、可见范围选择,
	 * @param type phase，priority，isPrivacy

	 */
	private void showDialog(final String type, View view) {
		// Shows the choices for type ("phase", "priority" or "isPrivacy") as a dropdown under the
		// clicked row.
		showDropDownWindow(this,
				 getLayoutInflater().inflate(R.layout.taskphase, null), type , view);
		
	}

	private void showDropDownWindow(final Activity context , View view , final String type,
			final View parent) {
		context.getWindow().getAttributes();
		// The popup is focusable so it receives the back key and touches while open.
		final PopupWindow mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		ListView listView = (ListView)view.findViewById(R.id.taskphase_listview);
		// A new dialog adapter is built per popup, and the click handler below reads rows from
		// this field, so rows always match the list on screen.
		mDialogAdapter = new CommonAdapter(this, R.layout.taskphase_list_item, getDialogViewIds(),
				getDialogData(type));
		listView.setAdapter(mDialogAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				mPopupWindow.dismiss();
				// Only the phase id changes in mTaskDetails here; the name is only shown in the
				// row.
				if (type.equals("phase")) {
					Period period = (Period) mDialogAdapter.dataList.get(
							position).get("period");
					mTaskDetails.setPhaseId(period.getId());
					taskdetails_period_txtv.setText(period.getName());

				} else if (type.equals("priority")) {
					String title = mDialogAdapter.dataList.get(position).get(
							"title").toString();
					taskdetails_level_txtv.setText(title);
					// The priority is decided by comparing the chosen title with the three label
					// strings: text11 gives "1" in red, text12 gives "2", and anything else gives
					// "3".
					if (getString(R.string.taskdetails_text11).equals(title)) {
						mLevel_imgv.setBackgroundResource(R.drawable.level_3);
						taskdetails_level_txtv
								.setTextColor(getResources().getColor(R.color.red));// 设置红色
						mTaskDetails.setPriority("1");
					} else if (getString(R.string.taskdetails_text12).equals(
							title)) {
						mLevel_imgv.setBackgroundResource(R.drawable.level_2);
						mTaskDetails.setPriority("2");
					} else {
						mLevel_imgv.setBackgroundResource(R.drawable.level_1);
						mTaskDetails.setPriority("3");
					}
				} else if (type.equals("isPrivacy")) {
					// The visibility row carries its own boolean under "isPrivacy", which sets
					// both the flag and the icon.
					Map<String, Object> map = mDialogAdapter.dataList
							.get(position);
					String title = map.get("title").toString();
					mTaskDetails.setPrivacy(Boolean.parseBoolean(map.get(
							"isPrivacy").toString()));
					mIsopen_imgv
							.setBackgroundResource(mTaskDetails.isPrivacy() ? R.drawable.icon_privacy
									: R.drawable.icon_public);
					taskdetails_isopen_txtv.setText(title);

				}
			}
		});
		
		// A touch on the popup content dismisses it and is consumed, and the back key does the
		// same below, so either one closes the dropdown.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPopupWindow.dismiss();
				return true;
			}
		});
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mPopupWindow.dismiss();
					handled = true;
				}
				return handled;
			}
		});

		// The dropdown is anchored under the row that was clicked.
		mPopupWindow.showAsDropDown(parent);
	} 

	private List<Map<String, Object>> getDialogData(String type) {
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		// Lists every period of the group except the one named "全部", each row keeping its Period
		// under "period" for the click handler.
		if (type.equals("phase")) {
			List<Period> periods = mTaskGroup.getPeriods();
			int len = periods.size();
			for (int i = 0; i < len; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				Period period = periods.get(i);
				if (!"全部".equals(period.getName())) {
					map.put("title", period.getName());
					map.put("period", period);
					dataList.add(map);
				}
			}
		} else if (type.equals("priority")) {
			// Three priority rows in the order text11, text12, text13. The click handler maps them
			// to priorities "1", "2" and "3".
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", this
					.getString(R.string.taskdetails_text11));
			dataList.add(map);

			map = new HashMap<String, Object>();
			map.put("title", this
					.getString(R.string.taskdetails_text12));
			dataList.add(map);

			map = new HashMap<String, Object>();
			map.put("title", this
					.getString(R.string.taskdetails_text13));
			dataList.add(map);
		}

		else if (type.equals("isPrivacy")) {
			// The first row is public (false) and the second private (true). The text9 label
			// matches the private default set in initData.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", this
					.getString(R.string.taskdetails_text8));
			map.put("isPrivacy", false);
			dataList.add(map);

			map = new HashMap<String, Object>();
			map.put("title", this
					.getString(R.string.taskdetails_text9));
			map.put("isPrivacy", true);
			dataList.add(map);
		}
		return dataList;
	}
	
	private List<Integer> getDialogViewIds() {
		// A single text view id, so each dialog row shows only its "title".
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.taskphase_item_txtv);
		return viewIds;
	}

	/**
	 * 描述：设置结束时间对话框
	 */
	private void showDateDialog() {
		// Opens the end date picker. OK accepts the date only if it is not before a chosen start
		// date and not before today; otherwise it shows a dialog and keeps the old value.
		final Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater()
				.inflate(R.layout.taskdate, null), "other");
		dialog.setCanceledOnTouchOutside(true);

		ImageView title_exit = (ImageView) dialog
				.findViewById(R.id.taskdate_title_exit);
		title_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button cancelBtn = (Button) dialog.findViewById(R.id.taskdate_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.taskdate_datepicker);
		
		if (mTaskDetails.getEndTime() != null && !"0".equals(mTaskDetails.getEndTime())) {
			datePicker.init(
					Integer.parseInt(mTaskDetails.getEndTime().split("-")[0]) ,
					Integer.parseInt(mTaskDetails.getEndTime().split("-")[1])-1,
					Integer.parseInt(mTaskDetails.getEndTime().split("-")[2]),
					null);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		}
		
		Button okBtn = (Button) dialog.findViewById(R.id.taskdate_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.clearFocus();
				dialog.dismiss();
				// Same "y-M-d" format as the start date, so the two can be parsed and compared the
				// same way.
				String endTime = datePicker.getYear() + "-"
						+ (datePicker.getMonth() + 1) + "-"
						+ datePicker.getDayOfMonth();
				long expireTime = Util.getTimeForDateStr(endTime);

			    if(mTaskDetails.getStartTime() != null &&
						!"0".equals(mTaskDetails.getStartTime())) {

					// An end on the same day as the start passes, because only a strictly earlier
					// end is rejected.
					if (expireTime < Util.getTimeForDateStr(mTaskDetails
							.getStartTime())) {
						DialogUtil.showDialog(TaskNewCreateActivity.this, 0,
								getString(R.string.task_text14), 0, null);
						return;
					}
				}

				if (expireTime < Util.getTimeForDateStr(Util
						.getDateString(System.currentTimeMillis(), "yyyy-MM-dd"))) {
					DialogUtil.showDialog(TaskNewCreateActivity.this, 0,
							getString(R.string.task_text15), 0, null);
					return;
				}				
				
				// The accepted end date is shown in red to mark the deadline.
				mTaskDetails.setEndTime(endTime);
				taskdetails_enddate_txtv.setText(endTime);
				taskdetails_enddate_txtv.setTextColor(getResources().getColor(R.color.red));// 设置红色
			}
		});
		
	}

	/**
	 * 设置本Activity的抬头，取消，提交等功能
	 */
	private void setTitle() {
		// The left cancel and right submit title buttons call back into onClick, which handles
		// them by the common title bar ids.
		TitleUtil.getTitleUtil().setCommonTitle(this,
				this.getString(R.string.app_title_lefttxt_cancle), this,
				this.getString(R.string.tasktab_title_newcreate),
				this.getString(R.string.app_title_righttxt2), this, true);
	}

	private void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 从srcList中删除与resultList重复的用户
	 */
	private void deleteList(List<User> srcList, List<User> resultList) {
		// Removes from srcList every user whose id also appears in resultList. For each result
		// user at most one match is removed.
		if (resultList != null && resultList.size() > 0) {
			for (User result : resultList) {
				for (User src : srcList) {
					if (result.getId().equals(src.getId())) {
						srcList.remove(src);
						// Breaking right after remove avoids continuing the for-each over a list
						// that has just changed, which would throw
						// ConcurrentModificationException.
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any dropdown still open from before the chooser is closed first.
		DialogUtil.dismissPopupWindow(this);
		
		// Member choices are matched on resultCode alone, since the chooser sends the role back as
		// its resultCode. Both branches read "checkedExecutor" from the extras, so data must not
		// be null here.
		if (resultCode == Constants.EXECUTORS_RESULTCODE) {
			mTaskDetails.setExecutorList((ArrayList<User>) data.getExtras().get(
					"checkedExecutor"));

			setTextView(mTaskDetails.getExecutorList(), taskdetails_executor_txtv);

			// Anyone just chosen as executor who is already an observer is dropped from the
			// executor list, so the two roles never share a user.
			deleteList(mTaskDetails.getExecutorList(),
					mTaskDetails.getObserverList());

			mExecutorAdapter.dataList = getMemeberData(null);
			mExecutorAdapter.notifyDataSetChanged();

		} else if (resultCode == Constants.PARTER_RESULTCODE) {
			mTaskDetails.setObserverList((ArrayList<User>) data.getExtras().get(
					"checkedExecutor"));

			// Chosen observers who are already executors are dropped from the observer list.
			deleteList(mTaskDetails.getObserverList(),
					mTaskDetails.getExecutorList());

			mExecutorAdapter.dataList = getMemeberData(null);
			mExecutorAdapter.notifyDataSetChanged();
			
		} else if (requestCode == Constants.TAKE_PICTURE) {//拍照
			// There can be at most 9 images, which matches the grid
			// hiding its add cell at position 9.
			if (Bimp.selectedPaths.size() < 9 && resultCode == RESULT_OK) {
				Bimp.selectedPaths.add(path);
					// photo() cleared Bimp.selectedPaths before starting the camera, so this loop adds only
					// the new photo to pathlist.
					for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
						String baseName = Bimp.selectedPaths.get(i).substring(Bimp.selectedPaths.get(i).lastIndexOf("/") + 1,
								            Bimp.selectedPaths.get(i).lastIndexOf("."));
						// The path is built from the image cache directory, the base name and
						// ".jpeg", then the attachment list is redrawn.
						pathlist.add(FileCache.getCacheDir("image") + baseName+ ".jpeg");
					}
					mAttachmentAdapter.taskAttachments = pathlist;
					mAttachmentAdapter.notifyDataSetChanged();
			}
		}else if(resultCode == Constants.NEW_TASK_ADD_IMAGE_RESULTCODE && requestCode == Constants.NEW_TASK_ADD_IMAGE_REQUESTCODE){	
			// The picker activity fills Bimp.selectedPaths, which addNewTaskImage cleared beforehand. Its
			// full paths are appended to the attachment list.
			Log.e("tasknew", "resultCode==Constants.NEW_TASK_ADD_IMAGE_RESULTCODE调用了");
			// Each path is added to pathlist exactly as the picker returned it.
			for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
				String baseName = Bimp.selectedPaths.get(i).substring(Bimp.selectedPaths.get(i).lastIndexOf("/") + 1,Bimp.selectedPaths.get(i).lastIndexOf("."));
				pathlist.add(Bimp.selectedPaths.get(i));
			}
				
			mAttachmentAdapter.taskAttachments = pathlist;
			mAttachmentAdapter.notifyDataSetChanged();
		}else if (resultCode == Constants.CREAT_TASK_SHOW_PHOTO_RESULTCODE) {
			// Coming back from the photo viewer rebuilds the grid, since images may have been
			// removed in Bimp there.
			init(); // 初始化
		}else if (resultCode == Constants.TASK_ADD_SD_FILE) {
			// The chosen file path is added only when it is neither null nor empty, but the list
			// is redrawn either way.
			String path = data.getStringExtra("filePath");
				if(!"".equals(path)&&path!=null){
				pathlist.add(path);
				}

				mAttachmentAdapter.taskAttachments = pathlist;
				mAttachmentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 描述：根据用户的List生成显示字符
	 * @param users
	 * @param textView
	 */
	private void setTextView(List<User> users, TextView textView) {
		// Joins display names with a full-width comma and drops the trailing one. Text over 10
		// characters is cut to 10 plus "...", e.g. "Alpha，Beta，C" (12 characters) becomes
		// "Alpha，Beta..." An empty list shows the placeholder.
		StringBuilder sb = new StringBuilder();
		for (User user : users) {
			sb.append(user.getDisplayName() + "，");
		}
		if (sb.length() > 0) {
			sb = sb.deleteCharAt(sb.length() - 1);
		}
		if (sb.length() > 10) {
			textView.setText(sb.toString().substring(0, 10) + "...");
		} else {
			textView.setText(sb.toString());
		}
		// Checked last so the placeholder replaces whatever the join produced.
		if (users == null || users.size() == 0) {
			textView.setText(this.getString(R.string.taskdetails_text10));
		}

	}

	@Override
	public void onCallback(Object object, boolean value, int callid) {
		// Service callbacks may arrive off the main thread, so they are passed on as Messages.
		// Once onDestroy has cleared mHandler, late results are dropped here.
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		Message msg = new Message();
		if (value) {
			// On success each known call id becomes the message's what, with the result as obj;
			// unknown ids send nothing.
			switch (callid) {
			case Constants.GETMEMBER: // 获取用户信息
				msg.what = Constants.GETMEMBER;
				msg.obj = object;
				handler.sendMessage(msg);
				break;
			case Constants.ADDTASKEXECUTOR:
				msg.what = Constants.ADDTASKEXECUTOR;
				msg.obj = object;
				handler.sendMessage(msg);
				break;
			case Constants.ADDTASKOBSERVER:
				msg.what = Constants.ADDTASKOBSERVER;
				msg.obj = object;
				handler.sendMessage(msg);
				break;
			case Constants.SEND_NEW_CREATE_TASKCOMMENT: // 创建任务
				msg.what = Constants.SEND_NEW_CREATE_TASKCOMMENT;
				msg.obj = object;
				handler.sendMessage(msg);
				break;
			case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES: // 上传图片
				msg.what = Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES;
				msg.obj = object;
				handler.sendMessage(msg);
				break;
			default:
				break;
			}
		} else {
			// Any failed call arrives as -1 with its id. A failed counted request counts as
			// finished, so the completion check can still close the progress dialog.
			msg.what = -1;
			msg.arg1 = callid;
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Handles every service result on the main thread and drives the post-create chain. After each
	 * message it checks whether the create failed or every counted request has finished.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 处理请求结果
			switch (msg.what) {
			case Constants.GETMEMBER: // 获取用户信息

				// Not counted in mTotalNum, so it does not affect completion.
				mUsers = (ArrayList<User>) msg.obj;

				break;

			case Constants.ADDTASKEXECUTOR:
				mDoneNum++;
				break;

			case Constants.ADDTASKOBSERVER:
				mDoneNum++;
				break;

			case Constants.SEND_NEW_CREATE_TASKCOMMENT: // 创建任务

				// The create result counts as done, and its obj is taken as the new task id.
				mDoneNum++;
				//mTaskId=这个是任务创建返回的ID
				mTaskId = ((String) msg.obj);
				// Each follow-up raises mTotalNum before sending. Example: one executor list and
				// two attachments give total 1, then 2, 3 and 4, so the screen waits for all
				// three.
				if (mTaskId != null) {
					// 任务增加执行者信息
					sendNewTaskExecutor(mTaskId);
					// 任务增加观察者信息
					sendNewTaskObserver(mTaskId);
		            // 上传图片等附件
					addsendNewTaskUploadingImage(mTaskId);			
				}else{
					// A missing id shows the failure toast. The check below then dismisses the
					// progress dialog because mTaskId is null.
					Toast.makeText(TaskNewCreateActivity.this, TaskNewCreateActivity.this.getString(R.string.task_text9), Toast.LENGTH_SHORT).show();
				}
				break;
				//任务创建成功，上传图片，属于分步请求
			case Constants.SEND_NEW_CREATE_TASK_UPLOADING_IMAGES:
				// Uploads are chained: each success drops the file just sent (the last path) and
				// starts the next last one. Example: [a, b] uploads b, then a, then stops. A
				// failed upload ends the chain and leaves the remaining paths in the list.
				if (!pathlist.isEmpty()) {
					pathlist.remove(pathlist.size() - 1);
					addsendNewTaskUploadingImage(mTaskId);
				}
				mDoneNum++;
				break;

			case -1:
				// GETMEMBER was never counted in mTotalNum, so its failure must not count as done.
				if (msg.arg1 != Constants.GETMEMBER) {
					mDoneNum++;
				}
				break;

			default:
				break;
			}

			// 任务创建失败，或全部请求已完成
			if (mTaskId == null || mDoneNum == mTotalNum) {
				// This runs after every message. Example with no members and two attachments:
				// total 1, create done 1 with upload b total 2; b done 2 with upload a total 3; a
				// done 3 equals 3, so the dialog closes and the new task opens.
				ProgressUtil.dismissProgressDialog();
				if (mTaskId != null) {
					Toast.makeText(TaskNewCreateActivity.this,
							TaskNewCreateActivity.this
									.getString(R.string.task_text8),
							Toast.LENGTH_SHORT).show();
					// 跳转到任务详情
					startTaskDetails(mTaskId);
				}
			}

		}

		/**
		 * 添加图片，
		 * 只是上传图片文件，不包含附件的详情说明
		 */
		private void addsendNewTaskUploadingImage(String taskId) {
			// Uploads only the last path in pathlist, sending its file name, a "position" of "0"
			// and its size in bytes. If reading the size throws, position and size are left out
			// and the upload is still sent.
			if(!pathlist.isEmpty()){
			
				Map<String, String> params = new HashMap<String, String>();
				File file = new File(pathlist.get(pathlist.size() - 1));
				params.put("fileName", file.getName());
				Log.e("taskNew", "图片名称"+params.get("fileName"));
				Log.e("taskNew", "图片地址"+file.getPath());
				
				long size = 0;
				try {
					size = FileUtil.getFileSizes(file);
					params.put("position", "0");
					params.put("size", size+"");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("taskNew", "图片大小"+params.get("size"));

				// 提交图片数据
				mTotalNum++;
				// Counted before sending so the completion check waits for this upload's result.
				new TaskService(TaskNewCreateActivity.this).sendNewTaskUploadingImages(taskId, file, params, TaskNewCreateActivity.this);
			}
		}

		

		/**
		 * 描述：发送新任务执行者
		 */
		private void sendNewTaskExecutor(String taskId) {

			// Does nothing for an empty or missing executor list, so no request is counted for it.
			if (mTaskDetails.getExecutorList() == null
					|| mTaskDetails.getExecutorList().isEmpty()) {
				return;
			}
			List<Map<String, String>> params = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			String json = getJsonExecutors((ArrayList<User>) mTaskDetails.getExecutorList());
			Log.e("json", json);
			map.put("json", json);
			params.add(map);
			// Counted before the call; the result arrives as ADDTASKEXECUTOR or as a failure.
			mTotalNum++;

			new TaskService(TaskNewCreateActivity.this).addTaskExecutor(taskId, params, TaskNewCreateActivity.this);
		}

		/**
		 * 描述：发送新任务观察者
		 */
		private void sendNewTaskObserver(String taskId) {

			// Same as the executor step but for observers; an empty list sends and counts nothing.
			if (mTaskDetails.getObserverList() == null
					|| mTaskDetails.getObserverList().isEmpty()) {
				return;
			}
			List<Map<String, String>> params = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			String json = getJsonExecutors((ArrayList<User>) mTaskDetails
					.getObserverList());
			Log.e("json", json);
			map.put("json", json);
			params.add(map);
			mTotalNum++;
			new TaskService(TaskNewCreateActivity.this).addTaskObserver(taskId, params, TaskNewCreateActivity.this);
		}

		// Builds [{"userId":"u1"},{"userId":"u2"}] by adding a comma after each entry and cutting
		// the last one. For a null or empty list only "[" comes back, and both callers return
		// before that case.
		private String getJsonExecutors(ArrayList<User> users) {
			String json = "[";
			if (users != null && users.size() > 0) {
				String str = "";
				for (User user : users) {
					str += "{" + "\"userId\":\"" + user.getId() + "\"" + "}"
							+ ",";
				}
				// The substring drops the final comma; trim does not change the result since no
				// spaces are added.
				json += str.trim().substring(0, str.trim().length() - 1) + "]";
				return json;
			}
			return json;
		}
	};

	/**
	 * 跳转到指定任务详情
	 * 
	 * @param taskId
	 */
	private void startTaskDetails(String taskId) {
		// Opens the task tabs on tab 0 for the new task id, carrying the group along.
		Intent intent = new Intent();
		intent.setClass(TaskNewCreateActivity.this, TaskTabActivity.class);
		intent.putExtra("tabNum", 0);
		intent.putExtra("taskId", taskId);
		intent.putExtra("taskGroup", mTaskGroup);
		startActivity(intent);
		// Finishing means Back from the new task does not return to this filled form.
		finish();
	}

	/**
	 * 
	 * @param resultCode
	 *            执行者和观察者
	 */
	private void choiceExecutors(int resultCode) {
		// Does nothing until members have loaded. Otherwise opens the chooser for the given role,
		// passing the other role's users as existList.
		if (mUsers == null || mUsers.size() <= 0) { 
			return;
		}
		Intent intent = new Intent();
		intent.setClass(TaskNewCreateActivity.this,
				ExecutorChoiceAcitivity.class);
		intent.putExtra("selectList", getSelectUsers(resultCode));
		// 添加执行者时排除观察者
		if (resultCode == Constants.EXECUTORS_RESULTCODE) {
			intent.putExtra("existList",
					getSelectUsers(Constants.PARTER_RESULTCODE));
			// 添加观察者时排除执行者
		} else if (resultCode == Constants.PARTER_RESULTCODE) {
			intent.putExtra("existList",
					getSelectUsers(Constants.EXECUTORS_RESULTCODE));
		}

		intent.putExtra("executors", mUsers);
		intent.putExtra("resultCode", resultCode);
		startActivityForResult(intent, resultCode);
	}

	/**
	 * 描述：任务执行者，观察者
	 */
	private ArrayList<User> getSelectUsers(int type) {
		// Returns the list that mTaskDetails holds for the role, which may be null before anything
		// is chosen. Any other type gets a new empty list.
		ArrayList<User> executorList = null;
		switch (type) {
		case Constants.EXECUTORS_RESULTCODE: // 执行者
			executorList = (ArrayList<User>) mTaskDetails
					.getExecutorList();
			break;
		case Constants.PARTER_RESULTCODE: // 观察者
			executorList = (ArrayList<User>) mTaskDetails
					.getObserverList();
			break;

		default:
			executorList = new ArrayList<User>();
			break;
		}
		return executorList;
	}

 

	@Override
	protected void onDestroy() {
		
		// Bimp is static, so it is cleared here too. Otherwise the next screen would start with
		// this screen's images and a non-zero max.
		Bimp.selectedPaths.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;
		if (mTaskDetails != null) {
			if (mTaskDetails.getExecutorList() != null) {
				mTaskDetails.getExecutorList().clear();
			}
			if (mTaskDetails.getObserverList() != null) {
				mTaskDetails.getObserverList().clear();
			}
			mTaskDetails = null;
		}
		// The attachment popup may still be showing; it is dismissed before the window goes away.
		if (myPopupWindows != null) { 
			myPopupWindows.dismiss();
			myPopupWindows.setFocusable(false);
			myPopupWindows = null;
		}
		newtask_description = null;
		textView_char_count = null;
		maxNum = 0;

		taskdetails_enddate_layout = null;
		taskdetails_period_layout = null;
		taskdetails_level_layout = null;
		taskdetails_isopen_layout = null;
		taskdetails_executor_layout = null;
		taskdetails_participant_layout = null;
        startdate_layout =null;
		taskdetails_enddate_txtv = null;
        taskdetails_startdate_txtv=null;
		taskdetails_period_txtv = null;
		taskdetails_level_txtv = null;
		taskdetails_isopen_txtv = null;
		taskdetails_arr_attachment = null;
		mUserService = null;
		taskdetails_executor_txtv = null;
        taskdetails_participant_txtv =null;
		mTaskService = null;

		if (mDialogAdapter != null) {
			mDialogAdapter.onDestroy();
			mDialogAdapter = null;
		}

		mTaskGroup = null;
		noScrollgridview=null;
		adapter=null;
		path=null;
		task_new_create_image_photo_layout=null;
		if (mUsers != null) {
			mUsers.clear();
			mUsers = null;
		}

		uploadingImagesDao = null;
		myPopupWindows=null;
		mDoneNum = 0;
		mTotalNum = 0;
		mTaskId = null;

		// With the handler gone, onCallback drops any result that arrives after this point.
		mHandler = null;

		super.onDestroy();
	}

	/**
	 * listview,gridview adapter listener，用于设置viewcache的数据
	 */
	@Override
	public void listeners(View convertView, ViewCache viewCache, int position) {
		// Called for each member grid row. It hides the delete icon, so redrawing undoes any
		// long-press reveal, and loads the avatar of the mUsers entry with the same id. Without a
		// match the default head image stays.
		if (viewCache.getImageViewsSize() > 1) {
			viewCache.getImageView(1).setVisibility(View.GONE);
			User user = (User) mExecutorAdapter.dataList.get(position).get("user");
			if (mUsers != null) {
				for (int i = 0; i < mUsers.size(); i++) {
					User user2 = mUsers.get(i);
					if (user2.getId().equals(user.getId())) {
						// 显示用户头像
						mAsyncImageLoader.setRound(false);
						mAsyncImageLoader.displayImage(viewCache.getImageView(0),user2.getImageUrl(), false);
						break;
					}
				}
			}
		}
	}
 
 
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {					
		isLongClick = true;
		ViewCache viewCache = (ViewCache) view.getTag();
		viewCache.getImageView(1).setVisibility(View.VISIBLE);
		// The click listener is attached only now, so plain taps do nothing until the first long
		// press.
		mGridViewUser.setOnItemClickListener(this);
		// Returning true consumes the long press, so it does not also fire an item click.
		return true;
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap removes a member only if a long press came first and this row's delete icon is
		// showing. The marker text in the title decides which list the user is removed from, and
		// the grid is rebuilt.
		ViewCache viewCache = (ViewCache) view.getTag();
		TextView text = viewCache.getTextView(0);
		ImageView img = viewCache.getImageView(1);
		if (isLongClick && img.getVisibility() == View.VISIBLE) {
			User user = (User) mExecutorAdapter.dataList.get(position).get("user");
			if (text.getText().toString().contains("观察")) {
				mTaskDetails.getObserverList().remove(user);
			} else {
				mTaskDetails.getExecutorList().remove(user);
			}
			mExecutorAdapter.dataList = getMemeberData(null);
			mExecutorAdapter.notifyDataSetChanged();
		}
		// Any tap clears the long-press state, so each deletion needs a new long press.
		isLongClick = false;
	}
	/**
	 * 准备查看单张图片附件的数据
	 * @param file 
	 */
	private void setBmpData(File file ) {
		// Sets Bimp to exactly this one file so ShowPhotoActivity can show it at index 0. max is
		// 1, so a later loading() call will not decode it again. Any decode error is only printed.
		try {
			Bimp.bmp.clear();
			Bimp.selectedPaths.clear();
			Bimp.max = 1;
			Bitmap bm = Bimp.revitionImageSize(file.getAbsolutePath());
			Bimp.bmp.add(bm);
			Bimp.selectedPaths.add(file.getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 查看附件
	 * @param fileName
	 */
	private void lookUpAttachment(String fileName) {
		// Opens an attachment: image extensions go to the photo viewer and other files to
		// Util.openFile. A missing file shows a toast.
		File file = new File(fileName);
		// With no "." in the name, lastIndexOf gives -1, so the whole name is treated as the
		// extension.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();
		if(file.exists()){
			if (ext != null) {
				if (ext.contains("jpg")
						|| ext.contains("gif")
						|| ext.contains("png")
						|| ext.contains("jpeg")
						|| ext.contains("bmp")
						|| ext.contains("ico")) {
					setBmpData(file);

					Intent intent = new Intent(this, ShowPhotoActivity.class);
					intent.putExtra("ID", 0); // 设置点击的图片ID
					intent.putExtra("type", "taskDetails"); //查看类型
					startActivityForResult(intent, Constants.CREAT_TASK_SHOW_PHOTO_REQUESTCODE);
				} else {
					Util.openFile(this, file);
				}
			}

		}else{
			DialogUtil.showToast(this,"文件路径不存在，请检查" );
		}
		
	} 
	
	/**
	 * Row views for the attachment list, kept in the row's tag so recycled rows skip the lookups.
	 */
	private class ViewHolder {
		public TextView taskattachment_tv_file_name;
		public TextView taskattachment_lookup;
		public TextView taskattachment_delete;
	}

	/**
	 * Attachment list over file paths. Callers point taskAttachments at pathlist and call
	 * notifyDataSetChanged, so the list shows what will be uploaded.
	 */
	class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
        private Context context;
        private List<String> taskAttachments = new ArrayList<String>();
		MyListAdapter(Context context,List<String> taskAttachments, LayoutInflater inflater) {

			this.inflater = inflater;
			this.context = context;
			this.taskAttachments=taskAttachments;
		}

		public int getCount() {
			return taskAttachments.size();
		}

		public Object getItem(int position) {
			return taskAttachments.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.task_attachment_list_item, parent, false);
				holder = new ViewHolder();
				holder.taskattachment_tv_file_name = (TextView) convertView.findViewById(R.id.task_attach_name);
				holder.taskattachment_lookup = (TextView) convertView.findViewById(R.id.task_attach_look);
				holder.taskattachment_delete = (TextView) convertView.findViewById(R.id.task_attach_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each row's listeners hold the row's own path, not its position, so delete removes
			// that path even if the list has moved.
			final String fileName = taskAttachments.get(position);

			//截取文件名
			String end = "";
			if (fileName.lastIndexOf(".") != -1)
				end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
			// Names over 20 characters are shortened. With an extension,
			// "very_long_document_name.docx" keeps 16 - 4 = 12 characters and shows
			// "very_long_do... .docx". Without one, the first 20 characters are shown.
			String display_name = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
			if (display_name.length() > 20) {
				if ("".equals(end))
					holder.taskattachment_tv_file_name.setText(display_name.substring(0, 20));
				else
					holder.taskattachment_tv_file_name.setText(display_name.substring(0,16 - end.length()) + "..." + " ." + end);
			} else
				holder.taskattachment_tv_file_name.setText(display_name);

			
			holder.taskattachment_lookup.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						currentItem = position;
						lookUpAttachment(fileName);
					}
				});
			holder.taskattachment_delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the first path equal to this row's, then redraws the list from
						// pathlist.
						pathlist.remove(fileName);
						mAttachmentAdapter.taskAttachments = pathlist;
						mAttachmentAdapter.notifyDataSetChanged();
					}
				});

			return convertView;
		}

	}
	
	/**
	 * Bottom sheet with camera, gallery, all-files and cancel buttons. It shows itself from the
	 * constructor, and each button dismisses it after acting.
	 */
	class PopupWindows extends PopupWindow {					
		public PopupWindows(Context mContext, View parent) {
			super(parent);
			View view = RelativeLayout.inflate(mContext,
					R.layout.item_popupwindows, null); // 需要自定义的布局文件 
			view.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
							R.anim.push_bottom_in_2));

			// Fills the screen so a tap anywhere outside the sheet lands in the popup and closes
			// it.
			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			// A background drawable is set so the popup dismisses on outside touches and on the
			// back key.
			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			setFocusable(true);
			update();

			Button cameraBtn = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button cancelBtn = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		    Button allBtn = (Button) view.findViewById(R.id.item_popupwindows_all);
			
			cameraBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The camera result returns as TAKE_PICTURE, and photo() clears
					// Bimp.selectedPaths before it starts.
					photo();
					dismiss();
				}
			});
			bt2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					addNewTaskImage();
					dismiss();
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			allBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {		
					// The file browser opens only when an SD card is present. mTaskId is still
					// null before submission, so targetId is null then.
					if(Util.sdCardIsExsit()){
	 		    		Intent intent = new Intent();
	 		    		intent.setClass(TaskNewCreateActivity.this, TaskAddSDFileActivity.class);	
	 		    		Bundle bundle = new Bundle();
	 		    		bundle.putString("targetId", mTaskId);
	 		    		intent.putExtras(bundle);
	 		    		startActivityForResult(intent, Constants.TASK_ADD_SD_FILE);
					}
					
					dismiss();
				}
			});
		}

	}

}
