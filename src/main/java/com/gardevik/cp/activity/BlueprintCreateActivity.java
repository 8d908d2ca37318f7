/*
 * Screen for creating a blueprint from a PDF file or editing an existing blueprint's name and
 * description; mType "edit" selects edit mode, and any other value is treated as create. In create
 * mode it previews the PDF's first rendered page: it uses the copy cached as <fileId>.pdf, or
 * starts DownloadFileService and waits for its done or failure broadcast. Submitting builds a
 * small JSON body and hands it to BlueprintService, which answers through onCallback. That result
 * is re-posted to mHandler, where the create or edit outcome and the download broadcasts are
 * handled on the thread that built the handler. A successful create copies the cached PDF under
 * the new blueprint id, refreshes MainTabActivity and opens the PDF viewer.
 */
package com.gardevik.cp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.MuPDFCore;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.service.BlueprintService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlueprintCreateActivity extends XieZhuBaseActivity implements
		OnClickListener, ThreadCallback {
	private BlueprintService mBlueprintService;
	private EditText mName_edt;
	private EditText mDesc_edt;
	private LinearLayout mEmpty_layout;
	private TextView mEmpty_textv;
	private LinearLayout mProgress_layout;
	private ImageView mImgv;
	private ImageView mAnimation;
	private DownloadReceiver mDownloadReceiver;
	/**
	 * Guards against double submission: set before a create or edit request and cleared only when
	 * mHandler processes that request's result.
	 */
	private boolean isCommit;
	private Dialog mCancelDialog;
	/**
	 * Side length in pixels of the square preview image and of the page bitmap rendered into it.
	 */
	private int mWidth;
	private String mFileId;
	/**
	 * True once the PDF is known to exist in the cache, either found at start-up or confirmed
	 * after a download; copyFile refuses to copy without it.
	 */
	private boolean isDownloadDone;
	/**
	 * Mode taken from the launching intent: "edit" hides the file name and preview, and other
	 * values take the create path.
	 */
	private String mType;
	/**
	 * Handler message codes for the download broadcasts; they share the what-space with
	 * Constants.CREATEBLUEPRINT and EDITBLUEPRINT.
	 */
	private final int DOWNLOAD_DONE = 3;
	private final int DOWNLOAD_FAILURE = 4;
	private String mFileName;
	/**
	 * Shared with OpenFileAsyncTask and onDestroy; both touch it only while holding the activity's
	 * monitor.
	 */
	private MuPDFCore muPDFCore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.blueprintcreate);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Leaves 20 pixels of horizontal margin: a 1080-pixel-wide screen gives mWidth 1060 and a
		// 1060x1060 preview.
		mWidth = dm.widthPixels - 20;
		if (mBlueprintService == null) {
			mBlueprintService = new BlueprintService(BlueprintCreateActivity.this);
		}
		// Registered before any download starts so a done or failure broadcast sent early is not
		// missed.
		registerReciver();
		mFileId = getIntent().getStringExtra("fileId");
		mType = getIntent().getStringExtra("type");
		setTitle();
		mFileName = getIntent().getStringExtra("fileName");
		initView(getIntent().getStringExtra("title"),
				getIntent().getStringExtra("desc"));
		if (!"edit".equals(mType)) {
			String filepath = FileCache.getCacheDir("document") + mFileId + ".pdf";
			File file = new File(filepath);
			// A non-empty cached file skips the download; an empty or missing one is fetched
			// again.
			if (file.exists() && file.length() > 0) {
				isDownloadDone = true;
				new OpenFileAsyncTask().execute(filepath);
			} else {
				startDownload(getIntent().getIntExtra("fileSize", 0));
			}
		}
	}

	private void setTitle() {
		// The middle title string depends on whether mType is "create"; "edit" and any other value
		// get the second string.
		TitleUtil.getTitleUtil().setCommonTitle(BlueprintCreateActivity.this,
				getString(R.string.app_title_lefttxt2), this,
				getString("create".equals(mType)?R.string.blueprint_title2:R.string.blueprint_title4),
				getString(R.string.blueprint_text10), this, true);
	}

	private void initView(String title, String desc) {
		mName_edt = (EditText) findViewById(R.id.blueprintcreate_name_edt);
		if (title != null) {
			mName_edt.setText(title);
		}
		mDesc_edt = (EditText) findViewById(R.id.blueprintcreate_desc_edt);
		if (desc != null) {
			mDesc_edt.setText(desc);
		}
		mImgv = (ImageView) findViewById(R.id.blueprintcreate_imgv);
		// Square layout params so the view matches the mWidth x mWidth bitmap rendered later.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mWidth, mWidth);
		mImgv.setLayoutParams(param);
		mImgv.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.blueprintcreate_filename_txtv);
		if ("edit".equals(mType)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(getString(R.string.blueprint_text22) + mFileName);
		}

		mProgress_layout = (LinearLayout) findViewById(R.id.blueprintcreate_progress_layout);
		mAnimation = (ImageView) findViewById(R.id.blueprintcreate_animation);
		mEmpty_layout = (LinearLayout) findViewById(R.id.blueprintcreate_empty_layout);
		mEmpty_layout.setVisibility(View.GONE);
		mEmpty_textv = (TextView) findViewById(R.id.blueprintcreate_empty_textv);
		// The progress layout must be visible before startOrStopAnim, because that method starts
		// the animation only when it is.
		if (!"edit".equals(mType)) {
			mProgress_layout.setVisibility(View.VISIBLE);
			startOrStopAnim();
		}
	}

	private void showEmptyText() {
		if (mImgv != null && mProgress_layout != null && mEmpty_layout != null && mEmpty_textv != null) {
			mImgv.setVisibility(View.GONE);
			mProgress_layout.setVisibility(View.GONE);
			mEmpty_layout.setVisibility(View.VISIBLE);
			mEmpty_textv.setText(getString(R.string.blueprintcreate_text6));
		}
	}

	/**
	 * Starts the spinner when the progress layout is visible and stops it otherwise, so callers
	 * set visibility first and then call this.
	 */
	private void startOrStopAnim() {
		if (mAnimation != null && mProgress_layout != null) {
			AnimationDrawable background = (AnimationDrawable) mAnimation.getBackground();
			if (mProgress_layout.getVisibility() == View.VISIBLE) {
				// AnimationDrawable.start has no effect while the animation is running, so
				// stopping first makes it restart from the first frame.
				background.stop();
				background.start();
			} else {
				background.stop();
			}
		}
	}

	/**
	 * 
	 * 隐藏键盘
	 * 
	 * @param v
	 * 
	 */
	public void hideKeyboard(View v) {
		InputMethodManager inputMethodManager = (InputMethodManager) v
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(
					v.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		hideKeyboard(v);
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_layout:
			// The title bar's back controls behave like the hardware back key: create mode asks
			// for confirmation through rightListener, and edit mode just closes.
			if (!"edit".equals(mType)) {
				mCancelDialog = DialogUtil.showCommonDialog(BlueprintCreateActivity.this, null,
						getString(R.string.blueprintcreate_text9), null, null,
						null, null, rightListener);
			} else {
				finish();
			}
			break;
		case R.id.common_titlebarright_btn:
			// An empty or whitespace-only name is rejected with a dialog before any network check;
			// edit mode sends the attributes for mFileId, create mode creates from it.
			if (mName_edt.getText().toString().trim().length() > 0) {
				if (NetworkUtil.isAvailable(BlueprintCreateActivity.this)) {
				if ("edit".equals(mType)) {
					setFileAttribute(mFileId);
				} else {
					createBlueprint(mFileId);
				}
				} else {
					DialogUtil.showDialog(BlueprintCreateActivity.this, 0,
							getString(R.string.login_dialog_text1), 0, null);
				}
			} else if (mName_edt.getText().toString().trim().length() == 0) {
				DialogUtil.showDialog(BlueprintCreateActivity.this, 0,
						getString(R.string.blueprint_text11), 0, null);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Synchronized together with isCommit, so a second tap while a request is pending does
	 * nothing.
	 */
	private synchronized void createBlueprint(String fileId) {
		if (!isCommit) {
			isCommit = true;
			ProgressUtil.showProgressDialog(BlueprintCreateActivity.this,
					getString(R.string.blueprint_text12));
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			// The service receives a single map whose "json" entry carries the body built by
			// getJson.
			map.put("json", getJson());
			list.add(map);
			mBlueprintService.createBlueprint(fileId, list,
					BlueprintCreateActivity.this);
		}
	}

	private synchronized void setFileAttribute(String fileId) {
		if (!isCommit) {
			isCommit = true;
			ProgressUtil.showProgressDialog(BlueprintCreateActivity.this,
					getString(R.string.blueprintcreate_text5));
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("json", getJson());
			list.add(map);
			mBlueprintService.editBlueprint(fileId, list,
					BlueprintCreateActivity.this);
		}
	}

	/**
	 * Builds the body by hand after removing every space and passing the text through
	 * Util.string2Json; for example name " A B " and description "x y" give
	 * {"name":"AB","description":"xy"}, and an empty description omits that key.
	 */
	private String getJson() {
		StringBuilder builder = new StringBuilder();
		String name = Util.string2Json(mName_edt.getText().toString().trim()
				.replace(" ", ""));
		String desc = Util.string2Json(mDesc_edt.getText().toString().trim()
				.replace(" ", ""));
		builder.append("{\"name\":\"").append(name).append("\"");
		if (desc.length() > 0) {
			builder.append(",\"description\":\"").append(desc).append("\"");
		}
		builder.append("}");
		return builder.toString();
	}

	@Override
	public void onCallback(Object result, boolean succeed, int requestType) {
		// Read into a local and null-checked because onDestroy clears mHandler; results arriving
		// after destruction are then dropped.
		Handler handler = mHandler;
		if (handler != null) {
			Message msg = new Message();
			switch (requestType) {
			// 创建图纸的结果
			case Constants.CREATEBLUEPRINT:
				msg.what = Constants.CREATEBLUEPRINT;
				msg.obj = result;
				handler.sendMessage(msg);
				break;
			// 编辑图纸的结果
			case Constants.EDITBLUEPRINT:
				msg.what = Constants.EDITBLUEPRINT;
				msg.obj = result;
				handler.sendMessage(msg);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Runs on the thread that constructed the activity, so the UI and the isCommit flag are
	 * changed there and not on the service's callback thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.CREATEBLUEPRINT:
				// Success is shown by the result being a BluePrintBean; any other result is shown
				// as toast text.
				if (msg.obj != null && msg.obj instanceof BluePrintBean) {
					BluePrintBean bean = (BluePrintBean) msg.obj;
					// The cached PDF is copied under the new blueprint's id, which is the id the
					// viewer opened below is given. copyFile copies only when the file was
					// cached on open or its download finished in this activity (isDownloadDone).
					copyFile(FileCache.getCacheDir("document") + mFileId + ".pdf",
							FileCache.getCacheDir("document") + bean.getId() + ".pdf");
					updateUI();
					ProgressUtil.dismissProgressDialog();
					Toast.makeText(BlueprintCreateActivity.this,
							BlueprintCreateActivity.this.getString(R.string.blueprint_text13),
							Toast.LENGTH_SHORT).show();
					startPdfUI(bean);
					finish();
				} else {
					ProgressUtil.dismissProgressDialog();
					Toast.makeText(BlueprintCreateActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				// Cleared on both outcomes so the user can submit again after a failure.
				isCommit = false;
				break;

			case Constants.EDITBLUEPRINT:
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(BlueprintCreateActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				// Edit success is detected only by comparing the returned text with the
				// blueprintcreate_text3 string; any other text is just toasted and the screen
				// stays open.
				if (BlueprintCreateActivity.this
						.getString(R.string.blueprintcreate_text3).equals(
								msg.obj.toString())) {
					updateUI();
					finish();
				}
				isCommit = false;
				break;
			case DOWNLOAD_DONE:
				// Checks the file again instead of trusting the broadcast: a missing or empty file
				// shows the empty message.
				String downloadfile = FileCache.getCacheDir("document") + mFileId + ".pdf";
				File file = new File(downloadfile);
				if (file.exists() && file.length() > 0) {
					isDownloadDone = true;
					new OpenFileAsyncTask().execute(downloadfile);
				} else {
					showEmptyText();
					startOrStopAnim();
				}
				break;
			case DOWNLOAD_FAILURE:
				showEmptyText();
				startOrStopAnim();
				break;

			default:
				break;
			}
		};
	};

	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCancelDialog != null) {
				mCancelDialog.dismiss();
				mCancelDialog = null;
			}
			finish();
		}
	};

	/**
	 * Renders the preview off the main thread and shows either the bitmap or the empty message,
	 * then releases the MuPDFCore it created.
	 */
	class OpenFileAsyncTask extends AsyncTask<String, String, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			if (mImgv != null) {
				// Holds the activity monitor while opening and drawing, so onDestroy cannot
				// destroy the core in the middle of a render.
				synchronized (BlueprintCreateActivity.this) {
					try {
						muPDFCore = new MuPDFCore(BlueprintCreateActivity.this, params[0]);
						// Draws into an mWidth-square bitmap at offset 0,0; any exception is
						// printed and the null result leads to the empty message.
						return muPDFCore.drawPage(-3, mWidth, mWidth, 0, 0, mWidth, mWidth);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (mImgv != null && mProgress_layout != null && mEmpty_layout != null && mEmpty_textv != null) {
				if (result != null) {
					mImgv.setVisibility(View.VISIBLE);
					mImgv.setImageBitmap(result);
					mProgress_layout.setVisibility(View.GONE);
					mEmpty_layout.setVisibility(View.GONE);
					startOrStopAnim();
				} else {
					mImgv.setVisibility(View.GONE);
					mProgress_layout.setVisibility(View.GONE);
					mEmpty_layout.setVisibility(View.VISIBLE);
					mEmpty_textv
							.setText(getString(R.string.blueprintcreate_text6));
					startOrStopAnim();
				}
			}
			// Releases the core right after rendering; only one preview bitmap is ever needed.
			if (muPDFCore != null) {
				muPDFCore.onDestroy();
			}
			muPDFCore = null;
		}
	}

	/**
	 * 复制文件
	 * @param srcFileName  源文件所在路径
	 * @param newFileName  复制后的文件所在路径
	 */
	private void copyFile(String srcFileName, String newFileName) {
		File srcFile = new File(srcFileName);
		// The copy is skipped unless the file was cached on open or downloaded here, and the
		// source file is non-empty.
		if (!isDownloadDone || !srcFile.exists() || srcFile.length() <= 0) {
			return;
		}
		File newFile = new File(newFileName);
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(srcFile));
			out = new BufferedOutputStream(new FileOutputStream(newFile));
			// Copies in 5 KB chunks, writing only the bytes read each time; exceptions are printed
			// and both streams are still closed in finally.
			byte[] buffer = new byte[5 * 1024];
			int count = 0;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens MuPDFActivity with the new bean and a download URL built from the same format as
	 * startDownload, but with the new blueprint id.
	 */
	private void startPdfUI(BluePrintBean bean) {
		Intent intent = new Intent(BlueprintCreateActivity.this,
				MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		Bundle bundle = new Bundle();
		bundle.putSerializable("bluePrint", bean);
		bundle.putString(
				"downloadUrl",
				String.format(Constants.api_blueprint_download,
						Constants.getWorkspaceId(), bean.getId(),
						Constants.currentToken));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void updateUI() {
		// Looks up the MainTabActivity registered under that key and asks it to refresh with
		// false.
		MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
				.getObject("MainTabActivity");
		mainTabActivity.updateUI(false);

	}

	/**
	 * Turns the download service's two broadcast actions into DOWNLOAD_DONE or DOWNLOAD_FAILURE
	 * messages on mHandler.
	 */
	class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Done")) {
				msg.what = DOWNLOAD_DONE;
				mHandler.sendMessage(msg);
			} else if (intent.getAction().equals(
					"com.gardevik.mp.DownloadFile.failure")) {
				msg.what = DOWNLOAD_FAILURE;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * The null check keeps the receiver from being registered twice; unregisterReceiver below
	 * clears it so the pair stays balanced.
	 */
	private void registerReciver() {
		if (mDownloadReceiver == null) {
			mDownloadReceiver = new DownloadReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.gardevik.mp.DownloadFile.Done");
			filter.addAction("com.gardevik.mp.DownloadFile.failure");
			registerReceiver(mDownloadReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		if (mDownloadReceiver != null) {
			unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
		}
	}

	/**
	 * Names the file <fileId>.pdf, the same name onCreate and the DOWNLOAD_DONE branch look for in
	 * the "document" cache dir.
	 */
	private void startDownload(int fileSize) {
		Intent intent = new Intent(BlueprintCreateActivity.this,
				DownloadFileService.class);
		intent.putExtra("url", String.format(Constants.api_blueprint_download,
				Constants.getWorkspaceId(), mFileId, Constants.currentToken));
		intent.putExtra("fullname", mFileId + ".pdf");
		intent.putExtra("fileid", mFileId);
		intent.putExtra("fileSize", fileSize);
		intent.putExtra("fileExtension", "pdf");
		intent.putExtra("type", "blueprintCreate");
		startService(intent);
	}

	private void stopDownload() {
		DownloadFileService.stopDownload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: create mode asks for confirmation, and edit mode finishes
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!"edit".equals(mType)) {
				mCancelDialog = DialogUtil.showCommonDialog(BlueprintCreateActivity.this, null,
						getString(R.string.blueprintcreate_text9), null, null,
						null, null, rightListener);
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		mBlueprintService = null;
		mName_edt = null;
		mDesc_edt = null;
		// Cleared before the receiver is unregistered; onCallback then drops late results because
		// it null-checks the handler.
		mHandler = null;
		mFileId = null;
		mProgress_layout = null;
		mAnimation = null;
		mEmpty_layout = null;
		mEmpty_textv = null;
		unregisterReceiver();
		stopDownload();
		isCommit = false;
		isDownloadDone = false;
		// Takes the same lock as the rendering task, so the core is destroyed only when no page is
		// being drawn.
		synchronized (BlueprintCreateActivity.this) {
			if (muPDFCore != null) {
				muPDFCore.onDestroy();
			}
			muPDFCore = null;
		}
		super.onDestroy();
	}
}
