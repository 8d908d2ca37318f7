/*
 * Shows one category of inbox messages in a pull-to-refresh list that supports paging, swipe
 * actions, an edit mode for batch mark-read or delete, and approve/reject buttons on workspace
 * messages. The message type comes from the launching Intent and decides the title, the row
 * adapter and the detail screen. Every server call goes through okHttpUtils with a CustomResponse,
 * whose flag sends the response body to the matching handler. Single-item actions share actionMsg
 * and actionPosition, batch actions share selectMsgs and selectFlag, and unReadCount with titleStr
 * drive the unread counter in the title. getIntentData must run before initView, because the
 * adapter is chosen from typeFlag.
 */
package com.gardevik.cp.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.bean.MessageListBean;
import com.gardevik.cp.bean.MessageTypeBean;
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
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.swipemenu.pulltorefresh.interfaces.IXListViewListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.OnMenuItemClickListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.SwipeMenuCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MsgListCommonActivity extends XieZhuBaseActivity {

    /**
     * The list supports pull-to-refresh, pull-to-load-more and a swipe menu on each row; its
     * listeners are wired in initView and initSwipeView.
     */
    private PullToRefreshSwipeMenuListView listview;
    /**
     * Set once in initView to one of the inner adapters, chosen by typeFlag. Every handler reads
     * and edits rows through it.
     */
    private XieZhuBaseAdapter adapter;
    /**
     * Registered as the list's empty view in initView, so it shows whenever the adapter has no
     * rows.
     */
    private TextView tvNoData;
    /** 获取消息列表 **/
    private static final int FLAG_GET_LIST = 10;
    /** 标为已读 **/
    private static final int FLAG_MARK_REWADED = 11;
    /** 删除消息 **/
    private static final int FLAG_DEL_MSG = 12;
    /** 同意 **/
    private static final int FLAG_AGREE_MSG = 13;
    /** 拒绝 **/
    private static final int FLAG_REJECT_MSG = 14;
    /** 批量标为已读 **/
    private static final int FLAG_BATCH_MARK_REWADED = 15;
    /** 批量删除 **/
    private static final int FLAG_BATCH_DELETE = 16;
    /** 标记同意 **/
    private static final int FLAG_AGREE_MARKUP = 17;
    /** 标记拒绝 **/
    private static final int FLAG_REJECT_MARKUP = 18;

    /**
     * Sent as the page-length query parameter. The last page is detected by comparing the loaded
     * row count with the server's total, not with this size.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * The title text: msgTypeStr alone, or msgTypeStr followed by "(n)" when there are n unread
     * messages. handlerMsgList and updateMsgReaded rebuild it.
     */
    private String titleStr = "";

    /**
     * Zero-based page index sent with each list request. Load-more increments it before the
     * request, refresh resets it to 0, and a failed load-more takes it back down.
     */
    private int pageNum = 0;
    /**
     * The total message count reported by the server. handlerMsgList compares it with the
     * adapter's row count to decide whether more pages exist.
     */
    private int dataCount = 0;
    /**
     * Tells handlerMsgList whether the next list response is appended or replaces the rows. It
     * also tells onResponseFailed whether to roll back pageNum.
     */
    private boolean isLoadMore;
    /**
     * Once true, onLoadMore shows a last-page toast and turns pull-to-load off instead of
     * requesting another page.
     */
    private boolean isLastPage = false;

    /**
     * The message hit by the latest single action (swipe, tap or widget button). The response
     * handlers read it after the request returns, so a newer action overwrites the target of an
     * older one still in flight.
     */
    private MessageBean actionMsg;
    /**
     * Adapter index of actionMsg. -1 means no target, and handlerDeleteMsg and the approve/reject
     * handlers check for a value of at least 0 before acting.
     */
    private int actionPosition = -1;
    /**
     * Unread count taken from the list response's state counts. updateMsgReaded lowers it locally
     * as messages are read or deleted, until the next reload replaces it.
     */
    private int unReadCount;

    /** 消息界面选择框 **/
    private boolean[] isCheckedArray;

    /**
     * The bottom bar with the mark-read and delete actions. setBottom shows it only in edit mode.
     */
    private LinearLayout layoutEditBottom;
    /**
     * Switches the title bar, the bottom bar and the row checkboxes between normal and edit
     * layouts. The change takes effect through setIsEditModeView.
     */
    private boolean isEditMode = false;
    /**
     * The text of tvMarkupRead doubles as state. handlerView sets the "all read" label when
     * nothing is selected and the "read" label otherwise, and editOnClickListener compares the
     * text to choose between marking everything and marking the selection.
     */
    private TextView tvMarkupRead, tvDel;
    /** type flag **/
    private static final int TYPE_PRIVATE = 1, TYPE_CUQUI = 2,
            TYPE_MARKUP = 3, TYPE_WORKSPACE = 4, TYPE_SYSTEM = 5, TYPE_APPLICATION = 6;
    /** 全选标志 -默认未全选 **/
    private int selectFlag;
    /**
     * selectFlag is SELECT_ALL or UNSELECT_ALL while a bulk checkbox change is being pushed
     * through a rebind. It is 0 when each checkbox should follow selectMsgs.
     */
    private static final int SELECT_ALL = 10, UNSELECT_ALL = 11;
    /**
     * msgType is the raw type from the Intent and is sent as the category query parameter.
     * msgTypeStr is its display label, used to rebuild the title.
     */
    private String msgType, msgTypeStr;
    /**
     * One of the TYPE_ constants, set in getIntentData. It stays 0 when msgType matches none of
     * the known types.
     */
    private int typeFlag;
    /** 详情界面请求码 **/
    private static final int REQUEST_CODE_DETAILS = 1;

    /** 选中消息集合 **/
    private List<MessageBean> selectMsgs = new CopyOnWriteArrayList<MessageBean>();

    /**
     * WorkspaceAdapter sets these while binding a row that has two action widgets, and each such
     * row overwrites them. Click listeners keep their own copies, so later rows do not change
     * earlier buttons.
     */
    private MessageWidget widgetAgree, widgetReject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before views are looked up, and typeFlag must
        // be known before initView picks an adapter and initData requests page 0 with a progress
        // dialog.
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_list_common);
        getIntentData();
        initTitle();
        initView();
        initData(pageNum, false);
    }

    private void getIntentData() {
        // With no Intent, or an empty msgType extra, msgType stays null and initData returns
        // without requesting anything.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        if (TextUtils.isEmpty(intent.getStringExtra("msgType"))) {
            return;
        }

        msgType = intent.getStringExtra("msgType");

        // Each branch matches one message type and sets typeFlag, the display label and the plain
        // title. At most one branch matches, because msgType equals at most one constant.
        if (MessageTypeBean.TYPE_MESSAGE.equals(msgType)) {
            typeFlag = TYPE_PRIVATE;
            msgTypeStr = getResources().getString(
                    R.string.msg_type_msg);
            titleStr = msgTypeStr;
        }

        if (MessageTypeBean.TYPE_COQUI.equals(msgType)) {
            typeFlag = TYPE_CUQUI;
            msgTypeStr = getResources()
                    .getString(R.string.msg_type_task);
            titleStr = msgTypeStr;
        }

        if (MessageTypeBean.TYPE_MARKUP.equals(msgType)) {
            typeFlag = TYPE_MARKUP;
            msgTypeStr = getResources().getString(
                    R.string.msg_type_markup);
            titleStr = msgTypeStr;
        }

        if (MessageTypeBean.TYPE_WORKSPACE.equals(msgType)) {
            typeFlag = TYPE_WORKSPACE;
            msgTypeStr = getResources().getString(
                    R.string.msg_type_workspace);
            titleStr = msgTypeStr;
        }

        if (MessageTypeBean.TYPE_SYSTEM.equals(msgType)) {
            typeFlag = TYPE_SYSTEM;
            msgTypeStr = getResources().getString(
                    R.string.title_msg_sys);
            titleStr = msgTypeStr;

        }

        if (MessageTypeBean.TYPE_APPLICATION.equals(msgType)) {
            typeFlag = TYPE_APPLICATION;
            msgTypeStr = getResources().getString(
                    R.string.msg_type_application);
            titleStr = msgTypeStr;
        }

        // The title gets a "(n)" suffix only when an unread count is already known. Otherwise
        // handlerMsgList adds it after the first list response.
        if (unReadCount > 0) {
            titleStr = msgTypeStr + "(" + unReadCount + ")";
        }
    }

    private void initTitle() {
        // Edit mode uses the Cancel/Select-all layout, and normal mode uses the Back/Edit layout.
        if (!isEditMode) {
            setCommonTitle();
        } else {
            setEditTitle();
        }
    }

    public void setCommonTitle() {
        // Normal title: back arrow, the type title, and an Edit button that onClickListener turns
        // into entering edit mode. The title views come from the base activity.
        initTitleView(null);
        titleLeftImage.setVisibility(View.VISIBLE);
        titleLeftText.setText(getResources().getString(R.string.back));
        titleText.setText(titleStr);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.msg_edit));
        titleRightText.setOnClickListener(onClickListener);
    }

    public void setEditTitle() {
        // Edit title: the listener is passed to the base title setup, the left side reads Cancel
        // (handled as R.id.layout_left), and the right side reads Select all. Both are routed to
        // editOnClickListener.
        initTitleView(editOnClickListener);
        titleLeftImage.setVisibility(View.GONE);
        titleLeftText.setText(getResources().getString(R.string.cancel));
        titleText.setText(titleStr);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.title_text_allcheck));
        titleRightText.setOnClickListener(editOnClickListener);
    }

    public void setBottom() {
        // The batch action bar shows only while rows can be selected.
        if (isEditMode) {
            layoutEditBottom.setVisibility(View.VISIBLE);
        } else {
            layoutEditBottom.setVisibility(View.GONE);
        }
    }

    private void setIsEditModeView() {
        // Setting UNSELECT_ALL before the rebind makes setAdapterCheckbox force every bound
        // checkbox to unchecked, which fires its listener and removes those beans from selectMsgs.
        initTitle();
        setBottom();
        selectFlag = UNSELECT_ALL;
        adapter.notifyDataSetChanged();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Edit button resets the bottom bar to its no-selection state first: "all read"
            // label, and delete greyed and unclickable until a row is checked.
            int id = v.getId();
            if (id == R.id.right_text) {
                tvMarkupRead.setText(getResources().getString(R.string.text_all_read));
                tvDel.setTextColor(getResources().getColor(R.color.tab_text));
                tvDel.setClickable(false);
                isEditMode = true;
                setIsEditModeView();

            }
        }
    };

    View.OnClickListener editOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Handles Cancel, Select all, and the two bottom-bar actions while in edit mode.
            switch (v.getId()) {
            case R.id.layout_left:
                isEditMode = false;
                setIsEditModeView();
                break;
            case R.id.right_text:
                // Select all only sets the flag and rebinds. setAdapterCheckbox then toggles each
                // bound checkbox off and on, and the listener adds each bean to selectMsgs.
                selectFlag = SELECT_ALL;
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_readed:
                // 标为已读
                if (getResources().getString(R.string.text_all_read).equals(tvMarkupRead.getText())) {
                    markupAllMsgReaded();
                }
                if (getResources().getString(R.string.text_read).equals(tvMarkupRead.getText())) {
                    markupBatchMsgReaded();
                }

                break;
            case R.id.tv_del:
                // The request is sent only when selected ids exist, because deleteBatchMsg returns
                // when getMsgIds gives nothing.
                deleteBatchMsg();
                break;
            default:
                break;
            }
        }
    };

    private void initView() {
        listview = (PullToRefreshSwipeMenuListView) findViewById(R.id.listview);
        tvNoData = (TextView) findViewById(R.id.tv_nodate);
        layoutEditBottom = (LinearLayout) findViewById(R.id.layout_eidt_bottom);
        tvMarkupRead = (TextView) findViewById(R.id.tv_readed);
        tvDel = (TextView) findViewById(R.id.tv_del);

        // With the empty view registered, the list shows tvNoData instead of an empty list when
        // the adapter has no rows.
        listview.setEmptyView(tvNoData);

        // Picks the row layout for the message type. Each adapter also resizes isCheckedArray
        // whenever its data changes.
        if (TYPE_CUQUI == typeFlag) {
            adapter = new TaskMsgAdapter(this);
        }
        if (TYPE_MARKUP == typeFlag) {
            adapter = new MarkupMsgAdapter(this);
        }
        if (TYPE_WORKSPACE == typeFlag) {
            adapter = new WorkspaceAdapter(this);
        }
        if (TYPE_SYSTEM == typeFlag) {
            adapter = new SystemAdapter(this);
        }
        if (TYPE_APPLICATION == typeFlag) {
            adapter = new ApplicationMsgAdapter(this);
        }

        // Pull-to-load starts enabled. handlerMsgList turns it off once the loaded rows reach the
        // server total or a page comes back empty.
        listview.setPullRefreshEnable(true);
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(listViewListener);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        // Both bottom-bar actions share editOnClickListener, which tells them apart by view id.
        tvMarkupRead.setOnClickListener(editOnClickListener);
        tvDel.setOnClickListener(editOnClickListener);

        initSwipeView();

    }

    private void initSwipeView() {
        // Every row gets the same two-item menu: index 0 marks the message read (80dp wide) and
        // index 1 deletes it (60dp). onMenuItemClick switches on that same index order.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem checkItem = new SwipeMenuItem(getApplicationContext());
                checkItem.setBackground(R.color.oneself_item_font_color_gray);
                checkItem.setWidth(SystemUtil.dip2px(MsgListCommonActivity.this, 80));
                checkItem.setTitle(getResources().getString(R.string.msg_mark_read));
                checkItem.setTitleSize(15);
                checkItem.setTitleColor(0xFFFFFFFF);
                menu.addMenuItem(checkItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(R.color.red);
                deleteItem.setWidth(SystemUtil.dip2px(MsgListCommonActivity.this, 60));
                deleteItem.setTitle(getResources().getString(R.string.tasktab_tabbar_title6));
                deleteItem.setTitleSize(15);
                deleteItem.setTitleColor(0xFFFFFFFF);
                menu.addMenuItem(deleteItem);
            }
        };

        listview.setMenuCreator(creator);
        listview.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    OnMenuItemClickListener onMenuItemClickListener = new OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            // The swipe position is used as the adapter index as given, unlike onItemClick, which
            // subtracts one. The message and position are stored so the response handlers know
            // which row to update.
            actionMsg = (MessageBean) adapter.getItem(position);
            actionPosition = position;

            // Rows without an id are skipped, because both requests put the id in the URL.
            if (actionMsg == null || TextUtils.isEmpty(actionMsg.getId())) {
                return;
            }

            String msgId = actionMsg.getId();

            // Marking read shows a progress dialog and ends in handlerMarkReaded. Deleting ends in
            // handlerDeleteMsg, which removes the row at actionPosition.
            switch (index) {
            case 0:
                // mark read
                markupMsgReaded(msgId, true);
                break;
            case 1:
                // delete
                deleteMsg(msgId);
                break;
            }

        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The list position is one ahead of the adapter index, so pos - 1 reads the tapped
            // message. A null result aborts before anything is stored.
            MessageBean bean = (MessageBean) adapter.getItem(pos - 1);
            if (bean == null) {
                return;
            }

            // The target is remembered so that a RESULT_OK from the detail screen can mark this
            // same message read in onActivityResult.
            actionPosition = pos - 1;
            actionMsg = bean;

            Intent i = new Intent();
            // The detail screen is chosen by typeFlag, in the same way as the adapter. An
            // unmatched type leaves the Intent without a target class.
            if (TYPE_CUQUI == typeFlag) {
                i.setClass(MsgListCommonActivity.this, MsgDetailsTaskActivity.class);
            }
            if (TYPE_MARKUP == typeFlag) {
                i.setClass(MsgListCommonActivity.this, MsgDetailsMarkupActivity.class);
            }
            if (TYPE_WORKSPACE == typeFlag) {
                i.setClass(MsgListCommonActivity.this, MsgDetailsWorkspaceActivity.class);
            }
            if (TYPE_SYSTEM == typeFlag) {
                i.setClass(MsgListCommonActivity.this, MsgDetailsSystemActivity.class);
            }
            if (TYPE_APPLICATION == typeFlag) {
                i.setClass(MsgListCommonActivity.this, MsgDetailsApplicationActivity.class);
            }
            i.putExtra("message", bean);
            // Started for a result so onActivityResult can update the row or reload the list when
            // the detail screen closes.
            startActivityForResult(i, REQUEST_CODE_DETAILS);

        }
    };

    IXListViewListener listViewListener = new IXListViewListener() {

        @Override
        public void onRefresh() {
            // Refresh always restarts at page 0 with no dialog, and the response replaces the rows
            // because isLoadMore is false.
            isLoadMore = false;
            pageNum = 0;
            initData(pageNum, true);
        }

        @Override
        public void onLoadMore() {
            // Example: on page 2, load-more raises pageNum to 3 and sends the request. If it
            // fails, onResponseFailed takes pageNum back to 2, so the next attempt asks for page 3
            // again.
            if (!isLastPage) {
                isLoadMore = true;
                pageNum++;
                initData(pageNum, true);
            } else {
                ToastUtils.show(MsgListCommonActivity.this, getResources().getString(R.string.toast_last_page));
                listview.setPullLoadEnable(false);
            }
            // The load-more indicator is stopped right away through the base activity helper,
            // whether the request is still pending or was never sent.
            swipeMenuStopLoadMore(listview, new Handler());

        }
    };

    private void initData(int page, boolean isSilent) {

        // Nothing is requested when the Intent gave no message type.
        if (TextUtils.isEmpty(msgType)) {
            return;
        }

        // Only the first load from onCreate shows a dialog. Refresh and load-more pass isSilent
        // true because the list shows its own indicator.
        if (!isSilent) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }

        // The request URL carries the current user id, the page index, PAGE_SIZE, descending order
        // and the message type, in that order.
        String url = String.format("http://inbox.example/api/inbox/%1$s/message?p=%2$s&l=%3$s&q=%4$s&c=%5$s",
                Constants.currentUserId, page, PAGE_SIZE, MessageDetailBean.ORDER_DESC, msgType);
        // The reply is handled through CustomResponse with FLAG_GET_LIST, which leads to
        // handlerMsgList.
        okHttpUtils.enqueueAsyGet(url, "msg list", new OkHttpCallBack(this, new CustomResponse(FLAG_GET_LIST)),
                false);

    }

    class CustomResponse implements IOkHttpResponse {

        /**
         * Chooses which handler onResponseSuccess calls, and whether a failure rolls back the page
         * index.
         */
        private int flag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        @Override
        public void onResponseFailed() {
            // Failure stops the refresh indicator and closes any dialog for every flag. Only a
            // failed load-more list fetch also undoes the pageNum increment.
            swipeMenuStopRefresh(listview, new Handler());
            if (FLAG_GET_LIST == flag && isLoadMore && pageNum > 0) {
                pageNum--;
            }

            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgListCommonActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            // The refresh indicator and the dialog are cleared before any handling, whatever the
            // flag.
            swipeMenuStopRefresh(listview, new Handler());

            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");

            // The body data is turned into a string. It stays empty when the body or its data is
            // missing, and the list and accept handlers both return early on an empty string.
            String data = "";

            if (body != null && body.getData() != null && !TextUtils.isEmpty((body.getData().toString()))) {
                data = body.getData().toString();
            }

            switch (flag) {
            case FLAG_GET_LIST:
                handlerMsgList(data);
                break;
            case FLAG_MARK_REWADED:
                handlerMarkReaded();
                break;
            case FLAG_DEL_MSG:
                handlerDeleteMsg();
                break;
            // Approve and reject widget responses share one handler. It reads the server's apply
            // status from the body to decide which state to record.
            case FLAG_AGREE_MSG:
                updateMsgAccept(data);
                break;
            case FLAG_REJECT_MSG:
                updateMsgAccept(data);
                break;
            case FLAG_BATCH_MARK_REWADED:
                handlerMarkBatchReaded();
                break;
            case FLAG_BATCH_DELETE:
                handlerBatchDel();
                break;
            case FLAG_AGREE_MARKUP:
                handlerAgreeMsg();
                break;
            case FLAG_REJECT_MARKUP:
                handlerRejectMsg();
                break;
            }
        }
    }

    private void handlerMsgList(String res) {
        // An empty or unparseable response leaves the current rows, paging and title unchanged.
        if (TextUtils.isEmpty(res)) {
            return;
        }

        MessageListBean msgListBean = FastJsonUtils.fromJson(res, MessageListBean.class);

        if (msgListBean == null) {
            return;
        }
        // Both counts come from every list response and overwrite the previous values, including
        // any local decrements made by updateMsgReaded.
        dataCount = msgListBean.getCount();
        unReadCount = msgListBean.getStateCount().unread;

        List<MessageBean> msgList = msgListBean.getList();

        if (msgList != null) {
            // Load-more appends the page and refresh replaces all rows. Either way the adapter's
            // setData/addData also resizes isCheckedArray.
            if (isLoadMore) {
                adapter.addData(msgList);
            } else {
                adapter.setData(msgList);
            }
            // An empty page ends paging right away. The early return also skips the Edit
            // visibility and title updates below.
            if (msgList.size() == 0) {
                isLastPage = true;
                listview.setPullLoadEnable(false);
                return;
            }
        }

        // The Edit button is hidden while there is nothing to select.
        if (adapter.getCount() <= 0) {
            titleRightText.setVisibility(View.GONE);
        } else {
            titleRightText.setVisibility(View.VISIBLE);
        }
        // Example: with a total of 25, two pages give 20 rows, so pull-to-load stays on. A third
        // page of 5 makes 25, which reaches the total and turns it off.
        if (adapter.getCount() >= dataCount) {
            isLastPage = true;
            listview.setPullLoadEnable(false);
        } else {
            isLastPage = false;
            listview.setPullLoadEnable(true);
        }

        // The title is rebuilt from the server's unread count, for example "(3)" when three
        // messages are unread.
        if (unReadCount >= 1) {
            titleStr = msgTypeStr + "(" + unReadCount + ")";
            titleText.setText(titleStr);
        } else {
            titleStr = msgTypeStr;
            titleText.setText(msgTypeStr);
        }

    }

    /**
     * 标为已读
     */

    private void markupMsgReaded(String msgId, boolean isShowDialog) {
        // Sends the read action for one message id. The response handler uses actionMsg and
        // actionPosition rather than this id, so callers must set those first. isShowDialog is
        // false when called after an approve or reject.
        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        if (isShowDialog) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        }

        String url = String.format("http://inbox.example/api/inbox/%1$s/message/%2$s?action=%3$s",
                Constants.currentUserId, msgId, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(
                FLAG_MARK_REWADED)), false);
    }

    private void updateMsgState(String msgId, String state) {
        // Records the approve or reject outcome on the message through the inbox API. The response
        // flag is chosen from state, so the handler adds the matching state offset locally.
        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        CustomResponse customResponse = null;

        if (MessageDetailBean.STATE_ACCEPT.equals(state)) {
            customResponse = new CustomResponse(FLAG_AGREE_MARKUP);
        }

        if (MessageDetailBean.STATE_REJECT.equals(state)) {
            customResponse = new CustomResponse(FLAG_REJECT_MARKUP);
        }

        String url = String.format("http://inbox.example/api/inbox/%1$s/message/%2$s?action=%3$s",
                Constants.currentUserId, msgId, state);
        // Only accept and reject states create a response object. updateMsgAccept calls this with
        // one of those two.
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, customResponse), false);

    }

    private void deleteMsg(String msgId) {
        // Deletes one message by id. handlerDeleteMsg then removes the row at actionPosition,
        // which onMenuItemClick set before calling.
        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        // The dialog stays up until CustomResponse dismisses it on success or failure.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_delete));
        String url = String.format("http://inbox.example/api/inbox/%1$s/message/%2$s", Constants.currentUserId,
                msgId);
        okHttpUtils.enqueueAsyDelete(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(
                FLAG_DEL_MSG)), false);
    }

    private void handlerMarkReaded() {
        // isDel is false here, so the message's state is turned to read in the adapter and the
        // unread count drops by one if the message was unread.
        String msgTitle = updateMsgReaded(actionPosition, actionMsg, false);

        // updateMsgReaded returns null for a missing target, and the title is then left as it is.
        if (!TextUtils.isEmpty(msgTitle)) {
            titleText.setText(msgTitle);
        }

    }

    private void handlerMarkBatchReaded() {

        // Leaving edit mode first hides the checkboxes and bottom bar. selectFlag then goes to 0
        // so later binds follow selectMsgs, which is emptied at the end.
        isEditMode = false;
        setIsEditModeView();
        selectFlag = 0;
        adapter.notifyDataSetChanged();

        String msgTitle = "";

        // Each selected bean is updated at the adapter index it carries in position. That index
        // was set by the select-all loop or the checkbox listener.
        for (MessageBean msgBean : selectMsgs) {
            if (msgBean == null) {
                continue;
            }

            msgTitle = updateMsgReaded(msgBean.position, msgBean, false);
        }

        // Each updateMsgReaded call rebuilds titleStr from the running count, so the last
        // non-empty result holds the final unread total.
        if (!TextUtils.isEmpty(msgTitle)) {
            titleText.setText(msgTitle);
        }

        // A new list rather than clear(), so the batch ends with no selection.
        selectMsgs = new CopyOnWriteArrayList<MessageBean>();

    }

    private void handlerBatchDel() {
        // Edit mode ends and selection flags reset before the rows change, as in
        // handlerMarkBatchReaded.
        isEditMode = false;
        setIsEditModeView();
        selectFlag = 0;
        adapter.notifyDataSetChanged();

        List<MessageBean> msgList = adapter.getData();
        // 要删除的消息
        List<MessageBean> toRemove = new ArrayList<MessageBean>();
        String msgTitle = "";

        // isDel true makes updateMsgReaded only lower the unread count for unread deleted
        // messages. It leaves rows alone, since they are removed next.
        for (MessageBean msgBean : selectMsgs) {
            if (msgBean == null) {
                continue;
            }
            toRemove.add(msgBean);
            msgTitle = updateMsgReaded(msgBean.position, msgBean, true);
        }

        // The selected beans are taken out of the adapter's own list, and setData reinstalls it so
        // the view refreshes and isCheckedArray matches the new length.
        msgList.removeAll(toRemove);
        adapter.setData(msgList);
        selectMsgs = new CopyOnWriteArrayList<MessageBean>();

        if (!TextUtils.isEmpty(msgTitle)) {
            titleText.setText(msgTitle);
        }
    }

    private void handlerDeleteMsg() {
        // The row is removed before updateMsgReaded runs. With isDel true that method does not
        // write back to the now-shifted index, and only adjusts the unread count and title.
        if (actionPosition >= 0) {
            adapter.removeData(actionPosition);
            String msgTitle = updateMsgReaded(actionPosition, actionMsg, true);
            if (!TextUtils.isEmpty(msgTitle)) {
                titleText.setText(msgTitle);
            }
        }

    }

    private String updateMsgReaded(int position, MessageBean actionMsg, boolean isDel) {

        // Returns null when there is no target. Callers then keep the current title.
        if (actionMsg == null || position < 0) {
            return null;
        } else {
            // State must be a numeric string, or parseInt throws. Only 1, 17 and 33 count as
            // unread, matching the unread dot in WorkspaceAdapter, so already-read messages return
            // the title unchanged.
            int state = Integer.parseInt(actionMsg.getState());
            if (!((1 == state) || (17 == state) || (33 == state))) {
                return titleStr;
            }

            // 已读：去掉未读位(1)，加上已读位(2)
            if (!isDel) {
                // For a read (not a delete) the unread bit 1 is swapped for the read bit 2, so 1
                // becomes 2, 17 becomes 18 and 33 becomes 34. The approve or reject part of the
                // state is kept.
                int newState = state - 1 + 2;
                actionMsg.setState(newState + "");
                adapter.updateData(position, actionMsg);
            }

            // Example: type label "Markup" with 3 unread goes to 2 and the title becomes
            // "Markup(2)". At 1 it goes to 0 and the title becomes just "Markup". At 0 nothing is
            // decremented.
            if (unReadCount >= 1) {
                unReadCount--;
                if (unReadCount > 0) {
                    titleStr = msgTypeStr + "(" + unReadCount + ")";
                } else {
                    titleStr = msgTypeStr;
                }
                return titleStr;
            } else {
                return msgTypeStr;
            }

        }
    }


    /**
     * 批量标为已读
     */

    public void markupAllMsgReaded() {
        // Forcing SELECT_ALL makes markupBatchMsgReaded put every loaded message into the
        // selection, even if no checkbox was touched.
        selectFlag = SELECT_ALL;
        markupBatchMsgReaded();
    }

    private void markupBatchMsgReaded() {
        // With select-all, every loaded bean is marked selected and gets its list index as
        // position, and selectMsgs becomes a copy of the whole list. Otherwise the checkbox
        // listener has already built selectMsgs. Only pages loaded so far are included.
        if (SELECT_ALL == selectFlag) {
            List<MessageBean> beans = adapter.getData();
            if (!StringUtil.isListEmpty(beans)) {
                for (int i = 0; i < beans.size(); i++) {
                    MessageBean bean = beans.get(i);
                    bean.isSelect = true;
                    bean.position = i;
                }
            }
            selectMsgs = new CopyOnWriteArrayList<MessageBean>(beans);
        }

        String msgIds = getMsgIds();
        // With nothing selected, no request is sent and no dialog is shown.
        if (TextUtils.isEmpty(msgIds)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        // All ids go in one request as a comma-separated list with the read action. The reply goes
        // to handlerMarkBatchReaded.
        String url = String.format("http://inbox.example/api/inbox/%1$s/message?mid=%2$s&action=%3$s",
                Constants.currentUserId, msgIds, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(
                FLAG_BATCH_MARK_REWADED)), true);

    }

    private void deleteBatchMsg() {
        // Builds the selection the same way as markupBatchMsgReaded, so select-all deletes every
        // loaded row.
        if (SELECT_ALL == selectFlag) {
            List<MessageBean> beans = adapter.getData();
            if (!StringUtil.isListEmpty(beans)) {
                for (int i = 0; i < beans.size(); i++) {
                    MessageBean bean = beans.get(i);
                    bean.isSelect = true;
                    bean.position = i;
                }
            }
            selectMsgs = new CopyOnWriteArrayList<MessageBean>(beans);
        }

        String msgIds = getMsgIds();
        if (TextUtils.isEmpty(msgIds)) {
            return;
        }
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_delete));
        // One request deletes every selected id. The reply goes to handlerBatchDel, which removes
        // the rows locally.
        String url = String.format("http://inbox.example/api/inbox/%1$s/message?mid=%2$s",
                Constants.currentUserId, msgIds);
        okHttpUtils.enqueueAsyDelete(url, null, "msg state", new OkHttpCallBack(this, new CustomResponse(
                FLAG_BATCH_DELETE)), false);
    }

    private String getMsgIds() {

        // Returns null for an empty selection, and both batch callers then return without a
        // request.
        if (StringUtil.isListEmpty(selectMsgs)) {
            return null;
        }

        StringBuffer strBuffer = new StringBuffer();
        // Example: selected ids a, b and c give "a,b,c". The first id gets no leading comma and
        // each later one is prefixed with one.
        for (int i = 0; i < selectMsgs.size(); i++) {

            MessageBean bean = selectMsgs.get(i);
            if (i == 0) {
                strBuffer.append(bean.getId());
            } else {
                strBuffer.append("," + bean.getId());
            }

        }
        return strBuffer.toString();

    }

    /**
     * 动作执行，同意，拒绝
     */

    private void actionMsg(MessageWidget widget, int pos) {

        // The widget's style is a JSON object with an authApi URL, an HTTP method in type, and a
        // data payload. A PUT sends data as the body and is flagged as agree, and a DELETE is
        // flagged as reject. Both replies go to updateMsgAccept, and a missing type or malformed
        // JSON lands in the catch with a failure toast.
        try {

            String widgetData = widget.getStyle();
            if (TextUtils.isEmpty(widgetData)) {
                return;
            }

            JSONObject jobWidget = new JSONObject(widgetData);

            // A missing or empty authApi means there is nowhere to send the action, so the click
            // does nothing.
            if (!jobWidget.has("authApi") || TextUtils.isEmpty(jobWidget.get("authApi").toString())) {
                return;
            }

            String method = jobWidget.get("type").toString();
            String authApi = jobWidget.get("authApi").toString();

            // The target row is stored before the request so the later approve/reject handlers
            // update the right message.
            actionPosition = pos;
            actionMsg = (MessageBean) adapter.getItem(actionPosition);

            if ("PUT".equalsIgnoreCase(method)) {
                String paramValue = jobWidget.get("data").toString();
                if (TextUtils.isEmpty(method)) {
                    return;
                }

                List<Map<String, String>> params = new ArrayList<Map<String, String>>();
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("json", paramValue);
                params.add(paramMap);
                ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
                // The payload string itself is sent as the PUT body.
                okHttpUtils.enqueueAsyPut(authApi, paramValue, "msg state", new OkHttpCallBack(this,
                        new CustomResponse(FLAG_AGREE_MSG)), true);

            }

            // The method is matched without regard to case. A type other than PUT or DELETE sends
            // nothing.
            if ("delete".equalsIgnoreCase(method)) {
                ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
                okHttpUtils.enqueueAsyDelete(authApi, null, "msg state", new OkHttpCallBack(this,
                        new CustomResponse(FLAG_REJECT_MSG)), true);
            }

        } catch (JSONException e) {
            ToastUtils.show(this, "操作失败");
            e.printStackTrace();
        }

    }

    private void updateMsgAccept(String res) {

        // An empty body, for example one with no data, leaves the message untouched.
        if (TextUtils.isEmpty(res)) {
            return;
        }

        try {

            // Only the first element of the returned array is read. A missing applyStatus or
            // processed key throws and ends in the catch.
            JSONArray resultArr = new JSONArray(res);
            JSONObject obj = new JSONObject(resultArr.get(0).toString());

            String applyStatus = obj.getString("applyStatus");
            boolean isProcessed = obj.getBoolean("processed");

            // The apply status picks the state to record for the message. Any other status records
            // nothing, but the processed toast can still show.
            if ("wmasApproveed".equals(applyStatus)) {
                updateMsgState(actionMsg.getId(), MessageDetailBean.STATE_ACCEPT);
            }

            if ("wmasRejected".equals(applyStatus)) {
                updateMsgState(actionMsg.getId(), MessageDetailBean.STATE_REJECT);
            }

            // This toast appears whatever the status, whenever the server reports the item as
            // already processed.
            if (isProcessed) {
                ToastUtils.show(this, "其他人已处理");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure the raw response text is shown to the user.
            ToastUtils.show(this, res);
        }

    }

    private void handlerAgreeMsg() {
        // Only acts when a target from actionMsg is still set.
        if (actionMsg != null && actionPosition >= 0) {
            // 标记已读
            markupMsgReaded(actionMsg.getId(), false);
            // 根据服务器状态 +16，更改本地状态
            int newState = Integer.parseInt(actionMsg.getState()) + 16;
            actionMsg.setState(newState + "");
            adapter.updateData(actionPosition, actionMsg);

        }

    }

    private void handlerRejectMsg() {
        if (actionMsg != null && actionPosition >= 0) {
            // 标记已读
            markupMsgReaded(actionMsg.getId(), false);
            // 根据服务器状态 + 32，更改本地状态
            int newState = Integer.parseInt(actionMsg.getState()) + 32;
            actionMsg.setState(newState + "");
            adapter.updateData(actionPosition, actionMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled detail screen changes nothing.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
        case REQUEST_CODE_DETAILS:
            // OK means the message was read in the detail screen, so the same local read update as
            // the swipe action runs for the stored target.
            if (resultCode == RESULT_OK) {
                handlerMarkReaded();
            } else if (resultCode == MsgDetailsWorkspaceActivity.RESULT_CODE_ACTION) {
                // The workspace detail's action result reloads page 0 silently and replaces all
                // rows, picking up server-side state changes.
                isLoadMore = false;
                pageNum = 0;
                initData(pageNum, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Markup 消息适配器
     */
    class MarkupMsgAdapter extends XieZhuBaseAdapter<MessageBean> {

        /**
         * Used to inflate the markup row layout.
         */
        private Context context;

        public MarkupMsgAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setData(List<MessageBean> data) {
            // Replacing data also replaces isCheckedArray with a new all-false array of the new
            // length, so checkbox positions stay in range.
            super.setData(data);
            isCheckedArray = new boolean[data.size()];
        }

        @Override
        public void addData(List<MessageBean> data) {
            super.addData(data);
            // After appending, the array is sized to the full list, and earlier checkbox flags are
            // lost.
            isCheckedArray = new boolean[this.data.size()];
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change when rows are removed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Row views are reused, and the holder stored in the tag avoids repeated lookups.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_msg_markup, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.tvState = (ImageView) view.findViewById(R.id.iv_unread);
                holder.ivAvatar = (ImageView) view.findViewById(R.id.avatar);
                holder.tvUserName = (TextView) view.findViewById(R.id.tv_user);
                holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                holder.tvWorkspace = (TextView) view.findViewById(R.id.tv_workspace);
                holder.tvNotice = (TextView) view.findViewById(R.id.tv_notice);
                holder.tvFile = (TextView) view.findViewById(R.id.tv_file);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MessageBean item = (MessageBean) getItem(position);
            if (item != null) {
                // In this adapter only the exact state "1" shows the unread dot. Combined states
                // such as 17 do not.
                if ("1".equals(item.getState())) {
                    holder.tvState.setVisibility(View.VISIBLE);
                } else {
                    holder.tvState.setVisibility(View.INVISIBLE);
                }

                MessageDetailBean messageDetailBean = item.getDetail();
                if (messageDetailBean != null) {
                    holder.tvNotice.setText("@了我");
                    holder.tvContent.setText(messageDetailBean.getContent());
                    holder.tvWorkspace.setText(messageDetailBean.getWorkspaceName());

                    User user = messageDetailBean.getFrom();
                    // Name and avatar are set only when present. Otherwise a reused view keeps the
                    // previous row's values.
                    if (user != null && !TextUtils.isEmpty(user.getName())) {
                        holder.tvUserName.setText(user.getName());
                    }

                    if (user != null && !TextUtils.isEmpty(user.getId())) {
                        // The avatar URL is the avatar base, the sender id and a size segment of
                        // 120.
                        imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + user.getId() + "/" + 120,
                                holder.ivAvatar, avatarOptions);
                    }

                    String customData = messageDetailBean.getCustomData();
                    // The file name comes from the customData JSON. An empty name, a missing key
                    // or malformed JSON all hide the file line.
                    if (!TextUtils.isEmpty(customData)) {
                        try {
                            JSONObject customObj = new JSONObject(customData);

                            String fileName = customObj.getString("fileName");
                            if (!TextUtils.isEmpty(fileName)) {
                                holder.tvFile.setVisibility(View.VISIBLE);
                                holder.tvFile.setText(fileName);
                            } else {
                                holder.tvFile.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            holder.tvFile.setVisibility(View.GONE);
                        }

                    } else {
                        holder.tvFile.setVisibility(View.GONE);
                    }

                    // The checkbox is bound only when the message has detail data.
                    setAdapterCheckbox(holder.checkBox, item, position);

                }
            }

            return view;
        }

        final class ViewHolder {
            CheckBox checkBox;
            ImageView tvState, ivAvatar;
            TextView tvUserName, tvContent, tvNotice, tvWorkspace, tvFile;
        }
    }

    /**
     * 协助 适配器
     */
    class TaskMsgAdapter extends XieZhuBaseAdapter<MessageBean> {

        private Context context;

        public TaskMsgAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setData(List<MessageBean> data) {
            super.setData(data);
            // The same resizing rule as the markup adapter keeps isCheckedArray the length of the
            // data.
            isCheckedArray = new boolean[data.size()];
        }

        @Override
        public void addData(List<MessageBean> data) {
            super.addData(data);
            isCheckedArray = new boolean[this.data.size()];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_msg_task, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.tvState = (ImageView) view.findViewById(R.id.iv_unread);
                holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
                holder.tvUsername = (TextView) view.findViewById(R.id.tv_username);
                holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                holder.tvWorkspace = (TextView) view.findViewById(R.id.tv_workspace);
                holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MessageBean item = (MessageBean) getItem(position);
            if (item != null) {
                // Like the markup adapter, only state "1" shows the unread dot.
                if ("1".equals(item.getState())) {
                    holder.tvState.setVisibility(View.VISIBLE);
                } else {
                    holder.tvState.setVisibility(View.INVISIBLE);
                }

                MessageDetailBean messageDetailBean = item.getDetail();
                if (messageDetailBean != null) {
                    holder.tvContent.setText(messageDetailBean.getSubject());
                    holder.tvWorkspace.setText(messageDetailBean.getWorkspaceName());
                    // The timestamp is shown as a date only.
                    holder.tvTime.setText(DateUtil.formatTime(messageDetailBean.getTimestamp(), "yyyy-MM-dd"));

                    User user = messageDetailBean.getFrom();
                    if (user != null && !TextUtils.isEmpty(user.getName())) {
                        holder.tvUsername.setText(user.getName());
                    }

                    // The title line comes from customData, so it is set after the other fields.
                    setCustomData(messageDetailBean, holder);

                    setAdapterCheckbox(holder.checkBox, item, position);

                }
            }

            return view;
        }

        private void setCustomData(MessageDetailBean messageDetailBean, ViewHolder holder) {
            // Empty customData leaves the title as the reused view had it.
            String customData = messageDetailBean.getCustomData();
            if (!TextUtils.isEmpty(customData)) {
                try {
                    JSONObject customObj = new JSONObject(customData);

                    // The "type" value becomes the title. A missing key or malformed JSON throws,
                    // and the raw customData string is shown as the title.
                    String type = customObj.getString("type");
                    if (!TextUtils.isEmpty(type)) {
                        holder.tvTitle.setText(type);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    holder.tvTitle.setText(customData);
                }
            }

        }

        final class ViewHolder {
            CheckBox checkBox;
            ImageView tvState;
            TextView tvTitle, tvContent, tvUsername, tvWorkspace, tvTime;
        }
    }

    /**
     * 通知适配器
     */
    class WorkspaceAdapter extends XieZhuBaseAdapter<MessageBean> {

        private Context context;

        public WorkspaceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setData(List<MessageBean> data) {
            super.setData(data);
            // Same resizing rule as the other adapters.
            isCheckedArray = new boolean[data.size()];
        }

        @Override
        public void addData(List<MessageBean> data) {
            super.addData(data);
            isCheckedArray = new boolean[this.data.size()];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_msg_workspace, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                holder.ivState = (ImageView) view.findViewById(R.id.iv_unread);
                holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                holder.tvWorkspace = (TextView) view.findViewById(R.id.tv_workspace);
                holder.tvActionOne = (TextView) view.findViewById(R.id.tv_action_one);
                holder.tvActionTwo = (TextView) view.findViewById(R.id.tv_action_two);
                holder.tvActionState = (TextView) view.findViewById(R.id.tv_action_state);
                holder.layoutAgree = (LinearLayout) view.findViewById(R.id.layout_agree);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MessageBean item = (MessageBean) getItem(position);
            if (item != null) {
                // State must be numeric here too. It is parsed once and used for both the unread
                // dot and the action area.
                int state = Integer.parseInt(item.getState());

                // 未读状态：1、17、33
                if ((1 == state) || (17 == state) || (33 == state)) {
                    holder.ivState.setVisibility(View.VISIBLE);
                } else {
                    holder.ivState.setVisibility(View.INVISIBLE);
                }

                MessageDetailBean messageDetailBean = item.getDetail();
                if (messageDetailBean != null) {
                    holder.tvContent.setText(messageDetailBean.getContent());
                    holder.tvWorkspace.setText(messageDetailBean.getWorkspaceName());
                    // The icon URL is the workspace base, the workspace id and "logo".
                    imageLoader.displayImage(Constants.http_WORKSPACE_BASE_URL + messageDetailBean.getWorkspaceId()
                            + "/" + "logo", holder.ivIcon, picOptions);

                    List<MessageWidget> widgets = messageDetailBean.getWidgets();
                    // The action area depends on the state's approve/reject part and on the
                    // widgets attached to the message.
                    setActionView(state, widgets, holder, position);

                    setAdapterCheckbox(holder.checkBox, item, position);

                }
            }

            return view;
        }

        private void setActionView(int state, List<MessageWidget> widgets, ViewHolder holder, int position) {

            // States 16 to 18 carry the agree offset from handlerAgreeMsg and 32 to 34 carry the
            // reject offset, whatever their read bits. These rows show a fixed label and no
            // buttons.
            if ((16 == state) || (17 == state) || (18 == state)) {
                // 已经同意
                holder.layoutAgree.setVisibility(View.GONE);
                holder.tvActionState.setVisibility(View.VISIBLE);
                holder.tvActionState.setText(getResources().getString(R.string.text_agree_already));
                return;
            }

            if ((32 == state) || (33 == state) || (34 == state)) {
                // 已经拒绝
                holder.layoutAgree.setVisibility(View.GONE);
                holder.tvActionState.setVisibility(View.VISIBLE);
                holder.tvActionState.setText(getResources().getString(R.string.text_reject_already));
                return;
            }

            holder.tvActionState.setVisibility(View.GONE);

            // Without widgets there is nothing to act on, so the button area is hidden.
            if (StringUtil.isListEmpty(widgets)) {
                holder.layoutAgree.setVisibility(View.GONE);
                return;
            }

            List<MessageWidget> widgetsNew = new ArrayList<MessageWidget>();
            // Only widgets of type "1" count as actions.
            for (MessageWidget widget : widgets) {
                if ("1".equals(widget.getType())) {
                    widgetsNew.add(widget);
                }
            }

            if (StringUtil.isListEmpty(widgetsNew)) {
                holder.layoutAgree.setVisibility(View.GONE);
                return;
            }

            // Buttons appear only for exactly two action widgets. One, or more than two, hides the
            // area.
            if (widgetsNew.size() == 1) {
                holder.layoutAgree.setVisibility(View.GONE);
            } else if (widgetsNew.size() == 2) {
                holder.layoutAgree.setVisibility(View.VISIBLE);
                holder.tvActionOne.setVisibility(View.VISIBLE);
                holder.tvActionTwo.setVisibility(View.VISIBLE);

                MessageWidget widget = widgetsNew.get(0);
                MessageWidget widget1 = widgetsNew.get(1);

                // Both shared fields are cleared first so a widget from an earlier row is never
                // used. Each is then matched by its literal title, "拒绝" for reject and "批准" for
                // approve, in either order.
                widgetReject = null;
                widgetAgree = null;
                if ("拒绝".equals(widget.getTitle())) {
                    widgetReject = widget;
                } else if ("拒绝".equals(widget1.getTitle())) {
                    widgetReject = widget1;
                }

                if ("批准".equals(widget.getTitle())) {
                    widgetAgree = widget;
                } else if ("批准".equals(widget1.getTitle())) {
                    widgetAgree = widget1;
                }

                if (widgetReject != null) {
                    holder.tvActionOne.setText(widgetReject.getTitle());
                }
                // The listener is attached even when no widget matched. ActionOnClickListener
                // ignores a null widget, so that button does nothing.
                holder.tvActionOne.setOnClickListener(new ActionOnClickListener(widgetReject, position));

                if (widgetAgree != null) {
                    holder.tvActionTwo.setText(widgetAgree.getTitle());
                }
                holder.tvActionTwo.setOnClickListener(new ActionOnClickListener(widgetAgree, position));

            } else {
                holder.layoutAgree.setVisibility(View.GONE);
            }

        }

        final class ViewHolder {
            CheckBox checkBox;
            ImageView ivIcon, ivState;
            TextView tvContent, tvWorkspace, tvActionOne, tvActionTwo, tvActionState;
            LinearLayout layoutAgree;

        }

        /**
         * Keeps the widget and row position from bind time. Both buttons call actionMsg, and the
         * widget's own style decides whether the call agrees or rejects.
         */
        class ActionOnClickListener implements View.OnClickListener {

            MessageWidget widget;
            int pos;
            public ActionOnClickListener(MessageWidget widget, int pos) {
                this.widget = widget;
                this.pos = pos;
            }

            @Override
            public void onClick(View view) {

                // A widget with no style has no request to send.
                if (widget == null || StringUtil.isEmpty(widget.getStyle())) {
                    return;
                }

                int id = view.getId();

                if (id == R.id.tv_action_one) {
                    actionMsg(widget, pos);
                } else if (id == R.id.tv_action_two) {
                    actionMsg(widget, pos);
                }

            }
        }

    }

    /**
     * 系统通知适配器
     */
    class SystemAdapter extends XieZhuBaseAdapter<MessageBean> {

        private Context context;

        public SystemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setData(List<MessageBean> data) {
            // Same resizing rule as the other adapters.
            super.setData(data);
            isCheckedArray = new boolean[data.size()];
        }

        @Override
        public void addData(List<MessageBean> data) {
            super.addData(data);
            isCheckedArray = new boolean[this.data.size()];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_msg_system, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.tvState = (ImageView) view.findViewById(R.id.iv_unread);
                holder.tvUsername = (TextView) view.findViewById(R.id.tv_title);
                holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MessageBean item = (MessageBean) getItem(position);
            if (item != null) {
                // Only state "1" shows the unread dot, as in the markup and task adapters.
                if ("1".equals(item.getState())) {
                    holder.tvState.setVisibility(View.VISIBLE);
                } else {
                    holder.tvState.setVisibility(View.INVISIBLE);
                }

                MessageDetailBean messageDetailBean = item.getDetail();
                if (messageDetailBean != null) {
                    // The subject goes into the view held as tvUsername, which is the title view
                    // in this layout.
                    holder.tvUsername.setText(messageDetailBean.getSubject());
                    holder.tvContent.setText(messageDetailBean.getContent());
                    holder.tvTime.setText(DateUtil.formatTime(messageDetailBean.getTimestamp(), "yyyy-MM-dd"));

                    setAdapterCheckbox(holder.checkBox, item, position);

                }
            }
            return view;
        }

        final class ViewHolder {
            CheckBox checkBox;
            ImageView tvState;
            TextView tvUsername, tvContent, tvTime;
        }
    }

    class ApplicationMsgAdapter extends XieZhuBaseAdapter<MessageBean> {

        private Context context;

        public ApplicationMsgAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setData(List<MessageBean> data) {
            super.setData(data);
            // Same resizing rule as the other adapters.
            isCheckedArray = new boolean[data.size()];
        }

        @Override
        public void addData(List<MessageBean> data) {
            super.addData(data);
            isCheckedArray = new boolean[this.data.size()];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_msg_application, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.tvState = (ImageView) view.findViewById(R.id.iv_unread);
                holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
                holder.layEndTime = (LinearLayout) view.findViewById(R.id.lay_endtime);
                holder.tvEndTime = (TextView) view.findViewById(R.id.tv_end);
                holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
                holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MessageBean item = (MessageBean) getItem(position);
            if (item != null) {
                // Only state "1" shows the unread dot.
                if ("1".equals(item.getState())) {
                    holder.tvState.setVisibility(View.VISIBLE);
                } else {
                    holder.tvState.setVisibility(View.INVISIBLE);
                }

                MessageDetailBean messageDetailBean = item.getDetail();
                if (messageDetailBean != null) {
                    holder.tvContent.setText(messageDetailBean.getContent());
                    holder.tvTime.setText(DateUtil.formatTime(messageDetailBean.getTimestamp(), "yyyy-MM-dd"));

                    setCustomData(messageDetailBean, holder);
                    setAdapterCheckbox(holder.checkBox, item, position);
                }
            }
            return view;
        }

        private void setCustomData(MessageDetailBean messageDetailBean, ViewHolder holder) {
            // Empty customData leaves the title and end-time views as the reused row had them.
            String customData = messageDetailBean.getCustomData();
            if (!TextUtils.isEmpty(customData)) {
                try {
                    JSONObject customObj = new JSONObject(customData);

                    // Both keys must exist. A missing one throws, and the catch shows the raw
                    // customData as the title and hides the end time.
                    String category = customObj.getString("category");
                    String deadTime = customObj.getString("deadline");
                    if (!TextUtils.isEmpty(category)) {
                        holder.tvTitle.setText(category);
                    }

                    // The deadline shows only when it is a positive number. For example, "0",
                    // "null" or any non-numeric text hides the end-time row.
                    if (!TextUtils.isEmpty(deadTime) && !"null".equals(deadTime) && StringUtil.isNumeric(deadTime)
                            && Long.parseLong(deadTime) > 0) {

                        holder.tvEndTime.setVisibility(View.VISIBLE);
                        holder.layEndTime.setVisibility(View.VISIBLE);
                        // The deadline is parsed as a long and shown as a date only.
                        holder.tvEndTime.setText(DateUtil.getDateString(Long.parseLong(deadTime),
                                "yyyy-MM-dd"));
                    } else {
                        holder.layEndTime.setVisibility(View.GONE);
                        holder.tvEndTime.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    holder.tvTitle.setText(customData);
                    holder.layEndTime.setVisibility(View.GONE);
                    holder.tvEndTime.setVisibility(View.GONE);
                }
            }

        }

        final class ViewHolder {
            CheckBox checkBox;
            ImageView tvState;
            TextView tvTitle, tvContent, tvEndTime,  tvTime;
            LinearLayout layEndTime;
        }
    }

    private void setAdapterCheckbox(final CheckBox checkBox, final MessageBean bean, final int position) {
        // Checkboxes appear only in edit mode. Outside it they are hidden and no listener is
        // attached.
        if (!isEditMode) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            // A new listener is set on every bind. A reused checkbox therefore updates this row's
            // bean and position, not the row it showed before.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Unchecking one row while select-all is active first turns select-all into an
                    // explicit list of every loaded bean and clears the flag. The code below then
                    // removes just this bean.
                    if (!isChecked && SELECT_ALL == selectFlag) {
                        List<MessageBean> beans = adapter.getData();
                        for (int i = 0; i < beans.size(); i++) {
                            beans.get(i).isSelect = true;
                            beans.get(i).position = i;
                        }
                        selectMsgs = new CopyOnWriteArrayList<MessageBean>(beans);
                        selectFlag = 0;
                    }
                    // The array is sized to the data by setData/addData, so position must be an
                    // index within the current list.
                    isCheckedArray[position] = isChecked;
                    bean.isSelect = isChecked;
                    bean.position = position;
                    // The contains checks keep selectMsgs free of duplicates, and removing an
                    // absent bean does nothing.
                    if (isChecked) {
                        // 选中
                        if (!selectMsgs.contains(bean)) {
                            selectMsgs.add(bean);
                        }
                    } else {
                        // 取消选中
                        if (selectMsgs.contains(bean)) {
                            selectMsgs.remove(bean);
                        }
                    }

                    // The bottom bar is refreshed after every change, so its label and delete
                    // state track the selection.
                    handlerView();
                }
            });

            // setChecked only notifies when the value changes. Toggling off then on makes the
            // listener see a check even on an already-checked reused view, so the bean is added.
            // The UNSELECT_ALL branch below does the opposite.
            if (SELECT_ALL == selectFlag) {
                checkBox.setChecked(false);
                checkBox.setChecked(true);
                return;
            }

            if (UNSELECT_ALL == selectFlag) {
                checkBox.setChecked(true);
                checkBox.setChecked(false);
                return;
            }

            // Otherwise the checkbox follows selectMsgs, matched by id rather than by reference,
            // so a bean from a reloaded list still shows as selected. Entries where either id is
            // empty never match.
            if (selectMsgs != null && selectMsgs.size() > 0) {
                boolean isSelect = false;

                for (MessageBean selectBean : selectMsgs) {

                    if (TextUtils.isEmpty(selectBean.getId()) || TextUtils.isEmpty(bean.getId())) {
                        continue;
                    }

                    if (selectBean.getId().equals(bean.getId())) {
                        isSelect = true;
                        break;
                    }

                }

                if (isSelect) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            } else {
                checkBox.setChecked(false);
            }

        }
    }

    private void handlerView() {

        // With any selection, the action reads "read" and delete becomes clickable. With none, it
        // falls back to "all read" and delete is greyed and unclickable, matching the text check
        // in editOnClickListener.
        if (!StringUtil.isListEmpty(selectMsgs)) {
            tvMarkupRead.setText(getResources().getString(R.string.text_read));
            tvDel.setTextColor(getResources().getColor(R.color.maintab_textcolor_pressed));
            tvDel.setClickable(true);

        } else {
            tvMarkupRead.setText(getResources().getString(R.string.text_all_read));
            tvDel.setTextColor(getResources().getColor(R.color.tab_text));
            tvDel.setClickable(false);
        }

    }

}
