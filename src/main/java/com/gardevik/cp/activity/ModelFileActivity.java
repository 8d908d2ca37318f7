/*
 * Browses a model's folder tree as a list and opens the chosen document as a PDF. onCreate reads
 * the model id, folder name and workspace from the intent extras and asks DocumentService for the
 * model's resources. The result comes back through onCallback, which posts it to mHandler; the
 * handler stores the root layouts and the full view list. Opening a folder pushes its child list
 * and name onto viewStack and titleStack and increments mPage. The title bar's left button pops
 * one level and closes the screen at the root. Choosing a file opens MuPDFActivity with a download
 * URL when a network is available. Without a network it opens a cached copy, falling back to the
 * model file on storage.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.ModelFileLayoutBean;
import com.gardevik.cp.bean.ModelFileViewsBean;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;

public class ModelFileActivity extends XieZhuBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	private String modelFileId;
	private DocumentService documentService;

	/**
	 * The list shown right now; MyAdapter reads this field on every call, so reassigning it and
	 * calling notifyDataSetChanged switches the page.
	 */
	private ArrayList<ModelFileLayoutBean> dataList = new ArrayList<ModelFileLayoutBean>();

	/**
	 * Every view of the model from the service result; leaf folders look up their entries in this
	 * list by id.
	 */
	private ArrayList<ModelFileViewsBean> viewsList = new ArrayList<ModelFileViewsBean>();

	/**
	 * Index of the current level in viewStack and titleStack. Once the root list has arrived,
	 * mPage is always the size of either stack minus one.
	 */
	private int mPage = 0;
	private Stack<ArrayList<ModelFileLayoutBean>> viewStack = new Stack<ArrayList<ModelFileLayoutBean>>();
	private Stack<String> titleStack = new Stack<String>();
	private ListView myList;
	private LayoutInflater inflater;
	private MyAdapter adapter;
	private String titleStr = "";// 标题栏移动设置标题（或当前文件夹名）
	private DocumentDao mDocumentDao;
	private String workspaceId;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The first response becomes level 0 of viewStack, matching the title pushed in
			// onCreate.
			case Constants.GETRESOURCE:
				HashMap<String, Object> resourceMap = (HashMap<String, Object>) msg.obj;
				dataList = (ArrayList<ModelFileLayoutBean>) resourceMap.get("layouts");
				viewStack.push(dataList);
				viewsList = (ArrayList<ModelFileViewsBean>) resourceMap.get("views");
				adapter.notifyDataSetChanged();
				break;
			case Constants.MODELERROR:
				Toast.makeText(ModelFileActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.modelfile);
		documentService = new DocumentService(this);
		// getExtras() must not be null here, so callers have to pass modelId, fileName and, when
		// they have one, workspaceId.
		modelFileId = this.getIntent().getExtras().getString("modelId");
		titleStr = this.getIntent().getExtras().getString("fileName");
		workspaceId = this.getIntent().getExtras().getString("workspaceId");
		titleStack.push(titleStr);
		this.setTitle(this);
		initViews();
		// The DAO comes from a shared object registry; it is only used on the offline file path of
		// onItemClick.
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
	}

	private void initViews() {
		myList = (ListView) findViewById(R.id.modelfile_list);
		myList.setOnItemClickListener(this);
		inflater = LayoutInflater.from(this);
		adapter = new MyAdapter(this, inflater);
		myList.setAdapter(adapter);

		documentService.getResource(modelFileId, this);
	}

	public void setTitle(Activity ctx) {

		Map<String, Object> childGroupInfo = new HashMap<String, Object>();
		childGroupInfo.put("layoutId", R.layout.common_titlebar);
		childGroupInfo.put("parent_id", R.id.common_titlebar_layout);

		List<Map<String, Object>> childItemInfo = new ArrayList<Map<String, Object>>();
		Map<String, Object> childItemInfoItem = new HashMap<String, Object>();
		childItemInfoItem.put("view_id", R.id.common_titlebarleft_btn);
		childItemInfoItem.put("view_text", this
				.getString(R.string.app_title_lefttxt2));
		childItemInfoItem.put("view_bg", R.color.transparent);
		childItemInfoItem.put("view_listener", this);
		childItemInfo.add(childItemInfoItem);

		childItemInfoItem = new HashMap<String, Object>();
		childItemInfoItem.put("view_id", R.id.common_titlebarcenter_txtv);
		// The folder name is passed through Util.subStringForName with a limit of 8 before it is
		// shown.
		childItemInfoItem.put("view_text", Util.subStringForName(titleStr, 8));
		childItemInfo.add(childItemInfoItem);

		childItemInfoItem = new HashMap<String, Object>();
		childItemInfoItem.put("view_id", R.id.common_titlebarroot_btn);
		childItemInfo.add(childItemInfoItem);

		childItemInfoItem = new HashMap<String, Object>();
		childItemInfoItem.put("view_id", R.id.common_titlebarright_btn);
		childItemInfo.add(childItemInfoItem);

		TitleUtil.getTitleUtil().setTitle(ctx, childGroupInfo, childItemInfo,
				false);
	}

	// 回调函数
	public void onCallback(Object item, boolean isSuccess, int code) {

		if (mHandler != null) {
			Message msg = new Message();
			switch (code) {
			case Constants.GETRESOURCE:
				msg.obj = item;
				msg.what = code;
				mHandler.sendMessage(msg);
				break;
			case Constants.MODELERROR:
				msg.obj = item;
				msg.what = code;
				mHandler.sendMessage(msg);
				break;
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only rows whose root view has this id respond to a tap.
		if (view.getId() == R.id.modelfile_list_item_layout) {
			try {
				// titleStr is updated before the type is checked, so after tapping a file the
				// stored name is the file's, although the title bar is not redrawn.
				titleStr = dataList.get(position)
						.getName();
				// Type 0 is a folder, and any other type is opened as a document.
				if (dataList.get(position).getType() == 0) {
					if (NetworkUtil.isAvailable(this)) {
						// A folder that has subfolders shows them. A folder without subfolders
						// instead lists its views, each id being resolved against viewsList. For
						// example, a folder whose views array is ["a","b"] becomes a two-row list.
						if (new JSONArray(dataList.get(position)
								.getFoldersStr()).length() > 0) {
							dataList = Util
									.parseModelLayout(dataList.get(
											position).getFoldersStr());
							// Push the new list and its name together and then increment mPage;
							// the back handler relies on all three staying in step.
							viewStack.push(dataList);
							titleStack.push(titleStr);
							mPage++;
							adapter.notifyDataSetChanged();
							this.setTitle(this);
						} else {
							ArrayList<ModelFileLayoutBean> dataList2 = new ArrayList<ModelFileLayoutBean>();
							for (int i = 0; i < new JSONArray(
									dataList.get(position)
											.getViewsStr()).length(); i++) {
								ModelFileLayoutBean bean = Util
										.getModelLayoutById(new JSONArray(
												dataList.get(
														position).getViewsStr())
												.get(i).toString(), viewsList);
								dataList2.add(bean);
							}
							dataList = dataList2;
							viewStack.push(dataList);
							titleStack.push(titleStr);
							mPage++;
							adapter.notifyDataSetChanged();
							this.setTitle(this);
						}
					} else {
						Toast.makeText(this, "网络不可用，请检查网络！",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (NetworkUtil.isAvailable(this)) {
						// Falls back to the global workspace id when the intent gave none. The URL
						// is built from the workspace, the model id, the PDF path taken from the
						// item's representations, and the current token.
						String currentWorkspaceId = workspaceId == null ? Constants
								.getWorkspaceId() : workspaceId;
						String actOne_getResourceBypath = String.format(
								Constants.api_getResourceBypath, currentWorkspaceId,
								modelFileId, Util.getModelPDFPath(dataList
										.get(position).getRepresentationsStr()),
								Constants.currentToken);
						BluePrintBean bean = new BluePrintBean();
						bean.setId(dataList.get(position).getId());
						bean.setName(dataList.get(position).getName());
						Intent intent = new Intent(this, MuPDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						Bundle bundle = new Bundle();
						bundle.putSerializable("bluePrint", bean);
						bundle.putString("downloadUrl",
								actOne_getResourceBypath);
						intent.putExtras(bundle);
						intent.putExtra("horizontalscrolling", false);
						startActivity(intent);
					} else {
						String dir_path = FileCache.getCacheDir("document");
						String filename = dataList.get(position).getId()
								+ ".pdf";
						File file = new File(FileDownloadService.SD_PATH
								.concat(modelFileId));
						File document = new File(dir_path, filename);
						if (document.exists()) {
							String actOne_getResourceBypath = dir_path + "/"
									+ filename;
							BluePrintBean bean = new BluePrintBean();
							bean.setId(dataList.get(position).getId());
							bean.setName(dataList.get(position).getName());
							Intent intent = new Intent(this,
									MuPDFActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							Bundle bundle = new Bundle();
							bundle.putSerializable("bluePrint", bean);
							intent.putExtras(bundle);
							intent.putExtra("verticalscrolling", false);
							startActivity(intent);
						} else {
							// Without a cached PDF, the whole model file under SD_PATH is opened.
							// This happens when the DAO reports its download as complete, or when
							// the item type is 1 and the file is present; otherwise a toast says
							// the network is unavailable.
							if (mDocumentDao.isDownComplete(modelFileId)) {
								Util.openFile(this, file);
							} else {
								if (mDocumentDao.getFileItemType(modelFileId) == 1) {
									if (file.exists()) {
										Util.openFile(this, file);
									} else {
										Toast.makeText(this,
												getString(R.string.network_unable),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(this,
											getString(R.string.network_unable),
											Toast.LENGTH_SHORT).show();
								}

							}
						}
					}
				}
			} catch (JSONException e) {
				// A folder or views string that is not valid JSON leaves the list unchanged and
				// only logs the error.
				e.printStackTrace();
			}
		}
	}

	private class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context ctx, LayoutInflater inflater) {
			this.context = ctx;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for each position, and its name comes straight from the
			// current dataList.
			View item = inflater.inflate(R.layout.modelfile_list_item, null,
					false);
			TextView modelfileName = (TextView) item
					.findViewById(R.id.modelfile_name);
			modelfileName.setText(dataList.get(position).getName());
			return item;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_layout:
			// Back from level n: mPage becomes n-1, and dataList and titleStr are read from that
			// index before the top entry is popped. For example, with stacks of size 2 and mPage
			// 1, index 0 is shown and each stack drops to size 1.
			if (mPage > 0) {
				mPage--;
				dataList = viewStack.elementAt(mPage);
				if (!viewStack.isEmpty()) {
					viewStack.pop();
				}
				adapter.notifyDataSetChanged();

				titleStr = titleStack.elementAt(mPage);
				if (!titleStack.isEmpty()) {
					titleStack.pop();
				}
				this.setTitle(this);
			} else {
				// At the root, the same button closes the screen.
				this.finish();
			}
			break;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}
}
