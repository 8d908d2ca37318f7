/*
 * Drives a contact picker list in which each row shows a user's name, an avatar loaded by user id,
 * an optional check box and an optional letter header. The header appears when the row's index
 * string differs from the row above. Ticking a row stores the state in isCheckedArray at that
 * position, and setSelectUser then adds or removes the user in selectUsers, matching by user id.
 * Depending on isFormNextState, the change then either enables the bottom text view or mirrors the
 * pick into the RecyclerView strip and the count on titleRight. setData must run before rows are
 * drawn, because it sizes the per-position check array and builds alphaIndexer.
 */
package com.gardevik.cp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.DepUserBean;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.PinyinUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * 文档名称: MemberAdapter.java <br>
 * 内容摘要: 选择联系人数据源 <br>
 */
public class MemberAdapter extends XieZhuBaseAdapter<User> {
	private Context context;
	/**
	 * Starts as a copy-on-write list; setSelectUsers and setUserNames replace it with the caller's
	 * list, so later adds and removes change that list too.
	 */
	private List<User> selectUsers = new CopyOnWriteArrayList<User>();// 选中的联系人
	private List<DepartmentBean> selectDepList = new ArrayList<DepartmentBean>();// 选中的部门
	/**
	 * Filled by setSections with the position where each run of equal index strings starts; e.g.
	 * index strings A, A, B give {A=0, B=2}.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>(); // 存放存在的汉语拼音首字母和与之对应的序号
	private boolean isBusy;
	/**
	 * One flag per row position, sized in setData; setSelectUser reads it to choose between adding
	 * and removing.
	 */
	private boolean[] isCheckedArray;
	public boolean isFormNextState;
	private TextView tvBottom;
	public TextView titleRight;
	private int flag;
	public RecycleViewUserAdapter recycleViewAdapter;
	public RecyclerView recyclerView;
	public static ImageLoader imageLoader;
	public DisplayImageOptions avatarOptions;
	public boolean checkBoxIsSquar;
	private boolean isSigleSelect;// 只有个人单选
	/**
	 * When flag equals this value, getView hides the letter header on every row.
	 */
	public static final int FALG_NO_INDEX = 1;// 不需要索引
	
