/*
 * Shows a photo whose path arrives in the launching intent, lets the user adjust a four-corner
 * polygon over it, and returns a cropped copy. onCreate reads the extras, binds views and sets one
 * shared click listener; the bitmap loads only after the frame is laid out, then setBitmap scales
 * it, finds corner points and sizes the PolygonView to match. The rotate buttons replace the
 * shared original bitmap and call setBitmap again. Confirm passes the polygon's points to
 * ScanAsyncTask, which crops original in the background, saves the result and returns its path.
 */
package com.gardevik.cp.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardevik.cp.Constants;
import com.gardevik.cp.util.CameraUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.scanlibrary.IScanner;
import com.scanlibrary.PolygonView;
import com.scanlibrary.ScanActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PicturePickerActivity extends ScanActivity implements IScanner {

    /**
     * Source image path; ScanAsyncTask derives the crop file name from it, so it must be non-null
     * by the time confirm is pressed.
     */
    private String picPath;

    /**
     * 是否为单选模式
     */
    private boolean isSigleMode = false;

    private FrameLayout sourceFrame;
    private PolygonView polygonView;

    private ImageView sourceImageView;

    /**
     * Full-size working bitmap shared by the click handlers, setBitmap and the background task;
     * null until loaded or if loading fails.
     */
    private Bitmap original;
    private LinearLayout layoutTitleLeft;
    private ImageView ivExchange;
    private ImageView ivRight;
    private ImageView ivLeft;
    private ImageView ivConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_picker);
        getIntentData();
        initView();
        setListener();
        // Reports a screen event to Umeng analytics; onResume and onPause below pair session
        // tracking with the lifecycle.
        MobclickAgent.onEvent(this, "CameraCrop");
    }

    /**
     * 获取传递过来的参数
     */
    private void getIntentData() {
        picPath = getIntent().getStringExtra("picPath");
        isSigleMode = getIntent().getBooleanExtra("isSigleMode", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        layoutTitleLeft = (LinearLayout) findViewById(R.id.layout_left);
        ivExchange = (ImageView) findViewById(R.id.iv_exchange);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivConfirm = (ImageView) findViewById(R.id.iv_confirm);
        sourceImageView = (ImageView) findViewById(R.id.sourceImageView);
        sourceFrame = (FrameLayout) findViewById(R.id.sourceFrame);
        polygonView = (PolygonView) findViewById(R.id.polygonView);
        // Posting defers loading until sourceFrame has been laid out, so setBitmap gets real,
        // non-zero frame dimensions to scale against.
        sourceFrame.post(new Runnable() {
            @Override
            public void run() {
                original = CameraUtil.getBitmap(PicturePickerActivity.this, picPath);
                if (original != null) {
                    setBitmap(original);
                }
            }
        });
    }

    private void setListener() {
        layoutTitleLeft.setOnClickListener(onClickListener);
        ivExchange.setOnClickListener(onClickListener);
        ivRight.setOnClickListener(onClickListener);
        ivLeft.setOnClickListener(onClickListener);
        ivConfirm.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_left:
                    finish();
                    break;
                // Calls setBitmap again on the unchanged original, which recomputes the corner
                // points and discards the user's manual adjustments.
                case R.id.iv_exchange:
                    // Guards against taps before the bitmap has loaded or after loading failed.
                    if (original == null) break;
                    setBitmap(original);
                    break;
                case R.id.iv_right:
                    if (original == null) break;
                    // The returned bitmap replaces original, so later redraws and the final crop
                    // use the new orientation.
                    original = CameraUtil.rotaingImageView(90, original);
                    setBitmap(original);
                    break;
                case R.id.iv_left:
                    if (original == null) break;
                    original = CameraUtil.rotaingImageView(270, original);
                    setBitmap(original);
                    break;
                case R.id.iv_confirm:
                    saveCropPic();
                    break;
            }
        }
    };

    /**
     * Points are computed against the scaled copy shown on screen, not against original; the
     * polygon is then sized to that copy plus padding on every side, e.g. 600x800 with 16px
     * padding gives 632x832.
     */
    private void setBitmap(Bitmap original) {
        Bitmap scaledBitmap = CameraUtil.scaledBitmap(original, sourceFrame.getWidth(), sourceFrame.getHeight());
        sourceImageView.setImageBitmap(scaledBitmap);

        // Reads the bitmap back from the view so the points and layout size match exactly what is
        // displayed.
        Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();

        //描边
        List<PointF> pointFList = getPoints(tempBitmap);
        //如果已经有边界的话传入
        pointFList = CameraUtil.getEdgePoints(this, tempBitmap, pointFList);
        Map<Integer, PointF> pointFMap = orderedValidEdgePoints(tempBitmap, pointFList);

        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);

        int padding = (int) getResources().getDimension(R.dimen.scanPadding);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (tempBitmap.getWidth() + 2 * padding, tempBitmap.getHeight() + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    /**
     * Orders the detected points into the PolygonView's corner map; if they do not form a valid
     * shape, falls back to CameraUtil.getOutlinePoints for the same bitmap.
     */
    private Map<Integer, PointF> orderedValidEdgePoints(Bitmap tempBitmap, List<PointF> pointFList) {
        Map<Integer, PointF> orderedPoints = polygonView.getOrderedPoints(pointFList);
        if (!polygonView.isValidShape(orderedPoints)) {
            orderedPoints = CameraUtil.getOutlinePoints(tempBitmap);
        }
        return orderedPoints;
    }

    /**
     * 裁剪图片
     */
    private void saveCropPic() {
        // The dialog is shown before validation, so both the rejection branch here and
        // onPostExecute must dismiss it.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_saving));
        Map<Integer, PointF> pointsMap = polygonView.getPoints();

        // Cropping proceeds only with exactly four corners; any other count shows a toast asking
        // the user to readjust.
        if (4 == pointsMap.size()) {
            new ScanAsyncTask(pointsMap).execute();
        } else {
            ToastUtils.show(this, "请您重新调整图片！");
            ProgressUtil.dismissProgressDialog();
        }
    }

    private class ScanAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, PointF> points;

        private int width, height;

        private String picCropPath;

        public ScanAsyncTask(Map<Integer, PointF> points) {
            this.points = points;
            // Keeps the text after the last separator, e.g. "/a/b/img.jpg" gives "img.jpg"; with
            // no separator, lastIndexOf returns -1 and the whole path is kept.
            String picName = picPath.substring(picPath.lastIndexOf(File.separator) + 1);
            picCropPath = Constants.PATH_SCARD_DOC_CROP + picName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // View sizes are read here on the UI thread and passed to the background step, which
            // needs the displayed size the points were measured against.
            width = sourceImageView.getWidth();
            height = sourceImageView.getHeight();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // With no loaded bitmap, returning null makes onPostExecute show the retry toast
            // instead of finishing.
            if (original == null) {
                return null;
            }
            Bitmap bitmap = CameraUtil.getScannedBitmap(PicturePickerActivity.this, original, points,
                    width, height);
            CameraUtil.savePic(PicturePickerActivity.this, bitmap, picCropPath, 100);
            // original is recycled once the crop has been saved; the activity finishes on success,
            // so it is not drawn again.
            original.recycle();
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ProgressUtil.dismissProgressDialog();
            if (bitmap != null) {
                // Reuses the launching intent, overwriting its picPath extra with the saved crop
                // path before returning RESULT_OK.
                Intent intent = getIntent();
                intent.putExtra("picPath", picCropPath);
                setResult(RESULT_OK, intent);
                bitmap.recycle();
                finish();
            } else {
                ToastUtils.show(PicturePickerActivity.this, "请您重新调整图片！");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 不需要实现
     *
     * @param uri
     */
    @Override
    public void onBitmapSelect(Uri uri) {

    }

    @Override
    public void onScanFinish(Uri uri) {

    }
}
