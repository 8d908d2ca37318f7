/*
 * Lists the documents that the local DocumentDao records as fully downloaded, lets the user tick
 * several of them and delete the ticked ones, and opens a tapped one from the download folder.
 * After the view is created, initView sets up the list, the empty text and the delete bar, then
 * getDownloadList wraps each completed FileItem in a FileItemBean and hands the list to
 * CustomAdapter. Ticked beans are kept in selectMap, keyed by list position; each row's checkbox
 * listener fills it, and deletion or leaving choose mode empties it. The choose-mode flags live on
 * the hosting OfflineListActivity, which every check casts to, so the fragment must be hosted by
 * that activity.
 */
package com.gardevik.cp.activity.document;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.common.http.download.DocOfflineInfo;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 离线资料Fragment
 *
 */
public class DocDownloadListFragment extends Fragment {
	private View mRet;
	private PullToRefreshSwipeMenuListView listview;
	/**
	 * Static, so it is shared by every instance of this fragment; it gains the checkbox of each
	 * newly inflated row and is emptied in onDestroyView.
	 */
	public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
	
	/**
	 * Replaced by the DAO result in getDownloadList, and only its "complete" entry is read.
	 */
	private Map<String, List<FileItem>> downloadHashMap = new HashMap<String, List<FileItem>>();
	
	List<FileItemBean> downloadComplete = new ArrayList<FileItemBean>();//下载完成库
	
	private CustomAdapter adapter;

	private LinearLayout layoutBottom;
	
