/*
 * Shows one page-by-page list of private messages, either received or sent depending on the flag
 * given through setFlag, with swipe menus per row and edit-mode checkboxes for batch actions.
 * setFlag and setParame must run before onViewCreated, because initView picks the swipe menu from
 * flag and initData loads nothing while msgType is empty. Every server call goes through
 * MessageService with the single MyHandler, whose flag records which request is pending, so the
 * reply is routed to the matching handler method. The fragment shares state with its host
 * MsgListPrivateActivity: its title and action text views, unReadCount, titleStr and isEditMode.
 */
package com.gardevik.cp.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.gardevik.cp.service.MessageService;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgListPrivateFragment extends Fragment {

    /**
     * Request code used when opening a message's details; onActivityResult only acts on results
     * carrying it.
     */
    public static final int REQUEST_CODE_DETAILS = 1;
    /**
     * Values of selectFlag, set by the host through setSelectFlag; any other value, including the
     * reset value 0, leaves each checkbox to follow selectMsgs.
     */
    public static final int SELECT_ALL = 10;
    public static final int UNSELECT_ALL = 11;
    /**
     * Values of flag; with any other value no swipe menu is installed and initData sends no
     * request.
     */
    public static final int FLAG_RECEIVE = 1;
    public static final int FLAG_SEND = 2;

    /**
     * Values for MyHandler's flag, naming the request whose reply is awaited.
     */
    private static final int FLAG_DEL_MSG = 12;
    private static final int FLAG_GET_LIST = 10;
    private static final int FLAG_MARK_REWADED = 11;
    private static final int FLAG_BATCH_MARK_REWADED = 15;
    private static final int FLAG_BATCH_DELETE = 16;

    /**
     * Message and adapter position of the last single-row action (swipe or tap), read again by
     * handlerMarkReaded, handlerDeleteMsg and onActivityResult once the reply arrives.
     */
    private MessageBean actionMsg;
    private int actionPosition;

    private PullToRefreshSwipeMenuListView listview;
    private TextView tvNoData;
    /**
     * Zero-based page index: reset to 0 on refresh, incremented before each load-more, and
     * decremented again by MyHandler when that load fails.
     */
    private int pageNum = 0;
    private static final int PAGE_SIZE = 10;
    /**
     * Decides in handlerMsgList whether a page is appended (true) or replaces the list (false).
     */
    private boolean isLoadMore;
    private MsgAdapter adapter;
    private View mRet;
    private int flag;
    /**
     * Total count reported by the server, compared with the adapter's row count to decide whether
     * more pages exist.
     */
    private int dataCount = 0;
    private String msgType;
    private String msgTypeStr;
    private MessageService msgSevice;
    private TextView tvTitle;
    private TextView tvMarkupRead;
    private TextView tvDel;
    private String titleStr = "";
    /**
     * Holds SELECT_ALL, UNSELECT_ALL or 0; the batch handlers reset it to 0 once the server
     * confirms.
     */
    private int selectFlag;
    private boolean isLastPage = false;

    /**
     * Starts as a copy-on-write list, and select-all replaces it with a copy of the list from
     * adapter.getData().
     */
    public List<MessageBean> selectMsgs = new CopyOnWriteArrayList<MessageBean>();

    private MyHandler myHandler;
    /**
     * One checked flag per loaded row, indexed by adapter position; reallocated (all false)
     * whenever the adapter's data is set or extended.
     */
    private boolean[] isCheckedArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept so initView can look up the list and empty-text views after inflation.
        mRet = inflater.inflate(R.layout.fragment_msg_private_list, container, false);
        return mRet;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        // The service must exist before initData runs, since initData passes requests straight to
        // it.
        msgSevice = new MessageService(getActivity());
        myHandler = new MyHandler();
        // Loads page 0 with isLoadMore false, so a progress dialog is shown for the first load.
        initData(pageNum, false);
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Only MessageTypeBean.TYPE_MESSAGE sets msgTypeStr and titleStr, which later title strings
     * are built from.
     */
    public void setParame(String msgType) {
        this.msgType = msgType;
        if (MessageTypeBean.TYPE_MESSAGE.equals(msgType)) {
            msgTypeStr = "私信";
            titleStr = "私信";
        }
    }

    private void initView() {
        listview = (PullToRefreshSwipeMenuListView) mRet.findViewById(R.id.listview);
        tvNoData = (TextView) mRet.findViewById(R.id.tv_nodate);

        // These casts require the host activity to be a MsgListPrivateActivity; the fragment
        // writes to that activity's title and action views.
        tvTitle = ((MsgListPrivateActivity) this.getActivity()).titleText;
        tvMarkupRead = ((MsgListPrivateActivity) this.getActivity()).tvMarkupRead;
        tvDel = ((MsgListPrivateActivity) this.getActivity()).tvDel;

        // The list shows tvNoData whenever the adapter has no rows.
        listview.setEmptyView(tvNoData);
        adapter = new MsgAdapter(getActivity());
        listview.setPullRefreshEnable(true);
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(listViewListener);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        initSwipeView();
    }

    /**
     * Redrawing the rows makes setAdapterCheckbox apply the new flag to every visible checkbox.
     */
    public void setSelectFlag(int selectFlag) {
        this.selectFlag = selectFlag;
        adapter.notifyDataSetChanged();
    }


    /**
     * Depends on flag having been set first; an unset flag installs neither menu.
     */
    private void initSwipeView() {
        if (FLAG_RECEIVE == flag) {
            swipeView();
        }
        if (FLAG_SEND == flag) {
            swipeViewWithoutMarkup();
        }
    }

    /**
     * Receive mode menu: index 0 marks the row read, index 1 deletes it.
     */
    private void swipeView() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem readMarkItem = new SwipeMenuItem(getActivity());
                readMarkItem.setBackground(R.color.oneself_item_font_color_gray);
                readMarkItem.setWidth(SystemUtil.dip2px(getActivity(), 80));
                readMarkItem.setTitle("标为已读");
                readMarkItem.setTitleSize(15);
                readMarkItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(readMarkItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(R.color.red);
                deleteItem.setWidth(SystemUtil.dip2px(getActivity(), 60));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(15);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listview.setMenuCreator(creator);
        listview.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * Send mode menu has only a delete item at index 0, which is why onMenuItemClick maps index 0
     * to deleteOutboxMsg when flag is FLAG_SEND.
     */
    private void swipeViewWithoutMarkup() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(R.color.red);
                deleteItem.setWidth(SystemUtil.dip2px(getActivity(), 60));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(15);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listview.setMenuCreator(creator);
        listview.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    OnMenuItemClickListener onMenuItemClickListener = new OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            // Uses the menu position as the adapter index directly, whereas the item click
            // listener subtracts one from its position.
            actionMsg = (MessageBean) adapter.getItem(position);
            actionPosition = position;
            if (actionMsg == null || TextUtils.isEmpty(actionMsg.getId())) {
                return;
            }
            String msgId = actionMsg.getId();
            // Example: in receive mode index 0 calls markupMsgReaded and index 1 calls deleteMsg;
            // in send mode index 0 calls deleteOutboxMsg.
            switch (index) {
                case 0:
                    if (FLAG_RECEIVE == flag) {
                        markupMsgReaded(msgId);
                    }
                    if (FLAG_SEND == flag) {
                        deleteOutboxMsg(msgId);
                    }
                    break;
                case 1:
                    deleteMsg(msgId);
                    break;
            }
        }
    };

    /**
     * The isLoadMore parameter only controls the progress dialog; whether the page is appended
     * depends on the isLoadMore field.
     */
    private void initData(int page, boolean isLoadMore) {
        if (TextUtils.isEmpty(msgType)) {
            return;
        }
        if(!isLoadMore){
            ProgressUtil.showProgressDialog(getActivity(),getResources().getString(R.string.dialog_wait));
        }

        if (myHandler == null) {
            myHandler = new MyHandler();
        }
        // Setting the flag before the request makes the reply go to handlerMsgList.
        myHandler.setFlag(FLAG_GET_LIST);
        if (FLAG_RECEIVE == flag) {
            // Both requests ask for PAGE_SIZE rows of the given page in descending order; only the
            // inbox or outbox endpoint differs.
            msgSevice.getMessageList(msgType, page, PAGE_SIZE, MessageDetailBean.ORDER_DESC, myHandler);
        }
        if (FLAG_SEND == flag) {
            msgSevice.getOutboxMessageList(msgType, page, PAGE_SIZE, MessageDetailBean.ORDER_DESC, myHandler);
        }
    }

    /**
     * On success handlerMarkReaded updates the row from actionMsg and actionPosition rather than
     * from msgId.
     */
    private void markupMsgReaded(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(getActivity(),getResources().getString(R.string.dialog_doing));
        myHandler.setFlag(FLAG_MARK_REWADED);
        msgSevice.markMsgReaded(msgId, MessageDetailBean.STATE_READED, myHandler);
    }

    private void deleteMsg(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_delete));
        // Inbox and outbox deletes share FLAG_DEL_MSG, so both replies end in handlerDeleteMsg.
        myHandler.setFlag(FLAG_DEL_MSG);
        msgSevice.deleteMsg(msgId, myHandler);
    }

    private void deleteOutboxMsg(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_delete));
        myHandler.setFlag(FLAG_DEL_MSG);
        msgSevice.deleteOutboxMsg(msgId, myHandler);
    }

    public void markupAllMsgReaded() {
        // Forcing SELECT_ALL makes markupBatchMsgReaded treat every loaded row as selected.
        selectFlag = SELECT_ALL;
        markupBatchMsgReaded();
    }

    /**
     * Select-all marks every loaded row selected, records its index, and makes the selection a
     * copy of the list returned by adapter.getData(). Rows on pages not yet loaded are not included.
     */
    public void markupBatchMsgReaded() {
        if (SELECT_ALL == selectFlag) {
            List<MessageBean> data = (List<MessageBean>) adapter.getData();
            if (!StringUtil.isListEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    MessageBean msg = data.get(i);
                    msg.isSelect = true;
                    msg.position = i;
                }
            }
            // A copy is taken so that later changes to the adapter's list do not change the
            // selection being sent.
            selectMsgs = data == null ? null : new CopyOnWriteArrayList<MessageBean>(data);
        }
        String msgIds = getMsgIds();
        // getMsgIds returns null when nothing is selected, so no request or dialog is started.
        if (TextUtils.isEmpty(msgIds)) {
            return;
        }
        ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_doing));
        myHandler.setFlag(FLAG_BATCH_MARK_REWADED);
        msgSevice.markMsgBatchReaded(msgIds, MessageDetailBean.STATE_READED, myHandler);
    }

    /**
     * Expands select-all the same way as markupBatchMsgReaded, then sends the ids to the inbox or
     * outbox batch delete according to flag.
     */
    public void deleteBatchMsg() {
        if (SELECT_ALL == selectFlag) {
            List<MessageBean> data = (List<MessageBean>) adapter.getData();
            if (!StringUtil.isListEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    MessageBean msg = data.get(i);
                    msg.isSelect = true;
                    msg.position = i;
                }
            }
            selectMsgs = data == null ? null : new CopyOnWriteArrayList<MessageBean>(data);
        }
        String msgIds = getMsgIds();
        if (TextUtils.isEmpty(msgIds)) {
            return;
        }
        ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_delete));
        myHandler.setFlag(FLAG_BATCH_DELETE);
        if (FLAG_RECEIVE == flag) {
            msgSevice.deleteBatchMsg(msgIds, myHandler);
        }
        if (FLAG_SEND == flag) {
            msgSevice.deleteBatchOutboxMsg(msgIds, myHandler);
        }
    }

    /**
     * Refreshes the host's action labels after each checkbox change: with a selection, delete is
     * enabled and the receive mode label becomes text_read; with none, delete is greyed and
     * unclickable and the receive mode label returns to text_all_read.
     */
    private void handlerView() {
        if (!StringUtil.isListEmpty(selectMsgs)) {
            if (FLAG_RECEIVE == flag) {
                tvMarkupRead.setText(getResources().getString(R.string.text_read));
            }
            if (FLAG_SEND == flag) {
                tvMarkupRead.setClickable(false);
            }
            tvDel.setTextColor(getResources().getColor(R.color.maintab_textcolor_pressed));
            tvDel.setClickable(true);
        } else {
            if (FLAG_SEND == flag) {
                tvMarkupRead.setClickable(false);
                tvMarkupRead.setTextColor(getResources().getColor(R.color.tab_text));
            }
            if (FLAG_RECEIVE == flag) {
                tvMarkupRead.setText(getResources().getString(R.string.text_all_read));
            }
            tvDel.setTextColor(getResources().getColor(R.color.tab_text));
            tvDel.setClickable(false);
        }
    }

    /**
     * Joins the ids of selectMsgs with commas, e.g. ids a, b, c give "a,b,c"; returns null when
     * the selection is empty.
     */
    private String getMsgIds() {
        if (StringUtil.isListEmpty(selectMsgs)) {
            return null;
        }
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < selectMsgs.size(); i++) {
            MessageBean msg = selectMsgs.get(i);
            if (i == 0) {
                ids.append(msg.getId());
            } else {
                ids.append("," + msg.getId());
            }
        }
        return ids.toString();
    }

    /**
     * An empty reply is treated as the end of the list and disables further loading.
     */
    private void handlerMsgList(String resultJson) {
        if (TextUtils.isEmpty(resultJson)) {
            isLastPage = true;
            listview.setPullLoadEnable(false);
            return;
        }
        MessageListBean result = FastJsonUtils.fromJson(resultJson, MessageListBean.class);
        if (result != null) {
            dataCount = result.getCount();

            if (FLAG_RECEIVE == flag) {
                // Only the inbox reply's unread state count updates the host's unReadCount.
                if (result.getStateCount() != null) {
                    ((MsgListPrivateActivity) getActivity()).unReadCount = result.getStateCount().unread;
                }
            }

            List<MessageBean> msgList = result.getList();
            if (msgList != null) {
                // Load-more appends the page; refresh and first load replace the list.
                if (isLoadMore) {
                    adapter.addData(msgList);
                } else {
                    adapter.setData(msgList);
                }
                // An empty page ends paging and returns before the title is updated.
                if (msgList.size() == 0) {
                    isLastPage = true;
                    listview.setPullLoadEnable(false);
                    return;
                }
            }

            // Example: dataCount 23 with two pages of 10 loaded gives 20 rows, so loading stays
            // enabled; after the third page 23 rows reach the count and loading is disabled.
            if (adapter.getCount() >= dataCount) {
                isLastPage = true;
                listview.setPullLoadEnable(false);
            } else {
                isLastPage = false;
                listview.setPullLoadEnable(true);
            }

            // With unReadCount 3 the title becomes msgTypeStr followed by "(3)", and the host
            // keeps the same string in its titleStr.
            if (((MsgListPrivateActivity) getActivity()).unReadCount >= 1) {
                titleStr = msgTypeStr + "(" + ((MsgListPrivateActivity) getActivity()).unReadCount + ")";
                ((MsgListPrivateActivity) getActivity()).titleStr = titleStr;
                tvTitle.setText(titleStr);
            } else {
                tvTitle.setText(msgTypeStr);
            }
        }
    }

    /**
     * Advances the tapped or swiped row's state and unread count; the title is only changed when
     * updateMsgReaded returns a non-empty string.
     */
    private void handlerMarkReaded() {
        String tStr = updateMsgReaded(actionPosition, actionMsg, false);
        if (!TextUtils.isEmpty(tStr)) {
            tvTitle.setText(tStr);
        }

    }

    /**
     * Removes the row first, then lowers the unread count if the removed message was unread; the
     * isDeleteMsg argument keeps updateMsgReaded from writing to the removed position.
     */
    private void handlerDeleteMsg() {
        if (actionPosition >= 0) {
            adapter.removeData(actionPosition);
            String str = updateMsgReaded(actionPosition, actionMsg, true);
            if (!TextUtils.isEmpty(str)) {
                tvTitle.setText(str);

            }
        }
    }

    /**
     * Leaves edit mode on the host and clears selectFlag before walking the selection, so redrawn
     * rows no longer force their checkboxes.
     */
    private void handlerMarkBatchReaded() {
        ((MsgListPrivateActivity) getActivity()).isEditMode = false;
        ((MsgListPrivateActivity) getActivity()).setIsEditModeView();
        ((MsgListPrivateActivity) getActivity()).setDisable();
        selectFlag = 0;
        adapter.notifyDataSetChanged();
        String str = "";
        for (MessageBean msg : selectMsgs) {
            if (msg != null) {
                // Each message carries the adapter position recorded when it was selected; only
                // the last returned title is applied, and it reflects the final decremented count.
                str = updateMsgReaded(msg.position, msg, false);
            }
        }
        if (!TextUtils.isEmpty(str)) {
            tvTitle.setText(str);
        }
        // Starts a fresh empty selection for the next edit session.
        selectMsgs = new CopyOnWriteArrayList<MessageBean>();
    }

    private void handlerBatchDel() {
        ((MsgListPrivateActivity) getActivity()).isEditMode = false;
        ((MsgListPrivateActivity) getActivity()).setIsEditModeView();
        ((MsgListPrivateActivity) getActivity()).setDisable();
        selectFlag = 0;
        adapter.notifyDataSetChanged();
        List<MessageBean> data = (List<MessageBean>) adapter.getData();
        List<MessageBean> subList = new ArrayList<MessageBean>();
        String str = "";
        for (MessageBean msg : selectMsgs) {
            if (msg != null) {
                subList.add(msg);
                // With isDeleteMsg true the stored position is only checked for being
                // non-negative, so positions shifted by the removal do not matter.
                str = updateMsgReaded(msg.position, msg, true);
            }
        }
        // Drops the selected messages from the loaded list and sets it again, which also
        // reallocates isCheckedArray to the new size.
        data.removeAll(subList);
        adapter.setData(data);
        selectMsgs = new CopyOnWriteArrayList<MessageBean>();
        if (!TextUtils.isEmpty(str)) {
            tvTitle.setText(str);
        }
    }

    /**
     * Returns the title to show after one message is read or deleted. Example: state "17" and
     * unReadCount 2 gives state "18", unReadCount 1 and msgTypeStr plus "(1)"; a state outside the
     * unread set returns the current titleStr unchanged. The state must be a numeric string for
     * Integer.parseInt.
     */
    private String updateMsgReaded(int position, MessageBean msg, boolean isDeleteMsg) {
        if (msg == null || position < 0) {
            return null;
        }
        int state = Integer.parseInt(msg.getState());
        // only these states count as unread; the read state is the next value
        if (1 == state || 17 == state || 33 == state) {
            if (!isDeleteMsg) {
                int currentState = state + 1;
                msg.setState("" + currentState);
                adapter.updateData(position, msg);
            }
            // When the count is already below 1 nothing is decremented and the plain msgTypeStr is
            // returned.
            if (((MsgListPrivateActivity) getActivity()).unReadCount >= 1) {
                ((MsgListPrivateActivity) getActivity()).unReadCount--;
                if (((MsgListPrivateActivity) getActivity()).unReadCount > 0) {
                    titleStr = msgTypeStr + "(" + ((MsgListPrivateActivity) getActivity()).unReadCount + ")";
                } else {
                    titleStr = msgTypeStr;
                }

                ((MsgListPrivateActivity) getActivity()).titleStr = titleStr;

                return titleStr;
            } else {
                return msgTypeStr;
            }
        }
        return titleStr;
    }


    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position is turned into an adapter index by subtracting one, and
            // actionPosition keeps that index for the detail result.
            MessageBean msg = adapter.getItem(position - 1);
            if (msg == null) {
                return;
            }
            actionMsg = msg;
            actionPosition = position - 1;
            Intent intent = new Intent(getActivity(), MsgDetailsPrivateActivity.class).addFlags(flag);
            intent.putExtra("message", msg);
            // Started from the host activity with REQUEST_CODE_DETAILS; the message is passed as
            // the "message" extra.
            getActivity().startActivityForResult(intent, REQUEST_CODE_DETAILS);
        }
    };

    IXListViewListener listViewListener = new IXListViewListener() {
        @Override
        public void onRefresh() {
            isLoadMore = false;
            pageNum = 0;
            // Refresh passes true only to avoid the progress dialog, since pull-to-refresh already
            // shows its own indicator.
            initData(pageNum, true);
        }

        @Override
        public void onLoadMore() {
            // Once handlerMsgList has marked the last page, load-more only shows a toast and
            // disables further loading.
            if (!isLastPage) {
                isLoadMore = true;
                pageNum++;
                initData(pageNum, true);
            } else {
                ToastUtils.show(getActivity(), getResources().getString(R.string.toast_last_page));
                listview.setPullLoadEnable(false);
            }
            ((XieZhuBaseActivity) MsgListPrivateFragment.this.getActivity()).swipeMenuStopLoadMore(listview, myHandler);
        }
    };

    /**
     * Builds message rows with a view holder and loads avatars with a shared image loader; the
     * avatar options show the default image while loading, for empty URIs and on failure.
     */
    class MsgAdapter extends XieZhuBaseAdapter<MessageBean> {
        private Context context;

        public ImageLoader imageLoader;
        public DisplayImageOptions avatarOptions;

        public MsgAdapter(Context context) {
            super();
            this.context = context;
            imageLoader = ImageLoader.getInstance();

            avatarOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.newsimg_default).showImageForEmptyUri(R.drawable.newsimg_default)
                    .showImageOnFail(R.drawable.newsimg_default).cacheInMemory(true).resetViewBeforeLoading(true)
                    .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        }

        @Override
        public void setData(List<MessageBean> data) {
            super.setData(data);
            // A fresh array sized to the new list clears every checked flag.
            isCheckedArray = new boolean[data.size()];
        }

        @Override
        public void addData(List<MessageBean> data) {
            super.addData(data);
            // Sized to the whole list after appending, so flags for earlier rows are cleared as
            // well.
            isCheckedArray = new boolean[this.data.size()];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_private, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tvState = (ImageView) convertView.findViewById(R.id.iv_unread);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvUserCount = (TextView) convertView.findViewById(R.id.tv_user_num);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.ivAttach = (ImageView) convertView.findViewById(R.id.iv_attach);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MessageBean msg = (MessageBean) getItem(position);
            if (msg != null) {
                // The unread marker is shown only for state "1".
                if ("1".equals(msg.getState())) {
                    holder.tvState.setVisibility(View.VISIBLE);
                } else {
                    holder.tvState.setVisibility(View.GONE);
                }
                MessageDetailBean detail = msg.getDetail();
                if (detail != null) {
                    holder.tvContent.setText(detail.getSubject());
                    holder.tvTime.setText(DateUtil.formatTime(detail.getTimestamp(), "yyyy-MM-dd"));
                    setAttachView(detail.getWidgets(), holder.ivAttach);
                    setUserInfoToView(detail, holder);
                    // The checkbox is set up per row so its listener always refers to this row's
                    // message and position.
                    setAdapterCheckbox(holder.checkBox, msg, position);
                }
            }
            return convertView;
        }

        /**
         * Shows the attachment icon when at least one widget has type "2", and hides it for a null
         * or empty widget list.
         */
        private void setAttachView(List<MessageWidget> widgets, ImageView iv) {
            if (StringUtil.isListEmpty(widgets)) {
                iv.setVisibility(View.GONE);
            } else {
                List<MessageWidget> annexList = new ArrayList<MessageWidget>();
                for (MessageWidget widget : widgets) {
                    if ("2".equals(widget.getType())) {
                        annexList.add(widget);
                    }
                }
                if (StringUtil.isListEmpty(annexList)) {
                    iv.setVisibility(View.GONE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                }
            }
        }

        private void setUserInfoToView(MessageDetailBean detail, ViewHolder viewHolder) {
            // Receive mode shows the sender's name and an avatar URL built from the base URL, the
            // sender id and "/120"; nothing is set when the sender or the name is missing.
            if (FLAG_RECEIVE == flag) {
                User user = detail.getFrom();
                if (user != null && !TextUtils.isEmpty(user.getName())) {
                    viewHolder.tvUsername.setText(user.getName());
                    if (!TextUtils.isEmpty(user.getId())) {
                        imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + user.getId() + "/" + 120,
                                viewHolder.ivAvatar, avatarOptions);
                    }
                }
            }
            // Send mode joins recipient names with ", ", e.g. A, B, C gives "A, B, C" with the
            // count label "等3人"; two or fewer recipients clear the label, and the avatar is the
            // first recipient's.
            if (FLAG_SEND == flag) {
                List<User> userList = detail.getTo();
                if (!StringUtil.isListEmpty(userList)) {
                    User user;
                    String userName = "";
                    for (int i = 0; i < userList.size(); i++) {
                        user = userList.get(i);
                        if (i == userList.size() - 1) {
                            userName += user.getName();
                        } else {
                            userName += user.getName() + ", ";
                        }
                    }
                    viewHolder.tvUsername.setText(userName);
                    if (userList.size() > 2) {
                        viewHolder.tvUserCount.setText("等" + userList.size() + "人");
                    } else {
                        viewHolder.tvUserCount.setText("");
                    }
                    if (!TextUtils.isEmpty(userList.get(0).getId())) {
                        imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + userList.get(0).getId() + "/" + 120,
                                viewHolder.ivAvatar, avatarOptions);
                    }
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        final class ViewHolder {
            ImageView ivAvatar;
            ImageView tvState;
            TextView tvUsername;
            TextView tvContent;
            TextView tvUserCount;
            TextView tvTime;
            ImageView ivAttach;
            CheckBox checkBox;
        }
    }

    /**
     * Outside edit mode the checkbox is hidden. The listener is attached before any setChecked
     * call so that programmatic changes also update the selection.
     */
    private void setAdapterCheckbox(CheckBox checkBox, final MessageBean msg, final int position) {
        if (!((MsgListPrivateActivity) getActivity()).isEditMode) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking a row during select-all first turns the whole loaded list into
                    // the selection and clears selectFlag, then removes this row; e.g. five rows
                    // with one unchecked leave four selected.
                    if (!isChecked && SELECT_ALL == selectFlag) {
                        List<MessageBean> data = (List<MessageBean>) adapter.getData();
                        for (int i = 0; i < data.size(); i++) {
                            data.get(i).isSelect = true;
                            data.get(i).position = i;
                        }
                        selectMsgs = new CopyOnWriteArrayList<MessageBean>(data);
                        selectFlag = 0;
                    }
                    isCheckedArray[position] = isChecked;
                    msg.isSelect = isChecked;
                    msg.position = position;
                    if (isChecked) {
                        // The contains checks keep the selection free of duplicates and skip
                        // removing what is absent.
                        if (!selectMsgs.contains(msg)) {
                            selectMsgs.add(msg);
                        }
                    } else {
                        if (selectMsgs.contains(msg)) {
                            selectMsgs.remove(msg);
                        }
                    }
                    handlerView();
                }
            });
            // toggle so the listener always fires for select / unselect all
            if (SELECT_ALL == selectFlag) {
                checkBox.setChecked(false);
                checkBox.setChecked(true);
            } else if (UNSELECT_ALL == selectFlag) {
                checkBox.setChecked(true);
                checkBox.setChecked(false);
            } else {
                // Without a select or unselect-all request, the checkbox is restored from
                // selectMsgs by matching non-empty ids, since a recycled row view may still show
                // another row's state.
                if (selectMsgs != null && selectMsgs.size() > 0) {
                    boolean isContain = false;
                    for (MessageBean msgInner : selectMsgs) {
                        if (!TextUtils.isEmpty(msgInner.getId()) && !TextUtils.isEmpty(msg.getId()) && msgInner.getId().equals(msg.getId())) {
                            isContain = true;
                            break;
                        }
                    }
                    if (isContain) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                } else {
                    checkBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Handles replies for every request; its single flag is overwritten before each request, so a
     * reply is dispatched by whatever flag is set when it arrives.
     */
    class MyHandler extends Handler {

        private int flag;

        public void setFlag(int flag) {
            this.flag = flag;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Replies arriving after the fragment has left its activity are ignored.
            if (MsgListPrivateFragment.this.getActivity() == null) {
                return;
            }
            ((XieZhuBaseActivity) MsgListPrivateFragment.this.getActivity()).swipeMenuStopRefresh(listview, this);
            switch (msg.what) {
                case -1:
                    // Rolls back the page counter only for a failed load-more of the list, so the
                    // same page is requested again next time.
                    if (FLAG_GET_LIST == flag && isLoadMore && pageNum > 0) {
                        pageNum--;
                    }
                    if (msg.obj != null) {
                        DialogUtil.showDialog(getActivity(), 0, getString(R.string.request_error), 0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.COMMONMETHOD:
                    ProgressUtil.dismissProgressDialog();
                    // Success is routed by the pending-request flag to the matching handler
                    // method.
                    switch (flag) {
                        case FLAG_GET_LIST:
                            String resultJson = msg.obj.toString();
                            handlerMsgList(resultJson);
                            break;
                        case FLAG_MARK_REWADED:
                            handlerMarkReaded();

                            break;
                        case FLAG_DEL_MSG:
                            handlerDeleteMsg();
                            break;
                        case FLAG_BATCH_MARK_REWADED:
                            handlerMarkBatchReaded();
                            break;
                        case FLAG_BATCH_DELETE:
                            handlerBatchDel();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        getActivity();
        // Cancelled results are ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_DETAILS:
                // A read result applies the same local mark-read as a swipe, using actionMsg and
                // actionPosition set when the row was tapped.
                if (MsgDetailsPrivateActivity.RESULT_CODE_READED == resultCode) {
                    handlerMarkReaded();
                }
                // A refresh result replaces the row at actionPosition with the bean returned in
                // the "msgBean" extra.
                if (MsgDetailsPrivateActivity.RESULT_CODE_REFRESH == resultCode && data != null) {
                    actionMsg = (MessageBean) data.getSerializableExtra("msgBean");
                    adapter.updateData(actionPosition, actionMsg);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
