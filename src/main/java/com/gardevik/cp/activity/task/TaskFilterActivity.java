/*
 * Shows a filter screen for the task list, built from four groups of toggle buttons (type, status,
 * end time, executor) whose rows are sized to fit the screen width. It takes the caller's query
 * map from the filterParam extra and strips paging and earlier filter keys from it. On confirm it
 * writes the chosen type, status, end time, member and department into that map and returns it
 * with result code 3. Each group stores its selection as a value string that keys a map of value
 * to button, so the previously highlighted button can be restored when another is picked. The
 * custom end-time option opens a date dialog and the custom executor option starts
 * SelectExecutorActivity with request code 4; each shows its chosen result as the button's label.
 */
package com.gardevik.cp.activity.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.bean.ExecutorBean;
import com.gardevik.cp.bean.GroupBean;
import com.gardevik.cp.bean.SerializableMap;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 事项列表筛选界面 Activity
 *
 */
public class TaskFilterActivity extends Activity implements View.OnClickListener {


    /**
     * Containers for the four filter groups; setLayoutView appends rows of buttons to the *Layout
     * ones, and initView hides the status and executor containers depending on meExecuted.
     */
    private LinearLayout mFilterByEndtimeLayout;
    private LinearLayout mFilterByStatusLayout;
    private LinearLayout mFilterByTypeLayout;
    private LinearLayout mFilterCancel;
    private LinearLayout mFilterSure;
    private LinearLayout mFilterBytypeList;
    private LinearLayout mFilterByStatusList;
    private LinearLayout mFilterByEndtimeList;
    /**
     * Working query map; onCreate replaces this initial instance with the map from the incoming
     * extra, and the confirm branch returns that same map to the caller.
     */
    private Map<String, Object> mCurrentFilterParam = new HashMap<String, Object>();
    private LinearLayout mFilterByExecutorLayout;
    private LinearLayout mFilterByExcutorList;

    /**
     * Each label array pairs index for index with the value array below it; setTextView reads both
     * at the same index, so a pair must keep equal length and matching order.
     */
    private String[] mFilterTypeStr = new String[]{"普通任务", "流程任务"}; //筛选的分类，界面框显示的信息
    private int[] mFilterTypeValue = new int[]{1, 2};
    private String[] mFilterStatusStr = new String[]{"未发布", "进行中", "已完成"};
    /**
     * Status values are sent as they are under the status key; they are not consecutive, so a
     * label's index is not its value.
     */
    private int[] mFilterStatusValue = new int[]{1, 2, 4};
    /**
     * Value 5 is the custom-date option, which setTextView handles itself; values 1 to 4 get a
     * computed end date in selectFilter.
     */
    private String[] mFilterEndtimeStr = new String[]{"今天", "明天", "本周", "本月", "指定截止时间"};
    private int[] mFilterEndtimeValue = new int[]{1, 2, 3, 4, 5};
    /**
     * Value 2 opens the executor picker; value 1 only sets the selection key, and confirm adds no
     * parameter for it.
     */
    private String[] mFilterExecutorStr = new String[]{"所有执行人", "指定执行人或部门"};
    private int[] mFilterExecutorValue = new int[]{1, 2};

    /**
     * Selection keys hold the chosen option's value as a string, with "0" meaning none; they index
     * the button maps to find the button to restore.
     */
    private String selectedFilterType = "0"; //筛选的分类，默认都没有被选中
    private String selectedFilterStatus = "0"; //筛选的分类，默认都没有被选中
    private String selectedFilterEndtimeStr = "0";  //筛选的分类，默认都没有被选中
    /**
     * End time in milliseconds, sent as endTime; 0 means no end-time filter, and confirm then
     * leaves the key out.
     */
    private long seletedFilterEndtime = 0;
    private String seletedExecutorStr = "0";
    /**
     * Maps from an option's value string to its button, filled by setTextView; a lookup with "0"
     * finds no button, which the null checks below rely on.
     */
    private HashMap<String, TextView> mFilterTypeTxt = new HashMap<String, TextView>(); //所选分类显示的信息
    private HashMap<String, TextView> mFilterStatusTxt = new HashMap<String, TextView>();
    private HashMap<String, TextView> mFilterEndtimeTxt = new HashMap<String, TextView>();
    private HashMap<String, TextView> mFilterExecutorTxt = new HashMap<String, TextView>();

