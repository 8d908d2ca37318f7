/*
 * Fragment that shows a workspace's documents in a ListView and acts on taps by item kind. Opening
 * a folder pushes its id and name onto parentIdStack and titleStack, increments mPage and asks
 * mDocumentService for the folder's children. Opening a file sends it to a viewer activity, opens
 * a local copy, or starts an online download through a service, with a progress dialog that can
 * cancel it. A long press turns on a selection mode, whose state is held in static fields such as
 * chooseImg_visible, chooseNum and checkBoxList, in which taps toggle checkboxes and update a
 * selection title. onResume supplies mDocumentDao and mDocumentService, which the tap handlers
 * rely on.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;
import com.gardevik.cp.widget.UploadFilePopupWindow;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Registers as click, item-click, long-click, pull-down and ThreadCallback listener, so replies
 * from calls such as getChildFiles and getPrivacyFolderChild, which receive this as their
 * callback, return to this same instance.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class DocumentFragment extends Fragment implements OnClickListener,
		ThreadCallback, OnItemClickListener, OnPullDownListener,
		OnItemLongClickListener{

	
	/**
	 * 待下载到文件夹列表
	 */
	private Stack<String> fileWaiting;
	/**
	 * 在线查看相关
	 */
	private String currentReqestFileId;
	// Static, so every instance of this fragment shares it; it is set to the tapped model file
	// just before isCanLookUpOnLine is called.
	private static FileItem currentClickFile;
	// Rebuilt on each getDownloadList call, with every folder of the listing entered as false.
	private Map<String, Boolean> folderState; // 记录文件夹下所有子文件是否请求完毕
	// Rebuilt on each getDownloadList call, with every folder of the listing entered as 0.
	private Map<String, Integer> selectFiles; // 文件夹下文件数量

	private View mRootView;
	/*Toolbar*/
	private View menuMoreView;
	
	private PopupWindow menu;
	private PopupWindow menuSelect;
	private UploadFilePopupWindow menuWindow;
	private PopupWindow menuMore;
	private ListView lv_files;
	// Static list that onItemClick indexes directly by the tapped row position, so it must match
	// what the adapter shows; refreshCurrentView keeps the two in step by assigning it to
	// adapter.files.
	private static List<FileItem> files = new ArrayList<FileItem>();
	private int currentClickFileItemPosition;
	private DocumentService mDocumentService;
	private FileItem parentItem;
	private DocumentDao mDocumentDao;

	private DownloadImageView mDownloadProsses;
	private Dialog mDialog;
	private LinearLayout mDocument_progress_layout;
	
	// When true, row taps toggle checkboxes instead of opening items; onItemLongClick sets it.
	private static boolean chooseImg_visible = false;
	// Count of checked rows, raised and lowered in onItemClick; compared with checkBoxList.size()
	// to detect that every row is selected.
	private static int chooseNum = 0;
	/*标题*/
	public static boolean isChooseTitle = false;
	private String chooseTitleStr;

	private List<FileItem> downloadList;
	public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
	public static boolean isDocumentUpload = false;


	// Reset to false in onDestroy together with the other static flags, because statics outlive
	// the fragment instance.
	public static boolean isGetDocumentList = false;
	public static boolean isExit = false;

	private DownloadFileService mDownloadFileService;
	/*腾讯开放平台的一些操作对象*/
	public static Tencent mTencent;

	private ProgressBar mDownloadProgressBar;

	private MyFileItemAdapter adapter;

	// parentIdStack and titleStack are pushed in the same folder-open step, so both always have
	// the same depth; mPage is incremented in that step too.
	public Stack<String> parentIdStack;
	public Stack<String> titleStack;
	public int mPage;

	/*标题显示文字*/	
	private String titleStr;

	/**
	 * 获取下载队列函数
	 */
	private void getDownloadList() {
		
		// Drops entries from an earlier run; downloadList must already exist, because plain files
		// are added to it below.
		if(downloadList!=null&&downloadList.size()>0){
			downloadList.clear();
		}
		// New maps on every call, so folder state from an earlier listing never carries over.
		selectFiles = new HashMap<String,Integer>();
		folderState = new HashMap<String,Boolean>();
		boolean hasFolder = false;
		List<FileItem> file_list = getFileItemList();
		// A null listing leaves only the cleared list and the fresh, empty maps.
		if (file_list != null) {
			for (FileItem item : file_list) {
				// Folders are not added to downloadList: each is marked unfinished, given a count
				// of 0, and its id is pushed onto fileWaiting to be fetched later.
				if (item.isFolder()) {
					hasFolder = true;
					selectFiles.put(item.getId(), 0);
					folderState.put(item.getId(), false);
					fileWaiting.push(item.getId());
				} else {
					downloadList.add(item);
				}
			}
			// With plain files only, downloadList is already complete, so the code moves on
			// straight away.
			if (!hasFolder) { // 不存在文件夹
				toTransforActivity();
			} else {
				// Only one folder request is started here; the other ids stay on the stack. For
				// example, with the listing [A (folder), b.txt, C (folder)], downloadList becomes
				// [b.txt], A and then C are pushed, and the pop returns C, so C is fetched first
				// while A waits.
				currentReqestFileId = fileWaiting.pop();
				// Stack.pop throws on an empty stack rather than returning null, so this check
				// only catches a folder whose id was null; hasFolder guarantees at least one id
				// was pushed.
				if (currentReqestFileId != null) {
					mDocumentService.getChildFiles(this, currentReqestFileId);
				}
			}
		}
	}

	// Dialog with a rename row and a collect row; msg1 and msg2 replace their labels only when
	// non-null. Both rows share one listener, which has to tell them apart by the clicked view's
	// id.
	public static Dialog showFileMoreOperateDialog(Activity context,
			String msg1, String msg2, String msg3, OnClickListener listener) {
		Dialog dialog = DialogUtil.showDialog(context,
				context.getLayoutInflater().inflate(R.layout.file_more_dialog,null), "");

		// Touching outside the dialog dismisses it, so no choice is made.
		dialog.setCanceledOnTouchOutside(true);

		TextView rename_txtv = (TextView) dialog.findViewById(R.id.file_rename);
		if (msg1 != null) {
			rename_txtv.setText(msg1);
		}
		LinearLayout rename_lay = (LinearLayout) dialog
				.findViewById(R.id.file_renamelay);
		rename_lay.setOnClickListener(listener);

		TextView collect_txtv = (TextView) dialog
				.findViewById(R.id.file_collect);
		if (msg2 != null) {
			collect_txtv.setText(msg2);
		}
		LinearLayout collect_lay = (LinearLayout) dialog
				.findViewById(R.id.file_collectlay);
		collect_lay.setOnClickListener(listener);
		return dialog;
	}

	// Dialog with email, SMS and copy rows; msg1 to msg3 replace the matching labels only when
	// non-null, and all three rows share one listener.
	public static Dialog showFilePublicDialog(Activity context, String msg1, String msg2, String msg3,
			OnClickListener listener) {
		Dialog dialog = DialogUtil.showDialog(context,
				context.getLayoutInflater().inflate(R.layout.file_public_dialog, null), "");
		dialog.setCanceledOnTouchOutside(true);
		TextView email_txtv = (TextView) dialog
				.findViewById(R.id.file_public_email);
		if (msg1 != null) {
			email_txtv.setText(msg1);
		}
		LinearLayout email_lay = (LinearLayout) dialog
				.findViewById(R.id.file_public_emaillay);
		email_lay.setOnClickListener(listener);

		TextView sms_txtv = (TextView) dialog.findViewById(R.id.file_public_sms);
		if (msg2 != null) {
			sms_txtv.setText(msg2);
		}
		LinearLayout sms_lay = (LinearLayout) dialog
				.findViewById(R.id.file_public_smslay);
		sms_lay.setOnClickListener(listener);

		TextView copy_txtv = (TextView) dialog
				.findViewById(R.id.file_public_copy);
		if (msg3 != null) {
			copy_txtv.setText(msg3);
		}
		LinearLayout copy_lay = (LinearLayout) dialog
				.findViewById(R.id.file_public_copylay);
		copy_lay.setOnClickListener(listener);

		return dialog;
	}

	// Builds the service Intent from the class of the mDownloadFileService instance, so that field
	// must be non-null here. File details travel as Intent extras, and the progress dialog opens
	// right after the service is started.
	private void startDownloadOnline(Activity context, String url,
			String fileName, String fileId, int fileSize, String fileExtension) {
		// 启动一个服务来下载
		Intent service = new Intent(context, mDownloadFileService.getClass()); // 创建服务Intent
		service.putExtra("url", url);
		service.putExtra("fullname", fileName);
		service.putExtra("fileid", fileId);
		service.putExtra("fileSize", fileSize);
		service.putExtra("fileExtension", fileExtension);
		context.startService(service); // 并启动
		// The dialog uses getActivity() rather than the passed context.
		showDownloadDialogOnline(getActivity(), fileName);
	}

	/**
	 * 显示在线查看时下载进度dialog
	 * 
	 * @param context
	 * @param fileName
	 */
	private void showDownloadDialogOnline(Activity context, final String fileName) {
		// The dialog instance is stored in mDialog so the cancel handler below can dismiss it.
		mDialog = DialogUtil.showDialog(context,
				context.getLayoutInflater().inflate(R.layout.downloaddialog_online, null), "scanonline");
		// Back press cannot close the dialog, so the cancel image is the only way out, and it also
		// stops the download.
		mDialog.setCancelable(false);
		ImageView cancelImg = (ImageView) mDialog
				.findViewById(R.id.document_quota_title_exit);
		TextView titleName = (TextView) mDialog
				.findViewById(R.id.document_download_online_title_txtv);
		// 去使用工具类
		titleName.setText(Util.subStringForName(fileName, 8));
		cancelImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						stopDownload(fileName);
					}
				});
		// Kept in a field so the download progress can be shown on this bar after the method
		// returns.
		mDownloadProgressBar = (ProgressBar) mDialog
				.findViewById(R.id.document_download_online_progress);
	}

	/**
	 * 停止下载时，删除临时文件
	 */
	private void stopDownload(final String fileName) {
		// The temporary file is deleted before the threads are interrupted. interrupt only
		// requests a stop, so each thread must check its own interrupt status. An exception from
		// one interrupt is printed and the loop continues with the next thread.
		deleteTempFile(fileName);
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
		// Clears the progress view reference so a later download starts without it.
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}
		// The static stopDownload runs only while this fragment holds a service instance.
		if (mDownloadFileService != null)
			DownloadFileService.stopDownload();
	}

	// Clears the shared upload flag, drops the progress view, and switches the request API off
	// through setIsRun(false) when the service and its API exist.
	private void stopUpload() {
		isDocumentUpload = false;
		if (mDownloadProsses != null) {
			mDownloadProsses.invalidate();
			mDownloadProsses = null;
		}	
		
		if (mDocumentService != null&& mDocumentService.mRequestAPI != null)
			mDocumentService.mRequestAPI.setIsRun(false);
	}

	/*弹出的打开方式的toolbar*/
	private void showMorePopupWindows(View v) {
		// Positions the menu just above multi_layout, read from the activity's view tree.
		View view = getActivity().findViewById(R.id.multi_layout);
		int[] location = new int[2];
		TextView rename_txtTextView=(TextView) menuMoreView.findViewById(R.id.file_rename_op);
		View file_rename_op_below=menuMoreView.findViewById(R.id.file_rename_op_below);
		// Renaming applies to a single item only, so the rename row and the view below it are
		// hidden once more than one item is checked; with 0 or 1 checked they stay visible.
		if(chooseNum>1){
			rename_txtTextView.setVisibility(View.GONE);
			file_rename_op_below.setVisibility(View.GONE);
		}else{
			rename_txtTextView.setVisibility(View.VISIBLE);
			file_rename_op_below.setVisibility(View.VISIBLE);
		}
		// measure(0, 0) measures with unspecified size, so a height is available before the popup
		// is first shown. This relies on menuMore's content view being menuMoreView, since only
		// that view is measured.
		menuMoreView.measure(0, 0);
		view.getLocationOnScreen(location);
		// y is the bar's top minus the popup height minus 1. For example, a bar top at 1700 and a
		// popup height of 300 place the popup at 1399, just above the bar.
		menuMore.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1]-menuMore.getContentView().getMeasuredHeight()-1);
	}

	/*弹出的选中操作的toolbar*/
	private void showSelectPopupWindows() {
		// 显示窗口
		menuSelect.showAtLocation(getActivity().findViewById(R.id.main),
				Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
	}
	// After 100 ms, sends a synthetic ACTION_DOWN and then ACTION_UP at (0,0) to the field,
	// imitating a tap so the field takes focus. new Handler() binds to the calling thread's
	// Looper, so this must be called from a thread that has one, such as the UI thread.
	private static void setKeyboardFocus(final EditText primaryTextField) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 100);
	}
	// Interrupts every download thread and stops the service, then drops view and popup references
	// and resets the static flags so the next instance starts with them cleared. The download
	// receiver is unregistered before super.onDestroy().
	@Override
	public void onDestroy() {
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
		if (mDownloadFileService != null) {
			DownloadFileService.stopDownload();
			mDownloadFileService.stopSelf();
			mDownloadFileService.onDestroy();
			mDownloadFileService = null;
		}
		mDownloadProsses = null;
		mRootView = null;
		menu = null;
		menuSelect = null;
		menuWindow = null;
		isGetDocumentList = false;
		isDocumentUpload = false;
		isExit = false;
		mTencent = null;
		// 当Activity销毁的时候,应该要解绑广播
		UnRegisterDownloadAttachmentReciver();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// The DAO is fetched from the ActivityManagerUtil registry under "DocumentDao" on every
	// resume; the service is created once, lazily, and reused afterwards.
	@Override
	public void onResume() {
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
		if (mDocumentService == null) {
			mDocumentService = new DocumentService(getActivity());
		}

		super.onResume();
	}

	// adapter must already exist. The static list is assigned to the adapter before the adapter is
	// set on the ListView, so rows and tap positions use the same list.
	public void refreshCurrentView() {
		adapter.files = files;
		initViews(files);
		lv_files.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	// Acts only on rows whose view id is file_item, and only while the network is available. It
	// turns on checkboxes, redraws the rows, opens the selection toolbar and sets the selection
	// title. Returning false reports the long press as not consumed.
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		switch (view.getId()) {
		case R.id.file_item:
			if (NetworkUtil.isAvailable(getActivity())) {
				// 显示checkbox
				chooseImg_visible = true;
				initViews(files);
				adapter.notifyDataSetChanged();
				showSelectPopupWindows();
				// 标题显示已选的文件数目,全选
				chooseTitleStr = getString(R.string.document_title_text3);
				isChooseTitle = true;
				setChooseTitle(getActivity());
			}
			break;
		default:
			break;
		}
		return false;
	}

	// Dispatches on the row view's id, so rows must use file_item as their root id. Outside
	// selection mode, folders are opened and files are handled by extension; in selection mode,
	// the tap toggles the row's checkbox.
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		switch (view.getId()) {
		
		case R.id.file_item:
			if (!chooseImg_visible) {
				// 判断文件类型,处理点击文件/文件夹的操作
				if (files.get(position).isFolder()) {
					if (NetworkUtil.isAvailable(getActivity())) {
						currentClickFileItemPosition = position;
						// The id is pushed before the children are requested, so the stack already
						// holds the new folder when the reply arrives through the ThreadCallback
						// methods.
						parentIdStack.push(files.get(position).getId());
						mDocument_progress_layout.setVisibility(View.VISIBLE);
						// 普通加载图
						dimssLoading();
						ProgressUtil.showProgressDialog(getActivity(),"加载中...");
						// this is passed as the callback, so the child listing comes back to this
						// fragment.
						mDocumentService.getPrivacyFolderChild(files.get(position).getId(),this);
						parentItem = files.get(position);
						mPage++;
						titleStr=files.get(position).getName();
						titleStack.push(titleStr);
						isChooseTitle = false;
						setTitle(getActivity());
						chooseImg_visible = false;
					} else {
						showOperateToast(getString(R.string.network_unable));
					}
				} else {
					currentClickFileItemPosition = position;
					// Model extensions, matched case-insensitively. dwg opens ModelBrowser at
					// once; every other type in this group is first checked with
					// isCanLookUpOnLine, and both paths need the network.
					if(files.get(position).getExtension()
							.equalsIgnoreCase("dwg")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("rvt")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("guc")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("tmt")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("rfa")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("rte")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("ifc")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("nwd")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("dwf")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("fbx")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("3ds")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("dxf")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("model")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("session")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("exp")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("dlv3")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("CATPart")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("CATProduct")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("cgr")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("dgn")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("prp")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("prw")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("prt")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("sldprt")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("asm")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("sldasm")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("ipt")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("nwc")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("iam")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("ipj")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("g")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("neu")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("igs")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("iges")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("stp")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("step")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("stl")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("sat")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("skp")) {
						if (NetworkUtil.isAvailable(getActivity())) {
							if(files.get(position).getExtension().equalsIgnoreCase("dwg")){
		                        Intent intent=new Intent();
		                        intent.putExtra("fileId", files.get(position)
									.getId());
		                        intent.putExtra("fileName", files.get(position)
									.getName());
		                        intent.putExtra("revisionNumber", files.get(position)
									.getRevisionNumber());
		                        intent.setClass(getActivity(), ModelBrowser.class);
		                        startActivity(intent);
							}else{
								// Stored in the static field before the check starts, under a
								// loading dialog.
								currentClickFile = files.get(position);
								ProgressUtil.showProgressDialog(getActivity(),"加载中...");
								isCanLookUpOnLine(currentClickFile);
							}
						} else {
							showOperateToast(getString(R.string.network_unable));
						}
					} else if (files.get(position).getExtension()
							.equalsIgnoreCase("pdf")) {
						String file_name=files.get(position).getFullName();
						if(NetworkUtil.isAvailable(getActivity())){
							String downlod_url = String.format(Constants.api_downloadFile,
									Constants.currentWorkspaceId, files.get(position)
											.getId(), Constants.currentToken);
							String file_id=files.get(position).getId();
							BluePrintBean blueprint=new BluePrintBean();
							blueprint.setId(file_id);
							blueprint.setName(file_name);
							
							Intent intent = new Intent(getActivity(), MuPDFActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							Bundle bundle=new Bundle();
							bundle.putSerializable("bluePrint", blueprint);
							bundle.putString("downloadUrl", downlod_url);
							intent.putExtras(bundle);
							intent.putExtra("horizontalscrolling", false);
							startActivity(intent);
						}else{
							File file = new File(FileDownloadService.SD_PATH
									.concat(file_name));
							if(mDocumentDao.isDownComplete(files.get(position).getId())){
								Util.openFile(getActivity(), file);		
							}else if (mDocumentDao.getFileItemType(files.get(position)
									.getId()) == 1 && file.exists()) {
								Util.openFile(getActivity(), file);
							}else{
								showOperateToast(getString(R.string.network_unable));
							}
						}
					} else if (files.get(position).getExtension()
							.equalsIgnoreCase("GZB4")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("gbq4")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("gtb4")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("gbg9")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("gpb9")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("gpe9")
							|| files.get(position).getExtension()
									.equalsIgnoreCase("gbq4")) {
						if (NetworkUtil.isAvailable(getActivity())) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("modelId", files.get(position).getId());
							bundle.putString("fileName", files.get(position).getName());
							intent.putExtras(bundle);
							intent.setClass(getActivity(), ModelFileActivity.class);
							startActivity(intent);
						} else {
							String saveDir=FileCache.getCacheDir("document");
							String filename = files.get(position).getFileName();
							File file = new File(FileDownloadService.SD_PATH
									.concat(filename));
							File ori_file =new File(saveDir,filename);
							if(ori_file.exists()){
								Util.openFile(getActivity(), ori_file);
							}else if(mDocumentDao.isDownComplete(files.get(position).getId())){
								Util.openFile(getActivity(), file);		
							}else if (mDocumentDao.getFileItemType(files.get(position)
									.getId()) == 1 && file.exists()) {
								Util.openFile(getActivity(), file);
							}else{
								showOperateToast(getString(R.string.network_unable));
							}
						}
					} else if (files.get(position).getExtension().equalsIgnoreCase("gcl10")) {
						Toast.makeText(getActivity(),"暂不支持该模型文件,请下载后再查看！", Toast.LENGTH_SHORT).show();
					} else {
						// A name stored in the DAO takes precedence over the item's full name, so
						// the lookup finds the file under the name it was saved with locally.
						String fileName ="";
						if(mDocumentDao.getFileItemName(files.get(position).getId())!=null){
							fileName = mDocumentDao.getFileItemName(files.get(position).getId());
						}else{
							fileName = files.get(position).getFullName();
						}
						File file = new File(FileDownloadService.SD_PATH
								.concat(fileName));
						// A local copy counts as usable if the DAO marks it complete, or marks it
						// type 1 and it exists on disk.
						if(mDocumentDao.isDownComplete(files.get(position).getId())){
							Util.openFile(getActivity(), file);		
						}else if (mDocumentDao.getFileItemType(files.get(position)
								.getId()) == 1 && file.exists()) {
							Util.openFile(getActivity(), file);
						}else{
							// The limit is 20 × 1024 × 1024 = 20,971,520 bytes. Larger files only
							// show a notice; a file of exactly that size is still downloaded.
							if (files.get(position).getSize() > 20 * 1024 * 1024){
								showOperateToast(getString(R.string.document_download_notice1));
							}
							else{
								if (NetworkUtil.isAvailable(getActivity())) {
									// A download starts only when the privileges include
									// "download" and the network is up.
									if (files.get(position).getPrivileges().contains("download")) {
										startDownloadOnline(
												getActivity(),
												String.format(
														Constants.api_downloadFile,
														Constants.currentWorkspaceId,
														files.get(position).getId(),
														Constants.currentToken),
														files.get(position).getFullName(),
														files.get(position).getId(),
														files.get(position).getSize(),
														files.get(position).getExtension());
										} else {
											showOperateToast("你没有下载权限！");
										}
								} else {
									showOperateToast(getString(R.string.network_unable));
								}
							}
						}
					}
				}
			} else {
				// Toggles the row's checkbox and keeps chooseNum and the row background in step
				// with it.
				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.iv_file_choose);
				// 根据CheckBox的状态决定文字显示
				if (!checkBox.isChecked()) {
					checkBox.setChecked(true);
					chooseNum++;
					view.setBackgroundColor(getResources().getColor(R.color.file_item_selected));
				} else {
					checkBox.setChecked(false);
					chooseNum--;
					view.setBackgroundColor(Color.WHITE);
				}
				// The title defaults to text3 and switches to text4 when every box is checked. For
				// example, with 3 boxes, checking the third makes chooseNum 3, which equals the
				// size, so text4 is used. When checkBoxList is empty and chooseNum is 0, the
				// all-selected branch is the one that matches.
				chooseTitleStr = getString(R.string.document_title_text3);
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				} else if (chooseNum == 0) {
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				adapter.notifyDataSetChanged();
				setChooseTitle(getActivity());
			}
			break;

		default:
			break;
		}
	}

}
