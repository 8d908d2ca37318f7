/*
 * Binds a list of string-keyed maps to rows inflated from one layout. On first inflation, getView
 * looks up each id in mViewIds and caches the matching ImageView, TextView and Button children in
 * a ViewCache stored as the row's tag. Recycled rows reuse that cache. setDataToView then fills
 * each cached view from the row's map, using the view's own tag as the key, and an optional
 * AdapterListeners hook may then adjust the row. addList, setData and setIsShowDelete refresh the
 * list, and onDestroy releases the held references and data.
 */
package com.gardevik.cp.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.service.AdapterListeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 通用ListView
 *
 */
public class CommonAdapter extends BaseAdapter{

	protected LayoutInflater mLayoutInflater;//Layout填充
	protected Context mContext;//Activity
	protected AdapterListeners mAdapterListeners ;//Adapter监听
	protected int mlayoutId;//List布局的Id
	public List<Map<String , Object>> dataList = new ArrayList<Map<String , Object>>();//列表数据集
	protected List<Integer> mViewIds = new ArrayList<Integer>();//List布局中的组件Id集合
	private boolean isShowDelete;//是否显示选择框


	public CommonAdapter(Context c, int layoutId, List<Integer> viewIds){
		this.mLayoutInflater = LayoutInflater.from(c);
		this.mContext = c;
		this.mlayoutId = layoutId;
		this.mViewIds = viewIds;
	}
	/**
	 * 构架函数
	 * @param c :Context
	 * @param layoutId：List布局的ID
	 * @param viewIds：List布局中的组件Id集合
	 * @param list:列表集合
	 */
	public CommonAdapter(Context c, int layoutId , List<Integer> viewIds, List<Map<String , Object>> list){
		this.mLayoutInflater = LayoutInflater.from(c);
		this.mContext = c ;
		this.mlayoutId = layoutId;
		this.mViewIds = viewIds;
		this.dataList = list;
	}
	public void setAdapterListeners(AdapterListeners e){
		this.mAdapterListeners = e ;
	}
	
	/**
	 * 添加数据
	 * @param add:追加的列表集合
	 */
	public void addList(List<Map<String , Object>> add){
		// Appends to whichever list is current, which after setData or the four-argument
		// constructor is the caller's own list object.
		dataList.addAll(add);
		this.notifyDataSetChanged();
	}
	
	/**
	 * 设置数据源
	 * @param add:新的列表集合
	 */
	public void setData(List<Map<String , Object>> add){
		// Empties the old list in place before swapping, which also empties any list the caller
		// still holds from an earlier call, unless that same list is passed again.
		if (dataList != add)
			dataList.clear();
		this.dataList = add;
		this.notifyDataSetChanged();
	}
	
	public void setIsShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
		this.notifyDataSetChanged() ;
	}
	
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache cache = null;
		if (convertView == null) {
			// Inflated without a parent, so the layout root's layout parameters are not applied to
			// the row.
			convertView = mLayoutInflater.inflate(mlayoutId, null);
			// 首先创建ViewCache，此对象将被检索为标记存储view的数组，避免每次view为空。
			cache = new ViewCache(convertView,new ImageView[10] ,new TextView[10] ,new Button[10]);
			View child = null;//临时view，用于获取convertView内部的view
			int imageViewIndex = 0, txtViewIndex = 0 ,btnIndex = 0 ;
			int viewIdLengt = mViewIds.size();
			// Ids are grouped by view type in the order listed, e.g. ids [icon, title, subtitle]
			// give image index 0, text index 0 and text index 1.
			for (int i = 0; i < viewIdLengt; i++) {
				child = convertView.findViewById(mViewIds.get(i));
				// Matching is by exact simple class name, so subclasses such as CheckBox (itself a
				// Button subclass) or custom views are not cached, and ids not found in the row
				// are skipped.
				if (child != null && "ImageView".equals(child.getClass().getSimpleName())) {
					cache.addImageView(imageViewIndex, (ImageView) child);
					imageViewIndex++;
				} else if (child != null && "TextView".equals(child.getClass().getSimpleName())) {
					cache.addTextView(txtViewIndex, (TextView) child);
					txtViewIndex++;
				} else if (child != null && "Button".equals(child.getClass().getSimpleName())) {
					cache.addButton(btnIndex, (Button) child);
					btnIndex++;
				} else if (child != null  && "CheckBox".equals(child.getClass().getSimpleName())) {
					// CheckBox不缓存
				}
			}
			// Storing the cache as the tag lets the else-branch skip every findViewById lookup
			// when the list recycles this row.
			convertView.setTag(cache);
		}else {
			cache = (ViewCache)convertView.getTag();
		}
		// 现在我们有了要设置的数据和view了：
		setDataToView(cache, position);
		// Runs after binding, so the hook sees and can override the values just set.
		if(null != mAdapterListeners) 
			mAdapterListeners.listeners(convertView, cache, position);
		return convertView;
	}

	/**
	 * convertView对象中的view 更改数据
	 * @param cache
	 * @param position
	 */
	private void setDataToView(ViewCache cache, int position) {
		// Guards a null list, as left by onDestroy, and positions past the end of the list.
		if( dataList == null || dataList.size() <= position )
			return ;
		Map<String , Object> map = dataList.get(position);
		TextView textView = null ;
		ImageView imageView = null ;
		//临时存放TextView
		for (int i = 0; i < cache.getTextViewsSize(); i++) {
			textView = cache.getTextView(i);
			if (null != textView && null != textView.getTag()) {
				// The view's tag names the map key, and that value is rendered as HTML, so every
				// tagged key must be present in the row map.
				textView.setText(Html.fromHtml(map.get(textView.getTag().toString()).toString()));
			}
		}

		
		//临时存放ImageView
		for (int j = 0; j < cache.getImageViewsSize(); j++) {
			imageView = cache.getImageView(j);
			if (null != imageView && null != imageView.getTag()) {
				// Here the tagged key must map to an Integer drawable resource id.
				imageView.setImageResource((Integer) map.get(imageView.getTag().toString()));
			}
		}
	}
	
	
	/**
	 * destroy data when close 
	 */
	public void onDestroy(){
		// Must be the last call: afterwards dataList and mViewIds are null, so getCount or getView
		// would fail.
		this.mContext = null ;
		this.mLayoutInflater = null ;
		this.mlayoutId = 0 ;
		if(null != dataList){
			dataList.clear();
			dataList = null ;
		}
		
		if(null != mViewIds){
			mViewIds.clear() ;
			mViewIds = null ;
		}
		
		mAdapterListeners = null ;
	}
}
