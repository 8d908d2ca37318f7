/*
 * Drives a document browser screen whose list is kept as a stack of per-level file lists, so
 * drilling in and going back swaps which list the adapter shows. One click handler routes every
 * button, popup entry and row checkbox by view id. The shared state is `mPage` (depth), three
 * parallel stacks, and the static `files` list that every row position indexes into. Multi-select
 * mode lives in static fields (`checkBoxList`, `chooseNum`, `isChooseTitle`) that the title bar
 * and row checkboxes both read. Server work goes through `DocumentService` with this fragment as
 * the `ThreadCallback`, and downloads or moves hand an item list to another activity inside a
 * `Bundle`.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements `ThreadCallback` so `DocumentService` calls report back here, and the list, pull-down
 * and click listener interfaces so one object handles all input on the screen.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class DocumentFragment extends Fragment implements View.OnClickListener,
		ThreadCallback, AdapterView.OnItemClickListener,
		PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {
	// ui
	private Context context;
	private ListView lv_files;
	private FrameLayout mlv_frameLayout;
	private LinearLayout title_layout, mDocument_emptylayout,
			fileNotionLayout, muti_layout;
	// Its `files` field is reassigned to the current level's list each time the level changes,
	// before the adapter is set on the list again.
	private MyFileItemAdapter adapter;

	private PopupWindow menuSelect;

	// 数据集合
	private List<FileItem> folderList;
	// Items at the level now on screen; every `currentClickFileItemPosition` and checkbox tag is
	// an index into this list. It is static, so every instance of the fragment sees the same list.
	private static List<FileItem> files = new ArrayList<FileItem>();
	// One list per level, read by depth; going back reads `elementAt(mPage)` and going to root
	// keeps only element 0.
	private Stack<List<FileItem>> viewStack;
	// Popped in step with `viewStack` when going back, and emptied when jumping to root.
	public Stack<String> parentIdStack;
	// Titles read by depth like `viewStack`; jumping to root keeps only element 0 as the single
	// title.
	public Stack<String> titleStack;
	// 下载列表集合
	private List<FileItem> downloadList;
	// `chooseTitleStr` always holds one of the strings `document_title_text3` or
	// `document_title_text4`; the left title button compares against them to choose between
	// checking all and unchecking all.
	private String titleStr, chooseTitleStr;
	// list点中的item
	private int currentClickFileItemPosition;
	private ImageView fileRootImg;
	// Browsing depth; 0 is the root level, where back returns control to `MainTabActivity`.
	public int mPage;

	private DocumentService mDocumentService;
	// Which publish option was tapped: 0 email, 1 SMS, 2 copy link.
	public int publicStyle;

	// Checkboxes of the shown rows; its size counts as "all" when compared with `chooseNum`.
	public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
	private static boolean chooseImg_visible = false;
	// Kept in step with checkbox changes: plus or minus one per toggle, and set to the list size
	// or 0 on select-all or deselect-all.
	private static int chooseNum = 0;// 多选选中文件的个数
	public static boolean isChooseTitle = false;// 是否显示选择文件标题
	private FragmentTabHost mTabHost;

	// Kept as fields so the click cases below can dismiss the dialog that opened them.
	Dialog fileDeleteDialog;
	Dialog fileMoreDialog;
	Dialog filePublicDialog;
	Dialog fileRenameDialog;
	Dialog fileShareDialog;
	Dialog setWifiDialog;

	// Handed to popups and dialogs built by `DialogUtil`, so their buttons run code defined
	// elsewhere in the class.
	private View.OnClickListener mCancelSetWifiClickListener;
	private View.OnClickListener mSetWifiClickListener;
	private View.OnClickListener transferListener;
	private View.OnClickListener shareListener;
	private View.OnClickListener collectListener;
	private View.OnClickListener documentListener;
	private View.OnClickListener generatePwdListener;
	private View.OnClickListener copyLinkListener;
	private View.OnClickListener weixinListener;
	private View.OnClickListener qqListener;
	private View.OnClickListener emailListener;
	View.OnClickListener fileDeleteDialogCancelListener;
	View.OnClickListener fileRenameDialogCancelListener;
	View.OnClickListener deleteFileListener;
	View.OnClickListener deleteMultiFileListener;
	View.OnClickListener fileRenameListener;


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 顶部titlebar条
		case R.id.common_titlebarleft_btn:// 返回
			// Any open operation menu is closed first, whatever the back action turns out to be.
			dismissOperateMenu(getActivity());
			// At root with no selection active, back opens `MainTabActivity`'s menu or content and
			// restores the tab bar in place of the multi-select bar.
			if (mPage == 0 && !isChooseTitle) {
				MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity");
				mainTabActivity.showMenuOrContent();
				if (muti_layout != null) {
					mTabHost.setVisibility(View.VISIBLE);
					muti_layout.setVisibility(View.GONE);
				}
			} else {
				// In multi-select mode the left button acts as a select-all toggle and returns
				// early, so no level change happens.
				if (isChooseTitle) {
					if (chooseTitleStr != null
							&& chooseTitleStr.equals(getActivity().getString(
									R.string.document_title_text3))) {
						for (CheckBox checkBox : checkBoxList) {
							if (!checkBox.isChecked()) {
								checkBox.setChecked(true);
								((View) checkBox.getParent())
										.setBackgroundColor(getResources()
												.getColor(
														R.color.file_item_selected));
							}
						}
						// Every box is now checked, so the count equals the list size.
						chooseNum = checkBoxList.size();
						chooseTitleStr = getActivity().getString(
								R.string.document_title_text4);
						setChooseTitle(getActivity());// 更新title
					} else if (chooseTitleStr != null
							&& chooseTitleStr.equals(getActivity().getString(
									R.string.document_title_text4))) {
						for (CheckBox checkBox : checkBoxList) {
							if (checkBox.isChecked()) {
								checkBox.setChecked(false);
								((View) checkBox.getParent())
										.setBackgroundColor(Color.WHITE);
							}
						}
						// Every box is now unchecked, so nothing is chosen.
						chooseNum = 0;
						chooseTitleStr = getActivity().getString(
								R.string.document_title_text3);
						setChooseTitle(getActivity());// 更新title
					}
					return;
				}
				// Going up one level. With `mPage` at 2 and three stacked lists, `mPage` becomes
				// 1, `files` takes element 1, and the pop removes element 2. The element must be
				// read before the pop.
				if (mPage > 0) {
					title_layout.setVisibility(View.GONE);
					mPage -= 1;
					files = viewStack.elementAt(mPage);
					if (!viewStack.isEmpty())
						viewStack.pop();
					if (!parentIdStack.isEmpty()) {
						parentIdStack.pop();
					}

					// The adapter is given the new list, set on the `ListView` again and notified
					// so the rows rebuild.
					adapter.files = files;
					initViews(files);
					lv_files.setAdapter(adapter);
					adapter.notifyDataSetChanged();

					// The title is read by the new depth before its stack is popped, in the same
					// order as `viewStack`.
					titleStr = titleStack.elementAt(mPage);
					if (!titleStack.isEmpty()) {
						titleStack.pop();

					}
					setTitle(getActivity());
				}
				if (mPage == 0) {
					// The title row is shown only at root.
					title_layout.setVisibility(View.VISIBLE);
				}
				// 判断当前视图是否有文件
				if (files.size() > 0) {
					mDocument_emptylayout.setVisibility(View.GONE);
					mlv_frameLayout.setVisibility(View.VISIBLE);
				} else {

					// An empty level shows the empty layout. At root that means the root image
					// with the title hidden; deeper levels show the notice layout instead.
					mDocument_emptylayout.setVisibility(View.VISIBLE);
					// 当是根目录的时候还要隐藏标题
					if (mPage == 0) {
						fileRootImg.setVisibility(View.VISIBLE);
						fileNotionLayout.setVisibility(View.GONE);
						title_layout.setVisibility(View.GONE);
					} else {
						fileRootImg.setVisibility(View.GONE);
						fileNotionLayout.setVisibility(View.VISIBLE);
					}
					mlv_frameLayout.setVisibility(View.GONE);
				}

			}
			break;
		case R.id.common_titlebarcentermore_btn:// 顶部
			// Opens the three-entry popup (document, public, collect), pairing each icon and label
			// with a listener in the same array order.
			DialogUtil.showPopupWindow(
					getActivity(),
					v,
					new int[] { R.drawable.popwin_document,
							R.drawable.popwin_public, R.drawable.popwin_collect },
					new String[] {
							getActivity().getString(R.string.maintab_doc_text),
							getActivity().getString(R.string.tv_file_op_public),
							getActivity().getString(
									R.string.tv_file_op_collect) },
					new View.OnClickListener[] { documentListener, shareListener,
							collectListener }, 1, 0);
			break;
		case R.id.common_titlebarroot_btn:// 首页返回
			// Jumps to root by keeping only level 0 in `viewStack` and `titleStack` and emptying
			// `parentIdStack`, then restores the root view. The trailing code then opens the
			// search activity.
			mPage = 0;
			files = viewStack.elementAt(0);
			viewStack.clear();
			viewStack.add(files);
			adapter.files = files;
			initViews(files);
			lv_files.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			titleStr = titleStack.elementAt(0);
			parentIdStack.clear();
			titleStack.clear();
			titleStack.add(titleStr);
			setTitle(getActivity());
			if (files.size() > 0) {
				mDocument_emptylayout.setVisibility(View.GONE);
				mlv_frameLayout.setVisibility(View.VISIBLE);
				title_layout.setVisibility(View.VISIBLE);
			} else {
				title_layout.setVisibility(View.GONE);
				mDocument_emptylayout.setVisibility(View.VISIBLE);
				if (mPage == 0) {
					fileRootImg.setVisibility(View.VISIBLE);
					fileNotionLayout.setVisibility(View.GONE);
				} else {
					fileRootImg.setVisibility(View.GONE);
					fileNotionLayout.setVisibility(View.VISIBLE);
				}

				mlv_frameLayout.setVisibility(View.GONE);
			}
			// The search screen opens after the reset, so returning from it shows the root level.
			Intent searchIntent = new Intent();
			searchIntent.setClass(getActivity(), FileSearchActivity.class);
			startActivity(searchIntent);

			break;
		case R.id.common_titlebarright_btn:// 编辑
			// While selecting, this button exits multi-select instead: it clears the static flags,
			// rebuilds the rows without checkboxes, and brings back the tab bar.
			if (isChooseTitle) {
				isChooseTitle = false;
				setTitle(getActivity());
				chooseImg_visible = false;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
				mTabHost.setVisibility(View.VISIBLE);
				muti_layout.setVisibility(View.GONE);
				return;
			}
			// Outside multi-select it opens the collect, share and transfer popup.
			DialogUtil.showPopupWindow(
					getActivity(),
					v,
					new int[] { R.drawable.icon_collection_list,
							R.drawable.icon_share_list,
							R.drawable.icon_transmit_list },
					new String[] {
							getActivity().getString(
									R.string.document_popwin_collect),
							getActivity().getString(
									R.string.document_popwin_share),
							getActivity().getString(
									R.string.document_popwin_transfer) },
					new View.OnClickListener[] { collectListener, shareListener,
							transferListener }, 2, 0);
			break;
		case R.id.file_nothing_refresh_button:// 刷新
			onRefresh();
			break;
		case R.id.document_btn_login:// 登录按钮,登出后转向登录页面
			// Only acts when `MainTabActivity` is registered; `disposeReloginResource` runs before
			// `startLoginUI` switches to login.
			if (ActivityManagerUtil.getObject("MainTabActivity") != null) {
				disposeReloginResource();
				MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
						.getObject("MainTabActivity");
				mainTabActivity.startLoginUI();
			}
			break;
		case R.id.iv_file_choose:// 多选切换
			// The checkbox tag holds the row position, so a newly checked box also becomes
			// `currentClickFileItemPosition`. Unchecking only lowers the count.
			if (v instanceof CheckBox) {
				chooseImg_visible = true;
				CheckBox checkBox = (CheckBox) v;
				if (checkBox.isChecked()) {
					chooseNum++;
					currentClickFileItemPosition = Integer.parseInt(checkBox
							.getTag().toString());
					((View) v.getParent()).setBackgroundColor(getResources()
							.getColor(R.color.file_item_selected));
				} else {
					chooseNum--;
					((View) v.getParent()).setBackgroundColor(Color.WHITE);
				}
				// The title defaults to "select all" and switches to the other string only when
				// every box is checked. With 5 boxes and 5 checked it shows text4; with 3 checked
				// it keeps text3.
				chooseTitleStr = getString(R.string.document_title_text3);
				if (chooseNum == checkBoxList.size()) {
					chooseTitleStr = getString(R.string.document_title_text4);
				} else if (chooseNum == 0) {
					chooseTitleStr = getString(R.string.document_title_text3);
				}
				adapter.notifyDataSetChanged();

				// Any toggle enters multi-select mode, replacing the tab bar with the multi-select
				// bar.
				isChooseTitle = true;
				setChooseTitle(getActivity());
				mTabHost.setVisibility(View.GONE);
				muti_layout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.file_renamelay:// 重命名文件更多操作
			fileMoreDialog.dismiss();
			dismissOperateMenu(getActivity());
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			// Rights come as a privileges string; rename needs "update". The edit box is filled
			// with the current name and the cursor placed at its end.
			if (files.get(currentClickFileItemPosition).getPrivileges()
					.contains("update")) {
				fileRenameDialog = DialogUtil.showFileRenameDialog(
						getActivity(),
						getString(R.string.tv_file_op_rename),
						getString(R.string.cancel),
						getString(R.string.document_confirm),
						fileRenameDialogCancelListener, fileRenameListener);
				EditText et = (EditText) fileRenameDialog
						.findViewById(R.id.filerenamedialog_editetext);
				et.setText(files.get(currentClickFileItemPosition).getName());
				et.setSelection(et.length());
			} else {
				showOperateToast("你没有修改权限！");
			}
			break;
		case R.id.file_publiclay:// 文件公开
			fileMoreDialog.dismiss();
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			// An empty `publicURL` means not yet public, which opens the publish choices dialog.
			// Any other value, including null, unpublishes.
			if (files.get(currentClickFileItemPosition).getPrivileges()
					.contains("public")) {
				if (files.get(currentClickFileItemPosition).getPublicURL() != null
						&& files.get(currentClickFileItemPosition).getPublicURL()
								.equals("")) {
					filePublicDialog = showFilePublicDialog(getActivity(),
							getString(R.string.file_public_email),
							getString(R.string.file_public_sms),
							getString(R.string.file_public_copy), this);
				} else {
					mDocumentService.fileUnPublic(
							files.get(currentClickFileItemPosition).getId(),
							DocumentFragment.this);
				}
			} else {
				showOperateToast("你没有公开权限！");
			}
			break;
		case R.id.file_public_emaillay:// 邮件公开
			filePublicDialog.dismiss();
			// `publicStyle` is set before `publicFile` is called, so the choice is already stored
			// when the call is made.
			publicStyle = 0;
			mDocumentService.publicFile(files.get(currentClickFileItemPosition)
					.getId(), DocumentFragment.this);
			break;

		case R.id.file_public_smslay:// 短信公开
			filePublicDialog.dismiss();
			publicStyle = 1;
			mDocumentService.publicFile(files.get(currentClickFileItemPosition)
					.getId(), DocumentFragment.this);
			break;
		case R.id.file_public_copylay:// 复制链接公开
			filePublicDialog.dismiss();
			publicStyle = 2;
			mDocumentService.publicFile(files.get(currentClickFileItemPosition)
					.getId(), DocumentFragment.this);
			break;
		// 多选操作
		case R.id.multi_file_download:
			dismissOperateMenu(getActivity());
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			// Multi-select actions need at least one checked item; with zero, a choose notice
			// toast appears instead.
			if (chooseNum > 0) {
				getDownloadList();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.document_choose_notice),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.multi_file_share:// 多选分享
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			if (chooseNum > 0) {
				dismissOperateMenu(getActivity());
				// The share dialog wires one listener per share channel plus link copy and
				// password generation.
				fileShareDialog = DialogUtil.showShareDialog(getActivity(),
						getString(R.string.cancel), // 取消按钮
						weixinListener, qqListener, emailListener,
						copyLinkListener, generatePwdListener);
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.document_choose_notice),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.multi_file_delete:// 多选删除
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			if (chooseNum > 0) {
				dismissOperateMenu(getActivity());
				// Deleting several items confirms first; `deleteMultiFileListener` runs on
				// confirm.
				fileDeleteDialog = DialogUtil.showCommonDialog(getActivity(),
						getString(R.string.delete_dialog_title),
						getString(R.string.delete_dialog_info1),
						getString(R.string.delete_dialog_info2),
						getString(R.string.cancel),
						getString(R.string.document_confirm),
						fileDeleteDialogCancelListener, deleteMultiFileListener);
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.document_choose_notice),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.multi_more_op:
			showMorePopupWindows(v);
			break;
		// 列表item按钮 更多操作
		case R.id.file_download:// 下载
			dismissOperateMenu(getActivity());
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			// Download needs the "download" privilege, a file rather than a folder, and a size of
			// at most 20 * 1024 * 1024 = 20,971,520 bytes. A 25 MB file is refused with a notice.
			if (files.get(currentClickFileItemPosition).getPrivileges()
					.contains("download")) {
				if (files.get(currentClickFileItemPosition).isFolder()) {
					showOperateToast(getString(R.string.document_download_notice));
					break;
				}
				if (files.get(currentClickFileItemPosition).getSize() > (20 * 1024 * 1024)) {
					showOperateToast(getString(R.string.document_download_notice1));
					break;
				}
				Intent downloadItent = new Intent();
				downloadItent.setClass(getActivity(),
						FileTransferActivity.class);
				// The list is emptied first, so only the tapped item is sent; transfer type 0 is
				// passed as the download mode.
				if (downloadList != null && downloadList.size() > 0) {
					downloadList.clear();

				}
				downloadList.add(files.get(currentClickFileItemPosition));
				FileItemTransportObject myTrans = new FileItemTransportObject(
						downloadList);
				Bundle downloadBundle = new Bundle();
				downloadBundle.putSerializable("list", myTrans);
				downloadBundle.putInt("transferType", 0);
				downloadItent.putExtras(downloadBundle);
				getActivity().startActivity(downloadItent);
			} else {
				showOperateToast("你没有下载权限！");
			}
			break;
		case R.id.file_move:// 移动
			dismissOperateMenu(getActivity());
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			// Move needs "update". The folder list, whether the user is at root, and the single
			// item id go to `FileMoveActivity`, started for a result with request code 0.
			if (files.get(currentClickFileItemPosition).getPrivileges()
					.contains("update")) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileMoveActivity.class);
				FileItemTransportObject myTrans = new FileItemTransportObject(
						folderList);
				Bundle bundle = new Bundle();
				bundle.putSerializable("list", myTrans);
				bundle.putBoolean("isRoot", (mPage == 0 ? true : false));
				bundle.putString("moveIds",
						files.get(currentClickFileItemPosition).getId());
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			} else {
				showOperateToast("你没有移动权限！");
			}
			break;
		case R.id.file_delete:// 删除
			dismissOperateMenu(getActivity());
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			// Delete needs the "delete" privilege and is confirmed through a dialog whose confirm
			// button runs `deleteFileListener`.
			if (files.get(currentClickFileItemPosition).getPrivileges()
					.contains("delete")) {
				fileDeleteDialog = DialogUtil.showCommonDialog(getActivity(),
						getString(R.string.delete_dialog_title),
						getString(R.string.delete_dialog_info1),
						getString(R.string.delete_dialog_info2),
						getString(R.string.cancel),
						getString(R.string.tv_file_op_delete),
						fileDeleteDialogCancelListener, deleteFileListener);
			} else {
				showOperateToast("你没有删除权限！");
			}
			break;
		case R.id.file_more:
			dismissOperateMenu(getActivity());
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			// 显示收藏和公开
			String collect = null;
			// The more dialog's labels follow the item's state: the favorite flag picks collect or
			// uncollect, and the same empty-URL rule picks publish or unpublish.
			if (files.get(currentClickFileItemPosition).isFavorite()) {
				collect = "取消收藏";
			} else {
				collect = getString(R.string.tv_file_op_collect);
			}
			String filePublic = null;
			if (files.get(currentClickFileItemPosition).getPublicURL() != null
					&& files.get(currentClickFileItemPosition).getPublicURL()
							.equals("")) {
				filePublic = getString(R.string.tv_file_op_public);
			} else {
				filePublic = "取消公开";
			}
			fileMoreDialog = showFileMoreOperateDialog(getActivity(),
					getString(R.string.tv_file_op_rename), collect,
					filePublic, this);
			break;
		case R.id.file_move_op:
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			if (chooseNum > 0) {
				dismissOperateMenu(getActivity());
				Intent muLtiIntent = new Intent();
				muLtiIntent.setClass(getActivity(), FileMoveActivity.class);
				// Same extras as the single move, but `moveIds` comes from the checked items.
				FileItemTransportObject multiMyTrans = new FileItemTransportObject(
						folderList);
				Bundle multiBundle = new Bundle();
				multiBundle.putSerializable("list", multiMyTrans);
				multiBundle.putString("moveIds", getFileIdStr(""));
				multiBundle.putBoolean("isRoot", (mPage == 0 ? true : false));
				muLtiIntent.putExtras(multiBundle);
				startActivityForResult(muLtiIntent, 0);
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.document_choose_notice),
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.file_rename_op:
			dismissOperateMenu(getActivity());
			if (!NetworkUtil.isAvailable(getActivity())) {
				showOperateToast(getString(R.string.network_unable));
				break;
			}
			if (chooseNum > 0) {
				// The loop keeps overwriting the position, so the last checked box in list order
				// wins. With rows 1 and 4 checked, row 4 is renamed.
				for (CheckBox checkBox : checkBoxList) {
					if (checkBox.isChecked()) {
						currentClickFileItemPosition = Integer.valueOf(checkBox
								.getTag().toString());
					}
				}
				if (files.get(currentClickFileItemPosition).getPrivileges()
						.contains("update")) {
					fileRenameDialog = DialogUtil.showFileRenameDialog(
							getActivity(),
							getString(R.string.tv_file_op_rename),
							getString(R.string.cancel),
							getString(R.string.document_confirm),
							fileRenameDialogCancelListener, fileRenameListener);
					EditText et = (EditText) fileRenameDialog
							.findViewById(R.id.filerenamedialog_editetext);
					et.setText(files.get(currentClickFileItemPosition).getName());
					et.setSelection(et.length());
				} else {
					showOperateToast("你没有修改权限！");
				}
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.document_choose_notice),
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.file_collect_op:
			dismissOperateMenu(getActivity());
			if (chooseNum > 0) {
				// The ids of the checked items are sent in one favorite request.
				String ids = getFileIdStr("");
				mDocumentService.fileFavorite(ids, this);
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.document_choose_notice),
						Toast.LENGTH_SHORT).show();
			}

			break;
		default:
			break;
		}

	}

	// Sends the collected `downloadList` to the transfer screen, refusing more than 30 items: 31
	// shows a popup, while 30 proceeds.
	private void toTransforActivity() {
		if (downloadList.size() > 30) {
			DialogUtil.showPopupGreenwindow(
					getActivity(),
					"同时下载的文件不要超过30个哦！");
		} else {
			// The wifi-only flag is stored per user; if it has never been set, the result is null
			// and counts as false.
			Object isCheckedObj = SharedPrefUtil.getState(context,
					Boolean.class, Constants.currentUsername,
					"wifiOnly");
			boolean isChecked;
			if (isCheckedObj == null)
				isChecked = false;
			else
				isChecked = (Boolean) isCheckedObj;

			// A confirm dialog appears only when off WiFi with wifi-only set. Otherwise the list
			// is sent with the same "list" and "transferType" extras as a single download.
			if (!NetworkUtil.isWifiNet(getActivity()) && isChecked) {
				setWifiDialog = DialogUtil.showCommonDialog(getActivity(),
						getString(R.string.reminder),
						"非WiFi环境下将消耗您的流量，是否继续？", "", "取消", "继续",
						mSetWifiClickListener, mCancelSetWifiClickListener);
			} else {
				Intent downloadItent = new Intent();
				downloadItent.setClass(getActivity(),
						FileTransferActivity.class);
				FileItemTransportObject myTrans = new FileItemTransportObject(
						downloadList);
				Bundle downloadBundle = new Bundle();
				downloadBundle.putSerializable("list", myTrans);
				downloadBundle.putInt("transferType", 0);
				downloadItent.putExtras(downloadBundle);
				getActivity().startActivity(downloadItent);
			}
		}
	}

}
