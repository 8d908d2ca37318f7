/*
 * Base activity that other screens extend. onCreate registers the instance with ActivityController
 * as the current one, creates an HTTP helper, fetches the shared preference store and builds two
 * image display option sets for the shared static image loader. Subclasses then call init to set
 * their layout under a custom title bar, then initTitleView to bind that bar. They may also call
 * initSearchBar, initImgDialog or initWheelView; the last two build a bottom dialog into
 * mBottomDialog without showing it. Resume and pause are reported to the analytics agent, and
 * onDestroy unregisters the instance and hands "current" to another registered activity.
 */
package com.gardevik.cp.base;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.cp.XieZhuSharedPreference;
import com.gardevik.cp.common.http.OkHttpUtils;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.wheelview.LoopView;
import com.gardevik.cp.widget.wheelview.OnItemSelectedListener;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.swipemenu.util.RefreshTime;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * BaseActivity, 基于FragmentActivity
 *
 */
public class XieZhuBaseActivity extends FragmentActivity {

    /**
     * Holds only the dialog from the latest initImgDialog or initWheelView call, because each call
     * replaces it; callers show and dismiss it themselves.
     */
    public Dialog mBottomDialog;
    public ImageView titleLeftImage = null, titleRightImage = null;
    protected ImageView titleRightImageAnother = null;
    public TextView titleLeftText = null;
    protected TextView titleRightText = null, tvEmpty;
    public TextView titleText = null;// 中间文本标题
    protected EditText query;
    protected ImageButton clearSearch;
    private InputMethodManager inputMethodManager; // 输入法控制（呼出和隐藏）

    public XieZhuSharedPreference sp;

    public DisplayImageOptions picOptions/*图片*/, avatarOptions/*头像*/;
    /**
     * Static, so all instances share it; every onCreate reassigns it to the same ImageLoader
     * singleton.
     */
    public static ImageLoader imageLoader;

    protected RelativeLayout rlTitleLeft, rlTitleRight;
    protected OkHttpUtils okHttpUtils;

    /**
     * Bound by initImgDialog to the views of the most recently inflated list dialog; tvContentSix
     * is set only by the seven-argument overload.
     */
    public TextView tvContentForth, tvContentZero, tvContentFirst, tvContentSecond, tvContentSix, tvContentThird;
    public View viewDividerForth, viewDividerZero, viewDividerFirst;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration comes first so ActivityController sees this activity as current from
        // creation; onDestroy reverses both steps.
        ActivityController.addActivity(this);
        ActivityController.setCurrentActivity(this);
        okHttpUtils = new OkHttpUtils();
        sp = XieZhuSharedPreference.getSharedPreference();
        // Push agent startup call, made on every activity creation.
        PushAgent.getInstance(this).onAppStart();

        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imageLoader = ImageLoader.getInstance();

