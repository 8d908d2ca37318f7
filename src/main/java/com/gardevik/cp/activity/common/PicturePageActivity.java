/*
 * Previews a set of pictures passed as two parallel lists: picPaths holds the originals and
 * picCropPaths holds the images actually displayed, with index i in both lists being the same
 * picture. The user can page through the set, crop the current picture, delete pictures, or name
 * the set and move on to UploadListActivity. The intent flags choose the destination: 10 is a task
 * attachment, which first asks the server to create an attachment to get its id, and 11 is a
 * document. Deletions reach the caller as RESULT_DEL when the user leaves by the back key or the
 * title back button. A successful upload sets RESULT_OK and finishes.
 */
package com.gardevik.cp.activity.common;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.loopviewpager.LoopViewPager;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 图片预览
 *
 */
@SuppressWarnings("deprecation")
public class PicturePageActivity extends XieZhuBaseActivity {
	private LoopViewPager pager;
	private SamplePagerAdapter adapter;
	/**
	 * Index of the current page into both lists. It is updated on page change and after a delete,
	 * and read by crop and delete.
	 */
	private int position = 0;
	/**
	 * The result carries the reduced picPaths and picCropPaths lists after deletions.
	 */
	public static final int RESULT_DEL = 10;
	private LinearLayout layoutTitleLeft, layoutCount;
	private TextView tvTitleRight, tvPicNum;
	private ImageView ivPreview, ivNext, ivDel, ivCrop;
	private List<String> picList = new ArrayList<String>(), picNames = new ArrayList<String>();
	private List<String> picCropList = new ArrayList<String>();

