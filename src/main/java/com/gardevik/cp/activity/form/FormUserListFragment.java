/*
 * Lists one side of a workflow step, either approvers or copy-to users, and lets a row be swiped
 * to reveal a delete action. The host activity calls setParame before adding the fragment, and
 * onViewCreated then builds the list and binds the step list chosen by flag. Deletes are not
 * applied here: the tapped row goes to FormUserListActivity.delUser, which changes the list and
 * later calls refreshUserList to redraw.
 */
package com.gardevik.cp.activity.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.swipemenu.SwipeMenuLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class FormUserListFragment extends Fragment {
    private View rootView;
    private int flag;
    private UserAdapter adapter;
    private ListView listview;
    /**
     * The activity passes its own constants into setParame, so these values must stay equal to the
     * activity's.
     */
    public static final int FLAG_EXEXUTE_STEP = 12;//执行人
    public static final int FLAG_COPYUSER_STEP = 11;//抄送人
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> assigneeUsers = new ArrayList<>();
    private List<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> copyUsers = new ArrayList<>();
    private boolean canAddAndDel;
    /**
     * The step bean, not a state code; while it is null, setUserList binds nothing.
     */
    private TemplateBean.WorkflowBean.StagesBean state;
    private boolean isCurrentStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_form_user_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        setUserList();
    }

    /**
     * Must be called before the view is created, because onViewCreated reads these fields; the
     * lists are taken from the step as it is at that moment, and a null step keeps the empty
     * defaults.
     */
    public void setParame(int flag, TemplateBean.WorkflowBean.StagesBean state, boolean canAddAndDel,boolean isCurrentStep) {
        this.flag = flag;
        this.state = state;
        this.canAddAndDel = canAddAndDel;
        this.isCurrentStep = isCurrentStep;

        if (null != state) {
            assigneeUsers = state.assignees;
            copyUsers = state.participators;
        }
    }

    private void initView() {

        listview = (ListView) rootView.findViewById(R.id.member_listview);
        View emptyView = null;
        // The empty-view text depends on the tab, and the host must be a XieZhuBaseActivity
        // because of the cast.
        if(FLAG_EXEXUTE_STEP == flag)
        {
            emptyView = ((XieZhuBaseActivity) getActivity()).initEmptyView(getResources().getString(R.string.form_no_approve));
        }
        if(FLAG_COPYUSER_STEP == flag)
        {
            emptyView = ((XieZhuBaseActivity) getActivity()).initEmptyView(getResources().getString(R.string.form_no_copyuser));
        }

        listview.setEmptyView(emptyView);

        adapter = new UserAdapter(getActivity());
        listview.setAdapter(adapter);
        listview.setOnTouchListener(onTouchListener);
    }

    /**
     * On finger-up, closes whatever swipe menu SwipeMenuLayout holds in its cache; returning false
     * lets the ListView still scroll and handle clicks.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                SwipeMenuLayout swipeMenuLayout = SwipeMenuLayout.getViewCache();
                if (null != swipeMenuLayout) {
                    swipeMenuLayout.smoothClose();
                }
            }
            return false;
        }
    };

    private void setUserList() {
        if (state == null) {
            return;
        }
        // State labels appear only on the approver tab of the current step; the copy-to tab turns
        // them off explicitly.
        if (FLAG_EXEXUTE_STEP == flag) {
            if (isCurrentStep)
            {
                adapter.setIsShowState(true);//设置当前步骤时候 才显示审批结果
            }
            adapter.setData(assigneeUsers);
        }
        if (FLAG_COPYUSER_STEP == flag) {
            adapter.setIsShowState(false);
            adapter.setData(copyUsers);
        }
    }

    /**
     * Closes the open menu first, ignores a null item, and forwards the delete only when the host
     * is a FormUserListActivity, which decides whether and when the row goes away.
     */
    private void handlerDelUser(int position) {
        SwipeMenuLayout swipeMenuLayout = SwipeMenuLayout.getViewCache();
        if (null != swipeMenuLayout) {
            swipeMenuLayout.smoothClose();
        }
        TemplateBean.WorkflowBean.StagesBean.AssigneesBean deluser = adapter.getItem(position);
        if (null == deluser) {
            return;
        }
        if (getActivity() instanceof FormUserListActivity) {
            ((FormUserListActivity) getActivity()).delUser(deluser);
        }
    }

    /**
     * Only notifies the adapter; the rows change only through the lists the host activity edits in
     * place.
     */
    public void refreshUserList() {
        adapter.notifyDataSetChanged();
    }

    class UserAdapter extends XieZhuBaseAdapter<TemplateBean.WorkflowBean.StagesBean.AssigneesBean> {
        private Context context;
        private ImageLoader imageLoader;
        private DisplayImageOptions avatarOptions;
        /**
         * False by default, so the state column stays hidden unless setUserList turns it on.
         */
        private boolean isShowState;//是否显示审批状态

        public UserAdapter(Context context) {
            this.context = context;
            imageLoader = ImageLoader.getInstance();
            avatarOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.newsimg_default).showImageForEmptyUri(R.drawable.newsimg_default).showImageOnFail(R.drawable.newsimg_default).cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        }

        private void setIsShowState(boolean isShowState) {
            this.isShowState = isShowState;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view = convertView;
            // A fresh row is inflated only when there is no view to recycle; its child views are
            // cached in a ViewHolder stored as the tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_form_user, null);
                viewHolder.tvName = (TextView) view.findViewById(R.id.tv_mate_name);
                viewHolder.tvState = (TextView) view.findViewById(R.id.tv_state);
                viewHolder.ivAvatar = (ImageView) view.findViewById(R.id.img_avatar);
                viewHolder.tvDel = (TextView) view.findViewById(R.id.tv_del);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            TemplateBean.WorkflowBean.StagesBean.AssigneesBean dataBean = getItem(position);
            if (dataBean == null) {
                return view;
            }

            if (!TextUtils.isEmpty(dataBean.name)) {
                viewHolder.tvName.setText(dataBean.name);
            } else {
                viewHolder.tvName.setText("");
            }
            if (!TextUtils.isEmpty(dataBean.id)) {
                // The avatar address is the base URL, then the user id, then "/48". With an empty
                // id, an empty string is passed so the showImageForEmptyUri placeholder appears,
                // and resetViewBeforeLoading clears an old avatar from a recycled row.
                String url = Constants.http_AVATAR_BASE_URL + dataBean.id + "/48";
                imageLoader.displayImage(url, viewHolder.ivAvatar, avatarOptions);
            } else {
                imageLoader.displayImage("", viewHolder.ivAvatar, avatarOptions);
            }

            // 是否可以滑动删除人员
            if (canAddAndDel && 0 == dataBean.operationCode) {
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) view;
                swipeMenuLayout.setIos(false).setSwipeEnable(true);
                swipeMenuLayout.setLeftSwipe(true);
                viewHolder.tvDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handlerDelUser(position);
                    }
                });
            } else {
                // Swipe is switched off explicitly because a recycled row may still have it
                // enabled from an earlier bind.
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) view;
                swipeMenuLayout.setSwipeEnable(false);
            }

            if(isShowState)
            {
                viewHolder.tvState.setVisibility(View.VISIBLE);
                setState(viewHolder.tvState,dataBean.operationCode);
            }
            else
            {
                viewHolder.tvState.setVisibility(View.GONE);

            }

            return view;

        }

        /**
         * Code 0 shows text_not_done in orange, 5 shows common_reserve, 13 shows
         * case_state_stopped, and any other code shows text_already_agree, all three in dark gray.
         */
        private void setState(TextView tv,int operationCode) {
            if (0 == operationCode) {
                tv.setTextColor(context.getResources().getColor(R.color.common_orange));
                tv.setText(getResources().getString(R.string.text_not_done));
            } //待执行
            else if (5 == operationCode) {
                tv.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
                tv.setText(getResources().getString(R.string.common_reserve));
            }//保留
            else if (13 == operationCode) {
                tv.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
                tv.setText(getResources().getString(R.string.case_state_stopped));
            }//终止
            else {
                tv.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
                tv.setText(getResources().getString(R.string.text_already_agree));
            }//已同意
        }

        final class ViewHolder {
            TextView tvName;
            TextView tvState;
            ImageView ivAvatar;
            TextView tvDel;
        }
    }
}
