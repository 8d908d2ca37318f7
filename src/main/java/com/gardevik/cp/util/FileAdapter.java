/*
 * Backs a list of local files. items supplies the text of each row, and paths, matched by index,
 * decides whether the row gets the folder icon or an icon picked from the name's extension.
 * Inflated rows are reused through a ViewHolder kept as the view tag.
 */
package com.gardevik.cp.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.cp.view.R;

import java.io.File;
import java.util.List;

/**
 * 本地(SD 卡)文件列表的适配器：items 为显示的名称，paths 为对应的完整路径，
 * 文件夹显示文件夹图标，文件按扩展名显示图标
 */
public class FileAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> items;
	private List<String> paths;

	public FileAdapter(Context context, List<String> items, List<String> paths) {
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		// The row count follows items alone, so paths may be shorter, and rows without a path are
		// treated as files.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.classes_file_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.classes_file_icon);
			holder.name = (TextView) convertView.findViewById(R.id.classes_file_name);
			// Storing the holder as the tag lets recycled rows skip the findViewById lookups in
			// the else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String name = items.get(position);
		holder.name.setText(name);
		File file = paths != null && position < paths.size() ? new File(paths.get(position)) : null;
		if (file != null && file.isDirectory()) {
			holder.icon.setImageResource(R.drawable.icon_folder);
		} else {
			// The extension is everything after the last dot: "report.tar.gz" gives "gz", and
			// "README" gives the empty string.
			String ext = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".") + 1) : "";
			holder.icon.setImageResource(Util.getFileIcon(ext));
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
