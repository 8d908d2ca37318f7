package com.gardevik.cp.activity.document;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.FileCollectActivity;
import com.gardevik.cp.activity.FileShareActivity;
import com.gardevik.cp.activity.FileTransferActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileShare;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import com.gardevik.cp.widget.PullDownView.OnPullDownListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DocumentFragment extends Fragment implements OnClickListener,
		ThreadCallback, OnItemClickListener, OnPullDownListener, OnItemLongClickListener {

	private final int SORTSTATE_MAX = 1;
	private final int SORTSTATE_MIN = -1;
	private final int SORTSTATE_EQUALS = 0;

	private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();
	/**
	 * An empty parentIdStack marks the root folder throughout this class.
	 */
	public Stack<String> parentIdStack = new Stack<String>();
	public Stack<String> titleStack = new Stack<String>();
	public int currentPageTag;
	
	public static boolean isDocumentUpload;

	private static boolean chooseImg_visible;
	public static boolean isChooseTitle = false;
	public static boolean isPrivileges;
	private static int chooseNum = 0;
	
	/**
	 * Static, so every instance shares it. Each tag is the row's position in files.
	 */
	public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
	
	private Context context;

	private TextView document_tv;
	private TextView collect_tv;
	private LinearLayout title_layout;
	private LinearLayout muti_layout;
	private FrameLayout mlv_frameLayout;
	private FragmentTabHost mTabHost;

	private LinearLayout mDocument_progress_layout;
	private LinearLayout mDocument_emptylayout;
	private LinearLayout fileRootEmptyLayout;
	private LinearLayout fileNotionLayout;
	private TextView fileNotioinTextView;

	private ListView lv_files;
	private MyFileItemAdapter adapter;
	private PullDownView mPullDownView;

	Dialog setWifiDialog;
	Dialog fileDeleteDialog;
	Dialog createFileDialog;
	Dialog fileRenameDialog;
	Dialog fileDownloadDialog;
	
	private String chooseTitleStr = null;
	public int publicStyle;
	public static Tencent mTencent;
	private IWXAPI api;
	private int sortType;
	private String titleStr = "";
	private String currentReqestFileId;
	private boolean isRefresh;
	private List<FileItem> folderList = new ArrayList<FileItem>();
	private List<FileItem> downloadList = new ArrayList<FileItem>();
	private DocumentService mDocumentService;
	private DownloadFileService mDownloadFileService = new DownloadFileService();
	public int mPage = 0;
	/**
	 * 分享时的密码标记
	 */
	private boolean isShareWithPwd = false;
	private boolean isShareDownload = true;
	private boolean isShareTransform = true;
	/**
	 * -1 means unset, and the radio buttons set 1, 2 or 3.
	 */
	private int validDate = -1;
	/**
	 * 分享平台标记（1微信 2QQ 3邮箱 4粘贴板）
	 */
	private int PlatFlag = -1;
	private Dialog mDialog;
	private String mFilePath;
	private DownloadImageView mDownloadProsses;
	private ProgressBar mDownloadProgressBar;
	/**
	 * Static, so every instance of this fragment shares the list shown.
	 */
	private static List<FileItem> files = new ArrayList<FileItem>();
	private static FileItem currentClickFile;
	private FileItem parentItem;
	private int currentClickFileItemPosition;
	/**
	 * Maps a folder id to whether its children have been fetched during a folder download.
	 */
	private Map<String, Boolean> folderState;
	/**
	 * Maps a folder id to its depth below the download selection.
	 */
	private Map<String, Integer> selectFiles;
	
	/**
	 * 网络错误
	 */
	private final int NET_ERROR = -1;
	/**
	 * 下载开始
	 */
	private final int DOWNLOAD_START = 1;
	/**
	 * 下载进度
	 */
	private final int DOWNLOAD_PROGRESS = 2;
	/**
	 * 下载完成
	 */
	private final int DOWNLOAD_DONE = 3;
	/**
	 * 下载失败
	 */
	private final int DOWNLOAD_FAILURE = 4;

	/**
	 * Ids of folders still to fetch, last pushed first.
	 */
	private Stack<String> fileWaiting = new Stack<String>();

	private OnClickListener mCancelSetWifiClickListener;
	private OnClickListener mSetWifiClickListener;
	private OnClickListener mCancelUploadListener;
	private OnClickListener mGoonUploadListener;
	private OnClickListener putListener;
	private OnClickListener transferListener;
	private OnClickListener offlineListListener;
	private OnClickListener shareListener;
	private OnClickListener collectListener;
	private OnClickListener listLinkListener;
	private OnClickListener sortListener;
	private OnClickListener sortByNameListener;
	private OnClickListener sortByTimeListener;
	private OnClickListener createListener;
	private OnClickListener batchListener;
	private OnClickListener capacityListener;
	private OnClickListener documentListener;
	private OnClickListener publicListener;
	private OnClickListener generatePwdListener;

	OnClickListener shareOnClickListener;
	RadioGroup.OnCheckedChangeListener radioGroupListener;
	CompoundButton.OnCheckedChangeListener checkBoxListener;
	OnClickListener fileDeleteDialogCancelListener;
	OnClickListener createFileDialogCancelListener;
	OnClickListener fileRenameDialogCancelListener;
	OnClickListener fileDownloadDialogCancelListener;
	OnClickListener deleteFileListener;
	OnClickListener deleteMultiFileListener;
	OnClickListener createFileListener;
	OnClickListener fileRenameListener;
	OnClickListener fileDownloadListener;
	private IUiListener shareQQIUiListener;

	/**
	 * Every listener is built here and calls getActivity() only when clicked, so the fragment must
	 * be attached by then.
	 */
	public DocumentFragment() {
		// Dismisses the dialog and opens the transfer screen with the current downloadList as
		// transfer type 0.
		mCancelSetWifiClickListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileTransferActivity.class);
				FileItemTransportObject fito = new FileItemTransportObject(
						downloadList);
				Bundle bundle = new Bundle();
				bundle.putSerializable("list", fito);
				bundle.putInt("transferType", 0);
				intent.putExtras(bundle);
				getActivity().startActivity(intent);
			}
		};
		mSetWifiClickListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
			}
		};
		mCancelUploadListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
			}
		};
		mGoonUploadListener=new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWifiDialog.dismiss();
				showUploadFile(getActivity());
			}
		};
		putListener=new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				// A missing wifi-only preference counts as false.
				Object wifiObject = SharedPrefUtil.getState(context,
						Boolean.class, Constants.currentUsername, "wifiOnly");
				boolean wifiOnly = false;
				if (wifiObject == null)
					wifiOnly = false;
				else
					wifiOnly = (Boolean) wifiObject;
				// An empty parentIdStack means the root. There, upload rights come from
				// isPrivileges, and inside a folder from parentItem holding "create".
				if (parentIdStack != null && parentIdStack.size() == 0) {
					if(isPrivileges){
					// Off wifi with wifi-only set, the user must confirm, and "继续" runs the same
					// upload as the else branch.
					if (!NetworkUtil.isWifiNet(getActivity()) && wifiOnly)
						setWifiDialog = DialogUtil.showCommonDialog(
								getActivity(), getString(R.string.reminder),
								"非WiFi环境下将消耗您的流量，是否继续？", "", "取消", "继续",
								mCancelUploadListener, mGoonUploadListener);
					else
						showUploadFile(getActivity());
					}else{
						showOperateToast("你没有上传权限！");
					}

				} else {

					if (parentItem != null
							&& parentItem.getPrivileges().contains("create")) {
						if (!NetworkUtil.isWifiNet(getActivity()) && wifiOnly)
							setWifiDialog = DialogUtil.showCommonDialog(
									getActivity(),
									getString(R.string.reminder),
									"非WiFi环境下将消耗您的流量，是否继续？", "", "取消", "继续",
									mCancelUploadListener, mGoonUploadListener);
						else
							showUploadFile(getActivity());

					} else {
						showOperateToast("你没有上传权限！");
					}

				}
				}else{showOperateToast(getString(R.string.network_unable));}

			}
		};

		transferListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileTransferActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("transferType", 0);
				intent.putExtras(bundle);
				getActivity().startActivity(intent);

			}
		};

		offlineListListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				startActivity(new Intent(getActivity(),
						OfflineListActivity.class));

			}
		};

		shareListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileShareActivity.class);
				getActivity().startActivity(intent);
				TrackingUtil.setTrackCollect("12", "1202903");

			}
		};

		collectListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileCollectActivity.class);
				getActivity().startActivity(intent);
				TrackingUtil.setTrackCollect("12", "1202303");

			}
		};

		listLinkListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.showPopupWindow(getActivity(), v, new int[] {
						R.drawable.icon_collection_list,
						R.drawable.icon_share_list,R.drawable.icon_transmit_list,
						R.drawable.icon_offline_gray },
						new String[] { getActivity().getString(R.string.document_popwin_collect),
								getActivity().getString(R.string.document_popwin_share),
								getActivity().getString(R.string.document_popwin_transfer),
								getActivity().getString(R.string.document_popwin_offline)},
						new OnClickListener[] { collectListener, shareListener,transferListener,
								offlineListListener }, 2, 0);

			}
		};

		sortListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				DialogUtil.showDropDownWindow(getActivity(), v,
						R.layout.dropdown_dialog, new String[] { 
								getActivity().getString(R.string.sortwin_title_text1),
								getActivity().getString(R.string.sortwin_title_text2) },
						new OnClickListener[] { sortByNameListener,
								sortByTimeListener }, 2, 0);
			}
		};

		sortByNameListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				// 0 is the sort used by every load handler. Resetting the adapter makes the new
				// order show.
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				TrackingUtil.setTrackCollect("12", "1200509");
			}
		};

		sortByTimeListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.dismissPopupWindow(getActivity());
				sortDataByType(1);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				TrackingUtil.setTrackCollect("12", "1200510");

			}
		};

		createListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				// Same root-versus-folder permission rule as upload.
				if (parentIdStack != null && parentIdStack.size() == 0) {
					if(isPrivileges){
					createFileDialog = DialogUtil.showCreateFileDialog(
							getActivity(),
							getString(R.string.createfolder_dialog_title),
							getString(R.string.cancel),
							getString(R.string.createfolder_dialog_info_sure),
							createFileDialogCancelListener, createFileListener);
					// 把光标指向EditText
					createFileDialog.findViewById(
							R.id.createfiledialog_editetext).setFocusable(true);
					createFileDialog.findViewById(
							R.id.createfiledialog_editetext)
							.setFocusableInTouchMode(true);
					createFileDialog.findViewById(
							R.id.createfiledialog_editetext).requestFocus();
					setKeyboardFocus((EditText) createFileDialog
							.findViewById(R.id.createfiledialog_editetext));
					}else{
						showOperateToast("你没有创建权限！");
					}
				} else {
					if (parentItem != null
							&& parentItem.getPrivileges().contains("create")) {
						createFileDialog = DialogUtil.showCreateFileDialog(
								getActivity(),
								getString(R.string.createfolder_dialog_title),
								getString(R.string.cancel),
								getString(R.string.createfolder_dialog_info_sure),
								createFileDialogCancelListener,
								createFileListener);
						// 把光标指向EditText
						createFileDialog.findViewById(
								R.id.createfiledialog_editetext).setFocusable(
								true);
						createFileDialog.findViewById(
								R.id.createfiledialog_editetext)
								.setFocusableInTouchMode(true);
						createFileDialog.findViewById(
								R.id.createfiledialog_editetext).requestFocus();
						setKeyboardFocus((EditText) createFileDialog
								.findViewById(R.id.createfiledialog_editetext));
					} else {
						showOperateToast("你没有创建权限！");
					}

				}
				TrackingUtil.setTrackCollect("12", "1200204");
			}else{
				showOperateToast(getString(R.string.network_unable));
			}
			}
		};

		batchListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				chooseImg_visible = true;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseTitleStr = getString(R.string.document_title_text3);
				isChooseTitle = true;
				setChooseTitle(getActivity());
				}else{showOperateToast(getString(R.string.network_unable));}
			}
		};

		capacityListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogUtil.dismissPopupWindow(getActivity());
				if(NetworkUtil.isAvailable(getActivity())){
				mDocumentService.getDocumentQuota(DocumentFragment.this);
				}else{showOperateToast(getString(R.string.network_unable));}

			}
		};

		documentListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				document_tv.setTextColor(Color.parseColor("#2980b9"));
				document_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_pressed);
				collect_tv.setTextColor(getResources().getColor(R.color.black));
				collect_tv
				.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
				DialogUtil.dismissPopupWindow(getActivity());
				ProgressUtil.showProgressDialog(getActivity(), "加载中...");
				isRefresh = true;
				// currentPageTag is 0 for this tab and 1 for the public tab. 2 is the value that
				// shows the favorites empty notice.
				currentPageTag=0;
				mDocumentService.getPrivacyRootFolder(DocumentFragment.this);

			}
		};

		publicListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				document_tv.setTextColor(getResources().getColor(R.color.black));
				document_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
				collect_tv.setTextColor(getResources().getColor(R.color.black));
				collect_tv
						.setBackgroundResource(R.drawable.document_titletxtv_bg_default);
				DialogUtil.dismissPopupWindow(getActivity());
				ProgressUtil.showProgressDialog(getActivity(), "加载中...");
				isRefresh = true;
				currentPageTag=1;
				mDocumentService.getPublicFiles(DocumentFragment.this);
			}
		};

		generatePwdListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v instanceof CheckBox) {
					if (((CheckBox) v).isChecked()) {
						isShareWithPwd = true;
					} else {
						isShareWithPwd = false;
					}

				}
			}
		};

		shareOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 根据id判断用户点击了哪一项
				int id = v.getId();
				switch (id) {
				case R.id.lay_wechat: // 微信
					sharePlat(1);
					TrackingUtil.setTrackCollect("12", "1201306");
					break;
				case R.id.lay_qq: // 手机QQ
					sharePlat(2);
					TrackingUtil.setTrackCollect("12", "1201307");
					break;
				case R.id.lay_email: // 邮箱
					sharePlat(3);
					TrackingUtil.setTrackCollect("12", "1201308");
					break;
				case R.id.lay_link: // 链接
					sharePlat(4);
					TrackingUtil.setTrackCollect("12", "1201309");
					break;
				default:
					break;
				}
			}
		};
		
		radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_oneday: // 一天
					validDate = 1;
					TrackingUtil.setTrackCollect("12", "1203603");
					break;
				case R.id.rb_sevenday: // 七天
					validDate = 2;
					TrackingUtil.setTrackCollect("12", "1203603");
					break;
				case R.id.rb_forever: // 永久
					validDate = 3;
					TrackingUtil.setTrackCollect("12", "1203603");
					break;
				default:
					break;
				}
			}
		};
		
		checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int id = buttonView.getId();
				switch (id) {
				case R.id.cb_download: // 下载
					if (isChecked) {
						isShareDownload = true;
					} else {
						isShareDownload = false;
						TrackingUtil.setTrackCollect("12", "1203403");
					}
					break;
				case R.id.cb_trans: // 协同
					if (isChecked) {
						isShareTransform = true;
					} else {
						isShareTransform = false;
						TrackingUtil.setTrackCollect("12", "1203503");
					}
					break;
				case R.id.cb_pwd:
					if (isChecked) {
						isShareWithPwd = true;
						TrackingUtil.setTrackCollect("12", "1203703");
					} else {
						isShareWithPwd = false;
					}
					break;
				default:
					break;
				}

			}
		};
		
		fileDeleteDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				fileDeleteDialog.dismiss();
			}
		};

		createFileDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				createFileDialog.dismiss();
			}
		};

		fileRenameDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				fileRenameDialog.dismiss();
			}
		};

		fileDownloadDialogCancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				fileDownloadDialog.dismiss();
			}
		};
		
		deleteFileListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				fileDeleteDialog.dismiss();
				mDocument_progress_layout.setVisibility(View.VISIBLE);
				setLoadingFrame(true);
				mDocumentService.deleteFile(
						getFileIdStr(
								files.get((int) currentClickFileItemPosition)
										.getId(), false),
						DocumentFragment.this);
				// folderList is updated as soon as the request is sent, before the result arrives,
				// and only when mPage is 0.
				if (mPage == 0
						&& files.get((int) currentClickFileItemPosition)
								.isFolder())
					folderList
							.remove(files.get((int) currentClickFileItemPosition));
				TrackingUtil.setTrackCollect("12", "1201806");

			}
		};
		deleteMultiFileListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				fileDeleteDialog.dismiss();
				if(NetworkUtil.isAvailable(getActivity())){
				mDocument_progress_layout.setVisibility(View.VISIBLE);
				setLoadingFrame(true);
				mDocumentService.deleteFile(getFileIdStr("", false),
						DocumentFragment.this);
				if (mPage == 0 && checkBoxList.size() > 0) {
					for (CheckBox name : checkBoxList) {
						if (name.isChecked()) {
							// Checkbox tags are positions in files.
							FileItem fo = files.get(Integer.parseInt(name.getTag().toString()));
							if (fo.isFolder()){
								folderList
								.remove(fo);
								}
						}
					}
				}
				}else{showOperateToast(getString(R.string.network_unable));}
			}
		};

		createFileListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					EditText editext = (EditText) createFileDialog
							.findViewById(R.id.createfiledialog_editetext);
					// 判断是否有重名的文件夹

					for (FileItem mFileItem : files) {
						if (mFileItem.isFolder()
								&& mFileItem.getName().equals(
										editext.getText().toString())) {
							showOperateToast(getString(R.string.createfolder_dialog_info1));
							return;
						}

					}

					// 判断是否存在不合法字符
					if (editext.getText().toString().indexOf('/') != -1
							|| editext.getText().toString().indexOf('*') != -1
							|| editext.getText().toString().indexOf('\\') != -1
							|| editext.getText().toString().indexOf('<') != -1
							|| editext.getText().toString().indexOf('>') != -1
							|| editext.getText().toString().indexOf('|') != -1
							|| editext.getText().toString().indexOf('"') != -1
							|| editext.getText().toString().indexOf(':') != -1
							|| editext.getText().toString().indexOf('?') != -1
							|| editext.getText().toString().indexOf(';') != -1) {
						showOperateToast(getString(R.string.createfolder_dialog_info2));
						return;
					}

					createFileDialog.dismiss();
					mDocument_progress_layout.setVisibility(View.VISIBLE);
					setLoadingFrame(true);
					// At the root the parent id is sent as an empty string. Inside a folder it is
					// the top of parentIdStack.
					if (parentIdStack != null && parentIdStack.size() == 0) {
						// UTF-8 is a charset every Java runtime must support, so the catch below
						// is not reached for this encoding.
						mDocumentService.createFolder("", URLEncoder.encode(
								editext.getText().toString(), "UTF-8"),
								DocumentFragment.this);
					} else {
						mDocumentService.createFolder(
								parentIdStack.peek(),
								URLEncoder.encode(editext.getText().toString(),
										"UTF-8"), DocumentFragment.this);
					}
					TrackingUtil.setTrackCollect("12", "1200205");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};

		fileRenameListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(NetworkUtil.isAvailable(getActivity())){
					String newName = null;
					EditText editText = (EditText) fileRenameDialog
							.findViewById(R.id.filerenamedialog_editetext);

					// For files the old extension is always re-added, so the typed text cannot
					// change it. For example, "report" with extension "pdf" becomes "report.pdf".
					if (files.get((int) currentClickFileItemPosition).isFolder()) { // 文件夹的情况
						newName = editText.getText().toString();
					} else { // 文件
						newName = editText.getText().toString().concat(".")
								.concat(files.get((int) currentClickFileItemPosition).getExtension());
					}

					// 判断是否有重名的文件或文件夹
					for (FileItem mFileItem : files) {
						if (mFileItem.getFullName() != null
								&& mFileItem.getFullName().equals(newName)) {
							// The item being renamed is skipped by reference, so keeping its own
							// name is allowed.
							if (mFileItem != files.get((int) currentClickFileItemPosition)) {
								showOperateToast(getString(R.string.rename_dialog_info));
								return;
							}
						}
					}

					// 判断是否存在不合法字符
					if (editText.getText().toString().indexOf('/') != -1
							|| editText.getText().toString().indexOf('*') != -1
							|| editText.getText().toString().indexOf('\\') != -1
							|| editText.getText().toString().indexOf('<') != -1
							|| editText.getText().toString().indexOf('>') != -1
							|| editText.getText().toString().indexOf('|') != -1
							|| editText.getText().toString().indexOf('"') != -1
							|| editText.getText().toString().indexOf(':') != -1
							|| editText.getText().toString().indexOf('?') != -1
							|| editText.getText().toString().indexOf(';') != -1) {
						showOperateToast(getString(R.string.rename_dialog_info1));
						return;
					}

					// 判断是否为空
					if (newName != null) {
						// The blank check looks at the typed text, so "   " is rejected even
						// though a file's full name would still carry an extension.
						if (editText.getText().toString().trim().equals("")) {
							showOperateToast(getString(R.string.rename_dialog_info2));
							return;
						}
					}

					fileRenameDialog.dismiss();

					try {
						mDocument_progress_layout.setVisibility(View.VISIBLE);
						setLoadingFrame(true);
						mDocumentService.fileRename(files.get(currentClickFileItemPosition).getId(),
										URLEncoder.encode(newName, "UTF-8"),
										DocumentFragment.this);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					TrackingUtil.setTrackCollect("12", "1201404");
				}else{showOperateToast(getString(R.string.network_unable));}

			}
		};

		fileDownloadListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果超过20M，提示用户不让用户拥有权限下载
				fileDownloadDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileTransferActivity.class);
				if (downloadList != null && downloadList.size() > 0)
					downloadList.clear();
				// Files over 1024 * 1024 * 20 = 20,971,520 bytes only get a notice. downloadList
				// is cleared first, so at most this one file is handed to the transfer screen.
				if (files.get(
						(int) currentClickFileItemPosition).getSize() > 1024 * 1024 * 20) {
					showOperateToast(getString(R.string.document_download_notice1));
				} else {
					downloadList
							.add(files
									.get((int) currentClickFileItemPosition));
					FileItemTransportObject fito = new FileItemTransportObject(
							downloadList);
					Bundle bundle = new Bundle();
					bundle.putSerializable("list", fito);
					bundle.putInt("transferType", 0);
					intent.putExtras(bundle);
					getActivity().startActivity(intent);
				}
			}
		};
		
		shareQQIUiListener = new IUiListener() { 
		       @Override
	            public void onCancel() {
	                DialogUtil.showPopupGreenwindow(getActivity(), "分享已取消");
	            }
	 
	            @Override
	            public void onComplete(Object response) {
	                DialogUtil.showPopupGreenwindow(getActivity(), "分享已完成");
	 
	            }
	 
	            @Override
	            public void onError(UiError e) {
	                DialogUtil.showPopupGreenwindow(getActivity(), "分享出错");
	            }
	        };

	}

	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The operation menu is closed for every message, including progress updates.
			dismissOperateMenu(getActivity());
			switch (msg.what) {
			case NET_ERROR:// 网络错误
				ProgressUtil.dismissProgressDialog();
				mDocument_progress_layout.setVisibility(View.GONE);
				setLoadingFrame(false);
				Toast.makeText(getActivity(),
						getString(R.string.network_info), Toast.LENGTH_LONG).show();
				break;
			// Walks the folders picked for download one response at a time. currentReqestFileId
			// must be the folder whose children arrived here, because it is marked fetched before
			// its children are handled. Subfolders go onto fileWaiting and are marked unfetched in
			// folderState, and plain files go straight into downloadList.
			case 10000090:// 逐级获取待下载文件夹中的文件
				List<FileItem> childFiles = (List<FileItem>) msg.obj;
				folderState.put(currentReqestFileId, true);
				for (FileItem mFileItem : childFiles) {
					if (mFileItem.isFolder()) {
						fileWaiting.push(mFileItem.getId());
						// Depth comes from the folder's own selectFiles entry plus one, or else
						// from its parent's entry plus one, or else it is 0. If a selected folder
						// is stored as 0, a child folder gets 1 and a grandchild folder gets 2,
						// which ends the walk.
						int depth;
						if (selectFiles.get(mFileItem.getId()) != null) {
							depth = selectFiles.get(mFileItem.getId()) + 1;
							selectFiles.put(mFileItem.getId(), depth);
						} else if (selectFiles.get(mFileItem.getParentId()) != null) {
							depth = selectFiles.get(mFileItem.getParentId()) + 1;
							selectFiles.put(mFileItem.getId(), depth);
						} else {
							depth = 0;
						}
						if (depth >= 2) {
							DialogUtil.showPopupGreenwindow(getActivity(),
									"我们只支持两级深度文件夹下载哦!请进去选择文件夹");
							// Returning here stops the whole walk. No further folder is requested,
							// no transfer starts, and the empty-state refresh after the switch is
							// skipped.
							return;
						}
						folderState.put(mFileItem.getId(), false);
						continue;
					}
					downloadList.add(mFileItem);
				}
				// 还有未获取的文件夹时继续请求，否则开始下载
				boolean allLoaded = true;
				// Only the presence of an unfetched entry is checked. The id requested is whatever
				// sits on top of fileWaiting, so the most recently found folder is fetched first.
				for (Map.Entry<String, Boolean> entry : folderState.entrySet()) {
					if (entry.getValue()) {
						continue;
					}
					currentReqestFileId = fileWaiting.pop();
					if (currentReqestFileId != null) {
						mDocumentService.getChildFiles(DocumentFragment.this,
								currentReqestFileId);
					}
					allLoaded = false;
					// Exactly one child request is in flight at a time. Its response comes back
					// into this same case and repeats the scan.
					break;
				}
				// Transfer starts only once every folder in folderState is fetched. An empty
				// result shows a notice and returns instead.
				if (allLoaded) {
					if (downloadList.size() == 0) {
						DialogUtil.showPopupGreenwindow(getActivity(),
								"此文件夹下没有文件要下载");
						return;
					}
					toTransforActivity();
				}
				break;
			case 10000100:
				ProgressUtil.dismissProgressDialog();
				// Only the exact string "true" opens the model viewer, with the clicked file's id,
				// name and revision. Any other reply shows the too-complex notice.
				if(((String) msg.obj).equals("true")){
					Intent intent = new Intent();
					intent.putExtra("fileId", currentClickFile.getId());
					intent.putExtra("fileName", currentClickFile.getName());
					intent.putExtra("revisionNumber", currentClickFile.getRevisionNumber());
					intent.setClass(getActivity(),ModelBrowser.class);
					// 跳转
					startActivity(intent);
				}else{
					showOperateToast("模型过于复杂，当前设备无法显示，请在计算机上使用浏览器查看");
				}
				break;
			case 10000101:
				ProgressUtil.dismissProgressDialog();
				mDocument_progress_layout.setVisibility(View.GONE);
				setLoadingFrame(false);
				break;
			// arg1 sets the bar maximum here and the current value in the next case, so both must
			// use the same unit.
			case DOWNLOAD_START://下载开始
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setMax(msg.arg1);
				}
				break;
			case DOWNLOAD_PROGRESS:
				if (mDownloadProgressBar != null) {
					mDownloadProgressBar.setProgress(msg.arg1);
				}
				break;
			case DOWNLOAD_DONE:

				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				// The list is refreshed and scrolled back to the clicked item before the
				// downloaded file is opened.
				refreshCurrentView();
				mPullDownView.getListView().setSelection(
						currentClickFileItemPosition);
				//此处直接打开文件
				File afile = new File(FileDownloadService.SD_PATH.concat((String) msg.obj));
				Util.openFile(getActivity(), afile);
				break;
			case DOWNLOAD_FAILURE:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
					mDownloadProsses = null;
				}
				// The same path string is used to delete the partial file and to stop its
				// download.
				String filePath = (String) msg.obj;
				deleteTempFile(filePath);
				showOperateToast("打开失败");
				stopDownload(filePath);
				break;
			case 1000006:
				break;
			case 1000007:
				mDocument_progress_layout.setVisibility(View.GONE);
				title_layout.setVisibility(View.VISIBLE);
				// files is replaced by the newly loaded list, which also becomes the adapter's
				// list below.
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Scrolls back to the last clicked row after reloading.
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder())
						folderList.add(mFileItem);
				}
				// A refresh replaces the top of viewStack and titleStack. Otherwise the new list
				// is pushed as one more navigation level, so each level keeps one entry per stack.
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					if (!titleStack.isEmpty())titleStack.pop();
					titleStack.push(titleStr);
					if(isChooseTitle){
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum=0;
						setChooseTitle(getActivity());						
					}
					isRefresh = false;
				} else {
					viewStack.push(files);
					titleStack.push(titleStr);
					mPullDownView.notifyDidDocument();
				}
				dimssLoading();
				ProgressUtil.dismissProgressDialog();
				break;
			case 1000008:
				mDocument_progress_layout.setVisibility(View.GONE);
				// Unlike the case above, this one hides the title bar and leaves titleStack and
				// folderList untouched.
				title_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					if(isChooseTitle){
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum=0;
						setChooseTitle(getActivity());						
					}
					isRefresh = false;
				} else {
					viewStack.push(files);
				}
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				break;
			case 10000011:// 删除
				boolean deleteResult = ((HashMap<String, Object>) msg.obj)
						.get("result") != null
						&& ((HashMap<String, Object>) msg.obj).get("result")
								.toString().equalsIgnoreCase("success");
				dimssLoading();
				if (deleteResult) {
					ArrayList<FileItem> temList = new ArrayList<FileItem>();
					// Checkbox tags hold positions in files as strings. All positions are read
					// before anything is removed.
					if (checkBoxList.size() > 0) {
						int position;
						for (CheckBox name : checkBoxList) {
							if (name.isChecked()) {
								position = Integer.parseInt(name.getTag()
										.toString());
								temList.add(files.get(position));
							}
						}
					}
					// The explicit Iterator is needed because removing from files inside a
					// for-each loop throws ConcurrentModificationException. Items are matched by
					// id, not by position, so the positions collected above stay valid while
					// earlier items disappear.
					Iterator<FileItem> it = files.iterator();
					while (it.hasNext()) {
						FileItem x = it.next();
						for (FileItem element : temList) {
							if (element.getId().equals(x.getId())) {
								it.remove();
								break;
							}
						}
					}
					adapter.files = files;
					initViews(files);
					adapter.notifyDataSetChanged();
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					if(muti_layout!=null && mTabHost!=null){
						mTabHost.setVisibility(View.VISIBLE);
						muti_layout.setVisibility(View.GONE);
					}
					showOperateToast(getString(R.string.delete_file_success));
					isChooseTitle = false;
					setTitle(getActivity());
				} else
					showOperateToast(getString(R.string.delete_file_failure));
				break;
			case 10000012:// 重命名
				// When any checkbox is checked, the last checked one replaces
				// currentClickFileItemPosition. The renamed item is then put back at that index.
				if (checkBoxList.size() > 0) {
					for (CheckBox name : checkBoxList) {
						if (name.isChecked()) {
							currentClickFileItemPosition = Integer.valueOf(name.getTag().toString());
						}
					}
				}
				files.remove((int) currentClickFileItemPosition);
				files.add((int) currentClickFileItemPosition,
						(FileItem) msg.obj);
				// A renamed item is re-sorted only when sortType is 0. Otherwise it keeps its old
				// slot.
				if (sortType == 0) {
					sortDataByType(0);
				}
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				if(muti_layout!=null){
				mTabHost.setVisibility(View.VISIBLE);
				muti_layout.setVisibility(View.GONE);
				}
				viewStack.push(files);
				dimssLoading();
				showOperateToast(getString(R.string.rename_success));
				setTitle(getActivity());
				break;
			case 10000013:// 新建文件夹
				if (mPage == 0) {
					folderList.add((FileItem) msg.obj);
				}
				files.add(0, (FileItem) msg.obj);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// files is the same list object already on top of viewStack. Popping and pushing
				// it keeps the top entry equal to the list now shown.
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				showOperateToast(getString(R.string.create_success));
				break;
			case 10000016:// 上传完成
			case 10000017:
				isDocumentUpload = false;
				mDownloadProsses = null;
				// copyFile needs mFilePath, so it must run before the field is cleared.
				copyFile(mFilePath);
				mFilePath = null;
				// An uploaded item is appended at the end and is not re-sorted.
				files.add((FileItem) msg.obj);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				showOperateToast(getString(R.string.upload_success));
				break;
			case 10000018:// 容量
				HashMap<String,Object> mHashMap=(HashMap<String,Object>)msg.obj;
				// Long.parseLong throws NumberFormatException if "quota" or "used" is not a plain
				// integer.
				long fileTotal = Long.parseLong(mHashMap.get("quota").toString());
				String tempTotal = Util.convertFileProgress(fileTotal);
				long fileUserd = Long.parseLong(mHashMap.get("used").toString());
				// Both sizes go through Util.convertFileProgress and must come back as strings
				// that Float.parseFloat accepts, in the same unit. For example, "2.5" used of "10"
				// total gives pro 25.
				float pro = Float.parseFloat(Util.convertFileProgress(fileUserd))*100/Float.parseFloat(tempTotal);
				
				DialogUtil.showDocumentQuota(getActivity(),pro,fileUserd,fileTotal,getString(R.string.quota));
				break;
			case 10000027:// 收藏
				dimssLoading();
				DialogUtil.showPopupGreenwindow(getActivity(),getString(R.string.tv_file_op_collect_success));
				break;
			case 10000028:
				mDocument_progress_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())
						viewStack.pop();
					viewStack.push(files);
					if (!titleStack.isEmpty())
						titleStack.pop();
					titleStack.push(titleStr);
					if (isChooseTitle) {
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum = 0;
						setChooseTitle(getActivity());
					}
					isRefresh = false;
					setTitle(getActivity());
				} else {
					viewStack.push(files);
					titleStack.push(titleStr);
					mPullDownView.notifyDidDocument();
					setTitle(getActivity());
				}
				ProgressUtil.dismissProgressDialog();
				dimssLoading();
				break;
			// The item is always removed. It is put back at the same index only on pages 0 and 1,
			// so on page 2 it drops out of the list.
			case 10000029:
				files.remove((int) currentClickFileItemPosition);
				if ((currentPageTag == 0 || currentPageTag==1)){
					files.add((int) currentClickFileItemPosition,
							(FileItem) msg.obj);
				}
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				break;
			case 10000030:// 公开链接
				files.remove((int) currentClickFileItemPosition);
				files.add((int) currentClickFileItemPosition,
						(FileItem) msg.obj);
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				// publicStyle 0 sends the item's public URL by email and 1 by message. Any other
				// value copies it to the clipboard.
				if (publicStyle == 0) {
					publicByEmail(files.get((int) currentClickFileItemPosition).getPublicURL());
				} else if (publicStyle == 1) {
					publicByMessage(files.get((int) currentClickFileItemPosition).getPublicURL());
				} else {
					publicClipboard(files.get((int) currentClickFileItemPosition).getPublicURL(), getActivity());
				}
				break;
			// Mirror of the case above. The item is put back on pages 0 and 2 and stays removed on
			// page 1.
			case 10000031:
				files.remove((int) currentClickFileItemPosition);
				if ((currentPageTag == 0 || currentPageTag==2)){
					files.add((int) currentClickFileItemPosition,
							(FileItem) msg.obj);
				}
				adapter.files = files;
				if (mPage == 0)
					folderList.clear();
				for (FileItem mFileItem : files) {
					if (mFileItem.isFolder() && mPage == 0)
						folderList.add(mFileItem);
				}
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				if (!viewStack.isEmpty())viewStack.pop();
				viewStack.push(files);
				dimssLoading();
				break;
			case 10000032:
				mDocument_progress_layout.setVisibility(View.GONE);
				files = (ArrayList<FileItem>) msg.obj;
				sortDataByType(0);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				mPullDownView.getListView().setSelection(
						(int) currentClickFileItemPosition);
				if (isRefresh) {
					mPullDownView.notifyDidDocumentRefresh();
					if (!viewStack.isEmpty())viewStack.pop();
					viewStack.push(files);
					if (!titleStack.isEmpty())titleStack.pop();
					titleStack.push(titleStr);
					if(isChooseTitle){
						chooseTitleStr = getString(R.string.document_title_text3);
						chooseNum=0;
						setChooseTitle(getActivity());						
					}
					isRefresh = false;
					setTitle(getActivity());
				} else {
					viewStack.push(files);
					titleStack.push(titleStr);
					mPullDownView.notifyDidDocument();
					setTitle(getActivity());
				}
				dimssLoading();
				ProgressUtil.dismissProgressDialog();
				ProgressUtil.dismissProgressDialog();
				break;
			case 10000147:// 分享
				// Share options are reset to their defaults before anything else, even when no
				// share result came back.
				isShareWithPwd = false;
				isShareDownload = true;
				isShareTransform = true;
				validDate = -1;
				if (msg == null || msg.obj == null) {
					return;
				}
				FileShare fileshareInfo = (FileShare) msg.obj;
				String url = Constants.http_urlString + fileshareInfo.getToken();
				// The password is appended only when it is neither null nor the literal text
				// "null".
				if (fileshareInfo.getPassword() != null
						&& !fileshareInfo.getPassword().equals("null")) {
					url += "\n 访问密码：" + fileshareInfo.getPassword();
				}
				ProgressUtil.dismissProgressDialog();
				// PlatFlag 4 copies the link, 1 sends it to WeChat and 2 to QQ. Any other value
				// opens an email chooser with request code 1001.
				if (4 == PlatFlag) { // 链接
					ClipboardManager clip = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(url);
					DialogUtil.showPopupGreenwindow(getActivity(),getString(R.string.share_success));
				} else if (1 == PlatFlag) { // 微信
					// Without WeChat installed this returns early, which also skips the
					// empty-state refresh below.
					if (!api.isWXAppInstalled()) {
						Toast.makeText(getActivity(), "您还未安装微信客户端",
								Toast.LENGTH_SHORT).show();
						return;
					}
					WXTextObject textObj = new WXTextObject();
					textObj.text = url;
					WXMediaMessage msg1 = new WXMediaMessage();
					msg1.mediaObject = textObj;
					msg1.description = url;
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("text");
					req.message = msg1;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				} else if (2 == PlatFlag) { // 手机QQ
					// The QQ branch rebuilds the same link and password text from msg.obj.
					FileShare fileshareInfo_1 = (FileShare) msg.obj;
					String url_1 = Constants.http_urlString + fileshareInfo_1.getToken();
					if (fileshareInfo_1.getPassword() != null
							&& !fileshareInfo_1.getPassword().equals("null")) {
						url_1 += "\n 访问密码：" + fileshareInfo_1.getPassword();
					}
					Bundle params = new Bundle();
					params.putString("targetUrl", url_1);
					params.putString("title", url_1);
					params.putString("summary", url_1);
					params.putString("appName", "??我在测试");
					params.putString("site", "协筑YOUR_QQ_APP_ID");
					mTencent.shareToQQ(getActivity(), params, shareQQIUiListener);

				} else { // 邮箱
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("plain/text");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"来自协筑的分享文件");
					i.putExtra(android.content.Intent.EXTRA_TEXT, url);
					startActivityForResult(
							Intent.createChooser(i, "请选择邮件发送软件"), 1001);
				}
				break;
			default:
				break;
			}
			// This runs after every message unless a case returned early. An empty list shows the
			// root placeholder only on page 0 of tab 0, and otherwise shows a notice picked by
			// currentPageTag.
			if(files.size()>0){
				mDocument_emptylayout.setVisibility(View.GONE);
				mlv_frameLayout.setVisibility(View.VISIBLE);
			}else{
				mDocument_emptylayout.setVisibility(View.VISIBLE);
				if (mPage == 0&&currentPageTag==0) {// 显示根目录清单
					fileRootEmptyLayout.setVisibility(View.VISIBLE);
					fileNotionLayout.setVisibility(View.GONE);
				} else {
					fileRootEmptyLayout.setVisibility(View.GONE);
					fileNotionLayout.setVisibility(View.VISIBLE);
					if(currentPageTag == 0){
						fileNotioinTextView.setText(getActivity().getString(R.string.document_file_null));
					}else if(currentPageTag == 1){
						fileNotioinTextView.setText(getActivity().getString(R.string.document_public_null));
					}else if(currentPageTag == 2){
						fileNotioinTextView.setText(getActivity().getString(R.string.document_favorite_null));
					}
				}
				mlv_frameLayout.setVisibility(View.GONE);
			}

		}
	};
}
