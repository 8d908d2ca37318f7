/*
 * Shows the workspace's members as a list sorted by name index, with pull-down refresh, a delayed
 * search box and an A–Z side index that jumps to a letter's first row. The adapter is first filled
 * from users cached in UserDao. The first time the fragment becomes visible while online and
 * logged in, UserService fetches members and reports back through onCallback. mHandler then saves
 * them to the DAO, rebuilds the rows and rebuilds the index. Search results come from a Timer
 * thread and are also handed to mHandler, so all adapter data swaps happen in handleMessage.
 */
package com.gardevik.cp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.MemberProfileActivity;
import com.gardevik.cp.adapter.MemberAdapterCopy;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.ViewCache;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.AdapterListeners;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.PinyinUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SystemUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 好友
 */
public class MemberFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ThreadCallback,
        PullDownView.OnPullDownListener, AdapterListeners, AbsListView.OnScrollListener {
    private PullDownView mPullDownView;
    private LinearLayout mProgress_layout;
    private LinearLayout mEmpty_layout;
    private Button mLogin_btn;
    private TextView mEmpty_textv;

    private MemberAdapterCopy mAdapter;
    private UserService mUserService;
    private UserDao mUserDao;
    private AsyncImageLoader mAsyncImageLoader;
    /**
     * True only during a fling; listeners passes it to the image loader so rows bound mid-fling
     * load differently.
     */
    private boolean mBusy;
    /**
     * True while a pull-down refresh request is in flight; the handler reads it to pick which
     * PullDownView completion call to make, then clears it.
     */
    private boolean isRefresh;
    /**
     * Set once a member fetch has started, so later visibility changes do not fetch again;
     * onDestroy resets it.
     */
    public boolean isGetData;
    private Timer mTimer;
    private LinearLayout layoutIndex;
    private TextView tv_show;
    /**
     * Time of the last search that started the timer, or of the last delete tap; seachMember
     * starts a new timer only when more than 1000 ms have passed since this.
     */
    private long mCurrentTime;
    private FrameLayout mSearch_frame;
    private Button mCancel_btn;
    private View mSeachbg_layout;
    private ImageView mDelete_imgv;
    public EditText mSearch_edt;
    /**
     * True while the adapter holds search results rather than the full cached list; set by the
     * handler's search message and cleared when the search text empties or is cancelled.
     */
    private boolean mIsSearch;
    /**
     * 27 index entries, "#" then A–Z; getIndexView splits the side strip's height into this many
     * equal slots.
     */
    private String[] indexLetters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M","N", "O", "P", "Q", "R", "S", "T", "U", "V","W", "X", "Y", "Z"};
    private ArrayList<TextView> textViewList = new ArrayList<TextView>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each helper is created only when missing, so a re-created view reuses them.
        super.onCreate(savedInstanceState);
        LogMgr.e("ssssssssssssssssssssss");
        if (mUserService == null)
            mUserService = new UserService(getActivity());
        if (mAsyncImageLoader == null) {
            mAsyncImageLoader = new AsyncImageLoader();
            mAsyncImageLoader.setRound(false);
        }
        // The DAO is shared through ActivityManagerUtil under the key "UserDao"; the first
        // fragment to find none creates and registers it.
        mUserDao = (UserDao) ActivityManagerUtil.getObject("UserDao");
        if (mUserDao == null) {
            mUserDao = new UserDao(getActivity());
            ActivityManagerUtil.putObject("UserDao", mUserDao);
        }
        if (mAdapter == null) {
            // Rows come from the cached DAO users before any network fetch, so stored members show
            // at once.
            mAdapter = new MemberAdapterCopy(getActivity(), R.layout.member_list_item, getViewIds(), getData(null), indexLetters);
            mAdapter.setAdapterListeners(this);
        }
    }

    /**
     * Builds the parameter maps TitleUtil uses for the shared title bar: one map for the layout
     * and one per view, keyed by view_id.
     */
    public void setTitle(Activity activity) {
        Map<String, Object> paramsLayout = new HashMap<String, Object>();
        paramsLayout.put("layoutId", R.layout.common_titlebar);
        paramsLayout.put("parent_id", R.id.common_titlebar_layout);
        List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarleft_btn);
        map.put("view_bg", R.drawable.titlebar_left_bg);
        // Clicks on the left title button come back to onClick, which opens the side menu.
        map.put("view_listener", this);
        paramsList.add(map);
        map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarcenter_txtv);
        if (Constants.currentWorkspaceName != null) {
            // Names longer than 10 characters are cut: a 14-character name becomes its first 10
            // characters followed by "...的项目".
            if (Constants.currentWorkspaceName.length() > 10) {
                map.put("view_text", Constants.currentWorkspaceName.substring(0, 10) + "...的项目");
            } else {
                map.put("view_text", Constants.currentWorkspaceName);
            }
        }
        paramsList.add(map);
        map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarcenter_spinner);
        paramsList.add(map);
        map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarroot_btn);
        paramsList.add(map);
        map = new HashMap<String, Object>();
        map.put("view_id", R.id.common_titlebarright_btn);
        paramsList.add(map);
        TitleUtil.getTitleUtil().setTitle(activity, paramsLayout, paramsList, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        mPullDownView = (PullDownView) view.findViewById(R.id.member_PullDownView);
        mPullDownView.setOnPullDownListener(this);
        mPullDownView.getListView().setAdapter(mAdapter);
        mPullDownView.getListView().setOnItemClickListener(this);
        // Both arguments pass through to PullDownView unchanged.
        mPullDownView.enableAutoFetchMore(true, 1);
        mPullDownView.notifyDidInfromation();
        mPullDownView.requestFocus();

        mSeachbg_layout = view.findViewById(R.id.member_seachbg_layout);
        mSeachbg_layout.setVisibility(View.GONE);
        mSeachbg_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the background collapses the search UI only when the full list is shown;
                // while results are shown it does nothing.
                if (!mIsSearch) {
                    // Turning focusable off drops focus from the box, and turning
                    // focusable-in-touch-mode back on lets the next tap focus it again.
                    mSearch_edt.setFocusable(false);
                    mSearch_edt.setFocusableInTouchMode(true);
                    mCancel_btn.setVisibility(View.GONE);
                    mDelete_imgv.setVisibility(View.GONE);
                    mSeachbg_layout.setVisibility(View.GONE);
                    hideKeyboard(v);
                }
            }
        });

        mProgress_layout = (LinearLayout) view.findViewById(R.id.member_progress_layout);
        mEmpty_layout = (LinearLayout) view.findViewById(R.id.member_empty_layout);
        mLogin_btn = (Button) view.findViewById(R.id.member_login_btn);
        mLogin_btn.setOnClickListener(this);
        mEmpty_textv = (TextView) view.findViewById(R.id.member_empty_textv);
        setLoginState();

        mSearch_frame = (FrameLayout) view.findViewById(R.id.member_search_frame);
        mCancel_btn = (Button) view.findViewById(R.id.member_cancel_btn);
        mCancel_btn.setText(getString(R.string.cancel));
        mCancel_btn.setOnClickListener(this);
        mCancel_btn.setVisibility(View.GONE);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.member_delete_layout);
        layout.setOnClickListener(this);
        mDelete_imgv = (ImageView) view.findViewById(R.id.member_delete_imgv);
        mDelete_imgv.setOnClickListener(this);
        mSearch_edt = (EditText) view.findViewById(R.id.member_search_edt);
        mDelete_imgv.setVisibility(View.GONE);
        mSearch_edt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text goes to seachMember, which throttles the work; emptied text
                // restores the full list only if search results were showing.
                if (s.length() > 0) {
                    seachMember();
                } else {
                    if (mIsSearch) {
                        mIsSearch = false;
                        // The full list is re-read from the DAO rather than kept in memory, so it
                        // matches what the last fetch saved.
                        mAdapter.dataList = getData(null);
                        mAdapter.notifyDataSetChanged();
                        mSeachbg_layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mSearch_edt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSearch_edt.requestFocus();
                mSearch_edt.setFocusable(true);
                mSearch_edt.setFocusableInTouchMode(true);
                mCancel_btn.setVisibility(View.VISIBLE);
                mDelete_imgv.setVisibility(View.VISIBLE);
                showKeyboard(mSearch_edt);
                // The dim background appears only while the full list is shown, so search results
                // are not covered.
                if (mIsSearch) {
                    mSeachbg_layout.setVisibility(View.GONE);
                } else {
                    mSeachbg_layout.setVisibility(View.VISIBLE);
                }
                // Returning false lets the EditText handle the touch itself, such as placing the
                // cursor.
                return false;
            }
        });
        mSearch_edt.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The listener gets both the down and up events of Enter; the timing check in
                // seachMember stops the second call within a second from restarting the timer.
                if (keyCode == KeyEvent.KEYCODE_ENTER && !ProgressUtil.isShow()) {
                    mSearch_edt.setFocusable(false);
                    mSearch_edt.setFocusableInTouchMode(true);
                    mCancel_btn.setVisibility(View.GONE);
                    mDelete_imgv.setVisibility(View.GONE);
                    mSeachbg_layout.setVisibility(View.GONE);
                    hideKeyboard(v);

                    // search
                    seachMember();
                }
                // Returning false leaves the key event to the EditText's default handling.
                return false;
            }
        });
        //A~Z弹出窗口
        tv_show = (TextView) view.findViewById(R.id.zimu);
        // INVISIBLE rather than GONE keeps the letter bubble's space in the layout while it is
        // hidden.
        tv_show.setVisibility(View.INVISIBLE);
        layoutIndex = (LinearLayout) view.findViewById(R.id.layout);
        // The colour's alpha byte is 00, so the index strip has a fully transparent background.
        layoutIndex.setBackgroundColor(Color.parseColor("#00ffffff"));
        getIndexView();
    }

    /**
     * Row view ids for the adapter: avatar, title, summary, in the same order as the first three
     * keys getData inserts into each row map.
     */
    private List<Integer> getViewIds() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(R.id.member_item_headimg);
        list.add(R.id.member_item_title);
        list.add(R.id.member_item_summary);
        return list;
    }

    /**
     * Turns users into row maps; a null argument means all users cached in the DAO. The list is
     * sorted in place first, so the caller's list is reordered too.
     */
    private List<Map<String, Object>> getData(List<User> users) {
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
        Map<String, Object> datamap = null;
        if (users == null) {
            users = mUserDao.getUsers();
        }
        sortData(users);
        for (int i = 0, count = users.size(); i < count; i++) {
            // LinkedHashMap with access order off keeps keys in insertion order: headimg, title,
            // content, user.
            datamap = new LinkedHashMap<String, Object>(8, 0.75f, false);
            User user = users.get(i);
            datamap.put("headimg", R.drawable.newsimg_default);
            datamap.put("title", user.getName());
            // The summary is the mobile number if non-empty, else the email if non-empty; if both
            // are empty or null, the row has no "content" key at all.
            if (user.getMobile() != null && !user.getMobile().equals("")) {
                datamap.put("content", user.getMobile());
            } else if (user.getEmail() != null && !user.getEmail().equals("")) {
                datamap.put("content", user.getEmail());
            }
            // The User object travels with its row; onItemClick, listeners and the index headers
            // read it back by the "user" key.
            datamap.put("user", user);
            mapList.add(datamap);
        }
        return mapList;
    }

    /**
     * Orders users by name index: null users first, then users with an empty index, then by
     * String.compareTo on the index.
     */
    private void sortData(List<User> users) {
        Comparator comparator = new Comparator<User>() {

            public int compare(User u1, User u2) {
                if(u1 == null && u2 == null){
                    return 0;
                } else if(u1 == null && u2 != null){
                    return -1;
                } else if(u1 != null && u2 == null){
                    return 1;
                }
                    if (TextUtils.isEmpty(u1.getNameIndex()) && TextUtils.isEmpty(u2.getNameIndex())) {
                        return 0;
                    } else if (TextUtils.isEmpty(u1.getNameIndex()) && !TextUtils.isEmpty(u2.getNameIndex())) {
                        return -1;
                    } else if (!TextUtils.isEmpty(u1.getNameIndex()) && TextUtils.isEmpty(u2.getNameIndex())) {
                        return 1;
                    } else if (u1.getNameIndex().compareTo(u2.getNameIndex()) > 0) {
                        return 1;
                    } else if (u1.getNameIndex().compareTo(u2.getNameIndex()) < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
            }
        };
        if (users != null)
            Collections.sort(users, comparator);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every visibility change, before any fetch decision, so the login prompt follows
        // the current login state.
        setLoginState();
        // Members are fetched only once per fragment life, on the first visible moment with a
        // non-empty workspace id while online and logged in; isGetData is reset in onDestroy.
        if (isVisibleToUser && !isGetData && Constants.getWorkspaceId() != null && !Constants.getWorkspaceId().equals("")) {
            // A fetch started here is not a pull-down refresh, so the handler finishes it with
            // notifyDidInfromation.
            isRefresh = false;
            if (NetworkUtil.isAvailable(getActivity())) {
                if (Constants.currentLoginState) {
                    isGetData = true;
                    // Views stay null until initViews has run, so each one is checked before use.
                    if (mProgress_layout != null) {
                        // The spinner shows only when no cached rows exist; otherwise the cached
                        // list stays visible while the fetch runs.
                        if (mAdapter != null && mAdapter.dataList.size() == 0) {
                            mProgress_layout.setVisibility(View.VISIBLE);
                        } else if (mAdapter != null && mAdapter.dataList.size() > 0) {
                            mProgress_layout.setVisibility(View.GONE);
                        }
                    }

                    if (mEmpty_layout != null) {
                        mEmpty_layout.setVisibility(View.GONE);
                        mSearch_frame.setVisibility(View.VISIBLE);
                    }
                    getMember();
                }
            } else {
                if (mProgress_layout != null) {
                    mProgress_layout.setVisibility(View.GONE);
                }
                if (mAdapter == null || mAdapter.dataList.size() == 0) {
                    if (mEmpty_layout != null && mEmpty_textv != null) {
                        mEmpty_layout.setVisibility(View.VISIBLE);
                        mSearch_frame.setVisibility(View.GONE);
                        mEmpty_textv.setText(getString(R.string.networkerror));
                    }

                } else if (mAdapter != null && mAdapter.dataList.size() > 0) {
                    if (mEmpty_layout != null) {
                        mEmpty_layout.setVisibility(View.GONE);
                        mSearch_frame.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Hides or shows the login button's parent view, not just the button, according to
     * Constants.currentLoginState.
     */
    private void setLoginState() {
        if (mLogin_btn != null) {
            if (Constants.currentLoginState) {
                ((View) mLogin_btn.getParent()).setVisibility(View.GONE);
            } else {
                ((View) mLogin_btn.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Asks the input method to show the keyboard both for the view's window token and for the view
     * itself.
     */
    public void showKeyboard(View v) {
        // 显示软键盘
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(v.getApplicationWindowToken(), 0);
        imm.showSoftInput(v, 0);
    }
    public void hideKeyboard(View v) {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isActive = imm.isActive();// 判断是否活跃
        // The hide request is made only when the input method manager reports itself active.
        if (isActive) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Schedules one search 1000 ms from now; any earlier pending search is cancelled first, so at
     * most one is pending at a time.
     */
    private void beginTimer() {
        cancelTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread and matches against the full cached list from the DAO.
                // The result is handed to mHandler, so the adapter data is replaced and notified
                // on the main thread.
                mHandler.sendMessage(mHandler.obtainMessage(1, PinyinUtil.find(getData(null), mSearch_edt.getText().toString().trim())));
            }
        }, 1000);
    }
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.common_titlebarleft_btn:
            case R.id.common_titlebarleft_layout:
            case R.id.common_titlebarleft_imgv:
                ((MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity")).showMenuOrContent();
                break;
            // Cancel drops both the pending timer and any search result already queued in
            // mHandler, so a late result cannot replace the restored list.
            case R.id.member_cancel_btn:
                cancelTimer();
                mHandler.removeMessages(1);
                // mIsSearch is cleared before the text is emptied, so afterTextChanged skips its
                // own restore and this branch reloads the list itself.
                mIsSearch = false;
                mSearch_edt.setText("");
                mSearch_edt.setFocusable(false);
                mSearch_edt.setFocusableInTouchMode(true);
                mCancel_btn.setVisibility(View.GONE);
                mDelete_imgv.setVisibility(View.GONE);
                mAdapter.dataList = getData(null);
                mAdapter.notifyDataSetChanged();
                hideKeyboard(v);
                mSeachbg_layout.setVisibility(View.GONE);
                break;
            case R.id.member_delete_imgv:
                // Stamping the time means a search typed within the next second does not start the
                // timer; emptying the text restores the full list through afterTextChanged if
                // results were shown.
                mCurrentTime = System.currentTimeMillis();
                mSearch_edt.setText("");
                break;
            case R.id.member_delete_layout:
                mCurrentTime = System.currentTimeMillis();
                mSearch_edt.setText("");
                break;
            case R.id.member_login_btn:
                ((MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity")).startLoginUI();
                break;
            default:
                break;
        }
    }
    /**
     * Throttles searching: with mCurrentTime 5000, a keystroke at 5400 (interval 400) starts
     * nothing, while one at 6100 (interval 1100) records 6100 and starts the one-second timer.
     */
    private void seachMember() {
        String endValue = mSearch_edt.getText().toString().trim();
        if(!"".equals(endValue) && endValue.length() > 0) {
            long time = System.currentTimeMillis();
            long interval = time - mCurrentTime;
            if (interval > 1000) {
                mCurrentTime = time;
                beginTimer();
            }
        }
        // Runs whether or not a search was started.
        ProgressUtil.dismissProgressDialog();
    }

    private void getMember() {
        // The service reports back through onCallback with this fragment as the callback.
        mUserService.getMember(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getId() == R.id.member_item_layout) {
            Intent intent = new Intent();
            // The list position is used directly as the index into the adapter's row maps.
            intent.putExtra("user", (User) mAdapter.dataList.get(position).get("user"));
            intent.setClass(getActivity(), MemberProfileActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a fling marks the list busy; idle and finger-dragging both clear the flag.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
        // Rebinding the visible rows makes listeners run again with the new mBusy value.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void listeners(View view, ViewCache viewCache, int position) {

        if (viewCache.getImageViewsSize() > 0) {
            User user = (User) mAdapter.dataList.get(position).get("user");
            if (!mBusy) {
                mAsyncImageLoader.displayImage(viewCache.getImageView(0), user.getImageUrl(), false);
            } else {
                mAsyncImageLoader.displayImage(viewCache.getImageView(0), user.getImageUrl(), true);
            }
            String nameTitle = user.getNameIndex();
            String lastNameIndex;
            // The first row compares against " ", so it gets a header unless its own index is " ".
            if (position - 1 >= 0) {
                lastNameIndex = ((User) mAdapter.dataList.get(position - 1).get("user")).getNameIndex();
            } else {
                lastNameIndex = " ";
            }
            TextView tv_index = (TextView) view.findViewById(R.id.tv_index);
            // A header shows where the index changes from the row above: indices "a", "a", "b"
            // give headers "A" on row 0 and "B" on row 2. If the row above has a null index, no
            // header shows.
            if (lastNameIndex != null && !lastNameIndex.equals(nameTitle)) {
                tv_index.setVisibility(View.VISIBLE);
                tv_index.setText(nameTitle == null ? "" : nameTitle.toUpperCase());
            } else {
                tv_index.setVisibility(View.GONE);
            }

        }
        View itemLine = view.findViewById(R.id.member_item_line);
        // The last row's divider spans the full width; every other row's divider starts 65 dp in.
        // Both are 0.4 dp high, converted to pixels.
        if (position == mAdapter.dataList.size() - 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SystemUtil.dip2px(getActivity(), 0.4f));
            params.leftMargin = 0;
            itemLine.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SystemUtil.dip2px(getActivity(), 0.4f));
            params.leftMargin = SystemUtil.dip2px(getActivity(), 65f);
            itemLine.setLayoutParams(params);
        }
    }

    @Override
    public void onCallback(Object obj, boolean success, int requestCode) {
        Message msg;
        // Results are forwarded to mHandler, so the UI work runs in handleMessage on the looper of
        // the thread that built the fragment. Once onDestroy has nulled the adapter, callbacks are
        // ignored.
        if (mHandler != null && mAdapter != null) {
            msg = new Message();

            if (success) {
                // A successful result with any other request code sends no message.
                switch (requestCode) {
                    case Constants.GETMEMBER:
                        msg.what = Constants.GETMEMBER;
                        msg.obj = obj;
                        mHandler.sendMessage(msg);
                        break;
                }
            } else {
                // Any failure is sent as what -1, whatever the request code.
                msg.what = -1;
                mHandler.sendMessage(msg);
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // onDestroy nulls these, so a message arriving after destruction changes nothing.
            if (mAdapter == null || mPullDownView == null) {
                return;
            }
            switch (msg.what) {
                case -1:
                    // Failure ends the loading or refresh indicator and keeps the rows already
                    // shown.
                    if (isRefresh) {
                        mPullDownView.notifyDidInfromationRefresh();
                        isRefresh = false;
                    } else {
                        mPullDownView.notifyDidInfromation();
                    }
                    mAdapter.notifyDataSetChanged();
                    refreshView();
                    break;
                case Constants.GETMEMBER:
                    // Rows and index views are cleared before the new data arrives; if the
                    // response is null or empty, the list stays empty and the DAO keeps its
                    // previous users.
                    mAdapter.dataList.clear();
                    layoutIndex.removeAllViews();
                    
                    List<User> users = (List<User>) msg.obj;
                    if (users != null && users.size() > 0) {
                        mUserDao.saveUsers(users);
                        // Users are saved before getData sorts them, so the DAO receives them in
                        // the service's order.
                        mAdapter.dataList = getData(users);
                    }
                    // The adapter's selector is updated after the rows are replaced; the index
                    // touch handler reads it to find a letter's row.
                    mAdapter.updateSelector();
                    mAdapter.notifyDataSetChanged();
                    if (isRefresh) {
                        mPullDownView.notifyDidInfromationRefresh();
                        isRefresh = false;
                    } else {
                        mPullDownView.notifyDidInfromation();
                    }
                    refreshView();
                    // The index strip was emptied above and is rebuilt here, so the letters are
                    // not added twice.
                    getIndexView();
                    break;
                case 1:
                    // Marking search mode means clearing the text later restores the full list.
                    mIsSearch = true;
                    mAdapter.dataList = (List<Map<String, Object>>) msg.obj;
                    mSeachbg_layout.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Hides the spinner, then shows either the "no members" text or the list and search box,
     * depending on whether any rows exist.
     */
    private void refreshView() {
        mProgress_layout.setVisibility(View.GONE);
        if (mAdapter != null && mAdapter.dataList.size() == 0) {
            mEmpty_layout.setVisibility(View.VISIBLE);
            mSearch_frame.setVisibility(View.GONE);
            mEmpty_textv.setText(getString(R.string.member_text1));
        } else if (mAdapter != null && mAdapter.dataList.size() > 0) {
            mEmpty_layout.setVisibility(View.GONE);
            mSearch_frame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // A pull while a refresh is already in flight is ignored; the handler clears isRefresh
        // when the response or failure arrives.
        if (!isRefresh) {
            isRefresh = true;
            getMember();
        }
    }

    @Override
    public void onMore() {

    }

    /**
         * 清空
         */
    public void clear() {
        // Empties the list, the image cache and the members stored in the DAO, so the cached list
        // is gone on the next load too.
        if (mAdapter != null) {
            mAdapter.dataList.clear();
            mAsyncImageLoader.clearCache();
            mAdapter.notifyDataSetChanged();
            mPullDownView.notifyDidRefresh();
            mUserDao.deletMemembers();
        }
    }

    @Override
    public void onDestroy() {
        // Nulling these makes late handler messages and callbacks return early, and cancelling the
        // timer stops a pending search from posting.
        mIsSearch = false;
        mPullDownView = null;
        mUserService = null;
        isRefresh = false;
        mUserDao = null;
        mBusy = false;
        isGetData = false;
        if (mAdapter != null) {
            mAdapter.dataList.clear();
            mAdapter.onDestroy();
            mAdapter = null;
        }
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.clearCache();
            mAsyncImageLoader = null;
        }
        cancelTimer();
        mCurrentTime = 0;
        super.onDestroy();
    }
    int height;
    public void getIndexView() {
        // Per-letter slot height: a strip measured at 1080 px gives 1080 / 27 = 40 px per letter.
        height = layoutIndex.getMeasuredHeight() / indexLetters.length;
        // Before the strip has been laid out its measured height is 0, so the slot height is
        // estimated from the screen height minus the tab host and title bar heights.
        if (height == 0) {
            LayoutInflater inflate = LayoutInflater.from(getActivity());
            View view = inflate.inflate(R.layout.common_titlebar, null);
            FragmentTabHost tabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
            int tabHostHeight = tabHost.getMeasuredHeight();
            int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            // This title bar was just inflated and has not been measured or laid out.
            int titleHeight = view.getMeasuredHeight();
            height = (screenHeight - titleHeight - tabHostHeight) / indexLetters.length;
        }
        LinearLayout.LayoutParams letterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        for (int i = 0; i < indexLetters.length; i++) {
            TextView tv = new TextView(getActivity());
            tv.setLayoutParams(letterParams);
            tv.setText(indexLetters[i]);
            tv.setPadding(10, 0, 10, 0);
            // Each letter view is inserted at its index in textViewList.
            textViewList.add(i, tv);      
            layoutIndex.addView(tv);
            layoutIndex.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The touch position maps to a letter slot: with 40 px slots, y = 130 gives
                    // slot 3, which is "C".
                    int pos = (int) (event.getY() / height);
                    if (pos > -1 && pos < indexLetters.length) {
                        tv_show.setVisibility(View.VISIBLE);
                        tv_show.setText(indexLetters[pos]);
                        String key = indexLetters[pos];
                        // Letters with no rows are absent from the selector, so touching them only
                        // updates the bubble.
                        if (mAdapter.getSelector().containsKey(key)) {
                            int position = (Integer) mAdapter.getSelector().get(key);
                            // Header views are counted in ListView positions, so the header count
                            // is added to the row index before scrolling.
                            if (mPullDownView.getListView().getHeaderViewsCount() > 0)
                                mPullDownView.getListView().setSelectionFromTop(position + mPullDownView.getListView().getHeaderViewsCount(), 0);
                            else
                                mPullDownView.getListView().setSelectionFromTop(position, 0);
                        }
                    }
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            tv_show.setVisibility(View.VISIBLE);
                            if (pos > -1 && pos < indexLetters.length) {
                                tv_show.setText(indexLetters[pos]);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            tv_show.setVisibility(View.INVISIBLE);
                            break;
                    }
                    // Returning true consumes the whole gesture, so move and up events keep
                    // arriving while the finger slides along the strip.
                    return true;
                }
            });
        }
    }
}
