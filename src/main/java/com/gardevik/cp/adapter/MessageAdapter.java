/*
 * Binds MessageBean items to a message row showing subject, content and time, with an indicator
 * image visible only for odd states. The same state parity gives two view types, so recycled rows
 * come from the matching pool.
 */
package com.gardevik.cp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.cp.bean.MessageBean;
import com.gardevik.cp.view.R;

import java.util.List;

/**
 * 文档名称: MessageAdapter.java <br>
 * 内容摘要: 消息列表界面适配器 <br>
 */
public class MessageAdapter extends BaseAdapter
{
	public List<MessageBean>	mDatas;

	private LayoutInflater	mInflater;

	public MessageAdapter(Context context, List<MessageBean> list)
	{
		mInflater = LayoutInflater.from(context);
		this.mDatas = list;
	}

	public int getCount()
	{
		// A null list gives an empty view; getItemViewType and getView read mDatas directly.
		if (mDatas != null)
			return mDatas.size();
		else
			return 0;
	}

	public Object getItem(int position)
	{
		if (mDatas != null)
			return mDatas.get(position);
		else
			return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public int getItemViewType(int position)
	{
		// The state is parsed as an integer; odd states map to type 0 and even states to type 1,
		// e.g. state 3 gives 0 and state 4 gives 1, matching getViewTypeCount's 2.
		String stauts = String.valueOf(Integer.valueOf(mDatas.get(position).getState()).intValue() % 2);
		if (stauts.equals("1"))
		{
			return 0;
		}
		else
			return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_msg, null);
			holder.img_msg = (ImageView) convertView.findViewById(R.id.img_msg);
			holder.text_msg_user_name = (TextView) convertView.findViewById(R.id.text_msg_user_name);
			holder.text_msg_infos = (TextView) convertView.findViewById(R.id.text_msg_infos);
			holder.text_msg_time = (TextView) convertView.findViewById(R.id.text_msg_time);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		MessageBean msessageBean = mDatas.get(position);
		if (msessageBean != null)
		{
			String stauts = String.valueOf(Integer.valueOf(msessageBean.getState()).intValue() % 2);
			if (stauts.equals("1"))
			{
				holder.img_msg.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the space the image takes.
				holder.img_msg.setVisibility(View.INVISIBLE);
			}
			// Subjects longer than 13 characters are cut to their first 13 and given "..."; e.g. a
			// 20-character subject shows 13 characters plus the dots.
			if (msessageBean.getSubject().length() > 13)
				holder.text_msg_user_name.setText(msessageBean.getSubject().substring(0, 13) + "...");
			else
				holder.text_msg_user_name.setText(msessageBean.getSubject());
			holder.text_msg_infos.setText(msessageBean.getContent());
			holder.text_msg_time.setText(msessageBean.getTime());
		}

		return convertView;
	}

	public int getViewTypeCount()
	{
		return 2;
	}

	class ViewHolder
	{

		ImageView	img_msg;
		TextView	text_msg_user_name;
		TextView	text_msg_infos;
		TextView	text_msg_time;
	}
}
