/*
 * Shows the current workspace's menu groups as a pull-to-refresh list, where each row is a group
 * title over a grid of its menus, and tapping a menu opens CaseListActivity. Loading is an async
 * HTTP GET, started when the view is created, on pull-down and the first time the fragment becomes
 * visible while logged in. The response JSON is parsed into ApplicationGroupBean and filtered
 * before it reaches the outer adapter. Each row then builds its own grid adapter. No request is
 * made while the workspace id is empty.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.form.CaseListActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.ApplicationGroupBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.GridViewWithScrollview;
import com.gardevik.cp.widget.RoundImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationFragment extends Fragment {
    private PullToRefreshListView listview;
    private CustomAdapter adapter;
    private TextView tvEmpty;
    /**
     * Set the first time the fragment is made visible with a workspace id. It is set even when not
     * logged in, so later visibility changes do not try to load again.
     */
    public boolean isGetData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_application, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setTitle(getActivity());
        // Loads with the progress dialog shown, independent of isGetData.
        initData(false);
    }

    /**
     * Describes the shared title bar to TitleUtil: a layout id, a parent id and a list of widget
     * maps keyed by "view_id", with optional "view_bg" or "view_text". The centre text is filled
     * only when a workspace name is set.
     */
    public void setTitle(Activity activity) {
        Map<String, Object> popupMenuOption = new HashMap<String, Object>();
        popupMenuOption.put("layoutId",
                R.layout.common_titlebar);
        popupMenuOption.put("parent_id",
                R.id.common_titlebar_layout);

        List<Map<String, Object>> widgetList = new ArrayList<Map<String, Object>>();

        Map<String, Object> leftbt = new HashMap<String, Object>();
        leftbt.put("view_id", R.id.common_titlebarleft_btn);
        leftbt.put("view_bg", R.drawable.titlebar_left_bg);
        widgetList.add(leftbt);

        Map<String, Object> centertxt = new HashMap<String, Object>();
        centertxt.put("view_id",
                R.id.common_titlebarcenter_txtv);
        if (Constants.currentWorkspaceName != null) {
            centertxt.put("view_text", Constants.currentWorkspaceName);
        }
        widgetList.add(centertxt);

        Map<String, Object> spinner = new HashMap<String, Object>();
        spinner.put("view_id",
                R.id.common_titlebarcenter_spinner);

        widgetList.add(spinner);

        Map<String, Object> rootBtn = new HashMap<String, Object>();
        rootBtn.put("view_id",
                R.id.common_titlebarroot_btn);
        widgetList.add(rootBtn);

        Map<String, Object> rightbt = new HashMap<String, Object>();
        rightbt.put("view_id",
                R.id.common_titlebarright_btn);

        widgetList.add(rightbt);

        TitleUtil.getTitleUtil().setTitle(activity, popupMenuOption, widgetList, false);
    }

    private void initViews(View view) {
        listview = (PullToRefreshListView) view.findViewById(R.id.gv_application);
        // Only pulling down from the top is enabled, so only onPullDownToRefresh is wired to a
        // load.
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
        // The list shows tvEmpty in place of rows while the adapter has no data.
        listview.setEmptyView(tvEmpty);

        adapter = new CustomAdapter(getActivity());
        listview.setOnRefreshListener(onRefreshListener);
        listview.setAdapter(adapter);
    }

    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            initData(true);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }
    };

    /**
     * When silence is true, used by pull-down refresh, the progress dialog is skipped. Each call
     * creates its own OkHttpUtils and request.
     */
    private void initData(boolean silence) {
        if (TextUtils.isEmpty(Constants.getWorkspaceId())) return;

        if (!silence) ProgressUtil.showProgressDialog(getActivity(), getResources().getString(R.string.dialog_wait));

        // MessageFormat puts the workspace id in place of {0} in the path.
        String url = MessageFormat.format("https://api.example/workspace/api/v2017/ws/{0}/menu/group/list", Constants.getWorkspaceId());

        OkHttpUtils okHttpUtils = new OkHttpUtils();
        okHttpUtils.enqueueAsyGet(url, "case list", new OkHttpCallBack(getActivity(), customResponse), true);
    }

    IOkHttpResponse customResponse = new IOkHttpResponse() {

        @Override
        public void onResponseFailed() {
            // Both outcomes stop the pull indicator and dismiss the dialog before doing anything
            // else.
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody httpResponseBody) {
            listview.onRefreshComplete();
            ProgressUtil.dismissProgressDialog();

            String json = "";
            // A null body, null data or empty data text leaves json as "". handlerAppList then
            // returns, and the rows already shown stay.
            if (null != httpResponseBody && httpResponseBody.getData() != null && !TextUtils.isEmpty(httpResponseBody.getData().toString())) {
                json = httpResponseBody.getData().toString();
            }

            handlerAppList(json);
        }
    };

    private void handlerAppList(String json) {
        if (TextUtils.isEmpty(json)) return;

        // When parsing gives null, the adapter keeps its current data.
        ApplicationGroupBean groupBean = FastJsonUtils.fromJson(json, ApplicationGroupBean.class);
        if (groupBean != null) {
            List<ApplicationGroupBean.GroupListBean> list = getWithoutBasicAndBim5D(groupBean.groupList);
            adapter.setData(list);
        }
    }

    /**
     * Keeps a group only if its detail is non-null, its code is null or else non-empty and not
     * "MenuGroupBasic" or "MenuGroupBIM5D", and it has at least one menu. For example, codes null,
     * "", "MenuGroupBasic" and "X", each with menus, keep only null and "X". Returns null only for
     * an empty or null input, and otherwise may return an empty list.
     */
    private List<ApplicationGroupBean.GroupListBean> getWithoutBasicAndBim5D(List<ApplicationGroupBean.GroupListBean> list) {
        if (StringUtil.isListEmpty(list)) return null;

        List<ApplicationGroupBean.GroupListBean> menuList = new ArrayList<>();
        for (ApplicationGroupBean.GroupListBean bean : list) {
            if (bean.detail != null) {
                // keep groups without a code or with a code other than the basic and BIM5D groups
                if (bean.detail.code == null || !TextUtils.isEmpty(bean.detail.code) && !"MenuGroupBasic".equals(bean.detail.code) && !"MenuGroupBIM5D".equals(bean.detail.code)) {
                    if (!StringUtil.isListEmpty(bean.menuList)) menuList.add(bean);
                }
            }
        }
        return menuList;
    }

    /**
     * Empties the rows but leaves isGetData as it is, so becoming visible again does not reload.
     */
    public void clear() {
        if (adapter != null) {
            adapter.cleanData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads at most once through this path. It needs the fragment to be visible, not yet
        // loaded and a workspace id to be set.
        if (isVisibleToUser && !isGetData && !TextUtils.isEmpty(Constants.getWorkspaceId())) {
            isGetData = true;
            if (Constants.currentLoginState) {
                initData(false);
            }
        }
    }

    /**
     * One row per menu group. Each row holds its own grid of that group's menus.
     */
    class CustomAdapter extends XieZhuBaseAdapter<ApplicationGroupBean.GroupListBean> {
        private LayoutInflater inflater;
        private Context context;

        public CustomAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row view reuses the ViewHolder stored in its tag, so findViewById runs
            // only when a row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.item_application_type, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.gridView = (GridViewWithScrollview) view.findViewById(R.id.gv_application);
                viewHolder.tvType = (TextView) view.findViewById(R.id.tv_type);
                viewHolder.tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ApplicationGroupBean.GroupListBean bean = getItem(i);
            if (bean != null && bean.detail != null) {
                ApplicationGroupBean.GroupListBean.DetailBean detailBean = bean.detail;
                viewHolder.tvType.setText(TextUtils.isEmpty(detailBean.title) ? "" : detailBean.title);

                List<ApplicationGroupBean.GroupListBean.MenuListBean> menuList = bean.menuList;
                // A null menu list is treated as empty and shows the row's tvEmpty in place of the
                // grid.
                if (menuList == null) menuList = new ArrayList<>();
                if (StringUtil.isListEmpty(menuList)) {
                    viewHolder.tvEmpty.setVisibility(View.VISIBLE);
                    viewHolder.gridView.setVisibility(View.GONE);
                } else {
                    viewHolder.gridView.setVisibility(View.VISIBLE);
                    viewHolder.tvEmpty.setVisibility(View.GONE);
                    // A fresh grid adapter and click listener are made on every bind, so a
                    // recycled row never shows or opens the menus of the row it was before.
                    GridviewAdapter adapter = new GridviewAdapter(context);
                    viewHolder.gridView.setAdapter(adapter);
                    viewHolder.gridView.setOnItemClickListener(new ItemClickListener(adapter));
                    adapter.setData(menuList);
                }

            }

            return view;
        }

        public class ViewHolder {
            private GridViewWithScrollview gridView;
            private TextView tvType;
            private TextView tvEmpty;
        }

        /**
         * Holds the grid adapter of one row, so a clicked position is looked up in that row's
         * menus.
         */
        class ItemClickListener implements AdapterView.OnItemClickListener {
            GridviewAdapter adapter;

            public ItemClickListener(GridviewAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ApplicationGroupBean.GroupListBean.MenuListBean bean = adapter.getItem(position);
                // Menus with no detail are ignored on click.
                if (bean != null && bean.detail != null) {
                    ApplicationGroupBean.GroupListBean.MenuListBean.MenuDetailBean detailBean = bean.detail;
                    // CaseListActivity receives the menu's id and title and the menu's canPublish
                    // flag as extras.
                    startActivity(new Intent(getActivity(), CaseListActivity.class)
                            .putExtra("applicationId", detailBean.id)
                            .putExtra("applicationName", detailBean.menuTitle)
                            .putExtra("canPublish", bean.canPublish));

                    TrackingUtil.setTrackCollect("19", "1900402");
                }
            }
        }
    }

    /**
     * One grid cell per menu, showing an icon chosen by icoId and the menu title.
     */
    class GridviewAdapter extends XieZhuBaseAdapter<ApplicationGroupBean.GroupListBean.MenuListBean> {
        private LayoutInflater inflater;

        public GridviewAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Uses the same holder-in-tag reuse as the outer rows.
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_application_list, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (RoundImageView) view.findViewById(R.id.iv_icon);
                viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ApplicationGroupBean.GroupListBean.MenuListBean bean = getItem(i);
            if (bean != null && bean.detail != null) {
                ApplicationGroupBean.GroupListBean.MenuListBean.MenuDetailBean detailBean = bean.detail;
                // getAppIconRes always returns a drawable id, so setImageResource never gets 0. Only
                // icoId 2 to 7 have their own icon.
                int resId = getAppIconRes(detailBean.icoId);
                viewHolder.image.setImageResource(resId);
                viewHolder.tvContent.setText(detailBean.menuTitle);
            }

            return view;
        }

        // icon ids without a drawable of their own fall back to icon_app_1
        private int getAppIconRes(int icoId) {
            // For example, icoId 4 gives icon_app_4, while 0 or 9 keep this icon_app_1 default.
            int resId = R.drawable.icon_app_1;
            switch (icoId) {
                case 2:
                    resId = R.drawable.icon_app_2;
                    break;
                case 3:
                    resId = R.drawable.icon_app_3;
                    break;
                case 4:
                    resId = R.drawable.icon_app_4;
                    break;
                case 5:
                    resId = R.drawable.icon_app_5;
                    break;
                case 6:
                    resId = R.drawable.icon_app_6;
                    break;
                case 7:
                    resId = R.drawable.icon_app_7;
                    break;
            }
            return resId;
        }

        public class ViewHolder {
            private RoundImageView image;
            private TextView tvContent;
        }
    }

}
