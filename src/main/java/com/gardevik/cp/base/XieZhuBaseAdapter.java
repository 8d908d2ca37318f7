/*
 * Generic list adapter base that keeps its items in one mutable list and calls
 * notifyDataSetChanged after each change, so the attached view redraws; subclasses still supply
 * getView and getItemId.
 */
package com.gardevik.cp.base;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @Description 基础适配器
 *
 *              提供基础的数据管理方法。
 *
 */
public abstract class XieZhuBaseAdapter<T> extends BaseAdapter {

	/**
	 * Never null: setData replaces a null argument with an empty list.
	 */
	protected List<T> data = new ArrayList<T>();

	/**
	 * 获取数据
	 *
	 * @return
	 */
	public List<T> getData() {
		// Returns the live list; changes made through it do not notify the view.
		return data;
	}

	/**
	 * 设置数据
	 *
	 * @param data
	 */
	public void setData(List<T> data) {
		// The caller's list is kept as is, so its later edits show up here.
		this.data = data;
		if (this.data == null) {
			this.data = new ArrayList<T>();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	/**
	 * 清空数据
	 */
	public void cleanData() {
		data.clear();
		notifyDataSetChanged();
	}

	/**
	 * The index must be in range, or set throws before any notify.
	 */
	public void updateData(int index, T data) {
        this.data.set(index, data);
        notifyDataSetChanged();
    }

	/**
	 * 添加数据
	 *
	 * @param object
	 */
	public void addData(T object) {
		data.add(object);
		notifyDataSetChanged();
	}
	/**
	 * 添加数据
	 * @param object
	 */
	public void addData(int position, T object) {
		data.add(position, object);
		notifyDataSetChanged();
	}

	/**
	 * 添加数据
	 * @param list
	 */
	public void addData(int position, List<T> list) {
		data.addAll(position, list);
		notifyDataSetChanged();
	}
	/**
	 * 添加数据列表
	 *
	 * @param list
	 */
	public void addData(List<T> list) {
		// A null list is ignored and does not notify.
		if (list == null) {
			return;
		}
		data.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * 删除数据
	 *
	 * @param object
	 */
	public void removeData(T object) {
		// Removes only the first equal element, if any.
		data.remove(object);
		notifyDataSetChanged();
	}

	/**
	 * 替换数据
	 *
	 * @param object
	 */
	public void replaceData(T object, int position) {
		List<T> list = data;
		// An out-of-range position throws; a null item at position leaves the list unchanged but
		// still notifies.
		T t = data.get(position);
		if (t != null) {
			list.remove(position);
			data = list;
			data.add(position, object);
		}
		notifyDataSetChanged();
	}

	/**
	 * 删除数据
	 *
	 * @param position
	 */
	public void removeData(int position) {
		T t = data.get(position);
		if (t != null) {
			data.remove(position);
		}
		notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        // An empty list returns null for any position; otherwise an out-of-range position throws.
        if (!data.isEmpty()) {
            return data.get(position);
        } else {
            return null;
        }
    }
}
