/*
 * Shows one private message and lets the user reply, send a receipt, fold or unfold the header,
 * and open the attachment or receipt lists. onCreate reads the Intent in one of two ways: either a
 * full MessageBean, with the mode in the Intent flags, or, when isNeedRefresh is set, only a msgId
 * in receive mode whose details are then fetched from the inbox endpoint. An unread received
 * message is marked read, and the details fill the views through setData, which also decides which
 * receipt and bottom-bar views are visible. Network replies come back through CustomResponse,
 * whose flag picks the handler, and setResult reports read, receipt or reply outcomes to the
 * caller.
 */
package com.gardevik.cp.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.bean.MessageWidget;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 私信界面
 */
public class MsgDetailsPrivateActivity extends XieZhuBaseActivity {

    /**
     * Result code set after the read mark succeeds; it has the same value 10 as REQUEST_CODE_REPLY
     * but is only passed to setResult, so the two are never compared.
     */
    public static final int RESULT_CODE_READED = 10;
    /**
     * Result code set after a receipt succeeds; it is returned together with the updated bean
     * under the "msgBean" extra.
     */
    public static final int RESULT_CODE_REFRESH = 11;
    /**
     * Request code for the reply screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_REPLY = 10;
    private TextView tvMsgTitle;
    private TextView tvMsgContent;
    private TextView tvSender;// 发件人
    private TextView tvSenderNotDetails;// 发件人,折叠时
    private TextView tvReceiver;// 收件人
    private TextView tvTime;
    private TextView tvHide;
    private TextView tvDetails;
    private TextView tvAttachNum;
    private TextView tvReply;
    private TextView tvReceipt;
    private TextView tvReceipted;
    private LinearLayout layoutHide;
    private RelativeLayout layoutDetails;
    private LinearLayout layoutAttach;
    private LinearLayout layoutBottom;
    private LinearLayout layoutReceipt;
    private TextView tvReceiptDetails;
    private int flag;//1-收信，2-发信
    /**
     * 主题栏标题
     */
    private String titleStr = "";
    private String msgId;//消息id

    /**
     * These three values only select a branch in CustomResponse.onResponseSuccess; each request
     * builds its own CustomResponse with one of them.
     */
    private static final int FLAG_HANDLER_READED = 10;//用于标记已读
    private static final int FLAG_HANDLER_DETAILS = 11;//用于获取详情
    private static final int FLAG_HANDLER_RECEIPT = 12;//用于发送回执

    private String userId;
    /* 用于缓存附件列表数据 */
    private List<MessageWidget> widgetList = new ArrayList<>();
    /**
     * Receipt entries of a sent message; setReceiptUsers replaces this with the bean's list, which
     * is then passed to the receipt list screen, and it stays empty when the bean has none.
     */
    private List<MessageBean.ReceipterBean> receipts = new ArrayList<>();