    /**
     * IDs returned by the executor picker; only non-empty ones are written to the map, under
     * members and departments.
     */
    private String seletedMemberId;
    private String seletedDepartmentId;
    /**
     * The custom executor button that launched the picker, kept so onActivityResult can relabel it
     * with the chosen name.
     */
    private View mcurrentView;
    private String currentExecutorType;

    /**
     * The filter map is read before initView because initView reads meExecuted from it to choose
     * which groups to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay ahead
        // of it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_task_filter);
        TitleUtil.getTitleUtil().setCommonTitle(TaskFilterActivity.this, this.getString(R.string.app_title_lefttxt2),
                TaskFilterActivity.this, getString(R.string.task_info_filter_txt), null, null, true);

        // The extra must hold a SerializableMap under filterParam; after the removals below, keys
        // this screen does not manage, such as meExecuted, still pass through to the returned map.
        mCurrentFilterParam = ((SerializableMap) this.getIntent().getExtras().get("filterParam")).getMap();
        if (mCurrentFilterParam != null) { // 清除外部传进来的分页参数和筛选参数
            mCurrentFilterParam.remove("page");
            mCurrentFilterParam.remove("pageSize");

            mCurrentFilterParam.remove("type");
            mCurrentFilterParam.remove("status");

            mCurrentFilterParam.remove("observers");
            mCurrentFilterParam.remove("executors");
            mCurrentFilterParam.remove("endTime");
        }

        initView();
    }

    /**
     * 初始化View
     * <p/>
     * 1   第一步设置筛选对应的图片和文字，设置点击事件 2   第二步初始化每组筛选界面
     */
    private void initView() {
        //获取筛选的对应图片和文字
        this.mFilterByTypeLayout = (LinearLayout) findViewById(R.id.task_filter_type_layout);
        // Cancel and confirm are wired here; the option buttons get their own listeners in
        // setTextView.
        this.mFilterByStatusLayout = (LinearLayout) findViewById(R.id.task_filter_status_layout);
        this.mFilterByEndtimeLayout = (LinearLayout) findViewById(R.id.task_filter_endtime_layout);
        this.mFilterByExecutorLayout = (LinearLayout) findViewById(R.id.task_filter_excutor_layout);
        this.mFilterBytypeList = (LinearLayout) findViewById(R.id.task_filter_type_list);
        this.mFilterByStatusList = (LinearLayout) findViewById(R.id.task_filter_status_list);
        this.mFilterByEndtimeList = (LinearLayout) findViewById(R.id.task_filter_endtime_list);
        this.mFilterByExcutorList = (LinearLayout) findViewById(R.id.task_filter_excutor_list);

        this.mFilterCancel = (LinearLayout) findViewById(R.id.task_cancel_filter_layout);
        this.mFilterCancel.setOnClickListener(this);
        this.mFilterSure = (LinearLayout) findViewById(R.id.task_filter_layout);
        this.mFilterSure.setOnClickListener(this);

        // meExecuted 0 hides the status and executor groups and 1 hides only executor; any other
        // value leaves the layout's own visibility, and a missing key shows both groups.
        if (mCurrentFilterParam.get("meExecuted") != null) {  //根据任务的责任人类型，隐藏不需要筛选的选项
            // Parsing through toString accepts the value whether the map holds it as a number or
            // as a string.
            int excutorType = Integer.valueOf(mCurrentFilterParam.get("meExecuted").toString());
            if (excutorType == 0) {
                mFilterByStatusLayout.setVisibility(View.GONE);
                mFilterByExecutorLayout.setVisibility(View.GONE);
            } else if (excutorType == 1) {
                mFilterByStatusLayout.setVisibility(View.VISIBLE);
                mFilterByExecutorLayout.setVisibility(View.GONE);
            }
        } else {
            mFilterByStatusLayout.setVisibility(View.VISIBLE);
            mFilterByExecutorLayout.setVisibility(View.VISIBLE);
        }

        //初始化每组筛选界面
        setLayoutView(mFilterByTypeLayout, mFilterTypeStr, mFilterTypeValue, mFilterTypeTxt, "type");
        // Buttons are built for hidden groups too, so every group's button map is filled whatever
        // its visibility.
        setLayoutView(mFilterByStatusLayout, mFilterStatusStr, mFilterStatusValue, mFilterStatusTxt, "status");
        setLayoutView(mFilterByEndtimeLayout, mFilterEndtimeStr, mFilterEndtimeValue, mFilterEndtimeTxt, "endtime");
        setLayoutView(mFilterByExecutorLayout, mFilterExecutorStr, mFilterExecutorValue, mFilterExecutorTxt, "executor");
    }


