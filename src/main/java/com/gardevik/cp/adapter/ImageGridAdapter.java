/*
 * Grid adapter for picking images: each cell shows an ImageItem's thumbnail, falling back to the
 * full image path, through Universal Image Loader, and tapping toggles its selection. Selection
 * state lives on the item itself, while the adapter keeps a running count and a map of image id to
 * path for the caller to read. When the limit of nine is reached, a further new pick is refused
 * and a message is posted to the screen's Handler; each accepted change reports the new count
 * through TextCallback.
 */
package com.gardevik.cp.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gardevik.cp.bean.ImageItem;
import com.gardevik.cp.view.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选图界面的图片网格适配器：点击图片选中/取消，已选图片的路径保存在 map 中
 */
public class ImageGridAdapter extends BaseAdapter {

	/** 一次最多选中的张数 */
	private static final int MAX_SELECT = 9;
	/** 超过最多张数时发给界面的消息 */
	private static final int MSG_OVER_LIMIT = 10000065;

	private Activity act;
	private List<ImageItem> dataList;
	private Handler mHandler;
	private TextCallback textcallback = null;
	/**
	 * Counts the selections and deselections made through this adapter, starting at zero; the
	 * limit check and the callback both read it.
	 */
	private int selectTotal = 0;

	/** 已选图片：key 为图片 id，value 为图片路径 */
	public Map<String, String> map = new HashMap<String, String>();

	/**
	 * 选中张数变化时的回调
	 */
	public static interface TextCallback {
		public void onListen(int count);
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		this.dataList = list;
		this.mHandler = mHandler;
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		private ImageView iv;
		private ImageView selected;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The standard view-holder pattern: a recycled convertView already carries its Holder as
		// its tag, so findViewById runs only for new cells.
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image_grid_imgv);
			holder.selected = (ImageView) convertView.findViewById(R.id.image_grid_selected);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ImageItem item = dataList.get(position);
		// The thumbnail path is preferred when present; otherwise the full image is decoded for
		// the cell.
		String path = item.thumbnailPath != null ? item.thumbnailPath : item.imagePath;
		ImageLoader.getInstance().displayImage("file://" + path, holder.iv);
		// Set on every bind, because a recycled cell may still show the previous item's tick.
		holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		// A new listener is attached on each bind so it captures this position's item and holder
		// rather than those of the cell's earlier item.
		holder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nine already selected, tapping an unselected image only posts the limit
				// message; tapping a selected one still passes and deselects it, dropping the
				// count to eight.
				if (!item.isSelected && selectTotal >= MAX_SELECT) {
					// 超过上限：通知界面提示，不再选中
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MSG_OVER_LIMIT);
					}
					return;
				}
				// The flag, the count and the map change together so the three stay consistent for
				// later taps.
				item.isSelected = !item.isSelected;
				if (item.isSelected) {
					selectTotal++;
					map.put(item.imageId, item.imagePath);
				} else {
					selectTotal--;
					map.remove(item.imageId);
				}
				holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				if (textcallback != null) {
					textcallback.onListen(selectTotal);
				}
			}
		});
		return convertView;
	}
}
