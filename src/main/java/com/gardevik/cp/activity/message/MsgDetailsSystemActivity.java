/*
 * Shows a received system message: its text and, when the first widget is a type-3 link with a
 * URL, a look button that hands that link to ModelBrowser.openInInnerBrower. onCreate takes either
 * a full MessageBean from the Intent or, when isNeedRefresh is set, only a msgId whose details are
 * then fetched from the inbox endpoint. A message whose state is "1" is marked read, and so is any
 * refresh launch, and success sets RESULT_OK for the caller. CustomResponse routes both network
 * replies by the flag it was built with.
 */
package com.gardevik.cp.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.bean.MessageWidget;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;

/**
 * 接收到的系统消息详情页
 */
public class MsgDetailsSystemActivity extends XieZhuBaseActivity {
    /**
     * Flags that route results in CustomResponse; they are used only inside this class.
     */
    private static final int FLAG_READED = 10;
    private static final int FLAG_DETAILS = 11;//用于获取详情

    private String userId;
    /**
     * Cleared by setMsgData when the state is not "1", so a refresh launch always sends the read
     * mark.
     */
    private boolean isUnRead = true;
    private TextView tvDesc;
    private TextView tvLook;
    private MessageBean messageBean;
    private String msgId;
    private MessageDetailBean msgDetails;
    private String link;// 跳转链接
    private String linkTitle;// 跳转链接的title
    private boolean isNeedRefresh = false;// 是否需要重新拉取

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_details_system);
        getIntentData();
        initTitle();
        initView();
        // There is no mode flag here, so every unread system message gets the read request.
        if (isUnRead) {
            markupMsgReaded();
        }
        // In refresh mode msgDetails is still null, so the details response fills the view.
        if (!isNeedRefresh) {
            setView();
        } else {
            initData();
        }
    }

    private void getIntentData() {
        Intent data = getIntent();
        if (data == null) {
            return;
        }
        isNeedRefresh = data.getBooleanExtra("isNeedRefresh", false);
        userId = data.getStringExtra("userId");
        // Falls back to the signed-in user when no userId was passed.
        if (TextUtils.isEmpty(userId)) {
            userId = Constants.currentUserId;
        }
        if (isNeedRefresh) {
            msgId = data.getStringExtra("msgId");
        } else {
            messageBean = (MessageBean) data.getSerializableExtra("message");
            setMsgData();
        }
    }

    private void setMsgData() {
        // A bean without a detail leaves msgId unset, so no read mark is sent and setView shows
        // nothing.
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
        titleText.setText(getResources().getString(R.string.title_msg_sys));
    }

    private void initView() {
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvLook = (TextView) findViewById(R.id.tv_look);
    }

    private void setView() {
        if (msgDetails != null) {
            tvDesc.setText(msgDetails.getContent());
            // Only the first widget is checked; the look button stays hidden unless that widget is
            // type "3" with a non-empty URL.
            if (!StringUtil.isListEmpty(msgDetails.getWidgets())) {
                MessageWidget webWidget = msgDetails.getWidgets().get(0);
                if (webWidget != null && "3".equals(webWidget.getType())) {
                    link = webWidget.getUrl();
                    linkTitle = webWidget.getTitle();
                    if (!TextUtils.isEmpty(link)) {
                        tvLook.setVisibility(View.VISIBLE);
                        // The click listener is attached only when a link exists.
                        tvLook.setOnClickListener(onClickListener);
                    }
                }
            }
        }
    }

    private void initData() {
        // Both ids are needed for the details URL; without them the screen stays blank.
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        String url = String.format("http://express.example/api/inbox/%1$s/message/%2$s", userId, msgId);
        okHttpUtils.enqueueAsyGet(url, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_DETAILS)), false);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_look:
                    // Passes the widget's URL and title, with the other arguments null or empty.
                    ModelBrowser.openInInnerBrower(null, linkTitle, "",
                            "", link, MsgDetailsSystemActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    private void markupMsgReaded() {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(MsgDetailsSystemActivity.this, getResources().getString(R.string.dialog_doing));
        String url = String.format("http://express.example/api/inbox/%1$s/message/%2$s?action=%3$s", userId, msgId, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_READED)), false);
    }

    class CustomResponse implements IOkHttpResponse {
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgDetailsSystemActivity.this, MsgDetailsSystemActivity.this.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");

            String jsonStr = "";
            if (null != body && null != body.getData() && !TextUtils.isEmpty(body.getData().toString())) {
                jsonStr = body.getData().toString();
            }
            switch (flag) {
                case FLAG_READED://已读返回
                    // Tells the caller the message was marked read.
                    setResult(RESULT_OK);
                    break;
                case FLAG_DETAILS:// 详情返回
                    // An empty body leaves the content blank.
                    if (TextUtils.isEmpty(jsonStr)) {
                        return;
                    }
                    // The parsed bean replaces the old one, and setMsgData refreshes msgId, the
                    // unread flag and the detail before setView fills in the text and the link.
                    messageBean = FastJsonUtils.fromJson(jsonStr, MessageBean.class);
                    setMsgData();
                    setView();
                    break;

                default:
                    break;
            }
        }
    }
}
