package com.gardevik.cp.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.activity.document.MarkupBrowserActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.SpinnerBean;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.GridViewWithScrollview;
import com.gardevik.cp.widget.ListViewWithScrollview;
import com.gardevik.cp.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the fields of a TemplateBean layout. Each field type has its own holder class, and
 * the inner adapters fill the lists and grids inside those rows.
 */
public class FormDataTableAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions; // 头像options
    private DisplayImageOptions picOptions; // 普通
    /**
     * Keyed by field id. A false value marks that picture field for the red add-button background;
     * PictureAdapter records true for fields it sees without an entry.
     */
    private Map<String, Boolean> inputMap = new HashMap<>();

    /**
     * Holder 基类
     */
    class BaseHolderView {
        TextView tvLabel;
        TextView tvRequest;
    }

    /**
     * EditText
     */
    class HolderEditView extends BaseHolderView {
        EditText etEdittext;
    }

    /**
     * TextView
     */
    final class HolderTextView extends BaseHolderView {
        TextView tvTextView;
    }

    /**
     * RadioButton
     */
    final class HolderRadio extends BaseHolderView {
        RadioGroup radioGroup;
    }

    /**
     * CheckBox
     */
    final class HolderCheckbox extends BaseHolderView {
        CheckBox checkBox;
        LinearLayout parentLay;
    }

    /**
     * Spinner
     */
    final class ViewHolderSpinner extends BaseHolderView {
        RelativeLayout spinner;
        TextView tvSelect;
    }

    /**
     * Date
     */
    final class ViewHolderDate extends BaseHolderView {
        TextView tvDate;
    }

    /**
     * DateRange
     */
    final class ViewHolderDateRange extends BaseHolderView {
        TextView tvDateStart;
        TextView tvDateEnd;
        LinearLayout layStart;
        LinearLayout layEnd;
    }

    /**
     * Pic
     */
    final class ViewHolderPic extends BaseHolderView {
        GridViewWithScrollview gridview;
    }

    /**
     * Attach
     */
    final class ViewHolderAttach extends BaseHolderView {
        LinearLayout layoutAdd;
        ListViewWithScrollview listview;
        TextView tvText;
    }

    final class ViewHolderForm extends BaseHolderView {
        TextView tvTextView;

    }

    final class HolderMarkup extends BaseHolderView {
        ListView listView;
        TextView tvTip;
    }

    /**
     * Sign Holder 基类
     */
    public class ViewHolderSign extends BaseHolderView {
        LinearLayout layoutAdd;
        ImageView ivDel;
        ImageView ivSign;
    }

    /**
     * ViewHolderApprove
     */
    class ViewHolderApprove extends ViewHolderSign {
        TextView tvTitleSign;
        RelativeLayout laySign;
        TextView tvTitleDate;
        TextView tvDate;
        EditText etEdittext;
        TextView tvTitleEdit;
        TextView tvDep;
    }

    /**
     * 选择框
     */
    class SelectAdapter extends XieZhuBaseAdapter<SpinnerBean> {
        private Context context;
        /**
         * Starts at -1 until setFlag is called. getView does not read it.
         */
        private int flag = -1;

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public SelectAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                // The row is inflated with a null parent, so it is created without reference to
                // the ListView's layout parameters.
                view = LayoutInflater.from(context).inflate(R.layout.item_common_layout, null);
                holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
                holder.ivFile = (ImageView) view.findViewById(R.id.iv_file_icon);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final SpinnerBean bean = (SpinnerBean) getItem(position);
            if (bean != null) {
                // The shared item layout has a file icon, which is hidden because spinner options
                // are plain text.
                holder.ivFile.setVisibility(View.GONE);
                holder.tvFilename.setText(bean.value);
                holder.tvFilename.setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.CENTER_HORIZONTAL);
            }
            return view;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
        }
    }


    /**
     * 图片
     */
    public class PictureAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        private LayoutInflater inflater;
        private int layoutPos;
        private boolean isHignLight;
        private boolean isWritable = true;
        private boolean isHasAttach;

        private TemplateBean.LayoutBean.FieldsBean layout;

        /**
         * Only this setter refreshes the grid. After isWritable or isHasAttach, the caller must
         * call notifyDataSetChanged itself.
         */
        public void setHignLight(boolean isHignLight) {
            this.isHignLight = isHignLight;
            notifyDataSetChanged();
        }

        public void isWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        public void isHasAttach(boolean isHasAttach) {
            this.isHasAttach = isHasAttach;
        }

        public PictureAdapter(Context context, int layoutPos, TemplateBean
                .LayoutBean.FieldsBean layout) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.layoutPos = layoutPos;
            this.layout = layout;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            private RelativeLayout layPic;
            private RoundImageView image;
            private ImageView ivDel;
            private LinearLayout layAdd;

        }

        // 末尾多出一格作为添加按钮
        @Override
        public int getCount() {
            // The extra trailing cell is the add button, so an empty list still shows one cell,
            // and positions 0..n-1 map to attachments while position n is the add cell.
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                // Inflated against the parent with attachToRoot false so the grid's layout
                // parameters apply to the cell.
                convertView = inflater.inflate(R.layout.item_form_picture_item, parent, false);
                holder = new ViewHolder();
                holder.image = (RoundImageView) convertView.findViewById(R.id.iv_pic);
                holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
                holder.layAdd = (LinearLayout) convertView.findViewById(R.id.lay_add_pic);
                holder.layPic = (RelativeLayout) convertView.findViewById(R.id.layout_pic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The last position has no backing attachment, so it is handled here without calling
            // getItem.
            if (position == getCount() - 1) {
                holder.layAdd.setVisibility(View.VISIBLE);
                holder.layPic.setVisibility(View.GONE);

                // A read-only field with no attachments still shows the add cell, greyed out. A
                // read-only field with attachments hides it.
                if (!isWritable && isHasAttach) {//无权，且有附件
                    holder.layAdd.setVisibility(View.GONE);
                } else {
                    holder.layAdd.setVisibility(View.VISIBLE);
                    if (!isWritable) {
                        holder.layAdd.setBackground(context.getResources().getDrawable(R.drawable
                                .bg_btn_gray_disable));
                    } else if (!isHignLight) {
                        holder.layAdd.setBackground(context.getResources().getDrawable(R.drawable
                                .bg_btn_white_gray));
                    }
                }
                // The listener is attached even when the field is not writable. The null bean
                // marks it as the add action, and isWritable is passed so the listener can decide
                // what to do.
                holder.layAdd.setOnClickListener(new PicListener(layoutPos, null, layout,
                        isWritable));
                if (isWritable) {
                    // An entry of false for this field id turns the add cell red. A missing entry
                    // is stored as true, so the red state only comes from a false written into
                    // inputMap.
                    if (inputMap.containsKey(layout.id) && !inputMap.get(layout.id)) {
                        holder.layAdd.setBackground(context.getResources().getDrawable(R.drawable
                                .bg_btn_white_red));
                    } else {
                        inputMap.put(layout.id, true);
                        if (!isWritable) {
                            holder.layAdd.setBackground(context.getResources().getDrawable(R
                                    .drawable.bg_btn_gray_disable));
                        } else {
                            holder.layAdd.setBackground(context.getResources().getDrawable(R
                                    .drawable.bg_btn_white_gray));
                        }
                    }
                }
            } else {

                // Positions below the add cell index the data list directly.
                final TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);

                if (bean != null) {
                    holder.layAdd.setVisibility(View.GONE);
                    holder.layPic.setVisibility(View.VISIBLE);

                    String url = MessageFormat.format("https://app.example/form/api/thumbnail/{0}/{1}?access_token={2}",
                            Constants.getWorkspaceId(), bean.fileId, Constants.currentToken);
                    imageLoader.displayImage(url, holder.image, picOptions);
                    holder.layPic.setOnClickListener(new PicListener(layoutPos, bean));

                    // Rows are recycled, so the delete icon's visibility is set on both branches
                    // every time.
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }
                }
            }

            return convertView;
        }
    }


    /**
     * 附件
     */
    class AttachAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        private int layoutPos;
        private boolean isWritable;

        public void setIsWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        public AttachAdapter(Context context, int layoutPos) {
            super();
            this.context = context;
            this.layoutPos = layoutPos;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout
                        .item_common_layout_small_icon, null);
                holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
                holder.ivIcon = (ImageView) view.findViewById(R.id.iv_file_icon);
                holder.ivDel = (ImageView) view.findViewById(R.id.iv_check);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            /* 设置文件名 */
            final TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);
            if (bean != null) {
                String fileName = bean.fileName;//文件名
                if (!TextUtils.isEmpty(fileName)) {
                    holder.tvFilename.setText(bean.fileName.trim());
                    holder.tvFilename.setOnClickListener(new PicListener(layoutPos, bean));
                    if (bean.isFolder) {
                        holder.ivIcon.setImageResource(R.drawable.icon_folder);
                    } else {
                        // lastIndexOf returns -1 when there is no dot, and +1 makes it 0, so a
                        // name without a dot is used whole as the suffix. "plan.DWG" gives "dwg"
                        // after lowercasing, and "a.tar.gz" gives "gz".
                        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1,
                                fileName.length());
                        suffix = suffix.toLowerCase();
                        //获取文件后缀,通过后缀 设置文件图片
                        holder.ivIcon.setImageResource(Util.getFileIcon(suffix));
                    }
                    // Set on both branches because the row may come from convertView with the
                    // previous row's state.
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }
                }
            }
            return view;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivIcon;
            ImageView ivDel;
        }
    }

    /**
     * 选人控件
     */
    class UserSelectAdapter extends XieZhuBaseAdapter<TemplateBean.UserSelectBean
            .UserSelecteDetails> {
        private Context context;
        private int layoutPos;
        private boolean isWritable;

        public UserSelectAdapter(Context context, int layoutPos) {
            super();
            this.context = context;
            this.layoutPos = layoutPos;
        }

        public void setIsWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored, so corner radius and
            // image settings never carry over from another row.
            ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout
                    .item_common_layout_small_icon, null);
            holder.tvFilename = (TextView) view.findViewById(R.id.tv_file_name);
            holder.ivIcon = (RoundImageView) view.findViewById(R.id.iv_file_icon);
            holder.ivDel = (ImageView) view.findViewById(R.id.iv_check);
            view.setTag(holder);

            final TemplateBean.UserSelectBean.UserSelecteDetails bean = (TemplateBean.UserSelectBean
                    .UserSelecteDetails) getItem(position);
            if (bean != null) {
                String nameString = bean.name;//名称
                if (!TextUtils.isEmpty(nameString)) {
                    holder.tvFilename.setText(nameString);
                    String typpe = bean.type;//类型
                    if ("user".equals(typpe)) {
                        // Users get a rounded avatar loaded from base URL + id + "/48", for
                        // example id "u1" gives base + "u1/48". Anything else gets square corners
                        // and the group icon.
                        holder.ivIcon.setRectAdius(45, 45);
                        String url = Constants.http_AVATAR_BASE_URL + bean.id + "/48";
                        imageLoader.displayImage(url, holder.ivIcon, avatarOptions);
                    } else {
                        holder.ivIcon.setRectAdius(0, 0);
                        // The bitmap is cleared before the group icon is set.
                        holder.ivIcon.setImageBitmap(null);
                        holder.ivIcon.setImageResource(R.drawable.icon_member_group);
                    }
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new UserSelectListener(layoutPos, bean));
                    }
                }
            }
            return view;
        }

        final class ViewHolder {
            TextView tvFilename;
            RoundImageView ivIcon;
            ImageView ivDel;
        }
    }

    /**
     * 批注列表
     */
    class MarkupAdapter extends XieZhuBaseAdapter<TemplateBean.MarkupDetailsBean> {
        private Context context;
        private int layoutPos;

        public MarkupAdapter(Context context, int layoutPos) {
            super();
            this.context = context;
            this.layoutPos = layoutPos;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_form_markup_listview,
                        null);
                //titleicon
                holder.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                holder.tvFile = (TextView) view.findViewById(R.id.tv_file);
                holder.tvCreater = (TextView) view.findViewById(R.id.tv_creater);
                holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
                holder.layScan = (LinearLayout) view.findViewById(R.id.lay_scan);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final TemplateBean.MarkupDetailsBean bean = (TemplateBean.MarkupDetailsBean) getItem(position);
            if (bean != null) {
                String name = bean.name;
                holder.tvContent.setText(bean.title);
                if (!TextUtils.isEmpty(name)) {
                    holder.tvFile.setVisibility(View.VISIBLE);
                    holder.tvFile.setText(name);
                } else {
                    holder.tvFile.setVisibility(View.GONE);
                }

                String imgUrl = null;
                //如果是图纸、文档、快照
                if (!TextUtils.isEmpty(bean.markupType) && "doc".equals(bean.markupType)) {
                    imgUrl = Constants.http_MARKUP_PIC + Constants.getWorkspaceId() + "/markups/" +
                            bean
                                    .markupId + "/screenshot?access_token=" + Constants
                            .currentToken;
                    holder.layScan.setVisibility(View.VISIBLE);
                    holder.layScan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scanMarkup(bean);
                        }
                    });
                } else {
                    imgUrl = MessageFormat.format(UrlConfig.MARKUP_MODEL_PIC, Constants
                            .getWorkspaceId(), bean.attachmentid, Constants.currentToken);
                    holder.layScan.setVisibility(View.GONE);
                }
                // 不输出 access_token
                LogMgr.e(imgUrl.split("\\?")[0]);
                imageLoader.displayImage(imgUrl, holder.ivIcon, picOptions);
                holder.tvCreater.setText(bean.creatorName);
                holder.tvTime.setText(bean.createTime);
            }
            return view;
        }

        final class ViewHolder {
            ImageView ivIcon;
            TextView tvContent;
            TextView tvFile;
            TextView tvCreater;
            TextView tvTime;
            LinearLayout layScan;
        }

        /**
         * Opens the markup in MarkupBrowserActivity. Nothing happens unless fileid, markupId,
         * workspace id and suffix are non-empty and rev is at least 0.
         */
        private void scanMarkup(TemplateBean.MarkupDetailsBean fieldData) {
            String markid = fieldData.markupId;
            String fileid = fieldData.fileid;
            int rev = fieldData.rev;
            String fileSuffix = fieldData.fileSuffix;
            // For example name "plan" and suffix "pdf" give "plan.pdf". A null name is
            // concatenated as the text "null".
            String fileName = fieldData.name + "." + fileSuffix;
            if (!TextUtils.isEmpty(fileid) && !TextUtils.isEmpty(markid) && rev >= 0 && !TextUtils
                    .isEmpty
                            (Constants.getWorkspaceId()) && !TextUtils.isEmpty(fileSuffix)) {
                String mUrl;

                // PDF and non-PDF markups use different base URLs, and only the PDF one takes a
                // fileName parameter. The suffix comparison ignores case.
                if (!"pdf".equalsIgnoreCase(fileSuffix)) { //非pdf文件
                    mUrl = UrlConfig.MARKUP_FILE_COMMON + "fileid=" +
                            fileid + "&wsid=" + Constants.getWorkspaceId() + "&markid=" + markid +
                            "&rev=" + rev;
                } else { //如果是pdf
                    if (TextUtils.isEmpty(fileName)) {
                        return;
                    }
                    mUrl = UrlConfig.MARKUP_FILE_PDF + "fileid=" + fileid + "&wsid=" + Constants
                            .getWorkspaceId() + "&markid=" + markid + "&rev=" + rev + "&fileName=" +
                            fileName;
                }
                if (!TextUtils.isEmpty(mUrl)) {
                    LogMgr.e("===" + mUrl);
                    // The extra keys "mUrl" and "fileName" must match the keys
                    // MarkupBrowserActivity reads. The activity is started from the adapter's
                    // context.
                    context.startActivity(new Intent(context, MarkupBrowserActivity.class)
                            .putExtra("mUrl", mUrl).putExtra("fileName", fileName));
                }
            }
        }
    }

    /**
     * 选择框
     */
    class OnDismissListener implements PopupWindow.OnDismissListener {
        /**
         * Holds the spinner row so its border can be reset when the popup closes.
         */
        private ViewHolderSpinner viewHolder;

        OnDismissListener(ViewHolderSpinner holder) {
            this.viewHolder = holder;
        }

        @Override
        public void onDismiss() {
            // Restores the normal grey background once the dropdown popup is dismissed.
            viewHolder.spinner.setBackground(context.getResources().getDrawable(R.drawable
                    .bg_btn_white_gray));
        }
    }

    /**
     * Serializable so it can be passed as an Intent extra or stored in a Bundle.
     */
    public static class SignBean implements Serializable {
        public String userId;
        public String wsId;
        public String revisionId;
    }

}
