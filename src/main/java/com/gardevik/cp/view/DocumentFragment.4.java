/*
 * Shows file items in a ListView and routes the pop-up operation menus, the multi-select bar
 * buttons and the list's item clicks to this fragment as the handler. init builds three
 * PopupWindows from layouts and attaches listeners to their text items and to bar buttons found in
 * the host activity. It then creates the adapter over either the top list on viewStack or the
 * static files list. viewStack, lv_files and mPullDownView must already be set before init runs,
 * since it reads them without null checks. The keyboard helpers show or hide the soft input for a
 * given view.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.widget.PullDownView;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

@SuppressLint({ "NewApi", "ResourceAsColor" })
public class DocumentFragment extends Fragment implements View.OnClickListener,
		ThreadCallback, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener,
		AdapterView.OnItemLongClickListener {
	// Static, so the same list outlives fragment instances and is shared by all of them; it is the
	// adapter's source whenever viewStack is empty.
	private static List<FileItem> files = new ArrayList<>();
	private ListView lv_files;
	private MyFileItemAdapter adapter;
	// Each entry is one level of file lists; the top entry, when present, is what init hands to
	// the adapter.
	private Stack<List<FileItem>> viewStack;
	private PopupWindow menuSelect;
	private PopupWindow menu;
	private PopupWindow menuMore;
	private TextView tv_fileMore;
	private TextView tv_fileMove;
	private TextView tv_fileDownload;
	private TextView tv_fileDelete;
	private TextView multi_file_share;
	private TextView multi_file_delete;
	private TextView multi_file_download;
	private TextView mFileMoveTxt;
	private TextView mFileRenameTxt;
	private TextView mFileCollectTxt;
	private View menuMoreView;
	private FragmentTabHost mTabHost;
	private LinearLayout muti_layout;
	private TextView mFileMultiMoreOpTxt;

	private PullDownView mPullDownView;
	// Overwritten on every scroll callback with the ListView's latest first visible position,
	// visible count and total count.
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount;

	private void init() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.pop_menu,
				null);
		View vselect = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_selectmenu, null);
		this.menuMoreView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_more_menu, null);
		this.tv_fileMore = ((TextView) v.findViewById(R.id.file_more));
		this.tv_fileMore.setOnClickListener(this);
		this.tv_fileDownload = ((TextView) v.findViewById(R.id.file_download));
		this.tv_fileDownload.setOnClickListener(this);
		this.tv_fileDelete = ((TextView) v.findViewById(R.id.file_delete));
		this.tv_fileDelete.setOnClickListener(this);
		this.tv_fileMove = ((TextView) v.findViewById(R.id.file_move));
		this.tv_fileMove.setOnClickListener(this);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each menu spans the full width and is as
		// tall as its content.
		this.menu = new PopupWindow(v, -1, -2);
		this.menuSelect = new PopupWindow(vselect, -1, -2);
		// These bar buttons come from the activity's layout, not the fragment's, so init must run
		// after the activity has set its content; a missing id yields null and the following
		// setOnClickListener throws.
		this.multi_file_delete = ((TextView) getActivity().findViewById(
				R.id.multi_file_delete));
		this.multi_file_delete.setOnClickListener(this);
		this.multi_file_share = ((TextView) getActivity().findViewById(
				R.id.multi_file_share));
		this.multi_file_share.setOnClickListener(this);
		this.multi_file_download = ((TextView) getActivity().findViewById(
				R.id.multi_file_download));
		this.multi_file_download.setOnClickListener(this);
        // Measuring with two zero specs (UNSPECIFIED) gives the more-menu view its natural size
        // before it is wrapped in a PopupWindow.
        this.menuMoreView.measure(0,0);
		this.menuMore = new PopupWindow(this.menuMoreView, -1, -2);

        mFileMultiMoreOpTxt = (TextView) getActivity().findViewById(R.id.multi_more_op);
        mFileMultiMoreOpTxt.setOnClickListener(this);

        mFileMoveTxt = (TextView) this.menuMoreView.findViewById(R.id.file_move_op);
        mFileMoveTxt.setOnClickListener(this);
        mFileRenameTxt = (TextView) this.menuMoreView.findViewById(R.id.file_rename_op);
        mFileRenameTxt.setOnClickListener(this);
        mFileCollectTxt = (TextView) this.menuMoreView.findViewById(R.id.file_collect_op);
        mFileCollectTxt.setOnClickListener(this);

		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		// The popup window must be focusable for its content view to receive key events such as
		// Back.
		this.menu.setFocusable(true);
		v.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// 4 is KEYCODE_BACK; returning true keeps Back from also reaching the activity,
				// while every other key is passed on unhandled.
				if (keyCode == 4) {
					DocumentFragment.this
							.dismissOperateMenu(DocumentFragment.this
									.getActivity());
					handled = true;
				}
				return handled;
			}
		});
		// Any touch that reaches the menu's root view closes the menu and is consumed.
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				DocumentFragment.this.dismissOperateMenu(DocumentFragment.this
						.getActivity());
				return true;
			}
		});
        menuMoreView.setFocusable(true);
        menuMoreView.setFocusableInTouchMode(true);
        menuMore.setFocusable(true);
        // Same Back handling as the main menu; both menus close through dismissOperateMenu.
        menuMoreView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == 4) {
                    DocumentFragment.this
                            .dismissOperateMenu(DocumentFragment.this
                                    .getActivity());
                    handled = true;
                }
                return handled;
            }
        });
        menuMoreView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                DocumentFragment.this.dismissOperateMenu(DocumentFragment.this
                        .getActivity());
                return true;
            }
        });

		// With an empty stack the adapter shows the static files list, otherwise the list on top
		// of the stack; for example, after two lists are pushed, the second one is shown.
		if (this.viewStack.size() > 0) {
			this.adapter = new MyFileItemAdapter(getActivity(),
					this.viewStack.peek(), this);
		} else {
			this.adapter = new MyFileItemAdapter(getActivity(), files, this);
		}
		this.lv_files.setAdapter(this.adapter);
		this.lv_files.setOnItemClickListener(this);
		this.lv_files.setDividerHeight(1);
		this.lv_files.setDivider(getActivity().getResources().getDrawable(
				R.drawable.divider));
        mPullDownView.enableAutoFetchMore(true, 1);
        // Only records scroll positions into the three fields; the scroll-state callback does
        // nothing.
        lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                mFirstVisibleItem = firstVisibleItem;
                mVisibleItemCount = visibleItemCount;
                mTotalItemCount = totalItemCount;
            }
        });
		// Looked up in the activity, since the tab host and multi-select bar are outside this
		// fragment's own view.
		this.mTabHost = ((FragmentTabHost) getActivity().findViewById(
				android.R.id.tabhost));
		this.muti_layout = ((LinearLayout) getActivity().findViewById(
				R.id.multi_layout));
	}

	public void showKeyboard(View view)

	{
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService("input_method");
		// Both calls are made, first by window token and then directly for the view; flags of 0
		// request no special behaviour.
		imm.showSoftInputFromInputMethod(view.getApplicationWindowToken(), 0);

		imm.showSoftInput(view, 0);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService("input_method");
		// The hide call runs only when the input method manager reports it is active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	// Adapter over one FileItem list; it keeps the reference it is given rather than a copy, so
	// edits to that list appear after a data-set change notice.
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
			return this.files.size();
		}

		@Override
		public Object getItem(int position) {
			return this.files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so an item's id changes when items before it are added
			// or removed.
			return position;
		}

		// Rows are prebuilt and kept in the shared views list.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return DocumentFragment.views.get(position);
		}
	}
}