    @Override
    public void onClick(View v) {
        // Handles the title-bar back views, confirm and cancel; option buttons are handled by the
        // listeners set in setTextView.
        switch (v.getId()) {
            // 导航栏相应点击事件合并处理 关闭当前页面
            case R.id.common_titlebarleft_btn:
            // Leaving through the title bar finishes without setting a result.
            case R.id.common_titlebarleft_layout:
            case R.id.common_titlebarleft_imgv:
                finish();
                break;

            case R.id.task_filter_layout:
                // Only positive selections are written; because onCreate removed type, status and
                // endTime, a group with nothing selected sends no key at all.
                if (Integer.valueOf(selectedFilterType) > 0) {
                    mCurrentFilterParam.put("type", Integer.valueOf(selectedFilterType));
                }

                if (Integer.valueOf(selectedFilterStatus) > 0) {
                    mCurrentFilterParam.put("status", Integer.valueOf(selectedFilterStatus));
                }

                if (seletedFilterEndtime != 0) {
                    mCurrentFilterParam.put("endTime", seletedFilterEndtime);
                }

                // members and departments are not removed in onCreate, so an incoming value under
                // these keys stays unless a new ID replaces it here.
                if (!TextUtils.isEmpty(seletedMemberId)) {
                    mCurrentFilterParam.put("members", seletedMemberId);
                }

                if (!TextUtils.isEmpty(seletedDepartmentId)) {
                    mCurrentFilterParam.put("departments", seletedDepartmentId);
                }


                // A non-empty map goes back in the launching intent under filterParam with result
                // code 3; an empty map returns code 3 with no data.
                if (mCurrentFilterParam != null && mCurrentFilterParam.size() > 0) {
                    Intent intent = this.getIntent();
                    Bundle bundle = new Bundle();
                    SerializableMap myMap = new SerializableMap();
                    myMap.setMap(mCurrentFilterParam);
                    bundle.putSerializable("filterParam", myMap);
                    intent.putExtras(bundle);
                    this.setResult(3, intent);
                } else {
                    this.setResult(3);
                }
                // A tracking event is recorded on each confirm before the screen closes.
                TrackingUtil.setTrackCollect("14", "1400201");
                finish();
                break;

            case R.id.task_cancel_filter_layout:
                // Cancel clears the whole map, including passed-through keys such as meExecuted,
                // and restores each group's buttons without closing the screen, so a later confirm
                // returns only new picks.
                mCurrentFilterParam.clear();

                // The button is looked up before its key is reset to "0"; after the reset the
                // lookup would find nothing.
                TextView typeView = this.mFilterTypeTxt.get(this.selectedFilterType);
                this.selectedFilterType = "0";
                if (typeView != null) {
                    typeView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    typeView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                }

                TextView statusView = this.mFilterStatusTxt.get(this.selectedFilterStatus);
                this.selectedFilterStatus = "0";
                if (statusView != null) {
                    statusView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    statusView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                }

                TextView endtimeView = this.mFilterEndtimeTxt.get(this.selectedFilterEndtimeStr);
                this.seletedFilterEndtime = 0;
                if (endtimeView != null) {
                    // When the custom date button is the selection it shows the picked date, so
                    // its placeholder label is put back.
                    if ("5".equals(this.selectedFilterEndtimeStr) && !endtimeView.getText().toString().equals("指定截止时间")) {
                        endtimeView.setText("指定截止时间");
                    }
                    endtimeView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    endtimeView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                }
                this.selectedFilterEndtimeStr = "0";

                // When the custom executor button is the selection it shows the picked name, so
                // its placeholder label is put back and both IDs are emptied.
                TextView executorView = this.mFilterExecutorTxt.get(this.seletedExecutorStr);
                this.seletedMemberId = "";
                this.seletedDepartmentId = "";
                if (executorView != null) {
                    if ("2".equals(this.seletedExecutorStr) && !executorView.getText().toString().equals("指定执行人或部门")) {
                        executorView.setText("指定执行人或部门");
                    }
                    executorView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    executorView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                }
                this.seletedExecutorStr = "0";


                break;
        }
    }

