/*
 * Shows another member's profile, or the user's own, from a User passed in the launching intent.
 * onCreate binds the views and click handlers, reads that intent, builds the title bar and then
 * asks UserService for the member's full details, which come back as a message to MyHandler. The
 * handler parses the member JSON and fills in job, department path, phone, email, signature and
 * admin badges. The department path is kept in a field because the department-manager caption
 * reuses it, and the phone is kept because callPhone uses it. When a signature is added,
 * onActivityResult shows the signature view and fetches the new signature image, which
 * customResponse decodes and displays.
 */
package com.gardevik.cp.activity.member;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.message.MsgCreateActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.UserBean;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.http.OkHttpCallBack;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看个人信息
 */
public class MemberProfileActivity extends XieZhuBaseActivity {
    /**
     * Starts empty and is built up in setUserView by appending each ancestor department name, so
     * it holds the joined path only after the member details have been shown.
     */
    private String department = "";
    private String userId;
    private String username;
    private User mUser;
    private UserService userService;
    private MyHandler handler;

    private ImageView ivIcon;
    private ImageView ivSignature;
    private ImageView ivCall;
    private TextView tvCall;
    private TextView tvName;
    private TextView tvJob;
    private TextView tvDepartment;
    private TextView tvEmail;
    private TextView tvPhone;
    private LinearLayout layoutCall;
    private LinearLayout layoutMsg;
    private TextView tvAddSign;
    //空间管理布局
    private LinearLayout layoutSpaceManager;
    //部门管理布局
    private LinearLayout layoutDepManager;
    //部门中管理权限文字描述
    private TextView tvDepManagerDesc;
    /**
     * True only when the intent's user id is non-empty and equals Constants.currentUserId; it
     * decides whether the signature area offers adding or editing.
     */
    private boolean isSelf;//查看是不是自己的信息
    private TextView tvNoSign;

    /**
     * Set from the fetched member details; callPhone returns without dialling while it is empty.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below depend on their order: views must be bound before listeners are attached
        // and before getIntentData fills the avatar and name. The intent must be read before
        // setTitle, which shows username, and before initData, which requests details for userId.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_member_profile);
        initView();
        setListener();
        getIntentData();
        setTitle(this);
        initData();
        setUmengStatistical("MemberProfile");

        // The options are only needed by setSignatureView, which runs after the member details
        // have arrived. Memory and disk caching are turned off for these images.
        picOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.pic_default)
                .showImageForEmptyUri(R.drawable.pic_default)
                .showImageOnFail(R.drawable.pic_default)
                .cacheInMemory(false)
                .resetViewBeforeLoading(false)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    }

    private void getIntentData() {
        if (getIntent() == null) {
            return;
        }
        // When the extra is missing, userId and username stay null, isSelf stays false and setView
        // shows nothing.
        mUser = (User) getIntent().getSerializableExtra("user");
        if (mUser != null) {
            userId = mUser.getId();
            username = mUser.getName();
        }
        if (!TextUtils.isEmpty(userId) && userId.equals(Constants.currentUserId)) {
            isSelf = true;
        }

        // Shows the avatar and name from the intent at once, before the full member details
        // arrive.
        setView();
    }

    private void initView() {
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        ivSignature = (ImageView) findViewById(R.id.iv_signature);
        ivCall = (ImageView) findViewById(R.id.iv_phone);
        tvCall = (TextView) findViewById(R.id.tv_call);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvJob = (TextView) findViewById(R.id.tv_job);
        tvDepartment = (TextView) findViewById(R.id.tv_department);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvAddSign = (TextView) findViewById(R.id.tv_add_signature);
        tvDepManagerDesc = (TextView) findViewById(R.id.tv_dep_desc);
        tvNoSign = (TextView) findViewById(R.id.tv_no_signature);
        layoutCall = (LinearLayout) findViewById(R.id.layout_phone);
        layoutMsg = (LinearLayout) findViewById(R.id.layout_msg);
        layoutSpaceManager = (LinearLayout) findViewById(R.id.layout_space_manager);
        layoutDepManager = (LinearLayout) findViewById(R.id.layout_dep_manager);
    }

    private void setView() {
        if (mUser == null) {
            return;
        }
        String imgUrl = mUser.getImageUrl();
        imageLoader.displayImage(imgUrl, ivIcon, avatarOptions);
        tvName.setText(username);
    }

    private void setListener() {
        layoutCall.setOnClickListener(onClickListener);
        layoutMsg.setOnClickListener(onClickListener);
        tvPhone.setOnClickListener(onClickListener);
        tvEmail.setOnClickListener(onClickListener);
        tvAddSign.setOnClickListener(onClickListener);
    }

    private void initData() {
        // The handler is created here, on the thread running onCreate, and handed to the request
        // so the reply is delivered to MyHandler.
        userService = new UserService(this);
        handler = new MyHandler();
        // The dialog stays up until MyHandler receives the reply, because every message it handles
        // dismisses it first.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        userService.getMemberInfo(userId, handler);
    }

    /**
     * 请求签名
     */

