/*
 * Builds and shows the app's dialogs, toasts, drop-down popups and top-of-screen banners, plus two
 * fade animations and helpers that open SMS and mail apps. Most dialog methods inflate a layout
 * and pass it to the three-argument showDialog, which picks a theme and window placement from a
 * style string and shows the dialog. They then fill in texts and wire buttons, and a button given
 * no listener dismisses the dialog. Popups share the static mPopupWindow, so each new popup
 * replaces the one held before, and the dismiss methods act on whichever popup was stored last.
 * Toasts from showToast go through one static Toast, which blocks new toasts until it is
 * cancelled.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Selection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.MaxListView;

import java.util.List;
import java.util.Map;

/**
 * Every member is static and state lives in static fields. Callers run these methods on the UI
 * thread, since they touch views and several create a Handler on the calling thread's Looper.
 */
public class DialogUtil {

    /**
     * 显示自定义的Dialog，按样式设置窗口宽度和位置
     */
    public static Dialog showDialog(Context context, View dialogView, String dialogeStyle) {
        Dialog dialog = null;
        // Only "scanonline" selects R.style.dialog. Every other string, including the "" used by
        // most methods here, gets R.style.dialog_style.
        if ("scanonline".equals(dialogeStyle)) {
            dialog = new Dialog(context, R.style.dialog);
        } else {
            dialog = new Dialog(context, R.style.dialog_style);
        }


        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        DisplayMetrics dm = new DisplayMetrics();
        // The context is cast to Activity to read the display size, so a non-Activity context
        // throws ClassCastException here. This also applies to the int-title showDialog, which
        // forwards its Context.
        Display dis = ((Activity) context).getWindowManager().getDefaultDisplay();
        dis.getMetrics(dm);
        int screenwidth = dm.widthPixels;
        int screenhetght = dm.heightPixels;

        // For "coversation", "staff" and "groupapproval" the window spans the full screen width
        // and y becomes the screen height minus the current height attribute. On a 1080×1920
        // screen, width is 1080 and y is 1920 − lay.height. Styles are matched exactly, so any
        // other string keeps the theme's size.
        if ("coversation".equals(dialogeStyle) || "staff".equals(dialogeStyle) || "groupapproval".equals(dialogeStyle)) {
            Window window = dialog.getWindow();
            LayoutParams lay = window.getAttributes();
            lay.width = screenwidth;
            lay.x = 0;
            lay.y = screenhetght - (lay.height);
            window.setAttributes(lay);
        } else if ("group".equals(dialogeStyle)) {
            Window window = dialog.getWindow();
            LayoutParams lay = window.getAttributes();
            // Integer division runs before the multiply, so the width is nine tenths of the screen
            // rounded down to a multiple of nine. 1080 gives 108 × 9 = 972, and 1085 also gives
            // 972.
            lay.width = screenwidth / 10 * 9;
            lay.x = 0;
            // Here y is the negated screen height minus the height attribute, e.g. −1920 −
            // lay.height on a 1920-pixel-tall screen.
            lay.y = -screenhetght - (lay.height);
            window.setAttributes(lay);
        } else if ("other".equals(dialogeStyle)) {
            Window window = dialog.getWindow();
            LayoutParams lay = window.getAttributes();
            lay.width = screenwidth / 10 * 9;
            window.setAttributes(lay);
        }
        // show() throws BadTokenException when the activity's window token is no longer valid, for
        // example after the activity has finished. The exception is logged, and the unshown dialog
        // is still returned, so the callers' later findViewById calls keep working.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * 按配置显示自定义的Dialog <br>
     * dialogConfig 的键: dialogStyle、layoutId、isCancelable、dialogWidth、dialogX、dialogY <br>
     * viewConfigs 每项的键: view_id、view_text、view_bg、view_listener
     */
    public static Dialog showDialog(Activity activity, Map<String, Object> dialogConfig,
                                    List<Map<String, Object>> viewConfigs) {

        // Each dialogConfig value is read through toString() and then parsed, so it may be stored
        // as an Integer, a Boolean or a String. A missing key throws NullPointerException, and a
        // non-numeric value throws NumberFormatException. dialogStyle is a theme resource id.
        Dialog dialog = new Dialog(activity, Integer.parseInt(dialogConfig.get("dialogStyle").toString()));
        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutId = Integer.parseInt(dialogConfig.get("layoutId").toString());
        dialog.setContentView(inflater.inflate(layoutId, null));
        dialog.setCancelable(Boolean.parseBoolean(dialogConfig.get("isCancelable").toString()));
        View view = null;
        String text = null;
        int bg = 0;
        OnClickListener listen = null;
        // text, bg and listen are declared outside the loop and are only overwritten when an entry
        // holds that key. An entry without view_text therefore reuses the previous entry's text,
        // and the same goes for background and listener. For example, entries {view_id A,
        // view_text "OK"} then {view_id B} put "OK" on both A and B.
        for (Map<String, Object> viewConfig : viewConfigs) {
            if (viewConfig.get("view_text") != null) {
                text = viewConfig.get("view_text").toString();
            }
            if (viewConfig.get("view_bg") != null) {
                bg = Integer.parseInt(viewConfig.get("view_bg").toString());
            }
            if (viewConfig.get("view_listener") != null) {
                listen = (OnClickListener) viewConfig.get("view_listener");
            }
            // An entry without view_id only updates the carried values and touches no view. A
            // view_id that is missing from the inflated layout makes findViewById return null, and
            // the calls below then throw NullPointerException.
            if (viewConfig.get("view_id") != null) {
                int id = Integer.parseInt(viewConfig.get("view_id").toString());
                view = dialog.findViewById(id);
                if (text != null) {
                    view.setVisibility(View.VISIBLE);
                    if (view instanceof Button) {
                        ((Button) view).setText(text);
                    } else if (view instanceof TextView) {
                        ((TextView) view).setText(text);
                    }
                }
                if (bg != 0) {
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundResource(bg);
                }
                if (listen != null) {
                    view.setOnClickListener(listen);
                }
                // The hide checks run after the show checks, so they have the final say. A
                // TextView or Button with no text ends INVISIBLE, and an ImageView with no
                // background ends INVISIBLE even if text made it VISIBLE above. INVISIBLE keeps
                // the view's space in the layout.
                if (text == null) {
                    if (view instanceof Button || view instanceof TextView) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
                if (bg == 0) {
                    if (view instanceof ImageView) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        // Width, x and y come straight from the config in pixels. A layout constant such as
        // LayoutParams.MATCH_PARENT (−1) can also be passed as dialogWidth.
        Window window = dialog.getWindow();
        LayoutParams lay = window.getAttributes();
        lay.width = Integer.parseInt(dialogConfig.get("dialogWidth").toString());
        lay.x = Integer.parseInt(dialogConfig.get("dialogX").toString());
        lay.y = Integer.parseInt(dialogConfig.get("dialogY").toString());
        window.setAttributes(lay);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Holds the toast started by the three-argument showToast until it is cancelled. While this
     * field is non-null, later showToast calls display nothing.
     */
    private static Toast mToast;

    /**
     * 居中显示Toast
     */
    public static void showToast(Context context, String text) {
        // Delegates with isCenter true, so the toast appears at the centre of the screen.
        showToast(context, text, true);
    }

    /**
     * 显示Toast，2秒后取消；已有Toast显示时不再显示
     *
     * @param isCenter 为true时居中显示，否则显示在底部
     */
    public static void showToast(Context context, String text, boolean isCenter) {
        // A second call within the two seconds is dropped, not queued: its text is discarded
        // because mToast is still set.
        if (mToast == null) {
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            if (isCenter) {
                mToast.setGravity(Gravity.CENTER, 0, 0);
            } else {
                // Bottom placement lifts the toast by 50 dp, converted to pixels by
                // UpdateUI.dip2px.
                mToast.setGravity(Gravity.BOTTOM, 0, UpdateUI.dip2px(context, 50f));
            }
            mToast.show();
            // shown captures this exact toast so the timer can later check whether mToast still
            // refers to it.
            final Toast shown = mToast;
            // The background thread only sleeps. The cancel is posted to the main Looper because
            // the toast and mToast are handled on the UI thread. After two seconds, about
            // LENGTH_SHORT's display time, mToast is cleared so the next call can show a toast.
            Thread thread = new Thread() {
                public void run() {
                    super.run();
                    try {
                        sleep(2000);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // If cancelToast ran and a newer toast was shown before this
                                // fires, mToast is a different object and the newer toast is left
                                // alone.
                                if (mToast == shown) {
                                    DialogUtil.cancelToast();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        // On interrupt nothing is posted, so mToast stays set and further
                        // showToast calls show nothing until cancelToast is called.
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }

    }

    /**
     * Cancels the tracked toast and clears the field so the next showToast can create a new one.
     * Does nothing when no toast is tracked.
     */
    public static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * 根据控件父布局的位置居中显示Toast
     */
    public static void showCenterToast(Context context, String text, View pic) {
        // Builds a separate, untracked Toast, so it ignores mToast and can appear together with a
        // toast from showToast.
        DisplayMetrics dm = new DisplayMetrics();
        Display dis = ((Activity) context).getWindowManager().getDefaultDisplay();
        dis.getMetrics(dm);
        // The parent of pic must be a LinearLayout, or this cast throws ClassCastException.
        LinearLayout parent = (LinearLayout) pic.getParent();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // The vertical offset from the centre is parent.getTop() − screen height + 435. For
        // example, a parent top of 300 on a 1920-pixel-tall screen gives 300 − 1920 + 435 = −1185.
        toast.setGravity(Gravity.CENTER, 0, parent.getTop() - dm.heightPixels + 435);
        toast.show();
    }

    /**
     * 拍照或从相册选择的弹窗
     */
    public static Dialog showPhotoDialog(
            final Activity activity,
            View.OnClickListener fromPhoto,
            View.OnClickListener fromGarrary) {
        // Passing "" as the style selects the dialog_style theme with no size change. The dialog
        // is already showing when the listeners below are attached.
        View v = activity.getLayoutInflater().inflate(R.layout.photo_dialogue, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        ImageView exit = (ImageView) curDialog.findViewById(R.id.dialog_title_exit);
        exit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        Button fromPhotobutton = (Button) curDialog.findViewById(R.id.onself_photo);
        // Nothing here dismisses the dialog when the two supplied buttons are clicked. Closing is
        // left to the caller's listeners or to the exit and cancel controls.
        fromPhotobutton.setOnClickListener(fromPhoto);
        Button fromGarrarybutton = (Button) curDialog.findViewById(R.id.onself_fromgarrary);
        fromGarrarybutton.setOnClickListener(fromGarrary);
        Button button = (Button) curDialog.findViewById(R.id.onself_exit_photo);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        return curDialog;
    }

    /**
     * 带有确认和取消按钮的Dialog <br>
     *
     * @param titleTxt      标题
     * @param msgTxt        内容
     * @param leftListener  左边按钮点击事件，为null时关闭弹窗
     * @param rightListener 右边按钮点击事件，为null时关闭弹窗
     */
    public static Dialog showConfirmDialog(Activity activity,
                                           int titleTxt,
                                           String msgTxt,
                                           int leftButTxt,
                                           int rightButTxt, OnClickListener leftListener,
                                           OnClickListener rightListener) {
        View v = activity.getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        TextView tTxt = (TextView) curDialog.findViewById(R.id.confirmdialog_title_txtv);
        // A title id of 0 falls back to R.string.reminder. Any non-zero value must be a valid
        // string resource, or getString throws Resources.NotFoundException.
        if (titleTxt != 0) {
            tTxt.setText(activity.getString(titleTxt));
        } else {
            tTxt.setText(activity.getString(R.string.reminder));
        }

        TextView mTxt = (TextView) curDialog.findViewById(R.id.confirmdialog_msg_txtv);


        mTxt.setText(msgTxt);
        Button left = (Button) curDialog.findViewById(R.id.confirmdialog_left_btn);
        // A text id of 0 selects the defaults: R.string.cancel on the left button and R.string.ok
        // on the right.
        if (leftButTxt != 0) {
            left.setText(activity.getString(leftButTxt));
        } else {
            left.setText(activity.getString(R.string.cancel));
        }
        left.setOnClickListener(leftListener);


        // This assignment overwrites the one just above, so a null listener always ends as a
        // handler that dismisses the dialog. The right button follows the same pattern below.
        if (leftListener != null)
            left.setOnClickListener(leftListener);
        else
            left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });

        Button right = (Button) curDialog.findViewById(R.id.confirmdialog_right_btn);
        if (rightButTxt != 0) {
            right.setText(activity.getString(rightButTxt));
        } else {
            right.setText(activity.getString(R.string.ok));
        }
        right.setOnClickListener(rightListener);

        if (rightListener != null)
            right.setOnClickListener(rightListener);
        else
            right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        return curDialog;
    }

    /**
     * 带有确认按钮的Dialog <br>
     *
     * @param titleTxt 标题
     * @param msgTxt   内容
     * @param listener 点击事件，为null时关闭弹窗
     */
    public static Dialog showDialog(Context context, int titleTxt, String msgTxt, int buttonTxt,
                                    View.OnClickListener listener) {
        // LayoutInflater.from works with any Context, but showDialog still casts the context to
        // Activity, so an Activity must be passed.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog, null);

        Dialog dialog = showDialog(context, v, "");

        final Dialog curDialog = dialog;
        TextView title = (TextView) curDialog.findViewById(R.id.dialog_title_txtv);
        if (titleTxt != 0) {
            title.setText(context.getString(titleTxt));
        } else {
            title.setText(context.getString(R.string.reminder));
        }
        // The exit icon always dismisses the dialog, whatever listener is given for the button.
        ImageView exit = (ImageView) curDialog.findViewById(R.id.dialog_title_exit);
        exit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });

        TextView msg = (TextView) curDialog.findViewById(R.id.dialog_msg_txtv);
        msg.setText(msgTxt);

        Button button = (Button) curDialog.findViewById(R.id.dialog_btn);
        if (buttonTxt != 0) {
            button.setText(context.getString(buttonTxt));
        } else {
            button.setText(context.getString(R.string.ok));
        }

        // A supplied listener replaces the dismissal completely, so it must dismiss the returned
        // dialog itself if the dialog should close.
        if (listener != null)
            button.setOnClickListener(listener);
        else
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        return curDialog;
    }

    public static Dialog showShareDialog(Activity context, OnClickListener chooseListner, RadioGroup.OnCheckedChangeListener rgListenter, CompoundButton.OnCheckedChangeListener cbListener) {
        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_share_document, null);
        // The "staff" style makes the sheet full width, and tapping outside it closes it.
        Dialog dialog = DialogUtil.showDialog(context, dialogView, "staff");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        LinearLayout lay_wechat = (LinearLayout) curDialog.findViewById(R.id.lay_wechat);
        LinearLayout lay_qq = (LinearLayout) curDialog.findViewById(R.id.lay_qq);
        LinearLayout lay_email = (LinearLayout) curDialog.findViewById(R.id.lay_email);
        LinearLayout lay_link = (LinearLayout) curDialog.findViewById(R.id.lay_link);
        RadioGroup rg = (RadioGroup) curDialog.findViewById(R.id.rg_valid);
        CheckBox cb_pwd = (CheckBox) curDialog.findViewById(R.id.cb_pwd);
        CheckBox cb_download = (CheckBox) curDialog.findViewById(R.id.cb_download);
        CheckBox cb_trans = (CheckBox) curDialog.findViewById(R.id.cb_trans);
        // One listener serves all four share rows, so it has to tell them apart by the clicked
        // view's id (lay_wechat, lay_qq, lay_email, lay_link). With a null listener the rows have
        // no click handling.
        if (chooseListner != null) {
            lay_wechat.setOnClickListener(chooseListner);
            lay_qq.setOnClickListener(chooseListner);
            lay_email.setOnClickListener(chooseListner);
            lay_link.setOnClickListener(chooseListner);
        }
        if (rgListenter != null) {
            rg.setOnCheckedChangeListener(rgListenter);
        }
        // The three checkboxes share one change listener, which can tell them apart by the button
        // it receives. No initial states are set here, so the listener only reports later changes.
        if (cbListener != null) {
            cb_pwd.setOnCheckedChangeListener(cbListener);
            cb_download.setOnCheckedChangeListener(cbListener);
            cb_trans.setOnCheckedChangeListener(cbListener);
        }
        return curDialog;
    }


    /**
     * 公用dialog，带左右两个按钮
     *
     * @param context
     * @param title
     * @param msg1
     * @param msg2
     * @param leftBtnTxt
     * @param rightBtnTxt
     * @param leftListener
     * @param rightListener
     * @return Dialog
     */
    public static Dialog showCommonDialog(Activity context, String title, String msg1,
                                          String msg2, String leftBtnTxt, String rightBtnTxt,
                                          OnClickListener leftListener, OnClickListener rightListener) {
        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_common, null);
        Dialog dialog = DialogUtil.showDialog(context, dialogView, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);

        // 标题
        TextView tvTitle = (TextView) curDialog.findViewById(R.id.commondialog_title_txtv);
        // A null title falls back to the reminder string. An empty string is kept and shows a
        // blank title.
        if (title != null) {
            tvTitle.setText(title);
        } else {
            tvTitle.setText(context.getString(R.string.reminder));
        }
        ImageView ivExit = (ImageView) curDialog.findViewById(R.id.commondialog_title_exit);
        ivExit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        // 消息1
        TextView tvMsg1 = (TextView) curDialog.findViewById(R.id.commondialog_msg_txtv1);
        // msg1 is hidden when null or empty, while msg2 is hidden only when null. An empty msg2
        // therefore stays VISIBLE with no text.
        if (!TextUtils.isEmpty(msg1)) {
            tvMsg1.setVisibility(View.VISIBLE);
            tvMsg1.setText(msg1);
        } else {
            tvMsg1.setVisibility(View.GONE);
        }
        // 消息2
        TextView tvMsg2 = (TextView) curDialog.findViewById(R.id.commondialog_msg_txtv2);
        if (msg2 != null) {
            tvMsg2.setVisibility(View.VISIBLE);
            tvMsg2.setText(msg2);
        } else {
            tvMsg2.setVisibility(View.GONE);
        }
        // 左边按钮
        Button btnLeft = (Button) curDialog.findViewById(R.id.commondialog_left_btn);
        // Null button texts fall back to cancel on the left and ok on the right. Empty strings are
        // kept as blank labels.
        if (leftBtnTxt != null) {
            btnLeft.setText(leftBtnTxt);
        } else {
            btnLeft.setText(context.getString(R.string.cancel));
        }
        if (leftListener == null)
            btnLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            btnLeft.setOnClickListener(leftListener);
        //右边按钮
        Button btnRight = (Button) curDialog.findViewById(R.id.commondialog_right_btn);
        if (rightBtnTxt != null) {
            btnRight.setText(rightBtnTxt);
        } else {
            btnRight.setText(context.getString(R.string.ok));
        }

        if (rightListener == null)
            btnRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            btnRight.setOnClickListener(rightListener);
        return curDialog;
    }

    /**
     * 带输入框的公用dialog
     *
     * @param context
     * @param title
     * @param content
     * @param editBtnTxt
     * @param editListener
     * @return Dialog
     */
    public static Dialog showEditDialog(Activity context, String title, String content,
                                        String editBtnTxt, OnClickListener editListener) {
        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_common_edit, null);
        Dialog dialog = DialogUtil.showDialog(context, dialogView, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        // The window is reshaped after show(): full width, with 100 pixels of decor padding on
        // each side. On a 1080-pixel-wide screen the content therefore spans about 1080 − 200 =
        // 880 pixels.
        Window window = curDialog.getWindow();
        window.getDecorView().setPadding(100, 0, 100, 0);
        LayoutParams lay = window.getAttributes();
        // 设置窗口宽度
        lay.width = LayoutParams.MATCH_PARENT;
        // 设置窗口高度
        lay.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lay);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tvConfirm = (TextView) dialog.findViewById(R.id.tv_confirm);
        ImageView clYes = (ImageView) dialog.findViewById(R.id.iv_clear);
        // The EditText is stored in the public static etContent so the caller's editListener can
        // read the typed text. Each call overwrites the field with the newest dialog's input.
        etContent = (EditText) dialog.findViewById(R.id.et_content);

        // An empty or null title or button text is shown blank here, unlike showCommonDialog,
        // which falls back to a string resource.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else {
            tvTitle.setText("");
        }
        if (!TextUtils.isEmpty(editBtnTxt)) {
            tvConfirm.setText(editBtnTxt);
        } else {
            tvConfirm.setText("");
        }
        // Only non-empty content gets selected in full, focused, and given the focus listener that
        // toggles the keyboard. Empty content leaves the field unfocused, with no listener
        // attached.
        if (!TextUtils.isEmpty(content)) {
            etContent.setText(content);
            Selection.selectAll(etContent.getText());
            etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // While the field has focus the soft keyboard is forced visible. When focus
                    // leaves, the keyboard is forced hidden.
                    if (hasFocus)
                        dialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    else
                        dialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            etContent.setFocusable(true);
            etContent.setFocusableInTouchMode(true);
            etContent.requestFocus();
        } else {
            etContent.setText("");
        }

        if (editListener != null) {
            tvConfirm.setOnClickListener(editListener);
        } else {
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        }
        // The clear icon reads etContent when clicked, so it empties the field of whichever edit
        // dialog was opened last.
        clYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etContent.setText("");
            }
        });

        return curDialog;
    }