        // 头像
        avatarOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.newsimg_default) //在加载过程中显示的图片
                .showImageForEmptyUri(R.drawable.newsimg_default) // 显示给定数据的空图片
                .showImageOnFail(R.drawable.newsimg_default) //是在图片加载失败的时候显示的
                .cacheInMemory(true) //是否将图片缓存到内存中
                .resetViewBeforeLoading(true) //显示之前是否将图片重置
                .cacheOnDisc(true) //是是否设置缓存到磁盘中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();


        // 图片
        picOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.pic_default) //在加载过程中显示的图片
                .showImageForEmptyUri(R.drawable.pic_default) // 显示给定数据的空图片
                .showImageOnFail(R.drawable.pic_default) //是在图片加载失败的时候显示的
                .cacheInMemory(true) //是否将图片缓存到内存中
                .resetViewBeforeLoading(true) //显示之前是否将图片重置
                .cacheOnDisc(true) //是是否设置缓存到磁盘中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    // 初始化Activity方法
    protected void init(int resId) {
        Window window = getWindow();
        // A window feature can only be requested before setContentView; requesting it after the
        // content is set throws, so this order must stay.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(resId);
        // Fills the custom title area with common_title, whose views initTitleView looks up, so
        // init must run before initTitleView.
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_title);
    }
    /**
     * Looks up the title bar views installed by init. With a null listener, tapping the left area
     * finishes the activity; otherwise the given listener replaces that behaviour entirely.
     */
    public void initTitleView(View.OnClickListener listener) {
        rlTitleLeft = (RelativeLayout) findViewById(R.id.layout_left);
        rlTitleRight = (RelativeLayout) findViewById(R.id.layout_right);
        titleLeftImage = (ImageView) findViewById(R.id.left_image);
        titleText = (TextView) findViewById(R.id.title_text);
        titleRightImage = (ImageView) findViewById(R.id.right_image);
        titleRightImageAnother = (ImageView) findViewById(R.id.right_image_another);
        titleLeftText = (TextView) findViewById(R.id.left_text);
        titleRightText = (TextView) findViewById(R.id.right_text);
        if (listener == null) {
            rlTitleLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            rlTitleLeft.setOnClickListener(listener);
        }
    }

    public void setUmengStatistical(String btnName){
        // Sends one custom analytics event whose event id is btnName.
        MobclickAgent.onEvent(this, btnName);
    }

    /*
    * 用于处理竖排列表
    * */
    public void initImgDialog(View.OnClickListener listener,String forthText,String zeroText, String firstText, String secondText,String thirdText) {

        // Builds a bottom list dialog from dialog_bottom_list without showing it; every call
        // inflates a fresh view and rebinds the tvContent and viewDivider fields to it.
        View menuView = getLayoutInflater().inflate(R.layout.dialog_bottom_list, null);

        tvContentForth = (TextView)menuView.findViewById(R.id.tv_forth);
        viewDividerForth = menuView.findViewById(R.id.divider_forth);

        tvContentZero = (TextView)menuView.findViewById(R.id.tv_zero);
        viewDividerZero = menuView.findViewById(R.id.divider_zero);

        viewDividerFirst = menuView.findViewById(R.id.divider_first);

        tvContentFirst  = (TextView)menuView.findViewById(R.id.tv_first);
        tvContentSecond = (TextView)menuView.findViewById(R.id.tv_second);
        tvContentThird = (TextView)menuView.findViewById(R.id.tv_third);


        // A null or empty text hides the row and its divider with GONE, which frees their space;
        // e.g. forthText null and zeroText "Take photo" leaves the zero row as the top visible
        // entry.
        if(!TextUtils.isEmpty(forthText)){
            tvContentForth.setVisibility(View.VISIBLE);
            viewDividerForth.setVisibility(View.VISIBLE);
            tvContentForth.setText(forthText);
        }else{
            tvContentForth.setVisibility(View.GONE);
            viewDividerForth.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(zeroText)){
            tvContentZero.setVisibility(View.VISIBLE);
            viewDividerZero.setVisibility(View.VISIBLE);
            tvContentZero.setText(zeroText);
        }else{
            tvContentZero.setVisibility(View.GONE);
            viewDividerZero.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(firstText)){
            tvContentFirst.setVisibility(View.VISIBLE);
            viewDividerFirst.setVisibility(View.VISIBLE);
            tvContentFirst.setText(firstText);
        }else{
            tvContentFirst.setVisibility(View.GONE);
            viewDividerFirst.setVisibility(View.GONE);
        }

        // The second row has no divider of its own, so only the row itself is toggled.
        if(!TextUtils.isEmpty(secondText)){
            tvContentSecond.setVisibility(View.VISIBLE);
            tvContentSecond.setText(secondText);
        }else{
            tvContentSecond.setVisibility(View.GONE);
        }

        // The third row is never hidden; its text is replaced only when non-empty, otherwise the
        // layout's own text stays.
        if(!TextUtils.isEmpty(thirdText)){
            tvContentThird.setText(thirdText);
        }

        // One listener serves the rows and the cancel view, so it must tell them apart by view id.
        if (listener != null) {
            tvContentForth.setOnClickListener(listener);
            tvContentZero.setOnClickListener(listener);
            tvContentFirst.setOnClickListener(listener);
            tvContentSecond.setOnClickListener(listener);
            menuView.findViewById(R.id.dialog_bottom_list_cancel).setOnClickListener(listener);
        }

        mBottomDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        mBottomDialog.setContentView(menuView);

        Window window = mBottomDialog.getWindow();
        window.setWindowAnimations(R.style.bottom_menu_animstyle);

        WindowManager.LayoutParams wl = window.getAttributes();
        Display display = getWindowManager()
                .getDefaultDisplay();

        // The window is placed at x 0 with y equal to the full display height, e.g. 1920 on a 1080
        // by 1920 display.
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();

        // Width is 95% of the display width, truncated to int: 1080 × 0.95 = 1026 px; the height
        // wraps the visible rows.
        wl.width = (int) (display.getWidth() * 0.95);
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mBottomDialog.onWindowAttributesChanged(wl);
    }

    /*
         * 用于处理竖排列表
         * */
    public void initImgDialog(View.OnClickListener listener,String forthText,String zeroText, String firstText, String secondText,String sixthText,
                              String thirdText) {

        // Same steps as the six-argument form plus the sixth row, which, like the second row, has
        // no divider and is hidden when its text is empty.
        View menuView = getLayoutInflater().inflate(R.layout.dialog_bottom_list, null);

        tvContentForth = (TextView)menuView.findViewById(R.id.tv_forth);
        viewDividerForth = menuView.findViewById(R.id.divider_forth);

        tvContentZero = (TextView)menuView.findViewById(R.id.tv_zero);
        viewDividerZero = menuView.findViewById(R.id.divider_zero);

        viewDividerFirst = menuView.findViewById(R.id.divider_first);

        tvContentFirst  = (TextView)menuView.findViewById(R.id.tv_first);
        tvContentSecond = (TextView)menuView.findViewById(R.id.tv_second);
        tvContentThird  = (TextView)menuView.findViewById(R.id.tv_third);
        tvContentSix    = (TextView)menuView.findViewById(R.id.tv_sixth);


        if(!TextUtils.isEmpty(forthText)){
            tvContentForth.setVisibility(View.VISIBLE);
            viewDividerForth.setVisibility(View.VISIBLE);
            tvContentForth.setText(forthText);
        }else{
            tvContentForth.setVisibility(View.GONE);
            viewDividerForth.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(zeroText)){
            tvContentZero.setVisibility(View.VISIBLE);
            viewDividerZero.setVisibility(View.VISIBLE);
            tvContentZero.setText(zeroText);
        }else{
            tvContentZero.setVisibility(View.GONE);
            viewDividerZero.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(firstText)){
            tvContentFirst.setVisibility(View.VISIBLE);
            viewDividerFirst.setVisibility(View.VISIBLE);
            tvContentFirst.setText(firstText);
        }else{
            tvContentFirst.setVisibility(View.GONE);
            viewDividerFirst.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(secondText)){
            tvContentSecond.setVisibility(View.VISIBLE);
            tvContentSecond.setText(secondText);
        }else{
            tvContentSecond.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(sixthText)){
            tvContentSix.setVisibility(View.VISIBLE);
            tvContentSix.setText(sixthText);
        }else{
            tvContentSix.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(thirdText)){
            tvContentThird.setText(thirdText);
        }

        if (listener != null) {
            tvContentForth.setOnClickListener(listener);
            tvContentZero.setOnClickListener(listener);
            tvContentFirst.setOnClickListener(listener);
            tvContentSecond.setOnClickListener(listener);
            // The sixth row joins the rows that share the listener.
            tvContentSix.setOnClickListener(listener);
            menuView.findViewById(R.id.dialog_bottom_list_cancel).setOnClickListener(listener);
        }

        mBottomDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        mBottomDialog.setContentView(menuView);

        Window window = mBottomDialog.getWindow();
        window.setWindowAnimations(R.style.bottom_menu_animstyle);

        WindowManager.LayoutParams wl = window.getAttributes();
        Display display = getWindowManager()
                .getDefaultDisplay();

        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();

        wl.width = (int) (display.getWidth() * 0.95);
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mBottomDialog.onWindowAttributesChanged(wl);
    }

    /**
     * Default watcher for initSearchBar: at least one character makes the clear button visible, an
     * empty query makes it INVISIBLE, which keeps its space in the layout.
     */
    TextWatcher textWatcherListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s.length() > 0) {
                clearSearch.setVisibility(View.VISIBLE);
            } else {
                clearSearch.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Binds the query field and clear button from the current layout, so the layout must contain
     * both ids. A custom watcher replaces the default one, leaving the clear button's visibility
     * to that watcher.
     */
    protected void initSearchBar(TextWatcher textWatcher, View.OnClickListener listener) {
        query = (EditText) findViewById(R.id.query);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        if (textWatcher != null) {
            query.addTextChangedListener(textWatcher);
        } else {
            query.addTextChangedListener(textWatcherListener);
        }

        if (listener != null) {
            clearSearch.setOnClickListener(listener);
        } else {
            clearSearch.setOnClickListener(onClickListener);
        }
    }

    /**
     * Default clear handler: clearing the text in place fires the text watcher, so with the
     * default watcher the button hides again.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.search_clear) {
                query.getText().clear();

            }
        }
    };

    /**
     * Builds a bottom wheel picker dialog without showing it; null or empty data returns early,
     * leaving mBottomDialog as it was.
     */
    public void initWheelView(View.OnClickListener listener, OnItemSelectedListener onItemSelectedListener, List<String> data, int position) {

        if (data == null || data.size()<=0) return;
        View menuView = getLayoutInflater().inflate(R.layout.dialog_bottom_wheelview, null);
        LoopView loopView = (LoopView)menuView.findViewById(R.id.loopView);
        TextView tvCancle = (TextView)menuView.findViewById(R.id.tv_cancle);
        TextView tvSelect = (TextView)menuView.findViewById(R.id.tv_select);

        // Cancel and select share one listener, which must tell them apart by view id.
        if(listener!=null){
            tvCancle.setOnClickListener(listener);
            tvSelect.setOnClickListener(listener);
        }

        if(onItemSelectedListener!=null){
            loopView.setListener(onItemSelectedListener);
        }

        /*数据源*/
        loopView.setItems(data);
        /*初始化位置*/
        loopView.setInitPosition(position);
        /*设置不循环*/
        loopView.setNotLoop();

        mBottomDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        mBottomDialog.setContentView(menuView);

        Window window = mBottomDialog.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.bottom_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        /*获取当前屏幕的大小*/
        Display display = getWindowManager()
                .getDefaultDisplay();
        // Placed like the list dialog, but the width is the whole display width (1080 px on a
        // 1080-wide screen) and the height is left as the window attributes already had it.
        wl.x = 0;
        /*获取屏幕（当前可用）的高度*/
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        /*设置宽度*/
        wl.width = display.getWidth() * 1;
        mBottomDialog.onWindowAttributesChanged(wl);

    }

    // 显示键盘
    public void showInputMethod() {
        // Requests the keyboard for the decor view rather than for a specific field; the implicit
        // flag marks it as a request the user did not make directly.
        inputMethodManager.showSoftInput(this.getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT);

    }

    // 隐藏键盘
    public void hiddenInputMethod() {
        // Hides the keyboard attached to this window's token; with HIDE_NOT_ALWAYS it stays if it
        // was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Shared tail of both swipe helpers: shows the stored refresh time, then ends both the refresh
     * and the load-more states.
     */
    private void refreshSwipeMenuStopLoad(PullToRefreshSwipeMenuListView mListView) {
        mListView.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    //下拉
    public void swipeMenuStopRefresh(final PullToRefreshSwipeMenuListView mListView, Handler mHandler) {
        // Runs one second later on the caller's handler; the current time is saved as month-day
        // hour:minute before the list is stopped, so the header shows the new time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

            /*
             * 获取当前时间
			 */
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                String data = sdf.format(new Date());
                RefreshTime.setRefreshTime(getApplicationContext(), data);
                refreshSwipeMenuStopLoad(mListView);
            }
        }, 1000);
    }

    //上拉
    public void swipeMenuStopLoadMore(final PullToRefreshSwipeMenuListView mListView, Handler mHandler) {
        // Load-more does not update the stored time; after 1000 ms it only redisplays it and stops
        // the loading states.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshSwipeMenuStopLoad(mListView);
            }
        }, 1000);
    }


    @Override
    protected void onResume() {
        // Analytics resume is reported before the framework's onResume, and pause (below) before
        // onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After removal, the entry at the end of ActivityController's list becomes current; if the
        // list is empty the current activity is left unchanged.
        ActivityController.removeActivity(this);
        if (ActivityController.mActivityList.size() >= 1) {
            ActivityController.setCurrentActivity(ActivityController.mActivityList
                    .get(ActivityController.mActivityList.size() - 1));
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Inflates a fresh layout_empty view, centred with wrap-content size; when msg is null or
     * empty the layout's own text stays. tvEmpty points at the newest view's text, and the caller
     * attaches the returned view itself.
     */
    public View initEmptyView(String msg) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        View emptyView = getLayoutInflater().inflate(R.layout.layout_empty, null);
        tvEmpty = ((TextView)emptyView.findViewById(R.id.tv_empty));
        if(!TextUtils.isEmpty(msg)){
            tvEmpty.setText(msg);
        }
        emptyView.setLayoutParams(params);

        return emptyView;
    }

    @Override
    public ComponentName startService(Intent service) {
        // On API 26 and later the service is started as a foreground service unless
        // useForegroundService returns false, and such a service must then call startForeground
        // promptly; older versions always use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (useForegroundService()) {
                return super.startForegroundService(service);
            }
            return super.startService(service);
        } else {
            return super.startService(service);
        }
    }
    /**
     * Hook for subclasses; returning false keeps plain startService on API 26 and later.
     */
    protected boolean useForegroundService() {

        return true;
    }

}
