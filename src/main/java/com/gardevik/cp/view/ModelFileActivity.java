/*
 * Lets the user browse a model's folder tree and open its views as PDFs. onCreate requests the
 * model's resource data, and the GETRESOURCE reply sets the root list and the flat list of all
 * views. Tapping a folder pushes either its sub-folders or its resolved views as a new level onto
 * viewStack and titleStack, with mPage as the current depth. The title bar's back button pops one
 * level. Tapping a view opens MuPDFActivity, online with a download URL and offline with a cached
 * copy or a fallback file.
 */
package com.gardevik.cp.view;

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
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.Constants;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;

public class ModelFileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback {
	
	private ListView myList;
	private MyAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Current depth: the index in viewStack and titleStack of the level on screen, where 0 is the
	 * root.
	 */
	private int mPage = 0;
	private String modelFileId;
	private String titleStr = "";
	private DocumentService documentService;
	/**
	 * The level currently shown; the adapter reads this field, so assigning it and calling
	 * notifyDataSetChanged switches the list.
	 */
	private ArrayList<ModelFileLayoutBean> dataList = new ArrayList<ModelFileLayoutBean>();
	/**
	 * All views of the model, used to resolve the view ids a folder lists into displayable beans.
	 */
	private ArrayList<ModelFileViewsBean> viewsList = new ArrayList<ModelFileViewsBean>();
	/**
	 * Each level's list, kept in step with titleStack so that index mPage holds the level on
	 * screen.
	 */
	private Stack<ArrayList<ModelFileLayoutBean>> viewStack = new Stack<ArrayList<ModelFileLayoutBean>>();
	private Stack<String> titleStack = new Stack<String>();
	private DocumentDao mDocumentDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modelfile);
		documentService = new DocumentService(ModelFileActivity.this);
		// Assumes the starting intent carries extras; getExtras returns null otherwise and this
		// line would throw.
		modelFileId = getIntent().getExtras().getString("modelId");
		titleStr = getIntent().getExtras().getString("fileName");
		
		// The root title sits at index 0 of titleStack, matching the root list that the
		// GETRESOURCE reply pushes at index 0 of viewStack.
		titleStack.push(titleStr);
		setTitle(ModelFileActivity.this);
		initViews();
		// Only the offline branch of onItemClick uses the DAO, to check download state.
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
	}
	
	
	private void initViews() {
		myList = (ListView) findViewById(R.id.modelfile_list);
		myList.setOnItemClickListener(this);
		inflater = LayoutInflater.from(this);
		adapter = new MyAdapter(this, inflater);
		myList.setAdapter(adapter);
		// Loading is asynchronous: the result arrives through onCallback, and until then the list
		// is empty.
		documentService.getResource(modelFileId,this);
	}
	
	/**
	 * Builds the title bar as maps of view id to text, background and listener for TitleUtil; the
	 * left button's listener is this activity, so its clicks reach onClick as back navigation.
	 */
	public void setTitle(Activity context) {
		int titlelayoutId = R.layout.common_titlebar;
		Map<String, Object> titleDatas = new HashMap<String, Object>();
		int titlelayout_id = R.id.common_titlebar_layout;
		titleDatas.put("layoutId", titlelayoutId);
		titleDatas.put("parent_id", titlelayout_id);

		List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> leftMap = new HashMap<String, Object>();
		leftMap.put("view_id", R.id.common_titlebarleft_btn);
		leftMap.put("view_text", this.getString(R.string.app_title_lefttxt2));
		leftMap.put("view_bg",R.color.transparent);
		leftMap.put("view_listener", this);
		viewDatas.add(leftMap);

		Map<String, Object> centerMap = new HashMap<String, Object>();
		centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
		// The current titleStr is shortened through Util.subStringForName with a width of 8, so
		// each setTitle call shows the title of the level on screen.
		centerMap.put("view_text", Util.subStringForName(titleStr, 8));
		viewDatas.add(centerMap);

		Map<String, Object> rightRoot = new HashMap<String, Object>();
		rightRoot.put("view_id", R.id.common_titlebarroot_btn);
		viewDatas.add(rightRoot);

		Map<String, Object> rightMap = new HashMap<String, Object>();
		rightMap.put("view_id", R.id.common_titlebarright_btn);
		viewDatas.add(rightMap);

		TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, false);
	}

	@Override
	public void onCallback(final Object object, boolean run, int callbackType) {
		// Both handled types are forwarded unchanged to mHandler so the UI work runs in
		// handleMessage; any other callback type is ignored.
		if (mHandler != null) {
			Message message = new Message();
			switch (callbackType) {
			case Constants.GETRESOURCE:
				message.obj = object;
				message.what = callbackType;
				mHandler.sendMessage(message);
				break;
			 case Constants.MODELERROR:
			    message.obj = object; 
			    message.what = callbackType; 
			    mHandler.sendMessage(message); 
			    break;
			}
		}
	}
	
	

	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETRESOURCE:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map_data = (HashMap<String, Object>) msg.obj;
				dataList = (ArrayList<ModelFileLayoutBean>) map_data.get("layouts");
				// This push places the root list at index 0, which mPage 0 refers to when back
				// navigation returns to the root.
				viewStack.push(dataList);
				viewsList = (ArrayList<ModelFileViewsBean>) map_data.get("views");
				adapter.notifyDataSetChanged();
				break;
			case Constants.MODELERROR:
			     Toast.makeText(ModelFileActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			     break;
			}
		};
		
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch(view.getId()){
		// Only rows whose root view carries this id react to a tap; any other row view falls
		// through.
		case R.id.modelfile_list_item_layout:
			try {
				// The tapped row's name becomes titleStr before the new level is pushed, so it is
				// the title recorded for that level.
				titleStr = dataList.get(position).getName();
                // Type 0 marks a folder; any other type is treated as a view opened as a PDF.
                if (dataList.get(position).getType() == 0) {
                	// Folder: show its sub-folders, or else its views
                	if (NetworkUtil.isAvailable(this)) {
                		// A folder with sub-folders shows them; an empty sub-folder array means
                		// the folder holds views instead.
                		if (new JSONArray(dataList.get(position).getFoldersStr()).length()>0) {
                			 dataList = Util.parseModelLayout(dataList.get(position).getFoldersStr());
                			 viewStack.push(dataList);
                			 titleStack.push(titleStr);
                             mPage++;
                             adapter.notifyDataSetChanged();
                             setTitle(ModelFileActivity.this);
						}else{
							ArrayList<ModelFileLayoutBean> tempLayoutBean = new ArrayList<ModelFileLayoutBean>();
							// Each view id in the folder's views array is looked up in viewsList,
							// e.g. an array of two ids yields two beans in the new level.
							for (int i = 0; i < new JSONArray(dataList.get(position).getViewsStr()).length(); i++) {
								tempLayoutBean.add(Util.getModelLayoutById(new JSONArray(dataList.get(position).getViewsStr()).get(i).toString(), viewsList));
							}
							dataList = tempLayoutBean;
							viewStack.push(dataList);
							titleStack.push(titleStr);
							mPage++;
							adapter.notifyDataSetChanged();
							setTitle(ModelFileActivity.this);
						}
					}else{
						Toast.makeText(ModelFileActivity.this, "网络不可用，请检查网络！", Toast.LENGTH_SHORT).show();
					}
                    
                } else {
					if (NetworkUtil.isAvailable(this)) {
						// Online, the PDF is fetched from a URL built from the workspace, the
						// model id, the PDF path taken from the representations and the current
						// token, and MuPDFActivity receives it as downloadUrl.
						String downlod_url = Constants.api_getResourceBypath;
						String url = String.format(downlod_url,Constants.currentWorkspaceId,modelFileId,Util.getModelPDFPath(dataList.get(position).getRepresentationsStr()),Constants.currentToken);
						BluePrintBean blueprint = new BluePrintBean();
						blueprint.setId(dataList.get(position).getId());
						blueprint.setName(dataList.get(position).getName());
						Intent intent = new Intent(ModelFileActivity.this,MuPDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						Bundle bundle = new Bundle();
						bundle.putSerializable("bluePrint", blueprint);
						bundle.putString("downloadUrl", url);
						intent.putExtras(bundle);
						intent.putExtra("horizontalscrolling", false);
						startActivity(intent);
					}else{
						// Offline: fall back to a cached copy
						String destDir = FileCache.getCacheDir("document");
						String filename = dataList.get(position).getId()+ ".pdf";  
						File file = new File(FileDownloadService.SD_PATH.concat(modelFileId));
					    if (new File(destDir, filename).exists()) {  
					          String destfile = destDir + "/"+ filename;  
					          BluePrintBean blueprint = new BluePrintBean();
							  blueprint.setId(dataList.get(position).getId());
							  blueprint.setName(dataList.get(position).getName());
							  Intent intent = new Intent(ModelFileActivity.this,MuPDFActivity.class);
							  intent.setAction(Intent.ACTION_VIEW);
							  Bundle bundle = new Bundle();
							  bundle.putSerializable("bluePrint", blueprint);
							  intent.putExtras(bundle);
							  intent.putExtra("verticalscrolling", false);
							  startActivity(intent);
					      }else if(mDocumentDao.isDownComplete(modelFileId)){
					    	  Util.openFile(ModelFileActivity.this, file);
					      }else if (mDocumentDao.getFileItemType(modelFileId) == 1 && file.exists()) {
					    	  Util.openFile(ModelFileActivity.this, file);
					      }else{
					    	  Toast.makeText(this, this.getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
					      }
					}
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
		
	/**
	 * Shows only the names of the current level; it holds no list of its own and always reads the
	 * outer dataList.
	 */
	private class MyAdapter extends BaseAdapter{

		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context context, LayoutInflater inflater) {
			this.context = context;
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
			// A new row is inflated on every call and convertView is not reused.
			View view = inflater.inflate(R.layout.modelfile_list_item, null, false);
			TextView modelFileName = (TextView) view.findViewById(R.id.modelfile_name);
			modelFileName.setText(dataList.get(position).getName());
			return view;
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_titlebarleft_btn:
			// Go back one level if inside a folder, otherwise close
			if (mPage > 0) {
				mPage--;
				dataList = viewStack.elementAt(mPage);
				if (!viewStack.isEmpty())
					viewStack.pop();
				adapter.notifyDataSetChanged();
				titleStr = titleStack.elementAt(mPage);
				if (!titleStack.isEmpty())
					titleStack.pop();
				setTitle(ModelFileActivity.this);

			}else{
				finish();
			}
			break;
		}
		
	}
}
