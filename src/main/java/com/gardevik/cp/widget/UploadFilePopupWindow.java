/*
 * Builds a full-screen upload chooser popup with four options: in-app camera, system camera
 * capture, gallery image picker, and a storage file browser. Each option's click listener
 * dismisses the popup and starts an activity for result on the passed Activity, so results come
 * back to that Activity's onActivityResult. Most options also record a tracking event. Any touch
 * on the content view's own background also dismisses the popup.
 */
package com.gardevik.cp.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.UploadSDFileActivity;
import com.gardevik.cp.activity.common.CameraActivity;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;

public class UploadFilePopupWindow extends PopupWindow {
    /**
     * Folder or target identifier given by the caller; sent as "parentId" to the camera screen and
     * as "targetId" to the file browser.
     */
    private String targetId;

    private View mMenuView;

    private LinearLayout pop_capturelayout;

    private LinearLayout pop_photolayout;

    private LinearLayout pop_alllayout;

    private LinearLayout pop_camera;

    /**
     * context must be an Activity because every option calls startActivityForResult on it.
     */
    public UploadFilePopupWindow(final Activity context, String targetId) {
        super(context);
        this.targetId = targetId;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.uploadfile_popwindow,
                null);
        // Lets touches outside the popup's window reach the popup, so it can react to them.
        setOutsideTouchable(true);
        pop_capturelayout = (LinearLayout) mMenuView
                .findViewById(R.id.pop_capturelayout);
        pop_photolayout = (LinearLayout) mMenuView
                .findViewById(R.id.pop_photolayout);
        pop_alllayout = (LinearLayout) mMenuView
                .findViewById(R.id.pop_alllayout);
        pop_camera = (LinearLayout) mMenuView
                .findViewById(R.id.layout_camera);

        // In-app camera option: dismisses first, then starts CameraActivity with request code 18.
        pop_camera.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //埋点
                TrackingUtil.setTrackCollect("12", "1200305");
                UploadFilePopupWindow.this.dismiss();
                cameraFile(context);
            }
        });
        pop_capturelayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //埋点
                TrackingUtil.setTrackCollect("12", "1200307");
                UploadFilePopupWindow.this.dismiss();
                String status = Environment.getExternalStorageState();
                // Only an external storage state of MEDIA_MOUNTED counts as available; any other
                // state shows a short toast and starts nothing.
                if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture intent goes through PictureUtil with request code 1 instead of
                    // being started here.
                    PictureUtil.startCameraActivity(context, intent, 1);

                } else {
                    Toast.makeText(context, "请插入SD卡", Toast.LENGTH_SHORT).show();
                }
            }
        });
        pop_photolayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //埋点
                TrackingUtil.setTrackCollect("12", "1200308");
                UploadFilePopupWindow.this.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                context.startActivityForResult(intent, 0);
            }
        });

        pop_alllayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                UploadFilePopupWindow.this.dismiss();
                // Without an SD card this option only dismisses and tracks, opening nothing. Its
                // tracking call runs after the launch, while the other options track before
                // dismissing.
                if (Util.sdCardIsExsit()) {
                    Intent intent = new Intent();
                    intent.setClass(context, UploadSDFileActivity.class);
                    Bundle bundle = new Bundle();
                    // targetId is passed inside a Bundle, and the result comes back with request
                    // code 1.
                    bundle.putString("targetId", targetId);
                    intent.putExtras(bundle);
                    context.startActivityForResult(intent, 1);
                }
                //埋点
                TrackingUtil.setTrackCollect("12", "1200309");
            }
        });
        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.mystyle);
        // 设置弹出窗体的背景
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // A non-null background lets PopupWindow handle outside touches and the back key. The
        // fully transparent color keeps it invisible.
        this.setBackgroundDrawable(dw);

        mMenuView.setFocusableInTouchMode(true);
        mMenuView.setOnTouchListener(new View.OnTouchListener() {


            // The content view fills the screen, so a touch on its own background, outside a
            // clickable option, closes the popup. Returning false leaves the event unconsumed.
            public boolean onTouch(View v, MotionEvent event) {
                UploadFilePopupWindow.this.dismiss();
                return false;
            }
        });

    }

    private void cameraFile(Activity activity) {
        // Workspace id comes from Constants and the parent from targetId. The started screen
        // returns its result under request code 18.
        Intent intent = new Intent(activity, CameraActivity.class).setFlags(11);
        intent.putExtra("workspaceId", Constants.getWorkspaceId());
        intent.putExtra("parentId", targetId);
        activity.startActivityForResult(intent, 18);
    }
}
