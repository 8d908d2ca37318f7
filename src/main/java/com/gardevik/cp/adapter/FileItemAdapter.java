/*
 * Shows a list of FileItem entries, each row with a type icon, a name, a date line and a selection
 * check box whose visibility follows chooseImg_visible. The single click listener passed to the
 * constructor is shared by every check box. The row position is stored as the box's tag so that
 * the listener can tell the rows apart.
 */
package com.gardevik.cp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;

import java.util.Date;
import java.util.List;

public class FileItemAdapter extends BaseAdapter {

	public List<FileItem> files;
	private LayoutInflater inflater;
	/**
	 * Read on each getView call, so a change appears only on rows drawn after the list is
	 * refreshed.
	 */
	public boolean chooseImg_visible = false;
	private View.OnClickListener listener;

	public FileItemAdapter(Context context, List<FileItem> items,
			View.OnClickListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.files = items;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused.
		convertView = inflater.inflate(R.layout.file_item, parent, false);

		CheckBox iv_file_choose = (CheckBox) convertView
				.findViewById(R.id.iv_file_choose);
		if (chooseImg_visible) {
			iv_file_choose.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the box's space, so rows stay aligned whether or
			// not it is shown.
			iv_file_choose.setVisibility(View.INVISIBLE);
		}
		ImageView iv_file_icon = (ImageView) convertView
				.findViewById(R.id.iv_file_icon);
		TextView tv_file_name = (TextView) convertView
				.findViewById(R.id.tv_file_name);
		TextView tv_file_msg = (TextView) convertView
				.findViewById(R.id.tv_file_msg);
		FileItem item = files.get(position);
		if (item.isFolder()) {
			iv_file_icon.setImageResource(R.drawable.folder);
			tv_file_name.setText(item.getName());
		} else {

			iv_file_icon.setImageResource(Util.getFileIcon(item.getExtension()));
			// A null or blank extension adds nothing, e.g. name "report" with extension "pdf"
			// shows "report.pdf", and with "  " shows "report".
			tv_file_name.setText(item.getName()
					+ ((item.getExtension() == null || ""
							.equals(item.getExtension().trim())) ? ""
							: ("." + item.getExtension())));
		}
		tv_file_msg.setVisibility(View.VISIBLE);
		if (item.isFolder()) {
			tv_file_msg.setText(Util.getDateString(new Date(item
					.getCreateTime())));
		} else {
			// Files add four spaces and the formatted size after the date, while folders show the
			// date alone.
			tv_file_msg.setText(Util.getDateString(
					new Date(item.getCreateTime())).concat("    ")
					.concat(Util.convertFileSize(item.getSize())));
		}
		iv_file_choose.setOnClickListener(listener);
		// This position tag is what the shared listener reads to find which row's box was clicked.
		iv_file_choose.setTag(position);

		return convertView;
	}

}
