/*
 * Shows a paged, pull-to-refresh list of one file's viewpoint markups, which the user can filter
 * by version and by creator through drop-down popups. onCreate asks for the first page and for the
 * version and creator option lists. Each request carries a CustomResponse whose flag sends the
 * response body to handlerList, handlerVersions or handlerCreaters. The refresh listener, initData
 * and handlerList share the paging state (pageNum, isLoadMore, isLastPage, dataCount), and
 * refershData resets it to page 1 after a pull-down or a filter change. Tapping a row opens
 * FullScreenPicActivity with that row's picture and ids.
 */
package com.gardevik.cp.activity.document;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.common.FullScreenPicActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.ViewPointDetailsBean;
import com.gardevik.cp.bean.ViewPointListBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.util.DateUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.RoundImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能：文件的标记列表
 */
public class ViewPointSelfListActivity extends XieZhuBaseActivity {

	/**
	 * Rows per request, passed as the page size in the list URL; it also sets how far pageNum
	 * advances through the total.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * onActivityResult reloads only when both the request code and the result code equal this
	 * value.
	 */
	private static final int REQUEST_CODDE_DETAILS = 10;
	/**
	 * The VP_ flags only tell CustomResponse which handler gets the body, so they only need to
	 * differ from each other.
	 */
	private static final int VP_LIST = 10;
	private static final int VP_CREATERS = 11;
	private static final int VP_VERSIONS = 12;
	/**
	 * Stored in SelectAdapter so the one popup item listener knows which filter was picked; they
	 * share values with the VP_ flags but are never compared with them.
	 */
	private static final int SELECT_FLAG_VERSION = 10;
	private static final int SELECT_FLAG_CREATER = 11;
	/**
	 * One-based page index; onPullUpToRefresh raises it before a load-more request and
	 * onResponseFailed lowers it again when that request fails.
	 */
	private int pageNum = 1;
	/**
	 * Server total from the last list response; handlerList compares it with the adapter's row
	 * count to decide the last page.
	 */
	private int dataCount = 0;
	/**
	 * An empty string means no filter, and initData then leaves out the rev parameter; createrId
	 * works the same way for creatorId.
	 */
	private String version = "";// 全部版本
	private String createrId = "";// 全部创建人
	private boolean isLastPage = false;
	private String workspaceId, fileId;
	private PullToRefreshListView listview;
	private CustomAdapter adapter;
	private SelectAdapter selectAdapter;
	private LinearLayout layVersion, layCreater;
	private TextView tvVersion, tvCreater, tvNoData;
	private ImageView ivVersion, ivCreater;
	private PopupWindow mPopupWindow;
	private List<TypeBean> versions = new ArrayList<TypeBean>();
	private List<TypeBean> creaters = new ArrayList<TypeBean>();
	/**
	 * Set once a versions or creators response has been handled, even an empty one; only with a
	 * non-empty list does a tap open the popup instead of fetching again.
	 */
	private boolean isLoadVersion = false;
	private boolean isLoadCreater = false;
	/**
	 * Chooses between appending to and replacing the adapter data in handlerList, and allows the
	 * pageNum rollback on failure.
	 */
	private boolean isLoadMore;// 是否上拉加载更多

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView looks up views in the layout passed to init, and the requests need fileId from
		// getIntentData, so this order must be kept.
		super.onCreate(savedInstanceState);
		init(R.layout.activity_doc_vp_self_list);
		getIntentData();
		initView();
		initTitle();
		selectAdapter = new SelectAdapter(this);
		initData(false);
		getVersions();
		getCreaters();
		this.setUmengStatistical("MarkupList");
	}

	/**
	 * workspaceId falls back to the Constants value when the extra is missing or empty; fileId has
	 * no fallback, and every request method returns early without it, so the list stays empty.
	 */
	private void getIntentData() {
		Intent intent = getIntent();
		workspaceId = intent.getStringExtra("workspaceId");
		if (TextUtils.isEmpty(workspaceId)) {
			workspaceId = Constants.getWorkspaceId();
		}
		fileId = intent.getStringExtra("fileId");
	}

	private void initTitle() {
		initTitleView(null);
		titleText.setText(getResources().getString(R.string.viewpoint_self));
	}

	private void initView() {
		initListView();

		layVersion = (LinearLayout) findViewById(R.id.lay_version);
		layCreater = (LinearLayout) findViewById(R.id.lay_creater);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvCreater = (TextView) findViewById(R.id.tv_creater);
		ivVersion = (ImageView) findViewById(R.id.iv_version);
		ivCreater = (ImageView) findViewById(R.id.iv_creater);

		layVersion.setOnTouchListener(onTouchListener);
		layCreater.setOnTouchListener(onTouchListener);

	}

	private void initListView() {
		listview = (PullToRefreshListView) findViewById(R.id.listview);
		tvNoData = (TextView) findViewById(R.id.tv_nodate);
		// tvNoData is shown whenever the adapter holds no rows, including before the first
		// response.
		listview.setEmptyView(tvNoData);

		adapter = new CustomAdapter(this);
		// BOTH allows pull-down, which reloads page 1, and pull-up, which loads the next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setAdapter(adapter);
		listview.setOnRefreshListener(onRefreshListener);
		listview.setOnItemClickListener(onItemClickListener);

	}

	/**
	 * 
	 * @param ignore 为 true 时不显示等待对话框
	 */
	private void initData(boolean ignore) {

		// Without a fileId nothing is requested and no wait dialog appears.
		if (TextUtils.isEmpty(fileId)) {
			return;
		}

		if (!ignore) {
			ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
		}

		// MessageFormat fills the placeholders in argument order: workspaceId, fileId, pageNum,
		// PAGE_SIZE.
		String listUrl = MessageFormat.format(UrlConfig.DOC_VIEWPOINT_SELF_LIST, workspaceId, fileId,
				pageNum, PAGE_SIZE);
		// Filters go on as extra query parameters; for example, version "3" with createrId "u1"
		// appends "&rev=3&creatorId=u1".
		if (!TextUtils.isEmpty(version)) {
			listUrl += "&rev=" + version;
		}
		if (!TextUtils.isEmpty(createrId)) {
			listUrl += "&creatorId=" + createrId;
		}

		// VP_LIST makes CustomResponse pass the body to handlerList.
		okHttpUtils.enqueueAsyGet(listUrl, "list", new OkHttpCallBack(this, new CustomResponse(VP_LIST)), true);
	}

	private void getCreaters() {
		if (TextUtils.isEmpty(fileId)) {
			return;
		}

		// The creator options do not depend on the current filters, so only workspaceId and fileId
		// are filled in.
		String listUrl = MessageFormat.format(UrlConfig.DOC_VIEWPOINT_CREATERS, workspaceId, fileId);
		okHttpUtils.enqueueAsyGet(listUrl, "list", new OkHttpCallBack(this, new CustomResponse(VP_CREATERS)),
				true);
	}

	private void getVersions() {
		if (TextUtils.isEmpty(fileId)) {
			return;
		}

		String listUrl = MessageFormat.format(UrlConfig.DOC_VIEWPOINT_VERSIONS, workspaceId, fileId);
		okHttpUtils
				.enqueueAsyGet(listUrl, "list", new OkHttpCallBack(this, new CustomResponse(VP_VERSIONS)), true);
	}

	private void showDropdown(int flag) {
		// An open popup is dismissed first so that only one is shown; closeDialog also resets both
		// arrows.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			this.closeDialog();
		}
		if (SELECT_FLAG_VERSION == flag) {
			// The flag must be set before the popup is built, because selectItemClickListener
			// reads it to decide which filter the tap changes.
			selectAdapter.setFlag(SELECT_FLAG_VERSION);
			mPopupWindow = DialogUtil.showDropDownWindowMatchParent(this, layVersion,
					R.drawable.bg_arrow_left_2, selectAdapter, selectItemClickListener);
			selectAdapter.setData(versions);
			mPopupWindow.showAsDropDown(layVersion, 0, -40);
			mPopupWindow.setOnDismissListener(onDismissListener);
			// The arrow of the opened filter points up and the other points down;
			// onDismissListener turns both back down.
			ivVersion.setImageResource(R.drawable.icon_drop_up);
			ivCreater.setImageResource(R.drawable.icon_drop_down);
		}
		if (SELECT_FLAG_CREATER == flag) {
			selectAdapter.setFlag(SELECT_FLAG_CREATER);
			mPopupWindow = DialogUtil.showDropDownWindowMatchParent(this, layCreater,
					R.drawable.bg_arrow_right_2, selectAdapter, selectItemClickListener);
			selectAdapter.setData(creaters);
			mPopupWindow.showAsDropDown(layCreater, 0, -40);
			mPopupWindow.setOnDismissListener(onDismissListener);
			ivCreater.setImageResource(R.drawable.icon_drop_up);
			ivVersion.setImageResource(R.drawable.icon_drop_down);
		}
	}

	private void closeDialog() {
		// Both arrows are reset even when no popup was ever created.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		ivCreater.setImageResource(R.drawable.icon_drop_down);
		ivVersion.setImageResource(R.drawable.icon_drop_down);
	}

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN acts; returning false leaves the event unconsumed. When the options
			// are not loaded yet, the tap only fetches them, and a later tap opens the popup.
			if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
			switch (v.getId()) {
			case R.id.lay_version:
				if (isLoadVersion && !StringUtil.isListEmpty(versions)) {
					showDropdown(SELECT_FLAG_VERSION);
				} else {
					getVersions();
				}
				break;
			case R.id.lay_creater:
				if (isLoadCreater && !StringUtil.isListEmpty(creaters)) {
					showDropdown(SELECT_FLAG_CREATER);
				} else {
					getCreaters();
				}
				break;
			}
			return false;
		}
	};

	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			// Whether the popup closes by an outside touch or after an item tap, this puts both
			// arrows back to the down state.
			closeDialog();
		}
	};

	private void refershData() {
		// Returns to page 1 in replace mode and clears the last-page mark; the current version and
		// creator filters are kept.
		pageNum = 1;
		isLoadMore = false;
		isLastPage = false;
		initData(true);
	}

	/**
	 * 
	 * 功能：刷新监听
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			ViewPointSelfListActivity.this.refershData();

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			// Before the last page, the next page is marked as a load-more so handlerList appends
			// it.
			if (!ViewPointSelfListActivity.this.isLastPage) {

				ViewPointSelfListActivity.this.isLoadMore = true;
				pageNum++;
				initData(true);

			} else {

				// On the last page nothing is requested; after 1000 ms a toast is shown and
				// onRefreshComplete ends the pull-up state, which would otherwise stay active.
				listview.postDelayed(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(ViewPointSelfListActivity.this,
								ViewPointSelfListActivity.this.getResources()
										.getString(R.string.toast_last_page));
						ViewPointSelfListActivity.this.listview.onRefreshComplete();
					}
				}, 1000);
			}

		}
	};

	/**
	 * 
	 * 功能：条件过滤的监听
	 */
	AdapterView.OnItemClickListener selectItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The "all" entry that the handlers put first has a label but a null value, so
			// choosing it resets the filter to "" and reloads without that parameter.
			closeDialog();
			TypeBean data = (TypeBean) selectAdapter.getItem(position);
			if (data == null)
				return;
			int selectFlag = selectAdapter.getFlag();
			switch (selectFlag) {
			case SELECT_FLAG_VERSION:
				// The label changes only when the entry has a non-empty key, so an entry without
				// one keeps the previous label while its value still sets the filter.
				if (!TextUtils.isEmpty(data.key)) {
					tvVersion.setText(data.key);
				}
				if (TextUtils.isEmpty(data.value)) {
					version = "";
				} else {
					version = data.value;
				}
				ViewPointSelfListActivity.this.refershData();
				TrackingUtil.setTrackCollect("12", "1205204");
				break;
			case SELECT_FLAG_CREATER:
				if (!TextUtils.isEmpty(data.key)) {
					tvCreater.setText(data.key);
				}
				if (TextUtils.isEmpty(data.value)) {
					createrId = "";
				} else {
					createrId = data.value;
				}
				ViewPointSelfListActivity.this.refershData();
				TrackingUtil.setTrackCollect("12", "1205205");
				break;
			}
		}
	};

	/**
	 * 
	 * 功能：列表项的点击事件监听
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// 列表带有下拉刷新头部，位置需减一
			ViewPointDetailsBean bean = (ViewPointDetailsBean) adapter.getItem(position - 1);
			// Rows with no picture URL do nothing on tap; the description is sent as both title
			// and fileName.
			if (bean != null && !TextUtils.isEmpty(bean.viewpointUrl)) {
				String picUrl = bean.viewpointUrl;
				Intent intent = new Intent(ViewPointSelfListActivity.this, FullScreenPicActivity.class)
						.setFlags(FullScreenPicActivity.FLAG_VIEWPOINT)
						.putExtra("picUrl", picUrl)
						.putExtra("title", bean.description)
						.putExtra("fileId", fileId)
						.putExtra("viewpointId", bean.id)
						.putExtra("rev", bean.subjectVersion)
						.putExtra("fileName", bean.description);
				startActivity(intent);

			}

		}
	};

	private void handlerList(String obj) {
		if (TextUtils.isEmpty(obj))
			return;
		// A null parse result leaves the list and paging state unchanged.
		ViewPointListBean data = FastJsonUtils.fromJson(obj, ViewPointListBean.class);
		if (data != null) {
			dataCount = data.total;
			if (data.list != null) {

				// A load-more page is appended; a refresh or filter change replaces all rows.
				if (isLoadMore) {
					adapter.addData(data.list);
				} else {
					adapter.setData(data.list);
				}

				// An empty page ends paging at once, whatever total the server sent.
				if (data.list.size() == 0) {
					isLastPage = true;
					return;
				}

			}
			// For example, with a total of 23 the third page brings the adapter to 23 rows, which
			// is at least the total, so isLastPage becomes true. A null list still reaches this
			// check with the current rows.
			if (adapter.getCount() >= dataCount) {
				isLastPage = true;
			} else {
				isLastPage = false;
			}
		}
	}

	private void handlerVersions(String obj) {
		// Set before the checks so that an empty body or a parse failure still marks the versions
		// as loaded.
		isLoadVersion = true;
		if (TextUtils.isEmpty(obj))
			return;
		try {
			JSONObject json = new JSONObject(obj);
			// getString throws JSONException when "versions" is missing; it is caught below and
			// the existing list is kept.
			String versionsJson = json.getString("versions");
			if (!TextUtils.isEmpty(versionsJson)) {
				versions.clear();
				List<TypeBean> versionsList = FastJsonUtils.parseJsonToEntityList(versionsJson,
						TypeBean.class);
				// An empty parsed list leaves versions empty, so the next tap on the version bar
				// fetches again instead of opening a popup.
				if (!StringUtil.isListEmpty(versionsList)) {
					TypeBean typeBean = new TypeBean();
					typeBean.key = "全部版本";
					versions.add(typeBean);
					versions.addAll(versionsList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handlerCreaters(String obj) {
		// Mirrors handlerVersions, reading the "creators" field and putting an "all creators"
		// entry with a null value first.
		isLoadCreater = true;
		if (TextUtils.isEmpty(obj))
			return;
		try {
			JSONObject json = new JSONObject(obj);
			String creatersJson = json.getString("creators");
			if (!TextUtils.isEmpty(creatersJson)) {
				creaters.clear();
				List<TypeBean> creatersList = FastJsonUtils.parseJsonToEntityList(creatersJson,
						TypeBean.class);
				if (!StringUtil.isListEmpty(creatersList)) {
					TypeBean typeBean = new TypeBean();
					typeBean.key = "全部创建人";
					creaters.add(typeBean);
					creaters.addAll(creatersList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds each ViewPointDetailsBean to a reused row whose child views are cached in a ViewHolder
	 * on the row's tag.
	 */
	class CustomAdapter extends XieZhuBaseAdapter<ViewPointDetailsBean> {
		private Context context;

		public CustomAdapter(Context context) {
			super();
			this.context = context;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_viewpoints_list, null);
				holder.ivAvatar = (RoundImageView) convertView.findViewById(R.id.avatar);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.tvUser = (TextView) convertView.findViewById(R.id.tv_user);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvVersion = (TextView) convertView.findViewById(R.id.tv_version);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ViewPointDetailsBean data = (ViewPointDetailsBean) getItem(position);
			if (data != null) {
				holder.tvUser.setText(data.creator);
				// updateTime is shown as, for example, 2020-01-31 14:05 using the pattern given.
				holder.tvTime.setText(DateUtil.getDateString(data.updateTime, "yyyy-MM-dd HH:mm"));
				holder.tvContent.setText(data.description);
				// The version number is shown with a "V" prefix, for example "V3".
				holder.tvVersion.setText("V" + data.subjectVersion);
				// The avatar URL is the avatar base URL, then creatorId, then "/120".
				imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + data.creatorId + "/120",
						holder.ivAvatar, avatarOptions);

				imageLoader.displayImage(data.viewpointUrl, holder.ivIcon, picOptions);
			}

			return convertView;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change when rows are added or replaced.
			return position;
		}

		final class ViewHolder {
			RoundImageView ivAvatar;
			ImageView ivIcon;
			TextView tvUser;
			TextView tvContent;
			TextView tvTime;
			TextView tvVersion;
		}

	}

	/**
	 * One adapter serves both popups: showDropdown swaps in the version or creator list and sets
	 * flag, which stays -1 until the first popup.
	 */
	class SelectAdapter extends XieZhuBaseAdapter<TypeBean> {
		private Context context;
		private int flag = -1;

		public SelectAdapter(Context context) {
			super();
			this.context = context;
		}

		public void setFlag(int flag) {
			this.flag = flag;
		}

		public int getFlag() {
			return flag;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_common_layout, null);
				holder.tvFilename = (TextView) convertView.findViewById(R.id.tv_file_name);
				holder.ivFile = (ImageView) convertView.findViewById(R.id.iv_file_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TypeBean data = (TypeBean) getItem(position);
			if (data != null) {
				// Option rows show only the key text; the icon view is always hidden.
				holder.ivFile.setVisibility(View.GONE);
				holder.tvFilename.setText(data.key);
			}

			return convertView;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		final class ViewHolder {
			ImageView ivFile;
			TextView tvFilename;
		}

	}

	/**
	 * key is the label shown in the popup and on the filter bar; value is what is sent as rev or
	 * creatorId.
	 */
	static class TypeBean implements Serializable {
		public String key;
		public String value;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled result never reloads.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		if (requestCode == REQUEST_CODDE_DETAILS && REQUEST_CODDE_DETAILS == resultCode) {
			// Reloads the current pageNum with the current filters and no wait dialog.
			initData(true);
		}
	}

	/**
	 * 返回数据
	 */
	class CustomResponse implements IOkHttpResponse {
		/**
		 * Chooses the handler in onResponseSuccess and turns on the pageNum rollback in
		 * onResponseFailed.
		 */
		private int flag = 0;

		private CustomResponse(int flag) {
			super();
			this.flag = flag;
		}

		@Override
		public void onResponseFailed() {
			// A failed load-more moves pageNum back, so after page 3 fails the next pull-up asks
			// for page 3 again.
			listview.onRefreshComplete();
			if (VP_LIST == flag && isLoadMore && pageNum > 1) {
				pageNum--;
			}
			ProgressUtil.dismissProgressDialog();
			Toast.makeText(ViewPointSelfListActivity.this, getString(R.string.taskdetails_text16),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponseSuccess(HttpResponseBody httpResponse) {
			listview.onRefreshComplete();
			LogMgr.d("******onResponseSuccess");
			// A null or empty body skips every handler, so the isLoadVersion and isLoadCreater
			// flags stay false and the next tap fetches again.
			if (httpResponse != null && httpResponse.getData() != null
					&& !TextUtils.isEmpty(httpResponse.getData().toString())) {
				final String obj = httpResponse.getData().toString();
				LogMgr.d("response==obj==" + obj);
				switch (flag) {
				case VP_LIST:
					if (!TextUtils.isEmpty(obj)) {
						handlerList(obj);
					}
					break;
				case VP_CREATERS:
					handlerCreaters(obj);
					break;
				case VP_VERSIONS:
					handlerVersions(obj);
					break;
				default:
					break;
				}

			}

		}

	}

}
