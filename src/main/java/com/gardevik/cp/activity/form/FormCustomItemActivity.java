/*
 * Lets the user pick one option for a form field from a list passed in the intent. A search box
 * narrows the list and, when allowed, lets the user add the typed text as a new option. Typing
 * drives setFilter, which swaps the adapter's data and shows or hides the add button. The shared
 * keyWrold lets the adapter highlight matches. Tapping a row writes the chosen index and the full
 * option list back into the field bean and returns it with RESULT_OK.
 */
package com.gardevik.cp.activity.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.List;

public class FormCustomItemActivity extends XieZhuBaseActivity {

    private String titleStr;
    private ListView listview;
    private EditText etSearch;
    private ImageView ivClean;
    private TextView tvAdd;
    private List<SpinnerBean> values;
    private TemplateBean.LayoutBean.FieldsBean layout;
    private CustomAdapter adapter;
    /**
     * Current search text, read by CustomAdapter.getView to highlight matches; empty means no
     * filter is active.
     */
    private String keyWrold = "";
    /**
     * When false the add button stays hidden whatever the search finds.
     */
    private boolean allowCustomized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_form_custom_item);
        // Order matters: initView hands values to the adapter and initTitle uses titleStr, so the
        // intent is read before both.
        getIntentDate();
        initView();
        initTitle();
    }

    private void getIntentDate(){
        Intent intent = getIntent();
        if (intent != null){
            titleStr = intent.getStringExtra("titleStr");
            values = (List<SpinnerBean>) intent.getSerializableExtra("values");
            layout = (TemplateBean.LayoutBean.FieldsBean) intent.getSerializableExtra("layout");
            allowCustomized = intent.getBooleanExtra("allowCustomized", false);
            // Falls back to an empty list so the adapter and setFilter's loops always have a list
            // to work on.
            if (values == null){
                values = new ArrayList<>();
            }
        }
    }


    private void initView(){
        listview = (ListView) findViewById(R.id.listview);
        etSearch = (EditText) findViewById(R.id.et_search);
        ivClean = (ImageView) findViewById(R.id.iv_clean);
        tvAdd = (TextView) findViewById(R.id.tv_add);
        String tvStr = getResources().getString(R.string.form_apinner_null);
        View emptyView = initEmptyView(tvStr);
        adapter = new CustomAdapter(this);
        listview.setEmptyView(emptyView);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(onItemClickListener);
        listview.setTextFilterEnabled(true);
        tvAdd.setOnClickListener(onClickListener);
        ivClean.setOnClickListener(onClickListener);
        etSearch.addTextChangedListener(textWatcher);
        // Shows the full, unfiltered list at start; keyWrold is still empty, so nothing is
        // highlighted.
        adapter.setData(values);
    }

    private void initTitle(){
        initTitleView(null);
        titleLeftText.setText(getResources().getString(R.string.cancel));
        titleText.setText(titleStr);
    }
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.iv_clean) {
                // Clearing the text fires the text watcher, which resets the list to all values
                // through setFilter.
                etSearch.setText("");
            } else if (i == R.id.tv_add) {
                String valueStr = etSearch.getText().toString().trim();
                if (!TextUtils.isEmpty(valueStr)) {
                    if (values == null) {
                        values = new ArrayList();
                    }
                    SpinnerBean s = new SpinnerBean();
                    // The new entry's index is its position at the end of values; with three
                    // entries it gets index 3, which matches its slot in the option list that
                    // setLayoutBean rebuilds.
                    s.index = values.size();
                    s.value = etSearch.getText().toString().trim();
                    // The adapter is not told here; clearing the search box next fires setFilter
                    // with an empty keyword, which passes values to the adapter again and so shows
                    // the new entry.
                    values.add(s);
                    etSearch.setText("");
                }
            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter's current data, which may be a filtered list, so the
            // stored bean.index is used rather than the row position.
            SpinnerBean bean = (SpinnerBean) adapter.getItem(position);
            if ( null != bean ) {
                setLayoutBean(bean.index);
                // The launching intent is reused as the result, so its other extras go back too,
                // along with the updated layout.
                Intent data = getIntent();
                data.putExtra("layout", layout);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           // Filtering runs on every keystroke, so the list and the add button follow the box's
           // content.
           setFilter(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private void setFilter(String keyword){
        if (TextUtils.isEmpty(keyword)) {
            keyWrold = "";
            adapter.setData(values);
            tvAdd.setVisibility(View.GONE);
        } else {
            keyWrold = keyword;
            List<SpinnerBean> filter = new ArrayList<>();
            for (SpinnerBean data : values) {
                // Case-sensitive substring match: keyword "Re" keeps "Red" and "Green" but not
                // "red".
                if (data.value.contains(keyword)) {
                    filter.add(data);
                }
            }
            adapter.setData(filter);
            if (StringUtil.isListEmpty(filter)){
                //没有过滤出数据，若允许自定义，则自定义添加
                if (allowCustomized){
                    tvAdd.setVisibility(View.VISIBLE);
                }else {
                    tvAdd.setVisibility(View.GONE);
                }
            }else {
                if (!TextUtils.isEmpty(keyword)){
                    //是否有同名数据
                    boolean isSameName = true;
                    for (SpinnerBean data : filter) {
                        if (data.value.equals(keyword)) {
                            isSameName = false;
                            break;
                        }
                    }
                    //没有同名同时允许自定义，则提供自定义
                    if (isSameName && allowCustomized) {
                        // Example: with values "Red" and "Reddish", typing "Red" finds an exact
                        // match and the button hides; typing "Redd" matches only "Reddish" and
                        // shows the button when custom values are allowed.
                        tvAdd.setVisibility(View.VISIBLE);
                    } else {
                        tvAdd.setVisibility(View.GONE);
                    }
                }else {
                    tvAdd.setVisibility(View.GONE);
                }

            }
        }
    }
    /**
     * Renders each SpinnerBean's value in a recycled row and colours the first occurrence of the
     * search keyword.
     */
    class CustomAdapter extends XieZhuBaseAdapter<SpinnerBean> {
        private Context context;
        public CustomAdapter( Context context){
            this.context = context;
        }
        @Override
        public long getItemId(int position){
            // Row position serves as the id; onItemClick ignores the id and reads the item
            // instead.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows read that tag back, so it must be set whenever a row is created.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_task_type, null);
                holder.tvName = (TextView) view.findViewById(R.id.tv_name);
                holder.ivMore = (ImageView) view.findViewById(R.id.iv_more);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            // The arrow from the shared row layout is hidden on every row here.
            holder.ivMore.setVisibility(View.GONE);
            SpinnerBean data = (SpinnerBean) getItem(position);
            if (data != null){
                String itemStr = data.value;
                if (!TextUtils.isEmpty(keyWrold)) {
                    SpannableString sp = new SpannableString(itemStr);
                    // Rows shown while filtering all contain keyWrold, so indexOf finds it; only
                    // its first occurrence is coloured, e.g. keyword "ed" in "Reddish" gives a
                    // span from 1 to 3.
                    sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_blue)), itemStr.indexOf(keyWrold), itemStr.indexOf(keyWrold) + keyWrold.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.tvName.setText(sp);
                } else {
                    SpannableString sp = new SpannableString(itemStr);
                    sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray_common)), 0, itemStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.tvName.setText(itemStr);
                }
            }
            return view;
        }

        final class ViewHolder {
            TextView tvName;
            ImageView ivMore;
        }
    }

    /**
     * Stores the chosen index as the first element of the field's value list, creating the list
     * when it is absent or empty; later elements stay as they are. It then rebuilds the field's
     * options from every entry in values, in order, so custom entries added on this screen are
     * included. Nothing happens when no field bean was passed in.
     */
    private void setLayoutBean(int index){
        if (layout != null){
            List<Object> layoutValues = layout.value;
            if (StringUtil.isListEmpty(layoutValues)){
                layoutValues = new ArrayList<>();
                layoutValues.add(0, index);
            }else {
                layoutValues.set(0, index);
            }
            layout.value = layoutValues;
            List<TemplateBean.LayoutBean.FieldsBean.OptionBean> optionBeanList = new ArrayList<>();
            // With no values, the field's existing options are kept.
            if (!StringUtil.isListEmpty(values)){
                for (SpinnerBean data : values) {
                    TemplateBean.LayoutBean.FieldsBean.OptionBean bean = new TemplateBean.LayoutBean.FieldsBean.OptionBean();
                    bean.value = data.value;
                    optionBeanList.add(bean);
                }
                layout.option = optionBeanList;
            }
        }
    }

    @Override
    public void finish(){
        super.finish();
        // Hides the soft keyboard that the search box may have opened.
        hiddenInputMethod();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
