/*
 * Shows one application or application-result message and marks it read on the server. onCreate
 * runs getIntentData, initTitle, initView and then markupMsgReaded, in that order, because the
 * title, the views and the "look" button all read fields that getIntentData fills from the
 * MessageBean extra. The message's customData JSON supplies the title (category), the case
 * instanceId, the authorId and a deadline. A successful read-mark sets RESULT_OK for the caller,
 * and the "look" button opens CaseDetailActivity for the instanceId.
 */
package com.gardevik.cp.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请和申请结果
 *
 */
public class MsgDetailsApplicationActivity extends XieZhuBaseActivity {

    private TextView tvTitle, tvContent, tvTime, tvEndTime, tvLook;
    private LinearLayout layoutEndtime;

    private MessageBean messageBean;
    private MessageDetailBean msgDetails;
    private String titleStr = "";
    private String msgId;
    /**
     * Starts true, so the read request is only skipped once a message with a state other than "1"
     * is seen; with no message, msgId stays null and markupMsgReaded returns early.
     */
    private boolean isUnRead = true;
    /**
     * Either an id from customData, "" or null; initView hides the look button for null, "" and
     * the literal text "null".
     */
    private String instanceId;
    private String customData;
    private String workspaceId;
    private String authorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_details_application);
        getIntentData();
        initTitle();
        initView();
        if (isUnRead) {
            markupMsgReaded();
        }
    }

    /**
     * Leaves every field at its default when the intent, the "message" extra or its detail is
     * missing.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        messageBean = (MessageBean) intent.getSerializableExtra("message");
        if (messageBean != null && messageBean.getDetail() != null) {
            msgId = messageBean.getId();
            if (!"1".equals(messageBean.getState())) {
                isUnRead = false;
            }
            msgDetails = messageBean.getDetail();
            workspaceId = msgDetails.getWorkspaceId();
            setCustomData();
        }
    }

    /**
     * Must run after getIntentData, since titleStr is only set by setCustomData and otherwise
     * stays "".
     */
    private void initTitle() {
        initTitleView(null);
        titleText.setText(titleStr);
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        layoutEndtime = (LinearLayout) findViewById(R.id.layout_end);
        tvLook = (TextView) findViewById(R.id.tv_look);
        if (msgDetails != null) {
            tvTitle.setText(msgDetails.getSubject());
            tvContent.setText(msgDetails.getContent());
            tvTime.setText(DateUtil.getDateString(msgDetails.getTimestamp(), "yyyy-MM-dd HH:mm"));

            // A deadline that is absent (getString throws), empty, "null", non-numeric or not
            // above zero hides the end-time row; for example "0" is numeric but fails the <= 0
            // test. When customData is empty, no check runs and the row keeps its layout
            // visibility.
            if (!TextUtils.isEmpty(customData)) {
                try {
                    JSONObject object = new JSONObject(customData);
                    String deadlineStr = object.getString("deadline");
                    if (TextUtils.isEmpty(deadlineStr) || "null".equals(deadlineStr) || !StringUtil.isNumeric(deadlineStr) || Long.parseLong(deadlineStr) <= 0) {
                        layoutEndtime.setVisibility(View.GONE);
                    } else {
                        tvEndTime.setText(DateUtil.getDateString(Long.parseLong(deadlineStr), "yyyy-MM-dd"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    layoutEndtime.setVisibility(View.GONE);
                }
            }
        }
        if (TextUtils.isEmpty(instanceId) || "null".equals(instanceId)) {
            tvLook.setVisibility(View.GONE);
        } else {
            tvLook.setVisibility(View.VISIBLE);
            tvLook.setOnClickListener(onClickListener);
        }
    }


    /**
     * Reads category, then authorId, so a missing authorId throws after titleStr was set, and the
     * catch then replaces titleStr with the raw customData text and clears instanceId.
     */
    private void setCustomData() {
        customData = msgDetails.getCustomData();
        if (!TextUtils.isEmpty(customData)) {
            try {
                JSONObject customDataJson = new JSONObject(customData);
                if (customDataJson.has("instanceId")) {
                    instanceId = customDataJson.getString("instanceId");
                } else {
                    instanceId = "";
                }
                titleStr = customDataJson.getString("category");
                authorId = customDataJson.getString("authorId");
            } catch (JSONException e) {
                e.printStackTrace();
                titleStr = customData;
                instanceId = "";
            }
        }

    }

    /**
     * Shared by every read request this screen sends; the success path only reports RESULT_OK, so
     * the caller learns the message was marked read when this screen finishes.
     */
    IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgDetailsApplicationActivity.this, getString(R.string.taskdetails_text16),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            ProgressUtil.dismissProgressDialog();
            setResult(Activity.RESULT_OK);
        }
    };

    /**
     * 标记为已读
     */
    private void markupMsgReaded() {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // Always posts to the current user's inbox with the read action; msgId was checked
        // non-empty above.
        String urlStr = String.format("http://service.example/api/inbox/%1$s/message/%2$s?action=%3$s",
                Constants.currentUserId, msgId, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(urlStr, null, "msg state",
                new OkHttpCallBack(this, customResponse), false);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_look) {
                if (TextUtils.isEmpty(instanceId)) {
                    return;
                }
                Intent intent = new Intent(MsgDetailsApplicationActivity.this, CaseDetailActivity.class).setFlags(CaseDetailActivity.FLAG_FROM_MSG);
                intent.putExtra("instanceId", instanceId);
                intent.putExtra("workspaceId", workspaceId);
                intent.putExtra("titleStr", titleStr);
                // isCreater is only added when the current user wrote the application; otherwise
                // the extra is absent rather than false.
                if(!TextUtils.isEmpty(authorId)&&authorId.equals(Constants.currentUserId)){
                    intent.putExtra("isCreater",true);
                }
                startActivity(intent);
            }
        }
    };


}
