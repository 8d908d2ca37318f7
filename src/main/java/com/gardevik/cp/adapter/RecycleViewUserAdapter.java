/*
 * Shows selected entries as one line of names: each item is the entry's user display name, with ",
 * " before every name but the first, so three users read as A, B, C. The list is held by
 * reference, and each mutator that changes it calls notifyDataSetChanged, redrawing all items
 * rather than only the changed one. MemberAdapter feeds it through addData, setData and removeData
 * as users are ticked and unticked.
 */
package com.gardevik.cp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.bean.DepUserBean;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档名称: RecycleViewUserAdapter.java <br>
 * 内容摘要: 选择联系人列表 <br>
 */
public class RecycleViewUserAdapter extends RecyclerView.Adapter<RecycleViewUserAdapter.ViewHolder> {

    private List<DepUserBean> list = new ArrayList<DepUserBean>();
    private Context context;
    
    public RecycleViewUserAdapter(Context context){
    	this.context = context;
    }

	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dep_name,parent,false);
        return new ViewHolder(item);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	// The more icon is hidden and the name reset to wrap content on every bind, because
    	// holders are recycled.
    	holder.imageView.setVisibility(View.GONE);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	holder.tvName.setLayoutParams(params);
    	
    	// Only position 0 lacks the separator; after a removal the full refresh rebinds the new
    	// first item without it.
    	if(position == 0){
    		holder.tvName.setText(list.get(position).user.getDisplayName());
    	}else{
    		holder.tvName.setText(", " + list.get(position).user.getDisplayName());
    	}
    	
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    
    public List<DepUserBean> getData(){
    	return list;
    }
    

    /**
     * 设置数据源
     * @param list 数据源列表
     */
    public void setData(List<DepUserBean> list){
        // The caller's list is kept, not copied, and null becomes an empty list.
        this.list = list;
        if(null == this.list){
        	this.list = new ArrayList<DepUserBean>();
        }
        notifyDataSetChanged();
    }

    /**
     * 清空数据源
     */
    public void cleanData() {
        this.list.clear();
        notifyDataSetChanged();
    }

    /**
     * 更新特定位置元素
     * @param position 待更新的位置
     * @param bean 待更新的实体
     */
    public void updateData(int position,DepUserBean bean) {
        // set throws for positions outside the list.
        this.list.set(position,bean);
        notifyDataSetChanged();
    }

    /**
     * 在末尾添加元素
     * @param bean
     */
    public void addData(DepUserBean bean){
        this.list.add(bean);
        notifyDataSetChanged();
    }

    /**
     * 根据位置添加元素
     * @param position 待添加的位置
     * @param bean 待添加的实体
     */
    public void addData(int position,DepUserBean bean){
        this.list.add(position,bean);
        notifyDataSetChanged();
    }

    /**
     * 添加多项
     * @param list 待添加的数据源
     */
    public void addData(List<DepUserBean> list){
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 移除特定实体
     * @param bean
     */
    public void removeData(DepUserBean bean){
        // Matching depends on DepUserBean equality; a bean that is not in the list causes no
        // refresh.
        if (this.list.contains(bean)){
            this.list.remove(bean);
            notifyDataSetChanged();
        }

    }
    
    /**
     * 替换特定实体
     */
    public void replaceData(DepUserBean bean, int position){
        // A null entry is left in place; a position outside the list throws from get.
        if (this.list.get(position) != null){
            this.list.remove(position);
            list.add(position, bean);
        }
        notifyDataSetChanged();

    }

    /**
     * 移除特定位置元素
     * @param position 移除位置
     */
    public void removeData(int position){
        // As with replaceData, a null entry is kept and a position outside the list throws before
        // any refresh.
        if (this.list.get(position) != null){
            this.list.remove(position);
        }
        notifyDataSetChanged();
    }

    /**
     * item实体类
     */
	final class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvName;
        ImageView imageView;
        public ViewHolder(View view){
            super(view);
            tvName=(TextView) view.findViewById(R.id.tv_dep_names);
            imageView=(ImageView) view.findViewById(R.id.iv_more);
        }
    }



}
