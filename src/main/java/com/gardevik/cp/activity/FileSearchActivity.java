/*
 * Runs a keyword or extension file search and shows the results in a pull-down list. Enter or the
 * search button calls searchFile, which hands the query to DocumentService. The answer returns
 * through onCallback and is posted to mHandler, which fills files and builds one row per result.
 * Tapping a row opens it in ModelBrowser. Download broadcasts go through
 * DownloadDocumentOnlineReceiver to the same handler, which drives a progress dialog. The handler,
 * the receiver and the adapter all share the files and views lists, so those two lists must stay
 * the same length and order.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileSuffixEnum;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity itself is the click listener, the service callback and the pull-down listener, so
 * every asynchronous result funnels into its single handler.
 */
public class FileSearchActivity extends XieZhuBaseActivity implements
		OnClickListener, OnItemClickListener, ThreadCallback,
		OnPullDownListener {
	private ImageView mDelete_imgv;
	private EditText mSearch_edt;
	private TextView mSearch_result_msg;
	private String mQuery_str;
	private TextView mSearch_view;
	private DocumentService mDocumentService;
	private PullDownView mPullDownView;
	private ListView lv_files;
	/**
	 * Holds one inflated row per entry in files, in the same order; the adapter returns
	 * views.get(position) while counting files.size(), so initViews must run whenever files is
	 * replaced.
	 */
	public ArrayList<View> views = new ArrayList<View>();
	private LayoutInflater inflater;
	private LinearLayout mLoadingLayout, mBackLayout;
	private SearchFileItemAdapter mAdapter;
	/**
	 * Replaced wholesale by each search result; onItemClick indexes it by list position.
	 */
	private List<FileItem> files = new ArrayList<FileItem>();
	private DownloadDocumentOnlineReceiver mDownloadDocumentOnlineReceiver;
	private DownloadFileService mDownloadFileService = new DownloadFileService();
	private DownloadImageView mDownloadProsses;
	private Dialog mDialog;
	private ProgressBar mDownloadProgressBar;
	/**
	 * Handler codes for download broadcasts; they share one switch with -1 and the Constants ids,
	 * so none of these values may be equal.
	 */
	private final int DOWNLOAD_START = 1;
	private final int DOWNLOAD_PROGRESS = 2;
	private final int DOWNLOAD_DONE = 3;
	private final int DOWNLOAD_FAILURE = 4;
	/**
	 * Static, so all instances share it; the ISCANLOOKUP branch reads it to build the ModelBrowser
	 * intent, so it must hold a file before a lookup result arrives.
	 */
	private static FileItem currentClickFile;
	/**
	 * The handler is built with the no-argument constructor while the activity initialises on the
	 * main thread, so the service callbacks and the broadcasts all touch views on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// search or model lookup failed
			case -1:
				mLoadingLayout.setVisibility(View.GONE);
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(FileSearchActivity.this,
						getString(R.string.request_error), Toast.LENGTH_SHORT)
						.show();
				break;
			// search result
			case Constants.SEARCHFILE:
				// An unchecked cast: the search service must post an ArrayList of FileItem here,
				// or a ClassCastException is thrown.
				files = (ArrayList<FileItem>) msg.obj;
				mLoadingLayout.setVisibility(View.GONE);
				if (files.size() > 0) {
					// The count text is built from the list size, for example three results put 3
					// in the message.
					mSearch_result_msg.setText("搜索到" + files.size() + "个结果");
					// The list is given to the adapter and the rows are rebuilt before setAdapter,
					// so getCount and getView agree from the first layout pass.
					mAdapter.files = files;
					initViews(files);
					lv_files.setAdapter(mAdapter);
					if (mPullDownView != null)
						mPullDownView.showFooterView(false);
					lv_files.setOnItemClickListener(FileSearchActivity.this);
					lv_files.setDividerHeight(1);
					mAdapter.notifyDataSetChanged();
					lv_files.setDivider(getResources().getDrawable(
							R.drawable.divider));
				} else {
					// An empty result still resets the adapter; initViews clears views, so rows
					// from the previous search disappear.
					mAdapter.files = files;
					initViews(files);
					lv_files.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					mSearch_result_msg.setText("搜索到0个结果");
				}

				break;
			case DOWNLOAD_START:
				if (mDownloadProgressBar != null) {
					// The file size from the Start broadcast becomes the bar maximum, and later
					// positions are measured against it, for example a maximum of 2048 and a
					// position of 1024 fill half the bar.
					mDownloadProgressBar.setMax(msg.arg1);
				}
				break;
			case DOWNLOAD_PROGRESS:
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setProgress(msg.arg1);
				}
				break;
			case DOWNLOAD_DONE:
				// The dialog is cleared so that the next download builds a fresh one.
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				// Rebuilds the rows and scrolls back to the top before opening the finished file.
				mAdapter.files = files;
				initViews(files);
				lv_files.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(0);
				// A name that resolves outside the download directory yields null, so nothing is
				// opened.
				File file = resolveDownloadFile((String) msg.obj);
				if (file != null) {
					Util.openFile(FileSearchActivity.this, file);
				}
				break;
			case DOWNLOAD_FAILURE:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				String tempFileName = (String) msg.obj;
				// Deletes the partial file; stopDownload deletes it again, but the exists check
				// makes that second call a no-op.
				deleteTempFile(tempFileName);
				Toast.makeText(FileSearchActivity.this, "打开失败", Toast.LENGTH_SHORT)
						.show();
				stopDownload(tempFileName);
				break;

			// model lookup result
			case Constants.ISCANLOOKUP:
				ProgressUtil.dismissProgressDialog();
				String canLookUp = (String) msg.obj;
				// The lookup result arrives as a string, and only the exact text "true" opens the
				// browser.
				if (canLookUp.equals("true")) {
					Intent intent = new Intent();
					intent.putExtra("fileId", currentClickFile.getId());
					intent.putExtra("fileName", currentClickFile.getName());
					intent.putExtra("revisionNumber",
							currentClickFile.getRevisionNumber());
					intent.setClass(FileSearchActivity.this,
							ModelBrowser.class);
					startActivity(intent);
				} else {
					Toast.makeText(FileSearchActivity.this, "模型过于复杂，当前设备无法显示，请在计算机上使用浏览器查看",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The null guard keeps repeated calls from registering the receiver twice; it pairs with the
	 * unregister call in onDestroy.
	 */
	private void registerDownloadAttachmentReciver() {
		if (mDownloadDocumentOnlineReceiver == null) {
			mDownloadDocumentOnlineReceiver = new DownloadDocumentOnlineReceiver();
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter
					.addAction("com.gardevik.mp.DownloadFile.Start");
			mIntentFilter
					.addAction("com.gardevik.mp.DownloadFile.Progress");
			mIntentFilter
					.addAction("com.gardevik.mp.DownloadFile.Done");
			mIntentFilter
					.addAction("com.gardevik.mp.DownloadFile.failure");
			registerReceiver(mDownloadDocumentOnlineReceiver, mIntentFilter);
		}
	}

	/**
	 * Nulling the field after unregistering stops a second call from unregistering again, which
	 * Android rejects with IllegalArgumentException.
	 */
	public void UnRegisterDownloadAttachmentReciver() {
		if (mDownloadDocumentOnlineReceiver != null) {
			unregisterReceiver(mDownloadDocumentOnlineReceiver);
			mDownloadDocumentOnlineReceiver = null;
		}
	}

	/**
	 * Turns the four download broadcasts into handler messages; an intent carrying any "type"
	 * extra is ignored.
	 */
	class DownloadDocumentOnlineReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new Message is made for each broadcast, because a Message can't be sent twice.
			Message msg = new Message();
			if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.Start")) {

				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_START;
					// If the extra is missing, the value defaults to 0.
					msg.arg1 = intent.getIntExtra("fileSize", 0);
					mHandler.sendMessage(msg);
				}
			} else if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.Progress")) {
				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_PROGRESS;
					msg.arg1 = intent.getIntExtra("position", 0);
					mHandler.sendMessage(msg);
				}
			} else if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.Done")) {
				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_DONE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			} else if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.failure")) {
				if (intent.getStringExtra("type") == null) {
					msg.what = DOWNLOAD_FAILURE;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, and
		// setFeatureInt to be called after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.file_search);
		// A broadcast that arrives now is posted to the handler, which runs on this same thread
		// only after onCreate returns, once initView has set the views.
		registerDownloadAttachmentReciver();
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.search_titlebar);
		initView();
	}

	private void initView() {
		// The lazy guards keep an existing service or adapter if initView runs again.
		if (mDocumentService == null) {
			mDocumentService = new DocumentService(this);
		}
		if (mAdapter == null) {
			mAdapter = new SearchFileItemAdapter(FileSearchActivity.this,
					files, this);
		}
		inflater = LayoutInflater.from(this);
		mPullDownView = ((PullDownView) findViewById(R.id.searchfile_pull_down_view));
		mPullDownView.notifyDidInfromation();
		mPullDownView.notifyDidRefresh();
		mPullDownView.showFooterView(false);
		mPullDownView.setOnPullDownListener(this);
		// Results are shown in the list that belongs to the PullDownView, not in a separate
		// ListView.
		lv_files = mPullDownView.getListView();
		mBackLayout = (LinearLayout) findViewById(R.id.common_titlebarleft_layout);
		mBackLayout.setOnClickListener(this);
		mDelete_imgv = (ImageView) findViewById(R.id.filesearch_delete_imgv);
		mDelete_imgv.setOnClickListener(this);
		mSearch_edt = (EditText) findViewById(R.id.file_search_edt);
		mSearch_edt.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSearch_edt.requestFocus();
				mSearch_edt.setFocusable(true);
				mSearch_edt.setFocusableInTouchMode(true);
				mDelete_imgv.setVisibility(View.VISIBLE);
				mSearch_result_msg.setText("支持关键字和扩展名搜索，如‘doc’");
				FileSearchActivity.this.showKeyboard(mSearch_edt);
				// Returning false lets the EditText still handle the touch itself, such as placing
				// the cursor.
				return false;
			}
		});
		mSearch_edt.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode,
					KeyEvent event) {

				// Enter is ignored while ProgressUtil reports its dialog as showing.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& !ProgressUtil.isShow()) {
					// Dropping focus keeps the keyboard closed, and keeping it focusable in touch
					// mode lets the touch listener give focus back on the next tap.
					mSearch_edt.setFocusable(false);
					mSearch_edt.setFocusableInTouchMode(true);
					mDelete_imgv.setVisibility(View.GONE);
					FileSearchActivity.this.hideKeyboard(view);
					if (NetworkUtil.isAvailable(FileSearchActivity.this)) {
						FileSearchActivity.this.searchFile();
					} else {
						Toast.makeText(FileSearchActivity.this,
								getString(R.string.network_unable),
								Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false lets the key event reach the EditText as well.
				return false;
			}
		});
		mSearch_view = (TextView) findViewById(R.id.do_research_btn);
		mSearch_view.setOnClickListener(this);
		mSearch_result_msg = (TextView) findViewById(R.id.search_result_msg);
		mLoadingLayout = (LinearLayout) findViewById(R.id.search_progress_layout);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_titlebarleft_layout:
			this.finish();
			break;
		case R.id.do_research_btn:
			// hideKeyboard only needs the window token, so the button's own view works as well as
			// the EditText.
			FileSearchActivity.this.hideKeyboard(view);
			if (NetworkUtil.isAvailable(FileSearchActivity.this)) {
				FileSearchActivity.this.searchFile();
			} else {
				Toast.makeText(FileSearchActivity.this,
						getString(R.string.network_unable), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.filesearch_delete_imgv:
			// Clearing the text does not clear the current results or start a new search.
			mSearch_edt.setText("");
			break;
		default:
			break;
		}
	}

	private void searchFile() {
		// The text is sent as it is, including an empty string.
		mQuery_str = mSearch_edt.getText().toString();
		mSearch_result_msg.setText("正在搜索...");
		mLoadingLayout.setVisibility(View.VISIBLE);
		// The result comes back later through onCallback under Constants.SEARCHFILE.
		mDocumentService.searchFile(mQuery_str, this);
		TrackingUtil.setTrackCollect("12", "1200404");
	}

	/**
	 * 显示软键盘
	 */
	public void showKeyboard(View view) {
		// Uses both the window-token request and the direct request on the view to raise the
		// keyboard.
		InputMethodManager imm = (InputMethodManager) view
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder windowToken = view.getApplicationWindowToken();
		imm.showSoftInputFromInputMethod(windowToken, 0);
		imm.showSoftInput(view, 0);
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Skips the hide request when no input method is active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(
					view.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Builds every row in advance with no recycling, so 200 results inflate 200 row layouts.
	 */
	private void initViews(List<FileItem> files) {
		views.clear();
		for (int i = 0; i < files.size(); i++) {
			View item_layout = inflater.inflate(R.layout.file_item, null, false);
			CheckBox cb_file_choose = (CheckBox) item_layout
					.findViewById(R.id.iv_file_choose);
			// The choice checkbox is hidden but still takes up space, which keeps the rows
			// aligned.
			cb_file_choose.setVisibility(View.INVISIBLE);
			ImageView iv_file_icon = (ImageView) item_layout
					.findViewById(R.id.iv_file_icon);
			TextView tv_file_name = (TextView) item_layout
					.findViewById(R.id.tv_file_name);
			TextView tv_file_msg = (TextView) item_layout
					.findViewById(R.id.tv_file_msg);
			ImageView mDownloadOnline = (ImageView) item_layout.findViewById(R.id.file_download_icon);
			FileItem item = files.get(i);
			tv_file_msg.setVisibility(View.VISIBLE);
			// A folder shows its creation date and full name; a file adds its size and shows a
			// name with highlighting.
			if (item.isFolder()) {
				iv_file_icon.setImageResource(R.drawable.folder);
				tv_file_msg.setText(Util.getDateString(new Date(item
						.getCreateTime())));
				tv_file_name.setText(item.getFullName());
			} else {
				iv_file_icon.setImageResource(Util.getFileIcon(item
						.getExtension()));
				// The line is the date string, then four spaces, then the converted size.
				tv_file_msg.setText(Util.getDateString(new Date(item
						.getCreateTime())).concat("    ")
						.concat(Util.convertFileSize(item.getSize())));
				// turn the server's search highlight markup into a colored font
				tv_file_name.setText(Html.fromHtml(item.getName().replace(
						"<span class='highlight-search'>",
						"<font color=\"#5691fd\">").replace("</span>", "</font>")));
			}
			views.add(item_layout);
		}
	}

	/**
	 * getView ignores convertView and returns the row that initViews built earlier, so files and
	 * views must be swapped together.
	 */
	class SearchFileItemAdapter extends BaseAdapter {
		public View.OnClickListener listener;
		public List<FileItem> files;

		public SearchFileItemAdapter(Context context, List<FileItem> files,
				View.OnClickListener listener) {
			super();
			this.files = files;
			this.listener = listener;
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position itself serves as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View itemView, int position,
			long rowId) {
		// Only a clicked row whose view id equals R.id.file_item is handled.
		int id = itemView.getId();
		if (id == R.id.file_item) {
			if (NetworkUtil.isAvailable(this)) {
				FileItem item = files.get(position);
				if (item != null) {
					// The suffix from the extension picks the preview URL used in
					// openFileInInnerBrowser.
					openFileInInnerBrowser(item, FileSuffixEnum.getBySuffix(item.getExtension()));
				}
			} else {
				Toast.makeText(FileSearchActivity.this,
						getString(R.string.network_unable), Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	private void openFileInInnerBrowser(FileItem item, FileSuffixEnum fse) {
		Intent intent = new Intent(FileSearchActivity.this, ModelBrowser.class);
		String fileId = item.getId();
		// Removes the highlight tags so the browser gets a plain name, for example "a<span
		// class='highlight-search'>doc</span>" becomes "adoc".
		String fileName = item.getFullName().replace(
				"<span class='highlight-search'>", "").replace("</span>", "");
		intent.putExtra("fileId", fileId);
		intent.putExtra("fileName", fileName);
		intent.putExtra("revisionNumber", item.getRevisionNumber());
		intent.putExtra("modelId", item.getModelId());
		intent.putExtra("url", fse.getOnlinePreviewUrl(fileId));
		intent.putExtra("isShowRightIcon", true);
		startActivity(intent);
	}

	private void isCanLookUpOnLine(FileItem item) {
		// The answer returns through onCallback under Constants.ISCANLOOKUP.
		mDocumentService.isCanLookup(item.getId(), this);
	}

	private void startDownloadOnline(Activity activity, String url,
			String fileName, String tempFileName, int fileSize,
			String fileExtension) {
		// The temporary file name travels under the "fileid" key; the service reports progress
		// through the broadcasts that the receiver listens for.
		Intent intent = new Intent(activity, mDownloadFileService.getClass());
		intent.putExtra("url", url);
		intent.putExtra("fullname", fileName);
		intent.putExtra("fileid", tempFileName);
		intent.putExtra("fileSize", fileSize);
		intent.putExtra("fileExtension", fileExtension);
		activity.startService(intent);
		showDownloadDialogOnline(FileSearchActivity.this, fileName);
	}

	private void showDownloadDialogOnline(Activity activity,
			final String fileName) {
		mDialog = DialogUtil.showDialog(activity, activity.getLayoutInflater()
				.inflate(R.layout.downloaddialog_online, null), "scanonline");
		// The dialog can't be cancelled with Back, so only the close icon ends it early.
		mDialog.setCancelable(false);
		final ImageView close = (ImageView) mDialog
				.findViewById(R.id.document_quota_title_exit);
		TextView title = (TextView) mDialog
				.findViewById(R.id.document_download_online_title_txtv);
		title.setText(Util.subStringForName(fileName, 8));
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				stopDownload(fileName);
			}
		});
		// This reference is what the DOWNLOAD_START and DOWNLOAD_PROGRESS branches update.
		mDownloadProgressBar = (ProgressBar) mDialog
				.findViewById(R.id.document_download_online_progress);
	}

	private void stopDownload(String tempFileName) {
		deleteTempFile(tempFileName);
		// Interrupts every thread in the shared static map, not only the one for this file.
		if (DownloadFileService.mThreads != null
				&& !DownloadFileService.mThreads.isEmpty()) {
			for (Thread thread : DownloadFileService.mThreads.values()) {
				try {
					thread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}
		if (mDownloadFileService != null) {
			DownloadFileService.stopDownload();
		}
	}

	public void deleteTempFile(String tempFileName) {
		// Only a path inside the download directory is ever deleted.
		File file = resolveDownloadFile(tempFileName);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Canonical paths are compared, for example a base of /a/dl accepts r.pdf as /a/dl/r.pdf but
	 * turns ../r.pdf into /a/r.pdf and returns null. SD_PATH is joined by plain concat, so it must
	 * end with a separator for a name to land inside it.
	 */
	private File resolveDownloadFile(String fileName) {
		if (fileName == null) {
			return null;
		}
		File file = new File(FileDownloadService.SD_PATH.concat(fileName));
		try {
			String basePath = new File(FileDownloadService.SD_PATH)
					.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Adding the separator stops a sibling such as /a/dl2/x from matching the base /a/dl.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			if (filePath.startsWith(prefix)) {
				return file;
			}
		} catch (IOException e) {
			// If the path can't be resolved, the method falls through and returns null.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onCallback(Object obj, boolean isSuccess, int messageId) {
		// The guard skips posting when there is no handler.
		if (mHandler == null) {
			return;
		}

		// Successful results for the search (10000092) and model lookup (10000100) ids reach the
		// handler, and so does a failure, which the service reports under -1. Other ids are dropped.
		if (isSuccess) {
			Message msg = new Message();
			switch (messageId) {
			case Constants.SEARCHFILE:
				msg.obj = obj;
				msg.what = messageId;
				mHandler.sendMessage(msg);
				break;
			case Constants.ISCANLOOKUP:
				msg.obj = obj;
				msg.what = messageId;
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		} else {
			// Any failure sends -1 whatever its id, so a failed search and a failed lookup both
			// hide the loading view and show the same error.
			mHandler.sendEmptyMessage(-1);
		}

	}

	@Override
	public void onRefresh() {
		// A pull to refresh only notifies the view; it does not run the search again.
		mPullDownView.notifyDidDocumentRefresh();
	}

	@Override
	public void onMore() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPullDownView = null;
		// Stops any running download before the receiver goes away, so no progress broadcast
		// reaches a destroyed activity.
		if (mDownloadFileService != null) {
			DownloadFileService.stopDownload();
			mDownloadFileService.stopSelf();
			mDownloadFileService.onDestroy();
			mDownloadFileService = null;
		}
		// The receiver is unregistered last, after the download is stopped.
		UnRegisterDownloadAttachmentReciver();
	}

}
