/*
 * Shows an image that the user can drag and pinch-zoom, and sends the user on to a PDF viewer for
 * the same model file. onCreate reads the file ids and paths from the intent extras and asks
 * DocumentService for the resource, passing this activity as the ThreadCallback. onCallback wraps
 * each result in a Message for mHandler, whose handleMessage runs on the main thread and then
 * calls showModelFile, opens a PDF, or shows an error. PhotoAsyncTask installs the bitmap through
 * the public bmp field and calls minZoom and center, which read bmp and must run before touches
 * can move the image. onTouch, CheckView and center share matrix, savedMatrix, mode, prev, mid and
 * dist.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.gardevik.cp.bean.BluePrintBean;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.dao.DocumentDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint({ "NewApi", "NewApi" })
@TargetApi(5)
public class PhotoActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, ThreadCallback {
	// Usable display area in pixels. onCreate sets the height to 80 pixels less than the screen
	// height, and minZoom and center fit the image into this area.
	public int displayWidth;
	public int displayHeight;
	private ImageView image;
	private LinearLayout modelFileMail;
	public Bitmap bmp;
	public Matrix matrix;// 当前矩阵
	private Matrix savedMatrix;// 上一次矩阵
	private float MAX_SCALE;// 最大缩放值
	private float minScaleR;// 最小缩放比例
	// Holds NONE, DRAG or ZOOM, which are 0, 1 and 2 once onCreate has run. onTouch switches it,
	// and CheckView clamps the scale only while it is ZOOM.
	private int mode;// 当前执行的模式
	private int NONE;// 无模式
	private int DRAG;// 拖动
	private int ZOOM;// 缩放
	// Finger position at ACTION_DOWN; drag offsets are measured from it and applied to
	// savedMatrix.
	private PointF prev;
	// Midpoint between the two fingers when a zoom starts; every scale step pivots here.
	private PointF mid;
	// Finger spacing at ACTION_POINTER_DOWN; the zoom factor is the current spacing divided by
	// this.
	private float dist;
	// Path delivered by the GETRESOURCEBYPATH callback and sent by the email button; it is null
	// until that callback arrives.
	private String filePath;
	private String pdfPath;

	private String modelFilePath;
	private String modelFileId;
	private String modelFilePDFPath;
	// Taken from the savefileid extra; it names the cached PDF (saveId + ".pdf") that
	// showModelFile looks for when offline.
	private String saveId;
	private DocumentService documentService;
	private String titleStr;
	private String fileName;
	private DocumentDao mDocumentDao;
	
	// Describes the title bar as a list of maps, one per view id, each with optional text,
	// background and click listener, and hands them to TitleUtil. The right button gets its text
	// and this activity as listener only when a PDF path came in the intent, so only then do its
	// clicks reach onClick.
	public void setTitle(Activity context) {
		Map<String, Object> graphics = new HashMap<String, Object>();
		graphics.put("layoutId", R.layout.common_titlebar);
		graphics.put("parent_id", R.id.common_titlebar_layout);
		List<Map<String, Object>> graphicsList = new ArrayList<Map<String, Object>>();
		Map<String, Object> hash = new HashMap<String, Object>(); // 返回
		hash.put("view_id", R.id.common_titlebarleft_btn);
		hash.put("view_text", getString(R.string.app_title_lefttxt2));
		hash.put("view_bg", R.color.transparent);
		hash.put("view_listener", this);
		graphicsList.add(hash);
		Map<String, Object> hash3 = new HashMap<String, Object>();// 标题
		hash3.put("view_id", R.id.common_titlebarcenter_txtv);
		hash3.put("view_text", Util.subStringForName(titleStr, 8));
		graphicsList.add(hash3);
		Map<String, Object> hash1 = new HashMap<String, Object>();
		hash1.put("view_id", R.id.common_titlebarroot_btn);
		graphicsList.add(hash1);
		Map<String, Object> hash2 = new HashMap<String, Object>(); // 添加按钮背景
		hash2.put("view_id", R.id.common_titlebarright_btn);
		hash2.put("view_bg", R.color.transparent);
		if (modelFilePDFPath != null) {
			hash2.put("view_text", "模型视图");
			hash2.put("view_listener", this);
		}
		graphicsList.add(hash2);
		TitleUtil.getTitleUtil().setTitle(context, graphics, graphicsList,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		documentService = new DocumentService(this);
		matrix = new Matrix();
		savedMatrix = new Matrix();
		MAX_SCALE = 3f;
		NONE = 0;
		DRAG = 1;
		ZOOM = 2;
		mode = NONE;
		prev = new PointF();
		mid = new PointF();
		dist = 1f;
		// Registers this instance under "PhotoActivity" in ActivityManagerUtil; onDestroy removes
		// it again.
		ActivityManagerUtil.putObject("PhotoActivity", this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels - 80;
		image = (ImageView) findViewById(R.id.model_img);
		modelFileMail = (LinearLayout) findViewById(R.id.model_file_email);
		modelFileMail.setOnClickListener(this);
		// All five extras are read from getExtras(), so the starting intent must carry a Bundle.
		// If modelpdffilepath is absent, setTitle leaves the right button without text or
		// listener.
		modelFilePath = getIntent().getExtras().getString("modelfilepath");
		modelFileId = getIntent().getExtras().getString("modelfileid");
		modelFilePDFPath = getIntent().getExtras().getString("modelpdffilepath");
		saveId = getIntent().getExtras().getString("savefileid");
		titleStr = getIntent().getExtras().getString("modelfilename");
		// Runs after the extras are read because it uses titleStr and modelFilePDFPath.
		setTitle(this);
		((TextView)findViewById(R.id.common_titlebarright_btn)).setVisibility(View.GONE);
		// The dialog stays up until a callback or PhotoAsyncTask dismisses it, or until onRestart
		// does when the user comes back.
		ProgressUtil.showProgressDialog(this, "加载中...");
		FileCache.getCacheDir("modelviews");
		fileName = Constants.currentUsername + "_" + saveId + ".jpg";
		// Passing this activity as the ThreadCallback means the results come back through
		// onCallback.
		documentService.getResourceByPath(modelFileId, modelFilePath, saveId,
				this);
		image.setOnTouchListener(this);
		mDocumentDao = (DocumentDao) ActivityManagerUtil.getObject("DocumentDao");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Masking drops the pointer index bits, so a second finger's events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Keeps the matrix from the start of the gesture. Each move rebuilds from it, so
			// offsets and scales do not add up frame by frame.
			savedMatrix.set(matrix);
			prev.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Stored even when the fingers are 10 px apart or closer; in that case mode stays DRAG
			// and this value goes unused.
			dist = spacing(event);
			// 如果连续两点距离大于10，则判定为多点模式
			if (spacing(event) > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture. The remaining finger does nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - prev.x, event.getY()
						- prev.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				// Spacings of 10 px or less are skipped, which keeps the ratio from swinging when
				// the fingers nearly meet.
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: the fingers started 100 px apart and are now 150 px apart, so
					// tScale is 1.5, applied to savedMatrix around mid.
					float tScale = newDist / dist;
					matrix.postScale(tScale, tScale, mid.x, mid.y);
				}
			}
			break;
		}

		// Nothing is applied or bounded until a bitmap is installed, since center reads bmp's
		// size.
		if (bmp != null) {
			image.setImageMatrix(matrix);
			CheckView();
		}
		// Returning true consumes ACTION_DOWN, and that is what makes the view deliver the rest of
		// the gesture here.
		return true;
	}

	// Runs after every touch event once a bitmap is set. While zooming, a scale below minScaleR is
	// replaced by a plain minScaleR scale with no translation, and a scale above MAX_SCALE (3)
	// restores the matrix from the start of the zoom. center then realigns the result. p[0] is the
	// x scale entry, which equals the overall scale only while the matrix holds no rotation.
	private void CheckView() {
		float[] p = new float[9];
		matrix.getValues(p);
		if (mode == ZOOM) {
			if (p[0] < minScaleR) {
				matrix.setScale(minScaleR, minScaleR);
			}
			if (p[0] > MAX_SCALE) {
				matrix.set(savedMatrix);
			}
		}
		center();
	}

	// Takes the tighter of the width and height ratios so the whole bitmap fits the display area.
	// Example: a 1440x1200 bitmap on a 720x1120 area gives min(0.5, 0.933) = 0.5. The scale is
	// applied only when it shrinks the image, so small bitmaps stay 1:1. minScaleR keeps the value
	// either way, and CheckView uses it as the zoom floor.
	public void minZoom() {
		minScaleR = Math.min((float) displayWidth / (float) bmp.getWidth(),
				(float) displayHeight / (float) bmp.getHeight());
		if (minScaleR < 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
	}

	public void center() {
		center(true, true);
	}

	// Maps the bitmap's bounds through the current matrix. On each axis where the image is smaller
	// than the display area, it centers the image; otherwise it shifts the image so no gap shows
	// at an edge. Example: display height 1200 and mapped height 600 with top at 100 give deltaY =
	// (1200 - 600) / 2 - 100 = 200, which moves the top to 300.
	protected void center(boolean horizontal, boolean vertical) {

		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			int screenHeight = displayHeight;
			if (height < screenHeight) {
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				deltaY = screenHeight - rect.bottom;
			}
		}

		if (horizontal) {
			int screenWidth = displayWidth;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		matrix.postTranslate(deltaX, deltaY);
	}

	@TargetApi(5)
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@SuppressLint("NewApi")
	@TargetApi(5)
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {

		}
		return super.onMenuItemSelected(featureId, item);
	}

	// Returns a File under MDCIM on external storage, named from the current time as
	// yyyyMMdd_hhmmss.jpg. It creates the folder if needed, but not the file.
	public File generateFilePath() {
		DateFormat formatter = new DateFormat();
		CharSequence date = formatter.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA));
		String name = date + ".jpg";
		String path = Environment.getExternalStorageDirectory() + "/MDCIM/"
				+ name;
		File f = new File(path);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		return f;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_titlebarleft_btn:
			finish();
			break;
		case R.id.common_titlebarright_btn:
			// 查看pdf文件
			FileCache.getCacheDir("modelpdf");
			File fileFromMunu = new File(FileDownloadService.SD_PATH
					.concat(titleStr));
			// When offline, it opens the local copy named titleStr under
			// FileDownloadService.SD_PATH if the DAO reports the download complete, or if the item
			// type is 1 and the file exists; otherwise it shows a no-network toast.
			if (!NetworkUtil.isAvailable(this)) {
				if (mDocumentDao.isDownComplete(modelFileId)) {
					Util.openFile(this, fileFromMunu);
				} else if ((mDocumentDao.getFileItemType(modelFileId) == 1 && fileFromMunu.exists())) {
					Util.openFile(this, fileFromMunu);
				} else {
					Toast.makeText(this,
							getString(R.string.network_unable),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				ProgressUtil.showProgressDialog(this, "加载中...");
				// The URL template is filled in order with the workspace id, file id, PDF path and
				// token. MuPDFActivity receives it together with a BluePrintBean carrying the file
				// id and title.
				String downlod_url = String.format(Constants.api_getResourceBypath,Constants.currentWorkspaceId,modelFileId,modelFilePDFPath,Constants.currentToken);
				BluePrintBean blueprint = new BluePrintBean();
				blueprint.setId(modelFileId);
				blueprint.setName(titleStr);
				Intent intent = new Intent(this, MuPDFActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				Bundle bundle = new Bundle();
				bundle.putSerializable("bluePrint", blueprint);
				bundle.putString("downloadUrl", downlod_url);
				intent.putExtras(bundle);
				intent.putExtra("horizontalscrolling", false);
				startActivity(intent);
		} 
			break;
		case R.id.model_file_email:
			FileUtil.sendFileMail(PhotoActivity.this, filePath, titleStr);
			break;
		default:
			break;
		}
	}

	// Writes the bitmap to filePath as JPEG at quality 100. The result is false only when an
	// exception is thrown; a null bitmap or a false compress still returns true. The finally block
	// closes the stream on every path.
	public boolean saveSendPic(Bitmap bitmap, String filePath) {
		boolean ret = false;
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(filePath);
			if (bitmap != null
					&& bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
				outputStream.flush();
				outputStream.close();
			}
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	// Runs when the GETRESOURCEBYPATH result arrives. When offline, it first tries a cached PDF
	// named saveId + ".pdf" in the document cache folder and opens it in MuPDFActivity without a
	// download URL, then falls back to the same DAO checks as the title-bar button. When online,
	// it opens MuPDFActivity with the download URL and finishes this activity, so going back skips
	// the image view.
	private void showModelFile() {
		String fileDir = FileCache
				.getCacheDir("document");
			String fileName = saveId + ".pdf";
			File fileFromMunu = new File(FileDownloadService.SD_PATH
					.concat(titleStr));
			File file = new File(fileDir, fileName);
			if (!NetworkUtil.isAvailable(this)) {
				if (file.exists()) {
					pdfPath = fileDir + "/" + fileName;
					BluePrintBean blueprint = new BluePrintBean();
					blueprint.setId(modelFileId);
					blueprint.setName(fileName);
					Intent intent = new Intent(this, MuPDFActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					Bundle bundle = new Bundle();
					bundle.putSerializable("bluePrint", blueprint);
					intent.putExtras(bundle);
					intent.putExtra("verticalscrolling", false);
					startActivity(intent);
				} else if (mDocumentDao.isDownComplete(modelFileId)) {
						Util.openFile(this, fileFromMunu);
				} else if ((mDocumentDao.getFileItemType(modelFileId) == 1 && fileFromMunu.exists())) {
						Util.openFile(this, fileFromMunu);
				} else {
					// Only this offline branch dismisses the dialog itself; the branches that open
					// a viewer leave it to onRestart.
					ProgressUtil.dismissProgressDialog();
					Toast.makeText(this,
							getString(R.string.network_unable),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				ProgressUtil.showProgressDialog(this, "加载中...");
				String downlod_url = String.format(Constants.api_getResourceBypath,Constants.currentWorkspaceId,modelFileId,modelFilePDFPath,Constants.currentToken);
				BluePrintBean blueprint = new BluePrintBean();
				blueprint.setId(saveId);
				blueprint.setName(titleStr);
				Intent intent = new Intent(this, MuPDFActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				Bundle bundle = new Bundle();
				bundle.putSerializable("bluePrint", blueprint);
				bundle.putString("downloadUrl", downlod_url);
				intent.putExtras(bundle);
				intent.putExtra("horizontalscrolling", false);
				startActivity(intent);
				finish();
			}
	}

	// Created with the activity on the main thread, so handleMessage runs there whatever thread
	// calls onCallback. GETRESOURCEPDFBYPATH opens the path in obj with Util.openFile. MODELERROR
	// toasts obj, so obj must be non-null.
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.GETRESOURCEBYPATH:
				filePath = (String) msg.obj;
				showModelFile();
				break;
			case Constants.GETRESOURCEPDFBYPATH:
				ProgressUtil.dismissProgressDialog();
				pdfPath = (String) msg.obj;
				Util.openFile(PhotoActivity.this, new File(pdfPath));
				break;
			case Constants.MODELERROR:
				ProgressUtil.dismissProgressDialog();
				Toast.makeText(PhotoActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCallback(Object object, boolean isSuccess, int what) {
		// Copied to a local so the null check and the send use the same reference even if
		// onDestroy clears the field in between.
		Handler handler = mHandler;
		if (handler != null) {
			Message message = new Message();
			switch (what) {
			case Constants.GETRESOURCEBYPATH:
				message.obj = object;
				message.what = what;
				handler.sendMessage(message);
				break;
			case Constants.GETRESOURCEPDFBYPATH:
				message.obj = object;
				message.what = what;
				handler.sendMessage(message);
				break;
			case Constants.MODELERROR:
				message.obj = object;
				message.what = what;
				handler.sendMessage(message);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		mHandler = null;
		ActivityManagerUtil.remove("PhotoActivity");
		displayWidth = 0;
		displayHeight = 0;
		image = null;
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		filePath = null;
		matrix = null;
		savedMatrix = null;
		MAX_SCALE = 0;
		minScaleR = 0;
		NONE = 0;
		DRAG = 0;
		ZOOM = 0;
		mode = 0;
		prev = null;
		mid = null;
		dist = 0;
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		ProgressUtil.dismissProgressDialog();
		super.onRestart();
	}
}