    private MessageBean messageBean;
    private MessageDetailBean msgDetails;
    /**
     * Starts true and is cleared only by setMsgData when the message state is not "1", so a
     * refresh launch always treats the message as unread.
     */
    private boolean isUnRead = true;// 未读标志
    private boolean isNeedRefresh = false;// 是否需要重新拉取

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views, and getIntentData must run before
        // initTitle because it fills titleStr.
        init(R.layout.activity_msg_details_private);
        getIntentData();
        initTitle();
        initView();
        setListener();
        // Only received messages are marked read; send mode never sends the read request.
        if (1 == flag && isUnRead) {
            markupMsgReaded();
        }
        // With a full bean the views fill at once; in refresh mode messageBean is still null, so
        // the views are filled later from the details response while the read mark is sent
        // alongside.
        if (!isNeedRefresh) {
            setData();
        } else {
            initData();
        }
    }

    /**
     * 接收上个界面传过来的数据
     */
    private void getIntentData() {
        Intent data = getIntent();
        // Without an Intent the fields keep their defaults (flag 0, no msgId), so no request is
        // sent and setData returns early.
        if (data == null) {
            return;
        }
        isNeedRefresh = data.getBooleanExtra("isNeedRefresh", false);
        userId = data.getStringExtra("userId");
        // Falls back to the signed-in user when the caller passed no userId.
        if (TextUtils.isEmpty(userId)) {
            userId = Constants.currentUserId;
        }
        // A refresh launch carries only an id, so the mode is fixed to receive and the generic
        // receive title is used.
        if (isNeedRefresh) {
            flag = 1;
            isUnRead = true;
            msgId = data.getStringExtra("msgId");
            titleStr = getResources().getString(R.string.msg_text_receive);
        } else {
            // Otherwise the caller puts the mode (1 receive, 2 send) in the Intent flags rather
            // than in an extra.
            flag = data.getFlags();
            messageBean = (MessageBean) data.getSerializableExtra("message");
            setMsgData();
        }
    }

    /**
     * 从messageBean中拿数据
     */
    private void setMsgData() {
        // When the bean or its detail is missing nothing changes, and msgId and titleStr keep
        // their earlier values.
        if (messageBean != null && messageBean.getDetail() != null) {
            if (!"1".equals(messageBean.getState())) {
                isUnRead = false;
            }
            msgId = messageBean.getId();
            msgDetails = messageBean.getDetail();
            if (1 == flag) {// 1-收信
                // In receive mode the sender's trimmed name becomes the title; a missing sender or
                // a blank name falls back to the receive string.
                if (msgDetails.getFrom() != null && !TextUtils.isEmpty(msgDetails.getFrom().getName().trim())) {
                    titleStr = msgDetails.getFrom().getName().trim();
                } else {
                    titleStr = getResources().getString(R.string.msg_text_receive);
                }
            }
            if (2 == flag) {// 2-发信
                titleStr = getResources().getString(R.string.msg_text_send);
            }
        }
    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(titleStr);
    }

    private void initView() {
        tvMsgTitle = (TextView) findViewById(R.id.tv_title);
        tvMsgContent = (TextView) findViewById(R.id.tv_desc);
        tvSender = (TextView) findViewById(R.id.tv_sender);
        tvSenderNotDetails = (TextView) findViewById(R.id.tv_sender_notdetails);
        tvReceiver = (TextView) findViewById(R.id.tv_receiver);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvHide = (TextView) findViewById(R.id.tv_hide);
        tvDetails = (TextView) findViewById(R.id.tv_details);
        tvAttachNum = (TextView) findViewById(R.id.tv_attach_num);
        tvReply = (TextView) findViewById(R.id.tv_reply);
        tvReceipt = (TextView) findViewById(R.id.tv_receipt);
        tvReceipted = (TextView) findViewById(R.id.tv_receipted);
        layoutHide = (LinearLayout) findViewById(R.id.layout_not_details);
        layoutDetails = (RelativeLayout) findViewById(R.id.layout_details);
        layoutAttach = (LinearLayout) findViewById(R.id.layout_attach);
        layoutBottom = (LinearLayout) findViewById(R.id.lay_bottom);
        layoutReceipt = (LinearLayout) findViewById(R.id.layout_receipt);
        tvReceiptDetails = (TextView) findViewById(R.id.tv_receipt_details);
    }

    private void setListener() {
        tvReply.setOnClickListener(onClickListener);
        tvReceipt.setOnClickListener(onClickListener);
        tvHide.setOnClickListener(onClickListener);
        tvDetails.setOnClickListener(onClickListener);
        layoutAttach.setOnClickListener(onClickListener);
        layoutReceipt.setOnClickListener(onClickListener);
    }

    private void initData() {
        // Both ids are needed to build the inbox URL; without them no request is made and the
        // views stay empty.
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        String url = String.format("http://express.example/api/inbox/%1$s/message/%2$s", userId, msgId);
        // The GET runs asynchronously; its result arrives in CustomResponse with
        // FLAG_HANDLER_DETAILS and is parsed by handlerMsgDetails.
        okHttpUtils.enqueueAsyGet(url, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_HANDLER_DETAILS)), false);
    }

    private void setData() {
        // Called from onCreate and again after a fetch; it needs both the bean and its detail,
        // which setMsgData sets together.
        if (messageBean == null || msgDetails == null) {
            return;
        }
        tvMsgTitle.setText(msgDetails.getSubject().trim());// 标题
        tvMsgContent.setText(msgDetails.getContent().trim());// 内容
        // sender
        User sender = msgDetails.getFrom();
        if (sender != null) {
            tvSender.setText(sender.getName().trim());
            tvSenderNotDetails.setText(sender.getName().trim());
        }
        // time
        String time = DateUtil.getDateString(msgDetails.getTimestamp(), "yyyy-MM-dd HH:mm");
        tvTime.setText(time);
        getReceivers();// recivers
        // attach
        getAtttachList();
        // 回执相关
        setReceiptView();
    }

    /**
     * 已读状态设置
     */
    private void markupMsgReaded() {
        // msgId is empty when the Intent held no usable message, and then the read mark is
        // skipped.
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // The action query parameter carries STATE_READED; on success the handler sets
        // RESULT_CODE_READED for the caller.
        String url = String.format("http://express.example/api/inbox/%1$s/message/%2$s?action=%3$s", userId, msgId, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_HANDLER_READED)), false);
    }

    /**
     * 发送回执
     */
    private void receiptMsg() {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // Same endpoint as the read mark, but with STATE_RECEIPT as the action, filled into the
        // numbered placeholders in order.
        String url = MessageFormat.format("http://express.example/api/inbox/{0}/message/{1}?action={2}", userId, msgId, MessageDetailBean.STATE_RECEIPT);
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_HANDLER_RECEIPT)), false);
    }

    /**
     * 获取收件人列表
     */
    private void getReceivers() {
        List<User> receivers = msgDetails.getTo();
        // An empty or missing list leaves the receiver view unchanged.
        if (StringUtil.isListEmpty(receivers)) {
            return;
        }
        String to = "";
        // Joins the trimmed names with ", " and no trailing separator, so three receivers A, B and
        // C give "A, B, C".
        for (int i = 0; i < receivers.size(); i++) {
            User receiver = receivers.get(i);
            if (i == receivers.size() - 1) {
                to += receiver.getName().trim();
            } else {
                to += receiver.getName().trim() + ", ";
            }
        }
        tvReceiver.setText(to);
    }

    /**
     * 获取附件列表
     */
    private void getAtttachList() {
        List<MessageWidget> messageWidgets = msgDetails.getWidgets();
        if (!StringUtil.isListEmpty(messageWidgets)) {
            for (MessageWidget widget : messageWidgets) {
                // Only widgets of type "2" count as attachments; null entries and other types are
                // skipped, and matches are appended to widgetList.
                if (widget != null && "2".equals(widget.getType())) {
                    widgetList.add(widget);
                }
            }
        }
        // The count is shown even when it is zero.
        tvAttachNum.setText("" + widgetList.size());
    }

    private void setReceiptView() {
        // Receive mode shows the bottom bar with the reply and receipt actions; any other flag
        // hides it.
        if (1 == flag) {// 收件箱
            layoutBottom.setVisibility(View.VISIBLE);
            // A needReceipt of 1 asks for a receipt; the state string must then be a decimal
            // integer for parseInt.
            if (1 == msgDetails.getNeedReceipt()) {
                int state = Integer.parseInt(messageBean.getState());
                // 已回执的状态
                if (64 == state
                        || 65 == state
                        || 66 == state
                        || 80 == state
                        || 96 == state
                        ) {
                    tvReceipted.setVisibility(View.VISIBLE);
                    tvReceipt.setVisibility(View.GONE);
                } else {
                    tvReceipt.setVisibility(View.VISIBLE);
                    tvReceipted.setVisibility(View.GONE);
                }
            } else {
                tvReceipt.setVisibility(View.GONE);
            }
        } else {// 发信箱
            // Only send mode with a receipt request shows the receipt summary row.
            if (2 == flag && 1 == msgDetails.getNeedReceipt()) {
                setReceiptUsers();
                layoutReceipt.setVisibility(View.VISIBLE);
            } else {
                layoutReceipt.setVisibility(View.GONE);
            }
            layoutBottom.setVisibility(View.GONE);
        }
    }

    /**
     * 组织回执者数据
     */
    private void setReceiptUsers() {
        // Without receipt entries both the summary text and the receipts field stay as they were.
        if (messageBean == null || StringUtil.isListEmpty(messageBean.getReceipts())) {
            return;
        }
        this.receipts = messageBean.getReceipts();
        int ask = 0;
        int not = 0;
        // Each entry is counted exactly once, as either acknowledged or not.
        for (MessageBean.ReceipterBean receipt : receipts) {
            if (receipt.acknowledged) {
                ask++;
            } else {
                not++;
            }
        }
        // For three acknowledged and two pending entries this gives the already-string + "3" +
        // person-string + ", " + not-string + "2" + person-string.
        String receipt = getResources().getString(R.string.receipt_alraedy) + ask + getResources().getString(R.string.person_txt) + ", " +
                getResources().getString(R.string.receipt_not) + not + getResources().getString(R.string.person_txt);
        tvReceiptDetails.setText(receipt);
    }

    /**
     * 切换详情
     *
     * @param showDetails 是否展开
     */
    private void detailsExchange(boolean showDetails) {
        // Exactly one of the full header and the folded header is visible at a time.
        if (showDetails) {
            layoutDetails.setVisibility(View.VISIBLE);
            layoutHide.setVisibility(View.GONE);
        } else {
            layoutDetails.setVisibility(View.GONE);
            layoutHide.setVisibility(View.VISIBLE);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_reply:// 回复
                    // The reply screen reads its mode from the Intent flags.
                    Intent replyIntent = new Intent(MsgDetailsPrivateActivity.this, MsgCreateActivity.class).setFlags(MsgCreateActivity.FLAG_REPLY_MSG);
                    // The reply screen gets the detail object and this class name under
                    // "fromClass"; its result comes back through onActivityResult.
                    replyIntent.putExtra("message", msgDetails);
                    replyIntent.putExtra("fromClass", MsgDetailsPrivateActivity.class.getName());
                    startActivityForResult(replyIntent, REQUEST_CODE_REPLY);
                    break;
                case R.id.tv_receipt:// 回执
                    receiptMsg();
                    break;
                case R.id.tv_hide:// 折叠
                    detailsExchange(false);
                    break;
                case R.id.tv_details:// 展开
                    detailsExchange(true);
                    break;
                case R.id.layout_attach:// 附件
                    // With no type-2 attachments cached, the tap does nothing.
                    if (StringUtil.isListEmpty(widgetList)) {
                        return;
                    }
                    Intent intent = new Intent(MsgDetailsPrivateActivity.this, MsgAttachListActivity.class)
                            .setFlags(MsgAttachListActivity.FLAG_CANNOT_ADD_ATTACH);
                    // widgetList is an ArrayList, so the cast to Serializable holds.
                    intent.putExtra("mAttachments", (Serializable) widgetList);
                    intent.putExtra("currentSpaceId", msgDetails.getWorkspaceId());
                    startActivity(intent);
                    break;
                case R.id.layout_receipt:// 回执列表
                    // The summary text as currently shown is passed along as the count label,
                    // together with the receipt entries.
                    String receiptCount = tvReceiptDetails.getText().toString().trim();
                    Intent dIntent = new Intent(MsgDetailsPrivateActivity.this, MsgReceiptListActivity.class);
                    dIntent.putExtra("receiptCount", receiptCount);
                    dIntent.putExtra("receipts", (Serializable) receipts);
                    startActivity(dIntent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful reply closes this screen with RESULT_OK, replacing any
        // RESULT_CODE_READED set earlier.
        if (requestCode == REQUEST_CODE_REPLY && RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Callback for all three requests; the flag given at construction picks which branch handles a
     * success.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            // A failure only closes the dialog and shows a toast and changes no state, so the
            // action stays available to try again.
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgDetailsPrivateActivity.this, MsgDetailsPrivateActivity.this.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");

            String jsonStr = "";
            // jsonStr stays empty when the body or its data is missing, and only the details
            // branch checks for that.
            if (null != body && null != body.getData() && !TextUtils.isEmpty(body.getData().toString())) {
                jsonStr = body.getData().toString();
            }
            switch (flag) {
                case FLAG_HANDLER_READED://已读返回
                    // Tells the caller the message was marked read; a later receipt or reply
                    // result replaces this code.
                    MsgDetailsPrivateActivity.this.setResult(RESULT_CODE_READED);
                    break;
                case FLAG_HANDLER_RECEIPT:// 发送回执返回
                    ToastUtils.show(MsgDetailsPrivateActivity.this, MsgDetailsPrivateActivity.this.getResources().getString(R.string.form_receipt_succ));
                    tvReceipt.setVisibility(View.GONE);
                    tvReceipted.setVisibility(View.VISIBLE);
                    Intent intent = MsgDetailsPrivateActivity.this.getIntent();
                    // Adds 64 to the numeric state locally so the caller sees the receipted state
                    // without a refetch, so "1" becomes "65".
                    int state = Integer.parseInt(messageBean.getState());
                    state = state + 64;
                    messageBean.setState("" + state);
                    // The updated bean goes back in this activity's own Intent under "msgBean".
                    intent.putExtra("msgBean", messageBean);
                    MsgDetailsPrivateActivity.this.setResult(RESULT_CODE_REFRESH, intent);
                    break;
                case FLAG_HANDLER_DETAILS:// 详情返回
                    // An empty body leaves the views empty.
                    if (TextUtils.isEmpty(jsonStr)) {
                        return;
                    }
                    handlerMsgDetails(jsonStr);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 解析响应数据
     *
     * @param jsonStr 响应数据
     */
    private void handlerMsgDetails(String jsonStr) {
        // The parsed bean replaces messageBean; setMsgData then derives msgId, the detail, the
        // unread flag and titleStr from it before setData fills the views.
        messageBean = FastJsonUtils.fromJson(jsonStr, MessageBean.class);
        setMsgData();
        setData();
    }

}