    public void getSignFile() {
        // The image comes back as a stream through customResponse rather than through imageLoader,
        // so the newly saved signature is fetched directly from the server.
        ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
        //获取签名文件
        String url = "https://api.example/workspace/api/v2017/sign/name";
        okHttpUtils.enqueueAsyGetStream(url, "user profile", new OkHttpCallBack(this, customResponse), true);
    }

    /**
     * Receives the member-info reply: -1 means the request failed, and Constants.COMMONMETHOD
     * carries the JSON body as msg.obj. Any other message code only closes the progress dialog.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ProgressUtil.dismissProgressDialog();
            switch (msg.what) {
                case -1:
                    // The error dialog appears only when an error object came with the message,
                    // but the toast is shown on every failure.
                    if (msg.obj != null) {
                        DialogUtil.showDialog(MemberProfileActivity.this, 0, getString(R.string.request_error),
                                0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(MemberProfileActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    break;
                // 成员信息返回
                case Constants.COMMONMETHOD:
                    if (msg.obj == null || TextUtils.isEmpty(msg.obj.toString())) {
                        break;
                    }
                    String data = msg.obj.toString();
                    try {
                        JSONObject object = new JSONObject(data);
                        // getString throws JSONException when there is no "member" key; that is
                        // caught below, so a reply without one leaves the screen as it was.
                        if (TextUtils.isEmpty(object.getString("member"))) {
                            break;
                        }
                        UserBean bean = FastJsonUtils.fromJson(object.getString("member"), UserBean.class);
                        setUserView(bean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * 显示用户信息
     *
     * @param userInfo
     */
    private void setUserView(UserBean userInfo) {
        // Fields the server leaves empty are shown as a grey "－" by setTextViewStyle instead of
        // being left blank.
        if (userInfo == null) {
            return;
        }
        //职位
        String title = userInfo.getTitle();
        //部门
        List<UserBean.DepartmentAncestorsBean> departments = userInfo.getDepartmentAncestors();
        if (!StringUtil.isListEmpty(departments)) {
            // Joins the ancestor names with "/" and no separator after the last one, so ["HQ",
            // "Sales"] becomes "HQ/Sales".
            for (int i = 0; i < departments.size(); i++) {
                UserBean.DepartmentAncestorsBean department = departments.get(i);
                if (i == (departments.size() - 1)) {
                    this.department += department.getName();
                } else {
                    this.department += department.getName() + "/";
                }
            }
        }
        //手机
        phone = userInfo.getMobile();
        //邮箱
        String email = userInfo.getEmail();

        setTextViewStyle(tvJob, title, R.color.maintab_textcolor_default);
        setTextViewStyle(tvDepartment, department, R.color.maintab_textcolor_default);
        setTextViewStyle(tvPhone, phone, R.color.maintab_textcolor_pressed);
        setTextViewStyle(tvEmail, email, R.color.maintab_textcolor_pressed);

        // With no phone number, the call button is greyed out and both call click handlers are
        // removed, so tapping them does nothing.
        if (TextUtils.isEmpty(phone)) {
            ivCall.setBackgroundColor(getResources().getColor(R.color.oneself_item_solid));
            tvCall.setTextColor(getResources().getColor(R.color.text_color_gray));
            layoutCall.setOnClickListener(null);
            tvPhone.setOnClickListener(null);
        }
        // Without an email address, tapping the email field no longer opens the mail dialog.
        if (TextUtils.isEmpty(email)) {
            tvEmail.setOnClickListener(null);
        }

        if (userInfo.getExtendsData() == null) {
            return;
        }

        UserBean.ExtendsDataBean data = userInfo.getExtendsData();
        if (data == null) {
            return;
        }

        // The signature and admin views are updated only when the details include extendsData;
        // otherwise they keep their layout defaults.
        setSignatureView(data);
        setMamagerView(data);
    }

