package com.gardevik.cp.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息回执列表
 */
public class MsgReceiptListActivity extends XieZhuBaseActivity {
    private ListView listview;
    private TextView tvCount;
    private CustomAdapter adapter;
    /**
     * Shown as passed in the intent, not counted from the list.
     */
    private String receiptCount;
    private List<MessageBean.ReceipterBean> receipts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_receipt_list);
        getIntentData();
        initTitle();
        initView();
    }

    /**
     * With no intent, receipts stays an empty list and receiptCount stays null. If the intent
     * lacks the "receipts" extra, receipts becomes null instead of the empty list.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        receiptCount = intent.getStringExtra("receiptCount");
        receipts = (List<MessageBean.ReceipterBean>) intent.getSerializableExtra("receipts");

    }

    private void initTitle() {
        initTitleView(null);
        titleText.setText(getResources().getString(R.string.msg_receipt));
    }

    private void initView() {
        listview = (ListView) this.findViewById(R.id.listview);
        tvCount = (TextView) findViewById(R.id.tv_count);
        View emptyView = initEmptyView(getResources().getString(R.string.receipt_no_data));
        listview.setEmptyView(emptyView);
        adapter = new CustomAdapter(this);
        listview.setAdapter(adapter);
        // The list is set once. This screen has no refresh or request of its own.
        adapter.setData(receipts);
        tvCount.setText(receiptCount);

    }


    class CustomAdapter extends XieZhuBaseAdapter<MessageBean.ReceipterBean> {

        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_receipt, null);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            MessageBean.ReceipterBean receipter = (MessageBean.ReceipterBean) getItem(position);
            if (receipter != null) {
                viewHolder.tvName.setText(receipter.userName);
                // These paints belong to recycled views, so the bold state is set in both
                // branches. Otherwise an unacknowledged row's bold text would carry over to an
                // acknowledged one.
                TextPaint namePaint = viewHolder.tvName.getPaint();
                TextPaint statePaint = viewHolder.tvState.getPaint();
                if (receipter.acknowledged) {
                    namePaint.setFakeBoldText(false);
                    statePaint.setFakeBoldText(false);
                    viewHolder.tvState.setText(context.getResources().getString(R.string.receipt_alraedy));
                    // A time of 0 or less is not formatted. Otherwise it shows as yyyy-MM-dd
                    // HH:mm.
                    if (receipter.time > 0) {
                        viewHolder.tvTime.setText(DateUtil.getDateString(receipter.time, "yyyy-MM-dd HH:mm"));
                    } else {
                        viewHolder.tvTime.setText("");
                    }
                } else {
                    // Cleared here because a recycled view may still hold the time of an
                    // acknowledged receipt.
                    viewHolder.tvTime.setText("");
                    viewHolder.tvState.setText(context.getResources().getString(R.string.receipt_not));
                    namePaint.setFakeBoldText(true);
                    statePaint.setFakeBoldText(true);
                }
            }
            return convertView;
        }

        final class ViewHolder {
            TextView tvName, tvState, tvTime;
        }
    }

}
