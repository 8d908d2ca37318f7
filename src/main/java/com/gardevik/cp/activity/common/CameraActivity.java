/*
 * Runs a custom camera screen that captures up to ten photos, crops each one into a document image
 * in the background, and hands the results to a picture review screen or an upload screen. The
 * calling intent's flags pick task mode or document mode, which decides which extras are read,
 * which screens open next and what is returned. Photos land in picPaths as they are saved, and
 * their crops land in picCropPaths as each ScanAsyncTask finishes; the review, finish and
 * single-shot paths wait until the crop count catches up. The camera is opened in onResume and
 * released in onPause, while the SurfaceHolder callback binds, sizes and restarts the preview. In
 * task mode, finishing first posts the chosen name to create an attachment, and the upload screen
 * opens only when the response yields an AttachmentBean.
 */
package com.gardevik.cp.activity.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.CameraUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.CameraScroller;
import com.gardevik.cp.widget.CustomScrollLayout;
import com.scanlibrary.ScanActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 自定义相机
 */
public class CameraActivity extends ScanActivity {

    /**
     * Mode values carried in the intent's flags word rather than in an extra; getData reads them
     * back with getFlags, and the next screens receive them through setFlags.
     */
    public static final int FLAG_TASK = 10;
    public static final int FLAG_DOCUMENT = 11;
    /**
     * Request codes for startActivityForResult; they share numbers with the mode flags but are
     * only matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PICLIST = 10;
    private static final int REQUEST_CODE_UPLOAD = 11;
    private TextView tvOpen, tvClose, tvAuth, tvFlash, tvFinish, tvCount;
    private CustomScrollLayout mScrollView;
    private RelativeLayout layoutPic;
    private SurfaceView surfaceView;
    private CameraScroller mCameraScroller;
    private ImageView ivFlash, ivPic, ivTakeCamera;
    private Context context;
    private Camera mCamera;
    private int mCameraId = 0;
    private int screenHeight;
    private int screenWidth;
    private int menuPopviewHeight;
    private PopupWindow mPopupWindow;
    /**
     * Touch coordinates saved on ACTION_DOWN and ACTION_UP so onTouchEvent can measure a
     * horizontal swipe.
     */
    float x1 = 0, x2 = 0, y1 = 0, y2 = 0;
    private static final int FLAG_LIGHT_CLOSE = 0, FLAG_LIGHT_OPEN = 1, FLAG_LIGHT_AUTO = 2;
    /**
     * Full-size photo paths in capture order; once this list is non-empty, switching modes by tap
     * or swipe is blocked.
     */
    private List<String> picPaths = new ArrayList<>();
    /**
     * Paths of cropped copies, appended as each crop task finishes, so entries follow completion
     * order and the list can lag behind picPaths.
     */
    private List<String> picCropPaths = new ArrayList<>();
    /**
     * True while the selected mode label is the single-shot one; in that mode the thumbnail stays
     * hidden, the preview is not restarted after a shot, and both lists are cleared on resume.
     */
    private boolean isSigleMode = false;
    private boolean isFromAttachList = false;
    /**
     * Set by startPreview and cleared by stopPreview or a shutter press; the shutter is ignored
     * while this is false, so a second capture can't start before the first callback runs.
     */
    private boolean isPreview = false;
    private boolean isRefresh = true;
    private List<AttachmentBean> mTaskAttachments = new ArrayList<>();