	private Dialog commonDialog;
	private AttachmentBean attach;
	private String fileName,fileId, taskId, stepId, workspaceId, docParentId;
	private boolean isFromAttachList = false;
	private OkHttpUtils okHttpUtils;
	private EditText etFilename;
	private boolean isSigleMode =false;
	private boolean isDel=false;
	private boolean isRefresh=true;
	private List<AttachmentBean> mTaskAttachments = new ArrayList<AttachmentBean>();
	/**
	 * Together with MIN_CLICK_TIME this debounces delete: a tap within 1000 ms of the last
	 * accepted tap is ignored.
	 */
	private long lastTime = 0;
	private static final int MIN_CLICK_TIME = 1000;
	private static final int REQUEST_CODE_CROP = 10, REQUEST_CODE_UPLOAD = 11;
	// 10: 任务附件, 11: 文档
	private int flag = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_gallery);
		okHttpUtils = new OkHttpUtils();
		getIntentData();
		initView();
		setListener();
	}

	private void getIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			// Both lists are replaced by the extras. The adapter size comes from picCropList, so
			// the caller has to supply it.
			picList = (List<String>) intent.getSerializableExtra("picPaths");
			picCropList = (List<String>)intent.getSerializableExtra("picCropPaths");
			workspaceId = intent.getStringExtra("workspaceId");
			isFromAttachList = getIntent().getBooleanExtra("isFromAttachList", false);
			// The flags double as the mode value (10 task, 11 document), in the same way the
			// upload screen receives them.
			flag = intent.getFlags();
			isSigleMode = intent.getBooleanExtra("isSigleMode", false);
			isRefresh = getIntent().getBooleanExtra("isRefresh", true);
			// Without an explicit workspace, the globally current one is used.
			if (TextUtils.isEmpty(workspaceId)) {
				workspaceId = Constants.getWorkspaceId();
			}
			if (10 == flag) {
				mTaskAttachments = (List<AttachmentBean>) getIntent().getSerializableExtra("mTaskAttachments");
				taskId = intent.getStringExtra("taskId");
				stepId = intent.getStringExtra("stepId");
			}
			if (11 == flag) {
				docParentId = intent.getStringExtra("parentId");
			}
		}
		if(!StringUtil.isListEmpty(picCropList)){
			for (String picName : picCropList) {
				// Keeps only the part after the last separator. For example, "/sdcard/pics/b.jpg"
				// gives "b.jpg".
				String subName = picName.substring(picName.lastIndexOf(File.separator)+1);
				picNames.add(subName);
			}
		}
	}

	private void initView() {
		pager = (LoopViewPager) findViewById(R.id.page_pic);
		layoutTitleLeft = (LinearLayout) findViewById(R.id.layout_left);
		tvTitleRight = (TextView) findViewById(R.id.tv_right);
		ivPreview = (ImageView) findViewById(R.id.iv_left);
		ivNext = (ImageView) findViewById(R.id.iv_right);
		tvPicNum = (TextView) findViewById(R.id.tv_num);
		ivDel = (ImageView) findViewById(R.id.iv_del);
		ivCrop = (ImageView) findViewById(R.id.iv_crop);
		layoutCount=(LinearLayout) findViewById(R.id.layout_count);

		// The page count is fixed when the adapter is built, so deletePic installs a new adapter
		// after each removal.
		adapter = new SamplePagerAdapter(picCropList.size());

		pager.setAdapter(adapter);

		pager.setOnPageChangeListener(pageChangeListener);
		handleCountView();
		
		// In single mode the counter is hidden and swiping is turned off.
		if(isSigleMode){
			pager.setNoScroll(true);
		}
	}

	private void handleCountView(){
		if (isSigleMode) {
			layoutCount.setVisibility(View.GONE);
		} else {
			layoutCount.setVisibility(View.VISIBLE);
			// The counter is 1-based. For example, the second of five pages shows "2/5".
			tvPicNum.setText(pager.getCurrentItem() + 1 + "/"
					+ adapter.getCount());
		}
	}
	
	private void setListener() {
		layoutTitleLeft.setOnClickListener(onClickListener);
		tvTitleRight.setOnClickListener(onClickListener);
		ivPreview.setOnClickListener(onClickListener);
		ivNext.setOnClickListener(onClickListener);
		ivDel.setOnClickListener(onClickListener);
		ivCrop.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_left:
				// Returns the deletion result only if something was actually deleted.
				if(isDel){
					afterDelPic();
				}
				finish();
				break;
			case R.id.tv_right:
				showRenameDialog();
				break;
			case R.id.iv_left:
				pager.setCurrentItem(pager.getCurrentItem() - 1);
				break;
			case R.id.iv_right:
				pager.setCurrentItem(pager.getCurrentItem() + 1);
				break;
			// tv_confirm is the finish button of the rename dialog, which receives this same
			// listener in showRenameDialog. The name is checked first and the dialog is then
			// dismissed. Mode 11 goes straight to the upload list, while mode 10 first creates the
			// attachment on the server.
			case R.id.tv_confirm:
				if (!validFileName()) {
					return ;
				}
				commonDialog.dismiss();
				if (11 == flag) {
					// 跳转到文件上传列表页
					goDocUploadPic();
				}
				if (10 == flag) {
					getAttachInfo();
				}
				break;
			case R.id.iv_del:
				long currentTime = Calendar.getInstance().getTimeInMillis();
		        if (currentTime - lastTime > MIN_CLICK_TIME) {
		            lastTime = currentTime;
		            deletePic();
		        }
				break;
			case R.id.iv_crop:
				Intent intentCrop = new Intent(PicturePageActivity.this, PicturePickerActivity.class);
				// Cropping starts from the original picture, not the displayed crop. The result
				// only replaces the image on the current page.
				intentCrop.putExtra("picPath", picList.get(position));
				startActivityForResult(intentCrop, REQUEST_CODE_CROP);
				break;
			default:
				break;
			}
		}
	};
	
	private void afterDelPic(){
		// The launching intent is reused as the result data, so the caller gets back its own
		// extras with the two lists overwritten.
		Intent i = getIntent();
		i.putExtra("picPaths", (Serializable)picList);
		i.putExtra("picCropPaths", (Serializable)picCropList);
		setResult(RESULT_DEL, i);
	}
	
	private void showRenameDialog(){
		// The suggested name is a fixed prefix followed by the current time in yyyy-MM-dd
		// HH:mm:ss. The user can edit it in the dialog.
		fileName = "新文档";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		fileName = fileName + dateFormat.format(new Date());
		commonDialog = DialogUtil.showEditDialog(PicturePageActivity.this, getString(R.string.text_rename), fileName,
				getString(R.string.text_finish), onClickListener);
	}
	
	// 翻页监听
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int arg0) {
			// position is taken from the pager, keeping it in step with both list indexes.
			position = pager.getCurrentItem();
			tvPicNum.setText(pager.getCurrentItem() + 1 + "/"
					+ adapter.getCount());
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}

	};

	// 从attach_info获取attachment_id
	private void getAttachInfo() {
		String url = "";
		if (10 == flag) {
			// Any missing id or name returns before the progress dialog is shown.
			if (TextUtils.isEmpty(workspaceId) || TextUtils.isEmpty(taskId) || TextUtils.isEmpty(stepId)
					|| TextUtils.isEmpty(fileName)) {
				return;
			}
			// The name is URI-encoded into the query. Workspace, task and step fill the path
			// segments in that order.
			url = String.format("https://xz.example/coqui/api/v2016/%1$s/task/%2$s/step/%3$s/attachment/createAttachment?name=%4$s",
					workspaceId, taskId, stepId, Uri.encode(fileName));
		}
		ProgressUtil.showProgressDialog(PicturePageActivity.this,
				this.getResources().getString(R.string.dialog_doing));

		// A POST with no body. The result is delivered to customResponse, which continues to the
		// upload list.
		okHttpUtils.enqueueAsyPost(url, null, "attach id", new OkHttpCallBack(this,
				customResponse), true);
	}

	IOkHttpResponse customResponse = new IOkHttpResponse() {

		@Override
		public void onResponseSuccess(HttpResponseBody responseBody) {
			LogMgr.d("******onResponseSuccess");
			// The response data is parsed as an AttachmentBean. Its id becomes fileId and is
			// forwarded to the upload list together with the bean.
			if (responseBody != null && !TextUtils.isEmpty(responseBody.getData().toString())) {
				String obj = responseBody.getData().toString();
				LogMgr.d("response==obj==" + obj);
				if (!TextUtils.isEmpty(obj)) {
					attach = FastJsonUtils.fromJson(obj, AttachmentBean.class);
					if (attach != null) {
						fileId = attach.getId();
						// 跳转到文件上传列表页
						goUploadPicList();
					}
				}

			}
		}

		@Override
		public void onResponseFailed() {

		}
	};

	// 跳转到文档上传列表页
	private void goDocUploadPic() {
		// The name is read again from the dialog's EditText, which DialogUtil exposes through a
		// static field.
		if (DialogUtil.etContent == null) {
			return;
		}
		fileName = DialogUtil.etContent.getText().toString();
		if (TextUtils.isEmpty(fileName)) {
			return;
		}

		// The document mode flag is forwarded, and parentId tells the upload screen which folder
		// the document goes into.
		Intent intent = new Intent(PicturePageActivity.this, UploadListActivity.class)
				.putExtra("picCropList", (Serializable) picCropList)
				.putExtra("fileName", fileName).setFlags(flag)
				.putExtra("isFromAttachList", isFromAttachList);
		intent.putExtra("workspaceId", workspaceId);
		intent.putExtra("isRefresh", isRefresh);
		intent.putExtra("parentId", docParentId);
		startActivityForResult(intent, REQUEST_CODE_UPLOAD);
	}

	// 确认名称，跳转到上传文档列表页
	private void goUploadPicList() {
		if (DialogUtil.etContent == null) {
			return;
		}
		fileName = DialogUtil.etContent.getText().toString();
		if (TextUtils.isEmpty(fileName)) {
			return;
		}

		// Task mode always sends flag 10, together with the server-created fileId, the task and
		// step ids, and the current attachment list.
		Intent intent = new Intent(PicturePageActivity.this, UploadListActivity.class)
				.putExtra("picCropList", (Serializable) picCropList)
				.putExtra("fileName", fileName).putExtra("fileId", fileId).setFlags(10)
				.putExtra("isFromAttachList", isFromAttachList);
		intent.putExtra("taskId", taskId);
		intent.putExtra("stepId", stepId);
		intent.putExtra("workspaceId", workspaceId);
		intent.putExtra("mTaskAttachments", (Serializable) mTaskAttachments);
		intent.putExtra("isRefresh", isRefresh);
		if (attach != null) {
			intent.putExtra("attach", attach);
		}
		startActivityForResult(intent, REQUEST_CODE_UPLOAD);
	}

	private boolean validFileName() {
		// Reads the EditText of the dialog DialogUtil showed last. If no dialog has set it,
		// validation fails without a message.
		etFilename = DialogUtil.etContent;
		if (etFilename == null) {
			return false;
		}
		fileName = etFilename.getText().toString();
		if (TextUtils.isEmpty(fileName)) {
			ToastUtils.show(this, "请输入文档名称");
			return false;
		}
		return true;
	}

	/**
	 * Builds a new ImageView for each page from its crop path and remembers the page the pager
	 * marks as primary. onActivityResult uses that page to show a crop result in place.
	 */
	public class SamplePagerAdapter extends PagerAdapter {
		private View currentView;
		private int mSize;

		public SamplePagerAdapter(int count) {
			super();
			mSize = count;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		// 返回的参数是View中的任意一个就可以！
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imgView = new ImageView(PicturePageActivity.this);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			imgView.setLayoutParams(params);
			// The path string is parsed as a URI and loaded directly by the ImageView.
			imgView.setImageURI(Uri.parse(picCropList.get(position)));

			container.addView(imgView);
			return imgView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The pager calls this for the page currently shown, so currentView tracks the visible
			// picture.
			currentView = (View) object;
		}

		public View getPrimaryItem() {
			return currentView;
		}


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child activity returns before any request-specific handling.
		if(resultCode == RESULT_CANCELED){
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CROP:
			if (resultCode == RESULT_OK) {
				String picCrop = data.getStringExtra("picPath");
				if (!TextUtils.isEmpty(picCrop)) {
					View currentView = adapter.getPrimaryItem();
					if (currentView != null) {
						ImageView imgv = (ImageView) currentView;
						// Clearing the bitmap also clears the view's stored URI, so setImageURI
						// loads the new file even if its path equals the previous one.
						imgv.setBackgroundResource(R.color.black);
						imgv.setImageBitmap(null);
						imgv.setImageURI(Uri.parse(picCrop));
					}
				}
			}
			break;
		case REQUEST_CODE_UPLOAD:
			// 返回当前activity
			if (resultCode == RESULT_OK) {
				// Task mode passes the updated attachment list back. Document mode returns a plain
				// RESULT_OK. Both then close this screen.
				if (10 == flag) {
					setTaskAttachs(data);
				}
				if (11 == flag) {
					setResult(RESULT_OK);
				}
				finish();
			}
			break;

		default:
			break;
		}
	}

	private void setTaskAttachs(Intent data){
		// The upload screen's attachment list replaces the local one and is put into the reused
		// launching intent as the result.
		mTaskAttachments = (ArrayList<AttachmentBean>) data.getSerializableExtra("mTaskAttachments");
		Intent i = getIntent();
		i.putExtra("mTaskAttachments", (Serializable) mTaskAttachments);
		setResult(RESULT_OK, i);
	}

	// 删除图片
	private void deletePic() {
		// If either list is already empty, the activity closes without sending a deletion result.
		if (StringUtil.isListEmpty(picList) || StringUtil.isListEmpty(picCropList)) {
			this.finish();
			return;
		}
		// The same index is removed from both lists to keep them parallel.
		picList.remove(position);
		picCropList.remove(position);
		if (StringUtil.isListEmpty(picList) || StringUtil.isListEmpty(picCropList)) {
			afterDelPic();
			this.finish();
			return;
		}

		// The pager index is read before setAdapter, which rebuilds the pages and can reset the
		// current item.
		int currentPostion = pager.getCurrentItem();
		adapter = new SamplePagerAdapter(picCropList.size());
		pager.setAdapter(adapter);
		// With 3 pictures, deleting at index 2 leaves 2, so 2 >= 2 wraps to 0. Deleting at index 0
		// leaves 2 and stays at index 0, which now holds the next picture.
		if (currentPostion >= adapter.getCount()) {
			currentPostion = 0;
		}
		pager.setCurrentItem(currentPostion);
		position = currentPostion;

		if (StringUtil.isListEmpty(picList) || StringUtil.isListEmpty(picCropList)) {
			afterDelPic();
			this.finish();
			return;
		}
		
		tvPicNum.setText(pager.getCurrentItem() + 1 + "/"
				+ adapter.getCount());
		// Tells the title back button and the back key to return the changed lists.
		isDel = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(isDel){
				afterDelPic();
			}
			finish();
			return true;
		default:
			break;
		}
		// Back is consumed here and returns the deletion result; other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void delPic() {
	}

}
