/*
 * Composes and sends an in-app private message with a subject, body, recipients, optional file
 * attachments and an optional read-receipt flag. onCreate builds the views and then reads the
 * launch intent, which may prefill a reply, attachments from documents, or a single recipient.
 * Recipients are kept as two lists, individual users and whole departments. Tapping send first
 * expands each selected department into its members through one asynchronous GET per department,
 * merging new users into the user list, and only when the last response is counted does it build
 * the body and POST it. Child screens for recipients, attachments and file picking return through
 * onActivityResult, which replaces or extends the shared lists and refreshes the summary labels.
 */
package com.gardevik.cp.activity.message;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.DepUserBean;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.MessageCreateBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.bean.MessageTypeBean;
import com.gardevik.cp.bean.MessageWidget;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建站内消息:标题、内容、接收者、附件、回执
 */
public class MsgCreateActivity extends XieZhuBaseActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * shared list the returned data updates.
     */
    private static final int REQUEST_ADD_USER = 10;
    private static final int REQUEST_CODE_ATTACH_LIST = 11;
    private static final int REQUEST_CODE_SELECT_FILE = 12;
    private EditText etMsgTitle; // 标题
    private EditText etMsgContent; // 内容
    private TextView tvReceiver; // 接收人
    private TextView tvReceiverNum;
    private TextView tvAttachNum;
    private LinearLayout layoutReceiver;
    private LinearLayout layoutAttach;
    private ToggleButton tbReceipt;
    private TextView tvReceipt;

    /**
     * Selected individual recipients, always read through getUserId and getDisplayName, so users
     * arriving from other sources have their id and name copied into those fields before being
     * added. Replaced as a whole when the recipient picker returns.
     */
    private List<User> mUsers = new ArrayList<>();
    /**
     * Departments picked as recipients; they are not sent as such but expanded into members
     * appended to mUsers when send is tapped.
     */
    private List<DepartmentBean> existDeps = new ArrayList<>();
    /**
     * Attachments sent as the message widgets; passed to the attachment list screen and replaced
     * by the list it returns.
     */
    private List<MessageWidget> widgetList = new ArrayList<>();
    /**
     * Mirrors the receipt toggle; when true sendMsg adds a properties object with needReceipt = 1.
     */
    private boolean isReceipt;
    //各个跳转标识
    public static final int FLAG_SEND_MSG = 10;//创建消息
    public static final int FLAG_REPLY_MSG = 11;//回复消息
    public static final int FLAG_CREATE_MSG_DOC = 12;//从文档甩过来创建消息
    public static final int FLAG_CREATE_MSG_MEMBER = 13;//发送消息
    /**
     * Launch mode taken from the intent flags in getIntentData; compared with the FLAG_* constants
     * and checked again on send for tracking.
     */
    private int flag;
    /**
     * depCount is the number of department requests issued in one send, depLoadCount the number of
     * handled responses; when they become equal the message is sent. Example: three departments
     * give depCount 3, and the third handled response triggers sendMsg.
     */
    private int depCount = 0;
    private int depLoadCount = 0;

    /**
     * Passed to CustomResponse so a successful reply is routed to the right handler.
     */
    private static final int FLAG_GET_MEMBERS_BYDEP = 14;//获取子部门下成员
    private static final int FLAG_SEND_MESSAGE = 15;//发送消息

    private MessageDetailBean msgDetails;//消息详情类(回复使用)
    /**
     * Discard-confirmation dialog; its buttons are wired back to onClickListener, which dismisses
     * it through this field.
     */
    private Dialog commonDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_create);
        initTitle();
        initView();
        setListener();
        // Runs after initView because reply and document modes write straight into the views and
        // lists.
        getIntentData();
        setUmengStatistical("MessageCreate");
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Intent flags carry the launch mode here rather than flag bits; 11 selects reply,
        // 12 comes from documents and 13 from a member page.
        flag = intent.getFlags();
        if (FLAG_REPLY_MSG == flag) {
            //回复操作
            msgDetails = (MessageDetailBean) intent.getSerializableExtra("message");
            // Reply mode fills title, quoted content and the original sender as the only
            // recipient.
            setData();
        } else if (FLAG_CREATE_MSG_DOC == flag) {
            //从文档发送过来
            List<FileItem> mFiles = (List<FileItem>) intent.getSerializableExtra("selectedFiles");
            if (!StringUtil.isListEmpty(mFiles)) {
                // Document mode turns each passed file into an attachment widget.
                setFileData(mFiles);
            }
        } else if (FLAG_CREATE_MSG_MEMBER == flag) {
            //创建消息
            User mUser = (User) intent.getSerializableExtra("user");
            if (mUser != null) {
                // The passed user carries id and name; they are copied into userId and displayName
                // because getToUsers and setReceivers read only those fields.
                mUser.setUserId(mUser.getId());
                mUser.setDisplayName(mUser.getName());
                mUsers.add(mUser);
            }
            List<DepUserBean> mSelectUsers = new ArrayList<>();
            DepUserBean depUserBean = new DepUserBean();
            depUserBean.isDep = false;
            depUserBean.user = mUser;
            mSelectUsers.add(depUserBean);
            // Refreshes the recipient labels so the prefilled user is shown.
            setReceivers();
        }
    }

    private void initTitle() {
        initTitleView(onClickListener);
        titleText.setText(getResources().getString(R.string.msg_send));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.title_text_send));
        titleRightText.setOnClickListener(onClickListener);
    }

    private void initView() {
        etMsgTitle = (EditText) findViewById(R.id.et_title);
        etMsgContent = (EditText) findViewById(R.id.et_content);
        tvReceiver = (TextView) findViewById(R.id.tv_receiver);
        tvReceiverNum = (TextView) findViewById(R.id.tv_receiver_num);
        tvAttachNum = (TextView) findViewById(R.id.tv_attach_num);
        layoutReceiver = (LinearLayout) findViewById(R.id.layout_receiver);
        layoutAttach = (LinearLayout) findViewById(R.id.layout_attach);
        tbReceipt = (ToggleButton) findViewById(R.id.tb_receipt);
        tvReceipt = (TextView) findViewById(R.id.tv_receipt);

        // Shows the "not set" recipient state before any intent data is applied.
        setReceivers();
    }

    private void setListener() {
        layoutReceiver.setOnClickListener(onClickListener);
        layoutAttach.setOnClickListener(onClickListener);
        tbReceipt.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * 发送消息
     */
    private void sendMsg() {
        // Validation repeats here because sendMsg is also reached from onDepLoaded after the
        // asynchronous member loads.
        if (!isVerify()) {
            return;
        }
        // getToUsers returns null when mUsers is empty, for example when the only selected
        // departments had no members, so the send stops with a toast.
        List<User> toUsers = getToUsers();
        if (StringUtil.isListEmpty(toUsers)) {
            ToastUtils.show(MsgCreateActivity.this, "您还没有添加收件人！");
            return;
        }
        MessageCreateBean messageCreateBean = new MessageCreateBean();
        String subject = etMsgTitle.getText().toString().trim();
        String content = etMsgContent.getText().toString().trim();
        User from = new User();
        from.setId(Constants.currentUserId);
        from.setName(Constants.currentUserNikName);
        messageCreateBean.setSubject(subject);
        messageCreateBean.setContent(content);
        messageCreateBean.setFrom(from);
        messageCreateBean.setTo(toUsers);
        // Type, channels and priority are fixed values; serviceId and serviceName mark the message
        // as a private message.
        messageCreateBean.setType(4);//固定值
        messageCreateBean.setChannels(9);
        messageCreateBean.setPriority(1);
        messageCreateBean.setWidgets(widgetList);
        messageCreateBean.setServiceId(MessageTypeBean.TYPE_MESSAGE);
        messageCreateBean.setServiceName("私信");
        messageCreateBean.setWorkspaceId(Constants.getWorkspaceId());
        messageCreateBean.setWorkspaceName(Constants.currentWorkspaceName);

        // 需要回执时设置消息属性 needReceipt = 1
        if (isReceipt) {
            MessageCreateBean.PropertieBean propertieBean = new MessageCreateBean.PropertieBean();
            propertieBean.needReceipt = 1;
            messageCreateBean.setProperties(propertieBean);
        }

        // An empty serialized body stops the send before any progress dialog appears.
        String bodyJson = FastJsonUtils.toJson(messageCreateBean);
        LogMgr.e("====" + bodyJson);
        if (TextUtils.isEmpty(bodyJson)) {
            return;
        }
        ProgressUtil.showProgressDialog(MsgCreateActivity.this, this.getResources().getString(R.string.dialog_sending));
        String url = String.format("https://express.example/api/outbox/%1$s/message", Constants.currentUserId);
        // The reply goes to CustomResponse with FLAG_SEND_MESSAGE, which on success confirms and
        // leaves the screen, and on failure dismisses the dialog and shows a toast.
        okHttpUtils.enqueueAsyPost(url, bodyJson, "send msg", new OkHttpCallBack(MsgCreateActivity.this, new CustomResponse(FLAG_SEND_MESSAGE)), false);
    }

    /**
     * Builds fresh User objects with only id and name, taken from userId and displayName, so the
     * request carries nothing else from the selected users.
     */
    private List<User> getToUsers() {
        if (StringUtil.isListEmpty(mUsers)) {
            return null;
        }
        List<User> toUsers = new ArrayList<>();
        User toUser;
        for (User mUser : mUsers) {
            toUser = new User();
            toUser.setId(mUser.getUserId());
            toUser.setName(mUser.getDisplayName());
            toUsers.add(toUser);
        }
        return toUsers;
    }

    //必填项
    private boolean isVerify() {
        // Checks title, then content, then recipients; the first failure shows its toast and
        // returns false. Recipients pass if either list has entries, since departments are
        // expanded later.
        if (TextUtils.isEmpty(etMsgTitle.getText().toString().trim())) {
            ToastUtils.show(MsgCreateActivity.this, "标题不能为空！");
            return false;
        }
        if (TextUtils.isEmpty(etMsgContent.getText().toString().trim())) {
            ToastUtils.show(MsgCreateActivity.this, "内容不能为空！");
            return false;
        }
        if (StringUtil.isListEmpty(mUsers) && StringUtil.isListEmpty(existDeps)) {
            ToastUtils.show(MsgCreateActivity.this, "您还没有添加收件人！");
            return false;
        }
        return true;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.commondialog_left_btn:
                    // Left dialog button means "don't send": the screen closes without keeping
                    // anything.
                    finish();
                    break;
                case R.id.commondialog_right_btn:// 取消-继续编辑
                    commonDialog.dismiss();
                    break;
                case R.id.layout_attach: //附件
                    Intent intent = new Intent();
                    // With no attachments yet the file picker opens directly; otherwise the list
                    // screen opens with the current widgets and may return an edited list.
                    if (StringUtil.isListEmpty(widgetList)) {
                        intent.setClass(MsgCreateActivity.this, SelectFileActivity.class);
                        intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
                        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
                    } else {
                        intent.setClass(MsgCreateActivity.this, MsgAttachListActivity.class);
                        intent.putExtra("mAttachments", (Serializable) widgetList);
                        intent.putExtra("currentSpaceId", Constants.getWorkspaceId());
                        startActivityForResult(intent, REQUEST_CODE_ATTACH_LIST);
                    }
                    break;
                case R.id.layout_left: //返回
                    String title = etMsgTitle.getText().toString().trim();
                    String content = etMsgContent.getText().toString().trim();
                    // Back leaves at once only when title, content, both recipient lists and
                    // attachments are all empty; anything entered asks for confirmation first.
                    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && StringUtil.isListEmpty(mUsers)
                            && StringUtil.isListEmpty(existDeps) && StringUtil.isListEmpty(widgetList)) {
                        finish();
                        return;
                    }
                    commonDialog = DialogUtil.showCommonDialog(MsgCreateActivity.this, MsgCreateActivity.this.getString(R.string.reminder), "确定不发送？返回后将不保存当前内容。", null, MsgCreateActivity.this.getString(
                            R.string.text_not_send), MsgCreateActivity.this.getString(R.string.cancel), onClickListener, onClickListener);
                    break;
                case R.id.layout_receiver: //选择接收人
                    selectReceivers();
                    break;
                case R.id.right_text: // 发送
                    // Send goes through getMembersByDeps rather than sendMsg so that departments
                    // are expanded into users first.
                    getMembersByDeps();

                    if (FLAG_CREATE_MSG_DOC == flag) {
                        // Tracking event recorded only for messages started from documents.
                        TrackingUtil.setTrackCollect("12", "1201906");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 回执的开关按钮
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            tbReceipt.setChecked(isChecked);
            // The background drawable follows the checked state; isReceipt is what sendMsg reads.
            tbReceipt.setBackground(getResources().getDrawable(isChecked ? R.drawable.icon_sw_on : R.drawable.icon_sw_off));
            isReceipt = isChecked;

            if (!isChecked) {
                tvReceipt.setText(getResources().getString(R.string.receipt_not_need));
            } else {
                tvReceipt.setText(getResources().getString(R.string.receipt_need));
            }
        }
    };

    /**
     * 根据部门获取所有成员
     */
    private void getMembersByDeps() {
        // Validates before issuing any request, so invalid input never shows the loading dialog.
        if (!isVerify()) {
            return;
        }
        if (StringUtil.isListEmpty(existDeps)) {
            // Without departments, the labels are refreshed and the message is sent immediately.
            setReceivers();
            sendMsg();
        } else {
            ProgressUtil.showProgressDialog(MsgCreateActivity.this, MsgCreateActivity.this.getResources().getString(R.string.dialog_gettting));
            // Counters are reset on every send so counts from an earlier round do not carry over.
            depCount = existDeps.size();
            depLoadCount = 0;
            for (DepartmentBean dep : existDeps) {
                // One GET per department with recursive set to 1; each response is handled on its
                // own by handlerUsers and counted in onDepLoaded, so the order of replies does not
                // matter.
                String requestUrl = MessageFormat
                        .format("https://api.example/ws/v2017/ws/{0}/members?departmentId={1}&recursive={2}", Constants.getWorkspaceId(), dep.getId(), 1);
                okHttpUtils.enqueueAsyGet(requestUrl, "send msg", new OkHttpCallBack(MsgCreateActivity.this, new CustomResponse(FLAG_GET_MEMBERS_BYDEP)), true);
            }
        }
    }

    private void selectReceivers() {
        Intent intent = new Intent();
        // First selection opens MemberSelectActivity with department selection enabled; once
        // anything is chosen, later taps open MsgListReceiverActivity instead.
        if (StringUtil.isListEmpty(mUsers) && StringUtil.isListEmpty(existDeps)) { // 之前没有选择过接收人
            intent.setClass(MsgCreateActivity.this, MemberSelectActivity.class).setFlags(MemberSelectActivity.FLAG_COMMON_SELECT).putExtra("isSelectDep", true);
            if (mUsers != null && mUsers.size() > 0) {
                intent.putExtra("existList", (Serializable) mUsers);
            }
            if (existDeps != null && existDeps.size() > 0) {
                intent.putExtra("existDepList", (Serializable) existDeps);
            }
            startActivityForResult(intent, REQUEST_ADD_USER);
        } else {
            // The receiver list gets both current lists and, like the picker, answers with "users"
            // and "selectDepList".
            intent.setClass(MsgCreateActivity.this, MsgListReceiverActivity.class);
            intent.putExtra("existList", (Serializable) mUsers); // 所有选中的人
            intent.putExtra("existDepList", (Serializable) existDeps); // 选中的部门
            startActivityForResult(intent, REQUEST_ADD_USER);
        }
    }

    /**
     * 设置收件人
     */
    private String setReceivers() {
        // Joins department names first, then user display names, separated by ", ". Example:
        // department Sales and user Li give "Sales, Li"; the count adds both list sizes, so a
        // department counts as one, and "等N人" appears only from two upward, otherwise the count
        // label is blank.
        String receiverName = "";
        if (!StringUtil.isListEmpty(mUsers) || !StringUtil.isListEmpty(existDeps)) {
            //前台显示部门
            for (DepartmentBean tempDep : existDeps) {
                if (TextUtils.isEmpty(receiverName)) {
                    receiverName += tempDep.getName();
                } else {
                    receiverName += ", " + tempDep.getName();
                }
            }
            //前台显示用户
            for (User user : mUsers) {
                if (TextUtils.isEmpty(receiverName)) {
                    receiverName += user.getDisplayName();
                } else {
                    receiverName += ", " + user.getDisplayName();
                }
            }
        }

        // An empty joined string is treated as no recipients and shows the grey "not set" label.
        if (TextUtils.isEmpty(receiverName)) { // 未设置收件人
            tvReceiver.setText("");
            tvReceiverNum.setText("未设置");
            tvReceiverNum.setTextColor(getResources().getColor(R.color.text_color_gray));
        } else {
            tvReceiver.setText(receiverName);
            int receiverCount = 0;
            if (!StringUtil.isListEmpty(mUsers)) {
                receiverCount += mUsers.size();
            }
            if (!StringUtil.isListEmpty(existDeps)) {
                receiverCount += existDeps.size();
            }
            if (receiverCount >= 2) {
                tvReceiverNum.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
                tvReceiverNum.setText("等" + receiverCount + "人");
            } else {
                tvReceiverNum.setText("");
            }
        }

        return receiverName;
    }

    /**
     * List 去重
     *
     * @param list
     * @return
     */
    private static List removeDuplicate(List list) {
        // Returns null when StringUtil.isListEmpty reports the list empty; otherwise refills the
        // same list from a HashSet, dropping entries equal by equals/hashCode without keeping
        // their order.
        if (StringUtil.isListEmpty(list)) {
            return null;
        }
        HashSet h = new HashSet(list);
        list.clear();
        list.addAll(h);
        return list;
    }

    /**
     * 设置数据(来自回复)
     */
    private void setData() {
        if (msgDetails == null) {
            return;
        }

        // Title gets the "回复：" prefix; content starts with a newline and "/ " before the quoted
        // text, so the cursor placed at 0 starts an empty line above the quote.
        etMsgTitle.setText("回复：" + msgDetails.getSubject().trim());
        etMsgContent.setText("\n/ " + msgDetails.getContent().trim());
        etMsgContent.requestFocus();
        etMsgContent.setSelection(0);
        getReceivers();
    }

    /**
     * 回复消息使用
     */
    private void getReceivers() {
        // The original sender becomes the only recipient; with no sender the recipient list stays
        // as it was.
        User mSender = msgDetails.getFrom();
        if (mSender != null) {
            User user = new User();
            user.setUserId(mSender.getId());
            user.setDisplayName(mSender.getName());
            mUsers.add(user);
            List<DepUserBean> mSelectUsers = new ArrayList<>();
            DepUserBean depUserBean = new DepUserBean();
            depUserBean.isDep = false;
            depUserBean.user = user;
            mSelectUsers.add(depUserBean);
            setReceivers();
        }
    }

    /**
     * 来自文档的情况
     */
    private void setFileData(List<FileItem> mFiles) {
        // Each file becomes a widget of type "2". Folders get a relative document path and a style
        // marking them as folders; files get a preview URL from workspace, file id and revision,
        // and a JSON style with extension, file id, workspace and revision index.
        MessageWidget messageWidget;
        for (FileItem file : mFiles) {
            messageWidget = new MessageWidget();
            messageWidget.setTitle(file.getFileName());
            messageWidget.setType("2");
            String url;
            String style;
            if (file.isFolder()) {
                url = "/document/" + Constants.getWorkspaceId() + "/" + file.getId();
                style = "{\"extension\":\"folder\"}";
            } else {
                url = Constants.http_PREVIEW_BASE_URL + Constants.getWorkspaceId() + "/file/"
                        + file.getId() + "/revisionId/" + file.getRevisionNumber()
                        + "/type/preview";
                style = "{\"extension\":\"" + file.getExtension() + "\", \"fileId\":\"" + file.getId()
                        + "\", \"workspaceId\":\"" + file.getWorkspaceId() + "\", \"versionIndex\": \""
                        + file.getRevisionNumber() + "\"}";
            }
            messageWidget.setUrl(url);
            messageWidget.setStyle(style);
            widgetList.add(messageWidget);
            // Called after each file, so the label shows the running count and ends with the
            // total.
            setAttachView();
        }
    }

    private void setAttachView() {
        if (!StringUtil.isListEmpty(widgetList)) {
            // Example: three widgets give "3个附件"; an empty list shows the grey "暂无附件".
            tvAttachNum.setText(widgetList.size() + "个附件");
            tvAttachNum.setTextColor(getResources().getColor(R.color.maintab_textcolor_default));
        } else {
            tvAttachNum.setText("暂无附件");
            tvAttachNum.setTextColor(getResources().getColor(R.color.text_color_gray));
        }
    }

    /**
     * 处理选择接收人、附件列表、选择文件的返回结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for every request; for other results the recipient branch
        // reads data directly.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_ADD_USER:
                // Both lists are replaced by the returned selections, so removed picks disappear
                // from the message.
                mUsers = (List<User>) data.getSerializableExtra("users"); // 选中的人
                existDeps = (List<DepartmentBean>) data.getSerializableExtra("selectDepList"); // 选中的部门
                setReceivers();
                break;
            case REQUEST_CODE_ATTACH_LIST:
                // Any result other than RESULT_OK keeps the current attachment list.
                if (RESULT_OK == resultCode) {
                    widgetList = (List<MessageWidget>) data.getSerializableExtra("mAttachments");
                    setAttachView();
                }
                break;
            case REQUEST_CODE_SELECT_FILE:
                // The file picker answers with its own result code; only that code adds an
                // attachment, and the picked item is appended, so repeated picks accumulate. The
                // widget is built the same way as in setFileData.
                if ((Constants.SELECTATTACHMENTRRESULTCODE == resultCode)) {
                    if (null != data && null != data.getExtras() && null != data.getExtras().get("selectFileItem")) {
                        FileItem file = (FileItem) data.getExtras().get("selectFileItem");
                        if (null == file) {
                            return;
                        }
                        MessageWidget messageWidget = new MessageWidget();
                        messageWidget.setTitle(file.getFileName());
                        messageWidget.setType("2");
                        String url;
                        String style;
                        if (file.isFolder()) {
                            url = "/document/" + Constants.getWorkspaceId() + "/" + file.getId();
                            style = "{\"extension\":\"folder\"}";
                        } else {
                            url = Constants.http_PREVIEW_BASE_URL + Constants.getWorkspaceId() + "/file/"
                                    + file.getId() + "/revisionId/" + file.getRevisionNumber()
                                    + "/type/preview";
                            style = "{\"extension\":\"" + file.getExtension() + "\", \"fileId\":\"" + file.getId()
                                    + "\", \"workspaceId\":\"" + file.getWorkspaceId() + "\", \"versionIndex\": \""
                                    + file.getRevisionNumber() + "\"}";
                        }
                        messageWidget.setUrl(url);
                        messageWidget.setStyle(style);
                        widgetList.add(messageWidget);
                        setAttachView();
                    }
                }
                break;
            default:
                break;
        }
        // Called after handling; the early return on a cancelled result skips this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 发送信息回调
     */
    private void handlerSendMsg() {
        // Sets RESULT_OK only when launched from the private message list or detail screen, then
        // opens the private message list with receivers shown and closes this screen.
        ToastUtils.show(MsgCreateActivity.this, "发送消息成功");
        String fromClass = getIntent().getStringExtra("fromClass");
        Intent intent = new Intent();
        if (MsgListPrivateActivity.class.getName().equals(fromClass) || MsgDetailsPrivateActivity.class.getName().equals(fromClass)) {
            setResult(RESULT_OK);
        }
        intent.setClass(MsgCreateActivity.this, MsgListPrivateActivity.class).putExtra("isShowReceiver", true).putExtra("msgType", MessageTypeBean.TYPE_MESSAGE);
        startActivity(intent);
        finish();
    }

    /**
     * 解析部门下用户
     *
     * @param memberList
     */
    private void handlerUsers(String memberList) {
        // Expects an object whose "memberList" holds an object with an "items" array. Each exit
        // path, including a missing key that makes getString throw, calls onDepLoaded once, so
        // every department reply advances the counter.
        if (TextUtils.isEmpty(memberList)) {
            onDepLoaded();
            return;
        }
        try {
            JSONObject obj = new JSONObject(memberList);
            if (TextUtils.isEmpty(obj.getString("memberList"))) {
                onDepLoaded();
                return;
            }
            String childObj = obj.getString("memberList");
            JSONObject dep = new JSONObject(childObj);

            if (TextUtils.isEmpty(dep.getString("items"))) {
                onDepLoaded();
                return;
            }
            List<UserBean> listUsers = FastJsonUtils.parseJsonToEntityList(dep.getString("items"), UserBean.class);
            // Members already in mUsers are skipped; since earlier replies have already been
            // appended, a user found under two departments is added only once.
            List<User> mUserList = convertAndSortUser(listUsers);
            if (!StringUtil.isListEmpty(mUserList)) {
                mUsers.addAll(mUserList);
            }

            // Counted once the response has been parsed; an empty body or a JSONException is
            // counted on its own path.
            onDepLoaded();
        } catch (JSONException e) {
            e.printStackTrace();
            onDepLoaded();
        }
    }

    /**
     * Invoked once per department reply; only the call that makes the counts equal dismisses the
     * loading dialog and sends.
     */
    private void onDepLoaded() {
        depLoadCount++;
        if (depCount == depLoadCount) {//最后一个部门加载成功，则发送消息
            ProgressUtil.dismissProgressDialog();
            sendMsg();
        }
    }

    //转换为User，并去掉已在接收人中的用户
    private List<User> convertAndSortUser(List<UserBean> listUsers) {
        // Matches by userId; when either side has an empty id they never match, so such members
        // are always kept. Output keeps the input order; null or empty input returns null.
        if (listUsers != null && listUsers.size() > 0) {
            List<User> mUserList = new ArrayList<>();
            User mCurrentUser;
            boolean isExist;
            for (UserBean memberBean : listUsers) {
                isExist = false;
                if (!StringUtil.isListEmpty(mUsers)) {
                    for (User userTemp : mUsers) { //判断用户是否已经存在
                        if (!TextUtils.isEmpty(userTemp.getUserId()) && !TextUtils.isEmpty(memberBean.getUserId()) &&
                                userTemp.getUserId().equals(memberBean.getUserId())) {
                            isExist = true;
                            break;
                        }
                    }
                }

                if (!isExist) {
                    mCurrentUser = new User();
                    mCurrentUser.setUserId(memberBean.getUserId());
                    mCurrentUser.setDisplayName(memberBean.getDisplayName());
                    mUserList.add(mCurrentUser);
                }
            }
            return mUserList;
        }
        return null;
    }

    /**
     * 网络请求回调
     */
    class CustomResponse implements IOkHttpResponse {
        /**
         * Fixed at construction; onResponseSuccess switches on it to pick the handler.
         */
        private int methodFlags;

        public CustomResponse(int methodFlags) {
            this.methodFlags = methodFlags;
        }

        @Override
        public void onResponseFailed() {
            // Failure handling is the same for both request kinds: close the dialog and show a
            // short toast.
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgCreateActivity.this, MsgCreateActivity.this.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody response) {
            LogMgr.d("******onResponseSuccess");
            String result = "";
            // result stays "" when the response has no data, which handlerUsers treats as a
            // department without members.
            if (response != null && response.getData() != null && !TextUtils.isEmpty(response.getData().toString())) {
                result = response.getData().toString();
            }

            switch (methodFlags) {
                case FLAG_SEND_MESSAGE: //发送消息
                    handlerSendMsg();
                    break;
                case FLAG_GET_MEMBERS_BYDEP: //根据部门获取成员
                    handlerUsers(result);
                    break;
                default:
                    break;
            }
        }
    }
}
