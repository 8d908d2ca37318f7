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
import android.widget.RadioButton;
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
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.GridViewWithScrollview;
import com.gardevik.cp.widget.ListViewWithScrollview;
import com.gardevik.cp.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormAdapter extends XieZhuBaseAdapter<TemplateBean.LayoutBean.FieldsBean> {

    private Context context;

    private ImageLoader imageLoader;

    private DisplayImageOptions picOptions;

    private DisplayImageOptions avatarOptions;

    /**
     * This maps a field id to whether its add tile shows the normal background (true) or the red
     * one (false).
     */
    private Map<String, Boolean> inputMap = new HashMap<>();

    private int index = -1;


    /**
     * This is Serializable so it can travel in an Intent or Bundle.
     */
    public static class SignBean implements Serializable {
        public String wsId;
        public String userId;
        public String revisionId;
    }


    final class ViewHolderSpinner extends BaseHolderView {

        RelativeLayout spinner;//下拉框
        TextView tvSelect;

    }

  class UserSelectAdapter extends XieZhuBaseAdapter<TemplateBean.UserSelectBean.UserSelecteDetails> {
        private Context context;
        private boolean isWritable;
        private int layoutPos;

        public UserSelectAdapter(Context context, int layoutPos) {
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
            // A new row is inflated on every call and convertView is ignored, so no listener or
            // visibility can carry over from another row.
            final ViewHolder holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_common_layout_small_icon, null);
            holder.tvFilename = (TextView) convertView
                    .findViewById(R.id.tv_file_name);

            holder.ivIcon = (RoundImageView) convertView
                    .findViewById(R.id.iv_file_icon);

            holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_check);

            convertView.setTag(holder);
            final TemplateBean.UserSelectBean.UserSelecteDetails bean = (TemplateBean.UserSelectBean.UserSelecteDetails) getItem(position);
            if (bean != null) {
                String title = bean.name;
                if (!TextUtils.isEmpty(title)) {
                    holder.tvFilename.setText(title);
                    if ("user".equals(bean.type)) {
                        holder.ivIcon.setRectAdius(45.0f, 45.0f);
                        // The avatar path is the base URL, then the user id, then "/48". For
                        // example, id "u1" gives base + "u1/48".
                        imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + bean.id + "/48", holder.ivIcon, avatarOptions);
                    } else {
                        // Groups get square corners and the group icon instead of a loaded avatar.
                        holder.ivIcon.setRectAdius(0f, 0f);
                        holder.ivIcon.setImageBitmap(null);
                        holder.ivIcon.setImageResource(R.drawable.icon_member_group);
                    }

                    // The delete icon and its listener exist only when writable. A row with an
                    // empty name gets neither text nor icon state.
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new UserSelectListener(layoutPos, bean));
                    }
                }
            }


            return convertView;
        }

        final class ViewHolder {
            TextView tvFilename;
            RoundImageView ivIcon;
            ImageView ivDel;
        }
    }

    class MarkupAdapter extends XieZhuBaseAdapter<TemplateBean.MarkupDetailsBean> {
        private Context context;
        private int layoutPos;

        public MarkupAdapter(Context context, int layoutPos) {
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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_form_markup_listview, null);

                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_icon);

                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvFile = (TextView) convertView.findViewById(R.id.tv_file);
                holder.tvCreater = (TextView) convertView.findViewById(R.id.tv_creater);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.layScan = (LinearLayout) convertView.findViewById(R.id.lay_scan);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // If the item is null, a recycled row keeps the previous row's contents.
            final TemplateBean.MarkupDetailsBean bean = (TemplateBean.MarkupDetailsBean) getItem(position);
            String url = "";
            if (bean != null) {
                String fileName = bean.name;

                holder.tvContent.setText(bean.title);
                if (!TextUtils.isEmpty(fileName)) {
                    holder.tvFile.setVisibility(View.VISIBLE);
                    holder.tvFile.setText(fileName);
                } else {
                    holder.tvFile.setVisibility(View.GONE);
                }
                // Only "doc" markups get a screenshot URL with the token as a query parameter and
                // a scan button. Every other type uses the model picture URL, whose placeholders
                // are the workspace id, the attachment id and the token.
                if (!TextUtils.isEmpty(bean.markupType) && "doc".equals(bean.markupType)) {
                    //文档
                    url = Constants.http_MARKUP_PIC + Constants.getWorkspaceId() + "/markups/" + bean.markupId + "/screenshot" + "?access_token=" + Constants.currentToken;
                    holder.layScan.setVisibility(View.VISIBLE);
                    holder.layScan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scanMarkup(bean);
                        }
                    });
                } else {
                    url = MessageFormat.format(UrlConfig.MARKUP_MODEL_PIC, Constants.getWorkspaceId(), bean.attachmentid, Constants.currentToken);
                    holder.layScan.setVisibility(View.GONE);
                }

                imageLoader.displayImage(url, holder.ivIcon, picOptions);
                holder.tvCreater.setText(bean.creatorName);
                holder.tvTime.setText(bean.createTime);
            }

            return convertView;
        }

        /**
         * 预览标注图
         *
         * @param bean
         */
        private void scanMarkup(TemplateBean.MarkupDetailsBean bean) {
            String markid = bean.markupId;
            String fileid = bean.fileid;
            int rev = bean.rev;
            String fileSuffix = bean.fileSuffix;
            // The display name is built before the checks. For example, name "plan" with suffix
            // "pdf" gives "plan.pdf".
            String fileName = bean.name + "." + fileSuffix;

            // Any missing id, workspace or suffix, or a negative revision, stops the preview with
            // no message.
            if (TextUtils.isEmpty(fileid) || TextUtils.isEmpty(markid) || rev < 0
                    || TextUtils.isEmpty(Constants.getWorkspaceId()) || TextUtils.isEmpty(fileSuffix)) {
                return;
            }

            String url = "";
            // The comparison ignores case, so "PDF" also takes the PDF route, which adds the file
            // name to the query.
            if (!"pdf".equalsIgnoreCase(fileSuffix)) {
                // 非PDF文件
                url = UrlConfig.MARKUP_FILE_COMMON +
                        "fileid=" + fileid + "&" +
                        "wsid=" + Constants.getWorkspaceId() + "&" +
                        "markid=" + markid + "&" +
                        "rev=" + rev;
            } else {

                if (TextUtils.isEmpty(fileName)) {
                    return;
                }

                url = UrlConfig.MARKUP_FILE_PDF +
                        "fileid=" + fileid + "&" +
                        "wsid=" + Constants.getWorkspaceId() + "&" +
                        "markid=" + markid + "&" +
                        "rev=" + rev + "&" +
                        "fileName=" + fileName;
            }

            //打开标注浏览页
            if (!TextUtils.isEmpty(url)) {
                LogMgr.e("===" + url);
                // The URL and display name are passed under the extra keys "mUrl" and "fileName".
                context.startActivity(new Intent(context, MarkupBrowserActivity.class).putExtra("mUrl", url).putExtra("fileName", fileName));
            }

        }


        final class ViewHolder {
            ImageView ivIcon;//标注图
            TextView tvContent;//标注内容
            TextView tvFile;
            TextView tvCreater;//标注人员
            TextView tvTime;//标注时间
            LinearLayout layScan;//浏览


        }

    }

    class AttachAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        private boolean isWritable;
        private int layoutPos;

        public AttachAdapter(Context context, int layoutPos) {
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_common_layout_small_icon, null);

                holder.tvFilename = (TextView) convertView
                        .findViewById(R.id.tv_file_name);

                holder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_file_icon);

                holder.ivDownload = (ImageView) convertView.findViewById(R.id.iv_download);

                holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);
            if (bean != null) {
                String fileName = bean.fileName;
                if (!TextUtils.isEmpty(fileName)) {
                    // The suffix is the text after the last dot, in lower case. For example,
                    // "Plan.DWG" gives "dwg". A name with no dot gives the whole name, because
                    // lastIndexOf returns -1.
                    String suffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                    // The name is trimmed only for display. The suffix comes from the untrimmed
                    // name.
                    holder.tvFilename.setText(bean.fileName.trim());
                    holder.tvFilename.setOnClickListener(new PicListener(layoutPos, bean));
                    int dwgIconId;
                    // Folders get the folder icon without a lookup by suffix.
                    if (bean.isFolder) {
                        holder.ivIcon.setImageResource(R.drawable.icon_folder);
                    } else {
                        dwgIconId = Util.getFileIcon(suffix);
                        holder.ivIcon.setImageResource(dwgIconId);
                    }


                    // This sits inside the non-empty name check, so a row without a name keeps
                    // whatever delete icon state the recycled view had.
                    if (!isWritable) {
                        holder.ivDel.setVisibility(View.GONE);
                    } else {
                        holder.ivDel.setVisibility(View.VISIBLE);
                        holder.ivDel.setImageResource(R.drawable.icon_del);
                        holder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }


                }
            }


            return convertView;
        }

        final class ViewHolder {
            TextView tvFilename;
            ImageView ivIcon;
            ImageView ivDel;
            ImageView ivDownload;
        }
    }


    public class PictureAdapter extends XieZhuBaseAdapter<TemplateBean.AttachmentBean> {
        private Context context;
        /**
         * This is true until isWritable(false) is called, so a new adapter counts the add tile.
         */
        private boolean isWritable = true;//是否可写
        private int layoutPos;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private LayoutInflater inflater;
        private boolean isHasAttach;//存在附件

        public PictureAdapter(Context context, int layoutPos, TemplateBean.LayoutBean.FieldsBean bean) {
            this.context = context;
            this.layoutPos = layoutPos;
            this.layout = bean;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * The count includes one extra cell after the pictures unless the field is read-only and
         * already has attachments. For example, 3 pictures give 4 cells when writable or when
         * empty and read-only, and 3 cells when read-only with attachments.
         */
        @Override
        public int getCount() {
            if (isWritable) {
                return data.size() + 1;
            } else if (isHasAttach) {
                return data.size();
            } else {
                return data.size() + 1;
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public class ViewHolder {
            private RoundImageView image;
            private ImageView ivDel;
            private LinearLayout layAdd;
            private RelativeLayout layPic;
        }

        /**
         * Unlike setHignLight, this does not refresh the list. The new count only shows after the
         * next notifyDataSetChanged.
         */
        public void isWritable(boolean isWritable) {
            this.isWritable = isWritable;
        }

        public void isHasAttach(boolean isHasAttach) {
            this.isHasAttach = isHasAttach;
        }

        private boolean isHignLight;

        /**
         * This refreshes at once so the add tile's background is redrawn.
         */
        public void setHignLight(boolean isHignLight) {
            this.isHignLight = isHignLight;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                // Inflating against the parent without attaching lets the cell take the grid's
                // layout params.
                convertView = inflater.inflate(R.layout.item_form_picture_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (RoundImageView) convertView.findViewById(R.id.iv_pic);
                viewHolder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
                viewHolder.layAdd = (LinearLayout) convertView.findViewById(R.id.lay_add_pic);
                viewHolder.layPic = (RelativeLayout) convertView.findViewById(R.id.layout_pic);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // This must mirror getCount: the last position is the add tile only when getCount
            // added the extra cell. Otherwise the last position is an ordinary picture.
            if (position == getCount() - 1 && (isWritable || !isHasAttach)) {
                viewHolder.layPic.setVisibility(View.GONE);
                if (!isWritable && isHasAttach) {
                    viewHolder.layAdd.setVisibility(View.GONE);
                } else {
                    viewHolder.layAdd.setVisibility(View.VISIBLE);
                    if (!isWritable) {
                        viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                    } else if (!isHignLight) {
                        viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
                    }

                }
                // The add tile gets a null attachment together with the writable flag, which sets
                // its click apart from a picture click.
                viewHolder.layAdd.setOnClickListener(new PicListener(layoutPos, null, layout, isWritable));

                if (isWritable) {
                    // An absent entry counts as valid and is stored as true. Only an entry already
                    // set to false keeps the red background until it is set back to true.
                    if (!inputMap.containsKey(layout.id) || inputMap.get(layout.id)) {
                        inputMap.put(layout.id, true);
                        if (!isWritable) {
                            viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_gray_disable));
                        } else {
                            viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));

                        }
                    } else {
                        viewHolder.layAdd.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_red));
                    }

                }
            } else {
                TemplateBean.AttachmentBean bean = (TemplateBean.AttachmentBean) getItem(position);
                if (bean != null) {
                    // A recycled cell may last have been the add tile, so both layers are reset
                    // before the picture is shown.
                    viewHolder.layAdd.setVisibility(View.GONE);
                    viewHolder.layPic.setVisibility(View.VISIBLE);
                    // The placeholders take the workspace id, the file id and the token, in that
                    // order.
                    String imageUrl = MessageFormat.format("https://forms.example/form/api/thumbnail/{0}/{1}?access_token={2}"
                            , Constants.getWorkspaceId(), bean.fileId, Constants.currentToken);
                    imageLoader.displayImage(imageUrl, viewHolder.image, picOptions);
                    viewHolder.layPic.setOnClickListener(new PicListener(layoutPos, bean));

                    if (!isWritable) {
                        viewHolder.ivDel.setVisibility(View.GONE);
                    } else {
                        viewHolder.ivDel.setVisibility(View.VISIBLE);
                        //删除图片
                        viewHolder.ivDel.setOnClickListener(new PicListener(layoutPos, bean));
                    }
                }
            }

            return convertView;
        }
    }


    /**
     * When the popup closes, the spinner returns to its normal background.
     */
    class OnDismissListener implements PopupWindow.OnDismissListener {
        private ViewHolderSpinner viewHolder;

        OnDismissListener(ViewHolderSpinner viewHolder1) {
            viewHolder = viewHolder1;
        }

        @Override
        public void onDismiss() {
            viewHolder.spinner.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_white_gray));
        }
    }


    /**
     * 下拉单选框
     */
    class SelectAdapter extends XieZhuBaseAdapter<SpinnerBean> {
        final class ViewHolder {
            TextView tvFilename;
            ImageView ivFile;
        }

        private Context context;
        /**
         * The value is -1 until setFlag is called.
         */
        private int flag = -1;

        public SelectAdapter(Context context) {
            this.context = context;
        }


        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_common_layout, null);

                holder.tvFilename = (TextView) convertView
                        .findViewById(R.id.tv_file_name);

                holder.ivFile = (ImageView) convertView
                        .findViewById(R.id.iv_file_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null item leaves a recycled row showing its previous text.
            final SpinnerBean bean = (SpinnerBean) getItem(position);
            if (bean != null) {
                holder.ivFile.setVisibility(View.GONE);
                holder.tvFilename.setText(bean.value);
                holder.tvFilename.setGravity(Gravity.CENTER);
            }


            return convertView;
        }


    }

    /**
     * Approve rows reuse the sign holder's image, delete and add views and add department,
     * signature and date views.
     */
    class ViewHolderApprove extends ViewHolderSign {
        TextView tvDep;//部门
        EditText etEdittext;//签名
        TextView tvDate;//日期
        RelativeLayout laySign;
    }


    public class ViewHolderSign extends BaseHolderView {
        ImageView ivSign;
        ImageView ivDel;
        LinearLayout layoutAdd;
    }

    final class ViewHolderAttach extends BaseHolderView {
        ListViewWithScrollview listview;

        LinearLayout layoutAdd;


        TextView tvText;//上传附件
    }

    final class ViewHolderPic extends BaseHolderView {
        GridViewWithScrollview gridview;
    }

    final class ViewHolderDateRange extends BaseHolderView {
        LinearLayout layStart;
        LinearLayout layEnd;
        TextView tvDateStart;//开始日期
        TextView tvDateEnd;//结束日期
    }

    final class ViewHolderDate extends BaseHolderView {
        TextView tvDate;
    }

    final class ViewHolderForm extends BaseHolderView {
        TextView tvTextView;
    }

    final class HolderTextView extends BaseHolderView {
        TextView tvTextView;
    }

    class HolderEditView extends BaseHolderView {
        EditText etEdittext;
    }

    final class HolderMarkup extends BaseHolderView {
        ListView listView;
        TextView tvTip;
    }

    final class HolderCheckbox extends BaseHolderView {
        LinearLayout parentLay;
        CheckBox checkBox;

    }

    final class HolderRadio extends BaseHolderView {
        RadioGroup radioGroup;
    }

    /**
     * These label and title views are shared by every row holder, so one binding path can fill
     * them for any field type.
     */
    class BaseHolderView {
        TextView tvLabel;
        TextView tvRequest;
        TextView tvTitleDate;
        TextView tvTitleEdit;
        TextView tvTitleSign;
    }

    class RadioClickListener implements View.OnClickListener {
        private int index;
        private int pos;
        private TemplateBean.LayoutBean.FieldsBean layout;
        private boolean isWritable;

        public RadioClickListener(TemplateBean.LayoutBean.FieldsBean bean, int index, int pos, boolean isWritable) {
            this.index = index;
            this.pos = pos;
            this.layout = bean;
            this.isWritable = isWritable;
        }

        @Override
        public void onClick(View v) {
            if (v instanceof RadioButton) {
                // A false result means the click is not accepted. The button is then put back to
                // match the stored selection instead of recording it.
                boolean result = showNotWritable(layout.title, isWritable);
                if (result) {
                    //记录选中项
                    RadioButton radioBtn = (RadioButton) v;
                    // A click that leaves the button unchecked records nothing.
                    if (radioBtn.isChecked()) {
                        List<Object> result2 = new ArrayList<>();
                        result2.clear();
                        // A radio field stores a one-element list, so each accepted check replaces
                        // the previous choice.
                        result2.add(index);
                        setLayoutValue(pos, result2);
                    }
                } else {
                    List<Object> listIndex = layout.value;
                    // contains compares with a boxed Integer, so a stored value of another numeric
                    // type never counts as selected.
                    boolean isSelected = !StringUtil.isListEmpty(listIndex) && listIndex.contains(index);
                    if (isSelected) {
                        ((RadioButton) v).setChecked(true);
                    } else {
                        ((RadioButton) v).setChecked(false);
                    }
                    // The list is redrawn so the row shows the stored state again.
                    notifyDataSetChanged();
                }
            }

            // RadioButton and CheckBox are separate widget types, so a view passes at most one of
            // these two checks.
            if (v instanceof CheckBox) {
                if (layout != null) {
                    boolean result = showNotWritable(layout.title, isWritable);
                    if (!result) {
                        List<Object> listIndex = layout.value;
                        boolean isSelected = !StringUtil.isListEmpty(listIndex) && listIndex.contains(index);
                        if (isSelected) {
                            ((CheckBox) v).setChecked(true);
                        } else {
                            ((CheckBox) v).setChecked(false);
                        }

                    } else {
                        //记录选中项
                        List<Object> selectList = layout.value;
                        // A null or empty list is replaced by a new one. A non-empty list is
                        // changed in place, so layout.value already reflects the change before
                        // setLayoutValue runs.
                        if (StringUtil.isListEmpty(selectList)) {
                            selectList = new ArrayList<>();
                        }
                        CheckBox checkBox = (CheckBox) v;
                        boolean isSelect = checkBox.isChecked();
                        if (isSelect) {
                            selectList.add(index);
                        } else {
                            if (selectList.contains(index)) {
                                // The cast selects remove(Object), so the stored value equal to
                                // index is removed. Without it, remove(int) would delete whatever
                                // element sits at position index.
                                selectList.remove((Object) index);
                            }
                        }
                        setLayoutValue(pos, selectList);
                    }
                }
            }

        }
    }
}
