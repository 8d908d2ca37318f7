package com.gardevik.cp.adapter;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.common.FileListActivity;
import com.gardevik.cp.activity.document.MarkupDetailsActivity;
import com.gardevik.cp.activity.document.ModelBrowser;
import com.gardevik.cp.activity.form.CaseDetailActivity;
import com.gardevik.cp.activity.form.FormComponentActivity;
import com.gardevik.cp.activity.form.FormDetailsActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.common.http.download.DownloadCallback;
import com.gardevik.cp.common.http.download.DownloadDispatcher;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the form template's field rows. Clicks that need a host screen are forwarded only
 * when the context is a FormDetailsActivity, CaseDetailActivity or FormComponentActivity; with any
 * other context those clicks do nothing.
 */
public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private Context context;
    private TemplateBean templateBean;
    private int index = -1;
    /**
     * When this is empty, adding an attachment saves a draft instead of opening the attachment
     * dialog.
     */
    private String templateId;

    public class ViewHolderSign extends BaseHolderView {
        LinearLayout layoutAdd;
        ImageView ivSign;
        ImageView ivDel;
    }

    /**
     * Reuses the add, sign-image and delete views of the sign holder and adds an edit box, a date
     * and a department line for approval fields.
     */
    class ViewHolderApprove extends ViewHolderSign {
        RelativeLayout laySign;
        EditText etEdittext;//编辑
        TextView tvDate;
        TextView tvDep;
    }


    class UserSelectListener implements View.OnClickListener {

        int pos;
        TemplateBean.UserSelectBean.UserSelecteDetails item;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        /**
         * This form leaves layout null and isWritable false, so it suits only the per-item check
         * click; the lay_add branch reads layout.title.
         */
        private UserSelectListener(int pos, TemplateBean.UserSelectBean.UserSelecteDetails item) {
            this.pos = pos;
            this.item = item;
        }

        private UserSelectListener(int pos, TemplateBean.UserSelectBean.UserSelecteDetails item,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;
            this.item = item;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_check) {
                if (item != null) {
                    String type = item.type;
                    // Department entries are keyed by depid and user entries by id, and the flag
                    // tells setDelUserMap which kind it is. Any other type is ignored.
                    if ("dep".equals(type))
                        setDelUserMap(item.depid, pos, true);
                    if ("user".equals(type))
                        setDelUserMap(item.id, pos, false);
                }
            } else if (id == R.id.lay_add) {
                // showNotWritable returns true when the field may be edited; every edit branch
                // stops on false.
                if (!showNotWritable(layout.title, isWritable)) {
                    return;
                }
                // These are separate ifs, so each host type the context matches gets the call.
                if (context instanceof FormDetailsActivity) {
                    ((FormDetailsActivity) context).selectUsers(templateBean, layout);
                }
                if (context instanceof CaseDetailActivity) {
                    ((CaseDetailActivity) context).selectUsers(templateBean, layout);
                }
                if (context instanceof FormComponentActivity) {
                    ((FormComponentActivity) context).selectUsers(templateBean, layout);
                }
            }
        }
    }


    class DateClickListener implements View.OnClickListener {

        TextView tvContent;
        int pos;
        private String type, title;
        private boolean isWritable, isApprove;

        public DateClickListener(TextView tvContent, int pos, String type, String title, boolean isWritable, boolean isApprove) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.type = type;
            this.title = title;
            this.isWritable = isWritable;
            this.isApprove = isApprove;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tv_date) {
                if (!showNotWritable(title, isWritable)) {
                    return;
                }
                getDateFormatStr(type, tvContent, pos, isApprove);
            }
        }
    }

    class CustomClickListener implements View.OnClickListener {

        TextView tvContent, tvStart, tvEnd;
        int pos;
        private boolean isWritable;
        private TemplateBean.LayoutBean.FieldsBean layout;
        /**
         * Starts as an empty list so goSpinnerItem gets a list even when a constructor without
         * values is used.
         */
        private List<SpinnerBean> values = new ArrayList<>();
        ViewHolderSign viewHolder;
        private PopupWindow popupWindow;

        /**
         * Each constructor fills only the fields its view id needs: tv_date reads tvContent,
         * lay_start and lay_end read tvStart and tvEnd, and layout_add and iv_del read viewHolder.
         */
        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TextView tvContent, int pos,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TextView tvStart, TextView tvEnd, int pos,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.tvStart = tvStart;
            this.tvEnd = tvEnd;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(ViewHolderSign viewHolder, int pos,
                                   TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.viewHolder = viewHolder;
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout, int pos, boolean isWritable) {
            this.layout = layout;
            this.pos = pos;
            this.isWritable = isWritable;
        }

        public CustomClickListener(int pos, TemplateBean.LayoutBean.FieldsBean layout,
                                   boolean isWritable, List<SpinnerBean> values) {
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
            this.values = values;
        }

        public CustomClickListener(TemplateBean.LayoutBean.FieldsBean layout,
                                   boolean isWritable, PopupWindow popupWindow) {
            this.layout = layout;
            this.isWritable = isWritable;
            this.popupWindow = popupWindow;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lay_spinner:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    if (context instanceof FormDetailsActivity) {
                        ((FormDetailsActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    if (context instanceof CaseDetailActivity) {
                        ((CaseDetailActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    if (context instanceof FormComponentActivity) {
                        ((FormComponentActivity) context).goSpinnerItem(pos, values, layout);
                    }
                    break;
                // Opening the data table is not gated by showNotWritable, so it also works on
                // read-only fields.
                case R.id.tv_tip:
                    if (context instanceof FormDetailsActivity) {
                        ((FormDetailsActivity) context).goDataTable(pos, layout);
                    }
                    if (context instanceof CaseDetailActivity) {
                        ((CaseDetailActivity) context).goDataTable(pos, layout);
                    }
                    if (context instanceof FormComponentActivity) {
                        ((FormComponentActivity) context).goDataTable(pos, layout);
                    }
                    break;
                case R.id.tv_date:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    showDatePicker(tvContent, pos);
                    break;

                case R.id.lay_start:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    // The boolean picks which end of the range is edited: true for the start,
                    // false for the end.
                    showDateRangePicker(tvStart, tvEnd, true, pos);
                    break;
                case R.id.lay_end:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    showDateRangePicker(tvStart, tvEnd, false, pos);
                    break;
                case R.id.layout_add:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    initProfile(pos, viewHolder, false);
                    break;
                // Deleting a signature is not gated by showNotWritable.
                case R.id.iv_del:
                    // The non-approve call passes the sign holder with the approve flag false.
                    // ApproveClickListener passes the approve holder with the flag true.
                    setSignView(false, pos, null, viewHolder, false, null);
                    break;
            }
        }
    }

    class ApproveClickListener implements View.OnClickListener {

        int pos;
        ViewHolderApprove viewHolder;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        public ApproveClickListener(ViewHolderApprove viewHolder, int pos,
                                    TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;
            this.layout = layout;
            this.isWritable = isWritable;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_del) {
                setSignView(false, pos, null, null, true, viewHolder);
            } else if (id == R.id.layout_add) {
                if (!showNotWritable(layout.title, isWritable)) {
                    return;
                }
                initProfileApprove(pos, viewHolder);
            } else if (id == R.id.tv_date) {
                if (!showNotWritable(layout.title, isWritable)) {
                    return;
                }
                // The approve date picker gets the field's current value list together with the
                // holder's date view.
                List<Object> value = layout.value;
                TextView tvContent = viewHolder.tvDate;
                showDatePickerApprove(tvContent, pos, value);
            }
        }
    }

    class FocusChangeListener implements View.OnFocusChangeListener {

        private boolean isApprove;
        private int pos;

        private FocusChangeListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            LogMgr.e( "55555555===" + hasFocus);
            if (hasFocus) {
                // Swaps the background on focus: blue while focused, gray otherwise.
                view.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_blue));
            } else {
                view.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
            }
        }
    }

    public class MyEditTextChangeListener implements TextWatcher {

        MyRunnable runable;
        long startTime = -1, currTime = -1;
        int pos;
        EditText view;

        private MyEditTextChangeListener(int pos, EditText view) {
            this.pos = pos;
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * Every edit replaces the value of field pos with a one-element list holding the whole
         * current text, so an empty box stores an empty string rather than clearing the list.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            LogMgr.e( "55555555===33333" + view.isFocusable() + pos);
            if (editable != null) {
                List<Object> list = new ArrayList<>();
                list.add(editable.toString());
                setEditTextLayout(pos, list);
            }
        }
    }

    /**
     * Does the same write as afterTextChanged, but as a Runnable so it can be run later.
     */
    class MyRunnable implements Runnable {
        private int pos;
        private String str;
        private EditText view;

        public MyRunnable(int pos, String str, EditText view) {
            this.pos = pos;
            this.str = str;
            this.view = view;
        }

        @Override
        public void run() {
            List<Object> list = new ArrayList<>();
            list.add(str);
            setEditTextLayout(pos, list);
        }
    }


    class SpinnerOnItem implements AdapterView.OnItemClickListener {

        private SelectAdapter myAdapter;
        private TextView tvContent;
        private int pos;
        private PopupWindow popupWindow;

        public SpinnerOnItem(TextView tvContent, int pos, SelectAdapter myAdapter, PopupWindow popupWindow) {
            this.tvContent = tvContent;
            this.pos = pos;
            this.myAdapter = myAdapter;
            this.popupWindow = popupWindow;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The popup is dismissed before the chosen item is checked, so it closes even when
            // nothing is stored.
            if (popupWindow != null) popupWindow.dismiss();
            SpinnerBean item = myAdapter.getItem(i);
            if (item != null && tvContent != null) {
                // The row shows item.value, but the field stores item.index, so the saved value is
                // the option's index and not its label.
                tvContent.setText(item.value);
                List<Object> list = new ArrayList<>();
                list.add(item.index);
                setLayoutValue(pos, list);
            }
        }
    }

    class PicListener implements View.OnClickListener {

        int pos;
        TemplateBean.AttachmentBean item;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        private PicListener(int pos, TemplateBean.AttachmentBean item) {
            this.pos = pos;
            this.item = item;
        }

        private PicListener(int pos, TemplateBean.AttachmentBean item, TemplateBean.LayoutBean.FieldsBean layout, boolean isWritable) {
            this.pos = pos;
            this.item = item;
            this.layout = layout;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lay_add:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    if (TextUtils.isEmpty(templateId)) {
                        // The boolean tells file adds (true, lay_add) from picture adds (false,
                        // lay_add_pic), and the same flag goes to showAttachDialog. The method
                        // returns here without opening the dialog.
                        saveDraftNotPublish(pos, true, 20);
                        return;
                    }
                    showAttachDialog(pos, true);
                    break;
                case R.id.lay_add_pic:
                    if (!showNotWritable(layout.title, isWritable)) {
                        return;
                    }
                    if (TextUtils.isEmpty(templateId)) {
                        saveDraftNotPublish(pos, false, 20);
                        return;
                    }
                    showAttachDialog(pos, false);
                    break;
                case R.id.iv_download:
                    if (item != null) {
                        // The instance id, file id and current access token go into the URL
                        // through MessageFormat. A numeric argument would be formatted with locale
                        // grouping, for example 1234 as "1,234", and a single quote in the pattern
                        // starts quoted text.
                        String downloadUrl = MessageFormat.format("https://forms.example/form/instance/{0}/file/{1}?access_token={2}",
                                templateBean._id, item.fileId, Constants.currentToken);
                        DownloadDispatcher.getInstance().startDownload(
                                item.fileName, Constants.getUserDownloadFile(),
                                downloadUrl, new DownloadCallback() {
                                    // Only success and failure give feedback; start, pause and
                                    // progress callbacks are left empty.
                                    @Override
                                    public void onCanDownload() {

                                    }

                                    @Override
                                    public void onDownloadPause(long curByte, long totalByte) {
                                    }

                                    @Override
                                    public void onDownloading(int percent, long speed) {

                                    }

                                    @Override
                                    public void onDownloadSuccess(File file) {
                                        ToastUtils.show(context, "下载成功:" + file.getPath());
                                    }

                                    @Override
                                    public void onDownloadFailed(int code, Exception e) {
                                        // Falls back to a fixed failure text when there is no
                                        // exception or its message is empty.
                                        String msg = null;
                                        if (e != null) msg = e.getMessage();
                                        if (TextUtils.isEmpty(msg)) msg = "下载失败";
                                        ToastUtils.show(context, msg);
                                    }
                                });
                    }
                    break;
                // Delete and check both remove the attachment by fileId from field pos.
                case R.id.iv_del:
                case R.id.iv_check:
                    if (item != null)
                        setDelAttachMap(item.fileId, pos);
                    break;
                case R.id.layout_pic:
                case R.id.tv_file_name:
                    if (item == null) return;
                    // Folders open the file list with the folder id, name and workspace id. Files
                    // open a preview URL built from instance id, file id and revision id in the
                    // inner browser.
                    if (item.isFolder) {
                        Intent startIntent = new Intent(context, FileListActivity.class);
                        startIntent.putExtra("folderId", item.fileId);
                        startIntent.putExtra("folderName", item.fileName);
                        startIntent.putExtra("currentSpaceId", item.wsid);
                        context.startActivity(startIntent);
                    } else {
                        String url = MessageFormat.format("https://forms.example/form/instance/{0}/file/{1}/{2}/preview?access_token={3}",
                                templateBean._id, item.fileId, item.revId, Constants.currentToken);
                        if (!TextUtils.isEmpty(url))
                            ModelBrowser.openInInnerBrower(item.fileId, item.fileName, "",
                                    "", url, context, false);
                    }
                    break;
            }
        }
    }

    class AttachItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }
    }

    class MarkupItemClick implements AdapterView.OnItemClickListener {

        private MarkupAdapter markupAdapter;

        public MarkupItemClick(MarkupAdapter markupAdapter) {
            this.markupAdapter = markupAdapter;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            TemplateBean.MarkupDetailsBean item = markupAdapter.getItem(i);
            // Only markups of type "doc" open details; a tap on any other type does nothing.
            if (!TextUtils.isEmpty(item.markupType) && "doc".equals(item.markupType)) {
                String markupId = item.markupId;
                String fileid = item.fileid;
                StringBuffer name = new StringBuffer(item.name);
                // The suffix is appended unless it is empty or the literal text "null"; for
                // example name "plan" with suffix "dwg" gives "plan.dwg".
                if (!TextUtils.isEmpty(item.fileSuffix) && !"null".equals(item.fileSuffix))
                    name.append("." + item.fileSuffix);
                context.startActivity(new Intent(context, MarkupDetailsActivity.class)
                        .putExtra("markupId", markupId).putExtra("workspaceId", Constants.getWorkspaceId())
                        .putExtra("fileName", name.toString()).putExtra("fileId", fileid)
                        .addFlags(10));
            }
        }
    }
}
