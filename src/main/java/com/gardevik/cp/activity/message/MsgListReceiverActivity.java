/*
 * Edits a recipient list that mixes departments and individual users, both passed in through
 * intent extras and held in existDeps and allUserList. getDepUserList turns the two lists into
 * DepUserBean rows, departments first, for the swipe list. The title's right text opens
 * MemberSelectActivity with the current lists; on its OK result new picks are appended, rows
 * rebuilt and both lists de-duplicated by id. Swiping a row and tapping its delete item removes it
 * from the adapter and from the matching list, and the title's left side returns both lists as an
 * OK result and finishes.
 */
package com.gardevik.cp.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.DepUserBean;
import com.gardevik.cp.bean.DepartmentBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.MessageService;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.RoundImageView;
import com.gardevik.swipeMenu.lib.SwipeMenu;
import com.gardevik.swipeMenu.lib.SwipeMenuCreator;
import com.gardevik.swipeMenu.lib.SwipeMenuItem;
import com.gardevik.swipeMenu.lib.SwipeMenuListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MsgListReceiverActivity extends XieZhuBaseActivity {
    public static final int REQUEST_CODE_ADD = 1;
    private TextView tvEmpty;
    private SwipeMenuListView listview;
    private UserAdapter adapter;
    /**
     * Intent flags this activity was started with, read in getIntentData.
     */
    private int flag;
    private MessageService msgSevice;
    private int delPos = -1;
    /**
     * Replaced in getIntentData by the intent extras, so both can become null when an extra is
     * absent; onActivityResult and the add click check for null before using them.
     */
    private List<User> allUserList = new ArrayList<User>();
    private List<DepartmentBean> existDeps = new ArrayList<DepartmentBean>();
    private boolean isUpdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.fragment_task_user_list);
        initTitle();
        // initView must run before getIntentData, which fills the adapter created there.
        initView();
        getIntentData();
        initSwipeView();
        msgSevice = new MessageService(this);
    }


    private void initView() {
        listview = (SwipeMenuListView) findViewById(R.id.member_listview);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        tvEmpty.setText("\u6682\u65e0\u6536\u4ef6\u4eba");
        listview.setEmptyView(tvEmpty);
        adapter = new UserAdapter(MsgListReceiverActivity.this);
        listview.setAdapter(adapter);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            flag = intent.getFlags();
            // Unchecked casts of Serializable extras; getSerializableExtra returns null for a
            // missing key.
            allUserList = (List<User>) intent.getSerializableExtra("existList");
            existDeps = (List<DepartmentBean>) intent.getSerializableExtra("existDepList");
            List<DepUserBean> userInfos = getDepUserList(allUserList, existDeps);
            adapter.setData(userInfos);
        }
    }

    private void initTitle() {
        initTitleView(onClickListener);
        titleText.setText(getResources().getString(R.string.msg_receiver));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.task_new_create_joiner));
        titleRightText.setOnClickListener(onClickListener);
    }


    private void initSwipeView() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The menu has a single item, the delete action, 60dp wide after conversion to
                // pixels, so it always arrives as index 0 in onMenuItemClick.
                SwipeMenuItem delItem = new SwipeMenuItem(getApplicationContext());
                delItem.setBackground(R.color.red);
                delItem.setWidth(SystemUtil.dip2px(MsgListReceiverActivity.this, 60));
                delItem.setTitle(getResources().getString(R.string.tasktab_tabbar_title6));
                delItem.setTitleSize(15);
                delItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(delItem);

            }
        };
        listview.setMenuCreator(creator);
        listview.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel returns at once; only an OK result for REQUEST_CODE_ADD changes the lists.
        if (resultCode == RESULT_CANCELED) {//取消
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_ADD:
                if (Activity.RESULT_OK == resultCode) {
                    isUpdate = true;
                    List<User> userList = (List<User>) data.getSerializableExtra("users");
                    List<DepartmentBean> depList = (List<DepartmentBean>) data.getSerializableExtra("selectDepList");
                    // New selections are appended to the existing lists, creating them first if
                    // the intent supplied none. Rows are built from the merged lists, and the
                    // lists are then de-duplicated in place. Example: users [A, B] plus picked [B,
                    // C] give [A, B, B, C], which removeUserDuplicate reduces to [A, B, C].
                    if (!StringUtil.isListEmpty(depList)) {
                        if (existDeps == null) {
                            existDeps = new ArrayList<>();
                        }
                        existDeps.addAll(depList);
                    }
                    if (!StringUtil.isListEmpty(userList)) {
                        if (allUserList == null) {
                            allUserList = new ArrayList<>();
                        }
                        allUserList.addAll(userList);
                    }
                    List<DepUserBean> userInfos = getDepUserList(allUserList, existDeps);
                    allUserList = removeUserDuplicate(allUserList);
                    existDeps = removeDepDuplicate(existDeps);
                    adapter.setData(userInfos);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Keeps the first occurrence of each userId and removes later ones in place, returning the
     * same list; an empty list yields a new empty list instead. The inner index runs from the end
     * down to i+1, so a removal never shifts an element still to be compared. Trace for ids [1, 2,
     * 1, 2]: i=0 removes index 2, giving [1, 2, 2]; i=1 removes index 2, giving [1, 2]. equals is
     * called on getUserId() at each checked position, so those ids must be non-null.
     */
    public static List removeUserDuplicate(List<User> list) {
        if (StringUtil.isListEmpty(list)) {
            return new ArrayList();
        }
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).getUserId().equals(list.get(i).getUserId())) {
                    list.remove(j);
                }
            }
        }
        return list;
    }

    /**
     * Same first-occurrence-wins, in-place pass as removeUserDuplicate, keyed on
     * DepartmentBean.getId().
     */
    public static List removeDepDuplicate(List<DepartmentBean> list) {
        if (StringUtil.isListEmpty(list)) {
            return new ArrayList<>();
        }
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).getId().equals(list.get(i).getId())) {
                    list.remove(j);
                }
            }
        }
        return list;
    }

    /**
     * Department rows come first, each wrapping a new User whose userId is the department id and
     * displayName its name, with isDep true; deletion later matches on that userId. User rows
     * follow with isDep false and pass through StringUtil.removeDuplicate as a group, while
     * department rows do not. An empty input list contributes no rows.
     */
    private List<DepUserBean> getDepUserList(List<User> userList, List<DepartmentBean> existDeps) {
        List<DepUserBean> depUserList = new ArrayList<>();
        if (!StringUtil.isListEmpty(existDeps)) {
            for (DepartmentBean dep : existDeps) {
                DepUserBean depUserBean = new DepUserBean();
                depUserBean.isDep = true;
                User u = new User();
                u.setUserId(dep.getId());
                u.setDisplayName(dep.getName());
                depUserBean.user = u;
                depUserList.add(depUserBean);
            }
        }
        if (!StringUtil.isListEmpty(userList)) {
            List<DepUserBean> depUserList2 = new ArrayList<>();
            for (User user : userList) {
                DepUserBean depUserBean = new DepUserBean();
                depUserBean.isDep = false;
                depUserBean.user = user;
                depUserList2.add(depUserBean);
            }
            depUserList.addAll(StringUtil.removeDuplicate(depUserList2));
        }
        return depUserList;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.right_text:
                    // The picker gets isSelectDep true and the current lists only when they are
                    // non-empty; its result returns as REQUEST_CODE_ADD and is read under the keys
                    // "users" and "selectDepList".
                    Intent intent = new Intent(MsgListReceiverActivity.this, MemberSelectActivity.class).setFlags(flag).setFlags(MemberSelectActivity.FLAG_COMMON_SELECT).putExtra("isSelectDep", true);
                    if (allUserList != null && allUserList.size() > 0) {
                        intent.putExtra("existList", (Serializable) allUserList);
                    }
                    if (existDeps != null && existDeps.size() > 0) {
                        intent.putExtra("existDepList", (Serializable) existDeps);
                    }
                    startActivityForResult(intent, REQUEST_CODE_ADD);
                    break;
                case R.id.layout_left:
                    // The result reuses this activity's own start intent with the same "users" and
                    // "selectDepList" keys, and is RESULT_OK even when nothing changed; the lists
                    // may be null.
                    intent = getIntent();
                    intent.putExtra("users", (Serializable) allUserList);
                    intent.putExtra("selectDepList", (Serializable) existDeps);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    SwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
            // Only index 0 exists. The removal runs 300 ms later on a Handler bound to this
            // thread's Looper, using the position captured at click time. Each loop stops right
            // after its single remove, because continuing a for-each over an ArrayList after
            // removing from it would throw ConcurrentModificationException. Department rows are
            // matched against existDeps by id, user rows against allUserList by userId, and only
            // the first match is removed.
            final DepUserBean item = (DepUserBean) adapter.getItem(position);
            if(item == null) {
                return false;
            }
            switch (index) {
                case 0:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.removeData(position);
                            if (item.isDep) {
                                for (DepartmentBean dep : existDeps) {
                                    if (!TextUtils.isEmpty(dep.getId()) && item.user != null && !TextUtils.isEmpty(item.user.getUserId()) && dep.getId().equals(item.user.getUserId())) {
                                        existDeps.remove(dep);
                                        break;
                                    }
                                }
                            } else {
                                for (User user : allUserList) {
                                    if (!TextUtils.isEmpty(user.getUserId()) && item.user != null && !TextUtils.isEmpty(item.user.getUserId()) && user.getUserId().equals(item.user.getUserId())) {
                                        allUserList.remove(user);
                                        break;
                                    }
                                }

                            }
                        }
                    }, 300);
                    break;
            }
            return false;
        }
    };

    class UserAdapter extends XieZhuBaseAdapter<DepUserBean> {

        private Context context;

        public UserAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // data is the list held by XieZhuBaseAdapter.
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled through the ViewHolder stored in the view's tag, so a layout is
            // inflated only when no convertView is supplied.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_task_user, null);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_mate_name);
                viewHolder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
                viewHolder.ivAvatar = (RoundImageView) convertView.findViewById(R.id.img_avatar);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            DepUserBean user = (DepUserBean) getItem(position);
            if (user != null) {
                // A blank display name leaves the name view unchanged. Department rows get a fixed
                // icon; user rows load an avatar from Constants.http_AVATAR_BASE_URL + userId +
                // "/48", skipped when userId is empty. The state text is always hidden in this
                // list.
                if (!TextUtils.isEmpty(user.user.getDisplayName())) {
                    viewHolder.tvName.setText(user.user.getDisplayName());
                }
                if (user.isDep) {
                    viewHolder.ivAvatar.setImageResource(R.drawable.icon_dep_avatar);
                } else {
                    if (!TextUtils.isEmpty(user.user.getUserId())) {
                        imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + user.user.getUserId() + "/48", viewHolder.ivAvatar, avatarOptions);
                    }
                }
                viewHolder.tvState.setVisibility(View.GONE);
            }
            return convertView;
        }

        final class ViewHolder {
            RoundImageView ivAvatar;
            TextView tvName;
            TextView tvState;
        }
    }


}
