/*
 * Shows one task-related inbox message, passed in as a serialized MessageBean, and marks it read
 * on the server when its state is "1". onCreate runs in a fixed order. getIntentData fills msgId,
 * workspaceId, taskId and titleStr, and initTitle and initView then read them, so calling those
 * two earlier would show an empty title and always hide the task link. The task link appears only
 * when customData yields a taskId, and it opens TaskDetailActivity with that task and its
 * workspace.
 */
package com.gardevik.cp.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.task.TaskDetailActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.view.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgDetailsTaskActivity extends XieZhuBaseActivity {
    private TextView tvMsgTitle;
    private TextView tvCreater;
    private TextView tvDesc;
    private TextView tvLookTask;
    private MessageBean messageBean;
    private MessageDetailBean msgDetails;
    private String msgId;
    private String titleStr = "";
    private String workspaceId;
    private String taskId;
    /**
     * Starts true and is cleared only when the message state is not "1". If the intent or its
     * detail is missing it stays true, but markupMsgReaded then returns at once because msgId is
     * empty.
     */
    private boolean isUnRead = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_details_task);
        getIntentData();
        initTitle();
        initView();
        if (isUnRead) {
            markupMsgReaded();
        }
    }

    private void getIntentData () {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        messageBean = (MessageBean) intent.getSerializableExtra("message");
        if (messageBean == null || messageBean.getDetail() == null) {
            return;
        }
        msgId = messageBean.getId();
        if (!"1".equals(messageBean.getState())) {
            isUnRead = false;
        }
        msgDetails = messageBean.getDetail();
        workspaceId = msgDetails.getWorkspaceId();
        setCustomData();
    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(titleStr);
    }

    private void initView() {
        tvMsgTitle = (TextView) findViewById(R.id.tv_title);
        tvCreater = (TextView) findViewById(R.id.tv_creater);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvLookTask = (TextView) findViewById(R.id.tv_look_task);

        if (msgDetails != null) {
            tvMsgTitle.setText(msgDetails.getSubject());
            tvDesc.setText(msgDetails.getContent());
            User creater = msgDetails.getFrom();
            if (creater != null && !TextUtils.isEmpty(creater.getName())) {
                tvCreater.setText(creater.getName());
            }
        }
        // Also hides the link for the literal "null", which org.json's getString returns for a
        // JSON null value, e.g. customData {"taskId":null}.
        if (TextUtils.isEmpty(taskId) || "null".equals(taskId)) {
            tvLookTask.setVisibility(View.GONE);
        } else {
            tvLookTask.setVisibility(View.VISIBLE);
            tvLookTask.setOnClickListener(onClickListener);
        }
    }

    /**
     * Parses the detail's customData as a JSON object. taskId comes from its "taskId" key or
     * becomes empty, and the title comes from its "type" key, falling back to the whole customData
     * text. For example {"type":"X"} gives title "X" and no task link, while text that is not JSON
     * becomes the title unchanged with an empty taskId. Empty customData leaves titleStr as "" and
     * taskId null.
     */
    private void setCustomData() {
        String customData = msgDetails.getCustomData();
        if (!TextUtils.isEmpty(customData)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(customData);
                if (jsonObject.has("taskId")) {
                    taskId = jsonObject.getString("taskId");
                } else {
                    taskId = "";
                }
                titleStr = jsonObject.optString("type", customData);
            } catch (JSONException e) {
                e.printStackTrace();
                titleStr = customData;
                taskId = "";
            }
        }
    }

    /****
     * 设置 指定消息已读
     */
    private void markupMsgReaded() {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // The inbox path uses Constants.currentUserId, not a user from the intent, and passes the
        // read action as the query parameter; the POST carries no body.
        String url = String.format("http://api.example/api/inbox/%1$s/message/%2$s?action=%3$s",
                Constants.currentUserId, msgId, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, customResponse), false);
    }

    IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            ProgressUtil.dismissProgressDialog();
            // RESULT_OK tells the caller the read state changed; the dialog opened in
            // markupMsgReaded is closed on both outcomes.
            setResult(RESULT_OK);
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgDetailsTaskActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }
    };
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_look_task) {
                if (TextUtils.isEmpty(taskId)) {
                    return;
                }
                Intent intent = new Intent(MsgDetailsTaskActivity.this, TaskDetailActivity.class);
                // The extras carry the id parsed from customData and the detail's workspace id.
                intent.putExtra("taskId", taskId);
                intent.putExtra("workspaceId", workspaceId);
                intent.putExtra("isMsgTask", true);
                startActivity(intent);
            }
        }
    };

}
