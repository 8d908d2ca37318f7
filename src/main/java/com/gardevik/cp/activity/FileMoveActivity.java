/*
 * Lets the user pick a destination folder by walking a folder tree one level at a time. It then
 * asks DocumentService to move the items whose ids come in the "moveIds" extra. When opened with
 * type "blueprint", it instead picks a PDF from which to create a blueprint. Each service request
 * returns through onCallback, which posts a Message to mHandler, so list updates, folder creation
 * and move results are applied in handleMessage. mPage is the depth shown, and viewStack,
 * titleStack, moveTargetIdList and existStack each grow by one entry on entering a folder and
 * shrink by one on going back. The caller gets result 202 after a folder is created and 200 after
 * a move that reports successes.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.FileItemAdapter;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Serves as its own click, list-item and service-callback listener; the title bar's left and right
 * buttons and both bottom buttons all arrive in onClick.
 */
public class FileMoveActivity extends Activity implements
		View.OnClickListener,AdapterView.OnItemClickListener,ThreadCallback {
	/**
	 * Issues the folder-list, create-folder and move requests, each passing this activity as the
	 * callback.
	 */
	private DocumentService documentService;
	private ListView folderList;
	private FileItemAdapter adapter;
	/**
	 * List of the level now shown; adapter.files is pointed at it on every level change, and a
	 * created folder is inserted into it at index 0.
	 */
	private List<FileItem> folderItems = new ArrayList<FileItem>();
	/**
	 * Filled from the "successItems" entry of the move result map and returned to the caller as
	 * "list".
	 */
	private List<FileItem> moveSuccessItems = new ArrayList<FileItem>();
	/**
	 * Ids of the folders entered, with the shown folder on top; when it is empty the starting
	 * level is shown, and requests pass an empty parent or target id.
	 */
	private Stack<String> moveTargetIdList = new Stack<String>();
	/**
	 * Names taken from the "failedItems" entry; they form the text of the failure dialog.
	 */
	private List<String> moveFailedItems = new ArrayList<String>();
	/**
	 * Lists of all levels visited, with the caller's list at the bottom, so elementAt(mPage) is
	 * the list at depth mPage.
	 */
	private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();
	Dialog filemoveDialog;
	/**
	 * Depth of the shown level, 0 for the caller's list; above 0 the title bar's left button gets
	 * back text.
	 */
	public int mPage = 0;
	private Stack<String> titleStack = new Stack<String>();
	/**
	 * Title of the shown level; at depth 0 setTitle replaces it with the workspace name.
	 */
	private String titleStr = "";// 标题
	/**
	 * Ids of the items to move, from the "moveIds" extra; ids are looked up with indexOf, so an id
	 * counts as present when it occurs anywhere in this string.
	 */
	private String moveFileIds;
	/**
	 * Bound to R.id.createfilebutton, whose click only finishes the activity.
	 */
	private Button createFileButton;
	private Button moveButton;
	/**
	 * Id of the last folder opened; going back does not clear it, so the move request also checks
	 * moveTargetIdList and sends its top instead.
	 */
	private String moveTargetId;
	/** 是否存在移动的文件或文件夹 */
	private boolean isExist;
	/** 每进入一层前所在层的 isExist，返回时取回 */
	private Stack<Boolean> existStack = new Stack<Boolean>();
	private Dialog createFileDialog;
	/**
	 * Depth at which a folder was last created; 0 until then, sent as "mPage" with result 202 and
	 * as "createindex" with result 200.
	 */
	private int createFolderIndex;
	/**
	 * Starts as the caller's list and later points to the list of the level that got the new
	 * folder.
	 */
	private List<FileItem> createFolderItems;
	private String mType;// 从蓝图页面移动到当前页面
	/**
	 * Blueprint confirmation dialog; rightListener dismisses it and clears the field.
	 */
	private Dialog mDialog;
	/**
	 * PDF chosen in blueprint mode, read by rightListener when the user confirms.
	 */
	private FileItem mFileItem;
	/**
	 * Shown only in blueprint mode, when the list of a level is empty.
	 */
	private LinearLayout mEmpty_layout;

	/**
	 * Confirm button of the blueprint dialog: it passes the chosen file's id, its size and its
	 * name with ".pdf" appended to BlueprintCreateActivity in create mode. It then finishes this
	 * activity so that it is not left beneath the new screen.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			// 创建图纸
			Intent intent = new Intent();
			intent.putExtra("type", "create");
			intent.putExtra("fileId", mFileItem.getId());
			intent.putExtra("fileSize", mFileItem.getSize());
			intent.putExtra("fileName", mFileItem.getName() + ".pdf");
			intent.setClass(FileMoveActivity.this, BlueprintCreateActivity.class);
			startActivity(intent);
			FileMoveActivity.this.finish();
		}
	};

	/**
	 * Created while the activity is built, so it handles messages on that thread's looper;
	 * msg.what is the request type, or -1 for a failed request.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETPRIVACYFOLDERCHILD:// 子文件夹列表
				// Child list of the folder just opened; by now the click has already raised mPage
				// and pushed the title, the id and the previous existence flag.
				List<FileItem> list = (ArrayList<FileItem>) msg.obj;
				showOrHideEmptyText(list);
				List<FileItem> shownItems = new ArrayList<FileItem>();
				for (FileItem item : list) {
					if (mType != null && "blueprint".equals(mType)) {
						shownItems.add(item);
					} else {
						// Outside blueprint mode, only folders are valid move targets. The moved
						// items (ids in the comma-separated moveFileIds, matched as in removeItem)
						// are hidden, and their presence marks this folder as their current location.
						if (moveFileIds.indexOf(item.getId()) == -1) {
							if (item.isFolder()) {
								shownItems.add(item);
							}
						} else {
							isExist = true;
						}
					}
				}

				folderItems = shownItems;
				// Folders come first in their arrival order, because two folders compare equal and
				// Collections.sort is stable. Files follow, ordered by compareName.
				sortData(folderItems);
				adapter.files = folderItems;
				viewStack.push(folderItems);
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Redraws the title bar with the name set by the click, and with back text because
				// mPage is now above 0.
				setTitle(FileMoveActivity.this);
				break;
			case Constants.CREATEFOLDER:// 新建文件夹
				FileItem item = (FileItem) msg.obj;
				// folderItems is the list on top of viewStack, so the pop and push below replace
				// the top with the updated list and leave the depth unchanged.
				folderItems.add(0, item);
				adapter.files = folderItems;
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (!viewStack.isEmpty()) {
					viewStack.pop();
				}
				viewStack.push(folderItems);
				// Remembers which level received the new folder, and its list. The move result
				// sends that list as "newfolder", also after going back above that level.
				createFolderIndex = mPage;
				createFolderItems = folderItems;
				// 新建文件夹成功后回传给前一个页面
				Intent intent = new Intent();
				// The caller receives the updated list of this level as "list" and its depth as
				// "mPage".
				FileItemTransportObject fileobject = new FileItemTransportObject(viewStack.peek());
				Bundle setBundle = new Bundle();
				setBundle.putSerializable("list", fileobject);
				setBundle.putInt("mPage", createFolderIndex);
				intent.putExtras(setBundle);
				// setResult only records 202 and the activity stays open; a later create or move
				// overwrites this result.
				setResult(202, intent);
				break;

			case Constants.FILEMOVE:// 文件移动结果
				// Closes the progress dialog opened when the move was started.
				ProgressUtil.dismissProgressDialog();
				Map map = (HashMap) msg.obj;
				moveSuccessItems = (ArrayList<FileItem>) map.get("successItems");
				moveFailedItems = (ArrayList<String>) map.get("failedItems");
				// If any name failed, a dialog is shown and the method returns; the activity
				// finishes only in moveFileListener once the dialog is closed.
				if (moveFailedItems != null && moveFailedItems.size() > 0) {
					String filemoveStr = "";
					Iterator<String> iterator = moveFailedItems.iterator();
					while (iterator.hasNext()) {
						String fileName = iterator.next();
						// Names are joined with no separator, so failed "a.doc" and "b.doc" give
						// the text "a.docb.doc".
						filemoveStr += fileName;
					}
					String leftText = "移动失败";
					String rightText = "知道了";
					filemoveDialog = DialogUtil.showFileMoveDialog(FileMoveActivity.this,
							leftText, filemoveStr, rightText, moveFileListener);
					return;
				}
				Intent resultIntent = new Intent();
				FileItemTransportObject successobject = new FileItemTransportObject(
						moveSuccessItems);
				FileItemTransportObject newFolderObject = new FileItemTransportObject(createFolderItems);
				Bundle fileMoveBundle = new Bundle();
				fileMoveBundle.putSerializable("list", successobject);
				fileMoveBundle.putSerializable("newfolder", newFolderObject);
				// mPage is the depth chosen as destination, and "createindex" tells the caller
				// which level "newfolder" belongs to; the two can differ after going back.
				fileMoveBundle.putInt("mPage", mPage);
				fileMoveBundle.putInt("createindex", createFolderIndex);

				resultIntent.putExtras(fileMoveBundle);
				setResult(200, resultIntent);
				FileMoveActivity.this.finish();

				break;
			case Constants.FILEMOVEFAILURED:// 文件移动异常
				ProgressUtil.dismissProgressDialog();
				// Shows a toast and leaves the activity open, so the user can pick another folder
				// or retry.
				showOperateToast(getString(R.string.file_move_failure));
				break;
			case -1:// 请求失败
				// A folder whose list did not arrive is left again: what the click pushed is taken
				// back, so mPage and the stacks match the level still shown.
				if (viewStack.size() == mPage) {
					mPage--;
					titleStack.pop();
					moveTargetIdList.pop();
					isExist = existStack.pop();
					showOperateToast((String) msg.obj);
				}
				break;
			}

		}
	};
	/**
	 * Closes the failure dialog. With an empty success list it only finishes, leaving any earlier
	 * result such as 202 in place; otherwise it returns the partial success the same way as the
	 * full-success path.
	 */
	View.OnClickListener moveFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			filemoveDialog.dismiss();
			if (moveSuccessItems != null && moveSuccessItems.size() == 0) {
				FileMoveActivity.this.finish();
			} else {
				Intent intent = new Intent();
				FileItemTransportObject successobject = new FileItemTransportObject(
						moveSuccessItems);
				FileItemTransportObject newFolderObject = new FileItemTransportObject(
						createFolderItems);
				Bundle setBundle = new Bundle();
				setBundle.putSerializable("list", successobject);
				setBundle.putSerializable("newfolder", newFolderObject);
				setBundle.putInt("mPage", mPage);
				setBundle.putInt("createindex", createFolderIndex);

				intent.putExtras(setBundle);
				setResult(200, intent);
				FileMoveActivity.this.finish();
			}

		}
	};

	View.OnClickListener createFileDialogCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only closes the dialog; no request is sent.
			createFileDialog.dismiss();
		}
	};
	View.OnClickListener createFileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				EditText createFolderEdtext = (EditText) createFileDialog
						.findViewById(R.id.createfiledialog_editetext);
				// Checks only the folders of the shown level, with an exact, case-sensitive name
				// match.
				for (FileItem item : folderItems) {
					if (item.isFolder()
							&& item.getName().equals(
									createFolderEdtext.getText().toString())) {
						showOperateToast("同名文件夹已存在，请重新命名！");
						return;
					}
				}
				// Refuses names containing any of the ten characters / * \ < > | " : ? ; before
				// any request is made.
				if (createFolderEdtext.getText().toString().indexOf("/") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf("*") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf("\\") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf("<") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf(">") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf("|") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf("\"") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf(":") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf("?") != -1
						|| createFolderEdtext.getText().toString()
								.indexOf(";") != -1) {
					showOperateToast("您命名的文件夹中含有非法字符，请重新命名");
					return;
				}
				createFileDialog.dismiss();
				// At the starting level the folder is created with an empty parent id, otherwise
				// under the top of moveTargetIdList. The name is URL-encoded as UTF-8, so "a b" is
				// sent as "a+b".
				if (moveTargetIdList != null && moveTargetIdList.size() == 0) {
					documentService.createFolder("", URLEncoder.encode(
							createFolderEdtext.getText().toString(), "UTF-8"),
							FileMoveActivity.this);
				} else {
					documentService.createFolder(moveTargetIdList.peek(),
							URLEncoder.encode(
									createFolderEdtext.getText().toString(),
									"UTF-8"), FileMoveActivity.this);
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support.
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Needs the extras "list" (a FileItemTransportObject) and "moveIds"; "isRoot" seeds
		// isExist, so when it is true a move into the starting level is refused.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemove);
		ActivityController.addActivity(this);
		ActivityController.setCurrentActivity(this);
		documentService = new DocumentService(this);
		// 从蓝图页面移动过来
		mType = getIntent().getStringExtra("type");
		// setTitle runs before titleStack is seeded, because at depth 0 it sets titleStr to the
		// workspace name, which becomes the bottom title restored on going back.
		setTitle(this);
		folderItems = ((FileItemTransportObject) getIntent().getExtras().getSerializable("list"))
				.getList();
		moveFileIds = getIntent().getExtras().getString("moveIds");
		isExist = getIntent().getExtras().getBoolean("isRoot", false);
		// The caller's list becomes level 0 of viewStack and the default "newfolder" list.
		// removeItem later filters this same object in place, so both see the filtering.
		viewStack.push(folderItems);
		createFolderItems = folderItems;
		titleStack.push(titleStr);
		initViews();
	}

	/**
	 * 移除所有已移动的列表
	 * @param list
	 * @param ids
	 */
	private void removeItem(List<FileItem> list, String ids){
		 // Removes items through the iterator, so removing while walking the list is allowed; any
		 // hit sets isExist, marking the starting level as the items' current location.
		 Iterator<FileItem> it_fileItems = list.iterator();  
		    while(it_fileItems.hasNext()){  
		        FileItem fileitem = it_fileItems.next();  
		        if (ids.indexOf(fileitem.getId()) > -1) {
					isExist = true;
		            it_fileItems.remove();  
		        }  
		    }
	}

	private void initViews() {

		// In blueprint mode the bottom layout is hidden and the list is not filtered, so files
		// stay selectable.
		if (mType != null && "blueprint".equals(mType)) {
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.filemove_bottom_layout);
			bottomLayout.setVisibility(View.GONE);
		} else {
			removeItem(folderItems, moveFileIds);
		}
		createFileButton = (Button) findViewById(R.id.createfilebutton);
		createFileButton.setOnClickListener(this);
		moveButton = (Button) findViewById(R.id.movebutton);
		moveButton.setOnClickListener(this);

		folderList = (ListView) findViewById(R.id.filemove_list);
		// adapter.files is later replaced with each level's list instead of creating a new
		// adapter.
		adapter = new FileItemAdapter(this, folderItems, this);
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(this);

		mEmpty_layout = (LinearLayout) findViewById(R.id.filemove_empty_layout);
		// Hidden at the start; only showOrHideEmptyText shows it.
		mEmpty_layout.setVisibility(View.GONE);
	}

	/**
	 * Builds the map-based description from which TitleUtil fills the common title bar: a back
	 * button on the left, the centred title, the root button and a new-folder button on the right.
	 * Left and right clicks come back to onClick.
	 */
	public void setTitle(Activity ctx) {
		Map<String, Object> mContainer = new HashMap<String, Object>();
		mContainer.put("layoutId", R.layout.common_titlebar);
		mContainer.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> mSublist = new ArrayList<Map<String, Object>>();
		Map<String, Object> leftMap = new HashMap<String, Object>();// 返回图标
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		if (mPage > 0) {
			leftMap.put("view_text", ctx.getString(R.string.app_title_lefttxt2));
			leftMap.put("view_bg", R.color.transparent);
		}
		leftMap.put("view_listener", this);
		mSublist.add(leftMap);

		Map<String, Object> titleMap = new HashMap<String, Object>();
		titleMap.put("view_id", R.id.common_titlebarcenter_txtv);// 工作区名字
		if(mPage == 0){
			titleStr = Constants.currentWorkspaceName;
		}
		titleMap.put("view_text", Util.subStringForName(titleStr, 8));
		mSublist.add(titleMap);
		Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("view_id", R.id.common_titlebarroot_btn);
		mSublist.add(rootMap);
		Map<String, Object> rightMap = new HashMap<String, Object>();// 新建文件夹按钮
		rightMap.put("view_id", R.id.common_titlebarright_btn);
                rightMap.put("view_bg", R.drawable.icon_new_folder);
		rightMap.put("view_listener", this);
		mSublist.add(rightMap);
		TitleUtil.getTitleUtil().setTitle(ctx, mContainer, mSublist, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_layout:
			// Example: at depth 2 viewStack holds [start, A, B]; mPage becomes 1, folderItems
			// becomes A and B is popped, leaving [start, A]. titleStack, moveTargetIdList and
			// existStack each drop their top the same way. onKeyDown repeats these steps.
			if (mPage > 0) {
				mPage--;
				folderItems = viewStack.elementAt(mPage);
				if (!viewStack.isEmpty()) {
					viewStack.pop();
				}
				if (!moveTargetIdList.isEmpty()) {
					moveTargetIdList.pop();
				}
				isExist = existStack.pop();
				showOrHideEmptyText(folderItems);
				adapter.files = folderItems;
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				titleStr = titleStack.elementAt(mPage);
				if (!titleStack.isEmpty()) {
					titleStack.pop();
				}
				setTitle(this);
			}
			break;
		case R.id.common_titlebarright_btn:
			// The right title button creates a folder, but only while a network connection is
			// available.
			if (!NetworkUtil.isAvailable(this)) {
				Toast.makeText(this, "网络不可用，请检查网络！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// 创建文件夹
				createFileDialog = DialogUtil
						.showCreateFileDialog(
								FileMoveActivity.this,
								"新建文件夹",
								FileMoveActivity.this
										.getString(R.string.cancel),
								"确定", createFileDialogCancelListener,
								createFileListener);
			}

			break;
		case R.id.createfilebutton:
			this.finish();
			break;
		case R.id.movebutton:
			if (!NetworkUtil.isAvailable(this)) {
				Toast.makeText(this, "网络不可用，请检查网络！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// isExist starts from the "isRoot" extra and is then set whenever the shown level
				// holds a moved item, and taken back from existStack when going back to a level.
				if (isExist) {
					// A move into the folder that already holds the items is refused with a
					// dialog, and no request is sent.
					DialogUtil.showDialog(FileMoveActivity.this, 0, getString(R.string.filemove_text3), 0, null);
				} else {
					ProgressUtil.showProgressDialog(this, "移动中,请稍候...");
					// The target is the top of moveTargetIdList; when the list is empty, the
					// starting level is sent as an empty target id.
					if (moveTargetId != null && moveTargetIdList.size() > 0) {
						documentService.fileMove(moveFileIds,
								moveTargetIdList.peek(), this);
					} else {
						documentService.fileMove(moveFileIds, "", this);
					}
					// 文件移动统计
					TrackingUtil.setTrackCollect("12", "1202106");
				}
			}
            break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only rows whose view id is R.id.file_item react. A folder opens the next level; a file
		// matters only in blueprint mode.
		switch (view.getId()) {
		case R.id.file_item:
			if (!NetworkUtil.isAvailable(FileMoveActivity.this)) {
				Toast.makeText(FileMoveActivity.this, "网络不可用，请检查网络！",
						Toast.LENGTH_SHORT).show();
			} else {
				// position indexes folderItems, which is the same list the adapter shows.
				FileItem item = folderItems.get(position);
				if (item.isFolder()) {
					moveTargetId = item.getId();
					// Cleared on entry and set again by the 1000008 handler if the opened folder
					// holds the moved item. While isExist is true, the move is refused. The level
					// left keeps its value on existStack for going back.
					existStack.push(isExist);
					isExist = false;
					documentService.getPrivacyFolderChild(item.getId(), this);
					// mPage moves down before the child list arrives. The 1000008 handler then
					// pushes that list, which restores viewStack.size() == mPage + 1; if the
					// request fails, the -1 case takes back what is pushed here.
					mPage++;
					titleStr = item.getName();
					titleStack.push(titleStr);
					moveTargetIdList.push(moveTargetId);
				} else {
					if (mType != null && "blueprint".equals(mType)) {
						// The extension must be "pdf" after trimming and lowercasing, so " PDF" is
						// accepted.
						if (item.getExtension() == null || !"pdf".equals(item.getExtension().trim().toLowerCase())) {
							DialogUtil.showDialog(this, 0, getString(R.string.blueprint_text4), 0, null);
						} else {
							// 图纸大小上限 10MB
							if (item.getSize() < 10485760) {
								// The file's privileges must contain "download" before the create
								// dialog is offered.
								if (item.getPrivileges().contains("download")) {
									mFileItem = item;
									// On confirm, rightListener uses mFileItem; the message shows
									// the name with ".pdf" appended.
									mDialog = DialogUtil.showCommonDialog(FileMoveActivity.this, null,
											String.format(getString(R.string.blueprint_text5), item.getName() + ".pdf"),
											null,getString(R.string.cancel), getString(R.string.ok), null, rightListener);
								} else {
									DialogUtil.showDialog(this, 0, getString(R.string.blueprintcreate_text8), 0, null);
								}
							} else {
								DialogUtil.showDialog(FileMoveActivity.this, 0, getString(R.string.blueprintcreate_text7), 0, null);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * 列表为空时显示空布局
	 */
	private void showOrHideEmptyText(List<FileItem> list) {
		// Outside blueprint mode the empty layout stays hidden, as initViews left it.
		if (mType != null && "blueprint".equals(mType)) {
			if (list == null || (list != null && list.isEmpty())) {
				mEmpty_layout.setVisibility(View.VISIBLE);
			} else {
				mEmpty_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 操作提示
	 * 
	 * @param str
	 */
	private void showOperateToast(String str) {
		Toast.makeText(FileMoveActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 手机返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps up one level as the title-bar back button does, and finishes only at
		// depth 0. Returning true consumes the key, so the default back handling does not also
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPage > 0) {
				mPage--;
				folderItems = viewStack.elementAt(mPage);
				if (!viewStack.isEmpty()) {
					viewStack.pop();
				}
				if (!moveTargetIdList.isEmpty()) {
					moveTargetIdList.pop();
				}
				isExist = existStack.pop();
				showOrHideEmptyText(folderItems);
				adapter.files = folderItems;
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				titleStr = titleStack.elementAt(mPage);
				if (!titleStack.isEmpty()) {
					titleStack.pop();
				}
				setTitle(this);
			} else {
				this.finish();
			}
			return true;
		}

		return false;

	}

	/**
	 * 排序
	 * 
	 * @param items
	 *            排序列表
	 */
	private void sortData(List<FileItem> items) {
		// Sorts in place, so the list that viewStack and the adapter hold is reordered.
		if (!items.isEmpty()) {
			// This property asks for the older merge sort, which does not check the comparator's
			// consistency the way the default sort can.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			// Puts folders before files; two folders compare 0, and two files are ordered by
			// compareName.
			Collections.sort(items, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem item0, FileItem item1) {
					int result = 0;

					if (item0.isFolder() && !item1.isFolder()) {
						result = -1;
					} else {
						if (item1.isFolder() && !item0.isFolder()) {
							result = 1;
						} else if (item1.isFolder() && item0.isFolder()) {
							result = 0;
						} else {
							result = compareName(item0.getName(),
									item1.getName());
						}
					}
					return result;

				}
			});
		}
	}

	/**
	 * 比较排序
	 * 
	 * @param name0
	 * @param name1
	 * @return
	 */
	private int compareName(String name0, String name1) {
		// Orders names by their first character only. Empty names come first, then the cases
		// decided by StringUtil.isWord, isNumeric and isAllWord; when isNumeric accepts both first
		// characters, only the first digit counts, so "10b" against "9a" compares 1 with 9 and
		// "10b" sorts first.
		if (StringUtil.isEmpty(name0) && StringUtil.isEmpty(name1)) {
			return 0;
		}
		if (StringUtil.isEmpty(name0)) {
			return -1;
		}
		if (StringUtil.isEmpty(name1)) {
			return 1;
		}

		String firstChar0 = "";
		String firstChar1 = "";
		try {
			// If this throws, both first characters stay empty strings and fall through the checks
			// below.
			firstChar0 = name0.toUpperCase().substring(0, 1);
			firstChar1 = name1.toUpperCase().substring(0, 1);
		} catch (Exception e) {
		}
		if (StringUtil.isWord(firstChar0) && StringUtil.isWord(firstChar1)) {
			return firstChar0.compareTo(firstChar1);
		} else if (StringUtil.isNumeric(firstChar0)
				&& StringUtil.isWord(firstChar1)) {
			return 1;
		} else if (StringUtil.isNumeric(firstChar1)
				&& StringUtil.isWord(firstChar0)) {
			return -1;
		} else if (StringUtil.isNumeric(firstChar0)
				&& StringUtil.isNumeric(firstChar1)) {
			return Integer.valueOf(firstChar0).compareTo(Integer.valueOf(firstChar1));
		} else if (StringUtil.isAllWord(firstChar0)
				&& !StringUtil.isAllWord(firstChar1)) {
			return -1;
		} else if (!StringUtil.isAllWord(firstChar0)
				&& StringUtil.isAllWord(firstChar1)) {
			return 1;
		} else {
			// Any pair not matched above compares 0 and keeps its existing order in the stable
			// sort.
			return 0;
		}
	}

	@Override
	public void onCallback(Object data, boolean isSuccess, int requestType) {
		if (mHandler == null)
			return;
		// Failed requests are posted as -1 with their message (a failed move comes as
		// FILEMOVEFAILURED, flagged as a success).
		if (!isSuccess) {
			mHandler.sendMessage(mHandler.obtainMessage(-1, data));
			return;
		}

		Message msg = new Message();
		// Only the four request types below are posted; any other successful type is dropped.
		switch (requestType) {

		case Constants.GETPRIVACYFOLDERCHILD:
			msg.obj = data;
			msg.what = requestType;
			mHandler.sendMessage(msg);
			break;
		case Constants.CREATEFOLDER:
			msg.obj = data;
			msg.what = requestType;
			mHandler.sendMessage(msg);
			break;

		case Constants.FILEMOVE:
			msg.obj = (HashMap) data;
			msg.what = requestType;
			mHandler.sendMessage(msg);
			break;
		case Constants.FILEMOVEFAILURED:
			msg.obj = data;
			msg.what = requestType;
			mHandler.sendMessage(msg);
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
