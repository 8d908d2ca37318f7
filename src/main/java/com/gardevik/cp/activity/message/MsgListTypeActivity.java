package com.gardevik.cp.activity.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.bean.MessageDetailBean;
import com.gardevik.cp.bean.MessageTypeBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.swipemenu.pulltorefresh.interfaces.IXListViewListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.bean.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.OnMenuItemClickListener;
import com.handmark.pulltorefresh.library.swipemenu.swipemenu.interfaces.SwipeMenuCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息分类列表
 */
public class MsgListTypeActivity extends XieZhuBaseActivity {
    private PullToRefreshSwipeMenuListView listview;
    private TextView tvNoData;
    private TaskMsgAdapter adapter;
    /**
     * -1 means no row is pending. The swipe menu sets this together with actionMsg, and
     * handlerMarkReaded reads both when the mark-read request succeeds.
     */
    private int actionPosition = -1;
    private MessageTypeBean actionMsg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_list_type);
        initTitle();
        initView();
        setUmengStatistical("MessageList");
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData(false);
    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(getResources().getString(R.string.msg_title));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.msg_send));
        titleRightText.setOnClickListener(onClickListener);
    }


    private void initView() {
        listview = (PullToRefreshSwipeMenuListView) this.findViewById(R.id.listview);
        tvNoData = (TextView) this.findViewById(R.id.tv_nodate);
        listview.setEmptyView(tvNoData);
        adapter = new TaskMsgAdapter(this);
        listview.setPullRefreshEnable(true);
        // Only pull-down refresh is enabled because the whole list arrives in one response.
        // onLoadMore is left empty to match.
        listview.setPullLoadEnable(false);
        listview.setXListViewListener(listViewListener);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);

        initSwipeView();
    }

    private void initSwipeView() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                //设置标记已读按钮
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                openItem.setBackground(R.color.oneself_item_font_color_gray);
                openItem.setWidth(SystemUtil.dip2px(MsgListTypeActivity.this, 80));
                openItem.setTitle(getResources().getString(R.string.msg_mark_read));
                openItem.setTitleSize(15);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };
        listview.setMenuCreator(creator);
        listview.setOnMenuItemClickListener(onMenuClickListener);
    }

    /**
     * When isRefresh is true, the pull header already shows progress, so no dialog is opened. On
     * success, customResponse does not close the dialog; the adapter's latest-message callback
     * dismisses it.
     */
    private void initData(boolean isRefresh) {
        if (!isRefresh) {
            ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        }

        // Requests per-service counts with the unread flag as the s parameter.
        String url = String.format("http://msg.example/api/inbox/%1$s/service/count?s=%2$s&version=2", Constants.currentUserId, MessageTypeBean.FLAG_UNREAD + "");

        okHttpUtils.enqueueAsyGet(url, "msgType", new OkHttpCallBack(this, customResponse), true);
    }

    /**
     * The service type decides the target screen. The two checks are independent, and TYPE_MESSAGE
     * opens the private list. The type and unread count travel as the extras "msgType" and
     * "unReadCount".
     */
    private void handlerNextActivity(MessageTypeBean msgTypeBean) {
        String type = msgTypeBean.getService();
        int unReadCount = msgTypeBean.getCount();
        Intent intent = new Intent();
        if (MessageTypeBean.TYPE_COQUI.equals(type)
                || MessageTypeBean.TYPE_MARKUP.equals(type)
                || MessageTypeBean.TYPE_WORKSPACE.equals(type)
                || MessageTypeBean.TYPE_SYSTEM.equals(type)
                || MessageTypeBean.TYPE_APPLICATION.equals(type)) {
            intent.setClass(this, MsgListCommonActivity.class);
        }
        if (MessageTypeBean.TYPE_MESSAGE.equals(type)) {
            intent.setClass(this, MsgListPrivateActivity.class);
        }
        intent.putExtra("msgType", type).putExtra("unReadCount", unReadCount);
        startActivity(intent);

    }

    /**
     * Asks the server to set every message of this service type to STATE_READED. The local row
     * changes only after a successful response.
     */
    private void markTypeReaded(String type) {
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
        String url = String.format("http://msg.example/api/inbox/%1$s/service/%2$s/message?action=%3$s", Constants.currentUserId, type, MessageDetailBean.STATE_READED);
        okHttpUtils.enqueueAsyPost(url, null, "type readed", new OkHttpCallBack(this, readResponse), true);
    }

    /**
     * Patches the row in place instead of reloading the list. Nothing happens unless a swipe
     * action has recorded both the bean and its position.
     */
    private void handlerMarkReaded() {
        if (actionMsg != null && actionPosition >= 0) {
            actionMsg.setCount(0);//标记已读，将未读数置为0
            adapter.updateData(actionPosition, actionMsg);
        }
    }

    /**
     * Empty text, a null parse result or an empty list leaves the current rows as they are. Only a
     * non-empty list replaces the data.
     */
    private void handlerTypeList(String obj) {
        if (!TextUtils.isEmpty(obj)) {
            List<MessageTypeBean> messageTypeBeans = FastJsonUtils.parseJsonToEntityList(obj, MessageTypeBean.class);
            if (messageTypeBeans != null && messageTypeBeans.size() > 0) {
                adapter.setData(messageTypeBeans);
            }
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.right_text:
                    Intent intent = new Intent(MsgListTypeActivity.this, MsgCreateActivity.class).setFlags(MsgCreateActivity.FLAG_SEND_MSG);
                    intent.putExtra("fromClass", MsgListTypeActivity.class.getName());
                    startActivity(intent);
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts one to turn the click position into an adapter index. The swipe-menu
            // callback below uses its position unchanged. Rows with no service are ignored.
            MessageTypeBean msgTypeBean = (MessageTypeBean) adapter.getItem(position - 1);
            if (msgTypeBean == null || TextUtils.isEmpty(msgTypeBean.getService())) {
                return;
            }
            handlerNextActivity(msgTypeBean);
        }
    };

    OnMenuItemClickListener onMenuClickListener = new OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            final MessageTypeBean msgTypeBean = (MessageTypeBean) adapter.getItem(position);
            if (msgTypeBean == null || TextUtils.isEmpty(msgTypeBean.getService())) {
                return;
            }
            // Recorded before the request so that readResponse knows which row to zero when it
            // succeeds.
            actionMsg = msgTypeBean;
            actionPosition = position;
            switch (index) {
                // Index 0 is the only menu item, the mark-read button built in initSwipeView.
                case 0://标记已读
                    markTypeReaded(msgTypeBean.getService());
                    break;
            }
        }
    };

    IXListViewListener listViewListener = new IXListViewListener() {
        @Override
        public void onRefresh() {
            initData(true);
        }

        @Override
        public void onLoadMore() {
        }
    };

    IOkHttpResponse readResponse = new IOkHttpResponse() {
        @Override
        public void onResponseFailed() {
            // Every callback stops the refresh header and closes the dialog, so neither stays up
            // after a failure.
            swipeMenuStopRefresh(listview, new Handler());
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgListTypeActivity.this,getString(R.string.taskdetails_text16),Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody responseBody) {
            swipeMenuStopRefresh(listview,new Handler());
            ProgressUtil.dismissProgressDialog();
            LogMgr.d("******onResponseSuccess");
            handlerMarkReaded();
        }
    };

    IOkHttpResponse customResponse = new IOkHttpResponse() {
        @Override
        public void onResponseFailed() {
            swipeMenuStopRefresh(listview, new Handler());
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MsgListTypeActivity.this,getString(R.string.taskdetails_text16),Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody responseBody) {
            // Ends the pull header whether the load came from a pull or from onResume.
            swipeMenuStopRefresh(listview, new Handler());
            LogMgr.d("******onResponseSuccess");
            if (responseBody != null && responseBody.getData() != null && !TextUtils.isEmpty(responseBody.getData().toString())) {
                String obj = responseBody.getData().toString();
                LogMgr.d("response==obj==" + obj);
                if(!TextUtils.isEmpty(obj)) {
                    handlerTypeList(obj);
                }
            }
        }
    };

    /**
     * For each type row, shows its badge, title and icon. It then fetches that type's latest
     * message to fill the content and time fields.
     */
    class TaskMsgAdapter extends XieZhuBaseAdapter<MessageTypeBean> {

        /**
         * Parallel lists: typeList.get(i) is the service of the holder at viewHolderList.get(i).
         * getView appends both entries together on each bind, and only setData clears them, so
         * they keep equal length.
         */
        private List<String> typeList = new ArrayList<>();
        private List<ViewHolder> viewHolderList = new ArrayList<>();

        private Context context;

        public TaskMsgAdapter(Context context) {
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void setData(List<MessageTypeBean> list) {
            // Clears both lists before new data arrives so that stale holders from the old rows
            // are not matched by later responses.
            typeList.clear();
            viewHolderList.clear();
            super.setData(list);
        }

        @Override
        public void addData(List<MessageTypeBean> list) {
            super.addData(list);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_type, null);
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final MessageTypeBean msgTypeBean = (MessageTypeBean) getItem(position);
            viewHolder.tvCount.setVisibility(View.VISIBLE);
            if (msgTypeBean != null) {
                String type = msgTypeBean.getService();
                int unReadCount = msgTypeBean.getCount();
                // Badge rule: 0 or less hides it, 1 to 99 shows the number, and above 99 shows
                // "99+". For example, 150 shows as "99+".
                if (unReadCount > 0) {
                    viewHolder.tvCount.setVisibility(View.VISIBLE);
                    if (unReadCount <= 99) {
                        viewHolder.tvCount.setText(unReadCount + "");
                    } else {
                        viewHolder.tvCount.setText("99+");
                    }
                } else {
                    viewHolder.tvCount.setVisibility(View.GONE);
                }
                // Only rows with a service name are tracked and fetched. An unknown type keeps
                // whatever title and icon the recycled view had.
                if (!TextUtils.isEmpty(type)) {
                    typeList.add(type);
                    // Starts as empty on every bind. The row shows "无" until a latest-message
                    // response for its type clears this flag.
                    viewHolder.isEmptyData = true;
                    viewHolderList.add(viewHolder);
                    if (MessageTypeBean.TYPE_MESSAGE.equals(type)) {
                        viewHolder.tvTitle.setText(MsgListTypeActivity.this.getResources().getString(R.string.msg_type_msg));
                        viewHolder.ivIcon.setImageResource(R.drawable.icon_msg_message);
                    } else if (MessageTypeBean.TYPE_COQUI.equals(type)) {
                        viewHolder.tvTitle.setText(MsgListTypeActivity.this.getResources().getString(R.string.msg_type_task));
                        viewHolder.ivIcon.setImageResource(R.drawable.icon_msg_task);
                    } else if (MessageTypeBean.TYPE_MARKUP.equals(type)) {
                        viewHolder.tvTitle.setText(MsgListTypeActivity.this.getResources().getString(R.string.msg_type_markup));
                        viewHolder.ivIcon.setImageResource(R.drawable.icon_msg_markup);
                    } else if (MessageTypeBean.TYPE_WORKSPACE.equals(type)) {
                        viewHolder.tvTitle.setText(MsgListTypeActivity.this.getResources().getString(R.string.msg_type_workspace));
                        viewHolder.ivIcon.setImageResource(R.drawable.icon_msg_workspace);
                    } else if (MessageTypeBean.TYPE_SYSTEM.equals(type)) {
                        viewHolder.tvTitle.setText(MsgListTypeActivity.this.getResources().getString(R.string.msg_type_sys));
                        viewHolder.ivIcon.setImageResource(R.drawable.icon_msg_system);
                    } else if (MessageTypeBean.TYPE_APPLICATION.equals(type)) {
                        viewHolder.tvTitle.setText(MsgListTypeActivity.this.getResources().getString(R.string.msg_type_application));
                        viewHolder.ivIcon.setImageResource(R.drawable.icon_msg_application);
                    }


                    // One latest-message request is sent on every bind of a typed row, so
                    // scrolling or redrawing sends it again.
                    String url = String.format("http://msg.example/api/inbox/%1$s/service/%2$s/message/latest", Constants.currentUserId, type);
                    MsgListTypeActivity.this.okHttpUtils.enqueueAsyGet(url, "lastest msg", new OkHttpCallBack(MsgListTypeActivity.this, response), true);
                    // Writes the "无" placeholder into every holder still waiting, including the
                    // one just bound.
                    setEmptyView();
                }
            }

            return convertView;
        }

        private void setEmptyView() {
            for (ViewHolder viewHolder : viewHolderList) {
                if (viewHolder.isEmptyData) {
                    viewHolder.tvContent.setText("无");
                    viewHolder.tvTime.setText("");
                }
            }
        }

        /**
         * One callback serves all rows. The response is matched to rows by its serviceId rather
         * than by request, and every tracked holder with that type is filled.
         */
        IOkHttpResponse response = new IOkHttpResponse() {
            @Override
            public void onResponseFailed() {
                ProgressUtil.dismissProgressDialog();
                Toast.makeText(MsgListTypeActivity.this,MsgListTypeActivity.this.getString(R.string.taskdetails_text16),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponseSuccess(HttpResponseBody responseBody) {
                // Closes the dialog opened by initData(false). Any latest-message response may do
                // so.
                ProgressUtil.dismissProgressDialog();
                if (responseBody != null && responseBody.getData() != null && !TextUtils.isEmpty(responseBody.getData().toString())) {
                    String obj = responseBody.getData().toString();
                    if(!TextUtils.isEmpty(obj)) {
                        MessageBean messageBean = FastJsonUtils.fromJson(obj, MessageBean.class);
                        if (messageBean != null && messageBean.getDetail() != null && !TextUtils.isEmpty(messageBean.getDetail().getServiceId())) {
                            MessageDetailBean messageDetailBean = messageBean.getDetail();
                            String service = messageDetailBean.getServiceId();
                            for (int i = 0; i < typeList.size(); i++) {
                                ViewHolder viewHolder = viewHolderList.get(i);
                                if (service.equals(typeList.get(i))) {
                                    viewHolder.isEmptyData = false;
                                    viewHolder.tvContent.setText(messageDetailBean.getSubject());
                                    // Shows only the date part of the timestamp, as yyyy-MM-dd.
                                    viewHolder.tvTime.setText(DateUtil.formatTime(messageDetailBean.getTimestamp(),"yyyy-MM-dd"));
                                }
                            }
                        }
                    }
                }
            }
        };

        final class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            TextView tvContent;
            TextView tvCount;
            TextView tvTime;
            boolean isEmptyData = true;
        }
    }
}
