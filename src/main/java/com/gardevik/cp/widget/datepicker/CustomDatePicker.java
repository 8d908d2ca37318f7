/*
 * Date-time picker dialog with five NumberPicker columns, bounded by a start and end time parsed
 * in the constructor. Only a valid range, with start strictly before end, sets canAccess and
 * builds the dialog; otherwise show does nothing. The selection lives in selectedCalendar. Each
 * column change reads all columns into it, clamps it to the range and rebuilds every column, which
 * narrows only the columns that follow a value equal to a boundary. Confirm formats the selection,
 * zeroing hour and minute when those columns are hidden, then dismisses the dialog and passes the
 * string to the handler.
 */
package com.gardevik.cp.widget.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.gardevik.cp.view.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间选择弹框（从底部弹出，年、月、日、时、分滚轮）。
 * <p>
 * 可选范围由构造时的开始、结束时间（"yyyy-MM-dd HH:mm"）限定；点击确定后把选中的时间按
 * "yyyy-MM-dd HH:mm" 交给 {@link ResultHandler#handle(String)}。不显示时、分时，结果中的时分为 00:00。
 */
public class CustomDatePicker {

    /** 范围和结果使用的格式 */
    private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";
    private static final String FORMAT_DATE = "yyyy-MM-dd";

    /**
     * 选择结果回调
     */
    public interface ResultHandler {
        /**
         * @param time 选中的时间，格式 "yyyy-MM-dd HH:mm"
         */
        void handle(String time);
    }

    private final Context context;
    private final ResultHandler handler;
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    private final Calendar selectedCalendar = Calendar.getInstance();
    /**
     * Set only when both range strings parse and start is before end; the public methods that
     * touch the dialog or columns check it first.
     */
    private boolean canAccess = false;
    private boolean showSpecificTime = true;
    /**
     * Applied to every column on each rebuild through setWrapSelectorWheel.
     */
    private boolean isLoop = true;

    private Dialog datePickerDialog;
    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    /**
     * @param context   上下文（Activity）
     * @param handler   选择结果回调
     * @param startDate 可选的最早时间，"yyyy-MM-dd HH:mm"
     * @param endDate   可选的最晚时间，"yyyy-MM-dd HH:mm"
     */
    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        this.context = context;
        this.handler = handler;
        Date start = parse(startDate, FORMAT_DATE_TIME);
        Date end = parse(endDate, FORMAT_DATE_TIME);
        // 范围无效时弹框不显示
        if (start != null && end != null && start.getTime() < end.getTime()) {
            canAccess = true;
            startCalendar.setTime(start);
            endCalendar.setTime(end);
            // Seconds and milliseconds are zeroed so the bounds compare at minute precision
            // against values read from the columns.
            clearSeconds(startCalendar);
            clearSeconds(endCalendar);
            initDialog();
        }
    }

    private static Date parse(String time, String format) {
        if (TextUtils.isEmpty(time) || TextUtils.isEmpty(format)) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            sdf.setLenient(false);
            return sdf.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    private static void clearSeconds(Calendar c) {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private void initDialog() {
        datePickerDialog = new Dialog(context);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.setCancelable(true);
        datePickerDialog.setContentView(R.layout.widget_date_picker);
        Window window = datePickerDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            // Zero decor padding lets the content reach the screen edges at full width.
            window.getDecorView().setPadding(0, 0, 0, 0);
        }

        yearPicker = (NumberPicker) datePickerDialog.findViewById(R.id.widget_date_picker_year);
        monthPicker = (NumberPicker) datePickerDialog.findViewById(R.id.widget_date_picker_month);
        dayPicker = (NumberPicker) datePickerDialog.findViewById(R.id.widget_date_picker_day);
        hourPicker = (NumberPicker) datePickerDialog.findViewById(R.id.widget_date_picker_hour);
        minutePicker = (NumberPicker) datePickerDialog.findViewById(R.id.widget_date_picker_minute);

        datePickerDialog.findViewById(R.id.widget_date_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.dismiss();
            }
        });
        datePickerDialog.findViewById(R.id.widget_date_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the columns again also caps the day at the length of the chosen month.
                readPickers();
                // Cloned so that zeroing hour and minute for the result leaves the stored
                // selection unchanged.
                Calendar result = (Calendar) selectedCalendar.clone();
                if (!showSpecificTime) {
                    result.set(Calendar.HOUR_OF_DAY, 0);
                    result.set(Calendar.MINUTE, 0);
                }
                String time = new SimpleDateFormat(FORMAT_DATE_TIME, Locale.CHINA).format(result.getTime());
                datePickerDialog.dismiss();
                if (handler != null) {
                    handler.handle(time);
                }
            }
        });

        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // 改动某一列后，重新限定其后各列的范围
                readPickers();
                // Example: if the selection is in the end year and the year column moves to the
                // start year while the month is earlier than the start month, the whole selection
                // moves up to the start time.
                clampSelected();
                // Rebuilds every column, including the one that fired, because moving one column
                // can change the allowed range of the columns after it.
                updatePickers();
            }
        };
        yearPicker.setOnValueChangedListener(changeListener);
        monthPicker.setOnValueChangedListener(changeListener);
        dayPicker.setOnValueChangedListener(changeListener);
        hourPicker.setOnValueChangedListener(changeListener);
        minutePicker.setOnValueChangedListener(changeListener);
    }

    /**
     * 是否显示时、分两列
     */
    public void showSpecificTime(boolean show) {
        showSpecificTime = show;
        if (canAccess) {
            // Only visibility changes; readPickers still reads the hidden columns, so the confirm
            // step zeroes their values.
            hourPicker.setVisibility(show ? View.VISIBLE : View.GONE);
            minutePicker.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 滚轮是否循环滚动
     */
    public void setIsLoop(boolean isLoop) {
        this.isLoop = isLoop;
        if (canAccess) {
            // Applied through a full rebuild from the current selection, since setRange is where
            // wrapping is set.
            updatePickers();
        }
    }

    /**
     * 弹出选择框，初始选中 time
     *
     * @param time "yyyy-MM-dd HH:mm" 或 "yyyy-MM-dd"
     */
    public void show(String time) {
        // Tries the date-time pattern first, then date only (giving 00:00); text matching neither
        // falls back to now in showAt.
        Date date = parse(time, FORMAT_DATE_TIME);
        if (date == null) {
            date = parse(time, FORMAT_DATE);
        }
        showAt(date);
    }

    /**
     * 弹出选择框，初始选中按 format 解析的 time
     *
     * @param time   初始时间
     * @param format time 的格式，例如 "yyyy年-MM月-dd日"
     */
    public void show(String time, String format) {
        showAt(parse(time, format));
    }

    private void showAt(Date date) {
        if (!canAccess) {
            return;
        }
        // 无法解析时从当前时间开始
        selectedCalendar.setTime(date != null ? date : new Date());
        clearSeconds(selectedCalendar);
        // An out-of-range start value snaps to the nearer bound: before the start goes to the
        // start, after the end goes to the end.
        clampSelected();
        updatePickers();
        datePickerDialog.show();
    }

    /**
     * 选中时间限定在开始、结束时间之间
     */
    private void clampSelected() {
        // The bounds themselves are allowed; only values strictly earlier or later are moved.
        if (selectedCalendar.before(startCalendar)) {
            selectedCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
        } else if (selectedCalendar.after(endCalendar)) {
            selectedCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
        }
    }

    /**
     * 从滚轮读出选中时间；日超出当月天数时取当月最后一天
     */
    private void readPickers() {
        int year = yearPicker.getValue();
        // The month column shows 1 to 12, while Calendar uses 0 to 11.
        int month = monthPicker.getValue() - 1;
        Calendar c = Calendar.getInstance();
        // clear() drops the current time so that getActualMaximum works on just the chosen year
        // and month.
        c.clear();
        c.set(year, month, 1);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Example: day 31 with the month column at 2 in a leap year gives maxDay 29, so day 29 is
        // used.
        int day = Math.min(dayPicker.getValue(), maxDay);
        // clear() also zeroes milliseconds, so the result compares exactly with the bounds.
        selectedCalendar.clear();
        selectedCalendar.set(year, month, day, hourPicker.getValue(), minutePicker.getValue(), 0);
    }

    /**
     * 按选中时间和范围刷新各列：在范围边界的年、月、日、时，其后一列只能选到边界值
     */
    private void updatePickers() {
        int year = selectedCalendar.get(Calendar.YEAR);
        int month = selectedCalendar.get(Calendar.MONTH) + 1;
        int day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = selectedCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = selectedCalendar.get(Calendar.MINUTE);

        int startYear = startCalendar.get(Calendar.YEAR), endYear = endCalendar.get(Calendar.YEAR);
        setRange(yearPicker, startYear, endYear, year, "\u5e74", false);

        // atStart and atEnd record whether every column so far equals the bound's value; each
        // later column is narrowed only while that still holds.
        boolean atStart = year == startYear, atEnd = year == endYear;
        int minMonth = atStart ? startCalendar.get(Calendar.MONTH) + 1 : 1;
        int maxMonth = atEnd ? endCalendar.get(Calendar.MONTH) + 1 : 12;
        setRange(monthPicker, minMonth, maxMonth, month, "\u6708", true);

        atStart = atStart && month == minMonth && minMonth == startCalendar.get(Calendar.MONTH) + 1;
        atEnd = atEnd && month == maxMonth && maxMonth == endCalendar.get(Calendar.MONTH) + 1;
        int minDay = atStart ? startCalendar.get(Calendar.DAY_OF_MONTH) : 1;
        // Away from the end bound, the maximum is the real length of the selected month: 28, 29,
        // 30 or 31.
        int maxDay = atEnd ? endCalendar.get(Calendar.DAY_OF_MONTH) : selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        setRange(dayPicker, minDay, maxDay, day, "\u65e5", true);

        // Example: when the selection matches the start's year, month and day, the hour column
        // starts at the start hour; the minute column is narrowed only if the hour also matches.
        atStart = atStart && day == startCalendar.get(Calendar.DAY_OF_MONTH);
        atEnd = atEnd && day == endCalendar.get(Calendar.DAY_OF_MONTH);
        int minHour = atStart ? startCalendar.get(Calendar.HOUR_OF_DAY) : 0;
        int maxHour = atEnd ? endCalendar.get(Calendar.HOUR_OF_DAY) : 23;
        setRange(hourPicker, minHour, maxHour, hour, "\u65f6", true);

        atStart = atStart && hour == startCalendar.get(Calendar.HOUR_OF_DAY);
        atEnd = atEnd && hour == endCalendar.get(Calendar.HOUR_OF_DAY);
        int minMinute = atStart ? startCalendar.get(Calendar.MINUTE) : 0;
        int maxMinute = atEnd ? endCalendar.get(Calendar.MINUTE) : 59;
        setRange(minutePicker, minMinute, maxMinute, minute, "\u5206", true);
    }

    private void setRange(NumberPicker picker, int min, int max, int value, String suffix, boolean pad) {
        // One label per value from min to max. For example, min 5 and max 12 with pad give "05"
        // through "12", each followed by the suffix.
        String[] values = new String[max - min + 1];
        for (int i = 0; i < values.length; i++) {
            int v = min + i;
            values[i] = (pad && v < 10 ? "0" + v : String.valueOf(v)) + suffix;
        }
        // 先清掉显示文字再改范围，避免文字个数与范围不符
        picker.setDisplayedValues(null);
        // Resets min to 0, sets max, then sets the real min, so the new bounds are applied from a
        // known low starting point whatever the previous range was.
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setMinValue(min);
        // Labels are set after the range, so their count of max - min + 1 matches it.
        picker.setDisplayedValues(values);
        // The value is clamped into the new range, so a narrowed column keeps the nearest allowed
        // value.
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(isLoop);
    }
}
