package com.gardevik.cp.activity.document;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.activity.FileMoveActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class DocumentFragment extends Fragment implements View.OnClickListener,
		ThreadCallback, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener,
		AdapterView.OnItemLongClickListener {
    // 勾选的个数
	private static int chooseNum = 0;

	private static List<FileItem> files = new ArrayList<FileItem>();

	private MyFileItemAdapter adapter;
	private LayoutInflater inflater;
	private PullDownView mPullDownView;

	private PopupWindow menu, menuMore, menuSelect;

	private RelativeLayout mNewFolderLayout;
	private RelativeLayout mUploadFileLayout;
	private RelativeLayout mSortFileLayout;
	private RelativeLayout mListLinkLayout;

	private View.OnClickListener createListener;
	private View.OnClickListener putListener;
	private View.OnClickListener sortListener;
	private View.OnClickListener listLinkListener;


	private FrameLayout mlv_frameLayout;
    private LinearLayout fileNotionLayout; //未加载到文件布局
    private LinearLayout fileRootEmptyLayout; //根目录为空
    private Button fileNothingRefreshButton;
    private TextView fileNotioinTextView;

	private View menuMoreView;

	// 操作弹框
	private TextView tv_fileMore, tv_fileDownload, tv_fileDelete,
			tv_fileMove;
	// 多选,删除,分享,下载
	private TextView multi_file_delete, multi_file_share,
			multi_file_download;
	// 更多
	private TextView mFileMultiMoreOpTxt;
	// 移动
	private TextView mFileMoveTxt;
	// 重命名
	private TextView mFileRenameTxt;
	// 收藏
	private TextView mFileCollectTxt;
	// 发送消息
	private TextView mFileSendMsgTxt;
	// 创建任务
	private TextView mFileCreateTaskTxt;
	// 离线
	private TextView mFileOffline;

	private FragmentTabHost mTabHost;

	private LinearLayout muti_layout;



	private Stack<List<FileItem>> viewStack;

	private LinearLayout title_layout;

	private LinearLayout mDocument_emptylayout;

	private LinearLayout mDocument_unloginlayout;
	private Button mDocument_loginButton;

	private TextView fileRootEmptyTxt;

	/**
	 * Shared by all instances. Entry i in views and in checkBoxList belongs to row i of the
	 * current list.
	 */
	public static ArrayList<View> views = new ArrayList<View>();
	public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
	private ListView lv_files;

	// 列表滚动位置
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;

	class MyFileItemAdapter extends BaseAdapter {
        public List<FileItem> files;
        public View.OnClickListener listener;

        public MyFileItemAdapter(Context context, List<FileItem> files,
                View.OnClickListener listener) {
            this.files = files;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            // An empty list yields null instead of an exception.
            if (files != null && files.size() > 0) {
                return files.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Rows are never recycled: each position returns the view that initViews built for it,
        	// and convertView is ignored. initViews must therefore run with the same list the
        	// adapter holds. Otherwise getCount and the views list disagree in length.
        	return views.get(position);
        }
    }

    /**
     * 绑定控件
     *
     * @param view
     */
    private void findView(View view) {
    	title_layout = (LinearLayout) view.findViewById(R.id.document_title_layout);

    	mPullDownView = (PullDownView) view.findViewById(R.id.document_pull_down_view);
        mPullDownView.setOnPullDownListener(this);

        lv_files = mPullDownView.getListView();

        // 展示区域
        mlv_frameLayout = (FrameLayout) view.findViewById(R.id.lv_fileframelay);
        fileNotionLayout = (LinearLayout) view.findViewById(R.id.file_notingimg);
        fileNotioinTextView = (TextView) view.findViewById(R.id.file_notiong_tv);

        mDocument_emptylayout = (LinearLayout) view.findViewById(R.id.document_emptylayout);
        mDocument_unloginlayout = (LinearLayout) view.findViewById(R.id.document_unlogin_lay);
        mDocument_loginButton = (Button)view. findViewById(R.id.document_btn_login);
        mDocument_loginButton.setOnClickListener(this);

        fileRootEmptyLayout = (LinearLayout) view.findViewById(R.id.file_noting_root);
        fileRootEmptyTxt = (TextView) view.findViewById(R.id.file_noting_root_txt);
		// The two action words are bold and italic, and the rest of the hint is plain grey text.
		Spanned sp = Html
				.fromHtml("<font color='#666666' size='34px'>"
						+ "请 "
						+ "</font><font color='#666666' size='34px' ><b><i>"
						+ "创建目录"
						+ "</i></b></font><font color='#666666' size='34px'>"
						+ " 或"
						+ "  </font></font><font color='#666666' size='34px'><b><i>"
						+ "上传文件" + "</i></b>");
        fileRootEmptyTxt.setText(sp);

        fileNothingRefreshButton = (Button) view.findViewById(R.id.file_nothing_refresh_button);

        fileNothingRefreshButton.setOnClickListener(this);
        inflater = LayoutInflater.from(getActivity());

    	mNewFolderLayout = (RelativeLayout) view.findViewById(R.id.new_folder_layout);
    	mUploadFileLayout = (RelativeLayout) view.findViewById(R.id.upload_file_layout);
    	mSortFileLayout = (RelativeLayout) view.findViewById(R.id.sort_file_layout);
    	mListLinkLayout = (RelativeLayout) view.findViewById(R.id.list_new_file_layout);

        // The listener fields are read at this call. They must be assigned before findView runs,
        // because assigning them later does not rebind these layouts.
        mNewFolderLayout.setOnClickListener(createListener);
        mUploadFileLayout.setOnClickListener(putListener);

        mSortFileLayout.setOnClickListener(sortListener);


        mListLinkLayout.setOnClickListener(listLinkListener);

    }

    /**
     * Rebuilds every row from the list and resets the selection. Both static lists and chooseNum
     * start over, so an empty list leaves no rows and a count of zero. adapter must already exist,
     * because its listener is read for each row.
     */
    private void initViews(List<FileItem> list) {
    	 views.clear();
    	 checkBoxList.clear();
    	 chooseNum = 0;
    	 for (int i = 0; i < list.size(); i++) {
    		 View view = inflater.inflate(R.layout.file_item, null, false);
    		 CheckBox checkbox = (CheckBox) view.findViewById(R.id.iv_file_choose);
    		 checkbox.setFocusable(true);
    		 ImageView iv_logo = (ImageView) view.findViewById(R.id.iv_file_icon);
    		 TextView tv_name = (TextView) view.findViewById(R.id.tv_file_name);
             TextView tv_size = (TextView) view.findViewById(R.id.tv_file_msg);
    		 ImageView iv_download = (ImageView) view.findViewById(R.id.file_download_icon);

    		 FileItem item = list.get(i);

    		 tv_size.setVisibility(View.VISIBLE);

             // 根据文件类型选择图标
             if (item.isFolder()) {
                 iv_logo.setImageResource(R.drawable.folder);
                 tv_size.setText(Util.getDateString(new Date(item
                         .getCreateTime())));
                 tv_name.setText(item.getFullName());
             } else {
                 iv_logo.setImageResource(Util.getFileIcon(item
                         .getExtension()));
                 // Row text is the creation date, four spaces, then the converted size. Folders
                 // show only the date.
                 String str = Util.getDateString(new Date(item
                         .getCreateTime())).concat("    ").concat(
                         Util.convertFileSize(item.getSize()));
                 tv_size.setText(str);
                 // Middle ellipsis keeps both the start and the end of a long file name, including
                 // the extension, on one line.
                 tv_name.setSingleLine(true);
                 tv_name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                 tv_name.setText(item.getFullName());
             }
             // When the listener is a FileMoveActivity, the checkboxes are hidden. INVISIBLE still
             // keeps their space, so the row layout does not shift.
             if (adapter.listener instanceof FileMoveActivity) {
            	 checkbox.setVisibility(View.INVISIBLE);
             }
			 checkbox.setOnClickListener(adapter.listener);
			 // The tag is the row index, which lets the shared click listener map a checkbox back
			 // to its position in views and checkBoxList.
			 checkbox.setTag(i);
             views.add(view);
             checkBoxList.add(checkbox);
		 }
    }

    /**
     * 关闭上下文操作菜单
     */
    private void dismissOperateMenu(Activity context) {
        if (menu != null && menu.isShowing()) {
            WindowManager.LayoutParams params = context.getWindow()
                    .getAttributes();
            params.alpha = 1f;
            context.getWindow().setAttributes(params);
            menu.dismiss();
        }
        if (menuMore != null && menuMore.isShowing()) {
            WindowManager.LayoutParams params = context.getWindow()
                    .getAttributes();
            params.alpha = 1f;
            context.getWindow().setAttributes(params);
            menuMore.dismiss();
        }
    }

	private void init() {
        // 初始化弹框
		View pop_menu = LayoutInflater.from(getActivity()).inflate(R.layout.pop_menu, null);
		View pop_menu_select = LayoutInflater.from(getActivity()).inflate(R.layout.pop_selectmenu, null);

		menuMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_more_menu, null);

		// 文件更多操作
		tv_fileMore = (TextView) pop_menu.findViewById(R.id.file_more);
		tv_fileMore.setOnClickListener(this);
		// 下载
		tv_fileDownload = (TextView) pop_menu.findViewById(R.id.file_download);
		tv_fileDownload.setOnClickListener(this);
		// 删除
		tv_fileDelete = (TextView) pop_menu.findViewById(R.id.file_delete);
		tv_fileDelete.setOnClickListener(this);
		// 移动
		tv_fileMove = (TextView) pop_menu.findViewById(R.id.file_move);
		tv_fileMove.setOnClickListener(this);

		// 初始化弹框：参数分别是：视图，宽，高
		menu = new PopupWindow(pop_menu, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuSelect = new PopupWindow(pop_menu_select, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// These views are looked up in the host activity, not in the fragment layout. init
		// therefore needs the activity content to be in place already.
		multi_file_delete = (TextView) getActivity().findViewById(
				R.id.multi_file_delete);
		multi_file_delete.setOnClickListener(this);

		multi_file_share = (TextView) getActivity().findViewById(
				R.id.multi_file_share);
		multi_file_share.setOnClickListener(this);

		multi_file_download = (TextView) getActivity().findViewById(
				R.id.multi_file_download);
		multi_file_download.setOnClickListener(this);

        // Measuring with zero specs (unspecified) gives the menu view a measured size before it is
        // first shown.
        menuMoreView.measure(0, 0);

		menuMore = new PopupWindow(menuMoreView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mFileMultiMoreOpTxt = (TextView) getActivity().findViewById(
				R.id.multi_more_op);
		mFileMultiMoreOpTxt.setOnClickListener(this);

		mFileMoveTxt = (TextView) menuMoreView.findViewById(R.id.file_move_op);
		mFileMoveTxt.setOnClickListener(this);

		mFileRenameTxt = (TextView) menuMoreView
				.findViewById(R.id.file_rename_op);
		mFileRenameTxt.setOnClickListener(this);

		mFileCollectTxt = (TextView) menuMoreView
				.findViewById(R.id.file_collect_op);
		mFileCollectTxt.setOnClickListener(this);

		mFileSendMsgTxt = (TextView) menuMoreView
				.findViewById(R.id.file_op_send_msg);
		mFileSendMsgTxt.setOnClickListener(this);

		mFileCreateTaskTxt = (TextView) menuMoreView
				.findViewById(R.id.file_op_create_task);
		mFileCreateTaskTxt.setOnClickListener(this);

		mFileOffline = (TextView) menuMoreView.findViewById(R.id.file_offline_op);
		mFileOffline.setOnClickListener(this);

		// The view and the popup must both be focusable, or the back key never reaches the key
		// listener below.
		menuMoreView.setFocusable(true);
		menuMoreView.setFocusableInTouchMode(true);
		menuMore.setFocusable(true);

        // 返回键关闭菜单
		menuMoreView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key is consumed for both down and up events, so it closes the menu
				// without also leaving the screen.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissOperateMenu(getActivity());
					return true;
				}
				return false;
			}
		});
        // 菜单的背景touch事件
		menuMoreView.setOnTouchListener(new View.OnTouchListener() {
			// Every touch that reaches the menu root closes the menu and is consumed. Clicks
			// handled by child views do not get here.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissOperateMenu(getActivity());
				return true;
			}
		});

		pop_menu.setFocusable(true);
		pop_menu.setFocusableInTouchMode(true);
		menu.setFocusable(true);

        // 返回键关闭菜单
		pop_menu.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissOperateMenu(getActivity());
					return true;
				}
				return false;
			}
		});

        // 菜单的背景touch事件
		pop_menu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissOperateMenu(getActivity());
				return true;
			}
		});


		// A non-empty stack means a subfolder is open, so the list shows its top entry. The static
		// files list is used only at the root. viewStack must be non-null before init runs.
		if (viewStack.size() > 0) {
			adapter = new MyFileItemAdapter(getActivity(), viewStack.peek(), this);
		} else {
			adapter = new MyFileItemAdapter(getActivity(), files, this);
		}

        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(this);

        lv_files.setDividerHeight(1);
        lv_files.setDivider(getActivity().getResources().getDrawable(R.drawable.divider));
		mPullDownView.enableAutoFetchMore(true, 1);
		lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The latest scroll position is kept so other code can tell where the list
                // currently stands.
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
                mTotalItemCount = totalItemCount;
            }
        });

        // 导航标签
		mTabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
		muti_layout = (LinearLayout) getActivity().findViewById(R.id.multi_layout);

	}

    /**
     * 调出软键盘
     *
     * @param v
     */
    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Both calls are made: the first requests input for the window token, and the second
        // targets the view itself.
        imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
        imm.showSoftInput(v, 0);

    }

    /**
     * 隐藏软键盘
     *
     * @param v
     */
    public void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hiding is attempted only while the input method is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

}
