/*
 * Generic ListView adapter whose rows are maps: each row inflates the given layout, caches the
 * listed child views by exact class name, and copies String values into the cached text views and
 * Integer values into the image views as drawable resources. A caller-supplied AdapterListeners
 * hook runs after each bind to attach row behaviour. selector maps each letter in index to the
 * first row whose User, stored under the key "user", has that letter lower-cased as its name
 * index. updateSelector rebuilds it after the data or index changes.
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

import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.service.AdapterListeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberAdapterCopy extends BaseAdapter
{
	public List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	protected LayoutInflater mLayoutInflater;
	protected Context mContext;
	protected int mlayoutId;
	protected List<Integer> mViewIds = new ArrayList<Integer>();
	protected AdapterListeners mAdapterListeners;

	public void setAdapterListeners(AdapterListeners mAdapterListeners) {
		this.mAdapterListeners = mAdapterListeners;
	}

	public void addList(Map<String, Object> map) {
		dataList.add(map);
	}
	
	private Map<String, Integer> selector;// 存放含有索引字母的位置
	String[] index;

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public MemberAdapterCopy(Context context, int layoutId, List<Integer> viewIds, List<Map<String, Object>> dataList , String[] index) {
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mlayoutId = layoutId;
		// The view id list and data list are kept by reference, so later changes made by the
		// caller show in the adapter.
		this.mViewIds = viewIds;
		this.dataList = dataList;
		this.index = index;
		selector = new HashMap<String, Integer>();
		
		// Example: index {"A","B"} with name indexes a, a, c, b gives {A=0, B=3}; letters with no
		// match get no entry, and every row must hold a non-null User under "user".
		for(int i=0; i<index.length; i++){
			for(int j = 0; j < dataList.size(); j++){
				User contract = (User) dataList.get(j).get("user");
				if(null != contract.getNameIndex() && contract.getNameIndex().equals(index[i].toLowerCase())){
					if(!selector.containsKey(index[i])){
						selector.put(index[i], j);
					}
				}
			} 
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache;
		if (convertView == null) {
			convertView = this.mLayoutInflater.inflate(mlayoutId, null);
			// Each cache gets ten slots per kind; ids are taken in mViewIds order and sorted by
			// exact simple class name, so a subclass such as an AppCompat view never counts as a
			// TextView or Button.
			viewCache = new ViewCache(convertView, new ImageView[10], new TextView[10] , new Button[10]);
			int resId;
			int imgCount = 0;
			int textCount = 0 ;
			int btnCount = 0 ;
			for (int m = 0, count = mViewIds.size(); m < count; m++) {
				resId = mViewIds.get(m);
				View v = convertView.findViewById(resId);
				if (v != null && "ImageView".equals(v.getClass().getSimpleName())) {
					viewCache.addImageView(imgCount, (ImageView) v);
					imgCount++;
				}else if(v != null && "TextView".equals(v.getClass().getSimpleName())){
					viewCache.addTextView(textCount, (TextView) v);
					textCount++;
				}else if(v != null && "Button".equals(v.getClass().getSimpleName())){
					viewCache.addButton(btnCount, (Button) v);
					btnCount++;
				}
				else if(v != null && "CheckBox".equals(v.getClass().getSimpleName())){
					// CheckBox 不加入缓存
				}
			}
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		// Binding runs on every call, fresh or recycled, before the listeners hook, so the hook
		// sees filled views.
		setDataToView(viewCache, position);

		if (this.mAdapterListeners != null) {
			this.mAdapterListeners.listeners(convertView, viewCache, position);
		}
		return convertView;
	}

	private void setDataToView(ViewCache viewCache, int position) {
		// Positions past the end leave the recycled views unchanged.
		if ((this.dataList == null) || (this.dataList.size() <= position))
			return;
		Map<String, Object> dataMap = this.dataList.get(position);

		int imageViewIndex = 0;
		int textViewIndex = 0;
		// Values fill views in the map's iteration order: the nth String goes to text view n as
		// HTML, the nth Integer to image view n as a drawable id; other values such as the User
		// are skipped, and extras beyond the cached views are dropped.
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			String key = entry.getKey();
			if ((dataMap.get(key) != null) && ("String".equals(entry.getValue().getClass().getSimpleName()))) {
				if (textViewIndex < viewCache.getTextViewsSize()) {
					viewCache.getTextView(textViewIndex).setText(Html.fromHtml(entry.getValue().toString()));
				}
				textViewIndex++;
			} else if ((dataMap.get(key) != null) && ("Integer".equals(entry.getValue().getClass().getSimpleName()))) {
				if (imageViewIndex < viewCache.getImageViewsSize()) {
					viewCache.getImageView(imageViewIndex).setImageResource(((Integer) entry.getValue()).intValue());
				}
				imageViewIndex++;
			}
		}
	}
	
	public void onDestroy()
	{
		// Clears the caller's lists as well, since they are shared; getCount reads dataList
		// afterwards, so call this only once the list no longer uses the adapter.
		this.mContext = null;
		this.mLayoutInflater = null;
		this.mlayoutId = 0;
		if (this.dataList != null)
		{
			this.dataList.clear();
			this.dataList = null;
		}
		if (this.mViewIds != null)
		{
			this.mViewIds.clear();
			this.mViewIds = null;
		}

		this.mAdapterListeners = null;
	}
	
	public Map<String, Integer> getSelector(){  
	      return selector;  
	}  
	  
	public void setSelector(Map<String, Integer> mSelector){  
	     selector = mSelector;  
	}  
	  
	public String[] getIndex(){  
	      return index;  
	}  
	  
	public void setIndex(String[] mIndex){  
	      index = mIndex;  
	}  
	  
	public void updateSelector(){
		// Same scan as the constructor, but into a new map, so callers still holding the map from
		// getSelector keep the old positions.
		selector = new HashMap<String, Integer>();
		for(int i=0; i<index.length; i++){
			for(int j = 0; j < dataList.size(); j++){
				User contract = (User) dataList.get(j).get("user");
				if(null != contract.getNameIndex() && contract.getNameIndex().equals(index[i].toLowerCase())){
					if(!selector.containsKey(index[i])){
						selector.put(index[i], j);
					}
				}
			} 
		}
	}
}
