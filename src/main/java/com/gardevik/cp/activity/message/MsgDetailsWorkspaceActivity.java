/*
 * Shows a workspace inbox message and lets the user approve or reject it. It starts either from a
 * serialized "message" extra, rendered at once, or, when isNeedRefresh is set, from a msgId whose
 * details are fetched by GET and rendered afterwards. Every network call reports to a
 * CustomResponse, whose flag chooses the follow-up. Pressing a button sends the widget's own PUT
 * or DELETE, and the reply's applyStatus triggers a second POST that sets the inbox state. When
 * that POST succeeds, the local state and result code are updated. msgId, userId, messageBean and
 * msgDetails are filled in getIntentData or setMsgData and read by the requests and views.
 */
package com.gardevik.cp.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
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
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 工作空间消息详情
 * 可接受//拒绝
 */
public class MsgDetailsWorkspaceActivity extends XieZhuBaseActivity {
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvDesc;
    private TextView tvActionOne;
    private TextView tvActionTwo;
    private TextView tvState;//消息 已处理状态
    private LinearLayout layoutAction;
    private MessageBean messageBean;
    private MessageDetailBean msgDetails;
    private MessageWidget widgetAgree;
    private MessageWidget widgetReject;
    private String msgId;
    /**
     * In refresh mode nothing clears this before onCreate calls markupMsgReaded, so a fetched
     * message is always marked read. In direct mode setMsgData clears it for states 2, 18 and 34.
     */
    private boolean isUnRead = true;
    private boolean isNeedRefresh = false;
    private String userId;
    /** 消息操作成功后 需要先更新消息列表 在关闭页面 结果码 **/
    public static final int RESULT_CODE_ACTION = 10;
    /**
     * Values of applyStatus in an action response; updateMsgAccept maps them to the accept or
     * reject inbox action.
     */
    public static final String STETE_APPROVE = "wmasApproveed";
    public static final String STETE_REJECT = "wmasRejected";


    /**
     * Each flag is given to a CustomResponse so its single onResponseSuccess can tell which
     * request finished and pick one branch of its switch.
     */
    private static final int FLAG_MARK_REWADED = 11;
    private static final int FLAG_AGREE_MSG = 13;
    private static final int FLAG_REJECT_MSG = 14;
    private static final int FLAG_AGREE_MARKUP = 17;
    private static final int FLAG_REJECT_MARKUP = 18;


