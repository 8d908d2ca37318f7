package com.gardevik.cp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * Title: ToastUtils<br>
 * Description: 通知工具<br>
 */
public class ToastUtils {
    /**
     * One Toast is shared, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private static Toast mToast;

    /**
     * 显示Toast（长显示短消息）
     *
     * @param context
     * @param resId
     */
    public static void show(Context context, int resId) {
        show(context, context.getResources().getText(resId), Toast.LENGTH_LONG);
    }

    /**
     * 显示Toast（长显示短消息）
     *
     * @param context
     * @param resId
     * @param duration
     */
    public static void show(Context context, int resId, int duration) {
        show(context, context.getResources().getText(resId), duration);
    }

    /**
     * 显示Toast（长显示短消息）
     *
     * @param context
     * @param text
     */
    public static void show(final Context context, final CharSequence text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param text
     * @param duration
     */
    public static void show(final Context context, final CharSequence text, final int duration) {
        // Toasts must be shown from the main thread; other threads post the work to an Activity's
        // UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            showExecute(context, text, duration);
        } else {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            // Falls back to the current activity; if there is none, the message is dropped.
            if (activity == null) {
                activity = ActivityController.getCurrentActivity();
            }
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showExecute(context, text, duration);
                    }
                });
            }

        }
    }

    private static void showExecute(Context context, CharSequence text, int duration) {

        // Created once from the application context; later calls reuse it and only change text
        // and duration.
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), text, duration);
        } else {
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }


    /**
     * 显示Toast
     *
     * @param context
     * @param resId
     * @param args
     */
    public static void show(final Context context, int resId, Object... args) {
        // Format overloads default to LENGTH_SHORT, while plain text and resource overloads
        // default to LENGTH_LONG. show(context, resId, anInt) picks the duration overload, because
        // Java prefers a non-varargs match.
        show(context, String.format(context.getResources().getString(resId), args), Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param format
     * @param args
     */
    public static void show(final Context context, String format, Object... args) {
        show(context, String.format(format, args), Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param resId
     * @param duration
     * @param args
     */
    public static void show(final Context context, int resId, int duration, Object... args) {
        show(context, String.format(context.getResources().getString(resId), args), duration);
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param format
     * @param duration
     * @param args
     */
    public static void show(final Context context, String format, int duration, Object... args) {
        show(context, String.format(format, args), duration);
    }

    /**
     * hide the toast
     */
    public static void cancel() {
        // Only hides the shared toast.
        if (mToast != null)
            mToast.cancel();

    }

}