    /**
     * The input field of the most recent showEditDialog. It stays null until that method has run
     * once.
     */
    public static EditText etContent = null;


    /**
     * 公用dialog，带一个按钮
     *
     * @param context
     * @param title
     * @param msg1
     * @param msg2
     * @param btnTxt
     * @param listener
     * @return Dialog
     */
    public static Dialog showCommonDialog(Activity context, String title, String msg1,
                                          String msg2, String btnTxt,
                                          OnClickListener listener) {

        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_common_onebtn, null);
        Dialog dialog = DialogUtil.showDialog(context, dialogView, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);

        // 标题
        TextView tvTitle = (TextView) curDialog.findViewById(R.id.commondialog_title_txtv);
        if (title != null) {
            tvTitle.setText(title);
        } else {
            tvTitle.setText(context.getString(R.string.reminder));
        }
        ImageView ivExit = (ImageView) curDialog.findViewById(R.id.commondialog_title_exit);
        ivExit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        // 消息1
        TextView tvMsg1 = (TextView) curDialog.findViewById(R.id.commondialog_msg_txtv1);
        if (!TextUtils.isEmpty(msg1)) {
            tvMsg1.setVisibility(View.VISIBLE);
            tvMsg1.setText(msg1);
        } else {
            tvMsg1.setVisibility(View.GONE);
        }
        // 消息2
        TextView tvMsg2 = (TextView) curDialog.findViewById(R.id.commondialog_msg_txtv2);
        if (msg2 != null) {
            tvMsg2.setVisibility(View.VISIBLE);
            tvMsg2.setText(msg2);
        } else {
            tvMsg2.setVisibility(View.GONE);
        }
        // 中间按钮
        Button btn = (Button) curDialog.findViewById(R.id.commondialog_btn);
        // Unlike the two-button variant, an empty btnTxt also falls back to R.string.ok here, not
        // only a null one.
        if (!TextUtils.isEmpty(btnTxt)) {
            btn.setText(btnTxt);
        } else {
            btn.setText(context.getString(R.string.ok));
        }
        if (listener == null)
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            btn.setOnClickListener(listener);
        return curDialog;
    }

    /**
     * Shows the quota dialog without returning it, so the caller cannot close it. Only the exit
     * icon, an outside tap or the back key closes it.
     */
    public static void showDocumentQuota(Activity activity, float usedPercent, long usedsize, long totalsize, String name) {
        View v = activity.getLayoutInflater().inflate(R.layout.document_quota_dialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        TextView username = (TextView) curDialog.findViewById(R.id.document_quota_title_txtv);
        username.setText(name);
        TextView used = (TextView) curDialog.findViewById(R.id.usedstr);
        // Both sizes are formatted by Util.convertFileSize. usedPercent only drives the progress
        // bar and is not shown as text.
        used.setText(Util.convertFileSize(usedsize));
        TextView total = (TextView) curDialog.findViewById(R.id.quotastr);
        total.setText(Util.convertFileSize(totalsize));
        ImageView image = (ImageView) curDialog.findViewById(R.id.document_quota_title_exit);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        ProgressBar progressBar = (ProgressBar) curDialog.findViewById(R.id.document_quota);
        // Usage above 0 and below 1 is shown as 2, so a tiny non-zero usage still shows a sliver.
        // From 1 up the value is truncated, so 37.8 becomes 37. Negative values also reach the
        // last branch, and −0.5 casts to 0.
        if (usedPercent == 0) {
            progressBar.setProgress(0);
        } else if (usedPercent > 0 && usedPercent < 1) {
            progressBar.setProgress(2);
        } else {
            progressBar.setProgress((int) usedPercent);
        }

    }

    /*
     * 通用的选择弹框
     */
    public static Dialog showCreateFileDialog(Activity activity, String title, String left, String right, OnClickListener leftListener, OnClickListener rightListener) {
        // A null title or null button text keeps whatever the layout defines. A button without a
        // listener dismisses the dialog.
        View v = activity.getLayoutInflater().inflate(R.layout.createfiledialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) curDialog.findViewById(R.id.createfiledialog_title_txtv);
        if (title != null) {
            text.setText(title);
        }
        ImageView image = (ImageView) curDialog.findViewById(R.id.createfiledialog_title_exit);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        Button button1 = (Button) curDialog.findViewById(R.id.createfiledialog_left_btn);
        if (left != null) {
            button1.setText(left);
        }
        if (leftListener == null)
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button1.setOnClickListener(leftListener);
        Button button2 = (Button) curDialog.findViewById(R.id.createfiledialog_right_btn);
        if (right != null) {
            button2.setText(right);
        }
        if (rightListener == null)
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button2.setOnClickListener(rightListener);
        return curDialog;
    }

    /*
     * 通用的重新上传的选择弹框
     */
    public static Dialog showRestartTaskDialog(Activity activity, String title, String left, String right, OnClickListener leftListener, OnClickListener rightListener) {
        // No exit icon is wired in this layout. The dialog closes through the two buttons, an
        // outside tap or the back key.
        View v = activity.getLayoutInflater().inflate(R.layout.restarttaskdialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) curDialog.findViewById(R.id.restarttaskdialog_title_txtv);
        if (title != null) {
            text.setText(title);
        }
        Button button1 = (Button) curDialog.findViewById(R.id.restarttaskdialog_left_btn);
        if (left != null) {
            button1.setText(left);
        }
        if (leftListener == null)
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button1.setOnClickListener(leftListener);
        Button button2 = (Button) curDialog.findViewById(R.id.restarttaskdialog_right_btn);
        if (right != null) {
            button2.setText(right);
        }
        if (rightListener == null)
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button2.setOnClickListener(rightListener);
        return curDialog;
    }

    /*
     * 重命名的选择弹框
     */
    public static Dialog showFileRenameDialog(Activity activity, String title, String left, String right, OnClickListener leftListener, OnClickListener rightListener) {
        // Same pattern as showCreateFileDialog, using the filerenamedialog layout and ids. Null
        // texts keep the layout's defaults.
        View v = activity.getLayoutInflater().inflate(R.layout.filerenamedialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) curDialog.findViewById(R.id.filerenamedialog_title_txtv);
        if (title != null) {
            text.setText(title);
        }
        ImageView image = (ImageView) curDialog.findViewById(R.id.filerenamedialog_title_exit);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        Button button1 = (Button) curDialog.findViewById(R.id.filerenamedialog_left_btn);
        if (left != null) {
            button1.setText(left);
        }
        if (leftListener == null)
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button1.setOnClickListener(leftListener);
        Button button2 = (Button) curDialog.findViewById(R.id.filerenamedialog_right_btn);
        if (right != null) {
            button2.setText(right);
        }
        if (rightListener == null)
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button2.setOnClickListener(rightListener);
        return curDialog;
    }

    /*
     * 删除的选择弹框
     */
    public static Dialog showFileDeleteDialog(Activity activity, String title, String left, String right, OnClickListener leftListener, OnClickListener rightListener) {
        // Same pattern again, using the filedeletedialog layout and ids, with an exit icon and two
        // buttons that dismiss when no listener is given.
        View v = activity.getLayoutInflater().inflate(R.layout.filedeletedialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) curDialog.findViewById(R.id.filedeletedialog_title_txtv);
        if (title != null) {
            text.setText(title);
        }
        ImageView image = (ImageView) curDialog.findViewById(R.id.filedeletedialog_title_exit);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        Button button1 = (Button) curDialog.findViewById(R.id.filedeletedialog_left_btn);
        if (left != null) {
            button1.setText(left);
        }
        if (leftListener == null)
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button1.setOnClickListener(leftListener);
        Button button2 = (Button) curDialog.findViewById(R.id.filedeletedialog_right_btn);
        if (right != null) {
            button2.setText(right);
        }
        if (rightListener == null)
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button2.setOnClickListener(rightListener);
        return curDialog;
    }

    /*
     * 下载的选择弹框
     */
    public static Dialog showFileDownloadDialog(Activity activity, String title, String left, String right, OnClickListener leftListener, OnClickListener rightListener) {
        // Same two-button pattern, using the filedownloaddialog layout and ids.
        View v = activity.getLayoutInflater().inflate(R.layout.filedownloaddialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) curDialog.findViewById(R.id.filedownloaddialog_title_txtv);
        if (title != null) {
            text.setText(title);
        }
        ImageView image = (ImageView) curDialog.findViewById(R.id.filedownloaddialog_title_exit);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        Button button1 = (Button) curDialog.findViewById(R.id.filedownloaddialog_left_btn);
        if (left != null) {
            button1.setText(left);
        }
        if (leftListener == null)
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button1.setOnClickListener(leftListener);
        Button button2 = (Button) curDialog.findViewById(R.id.filedownloaddialog_right_btn);
        if (right != null) {
            button2.setText(right);
        }
        if (rightListener == null)
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button2.setOnClickListener(rightListener);
        return curDialog;
    }

    /*
     * 移动的选择弹框
     */
    public static Dialog showFileMoveDialog(Activity activity, String title, String message, String right, OnClickListener listener) {
        // A message dialog with a single right-hand button. Unlike its siblings it does not call
        // setCanceledOnTouchOutside, so outside taps follow the theme's default.
        View v = activity.getLayoutInflater().inflate(R.layout.filemovedialog, null);
        Dialog dialog = showDialog(activity, v, "");
        final Dialog curDialog = dialog;
        TextView titltTextView = (TextView) curDialog.findViewById(R.id.filemovedialog_title_txtv);
        if (title != null) {
            titltTextView.setText(title);
        }
        ImageView image = (ImageView) curDialog.findViewById(R.id.filemovedialog_title_exit);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });
        TextView messageText = (TextView) curDialog.findViewById(R.id.filemovedialog_messagetext);
        if (message != null) {
            messageText.setText(message);
        }
        Button button2 = (Button) curDialog.findViewById(R.id.filemovedialog_right_btn);
        if (right != null) {
            button2.setText(right);
        }
        if (listener == null)
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    curDialog.dismiss();
                }
            });
        else
            button2.setOnClickListener(listener);
        return curDialog;
    }

    // 通用下拉弹框
    public static void showDropDownWindow(final Activity act, View viewPos, int fragViewId, String[] menuTxts, View.OnClickListener[] listeners, int mWidth, int mHeight) {
        // First dismisses any popup held in mPopupWindow, restoring full window alpha, so only one
        // drop-down is open at a time.
        dismissPopupWindow(act);
        Activity context = act;
        // The activity's window attributes are read and written back unchanged, so the screen is
        // not dimmed, unlike in showPopupWindow.
        LayoutParams lp = context.getWindow().getAttributes();
        context.getWindow().setAttributes(lp);

        // 利用layoutInflater获得View
        LayoutInflater inflater = context.getLayoutInflater();
        // fragViewId names a layout whose menu rows hold TextViews with ids popwin_text0,
        // popwin_text1, … and optional dividers popwin_line0, …. The parent of each text must be a
        // LinearLayout for the casts below.
        View view = inflater.inflate(fragViewId, null);

        mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // 让popwin获取焦点 ：true
        mPopupWindow.setFocusable(true);
        // 点击事件使PopupWindow消失
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches that reach the root view, meaning no menu row consumed them, close the
                // popup and are consumed here.
                dismissPopupWindow(act);
                return true;
            }
        });

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // 返回键使PopupWindow消失
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupWindow(act);
                    return true;
                }
                return false;
            }
        });
        // A null menuTxts gives zero rows, but the empty popup is still shown below. listeners
        // needs an entry for every index whose row exists, or listeners[i] throws
        // ArrayIndexOutOfBoundsException.
        int menuSize = menuTxts == null ? 0 : menuTxts.length;
        for (int i = 0; i < menuSize; i++) {
            TextView text = (TextView) view.findViewById(getId(context,
                    "popwin_text" + i));
            // Ids are looked up by name at runtime, and a row whose findViewById result is null is
            // skipped. Rows and dividers are only ever set VISIBLE here, so slots past menuSize
            // keep the visibility the layout gives them.
            if (text != null) {
                ((View) text.getParent()).setVisibility(View.VISIBLE);
                text.setText(menuTxts[i]);
                ((LinearLayout) text.getParent()).setGravity(Gravity.LEFT);
                ((LinearLayout) text.getParent()).setOnClickListener(listeners[i]);
            }
            View mLineView = view
                    .findViewById(getId(context, "popwin_line" + i));
            if (mLineView != null) {
                mLineView.setVisibility(View.VISIBLE);
            }
        }
        // showAsDropDown places the popup at the anchor's bottom-left corner, sized to wrap its
        // content.
        mPopupWindow.showAsDropDown(viewPos);
    }

    /**
     * The single popup slot shared by every popup method in this class. Each show method
     * overwrites it, and because it is public, callers can read it too.
     */
    public static PopupWindow mPopupWindow;
    /**
     * The list inside the most recent showDropDownWindowMatchParent popup.
     */
    private static MaxListView listView;

    // 创建宽度铺满的列表弹框，由调用方负责显示
    public static PopupWindow showDropDownWindowMatchParent(Activity act, View viewPos, int bgDrawable, XieZhuBaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
        // Returns the popup without showing it, so the caller must show it. Until then
        // dismissPopupWindow leaves it in the field, because it only acts on a showing popup.
        dismissPopupWindow(act);
        Activity context = act;
        LayoutParams lp = context.getWindow().getAttributes();
        context.getWindow().setAttributes(lp);

        // 利用layoutInflater获得View
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_markup_select, null);

        mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The popup does not take focus, so the activity keeps input, while setOutsideTouchable
        // lets the popup receive touches outside its bounds.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(true);

        // 点击事件使PopupWindow消失
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopupWindow(act);
                return true;
            }
        });

        // 返回键使PopupWindow消失
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupWindow(act);
                    return true;
                }
                return false;
            }
        });
        // The lv_select view in dialog_markup_select must be a MaxListView, or this cast throws
        // ClassCastException. It is also kept in the static listView field.
        listView = (MaxListView) view.findViewById(R.id.lv_select);

        // The height passed is the larger of 780 and 60% of SystemUtil's screen height. A height
        // of 1920 gives (int) 1152.0 = 1152, while 1000 gives 600, so 780 is used.
        double screenHeight = SystemUtil.getScreenHeight(act);
        listView.setListViewHeight(Math.max(780, (int) (screenHeight * 0.6)));
        ImageView iv_divider = (ImageView) view.findViewById(R.id.iv_divider);

        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        if (onItemClickListener != null) {
            listView.setOnItemClickListener(onItemClickListener);
        }
        // Only a positive resource id replaces the divider's background. A value of 0 keeps the
        // one in the layout.
        if (bgDrawable > 0) {
            iv_divider.setBackground(context.getResources().getDrawable(bgDrawable));
        }

        return mPopupWindow;
    }

    /**
     * 弹出一个popupwindow，背景变暗
     */
    public static void showPopupWindow(Activity act, View viewPos,
                                       int[] ibtns, String[] menuTxts,
                                       OnClickListener[] listeners, int mWidth, int mHeight) {

        dismissPopupWindow(act);
        Activity context = act;
        // 背景变暗
        LayoutParams lp = context.getWindow().getAttributes();
        // The activity window is dimmed to half alpha here. It is restored to 1 when the popup is
        // dismissed.
        lp.alpha = 0.5f;
        context.getWindow().setAttributes(lp);

        // 利用layoutInflater获得View
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.popwin_dialog, null);

        mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Restores full alpha whenever this popup closes by any route, including outside taps and
        // the back key, not only through dismissPopupWindow.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LayoutParams restore = act.getWindow().getAttributes();
                restore.alpha = 1f;
                act.getWindow().setAttributes(restore);
            }
        });
        // 让popwin获取焦点 ：true
        mPopupWindow.setFocusable(true);
        // 点击事件使PopupWindow消失
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopupWindow(act);
                return true;
            }
        });

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // 返回键使PopupWindow消失
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupWindow(act);
                    return true;
                }
                return false;
            }
        });
        // With icons the row count comes from ibtns, otherwise from menuTxts, so a call with both
        // null throws NullPointerException. menuTxts and listeners must be at least as long as the
        // row count wherever the matching row exists.
        int menuSize = ibtns == null ? menuTxts.length : ibtns.length;
        for (int i = 0; i < menuSize; i++) {
            ImageView image = (ImageView) view.findViewById(getId(context,
                    "popwin_img" + i));
            // With no icon array, each image and its parent are set GONE. If the text shares that
            // parent, the text step below sets it VISIBLE again, and only the image stays hidden.
            if (ibtns != null && image != null) {
                ((View) image.getParent()).setVisibility(View.VISIBLE);
                image.setBackgroundResource(ibtns[i]);
            } else if (image != null) {
                image.setVisibility(View.GONE);
                ((View) image.getParent()).setVisibility(View.GONE);
            }
            TextView text = (TextView) view.findViewById(getId(context,
                    "popwin_text" + i));
            if (text != null) {
                ((View) text.getParent()).setVisibility(View.VISIBLE);
                text.setText(menuTxts[i]);
                ((LinearLayout) text.getParent()).setOnClickListener(listeners[i]);
            }
            View mLineView = view
                    .findViewById(getId(context, "popwin_line" + i));
            if (mLineView != null) {
                mLineView.setVisibility(View.VISIBLE);
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (dm.heightPixels == 480) {

        } else if (dm.heightPixels == 1920) {

        } else if (dm.heightPixels == 1280 || dm.heightPixels == 1205) {

        } else {

        }

        switch (mWidth) {
            case 1:
                if (dm.heightPixels == 480) {

                } else if (dm.heightPixels == 1920) {

                } else if (dm.heightPixels == 1280 || dm.heightPixels == 1205) {

                } else {

                }
                break;
            case 2:

                if (dm.heightPixels == 480) {

                } else if (dm.heightPixels == 1920) {

                } else if (dm.heightPixels == 1280 || dm.heightPixels == 1205) {

                } else {

                }
                break;
            case 3:
                if (dm.heightPixels == 1280) {

                } else {
                    if (mHeight > 2) {

                    } else {

                    }
                }
                break;
        }

        // The dimmed popup opens below viewPos. Its dismiss listener, not this method, undoes the
        // dimming.
        mPopupWindow.showAsDropDown(viewPos);
    }

    /**
     * This restores full window alpha, which undoes the 0.5 dimming from showPopupWindow, and
     * clears the field. It does nothing when no popup is showing; the dimmed popup's own dismiss
     * listener undoes the dimming in that case.
     */
    public static void dismissPopupWindow(final Activity act) {
        // A stored popup that is not showing, such as one returned by
        // showDropDownWindowMatchParent but never shown, stays in the field untouched.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            // 背景恢复常态
            LayoutParams lp = act.getWindow().getAttributes();
            lp.alpha = 1f;
            act.getWindow().setAttributes(lp);
            // Alpha is reset before dismiss(). A popup from showPopupWindow also resets it in its
            // own dismiss listener.
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * 根据名称获取控件的资源id
     *
     * @param context
     * @param idName
     * @return 资源id，出错时为-1
     */
    private static int getId(Activity context, String idName) {
        // getIdentifier returns 0 when no id of that name exists in the package. The −1 result
        // only appears if the lookup throws NumberFormatException.
        try {
            return context.getResources().getIdentifier(idName, "id",
                    context.getPackageName());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 打电话、发短信或发邮件的选择弹框
     *
     * @param activity
     * @param type     "phone"、"sms" 或 "email"
     * @param number   电话号码或邮箱地址
     */
    public static void showCallDialog(final Activity activity, final String type, final String number) {
        View v = activity.getLayoutInflater().inflate(R.layout.callphone_dialog, null);
        // The "coversation" style gives a full-width sheet, and tapping outside closes it.
        Dialog dialog = DialogUtil.showDialog(activity, v, "coversation");
        final Dialog curDialog = dialog;
        curDialog.setCanceledOnTouchOutside(true);
        TextView dialog_title = (TextView) curDialog.findViewById(R.id.callphone_dialog_title);
        // Any other type keeps the layout's default title, and clicking the number then only
        // dismisses, because selectType matches nothing.
        if ("phone".equals(type))
            dialog_title.setText(activity.getString(R.string.memberinfo_phone));
        else if ("sms".equals(type))
            dialog_title.setText(activity.getString(R.string.memberinfo_sms));
        else if ("email".equals(type))
            dialog_title.setText(activity.getString(R.string.memberinfo_email));
        Button callPhone = (Button) curDialog.findViewById(R.id.callphone_dialog_phone);
        callPhone.setText(number);
        callPhone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and then the phone, SMS or mail action for the
                // type runs.
                curDialog.dismiss();
                selectType(type, activity, number);
            }
        });
        Button cancel = (Button) curDialog.findViewById(R.id.callphone_dialog_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                curDialog.dismiss();
            }
        });

    }

    /*
     * 选择那种操作类型
     */
    private static void selectType(String type, Activity activity, String number) {
        // type is compared exactly and case-sensitively against "phone", "sms" and "email". Any
        // other value is ignored.
        if ("phone".equals(type)) {
            NetworkUtil.callPhone(activity, number);
        } else if ("sms".equals(type)) {
            sendSms(activity, number);
        } else if ("email".equals(type)) {
            sendMail(activity, number);
        }
    }

    /**
     * [调用短信]
     */
    public static void sendSms(Activity activity, String number) {
        // The number is appended to smsto: without encoding and parsed as the scheme-specific part
        // of the Uri.
        Uri uri = Uri.parse("smsto:" + number);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        // resolveActivity returns null when no installed app handles ACTION_SENDTO for this Uri.
        // The intent is then skipped instead of throwing ActivityNotFoundException.
        if (it.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(it);
        }
    }

    /**
     * [调用邮箱发邮件]
     */
    public static void sendMail(Activity activity, String number) {
        // The address goes into EXTRA_EMAIL as a one-element array, the form that extra takes. The
        // chooser, titled by memberinfo_dialog_emailsoftware, lets the user pick an app; there is
        // no resolveActivity check here.
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        String[] tos = {number};
        it.putExtra(Intent.EXTRA_EMAIL, tos);
        activity.startActivity(Intent.createChooser(it,
                activity.getString(R.string.memberinfo_dialog_emailsoftware)));
    }

    // 在标题栏下方显示提示信息，3秒后自动关闭
    public static void showPopupwindow(Activity act,String StringText) {
        LayoutInflater inflater = act.getLayoutInflater();
        View viewCon = inflater.inflate(R.layout.top_dialog, null);
        // The whole banner is drawn at 70% opacity.
        viewCon.setAlpha(0.7f);
        TextView topText = (TextView) viewCon.findViewById(R.id.top_memu_txt);
        topText.setText(StringText);
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.WRAP_CONTENT;

        // The fourth argument makes the popup focusable. It is stored in the shared field, and any
        // popup already held there is not dismissed.
        mPopupWindow = new PopupWindow(viewCon, width, height, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A BitmapDrawable with no bitmap gives the popup an empty background. PopupWindow relies
        // on a background for outside-touch and back-key dismissal on older Android versions.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(act.getResources(), (Bitmap) null));
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationTop);

        // The anchor is looked up in the activity, so the activity's layout must contain
        // common_titlebar_layout.
        View viewPos =act.findViewById(R.id.common_titlebar_layout);
        mPopupWindow.showAsDropDown(viewPos);

        // new Handler() binds to the calling thread's Looper, so this must run on a Looper thread
        // such as the UI thread.
        final Handler handler = new Handler();
        // The runnable fires 3 s later and dismisses only the popup created here. It clears the
        // field only if the field still holds that popup.
        final PopupWindow shown = mPopupWindow;
        handler.postDelayed(new Runnable() {
            public void run() {
                shown.dismiss();
                if (mPopupWindow == shown) {
                    mPopupWindow = null;
                }
            }
        }, 3000);
    }

    /**
     * Like showPopupwindow, but anchored under any viewId, with optional colours and no timer. The
     * banner stays until one of the dismiss methods closes it or the back key does.
     */
    public static void showTopPopupwindow(Activity act,String StringText,int viewId,int colorBgId,int colorTxtId){
        LayoutInflater inflater = act.getLayoutInflater();
        View viewCon = inflater.inflate(R.layout.top_dialog, null);
        viewCon.setAlpha(0.7f);
        // Colour ids of 0 or below keep the layout's colours. getColor reads the colour resource's
        // value when this method runs.
        if (colorBgId>0) {
            viewCon.setBackgroundColor(act.getResources().getColor(colorBgId));
        }
        TextView topText = (TextView) viewCon.findViewById(R.id.top_memu_txt);
        topText.setText(StringText);
        if (colorTxtId>0) {
            topText.setTextColor(act.getResources().getColor(colorTxtId));
        }
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.WRAP_CONTENT;

        mPopupWindow = new PopupWindow(viewCon, width, height, true);
        mPopupWindow.setTouchable(true);

        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(act.getResources(), (Bitmap) null));
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationTop);

        View viewPos =act.findViewById(viewId);
        mPopupWindow.showAsDropDown(viewPos);
    }

    // 关闭弹框，timer大于0时延迟关闭
    public static void dismissPopupwindow(long timer){
        // Unlike dismissPopupWindow, this neither restores window alpha nor clears mPopupWindow,
        // so the field still refers to the closed popup.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                // With a positive timer the field is read again when the runnable fires, so it
                // closes whichever popup is stored then, for example a banner shown in the
                // meantime. A zero or negative timer closes the popup at once.
                if (0 < timer && mPopupWindow != null) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (mPopupWindow != null) {
                                mPopupWindow.dismiss();
                            }
                        }
                    }, timer);
                } else {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                }
            }
        }
    }


    // 在标题栏下方显示绿色提示信息，3秒后自动关闭
    public static void showPopupGreenwindow(Activity act,String StringText) {
        // Same flow as showPopupwindow, using the top_dialog_green layout: anchored under
        // common_titlebar_layout and closed after 3 seconds.
        LayoutInflater inflater = act.getLayoutInflater();
        View viewCon = inflater.inflate(R.layout.top_dialog_green, null);
        viewCon.setAlpha(0.7f);
        TextView topText = (TextView) viewCon.findViewById(R.id.top_memu_txt);
        topText.setText(StringText);
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.WRAP_CONTENT;

        mPopupWindow = new PopupWindow(viewCon, width, height, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(act.getResources(), (Bitmap)null));
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationTop);

        View viewPos =act.findViewById(R.id.common_titlebar_layout);
        mPopupWindow.showAsDropDown(viewPos);

        // As in showPopupwindow, the runnable closes only the popup captured in shown and clears
        // the field only if it still holds that popup.
        final Handler handler = new Handler();
        final PopupWindow shown = mPopupWindow;
        handler.postDelayed(new Runnable() {
            public void run() {
                shown.dismiss();
                if (mPopupWindow == shown) {
                    mPopupWindow = null;
                }
            }
        }, 3000);
    }
    // 在title_layout下方显示绿色提示信息，3秒后自动关闭
    public static void showPopupGreenwindowTwo(Activity act,String StringText) {
        // Differs from showPopupGreenwindow only in its anchor, title_layout, which the activity
        // must contain.
        LayoutInflater inflater = act.getLayoutInflater();
        View viewCon = inflater.inflate(R.layout.top_dialog_green, null);
        viewCon.setAlpha(0.7f);
        TextView topText = (TextView) viewCon.findViewById(R.id.top_memu_txt);
        topText.setText(StringText);
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.WRAP_CONTENT;

        mPopupWindow = new PopupWindow(viewCon, width, height, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(act.getResources(), (Bitmap)null));
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationTop);

        View viewPos =act.findViewById(R.id.title_layout);
        mPopupWindow.showAsDropDown(viewPos);

        final Handler handler = new Handler();
        final PopupWindow shown = mPopupWindow;
        handler.postDelayed(new Runnable() {
            public void run() {
                shown.dismiss();
                if (mPopupWindow == shown) {
                    mPopupWindow = null;
                }
            }
        }, 3000);
    }

    // 设置指定时间的动画
    private static AlphaAnimation mShowAnimation, mHideAnimation;

    /**
     * mShowAnimation and mHideAnimation each keep the latest animation of their kind, shared by
     * all views, so a new call can cancel the previous one first. Null views and negative
     * durations are ignored, and a duration of 0 is allowed.
     */
    public static void setShowAnimation(final View view, int duration) {
        if (null == view || duration < 0) {
            return;
        }

        if (null != mShowAnimation) {
            mShowAnimation.cancel();
        }
        mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(duration);
        // fillAfter keeps the final, fully opaque alpha applied after the animation ends.
        mShowAnimation.setFillAfter(true);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is set when the animation starts, so a view left GONE by
                // setHideAnimation reappears and fades in.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        view.startAnimation(mShowAnimation);
    }

    public static void setHideAnimation(final View view, int duration) {
        if (null == view || duration < 0) {
            return;
        }

        if (null != mHideAnimation) {
            mHideAnimation.cancel();
        }
        mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        mHideAnimation.setDuration(duration);
        // fillAfter holds alpha 0 after the end. The view also becomes GONE in onAnimationEnd, so
        // it stops taking layout space until setShowAnimation brings it back.
        mHideAnimation.setFillAfter(true);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(mHideAnimation);
    }
}