    private static final int FLAG_DETAILS = 19;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_details_workspace);
        getIntentData();
        initTitle();
        initView();
        if (isUnRead) {
            markupMsgReaded();
        }
        // With a message already in hand the view is filled now; in refresh mode setView runs
        // later, from handlerMsgDetails, when the GET returns.
        if (!isNeedRefresh) {
            setView();
        } else {
            initData();
        }

    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // There are two entry modes: isNeedRefresh with a "msgId" to fetch, or a serialized
        // "message" to show directly. userId falls back to the current user when the extra is
        // absent or empty.
        isNeedRefresh = intent.getBooleanExtra("isNeedRefresh", false);
        userId = intent.getStringExtra("userId");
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

    private void setMsgData() {
        if (messageBean == null || messageBean.getDetail() == null) {
            return;
        }
        msgId = messageBean.getId();
        // The state must be a numeric string. 2, 18 and 34 count as read, because a handled state
        // is the base state plus 16 (approved) or plus 32 (rejected), e.g. 2 becomes 18 or 34.
        int msgState = Integer.parseInt(messageBean.getState());
        if (2 == msgState || 18 == msgState || 34 == msgState) {
            isUnRead = false;
        }
        msgDetails = messageBean.getDetail();
    }

    private void initData() {
        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        // Fetches the full message; handlerMsgDetails parses the response data as a MessageBean.
        String url = String.format("http://api.example/api/inbox/%1$s/message/%2$s", userId, msgId);
        okHttpUtils.enqueueAsyGet(url, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_DETAILS)), false);

    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(getResources().getString(R.string.msg_type_workspace));
    }

    private void initView() {
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        tvTitle = (TextView) findViewById(R.id.tv_workspace);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvActionOne = (TextView) findViewById(R.id.tv_action_one);
        tvActionTwo = (TextView) findViewById(R.id.tv_action_two);
        layoutAction = (LinearLayout) findViewById(R.id.layout_action);
        tvState = (TextView) findViewById(R.id.tv_action_state);

    }

    private void setView() {
        if (msgDetails != null) {
            tvDesc.setText(msgDetails.getContent());
            tvTitle.setText(msgDetails.getWorkspaceName());
            // The logo URL is the workspace base URL, then the workspace id, then "/logo".
            imageLoader.displayImage(
                    Constants.http_WORKSPACE_BASE_URL + msgDetails.getWorkspaceId() + "/logo",
                    ivIcon, picOptions);
            setActionView();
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
        String url = String.format("http://api.example/api/inbox/%1$s/message/%2$s?action=%3$s", userId, msgId,
                MessageDetailBean.STATE_READED);

        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_MARK_REWADED)), false);
    }

    /*******
     * 设置消息 同意/拒绝 状态
     *
     * @param state {@link MessageDetailBean STATE_ACCEPT/STATE_REJECT}
     */
    private void updateMsgState(String state) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        // The callback flag follows the state: STATE_ACCEPT leads to handlerAgreeMsg and
        // STATE_REJECT to handlerRejectMsg. No progress dialog is opened here, and the action
        // request's dialog is already closed when updateMsgAccept calls this.
        CustomResponse response = null;
        if (MessageDetailBean.STATE_ACCEPT.equals(state)) {
            response = new CustomResponse(FLAG_AGREE_MARKUP);
        }
        if (MessageDetailBean.STATE_REJECT.equals(state)) {
            response = new CustomResponse(FLAG_REJECT_MARKUP);
        }
        String url = String.format("http://api.example/api/inbox/%1$s/message/%2$s?action=%3$s", userId, msgId, state);
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, response), false);
    }

    /*****
     * 根据消息状态显示 已处理状态 或 操作按钮
     */
    private void setActionView() {
        // States 16 to 18 mean already approved and 32 to 34 already rejected, so only the summary
        // text is shown. Any other state shows buttons built from the widgets.
        int messageState = Integer.parseInt(messageBean.getState());
        List<MessageWidget> list = msgDetails.getWidgets();
        if (16 == messageState || 17 == messageState || 18 == messageState) {
            layoutAction.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(getResources().getString(R.string.text_agree_already));
        } else if (32 == messageState || 33 == messageState || 34 == messageState) {
            layoutAction.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(getResources().getString(R.string.text_reject_already));
        } else {
            tvState.setVisibility(View.GONE);
            if (StringUtil.isListEmpty(list)) {
                layoutAction.setVisibility(View.GONE);
            } else {
                //取出可用操作
                List<MessageWidget> listAction = new ArrayList<>();
                for (MessageWidget messageWidget : list) {
                    if ("1".equals(messageWidget.getType())) {
                        listAction.add(messageWidget);
                    }
                }
                if (StringUtil.isListEmpty(listAction)) {
                    layoutAction.setVisibility(View.GONE);
                    return;
                }
                if (listAction.size() == 1) {
                    layoutAction.setVisibility(View.GONE);
                } else if (listAction.size() == 2) {
                    layoutAction.setVisibility(View.VISIBLE);
                    tvActionOne.setVisibility(View.VISIBLE);
                    tvActionTwo.setVisibility(View.VISIBLE);
                    MessageWidget widget1 = listAction.get(0);
                    MessageWidget widget2 = listAction.get(1);

                    // Widgets are matched to roles by their titles. When only one title matches,
                    // the other widget takes the remaining role. When neither matches, the null
                    // checks below make widget1 the reject widget and widget2 the agree widget.
                    if ("拒绝".equals(widget1.getTitle())) {
                        widgetReject = widget1;
                    } else if ("拒绝".equals(widget2.getTitle())) {
                        widgetReject = widget2;
                    }
                    if ("批准".equals(widget1.getTitle())) {
                        widgetAgree = widget1;
                    } else if ("批准".equals(widget2.getTitle())) {
                        widgetAgree = widget2;
                    }
                    if (widgetReject == null) {
                        widgetReject = widgetAgree == widget1 ? widget2 : widget1;
                    }
                    if (widgetAgree == null) {
                        widgetAgree = widgetReject == widget1 ? widget2 : widget1;
                    }
                    // The left button is reject, with the outlined style, and the right button is
                    // agree; each listener holds its own widget.
                    tvActionOne.setText(widgetReject.getTitle());
                    tvActionTwo.setText(widgetAgree.getTitle());
                    tvActionOne.setTextColor(getResources().getColor(R.color.maintab_textcolor_pressed));
                    tvActionOne.setBackground(getResources().getDrawable(R.drawable.bg_btn_white_blue));
                    tvActionOne.setOnClickListener(new ActionOnClickListener(widgetReject));
                    tvActionTwo.setOnClickListener(new ActionOnClickListener(widgetAgree));
                } else {
                    layoutAction.setVisibility(View.GONE);
                }

            }
        }


    }

    class ActionOnClickListener implements View.OnClickListener {
        MessageWidget widget;

        public ActionOnClickListener(MessageWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // A widget without a style has no request to send, so clicks on it do nothing.
            if (widget == null || StringUtil.isEmpty(widget.getStyle())) {
                return;
            }
            int id = v.getId();
            if (id == R.id.tv_action_one) {
                actionMsg(widget);
            } else if (id == R.id.tv_action_two) {
                actionMsg(widget);
            }
        }
    }

    /**
     * Both outcomes close the progress dialog; a failure only shows a toast, whatever the flag.
     */
    class CustomResponse implements IOkHttpResponse {
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            String resultJson = "";
            // resultJson stays empty when the body or its data is missing, which the JSON handlers
            // treat as nothing to do.
            if (body != null && body.getData() != null && !TextUtils.isEmpty(body.getData().toString())) {
                resultJson = body.getData().toString();
            }
            switch (flag) {
                case FLAG_MARK_REWADED:
                    setResult(RESULT_OK);
                    break;
                // PUT and DELETE action replies go through the same parser, so the server's
                // applyStatus, not the flag, decides accept or reject.
                case FLAG_AGREE_MSG:
                    updateMsgAccept(resultJson);
                    break;
                case FLAG_REJECT_MSG:
                    updateMsgAccept(resultJson);
                    break;
                case FLAG_AGREE_MARKUP:
                    handlerAgreeMsg();
                    break;
                case FLAG_REJECT_MARKUP:
                    handlerRejectMsg();
                    break;
                case FLAG_DETAILS:
                    handlerMsgDetails(resultJson);
                    break;
                default:
                    break;
            }


        }

        @Override
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgDetailsWorkspaceActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the first element of a JSON array reply. For example
     * [{"applyStatus":"wmasApproveed","processed":false}] calls updateMsgState(STATE_ACCEPT) with
     * no toast. processed set to true adds the already-handled toast whatever the status. A
     * missing key or a non-array reply shows the failure toast.
     */
    private void updateMsgAccept(String jsonResult) {
        if (TextUtils.isEmpty(jsonResult)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonResult);
            JSONObject objResult = new JSONObject(jsonArray.get(0).toString());
            String applyStatus = objResult.getString("applyStatus");
            boolean isOperated = objResult.getBoolean("processed");
            if (STETE_APPROVE.equals(applyStatus)) {//审核通过
                updateMsgState(MessageDetailBean.STATE_ACCEPT);
            }
            if (STETE_REJECT.equals(applyStatus)) {//拒绝
                updateMsgState(MessageDetailBean.STATE_REJECT);
            }
            if (isOperated) {//他人已处理
                ToastUtils.show(this, "其他人已处理");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show(this, getString(R.string.taskdetails_text16));
        }
    }

    /****
     * 消息同意
     */
    private void handlerAgreeMsg() {
        if (messageBean != null) {
            int msgState = Integer.parseInt(messageBean.getState());
            // Adding 16 moves the state into the approved band that setActionView and setMsgData
            // read, e.g. 2 becomes 18. Nothing changes when messageBean is null.
            int newMsgState = msgState + 16;
            messageBean.setState(newMsgState + "");
            layoutAction.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(getResources().getString(R.string.text_agree_already));
            setResult(RESULT_CODE_ACTION);
        }
    }

    /****
     * 消息拒绝
     */
    private void handlerRejectMsg() {
        if (messageBean != null) {
            int msgState = Integer.parseInt(messageBean.getState());
            // Adding 32 moves the state into the rejected band, e.g. 2 becomes 34, and
            // RESULT_CODE_ACTION is reported to the caller.
            int newMsgState = msgState + 32;
            messageBean.setState(newMsgState + "");
            layoutAction.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(getResources().getString(R.string.text_reject_already));
            setResult(RESULT_CODE_ACTION);
        }
    }

    private void handlerMsgDetails(String jsonResult) {
        if (TextUtils.isEmpty(jsonResult)) {
            return;
        }
        // Replaces messageBean with the fetched one, then reruns the same parsing and rendering
        // used in direct mode.
        messageBean = FastJsonUtils.fromJson(jsonResult, MessageBean.class);
        setMsgData();
        setView();
    }

    /**
     * The widget style is JSON with "type" as the HTTP method, "authApi" as the request URL and,
     * for PUT, "data" as the body. PUT reports FLAG_AGREE_MSG and DELETE reports FLAG_REJECT_MSG;
     * any other method sends nothing. Style text that is not valid JSON, or a PUT or method field
     * that is missing a required key, shows the failure toast.
     */
    private void actionMsg(MessageWidget widget) {
        try {
            String style = widget.getStyle();
            if (TextUtils.isEmpty(style)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(style);
            if (jsonObject.has("authApi") && !TextUtils.isEmpty(jsonObject.get("authApi").toString())) {
                String opMethod = jsonObject.get("type").toString();
                String opPath = jsonObject.get("authApi").toString();
                if ("PUT".equalsIgnoreCase(opMethod)) {
                    String opParam = jsonObject.get("data").toString();
                    if (TextUtils.isEmpty(opMethod)) {
                        return;
                    }
                    ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
                    List<Map<String, String>> params = new ArrayList<>();
                    Map paramMap = new HashMap<>();
                    paramMap.put("json", opParam);
                    params.add(paramMap);
                    okHttpUtils.enqueueAsyPut(opPath, opParam, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_AGREE_MSG)), true);
                }

                if ("delete".equalsIgnoreCase(opMethod)) {
                    ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
                    okHttpUtils.enqueueAsyDelete(opPath, null, "msg state", new OkHttpCallBack(this, new CustomResponse(FLAG_REJECT_MSG)), true);
                }

            }

        } catch (JSONException e) {
            ToastUtils.show(this, "操作失败");
            e.printStackTrace();
        }

    }
}
