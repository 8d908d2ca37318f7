/*
 * Keeps one progress dialog in two static fields, the dialog and the activity it belongs to, so
 * any caller can show, retitle or close it. Showing on another activity first dismisses the old
 * dialog. Both the dismiss path and the dialog's own dismiss listener clear the fields, so no
 * dismissed dialog keeps its activity referenced.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardevik.cp.view.R;

/**
 * 全局唯一的“请稍候”进度框：同一时间最多显示一个。
 * 默认不可取消，需要时在 showProgressDialog 之后调用 setCancelable()。
 */
public class ProgressUtil {

    private static Dialog sDialog;

    private static Context sContext;

    /**
     * 显示进度框。已有进度框时：同一界面只更新文字，不同界面先关闭旧的。
     * context 必须是未结束的 Activity，否则不显示。
     */
    public static void showProgressDialog(Context context, String message) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        // Reuse is decided by identity of the Context. Reusing resets cancelable to false, so
        // setCancelable() must follow every show call that needs it.
        if (sDialog != null && sDialog.isShowing() && sContext == context) {
            setMessage(message);
            sDialog.setCancelable(false);
            return;
        }
        dismissProgressDialog();
        Dialog dialog = new Dialog(context, R.style.UtilProgressDialog);
        dialog.setContentView(R.layout.util_progress_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // 用户按返回键取消时也释放对界面的引用
                if (sDialog == d) {
                    sDialog = null;
                    sContext = null;
                }
            }
        });
        // The fields are set before setMessage because it looks up the text view through sDialog.
        sDialog = dialog;
        sContext = context;
        setMessage(message);
        try {
            dialog.show();
        } catch (Exception e) {
            LogMgr.e("ProgressUtil.show: " + e.getMessage());
            sDialog = null;
            sContext = null;
        }
    }

    private static void setMessage(String message) {
        TextView tv = (TextView) sDialog.findViewById(R.id.util_progress_message);
        if (tv != null) {
            tv.setText(message);
            // A null or empty message hides the text line and leaves the rest of the layout.
            tv.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 关闭进度框；没有显示时什么也不做。可在任意线程调用。
     */
    public static void dismissProgressDialog() {
        // Dismissing runs on the main thread, so calls from other threads repost themselves there.
        // showProgressDialog has no such switch and runs on the calling thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
            return;
        }
        Dialog dialog = sDialog;
        // The fields are cleared before dismiss(), so the dismiss listener finds sDialog no longer
        // equal to its dialog and leaves them alone.
        sDialog = null;
        sContext = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // 所在界面已销毁
                LogMgr.e("ProgressUtil.dismiss: " + e.getMessage());
            }
        }
    }

    /**
     * 当前进度框是否正在显示
     */
    public static boolean isShow() {
        return sDialog != null && sDialog.isShowing();
    }

    /**
     * 允许用返回键取消当前进度框
     */
    public static void setCancelable() {
        if (sDialog != null) {
            sDialog.setCancelable(true);
        }
    }
}