	private DocumentDao documentDao;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRet = inflater.inflate(R.layout.activity_task_attach_list, container, false);
		return mRet;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		getDownloadList();
	}

	@Override
	public void onDestroyView() {
		checkBoxList.clear();
		super.onDestroyView();
	}

	private void initView() {
		listview =  (PullToRefreshSwipeMenuListView) mRet.findViewById(R.id.listview);
		layoutBottom = (LinearLayout) mRet.findViewById(R.id.layout_bottom);
	
		TextView view = (TextView) mRet.findViewById(R.id.tv_nodate);
		view.setText(getResources().getString(R.string.nodata_download));
		// The list shows this text view whenever the adapter has no rows.
		listview.setEmptyView(view);	
		
		adapter = new CustomAdapter(getActivity());
		// Pull-to-refresh and load-more are both off, so the list is filled once from the
		// database.
		listview.setPullRefreshEnable(false);
		listview.setPullLoadEnable(false);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClickListener);
		layoutBottom.setOnClickListener(onClickListener);
	}

	
	private void getDownloadList(){
		//获取数据库中已下载的数据
		documentDao = new DocumentDao(getActivity());
		downloadHashMap = documentDao.getDownloadInfos();
		// When the map is null, the adapter still receives the empty list below, and the empty
		// text shows.
		if(downloadHashMap != null){
			List<FileItem> list = downloadHashMap.get("complete");
			if(!StringUtil.isListEmpty(list)){	//将已下载完成的文件包装为FileItemBean
				for(FileItem fileItem : list){
					FileItemBean item = new FileItemBean();
					item.file = fileItem;
				downloadComplete.add(item);
				}
			}	
		}
		adapter.setData(downloadComplete);
	}

	class CustomAdapter extends XieZhuBaseAdapter<FileItemBean> {
		private Context context;
		public CustomAdapter(Context ctx){
			this.context = ctx;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view = convertView;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.item_doc_offline, null);
				viewHolder.tvFilename = (TextView) view
						.findViewById(R.id.tv_file_name);
				viewHolder.tvSize = (TextView) view
						.findViewById(R.id.tv_file_size);
				viewHolder.ivFile = (ImageView) view.findViewById(R.id.iv_file_icon);				 
				viewHolder.layoutDownload = (LinearLayout) view.findViewById(R.id.layout_download);
				viewHolder.ivDownload = (ImageView) view.findViewById(R.id.iv_download);
				viewHolder.tvDownload = (TextView) view.findViewById(R.id.tv_download);
				viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
				viewHolder.checkBox = (CheckBox) view.findViewById(R.id.cb_choose);

				view.setTag(viewHolder);
				checkBoxList.add(viewHolder.checkBox);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			FileItemBean choosenOffline = (FileItemBean) getItem(position);
			if(choosenOffline != null){			
				// Rows here only come from the "complete" list, so the size, download icon and
				// progress bar are hidden and only the green success label shows.
				viewHolder.tvSize.setVisibility(View.GONE);
				viewHolder.ivDownload.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.GONE);
				String fileName = choosenOffline.file.getFullName();
				// Uses the text after the last dot as the icon key: "report.PDF" gives lastIndexOf
				// 6 and then "pdf"; a name with no dot gives -1, so the whole lowercased name is
				// used.
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1,
						fileName.length()).toLowerCase();
				 viewHolder.ivFile.setImageResource(Util.getFileIcon(ext));
				 viewHolder.tvFilename.setText(fileName);					 
				 viewHolder.tvDownload.setText(getActivity().getResources().getString(R.string.download_success));
				 viewHolder.tvDownload.setTextColor(context.getResources().getColor(R.color.common_green));
				 // Outside choose mode, the recycled checkbox is cleared before its state is
				 // rebuilt below.
				 if (!((OfflineListActivity)getActivity()).isChooseMode){
					 viewHolder.checkBox.setChecked(false);
				 }
		
				 // Installs this bean's selection listener first and then sets the checked state,
				 // so the listener sees that state.
				 setAdapterCheckbox(viewHolder.checkBox, choosenOffline, position);
				 
				 // A direct tap on the checkbox switches the host into choose mode, refreshes its
				 // title and shows the delete bar.
				 viewHolder.checkBox.setOnClickListener(new AdapterClickListener());
			}
			return view;
		}
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they shift when a row is removed.
			return position;
		}

		class AdapterClickListener implements View.OnClickListener{
			private DocOfflineInfo bean;
			private int pos;
			private ViewHolder viewHolder;
			
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.cb_choose){
					if(view instanceof CheckBox){
						((OfflineListActivity) getActivity()).isChooseMode = true;
						((OfflineListActivity) getActivity()).initTitle();
						handlerBottomView();
					}
				}
			}

		}

		final class ViewHolder {
			 TextView tvFilename;
			 ImageView ivFile;
			 TextView tvSize;
			 LinearLayout layoutDownload;
			 ImageView ivDownload;
			 TextView tvDownload;
			 ProgressBar progressBar;
			 CheckBox checkBox;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.layout_bottom){
				// A tap on the bottom bar deletes every selected document.
				deleteRealmObj();
			}
		}
	};
	
	
	/**
	 * When isMode is false, the selections are dropped and the bar is re-evaluated from the host's
	 * isChooseMode flag; when ischooseAll is true, the refresh rebinds the rows so that
	 * setAdapterCheckbox ticks each bound row.
	 */
	public void setChooseMode(boolean ischooseAll, boolean isMode) {
		if (!isMode) {
			adapter.notifyDataSetChanged();
			selectMap.clear();
			handlerBottomView();
		}
		if (ischooseAll) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public class FileItemBean{
		public FileItem file;
		/**
		 * The checkbox listener sets these to the row's latest check state and position.
		 */
		public boolean isSelect;
		public int position;
	}
	
	
	/**
	 * Holds the selected beans keyed by adapter position; deleteRealmObj removes each entry as it
	 * deletes it, and leaving choose mode clears the map.
	 */
	private Map <Integer, FileItemBean> selectMap = new HashMap<Integer, FileItemBean>();
	/**
	 * 已下载CheckBox点击事件
	 * 
	 * @param checkBox
	 * @param bean
	 * @param position
	 */
	private void setAdapterCheckbox(CheckBox checkBox, final FileItemBean bean, final int position) {
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// A checked box adds the bean under its position and an unchecked one removes it;
				// the bar is re-evaluated either way.
				bean.isSelect = isChecked;
				bean.position = position;
				if (isChecked) {
					if (!selectMap.containsKey(position)) {
						selectMap.put(position, bean);
					}
				} else {
					if (selectMap.containsKey(position)) {
						selectMap.remove(position);
					}
				}
				handlerBottomView();// 处理底部栏视图
			}
		});
		if (((OfflineListActivity) getActivity()).isAllChooseMode){
			// Unchecking first guarantees a change, so the listener fires with true and the bean
			// lands in selectMap even if the box was already checked.
			checkBox.setChecked(false);
			checkBox.setChecked(true);
		}else{
			if (selectMap != null && selectMap.size() > 0){
				boolean equals = false;
				// Matches by file id rather than position: a row is shown ticked when any selected
				// bean has the same non-empty id.
				for (Integer key : selectMap.keySet()) {
					FileItemBean fileBean = selectMap.get(key);
					if (!TextUtils.isEmpty(fileBean.file.getId()) && !TextUtils.isEmpty(bean.file.getId()) && fileBean.file.getId().equals(bean.file.getId())){
						equals = true;
						break;
					}
				}
				
				if (equals){
					checkBox.setChecked(true);
				}else{
					checkBox.setChecked(false);
				}
			}else{
				checkBox.setChecked(false);
			}
		}
	}
	private void handlerBottomView() {
		// Visibility follows only the host's isChooseMode flag, not whether anything is selected.
		if (((OfflineListActivity) getActivity()).isChooseMode) {
			layoutBottom.setVisibility(View.VISIBLE);
		} else {
			layoutBottom.setVisibility(View.GONE);
		}
	}

	private void deleteRealmObj(){
		if (selectMap != null && selectMap.size() > 0) {
			Iterator<Integer> iterator = selectMap.keySet().iterator();
			while (iterator.hasNext()) {
				// For each selected bean, removes its record through the DAO by file id, drops it
				// from the adapter, and deletes the map entry through the iterator, which avoids a
				// ConcurrentModificationException during the loop.
				FileItemBean fileBean = selectMap.get(iterator.next());
				//删除本地以及数据库中的对象
				String id = fileBean.file.getId();
				documentDao.deleteById(id);
				//更新UI
				adapter.removeData(fileBean);	
				iterator.remove();
				handlerBottomView();
			}
		}
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// The clicked position is one more than the adapter index, so position 1 opens the
			// first document.
			FileItemBean f = (FileItemBean) adapter
					.getItem(position - 1);
			if (f != null && f.file != null && !TextUtils.isEmpty(f.file.getFullName())){
				String name = f.file.getFullName();
				// The full name is appended to SD_PATH as it stands, with no separator added here.
				File file = new File(FileDownloadService.SD_PATH + name);
				Util.openFile(getActivity(), file);
			}
		}
	};
	
}