	public MemberAdapter(Context context){
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		avatarOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.newsimg_default)
		.showImageForEmptyUri(R.drawable.newsimg_default)
		.showImageOnFail(R.drawable.newsimg_default)
		.cacheInMemory(true)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
	}
	
	public void setListViewScroll(boolean isBusy){
		this.isBusy = isBusy;
	}
	
	public void setFlag(int flag){
		this.flag = flag;
	}
	
	/**
	 * In this mode, selection changes only enable or disable the given bottom view, instead of
	 * updating the strip and title count.
	 */
	public void isFormNextState(boolean isFormNextState , TextView textView){
		this.isFormNextState = isFormNextState;
		tvBottom = textView;
	}
	
	public void setIsSigleSelect(boolean isSigleSelect){
		this.isSigleSelect = isSigleSelect;
	}
	
	@Override
	public void setData(List<User> contacts) {
		// super.setData runs first because setSections reads the previous row through getItem
		// rather than from the list it is given.
		super.setData(contacts);
		setSections(contacts);
		
		// A fresh array drops all check flags, so selections must be reapplied with setSelectUsers
		// after new data.
		isCheckedArray= new boolean[contacts.size()];
	}

	/**
	 * Returns a new list with duplicates removed as judged by User's equals and hashCode; order
	 * follows the HashSet, not the selection order, and an empty selection gives an empty list.
	 */
	public List<User> getSelectUsers() {
		if (StringUtil.isListEmpty(selectUsers)) {
			return new ArrayList<User>();
		}
		Set<User> userSet = new HashSet<User>();
		List<User> selectUser = new ArrayList<User>();
		userSet.addAll(selectUsers);
		selectUser.addAll(userSet);
		return selectUser;
	}
	
	public void setSelectUsers(List<User> selectUsers){
		this.selectUsers = selectUsers;
		// Marks every row whose user id equals a non-empty id in the given list; flags already
		// true stay true.
		if(!StringUtil.isListEmpty(data)){
			for(int i=0; i<data.size();i++){
				User user = data.get(i);
				for(User userSel : selectUsers){
					if(!TextUtils.isEmpty(userSel.getUserId()) && userSel.getUserId().equals(user.getUserId())){
						isCheckedArray[i] = true;
					}
				}
			}
		}
    	// Outside bottom-button mode the title count is refreshed at once.
    	if(!isFormNextState){
    		setTitleView();
    	}
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final User user = getItem(position);
		if(null == user){
			return null;
		}
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_member_select, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			viewHolder.tvIndex = (TextView) convertView.findViewById(R.id.tv_index);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(!TextUtils.isEmpty(user.getDisplayName())){
			viewHolder.nameView.setText(user.getDisplayName());
		}else{
			viewHolder.nameView.setText("");
		}
		
		// Rows without a user id skip the avatar load; otherwise the URL is the base URL, the id
		// and "/48".
		if(!TextUtils.isEmpty(user.getUserId())){
			imageLoader.displayImage(Constants.http_AVATAR_BASE_URL
					+ user.getUserId() + "/48",
					viewHolder.avatar, avatarOptions);  
		}
		
		// Single-select mode hides the box and attaches neither listener.
		if(isSigleSelect){
			viewHolder.checkBox.setVisibility(View.GONE);
		}else{
			if(checkBoxIsSquar){
				viewHolder.checkBox.setButtonDrawable(R.drawable.bg_checkbox_selector_reac);
			}else{
				viewHolder.checkBox.setButtonDrawable(R.drawable.bg_checkbox_selector);
			}
			final CheckBox cb = viewHolder.checkBox;
			// The listener is attached before the checked state is restored below, so a setChecked
			// that changes the box fires it for this position and rewrites isCheckedArray and
			// selectUsers to match.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
					LogMgr.e("*****===before==" + user.getDisplayName()+"=="+isCheckedArray[position]);
					isCheckedArray[position] = isChecked;
					LogMgr.e("*****===after===" + user.getDisplayName()+"=="+isCheckedArray[position]);
					setSelectUser(position);
				}
			});

			// Tapping anywhere on the row toggles the box, which then goes through the listener
			// above.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					LogMgr.e("*****===before change==" + user.getDisplayName()+"=="+isCheckedArray[position]);
					cb.setChecked(!cb.isChecked());
					LogMgr.e("*****===after change==" + user.getDisplayName()+"=="+isCheckedArray[position]);
				}
			});
			
			// Restores the box from selectUsers by user id, so a recycled view shows this row's
			// state rather than the previous row's.
			boolean isExist = false;
			if(null != selectUsers && selectUsers.size() > 0){
				for(User selUser : selectUsers){
					if(!TextUtils.isEmpty(selUser.getUserId()) && !TextUtils.isEmpty(user.getUserId())){
						if(selUser.getUserId().equals(user.getUserId())){
							isExist = true;
							break;
						}
					}
				}
				if (isExist) {
					viewHolder.checkBox.setChecked(true);
				} else {
					viewHolder.checkBox.setChecked(false);
				}
			}else{
				viewHolder.checkBox.setChecked(false);
			}
		}

		if(FALG_NO_INDEX == flag){
			viewHolder.tvIndex.setVisibility(View.GONE);
		}else{
			viewHolder.tvIndex.setVisibility(View.VISIBLE);
			String currentStr = "" ;
			if(!TextUtils.isEmpty(user.indexName)){
				currentStr = user.indexName ;
			}else{
				currentStr = PinyinUtil.getFirstChar(user.getDisplayName());
			}
			// Row 0 compares against a single space, so it shows a header unless its own index
			// string is a space; e.g. index strings A, A, B put headers on rows 0 and 2.
			String previewStr = " ";
			if (position - 1 >= 0) {
				User preUser = getItem(position - 1);
				if(!TextUtils.isEmpty(preUser.indexName)){
					previewStr = preUser.indexName ;
				}else{
					previewStr = PinyinUtil.getFirstChar(preUser.getDisplayName());
				}
			} else {
				previewStr = " ";
			}
			// 与上一项索引不同时显示索引标签
			TextView tvTag = (TextView)convertView.findViewById(R.id.tv_index);
			if(!TextUtils.isEmpty(previewStr) && !previewStr.equals(currentStr)){
				tvTag.setVisibility(View.VISIBLE);
				tvTag.setText(TextUtils.isEmpty(currentStr) ?"":currentStr);
			}else{
				tvTag.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
	
	
	/**
	 * 单选和多选列表选中和未选中的选择
	 * 
	 * @param pos
	 */
	private void setSelectUser(int pos){
		// Unchecking removes the first selected user with the same id; checking adds the user only
		// when its id is non-empty and no selected user shares it.
		User user = getItem(pos);
		boolean isChecked = isCheckedArray[pos];
		if(!isChecked){//如果未选中则先移除该选项
			for(int i = 0; i < selectUsers.size() ; i++){
				User selectedUser = selectUsers.get(i);
				if(!TextUtils.isEmpty(user.getUserId()) && user.getUserId().equals(selectedUser.getUserId())){
					selectUsers.remove(selectedUser);
					break;
				}
			}
		}else{//如果选中个人则加入选中列表
			if(null != user && !TextUtils.isEmpty(user.getUserId())){
				if(null != selectUsers){
					boolean isExist = false;
					for(User selectedUser : selectUsers){
						if(user.getUserId().equals(selectedUser.getUserId())){
							isExist = true;
							break;
						}
					}
					if(!isExist){
						selectUsers.add(user);
					}
				}
			}
		}
		
		// In bottom-button mode the bottom view is clickable only while at least one user is
		// selected.
		if(isFormNextState && tvBottom != null){
			if(!StringUtil.isListEmpty(selectUsers)){
				tvBottom.setBackgroundResource(R.color.common_blue);//更新颜色为deep blue
				tvBottom.setClickable(true);
			}else{
				tvBottom.setBackgroundResource(R.color.blue_light);//更新颜色为light blue
				tvBottom.setClickable(false);
			}
		}else{
			handlerView(user,isChecked);
		}
	}
	
	public void setUserNames(List<User> users , List<DepartmentBean> deps){
		// Both selections are replaced by reference, then the title count is recomputed.
		selectUsers = users;
		selectDepList = deps  ;
		setTitleView();
	}
	
	private void handlerView(User user,boolean isChecked){
		// Runs only when a title view or a complete strip (view and adapter) is attached; the
		// strip item is a DepUserBean marked as a person, not a department.
		if(titleRight != null || (recyclerView != null && recycleViewAdapter != null)){
			DepUserBean bean = new DepUserBean();
			bean.isDep = false;
			bean.user = user;
			
			if(recyclerView != null && recycleViewAdapter != null){
			if(isChecked) {
				recycleViewAdapter.addData(bean);
				// Duplicates are stripped with StringUtil.removeDuplicate after each add; the
				// removal branch depends on DepUserBean equality in contains and remove.
				recycleViewAdapter.setData(StringUtil.removeDuplicate(recycleViewAdapter.
						getData()));
			}else {
				recycleViewAdapter.removeData(bean);
			}
	    	
			// Scrolls to the last item so the newest entry stays in view.
			recyclerView.scrollToPosition(recycleViewAdapter.getItemCount() - 1);
			}
			setTitleView();
		}
	}
	
	/**
	 * 更新右侧确定按钮中选中数量的显示
	 */
	private void setTitleView(){
		// The count is departments plus users; e.g. 2 departments and 3 users show the ok string
		// followed by "(5)", and with none only the ok string is shown.
		int num = 0;
		if(!StringUtil.isListEmpty(selectDepList)){
			num = num + selectDepList.size();
		}
		if(!StringUtil.isListEmpty(selectUsers)){
			num = num + selectUsers.size();
		}
		if(num > 0){
			titleRight.setText(context.getResources().getString(R.string.ok) + "(" + num + ")");
		}else{
			titleRight.setText(context.getResources().getString(R.string.ok));
		}
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView nameView;
		CheckBox checkBox;
		TextView tvIndex;
	}

	/**
	 * 获取首字母，非英文字母开头返回“#”
	 */
	private String getAlpha(String str) {
		// Takes the first non-blank character and upper-cases it if it is an ASCII letter;
		// anything else, including empty or blank input, gives "#"; e.g. " bob" gives "B".
		if (TextUtils.isEmpty(str)) {
			return "#";
		}
		if (str.trim().length() == 0) {
			return "#";
		}
		String first = "";
		if(str.trim().length()==1){
			first = str.trim();
		}
		if(str.trim().length()>1){
			char c = str.trim().substring(0, 1).charAt(0);
			String alpha = "" + c;
			first = alpha;
		}
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(first).matches()) {
			return (first.toUpperCase());
		} else {
			return "#";
		}
	}

	private void setSections(List<User> list) {
		String previewStr = "";
		// Each row's index string is indexName when set, otherwise PinyinUtil.getFirstChar of the
		// display name; a string that starts two separate runs keeps the later position.
		for (int i = 0; i < list.size(); i++) {
			User contact = list.get(i);
			String currentStr = "" ;
			if(!TextUtils.isEmpty(contact.indexName)){
				currentStr = contact.indexName ;
			}else{
				currentStr = PinyinUtil.getFirstChar(contact.getDisplayName());
			}
			if (i - 1 >= 0) {
				User perPerson = getItem(i - 1);
				if(!TextUtils.isEmpty(perPerson.indexName)){
					previewStr = perPerson.indexName ;
				}else{
					previewStr = PinyinUtil.getFirstChar(perPerson.getDisplayName());
				}
			} else {
				previewStr = " ";
			}
			if (!previewStr.equals(currentStr)) {
				alphaIndexer.put(currentStr, i);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift whenever data is reordered.
		return position;
	}
}
