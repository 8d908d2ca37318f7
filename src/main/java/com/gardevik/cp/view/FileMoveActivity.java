/*
 * Lets the user pick a destination folder for a move, or in "blueprint" mode pick a PDF to build a
 * blueprint from, by walking down a folder tree one level at a time. Clicking a folder asks
 * DocumentService for its children. Replies come back through onCallback, which posts them to
 * mHandler, and the handler swaps the shown list. Depth is kept in mPage plus the parallel stacks
 * viewStack, titleStack, moveTargetIdList and existStack, which the title back button and the back
 * key pop together. A finished move returns result 200 with the moved items, and a created folder
 * sets result 202 without closing the screen.
 */
package com.gardevik.cp.view;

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

import com.gardevik.cp.adapter.FileItemAdapter;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.MixComparatorUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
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
 * @ClassName: FileMoveActivity
 * @Description:文件移动界面
 */

public class FileMoveActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback{
	
	private ListView folderList;
	private List<FileItem> folderItems = new ArrayList<FileItem>();
	private Button createFileButton;
	private Button moveButton;
	private Dialog createFileDialog;
	private FileItemAdapter adapter;
	/**
	 * Id of the last folder clicked. It is never cleared on going back, so the move button also
	 * checks moveTargetIdList before using it.
	 */
	private String moveTargetId;
	private Dialog mDialog;
	/**
	 * Ids of the files being moved, from the "moveIds" extra. Items are matched against it with
	 * indexOf, so an item counts as moved when its id occurs anywhere in this string.
	 */
	private String moveFileIds;
	private boolean isExist;
	private Stack<Boolean> existStack = new Stack<Boolean>();//进入下一层前所在层的 isExist，返回时取回
	private DocumentService documentService;
	private List<FileItem> moveSuccessItems = new ArrayList<FileItem>();
	/**
	 * One folder id per level entered below the start list. The top is the move or create target,
	 * and an empty stack means the root, sent as "".
	 */
	private Stack<String> moveTargetIdList = new Stack<String>();
	private List<String> moveFailedItems = new ArrayList<String>();//移动失败文件列表
	private Stack<List<FileItem>> viewStack = new Stack<List<FileItem>>();//进入过的文件列表的集合

	
	/**
	 * Current depth, 0 for the start list. On going back it indexes viewStack and titleStack to
	 * fetch the parent level.
	 */
	public int mPage = 0;
	private String mType;
	private Stack<String> titleStack = new Stack<String>();
	private String titleStr = "";
	private LinearLayout mEmpty_layout;
	/**
	 * PDF chosen in blueprint mode, read later by rightListener when the dialog is confirmed.
	 */
	private FileItem mFileItem;
	Dialog filemoveDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemove);
		
		documentService = new DocumentService(this);
		mType = getIntent().getStringExtra("type");
		setTitle(this);
		// The launching intent must carry the "list" extra. Its list becomes level 0.
		FileItemTransportObject transport = (FileItemTransportObject) getIntent().getExtras().getSerializable("list");
		folderItems = transport.getList();
		
		moveFileIds = getIntent().getExtras().getString("moveIds");
		// Seeds isExist. The default false lets a move to the start folder go ahead unless
		// removeItem finds a moved item there.
		isExist = getIntent().getExtras().getBoolean("isRoot",false);

		// Level 0 is pushed so viewStack holds mPage + 1 lists once a level has loaded. The back
		// logic and the -1 handler case rely on that count.
		viewStack.push(folderItems);
		// Defaults the "newfolder" result to the start list when no folder gets created. It is the
		// same list object as viewStack's bottom entry, so later edits to it show in both.
		createFolderItems = folderItems;
		titleStack.push(titleStr);
		initViews();
	}
	
	/**
	 * Drops each item whose id appears in moveIds and flags isExist, because the moved files then
	 * sit in this list. Example: moveIds "12,34" and an item with id "34" gives indexOf 3, so the
	 * item is removed. The list is edited in place.
	 */
	private void removeItem(List<FileItem> srcList,String moveIds){
		Iterator<FileItem> iter = srcList.iterator();
        while(iter.hasNext()){
        	FileItem fileItem = iter.next();
        	if(moveIds.indexOf(fileItem.getId()) > -1){
        		isExist = true;
        		iter.remove();
        	}
        }

	}

	private void initViews() {
		
		// Blueprint mode hides the bottom move and create bar and lists every item. Move mode
		// first strips out the files being moved.
		if(mType != null && "blueprint".equals(mType)){
			LinearLayout filemove_bottom_layout = (LinearLayout) findViewById(R.id.filemove_bottom_layout);
			filemove_bottom_layout.setVisibility(View.GONE);
		}else{
			removeItem(folderItems, moveFileIds);
		}
		
		
		createFileButton = (Button) findViewById(R.id.createfilebutton);
		createFileButton.setOnClickListener(this);
		
		moveButton = (Button) findViewById(R.id.movebutton);
		moveButton.setOnClickListener(this);
		
		folderList = (ListView) findViewById(R.id.filemove_list);
		adapter = new FileItemAdapter(this,folderItems,this);
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(this);
		
		mEmpty_layout = (LinearLayout) findViewById(R.id.filemove_empty_layout);
		mEmpty_layout.setVisibility(View.GONE);
	}

	

	//设置标题
	public void setTitle(Activity context) {

		// Builds the view maps that TitleUtil uses to fill the shared title bar. The left button
		// gets its back text and a transparent background only below level 0. At level 0 the title
		// is reset to the workspace name, and the name is passed through Util.subStringForName
		// with 8.
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		// 配置标题栏中所包含View的布局,以及布局ID
		titleDatas.put("layoutId", R.layout.common_titlebar);
		// 配置标题栏的布局id
		titleDatas.put("parent_id", R.id.common_titlebar_layout);

		// 标题栏中所包含的View的数据
		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		if(mPage > 0){
			leftMap.put("view_text", context.getString(R.string.app_title_lefttxt2));
			leftMap.put("view_bg", R.color.transparent);
		}
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);
		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		if(mPage == 0){
			titleStr = Constants.currentWorkspaceName;
		}
		centerMap.put("view_text", Util.subStringForName(titleStr,8));
		viewDatas.add(centerMap);
		Map<String, Object> rightRoot = new HashMap<String, Object>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(rightRoot);
		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		// The right button opens the new-folder dialog through this activity's onClick.
		rightMap.put("view_bg", R.drawable.icon_new_folder);
		rightMap.put("view_listener", this);
		viewDatas.add(rightMap);
		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	
		
	}
	
	//生成蓝图对话框确定按钮监听
	private View.OnClickListener rightListener = new View.OnClickListener() {
		// Hands the chosen PDF's id, size and name with ".pdf" appended to BlueprintCreateActivity
		// and closes this screen. It needs mFileItem, which onItemClick sets just before showing
		// the dialog.
		public void onClick(View v) {
			if(mDialog != null){
				mDialog.dismiss();
				mDialog = null;
			}
			Intent intent = new Intent();
			intent.putExtra("type", "create");
			intent.putExtra("fileId", mFileItem.getId());
			intent.putExtra("fileSize", mFileItem.getSize());
			intent.putExtra("fileName", mFileItem.getName()+".pdf");
			intent.setClass(FileMoveActivity.this, BlueprintCreateActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.common_titlebarleft_btn:
			if(mPage > 0){
				mPage--;
				// The parent list is read by index before the top is popped. Popping first would
				// make elementAt(mPage) miss, or read the wrong level.
				folderItems = viewStack.elementAt(mPage);
				if(!viewStack.isEmpty()){
					viewStack.pop();
				}
				if(!moveTargetIdList.isEmpty()){
					moveTargetIdList.pop();
				}
				// Restores the parent level's isExist, which onItemClick pushed on the way down.
				isExist = existStack.pop();
				showOrHideEmptyText(folderItems);
				adapter.files = folderItems;
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// The same index-then-pop order as viewStack, leaving titleStack with mPage + 1
				// entries.
				titleStr = titleStack.elementAt(mPage);
				if(!titleStack.isEmpty()){
					titleStack.pop();
				}
				setTitle(this);
			}
			break;
		case R.id.common_titlebarright_btn:
			if (NetworkUtil.isAvailable(this)) {// 网络可用时弹出新建文件夹对话框
				createFileDialog = DialogUtil.showCreateFileDialog(this, "新建文件夹", getString(R.string.cancel), "确定",
						createFileDialogCancelListener,createFileListener);
			} else {
				Toast.makeText(this, "网络不可用，请检查网络！", Toast.LENGTH_SHORT).show();
	        }
			
			break;
		case R.id.createfilebutton:
			// This button only closes the screen, without setting a result here.
			finish();
			break;
		case R.id.movebutton:
			if (NetworkUtil.isAvailable(this)) {
				
				// isExist means the moved files already sit in the shown folder, and a move there
				// is refused. It starts from the "isRoot" extra, is cleared on entering a folder,
				// is set again when a loaded child matches, and is taken back from existStack on
				// going back.
				if(!isExist){
					ProgressUtil.showProgressDialog(this, "移动中,请稍候...");
					// An empty target stack means the user is back at the starting level even if
					// moveTargetId was set earlier. Example: enter folder A then go back, so
					// moveTargetId holds A's id, the stack is empty, and the move goes to "".
					if(moveTargetId != null && moveTargetIdList.size()>0){
						documentService.fileMove(moveFileIds, moveTargetIdList.peek(), this);
					}else{
						documentService.fileMove(moveFileIds, "", this);
					}

				}else{
					DialogUtil.showDialog(this, 0, getString(R.string.filemove_text3), 0, null);
				}
			} else {
				Toast.makeText(this, "网络不可用，请检查网络！", Toast.LENGTH_SHORT).show();
	        }
			
			break;
		}
	}

	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// Only rows whose view id is file_item are handled, and other clicks are ignored.
		switch (view.getId()) {
		case R.id.file_item:
			if (NetworkUtil.isAvailable(this)) {
				FileItem fileItem = folderItems.get(position);
				if(fileItem.isFolder()){//是文件夹
					// The level state is pushed at once, before the child list arrives. If the
					// request fails, the -1 handler case takes these pushes back.
					moveTargetId = fileItem.getId();
					existStack.push(isExist);
					// Cleared so the handler can set it again only if the loaded child list holds
					// one of the moved files.
					isExist = false;
					documentService.getPrivacyFolderChild(fileItem.getId(), this);
					
					mPage++;
					titleStr = fileItem.getName();
					titleStack.push(titleStr);
					moveTargetIdList.push(moveTargetId);
				}else{//非文件夹						
					if(mType != null){
						if("blueprint".equals(mType)){
							String ext = fileItem.getExtension();
							if(ext != null && "pdf".equals(ext.trim().toLowerCase())){
								
								// The limit is 1024*1024*10 = 10485760 bytes, and the size must be
								// strictly below it.
								if(fileItem.getSize() < 1024*1024*10){
									// A file without the "download" privilege cannot be turned
									// into a blueprint, so a message is shown instead.
									if(fileItem.getPrivileges().contains("download")){
										mFileItem = fileItem;
										mDialog = DialogUtil.showCommonDialog(FileMoveActivity.this, null, String.format(getString(R.string.blueprint_text5), fileItem.getName()+".pdf"), null, getString(R.string.cancel), getString(R.string.ok), null, rightListener);
									}else{
										DialogUtil.showDialog(this, 0, getString(R.string.blueprintcreate_text8), 0, null);
									}
								}else{
									DialogUtil.showDialog(this, 0, getString(R.string.blueprintcreate_text7), 0, null);
								}
							}else{
								DialogUtil.showDialog(this, 0, getString(R.string.blueprint_text4), 0, null);
							}
							
						}
					}
				}
				
			} else {
				Toast.makeText(this, "网络不可用，请检查网络！", Toast.LENGTH_SHORT).show();
	        }
			
	        
			break;
		
		}
	}
	
	private void showOrHideEmptyText(List<FileItem> childFolderList){
		// The empty placeholder is used only in blueprint mode. In move mode it stays hidden as
		// initViews left it.
		if(mType != null){
			if("blueprint".equals(mType)){
				if(childFolderList == null || childFolderList.isEmpty()){
					mEmpty_layout.setVisibility(View.VISIBLE);
				}else{
					mEmpty_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	private void showOperateToast(String toastMessage) {
		Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
	}

	// 创建文件夹对话框取消按钮监听
	private View.OnClickListener createFileDialogCancelListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			createFileDialog.dismiss();
		}
	};
	
	private int createFolderIndex;
	private List<FileItem> createFolderItems;
	/**
	 * Runs on the thread that created it, so every list and view update from service callbacks
	 * happens there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETPRIVACYFOLDERCHILD:
				@SuppressWarnings("unchecked")
				ArrayList<FileItem> childFolderList = (ArrayList<FileItem>) msg.obj;
				
				// Emptiness is judged on the raw reply, before move mode filters out files.
				showOrHideEmptyText(childFolderList);
				
				List<FileItem> isFolderList = new ArrayList<FileItem>();
				for (FileItem fileItem : childFolderList) {
					if(mType != null && "blueprint".equals(mType)){
						isFolderList.add(fileItem);
					}else{
						// The moved items (ids in the comma-separated moveFileIds) are matched
						// as in removeItem. In move mode only folders are listed, since only a
						// folder can be a target.
						if(moveFileIds.indexOf(fileItem.getId()) == -1){
							if (fileItem.isFolder())
								isFolderList.add(fileItem);
						}else{
							isExist = true;
						}
					}
					
				}
				
				// Each successful load becomes a new level. This push pairs with the mPage++ done
				// in onItemClick.
				folderItems = isFolderList;
				sortData(folderItems);
				adapter.files = folderItems;
				// After this push viewStack again holds mPage + 1 lists.
				viewStack.push(folderItems);
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				setTitle(FileMoveActivity.this);
				break;
				

			case Constants.FILEMOVE:

				ProgressUtil.dismissProgressDialog();
				
				
				@SuppressWarnings("unchecked")
				Map<String,Object> result = (HashMap<String, Object>) msg.obj;
				
				// The service result map is expected to hold "successItems" as a list of FileItem
				// and "failedItems" as a list of names.
				moveSuccessItems = (List<FileItem>) result.get("successItems");
				moveFailedItems = (List<String>) result.get("failedItems");
				
				String failStr = "";
				// Any failed name stops the normal return. The dialog's listener decides the
				// result instead.
				if(moveFailedItems != null && moveFailedItems.size() > 0){
					for (String failedName : moveFailedItems) {
						// Names are joined with no separator, so ["a", "b"] shows as "ab".
						failStr = failStr + failedName;
					}
					filemoveDialog = DialogUtil.showFileMoveDialog(FileMoveActivity.this, "移动失败", failStr , "知道了",moveFileListener);
					return;
				}
				
				Intent intent = new Intent();
				
				FileItemTransportObject myTrans = new FileItemTransportObject(moveSuccessItems);
				// createFolderIndex is the level where a folder was last created, 0 if none, and
				// createFolderItems that level's list, kept also after going back above it.
				FileItemTransportObject myNewFolder = new FileItemTransportObject(createFolderItems);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("list", myTrans);
				bundle.putSerializable("newfolder", myNewFolder);
				bundle.putInt("mPage", mPage);
				bundle.putInt("createindex", createFolderIndex);
				intent.putExtras(bundle);
				// Code 200 tells the caller the move finished, and mPage and createindex tell it
				// which level the lists belong to.
				setResult(200, intent);
				finish();
				break;

			case Constants.CREATEFOLDER:
				// The new folder is put first in the shown list. That list is the same object as
				// viewStack's top, so the pop and push below keep the stack in step.
				folderItems.add(0, (FileItem) msg.obj);
				adapter.files = folderItems;
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if(!viewStack.isEmpty()){
					viewStack.pop();
				}
				viewStack.push(folderItems);
				// Records the level and list where a folder was last created, for the 200 result
				// sent after a move.
				createFolderIndex = mPage;
				createFolderItems = folderItems;
				Intent intent1 = new Intent();
				FileItemTransportObject myTrans1 = new FileItemTransportObject(viewStack.peek());
				Bundle bundle1 = new Bundle();
				bundle1.putSerializable("list", myTrans1);
				bundle1.putInt("mPage", createFolderIndex);
				intent1.putExtras(bundle1);
				// Result 202 is set but the screen stays open. Leaving without moving returns it,
				// while a later move replaces it with 200.
				setResult(202, intent1);
				break;
				
			case Constants.FILEMOVEFAILURED:
				ProgressUtil.dismissProgressDialog();
				showOperateToast(getString(R.string.file_move_failure));
				break;
			case -1://请求失败
				// A folder whose list did not arrive is left again: what the click pushed is taken
				// back, so mPage and the stacks match the level still shown.
				if(viewStack.size() == mPage){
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
	
	//移动失败的监听
	View.OnClickListener moveFileListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Called when the user acknowledges the move-failure dialog.
			filemoveDialog.dismiss();
			
			//传回去移动成功的文件
			if(moveSuccessItems != null && moveSuccessItems.size() == 0){
				finish();
			}else{
				Intent intent = new Intent();
				
				FileItemTransportObject myTrans = new FileItemTransportObject(moveSuccessItems);
				FileItemTransportObject myNewFolder = new FileItemTransportObject(createFolderItems);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("list", myTrans);
				bundle.putSerializable("newfolder", myNewFolder);
				bundle.putInt("mPage", mPage);
				bundle.putInt("createindex", createFolderIndex);
				intent.putExtras(bundle);
				setResult(200, intent);
				finish();
			}
		}
	};
	//新建文件夹确定按钮监听
	private View.OnClickListener createFileListener = new View.OnClickListener() {
		// Checks the typed name and asks the service to create the folder. The reply comes back as
		// CREATEFOLDER.
		public void onClick(View v) {
			try{

				EditText xinjianEt = (EditText) createFileDialog.findViewById(R.id.createfiledialog_editetext);
				
				// The duplicate check covers only folders in the list shown right now, and it
				// compares names exactly, case included.
				for (FileItem fileItem : folderItems) {
					if(fileItem.isFolder()){
						if(fileItem.getName().equals(xinjianEt.getText().toString())){
							showOperateToast("同名文件夹已存在，请重新命名！");
							return;
						}
					}
				}
				
				// The name is rejected if it contains any of / * \ < > | " : ? ;
				if (xinjianEt.getText().toString().indexOf('/') == -1 && xinjianEt.getText().toString().indexOf('*') == -1
						&& xinjianEt.getText().toString().indexOf('\\') == -1 && xinjianEt.getText().toString().indexOf('<') == -1
						&& xinjianEt.getText().toString().indexOf('>') == -1 && xinjianEt.getText().toString().indexOf('|') == -1
						&& xinjianEt.getText().toString().indexOf('"') == -1 && xinjianEt.getText().toString().indexOf(':') == -1
						&& xinjianEt.getText().toString().indexOf('?') == -1 && xinjianEt.getText().toString().indexOf(';') == -1) {
					createFileDialog.dismiss();
					// With no entered folder the new folder goes in the root, sent as "".
					// Otherwise it goes in the folder shown now, the top of moveTargetIdList.
					if (moveTargetIdList != null && moveTargetIdList.size() == 0) {
						
						// The name is URL-encoded in UTF-8 before being handed to the service.
						documentService.createFolder("",URLEncoder.encode(xinjianEt.getText().toString(), "UTF-8"), FileMoveActivity.this);
					} else {
						documentService.createFolder(moveTargetIdList.peek(), URLEncoder.encode(xinjianEt
								.getText().toString(), "UTF-8"), FileMoveActivity.this);
					}
					
				} else {
					showOperateToast("您命名的文件夹中含有非法字符，请重新命名");
				}
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true only for the back key, which steps up one level, or closes the screen at
		// level 0, using the same steps as the title back button.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			if(mPage > 0){
				mPage--;
				folderItems = viewStack.elementAt(mPage);
				if(!viewStack.isEmpty()){
					viewStack.pop();
				}
				if(!moveTargetIdList.isEmpty()){
					moveTargetIdList.pop();
				}
				isExist = existStack.pop();
				showOrHideEmptyText(folderItems);
				adapter.files = folderItems;
				folderList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				titleStr = titleStack.elementAt(mPage);
				if(!titleStack.isEmpty()){
					titleStack.pop();
				}
				setTitle(this);
			}else{
				finish();
			}
		}
		return flag;
	}
	
	/**
	 * 按照文件夹在先文件在后的规则重新排列数据
	 * 
	 * @param fileList
	 */
	private void sortData(List<FileItem> fileList) {
		
		// Sorts in place so that folders come before files. Folders compare equal to each other,
		// so they keep their current order, while files are ordered by compareName.
		if(fileList.isEmpty()){
			return ;
		}
		
		// This system property is process-wide and stays set after the sort. On the JVM it makes
		// Collections.sort use the legacy merge sort, which does not throw when two comparisons
		// disagree in direction.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// Collections.sort is stable, so items that compare equal keep their relative order.
		Collections.sort(fileList, new Comparator<FileItem>() {

			public int compare(FileItem f1, FileItem f2) {

				if (f1.isFolder() && !f2.isFolder()) {
					return -1;
				} else if (f2.isFolder() && !f1.isFolder()) {
					return 1;
				} else if (f2.isFolder() && f1.isFolder()) {
					return 0;
				} else {
					return compareName(f1.getName(), f2.getName());
				}
			}

		});

	}

	// 按文件名首字符比较
	private int compareName(String o1, String o2) {

		if (MixComparatorUtil.isEmpty(o1) && MixComparatorUtil.isEmpty(o2)) 
		{
			return 0;

		}
		if (MixComparatorUtil.isEmpty(o1))
		{
			return -1;

		} 
		else if (MixComparatorUtil.isEmpty(o2))
		{
			return 1;
		}

		String _03s1 = "";
		String _03s2 = "";
		try
		{
			// An exception here leaves the uncomputed one of the two initials as "", and the later
			// checks then decide.
			_03s1 = o1.toUpperCase().substring(0, 1);
			_03s2 = o2.toUpperCase().substring(0, 1);
		}
		catch (Exception e)
		{
			;
		}

		if (MixComparatorUtil.isWord(_03s1) && MixComparatorUtil.isWord(_03s2)) 
		{

			// 两个都是字母时,按字母排序即可

			return _03s1.compareTo(_03s2);
		}
		
		if (MixComparatorUtil.isNumeric(_03s1) && MixComparatorUtil.isWord(_03s2))
		{
			return 1;
		}
		
		if (MixComparatorUtil.isNumeric(_03s2) && MixComparatorUtil.isWord(_03s1))
		{
			return -1;
		}
		
		if (MixComparatorUtil.isNumeric(_03s1) && MixComparatorUtil.isNumeric(_03s2)) 
		{

			// The larger digit sorts later; equal digits compare equal.
			return Integer.valueOf(_03s1).compareTo(Integer.valueOf(_03s2));
		}
		
		// When exactly one initial passes isAllWord, that name sorts first. Anything not caught by
		// the earlier cases compares equal.
		if (MixComparatorUtil.isAllWord(_03s1) && !MixComparatorUtil.isAllWord(_03s2)) 
		{

			return -1;
		}
		
		if (!MixComparatorUtil.isAllWord(_03s1) && MixComparatorUtil.isAllWord(_03s2)) 
		{

			return 1;
		}

		return 0;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCallback(Object object, boolean result, int callbackType) {
		// Successful callbacks reach the handler, which runs on the thread that created it, under
		// their own id. Failed ones reach it as -1 with their message, apart from 10000026, which
		// arrives flagged as a success.
		if (mHandler != null) {
            if (!result) {
                mHandler.sendMessage(mHandler.obtainMessage(-1, object));
            } else {
                Message message = new Message();
                // On success, callback types other than these four are dropped and reach no
                // handler.
                switch (callbackType) {
                    case Constants.GETPRIVACYFOLDERCHILD:
                        message.obj = object;
                        message.what = callbackType;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.CREATEFOLDER:
                        message.obj = object;
                        message.what = callbackType;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.FILEMOVE:
                    	@SuppressWarnings("unchecked")
                    	HashMap<String, Object> result2 = (HashMap<String, Object>)object;
                    	message.obj = result2;
                    	message.what = callbackType;
                    	mHandler.sendMessage(message);
                    	break;
                    case Constants.FILEMOVEFAILURED:
                        message.obj = object;
                        message.what = callbackType;
                        mHandler.sendMessage(message);
                        break;
                }
            }
        }
	}

}
