/*
 * Shows a document list with folder drill-down, pull-down refresh, a multi-select mode, sorting
 * and share helpers. Lists are requested from DocumentService with this fragment passed as the
 * ThreadCallback. MyFileItemAdapter serves them as row views prebuilt by initViews into the static
 * views list. Folder depth is tracked by mPage together with three stacks (lists, titles, parent
 * ids), which the back key unwinds one level at a time. Download broadcasts are turned into
 * mHandler messages, and several fields are static, so their state is shared by every instance of
 * this fragment.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.gardevik.cp.R;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.MixComparatorUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.widget.PullDownView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

@SuppressLint({"NewApi", "ResourceAsColor"})
public class DocumentFragment extends Fragment implements View.OnClickListener,ThreadCallback,AdapterView.OnItemClickListener,PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {
	
	// Static, so upload, selection and list state outlive a single fragment instance and are seen
	// by every instance.
	public static boolean isDocumentUpload = false;
	private static boolean chooseImg_visible = false;
	// The list currently displayed; the sort methods reorder it in place, and navigation reassigns
	// it to an entry of viewStack.
	private  static List<FileItem> files = new ArrayList<FileItem>();
	private static int chooseNum = 0;
	public static boolean isChooseTitle = false;
	// Row views built ahead of time; the adapter returns these by position, so the list must hold
	// at least as many entries as files.
	public static ArrayList<View> views=new ArrayList<View>();
	// Chooses the root source in onRefresh: 0 private root folder, 1 public files, 2 favorites.
	public int currentPageTag;
    // Folder depth, 0 at the root; viewStack and titleStack hold mPage+1 entries while navigating.
    public int mPage;

	private int currentClickFileItemPosition;
	private boolean isRefresh;
	private Stack<List<FileItem>> viewStack;
	private MyFileItemAdapter adapter;
	private String titleStr;

	public Stack<String> parentIdStack;
	public Stack<String> titleStack;
	private LinearLayout title_layout;
	private ListView lv_files;
	private LinearLayout fileNotionLayout;
	private ImageView fileRootImg;
	private PopupWindow menuSelect;
	private LinearLayout mDocument_emptylayout;
	private FrameLayout mlv_frameLayout;
	private LinearLayout mDocument_unloginlayout;
	private FragmentTabHost mTabHost;
	private LinearLayout muti_layout;
	private DocumentService mDocumentService;
	private PullDownView mPullDownView;
	private UserDao mUserDao;
	private Handler mHandler;
	
    // Always shows the toast; if multi-select is active it also leaves that mode with the same
    // reset the back key performs, restoring the tab bar and hiding the multi-select bar.
    private void showOperateToast(String toastMessage) {
    	Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
    	if(isChooseTitle){
			isChooseTitle = false;
			setTitle(getActivity());
			chooseImg_visible = false;
			initViews(files);
			adapter.notifyDataSetChanged();
			chooseNum = 0;
			menuSelect.dismiss();
			mTabHost.setVisibility(View.VISIBLE);
			muti_layout.setVisibility(View.GONE);
		}
    }
	
	// Folders always sort before non-folders; within each group type 0 orders by name and any
	// other type by creation time, newest first.
	public void sortDataByType(final int type) {
		if(!files.isEmpty())
		{
			// 切换为旧版归并排序算法
			System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
			Collections.sort(files, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem f1, FileItem f2) {
					if (f1.isFolder() && !f2.isFolder()) {
						return -1;
					} else if (f2.isFolder() && !f1.isFolder()) {
						return 1;
					} else if (f2.isFolder() && f1.isFolder() ) {
						return compareFile(f1,f2,type);
					}
					// Reached when neither item is a folder, so both groups share the same
					// ordering.
					return compareFile(f1,f2,type);
				}
			
			});
		}
	}

	// Same folder-first rule as sortDataByType, but always ordered by name.
	public void sortData() {
		if(!files.isEmpty())
		{
			// 切换为旧版归并排序算法
			System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
			Collections.sort(files, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem f1, FileItem f2) {
					if (f1.isFolder() && !f2.isFolder()) {
						return -1;
					} else if (f2.isFolder() && !f1.isFolder()) {
						return 1;
					} else if (f2.isFolder() && f1.isFolder() ) {
						return compareName(f1.getName(), f2.getName());
					}
					return compareName(f1.getName(), f2.getName());
				}
			
			});
		}
	}
	
	public int compareFile(FileItem o1, FileItem o2, int type) {
		if (type ==0 ) {
			return compareName(o1.getName(), o2.getName());
		} else {
			return compareTime(o1.getCreateTime(), o2.getCreateTime());
		}
	}
	
	// Descending order: for 2000 and 1000 it returns -1, so the later item comes first; equal
	// times give 0.
	public int compareTime(long o1, long o2) {
		Date dt1 = new Date(o1);
		Date dt2 = new Date(o2);
		if (dt1.getTime() > dt2.getTime()) {
			return -1;
		} else if (dt1.getTime() < dt2.getTime()) {
			return 1;
		} else {
			return 0;
		}
	}
	
	// Orders by the first character only, upper-cased. Empty names sort first, digits before
	// letters, letters by code point, and other characters after both, by toneless pinyin.
	public int compareName(String o1, String o2) {
		int result = 0;
		if (MixComparatorUtil.isEmpty(o1) && MixComparatorUtil.isEmpty(o2)) {
			result = 0;
		} else {
			if (MixComparatorUtil.isEmpty(o1)) {
				result = -1;
			} else if (MixComparatorUtil.isEmpty(o2)) {
				result = 1;
			} else {
				String str1 = "";
				String str2 = "";
				
				try {
					// Only the first character takes part, so names that share it compare as equal
					// and keep their relative order.
					str1 = o1.toUpperCase().substring(0, 1);
					str2 = o2.toUpperCase().substring(0, 1);
				} catch (Exception ex) {
				}
				
				if (MixComparatorUtil.isWord(str1)
						&& MixComparatorUtil.isWord(str2)) {
					result = str1.compareTo(str2);
				} else {
					if (MixComparatorUtil.isNumeric(str1)
							&& MixComparatorUtil.isWord(str2)) {
						result = -1;
					} else if (MixComparatorUtil.isNumeric(str2)
							&& MixComparatorUtil.isWord(str1)) {
						result = 1;
					} else if (MixComparatorUtil.isNumeric(str1)
							&& MixComparatorUtil.isNumeric(str2)) {
						// Both first characters are numeric, so each parses as a single digit:
						// "10.txt" vs "9.txt" compares 1 with 9, gives -1, and "10.txt" sorts
						// first.
						int num1 = Integer.parseInt(str1);
						int num2 = Integer.parseInt(str2);
						result = num1 > num2 ? 1 : (num1 < num2 ? -1 : 0);
					} else {
						if (MixComparatorUtil.isAllWord(str1)
								&& !MixComparatorUtil.isAllWord(str2)) {
							result = -1;
						} else if (!MixComparatorUtil.isAllWord(str1)
								&& MixComparatorUtil.isAllWord(str2)) {
							result = 1;
						} else {
							if (!MixComparatorUtil.isAllWord(str1)
									&& !MixComparatorUtil.isNumeric(str1)
									&& !MixComparatorUtil.isWord(str1)
									&& !MixComparatorUtil.isAllWord(str2)
									&& !MixComparatorUtil.isNumeric(str2)
									&& !MixComparatorUtil.isWord(str2)) {
								// Pinyin without tones, lowercase, with 'v' for ü, so the strings
								// can be compared as plain letters.
								HanyuPinyinOutputFormat pyFormat = new HanyuPinyinOutputFormat();
								pyFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
								pyFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
								pyFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
								String hanyu_1 = "";
								String hanyu_2 = "";
								
								try {
									hanyu_1 = PinyinHelper.toHanyuPinyinString(str1, pyFormat, "");
									hanyu_2 = PinyinHelper.toHanyuPinyinString(str2, pyFormat, "");
								} catch (BadHanyuPinyinOutputFormatCombination e) {
									e.printStackTrace();
								}
								
								// If conversion throws, both strings stay empty and the result is
								// 0.
								result = hanyu_1.compareToIgnoreCase(hanyu_2);
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	// Logged in shows the list and empty layouts; logged out shows the unlogged layout and
	// collapses navigation back to the root.
	public void setLoginState(){
		if(Constants.currentLoginState){
			if(mlv_frameLayout!=null) mlv_frameLayout.setVisibility(View.VISIBLE);
			if(mDocument_emptylayout!=null) mDocument_emptylayout.setVisibility(View.VISIBLE);
			if(mDocument_unloginlayout!=null) mDocument_unloginlayout.setVisibility(View.GONE);
		}else{
			if(mlv_frameLayout!=null) mlv_frameLayout.setVisibility(View.GONE);
			if(mDocument_emptylayout!=null) mDocument_emptylayout.setVisibility(View.GONE);
			if(mDocument_unloginlayout!=null) mDocument_unloginlayout.setVisibility(View.VISIBLE);
			
			if(viewStack!=null && viewStack.size()>0 && titleStack!=null && titleStack.size()>0){
				mPage = 0;
				
				// The root list sits at the bottom of viewStack; everything above it is dropped so
				// the stack holds only the root again.
				files = viewStack.elementAt(0);
				viewStack.clear();
				viewStack.add(files);
				adapter.files = files;
				initViews(files);
				lv_files.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Takes the root title from the bottom before clearing; titleStack is left empty
				// afterwards.
				titleStr = titleStack.elementAt(0);
				titleStack.clear();
				if(parentIdStack!=null) parentIdStack.clear();
				setTitle(getActivity());
				isDocumentUpload = false;
			}
			
		}
	}
	
	@Override
	public void onRefresh() {
		// Resets the remembered click position since the list is about to be replaced.
		currentClickFileItemPosition = 0;
		// 检查网络
		if(NetworkUtil.isAvailable(getActivity())){
			// Marks the upcoming callback as a refresh rather than a first load.
			isRefresh=true;
			
			switch (currentPageTag) {
			case 0:
				// Inside a folder every tab reloads that folder's children using the top parent
				// id; only at the root does the tab decide the source.
				if(parentIdStack!=null &&parentIdStack.size()>0){
				  mDocumentService.getPrivacyFolderChild(parentIdStack.peek(),DocumentFragment.this);
				}else{
		          mDocumentService.getPrivacyRootFolder(DocumentFragment.this);
				}
				break;

			case 1:
				if(parentIdStack!=null &&parentIdStack.size()>0){
				   mDocumentService.getPrivacyFolderChild(parentIdStack.peek(),DocumentFragment.this);
				}else{
		           mDocumentService.getPublicFiles(DocumentFragment.this);
				}
				break;
			case 2:
				if(parentIdStack!=null &&parentIdStack.size()>0){
				   mDocumentService.getPrivacyFolderChild(parentIdStack.peek(),DocumentFragment.this);
				}else{
		           mDocumentService.getFileFavorites(DocumentFragment.this);
				}
				break;
			}
		}else{
			showOperateToast(getString(R.string.network_unable));
			// No request was sent, so the pull-down view is notified at once.
			mPullDownView.notifyDidDocumentRefresh();
		}
	}

	@Override
	public void onMore() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1001 is handled; a result code of 0 shows the unshare message, any other
		// code shows the success message. Other request codes are ignored.
		switch (requestCode) {
		case 1001:
			if(resultCode == 0) {
				DialogUtil.showPopupGreenwindow(getActivity(), getString(R.string.unshare));
			} else {
				DialogUtil.showPopupGreenwindow(getActivity(), getString(R.string.errcode_success));
			}
			return;
		}
	}

	public   void publicByMessage(String content){
		  // A smsto: URI with no number leaves the recipient to the user; the text travels in the
		  // sms_body extra.
		  Uri uri = Uri.parse("smsto:");  
		  Intent intent = new Intent(Intent.ACTION_SENDTO,uri);  
		  intent.putExtra("sms_body",content);  
		  startActivity(intent);  
	
	}
	
	public   void publicByEmail(String content){
		 Uri uri = Uri.parse("mailto:");
		 // ACTION_SENDTO with a bare mailto: URI; the body is EXTRA_TEXT, a fixed address goes in
		 // CC, and a chooser lists the mail apps.
		 Intent intent = new Intent(Intent.ACTION_SENDTO,uri);  
		 String[] email = {"someone@mail.example"};
		 intent.putExtra(android.content.Intent.EXTRA_CC, email); // 抄送人  
	     intent.putExtra(android.content.Intent.EXTRA_TEXT, content); // 正文  
	     startActivity(Intent.createChooser(intent, "请选择邮件类应用"));  
	     
	     }
	
    @SuppressWarnings("deprecation")
	public   void publicClipboard(String content,Context context){
	              ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
	              // Uses the older android.content.ClipboardManager setText; surrounding
	              // whitespace is trimmed before copying.
	              cmb.setText(content.trim()); 
	 
	 }
    
    /**
     * 处理返回键
     */
    public void disposeBackOperate(){
    	// At the root the back key only leaves multi-select mode; nothing else changes there.
    	dismissOperateMenu(getActivity());
		if(mPage == 0){
			//如果是多选状态
			if(isChooseTitle){
				
				isChooseTitle = false;
				setTitle(getActivity());
				chooseImg_visible = false;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
				//底部菜单的view以及布局
				mTabHost.setVisibility(View.VISIBLE);
				muti_layout.setVisibility(View.GONE);
			}
		}else{
			//如果是多选状态
			if(isChooseTitle){
				isChooseTitle = false;
				setTitle(getActivity());
				chooseImg_visible = false;
				initViews(files);
				adapter.notifyDataSetChanged();
				chooseNum = 0;
				menuSelect.dismiss();
				//底部菜单的view以及布局
				mTabHost.setVisibility(View.VISIBLE);
				muti_layout.setVisibility(View.GONE);
			}else{
				if(mPage > 0 ){
					
					// Hidden while stepping up and shown again only once the root is reached.
					title_layout.setVisibility(View.GONE);
					mPage --;
					
					// Read before popping: at depth 2 mPage drops to 1, element 1 becomes the
					// list, and the pop then removes the depth-2 list.
					files = viewStack.elementAt(mPage);
					if(!viewStack.isEmpty())
					  viewStack.pop();
					
					if(!parentIdStack.isEmpty())
					  parentIdStack.pop();
					
					adapter.files = files;
					initViews(files);
					lv_files.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					// The title is indexed the same way as the list before the pop, keeping the
					// two stacks the same size.
					titleStr = titleStack.elementAt(mPage);
					
					if(!titleStack.isEmpty())
					  titleStack.pop();
					
					setTitle(getActivity());
				}
				if(mPage ==0 ){
					title_layout.setVisibility(View.VISIBLE);
				}
				
				// Chooses between the list and the empty layout; an empty root shows the root
				// image and hides the title bar, while an empty subfolder shows the notice layout
				// instead.
				if(files.size()>0){
					mDocument_emptylayout.setVisibility(View.GONE);
					mlv_frameLayout.setVisibility(View.VISIBLE);
				}else{
					mDocument_emptylayout.setVisibility(View.VISIBLE);
					if(mPage == 0){
						fileRootImg.setVisibility(View.VISIBLE);
						fileNotionLayout.setVisibility(View.GONE);
						title_layout.setVisibility(View.GONE);
					}else{
						fileRootImg.setVisibility(View.GONE);
						fileNotionLayout.setVisibility(View.VISIBLE);
					}
					
					mlv_frameLayout.setVisibility(View.GONE);
				}
			}
		}
    }
	
	// Each row is the prebuilt view at the same index in views, so initViews must run before
	// notifyDataSetChanged, as every call site here does.
	class MyFileItemAdapter extends BaseAdapter {
		public  List<FileItem> files;
		public  android.view.View.OnClickListener listener;

		public MyFileItemAdapter(Context context, List<FileItem> files,
				android.view.View.OnClickListener listener) {
			super();
			this.files = files;
			this.listener = listener;
		}

		public int getCount() {
			return files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		/**
		 * The position doubles as the id, so ids change whenever the list is re-sorted.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused, since the rows are already built.
			return views.get(position);
		}
	}
	
	class DownloadDocumentOnlineReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A fresh Message is created on every call and only sent when an action matches.
			Message msg = new Message();
			if(intent.getAction().equals("com.gardevik.mp.DownloadFile.Start")){
				if(intent.getStringExtra("type")==null){
					msg.what = 1;
					msg.arg1 = intent.getIntExtra("fileSize", 0);
					mHandler.sendMessage(msg);
				}
			}else if(intent.getAction().equals("com.gardevik.mp.DownloadFile.Progress")){
				if(intent.getStringExtra("type")==null){
					msg.what = 2;
					msg.arg1 = intent.getIntExtra("position", 0);
					mHandler.sendMessage(msg);
				}
			}else if(intent.getAction().equals("com.gardevik.mp.DownloadFile.Done")){
				if(intent.getStringExtra("type")==null){
					msg.what = 3;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
		     }
			}else if(intent.getAction().equals("com.gardevik.mp.DownloadFile.failure")){
				if(intent.getStringExtra("type")==null){
					msg.what = 4;
					msg.obj = intent.getStringExtra("fileName");
					mHandler.sendMessage(msg);
				}
			}
			
		}
		
	};
	
  private String buildTransaction(final String type) {
    // The ternary binds first: a null type gives just the current millis as a string, while "img"
    // gives "img" followed by the millis.
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
              + System.currentTimeMillis();
  }
	    
    // Looks up the current workspace through UserDao; returns false when no id is set or no
    // workspace is found.
    public boolean isExpiredWorkSpace() {
    	boolean result = false;
    	Workspace workspace = null;
    	if(Constants.currentWorkspaceId != null){
    		workspace = mUserDao.getWorkSpaceById(Constants.currentWorkspaceId);
    	}
    	if(workspace != null){
    		if(workspace.getIsExpired()){
    			result = true;
    		}
    	}
    	return result;
    }
    
    public boolean isUnPayWorkSpace() {
    	boolean result = false;
    	Workspace workspace = null;
    	if(Constants.currentWorkspaceId != null){
    		workspace = mUserDao.getWorkSpaceById(Constants.currentWorkspaceId);
    	}
    	if(workspace != null){
    		// True only for a workspace that is not expired and whose status equals "3"; an
    		// expired one is left to isExpiredWorkSpace.
    		if(!workspace.getIsExpired() && workspace.getStatus().equals("3")){
    			result = true;
    		}
    	}
    	return result;
    }
}
