/*
 * Shows a two-choice screen for who may see a task and saves each change to the server. The
 * current setting comes in through the "visiable" intent extra, and a change in the radio group
 * sends a one-field JSON edit through TaskService with the shared callback. Replies are passed to
 * mHandler, which updates isPrivate from the returned TaskInfoBean and redraws the check icon and
 * tip through refreshView. Pressing the title bar's left button hands isPrivate back to the caller
 * as the "isPrivacy" extra.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.TaskInfoBean;
import com.gardevik.cp.service.TaskService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类功能描述：任务查看权限
 */
public class TaskPremissionListActivity extends Activity implements View.OnClickListener {

    private TaskService mTaskService;
    private RadioGroup rgPremission;
    private RadioButton rbPrivate, rbPublic;
    private String taskId;

    /**
     * Check icon drawn at the right edge of the selected button; initView gives it explicit bounds
     * because setCompoundDrawables draws a drawable with its own bounds, and without them it would
     * have zero size.
     */
    private Drawable imgCheck;

    private TextView tvTip;
    private int flag;
    private Intent intent;
    /**
     * Set from the launch extra in initView and afterwards only from a successful edit reply,
     * never directly by a radio click.
     */
    boolean isPrivate = true; // 默认为true,即“仅指派人可看”

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView, since Android throws if a
        // window feature is requested after content is set.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_task_premission_list);
        intent = getIntent();
        flag = intent.getFlags();
        taskId = intent.getStringExtra("taskId");
        mTaskService = new TaskService(this);
        initView();
        setTitle(this);
    }

    public void setTitle(Activity activity) {
        Map<String, Object> titlebarMap = new HashMap<String, Object>();
        titlebarMap.put("layoutId", R.layout.common_titlebar);
        titlebarMap.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> viewList = new ArrayList<Map<String, Object>>();

        Map<String, Object> titleLeftMap = new HashMap<String, Object>();
        titleLeftMap.put("view_id", R.id.common_titlebarleft_btn);
        titleLeftMap.put("view_text", getString(R.string.app_title_lefttxt2));
        titleLeftMap.put("view_bg", R.color.transparent);
        titleLeftMap.put("view_listener", this);
        viewList.add(titleLeftMap);

        Map<String, Object> titleTitleMap = new HashMap<String, Object>();
        titleTitleMap.put("view_id", R.id.common_titlebarcenter_txtv);
        titleTitleMap.put("view_text", getString(R.string.task_premission));
        viewList.add(titleTitleMap);

        TitleUtil.getTitleUtil().setTitle(activity, titlebarMap, viewList, true);
    }

    private void initView() {
        rgPremission = (RadioGroup) this.findViewById(R.id.rg_premission);
        rbPrivate = (RadioButton) this.findViewById(R.id.rb_private);
        rbPublic = (RadioButton) this.findViewById(R.id.rb_public);

        imgCheck = getResources().getDrawable(R.drawable.image_rg_checked_small);
        imgCheck.setBounds(0, 0, imgCheck.getMinimumWidth(), imgCheck.getMinimumHeight());
        
        tvTip = (TextView) this.findViewById(R.id.tv_tip);
        
        // A missing extra counts as 1, private; any other value, such as 2, selects the public
        // option.
        int visiable = getIntent().getIntExtra("visiable", 1);
        if(visiable == 1){
            isPrivate = true;
            rbPrivate.setChecked(true);
            refreshView();
        }else{
            isPrivate = false;
            rbPublic.setChecked(true);
            refreshView();
        }

        // Attached only after the initial setChecked above, so showing the current setting does
        // not send an edit to the server.
        rgPremission.setOnCheckedChangeListener(onCheckListener);
    }

    /**
     * The private button sends visibility 1 and the public button sends 2, and each records a
     * tracking event; the icon and isPrivate change only when the server reply arrives.
     */
    RadioGroup.OnCheckedChangeListener onCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb_private) {
                editTask("visibility", 1);
                // 埋点
                TrackingUtil.setTrackCollect("14", "1400109");
            }
            if (checkedId == R.id.rb_public) {
                editTask("visibility", 2);
                // 埋点
                TrackingUtil.setTrackCollect("14", "1400108");
            }
        }
    };

    private void editTask(String key, int value) {
        // With no task id it returns before the progress dialog is shown, so no dialog is left
        // open.
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        ProgressUtil.showProgressDialog(TaskPremissionListActivity.this,
                getString(R.string.tasktodo_text1));

        // The change list holds one entry whose "json" value names the field to update, e.g. key
        // "visibility" with value 2 gives {"visibility":2}.
        List<Map<String, String>> changeList = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("json", getJson(key, value));
        changeList.add(map);
        mTaskService.editTask(taskId, changeList, callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_imgv:
            case R.id.common_titlebarleft_layout:
                // Reuses the launching intent, so its original extras go back along with
                // isPrivacy, and the result is RESULT_OK even if nothing changed.
                Intent intent = getIntent();
                intent.putExtra("isPrivacy", isPrivate);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Turns each service reply into a Message for mHandler, which was created on the main thread,
     * so the UI work runs there; a success with any code other than EDITTASK is not passed on.
     */
    ThreadCallback callback = new ThreadCallback() {

        @Override
        public void onCallback(Object obj, boolean isSuccess, int requestMethod) {
            if (null != mHandler) {
                Message msg = new Message();
                if (isSuccess) {
                    switch (requestMethod) {
                        case Constants.EDITTASK:// 修改成功
                            msg.what = Constants.EDITTASK;
                            msg.obj = obj;
                            mHandler.sendMessage(msg);
                            break;
                        default:
                            break;
                    }
                } else {
                    msg.what = -1;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.EDITTASK:// 修改成功
                    ProgressUtil.dismissProgressDialog();
                    // A reply that is not a TaskInfoBean is shown as text and leaves isPrivate
                    // unchanged; any visibility other than 1 counts as public.
                    if (msg.obj instanceof TaskInfoBean) {
                        Toast.makeText(TaskPremissionListActivity.this, getString(R.string.tasktodo_text3),
                                Toast.LENGTH_SHORT).show();
                        TaskInfoBean bean = (TaskInfoBean) msg.obj;
                        if (bean != null) {
                            if(1 != bean.getVisibility()){
                                isPrivate = false;
                            }else{
                                isPrivate = true;
                            }
                            refreshView();
                        }
                    } else {
                        Toast.makeText(TaskPremissionListActivity.this, msg.obj.toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // An error dialog appears only when the reply carries an object; in every case the
                // progress dialog closes, a toast is shown and isPrivate keeps its old value.
                case -1:
                    if (msg.obj != null) {
                        DialogUtil.showDialog(TaskPremissionListActivity.this, 0,
                                getString(R.string.request_error), 0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(TaskPremissionListActivity.this, getString(R.string.taskdetails_text16),
                            Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    
    /**
     * Puts the check icon on the button that matches isPrivate, clears it from the other, and
     * shows the matching tip.
     */
    private void refreshView(){
        if(isPrivate){
            rbPrivate.setCompoundDrawables(null, null, imgCheck, null);
            rbPublic.setCompoundDrawables(null, null, null, null);
            tvTip.setText(getResources().getString(R.string.task_private_tip));
        }else{
            rbPublic.setCompoundDrawables(null, null, imgCheck, null);
            rbPrivate.setCompoundDrawables(null, null, null, null);
            tvTip.setText(getResources().getString(R.string.task_public_tip));
        }
    }

    /**
     * A String value is quoted and any other value is written with its toString, so 1 gives
     * {"visibility":1} and "a" gives {"visibility":"a"}.
     */
    private String getJson(String key, Object value) {
        String result = null;
        if (value instanceof String) {
            result = "{\"" + key + "\":" + "\"" + value + "\"}";
        } else {
            result = "{\"" + key + "\":" + value + "}";
        }
        return result;
    }
}
