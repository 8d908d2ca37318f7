/*
 * Uploads a batch of local page images one at a time, then asks the server to merge them into one
 * attachment of a task step or one document file. The mode comes from the launching Intent's
 * flags: 10 uses the task attachment endpoints and then opens AttachListActivity, and 11 uses the
 * document endpoints and returns to the caller. Each upload gets its own MyProgressListener and
 * LoadResponse. These update the shared UploadFile in fileList and record its result in
 * loadFileList, while the grid adapter redraws from fileList. The merge request goes out through
 * createFile only when every file has a result and none failed, and its callback customResponse
 * then navigates or finishes. Failed files are retried by tapping their grid cell.
 */
package com.gardevik.cp.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.UploadFile;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.uploadlibrary.listener.ProgressListener;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传
 *
 */
public class UploadListActivity extends XieZhuBaseActivity {

	/**
	 * Banner above the grid: initView fades it in with a stay-on-page warning, and the upload
	 * callbacks reuse it as a network notice.
	 */
	private TextView tvTop;
	private TextView tvNoData;
	private GridView gridView;
	private CustomAdapter adapter;
	
	/**
	 * Read only in mode 11 and sent as the parentId of the merged document.
	 */
	private String docParentId;//归档目录
	private String taskId;//任务id
	private String stepId;//任务步骤id
	private String workspaceId;
	/**
	 * Read only in mode 10 and sent both as attachmentId to the generate request and to the delete
	 * call.
	 */
	private String attachId;// 附件ID
	private String attachName;// 附件名称
	private Dialog commonDialog;
	
    private List<String> picCropList = new ArrayList<String>();//生成文件的图片集
    /**
     * The adapter's data. A file's index here is the position its listeners keep and the slot that
     * fileList.set writes back to.
     */
    private List<UploadFile> fileList = new ArrayList<UploadFile>();//所有文件数据集
    /**
     * Holds each file that has a result, success or failure, once. Its size against fileList
     * decides whether the batch has finished, and a retry removes the file until its new result
     * arrives.
     */
    private List<UploadFile> loadFileList = new ArrayList<UploadFile>();//上传后文件
    
	/**
	 * Set from Intent.getFlags(): 10 (REQUEST_CODE_ATTACH_LIST) selects task attachment mode and
	 * 11 selects document mode. With any other value, no upload or merge call is made.
	 */
	private int flag; // 用来标识是附件还是归档
	private static final int REQUEST_CODE_ATTACH_LIST = 10;
	private boolean isFromAttachList = false;// 是否是从附件列表显示
	/**
	 * Passed through unchanged to AttachListActivity.
	 */
	private boolean isRefresh = true;
	