    @Override
    protected void onDestroy() {
        // On destroy the selection keys, end time and working map are reset; the executor key and
        // IDs are not touched here.
        super.onDestroy();
        //在界面销毁时，清除缓存和参数
        selectedFilterType = "0";
        selectedFilterStatus = "0";
        seletedFilterEndtime = 0;
        mCurrentFilterParam.clear();
    }


    /**
     * 显示日期选择控件
     */
    private void showDateDialog(final View btn) {
        // Opens a dialog holding a DatePicker set to today; only the OK button changes state,
        // storing the date as the end time under key 5 and relabelling btn with it.
        final Dialog dialog = DialogUtil.showDialog(TaskFilterActivity.this, getLayoutInflater().inflate(R.layout.taskdate, null), "other");
        dialog.setCanceledOnTouchOutside(true);

        ((ImageView) dialog.findViewById(R.id.taskdate_title_exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 关闭日期选择窗口
                dialog.dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.taskdate_cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 关闭日期选择窗口
                dialog.dismiss();
            }
        });

        // The picker starts at the current date with no change listener, so the date is read only
        // when OK is pressed.
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.taskdate_datepicker);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis()); // 当前时间

        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        ((Button) dialog.findViewById(R.id.taskdate_ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus makes the DatePicker commit a value being edited in its fields
                // before the date is read.
                datePicker.clearFocus();
                dialog.dismiss();

                // DatePicker months are zero-based, so 1 is added; picker month 0 with day 5
                // becomes a string of the form year-1-5, with no zero padding, which
                // Util.getTimeForDateStr turns into the stored time.
                int month = datePicker.getMonth() + 1;
                String dateStr = datePicker.getYear() + "-" + month + "-" + datePicker.getDayOfMonth();
                long time = Util.getTimeForDateStr(dateStr);
                // Key 5 is set without restoring another end-time button, because the click
                // handler already restored the previous selection before opening this dialog.
                TaskFilterActivity.this.seletedFilterEndtime = time;
                TaskFilterActivity.this.selectedFilterEndtimeStr = "5";
                TextView tmpTextView = (TextView) btn;
                tmpTextView.setText(dateStr);
                tmpTextView.setBackgroundResource(R.drawable.msg_circle_btn_press_bg);
                tmpTextView.setTextColor(getResources().getColor(R.color.white));
            }
        });
    }

    /**
     * 初始化每组筛选界面
     * <p/>
     * @param tmpLayoutView 布局控件
     * @param legend        界面展示文字
     * @param value         点击的回调数据
     * @param txtMap        选中后的反色处理集合
     * @param type          哪个分类的
     */
    private void setLayoutView(LinearLayout tmpLayoutView, String[] legend, int[] value, HashMap<String, TextView> txtMap, String type) {
        //计算每个控件需要的宽高
        int mWindowWidth = this.getWindowManager().getDefaultDisplay().getWidth();  //屏幕宽度
        // Each button is budgeted 110dp plus 20 pixels; at 1080 pixels wide and density 3 that is
        // 330 + 20 = 350, so 3 fit per row.
        float maxFilterWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, this.getResources().getDisplayMetrics());  //构建一个筛选框
        int padding = 20;
        int length = legend.length;  //筛选框数量
        // Integer truncation drops a partial button; 1080 / 350 = 3.08 gives 3.
        int eachLineSize = (int) (mWindowWidth / (maxFilterWidth + padding));  //屏幕一行能放几个筛选框
        // Rounds up so a partly filled last row is still built; the five end-time options at 3 per
        // row give 5 / 3 + 1 = 2 rows.
        int lineSize = length % eachLineSize == 0 ? length / eachLineSize : length / eachLineSize + 1; //多少行

        //初始化整个筛选界面
        for (int i = 0; i < lineSize; i++) {  //行数
            // Each row is a horizontal LinearLayout, the default orientation, centred inside the
            // group container.
            LinearLayout tmpLayout = new LinearLayout(this);
            LinearLayout.LayoutParams tmpparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tmpparams.leftMargin = 10;
            tmpparams.rightMargin = 10;
            tmpLayout.setLayoutParams(tmpparams);
            tmpLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tmpLayoutView.addView(tmpLayout);
            for (int j = 0; j < eachLineSize; j++) {  //每行存放的个数
                LinearLayout.LayoutParams tmpParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tmpParam.rightMargin = 25;
                tmpParam.leftMargin = 25;
                tmpParam.bottomMargin = 20;
                // Skips slots past the last option in the final row; with 3 per row, row 1 slot 2
                // is index 5, past the five end-time entries.
                if (i * eachLineSize + j < length) {
                    setTextView(eachLineSize, i, tmpLayout, j, tmpParam, type, legend, value, txtMap);
                }
            }
        }
    }

    /**
     * 初始化每个筛选框里的信息
     * <p/>
     * @param size  每行展示的个数
     * @param i     哪一行
     * @param layout 行布局
     * @param j     每一行的第几个
     * @param param   控件布局信息
     * @param type  哪个类型的筛选框  type：类型；status：状态；endtime：截止时间；executor：执行人
     * @param str    界面展示文字
     * @param value       点击的回调数据
     * @param txtMap      解决选中后的反色
     */
    private void setTextView(int size, int i, LinearLayout layout, int j, LinearLayout.LayoutParams param, final String type, String[] str, int[] value, HashMap<String, TextView> txtMap) {
        TextView tmpTxtView = new TextView(this);
        // Row and slot map back to the option index as i * size + j; with 3 per row, row 1 slot 0
        // is index 3.
        final String legend = str[i * size + j].toString();
        final String valueStr = String.valueOf(value[i * size + j]);  //点击后的回调数据

        // The inflated item is added to the row, while its inner TextView is the button that gets
        // the click listener and the map entry.
        View v = LayoutInflater.from(this).inflate(R.layout.message_filter_item, null);
        TextView filterName = (TextView) v.findViewById(R.id.msg_filter_item_txt);

        filterName.setText(legend);

        filterName.setBackgroundResource(R.drawable.msg_circle_btn_bg);
        filterName.setLayoutParams(param);
        layout.addView(v);
        // Keyed by value string so the selection keys can find this button later; values within a
        // group must be distinct or a later button overwrites an earlier one here.
        txtMap.put(valueStr, filterName);

        filterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tmpTxtView = (TextView) v;
                // The custom end-time and custom executor buttons toggle on their label: while
                // showing the placeholder a click opens the chooser, and once showing a date or
                // name a click clears the choice.
                if ("endtime".equals(type) && valueStr.equals("5")) {
                    if (tmpTxtView.getText().toString().equals("指定截止时间")) {
                        // The previous end-time selection is cleared here; it only becomes "5" when
                        // the picker's OK is pressed.
                        TextView tmpTextView = mFilterEndtimeTxt.get(TaskFilterActivity.this.selectedFilterEndtimeStr);
                        if (tmpTextView != null) {
                            tmpTextView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                            tmpTextView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                        }
                        TaskFilterActivity.this.selectedFilterEndtimeStr = "0";
                        TaskFilterActivity.this.seletedFilterEndtime = 0;
                        showDateDialog(v);
                    } else {
                        tmpTxtView.setText("指定截止时间");

                        tmpTxtView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                        tmpTxtView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                        TaskFilterActivity.this.selectedFilterEndtimeStr = "0";
                        TaskFilterActivity.this.seletedFilterEndtime = 0;
                    }

                } else if ("executor".equals(type) && valueStr.equals("2")) {
                    if (tmpTxtView.getText().toString().equals("指定执行人或部门")) {
                        // The previous executor button is restored, but seletedExecutorStr and the
                        // IDs stay as they are until the picker replies through onActivityResult
                        // with request code 4.
                        TextView tmpTextView = mFilterExecutorTxt.get(TaskFilterActivity.this.seletedExecutorStr);
                        if (tmpTextView != null) {
                            tmpTextView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                            tmpTextView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                        }
                        // Saved so onActivityResult knows which button to relabel with the chosen
                        // name.
                        mcurrentView = v;
                        Intent intent = new Intent();
                        intent.setClass(TaskFilterActivity.this, SelectExecutorActivity.class);
                        startActivityForResult(intent, 4);
                    } else {
                        tmpTxtView.setText("指定执行人或部门");

                        tmpTxtView.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                        tmpTxtView.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                        TaskFilterActivity.this.seletedExecutorStr = "0";
                        TaskFilterActivity.this.seletedMemberId = "";
                        TaskFilterActivity.this.seletedDepartmentId = "";
                    }
                } else {
                    selectFilter(v, valueStr, type);
                }

            }
        });
    }

    /**
     * 选中某个分类里的某个选项
     * <p/>
     * @param v        View控件
     * @param valueStr 获取选中的值
     * @param type     哪个分类
     */
    private void selectFilter(View v, String valueStr, String type) {
        // For each group, picking a new value highlights v, restores the previously selected
        // button and stores the value; picking the selected value again deselects it.
        if ("type".equals(type)) {
            if (!valueStr.equals(this.selectedFilterType)) {
                v.setBackgroundResource(R.drawable.msg_circle_btn_press_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                TextView preText = mFilterTypeTxt.get(this.selectedFilterType); //如果选择了不同的类型，取消已选择类型
                if (preText != null) {
                    preText.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    preText.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                }
                this.selectedFilterType = valueStr;
            } else {  //如果没有选择不同类型，取消本类型已选中
                v.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                this.selectedFilterType = "0";
            }
        } else if ("status".equals(type)) {
            if (!valueStr.equals(this.selectedFilterStatus)) {
                v.setBackgroundResource(R.drawable.msg_circle_btn_press_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                TextView preText = mFilterStatusTxt.get(this.selectedFilterStatus);
                if (preText != null) {
                    preText.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    preText.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                }
                this.selectedFilterStatus = valueStr;
            } else {
                v.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                this.selectedFilterStatus = "0";
            }
        } else if ("endtime".equals(type)) {
            if (!valueStr.equals(this.selectedFilterEndtimeStr)) {
                v.setBackgroundResource(R.drawable.msg_circle_btn_press_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                TextView preText = mFilterEndtimeTxt.get(this.selectedFilterEndtimeStr);
                if (preText != null) {
                    preText.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    preText.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                    // Moving away from the custom date option restores its placeholder label.
                    if (this.selectedFilterEndtimeStr.equals("5")) {
                        preText.setText("指定截止时间");
                    }
                }
                this.selectedFilterEndtimeStr = valueStr;

                // Each preset turns a computed calendar day into a yyyy-MM-dd string and passes it
                // to Util.getTimeForDateStr, so only the date part of the calendar counts.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                switch (Integer.valueOf(valueStr)) {
                    //0是未设置时间过滤，1，2，3，4点中今天，明天，本周和本月   5是点击指定截止时间
                    case 1:    //今天
                        Calendar calendar = Calendar.getInstance();
                        // Setting HOUR_OF_DAY to 24 on a lenient Calendar rolls to midnight at the
                        // start of the next day, so the end is tomorrow's date.
                        calendar.set(Calendar.HOUR_OF_DAY, 24);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        seletedFilterEndtime = Util.getTimeForDateStr(dateFormat.format(calendar.getTime()));
                        break;

                    case 2:   //明天
                        Calendar cal = Calendar.getInstance();
                        // 48 hours rolls two days ahead, so the end is the date of the day after
                        // tomorrow.
                        cal.set(Calendar.HOUR_OF_DAY, 48);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        seletedFilterEndtime = Util.getTimeForDateStr(dateFormat.format(cal.getTime()));
                        break;

                    case 3:   //本周
                        Calendar c = Calendar.getInstance();
                        // Starting from midnight today, the date moves to Monday of the current
                        // week, and 7 days are added to reach the following Monday. The week is
                        // taken to start on Monday.
                        c.setFirstDayOfWeek(Calendar.MONDAY);
                        // The time of day is zeroed while the date is kept, before the date moves
                        // to Monday.
                        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        Date d = c.getTime();
                        Calendar cc = Calendar.getInstance();
                        cc.setTime(d);
                        // Adding 7 moves a week forward; on a Sunday the Monday found is six days
                        // earlier, so the end is the next day's date.
                        cc.add(Calendar.DAY_OF_WEEK, 7);

                        seletedFilterEndtime = Util.getTimeForDateStr(dateFormat.format(cc.getTime()));
                        break;

                    case 4:   //本月
                        Calendar calendarM = Calendar.getInstance();
                        // Truncates to midnight, moves to the month's last day, and HOUR_OF_DAY 24
                        // then rolls over, so in a 30-day month the end is day 1 of the following
                        // month.
                        calendarM.set(calendarM.get(Calendar.YEAR), calendarM.get(Calendar.MONTH), calendarM.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                        int max = calendarM.getActualMaximum(Calendar.DAY_OF_MONTH);

                        calendarM.set(Calendar.DAY_OF_MONTH, max);
                        calendarM.set(Calendar.HOUR_OF_DAY, 24);

                        seletedFilterEndtime = Util.getTimeForDateStr(dateFormat.format(calendarM.getTime()));
                        break;
                }
            } else {
                v.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                this.selectedFilterEndtimeStr = "";
                this.seletedFilterEndtime = 0;
            }
        } else if ("executor".equals(type)) {
            // Leaving the custom executor option (value 2) empties the picked IDs, so switching to
            // option 1 sends no executor filter.
            if (!valueStr.equals(this.seletedExecutorStr)) {
                v.setBackgroundResource(R.drawable.msg_circle_btn_press_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                TextView preText = mFilterExecutorTxt.get(this.seletedExecutorStr);
                if (preText != null) {
                    preText.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                    preText.setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                    if (this.seletedExecutorStr.equals("2")) {
                        preText.setText("指定执行人或部门");
                    }
                }
                if (this.seletedExecutorStr.equals("2")) {
                    this.seletedMemberId = "";
                    this.seletedDepartmentId = "";
                }
                this.seletedExecutorStr = valueStr;

            } else {
                v.setBackgroundResource(R.drawable.msg_circle_btn_bg);
                ((TextView) v).setTextColor(getResources().getColor(R.color.msg_circle_txt_text));
                this.seletedExecutorStr = "0";
                this.seletedMemberId = "";
                this.seletedDepartmentId = "";
            }
        }
    }

    /**
     * Handles the executor picker's reply; any reply carrying data is applied, whatever the result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (data != null) {
                // type tells which bean the bean extra holds: a GroupBean for departments or an
                // ExecutorBean for members; only the matching ID is set.
                currentExecutorType = data.getExtras().getString("type");
                String name = data.getExtras().getString("name");
                if (currentExecutorType.equals("departments")) {
                    GroupBean departmentBean = (GroupBean) data.getExtras().get("bean");
                    seletedDepartmentId = departmentBean.getId();
                } else if (currentExecutorType.equals("members")) {
                    ExecutorBean executorBean = (ExecutorBean) data.getExtras().get("bean");
                    seletedMemberId = executorBean.getMemberId();
                }
                // Marks the custom option as selected and shows the chosen name on the saved
                // button; the toggle in setTextView later reads that label to know a choice is
                // set.
                this.seletedExecutorStr = "2";

                TextView tmpTextView = (TextView) mcurrentView;
                tmpTextView.setText(name);

                tmpTextView.setBackgroundResource(R.drawable.msg_circle_btn_press_bg);
                tmpTextView.setTextColor(getResources().getColor(R.color.white));

            }
        }
    }

}
