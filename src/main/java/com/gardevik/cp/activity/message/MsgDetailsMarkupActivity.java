/*
 * Shows one markup (at-mention) message, either from a MessageBean passed in the intent or, when
 * isNeedRefresh is set, by fetching it by msgId. onCreate reads the intent and builds the views,
 * posts a read-mark when the message is unread, then either sends the detail GET or fills the
 * views at once. Both requests share CustomResponse, whose flag decides whether a success only
 * sets RESULT_OK or parses the returned JSON into messageBean and reruns setMsgData and setView.
 * The "look" button opens MarkupDetailsActivity for the markupId taken from customData, and only
 * for files that are not models.
 */
package com.gardevik.cp.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.MarkupDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.view.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批注消息
 *
 */
public class MsgDetailsMarkupActivity extends XieZhuBaseActivity {

    private ImageView ivAvatar;
    private TextView tvMsgTitle, tvCreater, tvDesc, tvLook, tvFileText;

    private MessageBean messageBean;
    private MessageDetailBean msgDetails;
    private String msgId, markupId, fileName, fileId, userId, workspaceId;
    /**
     * isModel stays false unless customData names a "model" fileType, and while true it keeps the
     * look button hidden.
     */
    private boolean isUnRead = true, isNeedRefresh = false, isModel;
    /**
     * Tags on CustomResponse telling its success handler which request it answers.
     */
    private static final int FLAG_READED = 10;
    private static final int FLAG_DETAILS = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_details_markup);
        getIntentData();
        initTitle();
        initView();
        // In the refresh path no MessageBean is read yet, so isUnRead is still true and the
        // read-mark is posted for any non-empty msgId.
        if (isUnRead) {
            markupMsgReaded();
        }
        // setView runs here only for a passed-in message; after a fetch, CustomResponse calls it
        // once the JSON arrives.
        if (isNeedRefresh) {
            initData();
        } else {
            setView();
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        isNeedRefresh = intent.getBooleanExtra("isNeedRefresh", false);
        userId = intent.getStringExtra("userId");
        // A missing or empty userId falls back to the current user; it is used in both request
        // URLs.
        if (TextUtils.isEmpty(userId)) {
            userId = Constants.currentUserId;
        }
        if (isNeedRefresh) {
            msgId = intent.getStringExtra("msgId");
        } else {
            messageBean = (MessageBean) intent.getSerializableExtra("message");
            setMsgData();
        }
    }

    /**
     * Shared by the intent path and the fetched-details path, so it must only read messageBean.
     */
    private void setMsgData() {
        if (messageBean != null && messageBean.getDetail() != null) {
            msgId = messageBean.getId();
            if (!"1".equals(messageBean.getState())) {
                isUnRead = false;
            }
            msgDetails = messageBean.getDetail();
        }
    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(getResources().getString(R.string.title_msg_markup));
    }

    private void initView() {
        ivAvatar = (ImageView) findViewById(R.id.avatar);
        tvMsgTitle = (TextView) findViewById(R.id.tv_title);
        tvCreater = (TextView) findViewById(R.id.tv_creater);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvFileText = (TextView) findViewById(R.id.tv_creater_text);
        tvLook = (TextView) findViewById(R.id.tv_look);
        tvLook.setOnClickListener(onClickListener);
    }

    /**
     * Does nothing without msgDetails, which happens when the intent held no message or a fetch
     * has not returned.
     */
    private void setView() {
        if (msgDetails != null) {
            tvDesc.setText(msgDetails.getContent());
            workspaceId = msgDetails.getWorkspaceId();
            User user = msgDetails.getFrom();
            if (user != null && !TextUtils.isEmpty(user.getId())) {
                imageLoader.displayImage(Constants.http_AVATAR_BASE_URL
                        + user.getId() + "/120", ivAvatar, avatarOptions);
                // The name is only shown when the sender has a non-empty id, the same condition
                // the avatar load needs.
                tvMsgTitle.setText(user.getName() + "@了我");
            }
            String customData = msgDetails.getCustomData();
            if (!TextUtils.isEmpty(customData)) {
                try {
                    JSONObject object = new JSONObject(customData);
                    // getString throws when fileName or fileId is missing, which skips the
                    // fileType and markupId steps below and leaves tvLook at its layout
                    // visibility.
                    fileName = object.getString("fileName");
                    fileId = object.getString("fileId");
                    if (!TextUtils.isEmpty(fileName)) {
                        tvCreater.setVisibility(View.VISIBLE);
                        tvCreater.setText(fileName);
                    }
                    if (object.has("fileType") && !TextUtils.isEmpty(object.getString("fileType")) && "model".equals(object.getString("fileType"))) {
                        isModel = true;
                        tvFileText.setText(getResources().getString(R.string.msg_markup_model));
                    }
                    // A model file hides the look button even when a markupId is present, and
                    // markupId then stays unset, so a click would also return early.
                    if (object.has("markupId") && !TextUtils.isEmpty(object.getString("markupId")) && !isModel) {
                        tvLook.setVisibility(View.VISIBLE);
                        markupId = object.getString("markupId");
                    } else {
                        tvLook.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initData() {
        // Both parts of the URL are required; userId can only be empty if Constants.currentUserId
        // is empty too.
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        String urlStr = String.format("http://service.example/api/inbox/%1$s/message/%2$s", userId, msgId);
        okHttpUtils.enqueueAsyGet(urlStr, "msg state",
                new OkHttpCallBack(this, new CustomResponse(FLAG_DETAILS)), false);
    }

    /**
     * 标记为已读
     */
    private void markupMsgReaded() {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // Unlike the application screen, this uses userId, so a message opened for another user's
        // inbox is marked in that inbox.
        String urlStr = String.format("http://service.example/api/inbox/%1$s/message/%2$s?action=%3$s", userId, msgId, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(urlStr, null, "msg state",
                new OkHttpCallBack(this, new CustomResponse(FLAG_READED)), false);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_look) {
                if (TextUtils.isEmpty(markupId)) {
                    return;
                }
                startActivity(new Intent(MsgDetailsMarkupActivity.this, MarkupDetailsActivity.class)
                        .putExtra("markupId", markupId)
                        .putExtra("workspaceId", workspaceId)
                        .putExtra("fileName", fileName)
                        .putExtra("fileId", fileId).addFlags(MarkupDetailsActivity.FLAG_GET_MARK_DETAILS));
            }
        }
    };

    /**
     * A new instance is made per request so the flag travels with it; both branches dismiss the
     * progress dialog first.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgDetailsMarkupActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            String json = "";
            // json stays "" when the body, its data or the data's text is empty; only the details
            // branch needs it.
            if (body != null && body.getData() != null && !TextUtils.isEmpty(body.getData().toString())) {
                json = body.getData().toString();
            }
            switch (flag) {
                case FLAG_READED:
                    setResult(Activity.RESULT_OK);
                    break;
                case FLAG_DETAILS:
                    // An empty details reply leaves the views as initView built them, with no
                    // error shown.
                    if (TextUtils.isEmpty(json)) {
                        return;
                    }
                    messageBean = FastJsonUtils.fromJson(json, MessageBean.class);
                    setMsgData();
                    setView();
                    break;
            }
        }
    }
}