	/**
	 * Mode 10 list from the caller; goAttachList appends attach to it before handing it on.
	 */
	private List<AttachmentBean> mTaskAttachments = new ArrayList<AttachmentBean>();
	private AttachmentBean attach;
	private TaskService mTaskService;
    /**
     * Created in onCreate on the main thread. TaskService results are posted here, so toasts and
     * finishing run on that thread.
     */
    private MsgHandler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 设置自定义标题
		setContentView(R.layout.activity_pic_upload);
		// getData must run before initView, because it replaces fileList, which initView hands to
		// the adapter; setTitle also needs attachName from it.
		getData();
		initView();
		setTitle(this);
		mTaskService=new TaskService(UploadListActivity.this);
		mHandler=new MsgHandler();
		// Starts every upload at once; results arrive later through the per-file listeners.
		uploadFiles();
	}
	
	/**
	 * 设置标题栏
	 * @param mActivity
	 */
	public void setTitle(Activity mActivity){
		// TitleUtil takes a layout description plus one map per title view. The left and right
		// buttons both route to onClickListener, and the center shows attachName.
		Map<String, Object> layoutMap = new HashMap<String, Object>();
		layoutMap.put("layoutId", R.layout.common_titlebar);
		layoutMap.put("parent_id", R.id.common_titlebar_layout);
		
		List<Map<String, Object>> titleList = new ArrayList<Map<String,Object>>();
		Map<String, Object> titleMap = new HashMap<String, Object>();
		titleMap.put("view_id", R.id.common_titlebarleft_btn);
		titleMap.put("view_text", getString(R.string.app_title_lefttxt2));
		titleMap.put("view_bg", R.color.transparent);
		titleMap.put("view_listener", onClickListener);
		titleList.add(titleMap);
		
		Map<String, Object> titleMap2 = new HashMap<String, Object>();
		titleMap2.put("view_id", R.id.common_titlebarcenter_txtv);
		titleMap2.put("view_text", attachName);
		titleList.add(titleMap2);
		
		Map<String, Object> titleMap3 = new HashMap<String, Object>();
		titleMap3.put("view_id", R.id.common_titlebarright_btn);
		titleMap3.put("view_text", getString(R.string.delete));
		titleMap3.put("view_bg", R.color.transparent);
		titleMap3.put("view_listener", onClickListener);
		titleList.add(titleMap3);
		
		TitleUtil.getTitleUtil().setTitle(mActivity, layoutMap, titleList, true);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		gridView = (GridView) findViewById(R.id.gridview);
		tvNoData=(TextView) findViewById(R.id.tv_nodate);	
		tvTop=(TextView) findViewById(R.id.tv_top);
		// The grid shows tvNoData when the adapter has no items.
		gridView.setEmptyView(tvNoData);
		adapter=new CustomAdapter(this);
		gridView.setAdapter(adapter);
		adapter.setData(fileList);
		gridView.setOnItemClickListener(onItemClickListener);
		tvTop.setText("文件上传过程请不要离开本页面");
		DialogUtil.setShowAnimation(tvTop, 1000);
		// Fades the banner out 3000 ms after its fade-in starts; the Handler posts to the thread
		// that creates it, the main thread here.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DialogUtil.setHideAnimation(tvTop, 1000);
			}
		}, 3000);
	}
	
	/**
	 * 标题栏点击事件
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Title bar buttons and dialog buttons share this one switch, since the dialogs are
			// given this same listener.
			switch (v.getId()) {
			case R.id.common_titlebarleft_btn:
			case R.id.common_titlebarleft_imgv:
			case R.id.common_titlebarleft_layout:
				// isAllSucc is true only once every file has a result and none failed; leaving any
				// earlier asks first.
				if (isAllSucc()) {
					finish();
				} else {
					// Both dialogs send their buttons back to this same listener, so the right
					// button deletes the task attachment, or leaves in document mode, whichever
					// dialog showed it.
					commonDialog = DialogUtil.showCommonDialog(
							UploadListActivity.this, getString(R.string.reminder),
							"离开本页面将导致文件上传取消", null, getString(R.string.continue_upload),
							getString(R.string.doc_del), onClickListener,
							onClickListener);
				}
				break;
			case R.id.common_titlebarright_btn:
				commonDialog = DialogUtil.showCommonDialog(
						UploadListActivity.this,
						getString(R.string.reminder),
						"是否删除文档", null, getString(R.string.cancel),
						getString(R.string.doc_del),onClickListener, onClickListener);
				break;
			case R.id.commondialog_left_btn:
				if (commonDialog != null) {
					commonDialog.dismiss();
				}
				break;
			case R.id.commondialog_right_btn:
				if (commonDialog != null) {
					commonDialog.dismiss();
				}
				// In mode 10 the activity stays open until MsgHandler receives the delete result;
				// in other modes this button just closes it.
				if (REQUEST_CODE_ATTACH_LIST == flag) {
					deletTaskInfoAttachment();
				} else {
					finish();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * ITEM点击事件
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position is an index into fileList, because fileList is the adapter's data.
			UploadFile file = (UploadFile) adapter.getItem(position);
			if (file == null)
				return;
			if (file.isFailedUpload) {// 如果是上传出错，点击重新上传
				// Removing the file first makes isAllLoad count it as pending again, so the merge
				// waits for the retry's result; LoadResponse or handlerUploadFail adds it back.
				loadFileList.remove(file);
				uploadFile(position, file);
			}
		}
	};
	
	/**
	 * Callback of the merge request. On failure every file is flagged failed, so each one must be
	 * tapped and uploaded again before createFile proceeds. For example, with 3 files, retrying 2
	 * leaves the third flagged in loadFileList, and isAllSucc stays false.
	 */
	IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            ToastUtils.show(UploadListActivity.this, "文件生成失败，请重新上传");
            for(UploadFile file:fileList){
            	file.isFailedUpload=true;
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
        	LogMgr.d("******onResponseSuccess");
        	ProgressUtil.dismissProgressDialog();
        	// Mode 10 hands over to AttachListActivity, whose result onActivityResult passes back;
        	// mode 11 returns RESULT_OK directly.
        	if (REQUEST_CODE_ATTACH_LIST == flag) {
        		ToastUtils.show(UploadListActivity.this, "文件正在合成中，请到附件列表查看生成结果");
        		goAttachList();
			}
        	if (11 == flag) {
        		ToastUtils.show(UploadListActivity.this, "文件正在合成中，请稍后刷新文档查看");
        		finishUI();
			}
        }
    };
    
    /**
     * Forwards TaskService results to mHandler as Messages. A DELETETASKINFOATTACHMENT success
     * carries obj, and any failure becomes what -1; successes of other operation types send
     * nothing.
     */
    ThreadCallback callback=new ThreadCallback() {
    	@Override
    	public void onCallback(Object obj, boolean istrue, int oper_type) {
    		if (mHandler != null) {
				Message msg=new Message();
    			if(istrue){
    				if(oper_type == Constants.DELETETASKINFOATTACHMENT){
    					msg.what=Constants.DELETETASKINFOATTACHMENT;
    					msg.obj=obj;
    					mHandler.sendMessage(msg);
    				}
    			}else{
    				msg.what=-1;
    				mHandler.sendMessage(msg);
    			}
    		}
    	}
    };
	
	/**
	 * 获取传递数据
	 */
	@SuppressWarnings("unchecked")
	private void getData() {
		Intent intent = getIntent();
		if(intent != null){
			attachName = intent.getStringExtra("fileName");
			LogMgr.e("=========="+attachId);
			// Paths of the image files to upload. When this is null or empty, getUploadList
			// returns null and uploadFiles does nothing.
			picCropList = (List<String>) intent.getSerializableExtra("picCropList");
			fileList=getUploadList();
			workspaceId = intent.getStringExtra("workspaceId");
			isFromAttachList = getIntent().getBooleanExtra("isFromAttachList", false);

			// The mode travels as the Intent's flags value, not as an extra.
			flag = intent.getFlags();
			attach = (AttachmentBean) intent.getSerializableExtra("attach");
			isRefresh=getIntent().getBooleanExtra("isRefresh", true);
			
			// Falls back to the app-wide workspace id when the caller sends none.
			if(TextUtils.isEmpty(workspaceId)){
				workspaceId = Constants.getWorkspaceId();
			}
			
			// Only mode 10 reads the task, step and attachment ids, which build the upload,
			// generate and delete requests.
			if(REQUEST_CODE_ATTACH_LIST == flag){
				attachId = intent.getStringExtra("fileId");
				mTaskAttachments =(List<AttachmentBean>) getIntent().getSerializableExtra("mTaskAttachments");
				taskId = intent.getStringExtra("taskId");
				stepId = intent.getStringExtra("stepId");
			}
			
			if(11 == flag){
				docParentId = intent.getStringExtra("parentId");
			}
		}
	}
	
	/**
	 * 获取文件列表信息
	 */
	private List<UploadFile> getUploadList(){
		if(StringUtil.isListEmpty(picCropList)){
			return null;
		}
		List<UploadFile> fileList=new ArrayList<UploadFile>();
		for (String picPath:picCropList) {
			UploadFile mFile=new UploadFile();
			File file=new File(picPath);
			mFile.picPath=picPath;
			// File.length() returns 0 for a path that does not exist, so fileSize is 0 in that
			// case.
			mFile.fileSize=file.length();
			// The name is the part after the last separator, e.g. /a/b/p1.jpg gives p1.jpg. With
			// no separator, lastIndexOf is -1 and the whole path is kept.
			int index =picPath.lastIndexOf(File.separator);
			mFile.fileName = picPath.substring(index + 1);
			fileList.add(mFile);
		}		
		return fileList;
	}
	
	/**
	 * 批量上传文件
	 */
	private void uploadFiles(){
		if(StringUtil.isListEmpty(fileList)){
			return;
		}
		// This dialog stays up until every file has a result (handlerUploadFail) or the merge
		// request answers (customResponse).
		ProgressUtil.showProgressDialog(UploadListActivity.this, getResources().getString(R.string.dialog_doing));
		// i is the file's fileList index, which its listener and response keep for later updates.
		for(int i=0;i<fileList.size();i++){
			uploadFile(i, fileList.get(i));
		}
	}
	
	/**
	 * 单个文件上传
	 * @param position
	 * @param file
	 */
	private void uploadFile(int position,UploadFile file){
		// Dispatches on flag; for any mode other than 10 or 11, nothing is sent.
		if(REQUEST_CODE_ATTACH_LIST == flag){
			uploadTaskFile(position, file);
		}
		if(11 == flag){
			uploadDocFile(position, file);
		}
	}
	
	/**
	 * 上传任务文件
	 */
	private void uploadTaskFile(int position,UploadFile file){
		if(file==null){
			return;
		}
		// Size and name travel as query parameters. The file goes to okHttpUtils.uploadFile
		// together with a progress listener and a result callback, both bound to this position and
		// file.
		String url = String.format("https://app.example/coqui/api/v2016/%1$s/task/%2$s/step/%3$s/attachment/upload?size=%4$s&name=%5$s",
				workspaceId, taskId, stepId, file.fileSize + "", file.fileName);	
		File picFile = new File(file.picPath);
        MyProgressListener listener = new MyProgressListener(position, file);
        OkHttpCallBack callBack = new OkHttpCallBack(UploadListActivity.this, new LoadResponse(position, file));
        okHttpUtils.uploadFile(url, picFile, listener, callBack, true);
	}
	
	/**
	 * @Description 上传文档文件
	 */
	private void uploadDocFile(int position,UploadFile file){
		if(file==null){
			return;
		}
		// Same listeners as task mode; only the endpoint and the order of the parameters differ.
		String url = String.format("https://app.example/document/api/v2017/ws/%1$s/file/pdf/uploadpic?name=%2$s&size=%3$s",
				workspaceId, file.fileName, file.fileSize + "");
		File picFile = new File(file.picPath);
        MyProgressListener listener = new MyProgressListener(position, file);
        OkHttpCallBack callBack = new OkHttpCallBack(UploadListActivity.this, new LoadResponse(position, file));
        okHttpUtils.uploadFile(url, picFile, listener, callBack, true);
	}
	
	/**
	 * 创建对应文件
	 */
	private void createFile(){
		// Called after each successful upload. Both create methods return at once until isAllSucc
		// holds, so only the success that completes the batch triggers the merge.
		if(REQUEST_CODE_ATTACH_LIST == flag){
			createTaskFile();
		}
		if(11 == flag){
			createDocFile();
		}
	}
	
	/**
	 * 创建任务对应文件
	 */
	private void createTaskFile(){
		if (!isAllSucc()) {
			return;
		}
		ProgressUtil.showProgressDialog(UploadListActivity.this, getResources().getString(R.string.dialog_doing));
		String fileIds=getFileIds();
		// Only attachName goes through encodeQuery; the ids and the workspace, task and step
		// values are inserted as given.
		String url = String.format("https://app.example/coqui/api/v2016/%1$s/task/%2$s/step/%3$s/attachment/generateAttachment?fileList=%4$s&name=%5$s&attachmentId=%6$s",
				workspaceId, taskId, stepId, fileIds, encodeQuery(attachName), attachId);
		String tag = "attach create";
		okHttpUtils.enqueueAsyPost(url, null, tag, new OkHttpCallBack(UploadListActivity.this,
				customResponse), true);
	}
	
	/**
	 * 创建文档对应文件
	 */
	private void createDocFile(){
		if (!isAllSucc()) {
			return;
		}
		ProgressUtil.showProgressDialog(UploadListActivity.this, getResources().getString(R.string.dialog_doing));
		String fileIds=getFileIds();
		// The merged document is named attachName and placed under docParentId.
		String url = String.format("https://app.example/document/api/v2017/ws/%1$s/file/pdf/combine?fileList=%2$s&name=%3$s&parentId=%4$s",
				workspaceId,fileIds,encodeQuery(attachName),docParentId);
		okHttpUtils.enqueueAsyPost(url, null, "attach create", new OkHttpCallBack(UploadListActivity.this, customResponse), true);
	}
	
	/**
	 * Encodes a query value as UTF-8, e.g. a space becomes + and a non-ASCII character becomes its
	 * %XX bytes. null stays null, and an encoding error returns the input unchanged.
	 */
	private static String encodeQuery(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * 删除添加到任务的附件
	 */
	private void deletTaskInfoAttachment() {
		// MsgHandler dismisses this dialog when the TaskService callback returns.
		ProgressUtil.showProgressDialog(UploadListActivity.this, getString(R.string.dialog_delete));
		mTaskService.deleteTaskInfoAttachment(taskId, stepId, attachId, callback);
	}
	
	/**
	 * 判断是否上传完成
	 * @return
	 */
	private boolean isAllLoad(){
		// The batch counts as finished once loadFileList has at least as many entries as fileList.
		// For example, 3 files with 2 results gives false, and with 3 results gives true; either
		// list being empty gives false.
		if(StringUtil.isListEmpty(fileList)){
			return false;
		}
		if(StringUtil.isListEmpty(loadFileList)){
			return false;
		}
		if(fileList.size()<=loadFileList.size()){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否上传成功
	 * @return
	 */
	private boolean isAllSucc(){
		if(!isAllLoad()){
			return false;
		}
		// A retried file leaves loadFileList when its retry starts and is added back with its new
		// result, so only its latest result counts here.
		boolean isFaild=false;
		if(!StringUtil.isListEmpty(loadFileList)){
			for (UploadFile file : loadFileList) {
				if(file.isFailedUpload){
					isFaild=true;
					break;
				}
			}
		}
		return !isFaild;
	}
	
	/**
	 * 获取文件id
	 * @return
	 */
	private String getFileIds(){
		// Joins the server ids with commas in fileList order, e.g. ids a, b and c give a,b,c;
		// files without an id are skipped.
		if(StringUtil.isListEmpty(fileList)){
			return null;
		}
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<fileList.size();i++){
			UploadFile file = fileList.get(i);
			if(file != null && !TextUtils.isEmpty(file.fileId)){
				if(i == fileList.size() - 1){
					 sb.append(file.fileId);
				}else{
					sb.append(file.fileId + ",");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * 进度监听器
	 *
	 */
	class MyProgressListener implements ProgressListener{
		private int pos;
		private UploadFile file;
		
		MyProgressListener(int position,UploadFile file) {
			this.pos=position;
			this.file=file;
		}

		@Override
		public void onProgress(long currentBytes, long contentLength,
				boolean done) {
			LogMgr.i("currentBytes==" + currentBytes+ "==contentLength==" + contentLength+ "==done==" + done);
			// While sending, progress is the integer percentage of bytes sent, e.g. 512 of 2048
			// bytes gives 25. The file is marked started and not failed.
			if(!done){
				int progress=(int) ((currentBytes*100)/contentLength);
				file.isStartUpload=true;
				file.uploadProgress=progress;
				file.isEndUpload=false;
				file.isFailedUpload=false;
				// Writes the same object back at pos, so the list keeps its content and the redraw
				// shows the changed fields.
				fileList.set(pos, file);
				adapter.notifyDataSetChanged();
			}else{
				file.isEndUpload=true;
				fileList.set(pos, file);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 上传文件结果监听器
	 *
	 */
	class LoadResponse implements IOkHttpResponse{
		private int pos;
		private UploadFile file;
		
	    public LoadResponse(int position,UploadFile file) {
	    	this.pos=position;
	    	this.file=file;
		}
	    
        @Override
        public void onResponseFailed() {
        	LogMgr.d("******onResponseFailed");
        	// When the banner is GONE it is shown again in grey as a network notice; a later
        	// success hides it.
        	if(View.GONE== tvTop.getVisibility()){
				tvTop.setBackgroundResource(R.color.grey);
				tvTop.setText("搜索网络...");
				DialogUtil.setShowAnimation(tvTop, 1000);
			}
        	handlerUploadFail(pos,file);
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
        	LogMgr.d("******onResponseSuccess");
			if (tvTop.getVisibility() == View.VISIBLE) {
				DialogUtil.setHideAnimation(tvTop, 1000);
			}
        	// A missing body, missing data or empty data counts as a failed upload.
        	if(body==null || body.getData()==null || TextUtils.isEmpty(body.getData().toString())){
        		handlerUploadFail(pos, file);
        		return;
        	}
        	String obj=body.getData().toString();
			LogMgr.d("response==obj==" + obj);
			if (!TextUtils.isEmpty(obj)) {
				try {
					JSONObject jObj = new JSONObject(obj);
					// getString throws JSONException when id is absent, which lands in the catch
					// and also marks the file failed.
					String fileid = jObj.getString("id");
					if(TextUtils.isEmpty(fileid)){
						handlerUploadFail(pos, file);
					}else{
						file.fileId=fileid;
						file.isFailedUpload=false;
						file.isEndUpload=true;
						fileList.set(pos, file);
						// 上传后列表按完成顺序排列，需按文件自身位置更新
						if (loadFileList.contains(file)) {
							loadFileList.set(loadFileList.indexOf(file), file);
						} else {
							loadFileList.add(file);
						}
						// Each success tries to start the merge; only the one completing the batch
						// gets past isAllSucc.
						createFile();
					}
				} catch (JSONException e) {
					handlerUploadFail(pos, file);
					e.printStackTrace();
				}
			}
        }
	}
	
	/**
	 * 上传失败处理
	 * @param pos
	 * @param file
	 */
	private void handlerUploadFail(int pos,UploadFile file){
		// Records a failed result: the file keeps its slot in fileList, enters loadFileList once,
		// and its cell switches to the re-upload view.
		file.isFailedUpload=true;
		fileList.set(pos, file);
		// 上传后列表按完成顺序排列，需按文件自身位置更新
		if (loadFileList.contains(file)) {
			loadFileList.set(loadFileList.indexOf(file), file);
		} else {
			loadFileList.add(file);
		}
		adapter.notifyDataSetChanged();
		// Once every file has a result, the batch dialog closes even if some failed, so failed
		// cells can be tapped; no merge is attempted here.
		if(isAllLoad()){
			ProgressUtil.dismissProgressDialog();
		}
	}
	
	/**
	 * 跳转到附件列表界面
	 */
	private void goAttachList(){
		// Opens AttachListActivity with request code 10 and typeFlag 20. When an attach was passed
		// in, it is appended to the handed-over list, which is created first if the caller sent
		// none.
		Intent intent = new Intent(this,AttachListActivity.class);
		intent.putExtra("taskId", taskId).putExtra("mCurrentStepId", stepId)
				.putExtra("typeFlag", 20)
				.putExtra("isRefresh", isRefresh);
		if(attach != null){
			if (mTaskAttachments == null) {
				mTaskAttachments = new ArrayList<AttachmentBean>();
			}
			mTaskAttachments.add(attach);
			intent.putExtra("mTaskAttachments",(Serializable) mTaskAttachments);
		}
		startActivityForResult(intent, REQUEST_CODE_ATTACH_LIST);
	}
	
	/**
	 * 设置返回结果并关闭界面
	 */
	private void finishUI(){
		// 任务附件的调用方（拍照、图片预览）从结果中读取附件列表，所以带回启动时的 Intent
		setResult(RESULT_OK, getIntent());
		finish();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled AttachListActivity leaves this activity open.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		if(requestCode == REQUEST_CODE_ATTACH_LIST){
			// The list returned by AttachListActivity replaces mTaskAttachments and is passed back
			// to this activity's caller inside its own launching Intent.
			mTaskAttachments = (ArrayList<AttachmentBean>) data.getSerializableExtra("mTaskAttachments");
			Intent intent = getIntent();
			intent.putExtra("mTaskAttachments",(Serializable) mTaskAttachments);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	class CustomAdapter extends XieZhuBaseAdapter<UploadFile> {
		private Context context;
        
		public CustomAdapter(Context context) {
			this.context = context;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cell states are checked in this order: waiting (not started, not failed), in
			// progress with a percentage, failed with the re-upload view, and finished with only
			// the image.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_doc_pic_upload, null);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
				holder.tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);
				holder.layoutReupload=(LinearLayout) convertView.findViewById(R.id.layout_reupload);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UploadFile item = (UploadFile) getItem(position);
			if(item!=null && !TextUtils.isEmpty(item.picPath)){
				holder.ivImage.setImageURI(Uri.parse(item.picPath));
				if(!item.isEndUpload || item.isFailedUpload){
					if(!item.isStartUpload && !item.isFailedUpload){
						holder.tvProgress.setVisibility(View.VISIBLE);
						holder.layoutReupload.setVisibility(View.GONE);
						holder.tvProgress.setText(context.getResources().getString(R.string.text_waitupload));
					}else {
						if(!item.isFailedUpload){
							holder.tvProgress.setVisibility(View.VISIBLE);
							holder.layoutReupload.setVisibility(View.GONE);
							holder.tvProgress.setText("已上传"+item.uploadProgress+"%");
							holder.progressBar.setVisibility(View.VISIBLE);
							// The bar is set to the remaining share, e.g. 25% uploaded sets 75.
							holder.progressBar.setProgress(100-item.uploadProgress);
						}						
					}
					if(item.isFailedUpload){
						holder.progressBar.setVisibility(View.GONE);
						holder.tvProgress.setVisibility(View.GONE);
						holder.layoutReupload.setVisibility(View.VISIBLE);
					}
				}else{
					holder.progressBar.setVisibility(View.GONE);
					holder.tvProgress.setVisibility(View.GONE);
					holder.layoutReupload.setVisibility(View.GONE);
				}
				
			}
			return convertView;
		}
		
		final class ViewHolder {
			ImageView ivImage;
			ProgressBar progressBar;
			TextView tvProgress;
			LinearLayout layoutReupload;
		}
	}
	
	/**
	 *顶部弹出框显示为蓝色
	 *@param path 显示字符
	 */
	private void showTopBlueDialog(String path){
		// The two top-popup helpers differ only in the background color resource, and both anchor
		// to the title bar layout.
		DialogUtil.showTopPopupwindow(this,path,R.id.common_titlebar_layout, R.color.login_btn_bg, R.color.white);
	}
	
	/**
	 *顶部弹出框显示为灰色
	 *@param path 显示字符
	 */
	private void showTopGrayDialog(String path){
		DialogUtil.showTopPopupwindow(this,path,R.id.common_titlebar_layout, R.color.grey, R.color.white);
	}
	
	class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				if (msg.obj != null) {
					DialogUtil.showDialog(UploadListActivity.this, 0, getString(R.string.request_error), 0, null);
				}
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(UploadListActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
				break;
			case Constants.DELETETASKINFOATTACHMENT:
				ProgressUtil.dismissProgressDialog();
				LogMgr.e("wwwwwwwwww==="+msg.obj);
				// A delete counts as successful only when obj is a String; its content is not
				// read.
				if (msg.obj == null || !(msg.obj instanceof String)) {
					Toast.makeText(UploadListActivity.this, getString(R.string.task_del_fail), Toast.LENGTH_SHORT).show();
					return;
				}
					Toast.makeText(UploadListActivity.this, getString(R.string.task_del_succ), Toast.LENGTH_SHORT).show();
				    // After a successful delete, the activity returns RESULT_OK with its launching
				    // Intent.
				    finishUI();
					break;
			default:
				break;
			}
		}
	}
	
}