    /**
     * 显示签名状态
     */
    private void setSignatureView(UserBean.ExtendsDataBean data) {
        // Four cases. Your own profile with a signature shows it and lets you tap it to change it.
        // Your own profile without one shows the add prompt. Someone else's with a signature shows
        // it but is not tappable. Someone else's without one shows the "no signature" label.
        if (isSelf) {
            if (data.isHasSignName()) {
                ivSignature.setVisibility(View.VISIBLE);
                // The image is requested with the current token and the viewed userId as query
                // parameters, from the current workspace's member signature endpoint.
                String url = "https://api.example/workspace/api/v2017/ws/" + Constants.getWorkspaceId() +
                        "/members/sign/name?access_token=" + Constants.currentToken + "&userId=" + userId;
                imageLoader.displayImage(url, ivSignature, picOptions);
                ivSignature.setOnClickListener(onClickListener);
            } else {
                tvAddSign.setVisibility(View.VISIBLE);
                tvNoSign.setVisibility(View.GONE);
            }
        } else {
            if (data.isHasSignName()) {
                ivSignature.setVisibility(View.VISIBLE);
                String url = "https://api.example/workspace/api/v2017/ws/" + Constants.getWorkspaceId() +
                        "/members/sign/name?access_token=" + Constants.currentToken + "&userId=" + userId;
                imageLoader.displayImage(url, ivSignature, picOptions);
            } else {
                tvAddSign.setVisibility(View.GONE);
                tvNoSign.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示管理员状态
     *
     * @param data
     */
    private void setMamagerView(com.gardevik.cp.bean.UserBean.ExtendsDataBean data) {
        // The space-manager badge appears for workspace admins and for workspace creators.
        if (data.isIsWorkspaceAdmin() || data.isIsWorkspaceCreator()) {
            layoutSpaceManager.setVisibility(View.VISIBLE);
        } else {
            layoutSpaceManager.setVisibility(View.GONE);
        }
        // The department-manager block appears only when the role list contains 10. Its caption
        // quotes the joined department path, e.g. 管理"HQ/Sales" followed by the dep_manager_desc
        // text.
        if (StringUtil.isListEmpty(data.getDepartRole()) || !data.getDepartRole().contains(10)) {
            layoutDepManager.setVisibility(View.GONE);
        } else {
            layoutDepManager.setVisibility(View.VISIBLE);
            tvDepManagerDesc.setText("管理\"" +
                    department + "\"" + getResources().getString(R.string.dep_manager_desc));
        }
    }

    /**
     * 设置标题
     */
    public void setTitle(Activity activity) {
        // TitleUtil builds the title bar from maps: parentMap names the bar layout and its
        // container id, and each map in viewListMap sets the text, background and click listener
        // for one view id.
        Map<String, Object> parentMap = new HashMap<>();
        parentMap.put("layoutId", R.layout.common_titlebar);
        parentMap.put("parent_id", R.id.common_titlebar_layout);

        List<Map<String, Object>> viewListMap = new ArrayList<>();

        Map<String, Object> leftMap = new HashMap<>();
        leftMap.put("view_id", R.id.common_titlebarleft_btn);
        // The left button shows the address-book label, and the shared onClickListener closes this
        // screen when it is tapped.
        leftMap.put("view_text", getString(R.string.title_address_book));
        leftMap.put("view_bg", R.color.transparent);
        leftMap.put("view_listener", onClickListener);
        viewListMap.add(leftMap);

        Map<String, Object> centerMap = new HashMap<>();
        centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        centerMap.put("view_text", username);
        viewListMap.add(centerMap);

        TitleUtil.getTitleUtil().setTitle(activity, parentMap, viewListMap, true);
    }

    /**
     * A single listener serves the title bar and the profile views; it tells them apart by view
     * id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_titlebarleft_btn:
                case R.id.common_titlebarleft_imgv:
                case R.id.common_titlebarleft_layout:
                    MemberProfileActivity.this.finish();
                    break;
                case R.id.layout_phone:
                case R.id.tv_phone:
                    callPhone();
                    break;
                case R.id.layout_msg:
                    // Opens message creation in member mode, passing this class name and the
                    // viewed User so the new message can be addressed to them.
                    Intent intent = new Intent(MemberProfileActivity.this, MsgCreateActivity.class).setFlags(MsgCreateActivity.FLAG_CREATE_MSG_MEMBER);
                    intent.putExtra("fromClass", MemberProfileActivity.class.getName())
                            .putExtra("user", mUser);
                    startActivity(intent);
                    break;
                case R.id.tv_email:
                    // Uses the email of the User passed in the intent, not the email shown from
                    // the fetched details.
                    DialogUtil.sendMail(MemberProfileActivity.this, mUser.getEmail());
                    break;
                case R.id.iv_signature:
                case R.id.tv_add_signature:
                    // The result comes back to onActivityResult under REQUEST_CODE_SIGN.
                    startActivityForResult(new Intent(MemberProfileActivity.this, AddSignatureActivity.class), REQUEST_CODE_SIGN);
                    break;
            }
        }
    };

    /**
     * 设置TextView
     *
     * @param tv    TextView
     * @param msg   内容
     * @param color 默认颜色（如果有内容）
     */
    private void setTextViewStyle(TextView tv, String msg, int color) {
        // Empty or null text is shown as "－" in grey; otherwise the text is shown in the given
        // colour.
        if (tv == null) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            tv.setText("－");
            tv.setTextColor(getResources().getColor(R.color.text_color_gray));
        } else {
            tv.setText(msg);
            tv.setTextColor(getResources().getColor(color));
        }
    }

    /**
     * Request code for AddSignatureActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN = 10;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result leaves the screen unchanged.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Only RESULT_OK from the signature screen changes the view. It hides the add prompt,
        // shows the signature view and downloads the new image.
        switch (requestCode) {
            case REQUEST_CODE_SIGN:
                if (Activity.RESULT_OK == resultCode) {
                    tvAddSign.setVisibility(View.GONE);
                    ivSignature.setVisibility(View.VISIBLE);
                    getSignFile();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Receives the signature download that getSignFile starts.
     */
    IOkHttpResponse customResponse = new IOkHttpResponse() {
        public void onResponseSuccess(HttpResponseBody httpRspnBody) {
            // The body is used only when it is a ByteArrayOutputStream. Its bytes are decoded into
            // a bitmap, and if they cannot be decoded the view keeps its current image.
            if (httpRspnBody != null && httpRspnBody.getData() != null && httpRspnBody.getData() instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream oss = (ByteArrayOutputStream) httpRspnBody.getData();
                byte[] bt = oss.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
                if (bitmap != null) {
                    ivSignature.setImageBitmap(bitmap);
                }
            }
        }

        // Closes the progress dialog opened by getSignFile and shows the same failure toast as the
        // member-info request.
        public void onResponseFailed() {
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(MemberProfileActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

    };

    public void callPhone() {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        // ACTION_CALL dials straight away rather than opening the dialler, which on Android needs
        // the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }
}