    /**
     * Defaults to task mode but is replaced by the intent's flags in getData, so any flags value
     * other than the two modes skips both mode branches everywhere.
     */
    private int flag = FLAG_TASK;
    /**
     * Current flash choice; takeCamera reapplies it to the camera before every capture.
     */
    private int lightFlag = FLAG_LIGHT_AUTO;
    private Dialog commonDialog;
    private EditText etFilename;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // getData runs before init so that flag and the ids are already set, and okHttpUtils is
        // created before any click can reach getAttachInfo.
        getData();
        this.context = this;
        this.okHttpUtils = new OkHttpUtils();
        init();
        initData();
    }

    private void init() {
        layoutPic = (RelativeLayout) findViewById(R.id.layout_pic);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        ivTakeCamera = (ImageView) findViewById(R.id.iv_take_camera);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvFinish = (TextView) findViewById(R.id.tv_finish);
        tvCount = (TextView) findViewById(R.id.tv_count);
        ivFlash = (ImageView) findViewById(R.id.iv_flash);
        tvFlash = (TextView) findViewById(R.id.tv_flash);
        mScrollView = (CustomScrollLayout) findViewById(R.id.scroll);
        mCameraScroller = (CameraScroller) findViewById(R.id.camera_scroll);
        // The scroller and the scroll layout are linked in both directions before showCameraMode
        // reads the selected index.
        mCameraScroller.setScrollView(mScrollView);
        mScrollView.init(mCameraScroller);

        mHolder = surfaceView.getHolder();
        mHolder.addCallback(callback);

        ivTakeCamera.setOnClickListener(onClickListener);
        ivPic.setOnClickListener(onClickListener);
        tvFinish.setOnClickListener(onClickListener);
        ivFlash.setOnClickListener(onClickListener);
        showCameraMode();
        // Only the label branch of handlerFlashView runs here, because the option views it would
        // highlight exist only after the popup is built.
        handlerFlashView(false);

        // Each text child of the scroller becomes a tap target that moves the selection one step
        // toward it; for example, with index 0 selected, tapping the child at 2 moves only to 1.
        int len = mCameraScroller.getChildCount();
        for (int i = 0; i < len; i++) {
            if (mCameraScroller.getChildAt(i) != null) {
                if (mCameraScroller.getChildAt(i) instanceof TextView) {
                    final int position = i;
                    mCameraScroller.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //已经开始拍照，不能切换模式
                            if (!StringUtil.isListEmpty(picPaths)) {
                                return;
                            }
                            int current = mScrollView.getCurrentSelectedIndex();

                            if (current > position) {
                                mScrollView.moveLeft(1);
                                showCameraMode();
                            }
                            if (current < position) {
                                mScrollView.moveRight(1);
                                showCameraMode();
                            }
                        }
                    });
                }

            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //已经开始拍照，不能切换模式
        if (!StringUtil.isListEmpty(picPaths)) {
            return super.onTouchEvent(event);
        }
        // A swipe is judged only from the down and up points; for example, down at x=300 and up at
        // x=200 gives 100 > 50, so the selection moves right one step unless it is already at the
        // maximum index.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            x2 = event.getX();
            y2 = event.getY();
            if (x1 - x2 > 50) {    //向左滑动
                if (mScrollView.getCurrentSelectedIndex() < mScrollView.getMaxIndex()) {
                    mScrollView.moveRight(1);
                }
            } else if (x2 - x1 > 50) {   //向右滑动
                if (mScrollView.getCurrentSelectedIndex() > 0) {
                    mScrollView.moveLeft(1);
                }
            }
            //设置当前模式
            showCameraMode();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reads the label of the selected scroller child to set isSigleMode and shows that label as a
     * toast; a non-text or missing child leaves the mode unchanged.
     */
    private void showCameraMode() {
        int current = mScrollView.getCurrentSelectedIndex();
        if (mCameraScroller.getChildAt(current) != null) {
            if (mCameraScroller.getChildAt(current) instanceof TextView) {
                String modeStr = ((TextView) mCameraScroller.getChildAt(current)).getText().toString();
                if ("单张".equals(modeStr)) {
                    isSigleMode = true;
                } else {
                    isSigleMode = false;
                }
                showToast(modeStr);
            }
        }
    }

    /**
     * Reads the launch extras; a null intent leaves every default in place.
     */
    private void getData() {
        Intent data = getIntent();
        if (data == null) {
            return;
        }
        isFromAttachList = data.getBooleanExtra("isFromAttachList", false);

        // getSerializableExtra returns null when the extra is absent, so mTaskAttachments can be
        // null after this line.
        mTaskAttachments = (List<AttachmentBean>) data.getSerializableExtra("mTaskAttachments");
        isRefresh = data.getBooleanExtra("isRefresh", true);

        flag = data.getFlags();
        // workspaceId has no value yet at this point, so here it always comes from Constants.
        if (TextUtils.isEmpty(workspaceId)) {
            workspaceId = Constants.getWorkspaceId();
        }
        // Task mode needs taskId and stepId for the attachment request; document mode needs the
        // parent id for the upload.
        if (FLAG_TASK == flag) {
            taskId = data.getStringExtra("taskId");
            stepId = data.getStringExtra("stepId");
            MobclickAgent.onEvent(this, "CameraActivity");
        }
        if (FLAG_DOCUMENT == flag) {
            docParentId = data.getStringExtra("parentId");
            MobclickAgent.onEvent(this, "CameraDocument");
        }
    }

    private void initData() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        menuPopviewHeight = screenHeight - screenWidth * 4 / 3;
    }

    /**
     * The finish button shows cancel until the first photo exists, and onClick tells the two
     * actions apart by comparing this text. In multi mode the thumbnail shows the last photo with
     * a count; for example, three photos show the third image and 3.
     */
    private void handlerPicView() {
        if (StringUtil.isListEmpty(picPaths)) {
            tvFinish.setText(getResources().getString(R.string.cancel));
        } else {
            tvFinish.setText(getResources().getString(R.string.text_finish));
        }
        if (isSigleMode) {
            layoutPic.setVisibility(View.GONE);
        } else {
            if (StringUtil.isListEmpty(picPaths)) {
                layoutPic.setVisibility(View.GONE);
            } else {
                layoutPic.setVisibility(View.VISIBLE);
                ivPic.setImageURI(Uri.parse(picPaths.get(picPaths.size() - 1)));
                tvCount.setText(picPaths.size() + "");
            }
        }
    }

    /**
     * Handles the createAttachment reply: the data is parsed into an AttachmentBean, its id is
     * kept in fileId, and goTaskUploadPic opens the upload screen with both.
     */
    IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseSuccess(HttpResponseBody response) {
            LogMgr.d("******onResponseSuccess");
            if (response != null && !TextUtils.isEmpty(response.getData().toString())) {
                String str = response.getData().toString();
                LogMgr.d("response==obj==" + str);
                if (!TextUtils.isEmpty(str)) {
                    attach = FastJsonUtils.fromJson(str, AttachmentBean.class);
                    if (attach != null) {
                        fileId = attach.getId();
                        goTaskUploadPic();
                    }
                }
            }
        }

        @Override
        public void onResponseFailed() {

        }
    };

    private OkHttpUtils okHttpUtils;
    private String taskId;
    private String stepId;
    private String docParentId;
    private String workspaceId;
    private String fileId;
    private AttachmentBean attach;

    /**
     * Only task mode builds a URL, and it returns without posting when any of workspaceId, taskId,
     * stepId or fileName is empty. The name is URI-encoded so the space and colons in the default
     * timestamped name stay inside the query parameter.
     */
    private void getAttachInfo() {
        String url = "";
        if (FLAG_TASK == flag) {
            if (TextUtils.isEmpty(workspaceId) || TextUtils.isEmpty(taskId)
                    || TextUtils.isEmpty(stepId) || TextUtils.isEmpty(fileName)) {
                return;
            }
            url = String.format("https://files.example/coqui/api/v2016/%1$s/task/%2$s/step/%3$s/attachment/createAttachment?name=%4$s",
                    workspaceId, taskId, stepId, Uri.encode(fileName));
        }
        // The progress dialog is shown before the async post; the reply reaches customResponse
        // through OkHttpCallBack.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        okHttpUtils.enqueueAsyPost(url, null, "attach id", new OkHttpCallBack(this, customResponse), true);

    }

    /**
     * Reads the name from the edit dialog's shared EditText; it returns false when that view is
     * null or the text is empty, and shows a prompt in the empty case.
     */
    private boolean validFileName() {
        etFilename = DialogUtil.etContent;
        if (etFilename == null) return false;
        fileName = etFilename.getText().toString();
        if (TextUtils.isEmpty(fileName)) {
            ToastUtils.show(this, "请输入文档名称");
            return false;
        }
        return true;
    }

    /**
     * One listener serves the main buttons, the rename dialog's confirm button and the three flash
     * options in the popup.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_flash:
                    // The popup is built once and reused; building it must come before
                    // handlerFlashView(true), which colors its option views. The drop-down is
                    // offset 100px right and 120px up from the flash icon.
                    if (mPopupWindow == null || !mPopupWindow.isShowing()) {
                        if (mPopupWindow == null)
                            mPopupWindow = showFlashDropDownWindow(onClickListener);
                        handlerFlashView(true);
                        mPopupWindow.showAsDropDown(view, 100, -120);

                    } else {
                        mPopupWindow.dismiss();
                        handlerFlashView(false);
                    }
                    break;
                case R.id.iv_pic:
                    // The review screen opens only once every photo has a crop.
                    if (isAllCrop()) {
                        goPicPageUI();
                    }
                    break;
                case R.id.iv_take_camera:
                    //预览中才能拍照
                    if (!isPreview) return;
                    isPreview = false;
                    takeCamera();
                    break;
                case R.id.tv_finish:
                    // The button's current text selects the action: finish asks for a name once
                    // all crops exist, and cancel closes the screen.
                    if (getResources().getString(R.string.text_finish)
                            .equals(tvFinish.getText())) {
                        if (isAllCrop()) {
                            showRenameDialog();
                        }
                    }
                    if (getResources().getString(R.string.cancel)
                            .equals(tvFinish.getText())) {
                        finish();
                    }
                    break;

                // Confirm button of the rename dialog, which receives this listener from
                // showRenameDialog.
                case R.id.tv_confirm:
                    if (validFileName()) {
                        commonDialog.dismiss();
                        if (FLAG_DOCUMENT == flag) {
                            TrackingUtil.setTrackCollect("12", "1200306");
                            goDocUploadPic();
                        }
                        if (FLAG_TASK == flag) {//需要先根据文件名称创建附件
                            getAttachInfo();
                        }
                    }
                    break;
                // Each option closes the popup, whose dismiss listener resets the label, and then
                // applies its flash mode to the camera.
                case R.id.tv_flash_close:
                    if (mPopupWindow != null)
                        mPopupWindow.dismiss();
                    handlerCameraLight(FLAG_LIGHT_CLOSE);
                    break;
                case R.id.tv_flash_open:
                    if (mPopupWindow != null)
                        mPopupWindow.dismiss();
                    handlerCameraLight(FLAG_LIGHT_OPEN);
                    break;
                case R.id.tv_flash_auth:
                    if (mPopupWindow != null)
                        mPopupWindow.dismiss();
                    handlerCameraLight(FLAG_LIGHT_AUTO);
                    break;
            }
        }
    };

    /**
     * 控制闪光灯
     */
    private void handlerFlashView(boolean isShow) {
        // With isShow true, the label under the icon is hidden, the active option turns white and
        // the others use tab_text; otherwise the label shows the active mode's text.
        if (isShow) {
            tvFlash.setVisibility(View.GONE);
            switch (lightFlag) {
                case FLAG_LIGHT_CLOSE:
                    tvClose.setTextColor(getResources().getColor(R.color.white));
                    tvOpen.setTextColor(getResources().getColor(R.color.tab_text));
                    tvAuth.setTextColor(getResources().getColor(R.color.tab_text));
                    break;
                case FLAG_LIGHT_OPEN:
                    tvOpen.setTextColor(getResources().getColor(R.color.white));
                    tvClose.setTextColor(getResources().getColor(R.color.tab_text));
                    tvAuth.setTextColor(getResources().getColor(R.color.tab_text));
                    break;
                case FLAG_LIGHT_AUTO:
                    tvAuth.setTextColor(getResources().getColor(R.color.white));
                    tvClose.setTextColor(getResources().getColor(R.color.tab_text));
                    tvOpen.setTextColor(getResources().getColor(R.color.tab_text));
                    break;
            }
        } else {
            tvFlash.setVisibility(View.VISIBLE);
            switch (lightFlag) {
                case FLAG_LIGHT_CLOSE:
                    tvFlash.setText(getResources().getString(R.string.text_close));
                    break;
                case FLAG_LIGHT_OPEN:
                    tvFlash.setText(getResources().getString(R.string.text_open));
                    break;
                case FLAG_LIGHT_AUTO:
                    tvFlash.setText(getResources().getString(R.string.text_auth));
                    break;
            }
        }
    }

    PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            handlerFlashView(false);
        }
    };

    /**
     * Stores the choice, writes the matching flash mode into the camera parameters and refreshes
     * the label; it reads mCamera directly, so the camera must be open.
     */
    private void handlerCameraLight(int type) {
        Camera.Parameters parameters = mCamera.getParameters();
        switch (type) {
            case FLAG_LIGHT_CLOSE:
                lightFlag = FLAG_LIGHT_CLOSE;
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                break;
            case FLAG_LIGHT_OPEN:
                lightFlag = FLAG_LIGHT_OPEN;
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                mCamera.setParameters(parameters);
                break;
            case FLAG_LIGHT_AUTO:
                lightFlag = FLAG_LIGHT_AUTO;
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                mCamera.setParameters(parameters);
                break;
        }
        handlerFlashView(false);
    }

    /**
     * 重命名自定义弹窗
     */
    private void showRenameDialog() {
        // The default name is a fixed prefix followed by the time as year-month-day
        // hour:minute:second; the dialog prefills it, and validFileName later reads whatever is
        // left in the field.
        SimpleDateFormat curDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curDate = curDateFormat.format(new Date());
        fileName = "新文档" + curDate;
        commonDialog = DialogUtil.showEditDialog(this, getString(R.string.text_rename), fileName, getString(R.string.text_finish), onClickListener);
    }

    /**
     * 是否全部裁剪完成
     */
    private boolean isAllCrop() {
        // Complete means both lists are non-empty and there are at least as many crops as photos;
        // for example, 3 photos and 2 crops returns false and shows a wait message.
        if (!StringUtil.isListEmpty(picPaths) && !StringUtil.isListEmpty(picCropPaths)
                && picCropPaths.size() >= picPaths.size()) {
            return true;
        }
        ToastUtils.show(this, "图片正在裁剪中，请稍等");
        return false;
    }

    /**
     * Both modes open PicturePageActivity with the two lists; only task mode also sends the task
     * ids and the attachment list.
     */
    private void goPicPageUI() {
        if (FLAG_TASK == flag) {
            taskPicPage();
            TrackingUtil.setTrackCollect("14", "1400503");
        }
        if (FLAG_DOCUMENT == flag) {
            docPicPage();
        }
    }

    private void taskPicPage() {

        Intent picListIntent = new Intent(this, PicturePageActivity.class)
                .putExtra("picPaths", (Serializable) picPaths)
                .putExtra("picCropPaths", (Serializable) picCropPaths)
                .setFlags(FLAG_TASK)
                .putExtra("isFromAttachList", isFromAttachList);
        picListIntent.putExtra("taskId", taskId);
        picListIntent.putExtra("stepId", stepId);
        picListIntent.putExtra("workspaceId", workspaceId);
        picListIntent.putExtra("mTaskAttachments", (Serializable) mTaskAttachments);
        picListIntent.putExtra("isRefresh", isRefresh);
        // The isSigleMode extra is only put when true, so the receiver must treat a missing extra
        // as false.
        if (isSigleMode) {
            picListIntent.putExtra("isSigleMode", true);
        }
        startActivityForResult(picListIntent, REQUEST_CODE_PICLIST);
    }

    private void docPicPage() {
        Intent picListIntent = new Intent(this, PicturePageActivity.class)
                .putExtra("picPaths", (Serializable) picPaths)
                .putExtra("picCropPaths", (Serializable) picCropPaths)
                .setFlags(flag);
        picListIntent.putExtra("workspaceId", workspaceId);
        picListIntent.putExtra("parentId", docParentId);
        if (isSigleMode) {
            picListIntent.putExtra("isSigleMode", true);
        }
        startActivityForResult(picListIntent, REQUEST_CODE_PICLIST);
    }

    /**
     * Shows a long toast with a custom layout, centered and 200px above the middle of the screen.
     */
    private void showToast(String text) {
        Toast toast = new Toast(this);
        View view = getLayoutInflater().inflate(R.layout.layout_custom_toast, null);
        TextView tvToast = (TextView) view.findViewById(R.id.tv_toast);
        tvToast.setText(text);
        int offSetY = -200;
        toast.setGravity(Gravity.CENTER, 0, offSetY);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    /**
     * Runs after the attachment exists. The name is read again from the dialog's EditText, and the
     * upload screen receives the crops, the name, fileId and attach, with REQUEST_CODE_UPLOAD for
     * the result.
     */
    private void goTaskUploadPic() {
        EditText etContent = DialogUtil.etContent;
        if (etContent == null) return;
        fileName = etContent.getText().toString();
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        Intent uploadListIntent = new Intent(this, UploadListActivity.class)
                .putExtra("picCropList", (Serializable) picCropPaths)
                .putExtra("fileName", fileName)
                .putExtra("fileId", fileId)
                .setFlags(FLAG_TASK)
                .putExtra("isFromAttachList", isFromAttachList);
        uploadListIntent.putExtra("taskId", taskId);
        uploadListIntent.putExtra("stepId", stepId);
        uploadListIntent.putExtra("workspaceId", workspaceId);
        uploadListIntent.putExtra("mTaskAttachments", (Serializable) mTaskAttachments);
        uploadListIntent.putExtra("isRefresh", isRefresh);
        if (attach != null) {
            uploadListIntent.putExtra("attach", attach);
        }
        startActivityForResult(uploadListIntent, REQUEST_CODE_UPLOAD);
    }

    /**
     * Document counterpart of goTaskUploadPic: no attachment is created first, and the parent id
     * takes the place of the task ids.
     */
    private void goDocUploadPic() {
        EditText etContent = DialogUtil.etContent;
        if (etContent == null) return;
        fileName = etContent.getText().toString();
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        Intent uploadListIntent = new Intent(this, UploadListActivity.class)
                .putExtra("picCropList", (Serializable) picCropPaths)
                .putExtra("fileName", fileName)
                .setFlags(flag)
                .putExtra("isFromAttachList", isFromAttachList);
        uploadListIntent.putExtra("workspaceId", workspaceId);
        uploadListIntent.putExtra("isRefresh", isRefresh);
        uploadListIntent.putExtra("parentId", docParentId);
        startActivityForResult(uploadListIntent, REQUEST_CODE_UPLOAD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initCamera reopens the camera that onPause released.
        initCamera();
        MobclickAgent.onResume(this);
    }

    /**
     * Opens the camera only when mCamera is null, so repeated resumes don't open it twice; both
     * this method and the surface callbacks can start the preview. In single mode both lists are
     * emptied, so each return to this screen begins a new capture.
     */
    private void initCamera() {
        if (mCamera == null) {
            mCamera = getCamera(mCameraId);
            if (mHolder != null) {
                startPreview(mCamera, mHolder);
            }
        }
        if (isSigleMode) {
            picPaths.clear();
            picCropPaths.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        LogMgr.e("ww==" + surfaceView.getWidth() + "==" + surfaceView.getHeight());
        super.onStart();

    }

    /**
     * Camera.open throws when the camera can't be opened; the error is logged and null is
     * returned, and startPreview then does nothing.
     */
    private Camera getCamera(int id) {
        Camera camera = null;
        try {
            camera = Camera.open(id);
        } catch (Exception e) {
            LogMgr.e("camera===" + e.getMessage());
        }
        return camera;
    }

    /**
     * Binds the surface, applies the display orientation for mCameraId and starts the preview;
     * isPreview turns true only if every step succeeds.
     */
    private void startPreview(Camera camera, SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            CameraUtil.getInstance().setCameraDisplayOrientation(this, mCameraId, camera);
            camera.startPreview();
            isPreview = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void takeCamera() {
        // Ten photos is the cap. At the cap, isPreview is set back to true because the click
        // handler cleared it and no preview restart will follow.
        if (!StringUtil.isListEmpty(picPaths) && picPaths.size() >= 10) {
            ToastUtils.show(this, "您最多可以拍10张照片");
            isPreview = true;
            return;
        }
        switch (lightFlag) {
            case FLAG_LIGHT_CLOSE:
                CameraUtil.getInstance().turnLightOff(mCamera);
                break;
            case FLAG_LIGHT_OPEN:
                CameraUtil.getInstance().turnLightOn(mCamera);
                break;
            case FLAG_LIGHT_AUTO:
                CameraUtil.getInstance().turnLightAuto(mCamera);
                break;
        }
        mCamera.takePicture(null, null,
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // Decodes the JPEG, passes it through CameraUtil's orientation step and
                        // scales it to the swapped size; for example, a 4000x3000 capture becomes
                        // 3000x4000. The full-size copy is saved under a millisecond timestamp
                        // name.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        //竖排并重新获取bitmap
                        Bitmap buskBitmap = Bitmap.createScaledBitmap(
                                CameraUtil.getInstance().setTakePicktrueOrientation(mCameraId, bitmap),
                                bitmap.getHeight(), bitmap.getWidth(), true);
                        String fileName = Constants.PATH_SCARD_DOC + System.currentTimeMillis() + ".jpeg";
                        CameraUtil.savePic(context, buskBitmap, fileName, 100);
                        // Only the decoded original is recycled here; buskBitmap is still needed
                        // by the crop task.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        picPaths.add(fileName);
                        // The preview stops after every shot. Multi mode refreshes the thumbnail
                        // and restarts the preview at once, while single mode leaves it stopped
                        // until the crop finishes and the review screen opens.
                        stopPreview();
                        if (!isSigleMode) {
                            handlerPicView();
                            startPreview(mCamera, mHolder);
                        }
                        saveCropPic(buskBitmap, fileName);
                    }
                }
        );
    }

    /**
     * Clears isPreview before stopping. It reads mCamera directly, so callers need a non-null
     * camera or must catch the failure, as surfaceChanged does.
     */
    private void stopPreview() {
        isPreview = false;
        mCamera.stopPreview();
    }

    /**
     * 选择合适的图片大小和分辨率
     */
    private Camera.Size getBestPreviewSize(int width, int height) {
        // Picks the supported preview size whose long-to-short ratio is closest to the surface's.
        // For a 1080x1920 surface the target is about 1.778: 1280x720 matches exactly and is
        // returned at once, while 640x480 differs by about 0.444. diff starts at -1, so the first
        // size checked becomes the initial best.
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        Camera.Size result = null;

        float diff = -1f;
        float xdy = (float) Math.max(width, height) / (float) Math.min(width, height);

        for (Camera.Size size : sizes) {
            //转为浮点数
            float newxdy = (float) Math.max(size.width, size.height) / (float) Math.min(size.width, size.height);
            //挑选一个尽可能接近屏幕宽高比的分辨率
            float newDiff = Math.abs(newxdy - xdy);
            if (newDiff == 0) {
                return size;
            } else if (diff < 0) {
                diff = newDiff;
                result = size;
            } else if (newDiff < diff) {
                diff = newDiff;
                result = size;
            }

        }
        return result;
    }

    /**
     * Clears the preview callback, stops the preview and releases the camera, then nulls the field
     * so initCamera opens it again on resume.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private SurfaceHolder mHolder;
    /**
     * The surface lifecycle drives the preview: creation starts it, a change resizes and restarts
     * it, and destruction releases the camera.
     */
    SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            //surface创建后开始预览
            startPreview(mCamera, holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // stopPreview is wrapped because mCamera may be null here; its call then throws and is
            // caught before the null check below.
            if (mHolder.getSurface() == null) {
                return;
            }
            //停止预览
            try {
                stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mCamera == null) {
                return;
            }
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //从相机的参数里获取到适合的图片的大小
            Camera.Parameters parameters = mCamera.getParameters();
            // getBestPreviewSize works from the surface's new w and h.
            Camera.Size mSize = getBestPreviewSize(w, h);
            parameters.setPreviewSize(mSize.width, mSize.height);
            // The picture size follows the preview size when the device supports it, so saved
            // photos keep the preview's aspect ratio.
            if (parameters.getSupportedPictureSizes().contains(mSize)) {
                parameters.setPictureSize(mSize.width, mSize.height);
            }
            //自动聚焦
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // If the parameters are rejected, 1920x1080 is tried for the preview and then also for
            // the picture; a final failure is ignored, and the camera keeps its earlier settings.
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    parameters.setPreviewSize(1920, 1080);
                    mCamera.setParameters(parameters);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        parameters.setPictureSize(1920, 1080);
                        mCamera.setParameters(parameters);
                    } catch (Exception e2) {
                    }
                }
            }
            //开始预览
            try {
                // startPreview handles IOException itself; any other failure while restarting is
                // logged.
                startPreview(mCamera, holder);
                mCamera.cancelAutoFocus();
            } catch (Exception e) {
                LogMgr.e("ContentValues", "Error starting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }
    };

    /**
     * Skips when there is no bitmap or file name; otherwise starts the crop for this photo.
     */
    private void saveCropPic(Bitmap bitmap, String fileName) {
        if (bitmap == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        savePic(bitmap, fileName);
    }

    private void savePic(Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return;
        }
        // Exactly four detected corners are passed on; any other count passes null, so the crop
        // task saves the whole image. A null map is also passed through as null.
        Map<Integer, PointF> pointFMap = getPoint(bitmap);
        if (pointFMap != null && pointFMap.size() != 4) {
            new ScanAsyncTask(bitmap, null, fileName).execute();
        } else {
            new ScanAsyncTask(bitmap, pointFMap, fileName).execute();
        }
    }

    /**
     * Detects the page's edge points through the inherited getPoints and orders them; if that
     * doesn't give exactly four, it falls back to CameraUtil.getOutlinePoints.
     */
    private Map<Integer, PointF> getPoint(Bitmap tiny) {
        if (tiny == null) {
            return null;
        }
        Map<Integer, PointF> pointFMap = CameraUtil.getOrderedPoints(CameraUtil.getEdgePoints(this, tiny, getPoints(tiny)));
        if (pointFMap.size() != 4) {
            pointFMap = CameraUtil.getOutlinePoints(tiny);
        }
        return pointFMap;
    }

    /**
     * Writes the cropped copy of one photo on a background thread and records its path on the UI
     * thread when done.
     */
    private class ScanAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private Bitmap bitmap;
        private Map<Integer, PointF> points;
        private int width, height;
        private String fileName;

        public ScanAsyncTask(Bitmap bitmap, Map<Integer, PointF> points, String fileName) {
            this.bitmap = bitmap;
            this.points = points;
            // Keeps the base name and moves it into the crop directory; for example, a photo named
            // 123.jpeg is saved as PATH_SCARD_DOC_CROP plus 123.jpeg.
            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
            fileName = Constants.PATH_SCARD_DOC_CROP + fileName;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The size is read on the UI thread before the bitmap is handed to the background
            // step.
            width = bitmap.getWidth();
            height = bitmap.getHeight();

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap scandBitmap = null;
            // With four points the page is warped to a flat image; if that yields null, or there
            // are not four points, the uncropped bitmap is saved instead at quality 100.
            if (points != null && points.size() == 4) {
                scandBitmap = CameraUtil.getScannedBitmap(CameraActivity.this, bitmap,
                        points, width, height);
            }
            if (scandBitmap == null) {
                scandBitmap = bitmap;
            }
            CameraUtil.savePic(CameraActivity.this, scandBitmap, fileName, 100);
            bitmap.recycle();
            return scandBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The crop path is recorded only for a non-null result; in single mode the review
            // screen opens as soon as the crop count reaches the photo count.
            if (bitmap != null) {
                picCropPaths.add(fileName);
                if (isSigleMode && isAllCrop()) {
                    goPicPageUI();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED)
            return;
        switch (requestCode) {
            case REQUEST_CODE_PICLIST:
                // A completed review or upload closes this screen; task mode returns the updated
                // attachment list, and document mode returns only RESULT_OK.
                if (RESULT_OK == resultCode) {
                    if (FLAG_TASK == flag) {
                        setTaskAttachs(data);
                    }
                    if (FLAG_DOCUMENT == flag) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
                // Photos deleted on the review screen come back as replacement lists, and the
                // thumbnail and button text are refreshed from them.
                if (PicturePageActivity.RESULT_DEL == resultCode) {
                    picPaths = (List<String>) data.getSerializableExtra("picPaths");
                    picCropPaths = (List<String>) data.getSerializableExtra("picCropPaths");
                    handlerPicView();
                }
                break;
            case REQUEST_CODE_UPLOAD:
                if (RESULT_OK == resultCode) {
                    if (FLAG_TASK == flag) {
                        setTaskAttachs(data);
                    }
                    if (FLAG_DOCUMENT == flag) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
                break;
        }

    }

    /**
     * 刷新列表
     */
    private void setTaskAttachs(Intent data) {
        // The launching intent is reused as the result, carrying the attachment list returned by
        // the child screen.
        mTaskAttachments = (ArrayList<AttachmentBean>) data.getSerializableExtra("mTaskAttachments");
        Intent intent = getIntent();
        intent.putExtra("mTaskAttachments", (Serializable) mTaskAttachments);
        setResult(RESULT_OK, intent);
    }

    private void finishUI() {
        Intent intent = getIntent();
        intent.putExtra("attach", attach);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the flash popup, stores it in mPopupWindow and also assigns tvClose, tvOpen and
     * tvAuth, which handlerFlashView(true) needs. The popup is not focusable but closes on outside
     * touches, and touches on its body that no option consumes dismiss it too.
     */
    public PopupWindow showFlashDropDownWindow(View.OnClickListener listener) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setAttributes(lp);
        LayoutInflater inflater = getLayoutInflater();
        View layoutView = inflater.inflate(R.layout.layout_doc_camera_flash, null);
        mPopupWindow = new PopupWindow(layoutView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //这里不获取焦点
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(true);
        //popWindow 消失监听
        mPopupWindow.setOnDismissListener(onDismissListener);
        layoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPopupWindow.dismiss();
                return true;
            }
        });

        layoutView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });


        tvClose = (TextView) layoutView.findViewById(R.id.tv_flash_close);
        tvOpen = (TextView) layoutView.findViewById(R.id.tv_flash_open);
        tvAuth = (TextView) layoutView.findViewById(R.id.tv_flash_auth);
        if (listener != null) {
            tvClose.setOnClickListener(listener);
            tvOpen.setOnClickListener(listener);
            tvAuth.setOnClickListener(listener);
        }

        return mPopupWindow;
    }
}
