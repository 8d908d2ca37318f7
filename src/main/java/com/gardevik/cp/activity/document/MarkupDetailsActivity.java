/*
 * Shows one markup on a shared file with its comment thread, and lets the user comment with
 * @mentions and attachments, delete the markup, or switch it between open and closed. The markup
 * arrives either as a serialized bean in the launching Intent or, when the intent flags equal
 * FLAG_GET_MARK_DETAILS, is fetched by id; both paths end in setDataView filling the list header
 * and initData loading the comments. Every server call goes through MarkupService with the single
 * MsgHandler, and the caller first sets the handler's flag so the reply is routed to the right
 * handler* method. A comment with attachments is built in stages that share notPublishComId,
 * attachs and users: first a draft comment is created, then attachments are added to it, and then
 * it is updated and published; cleanComment resets all three afterwards.
 */
package com.gardevik.cp.activity.document;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.SelectFileActivity;
import com.gardevik.cp.activity.common.AttachListActivity;
import com.gardevik.cp.activity.common.FullScreenPicActivity;
import com.gardevik.cp.activity.member.MemberSelectActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.base.XieZhuBaseAdapter;
import com.gardevik.cp.bean.AttachmentBean;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.FileSuffixEnum;
import com.gardevik.cp.bean.MarkupBean;
import com.gardevik.cp.bean.MarkupBean.MarkupDetailsBean;
import com.gardevik.cp.bean.MarkupCommentBean;
import com.gardevik.cp.bean.MarkupCommentBean.AtUserBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.MarkupService;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FastJsonUtils;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.KeyboardChangeListener;
import com.gardevik.cp.util.LogMgr;
import com.gardevik.cp.util.PictureUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.util.TrackingUtil;
import com.gardevik.cp.util.Util;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkupDetailsActivity extends XieZhuBaseActivity {
  /**
   * The REQUEST_CODE_ values only need to differ from each other and from the PictureUtil codes
   * handled in onActivityResult. The FLAG_COMMENT_/FLAG_MARKUP_/ATTACH values are a separate set,
   * used only as MsgHandler flags, so sharing 10 with a request code causes no clash.
   */
  private final static int REQUEST_CODE_SELECT_FILE = 12;
  private final static int REQUEST_CODE_MEMBER = 10;
  /**
   * Public because it is compared with the launching Intent's flags in getIntentData; a caller
   * that sets flags to 10 must supply "markupId" and "workspaceId" extras instead of a "markup"
   * bean.
   */
  public final static int FLAG_GET_MARK_DETAILS = 10;
  private final static int REQUEST_CODE_ATTACH_LIST = 11;
  private final static int RESULT_CODE_UPDATE = 10;
  private final static int FLAG_COMMENT_LIST = 10;
  private final static int FLAG_COMMENT_CREAT = 11;
  private final static int FLAG_COMMENT_DEL = 12;
  private final static int FLAG_MARKUP_DEL = 13;
  private final static int FLAG_MARKUP_ACTION = 14;
  private final static int FLAG_COMMENT_CREAT_NOT_PUB = 15;
  private final static int FLAG_ADD_ATTACH = 16;
  private final static int FLAG_UPLOAD_ATTACH = 17;
  private final static int FLAG_COMMENT_NOT_PUBLISH = 18;
  private final static int FLAG_COMMENT_PUBLISH = 19;
  private final static int FLAG_MARKUP_DETALIS = 20;
  /**
   * Markup states as the server reports them in MarkupDetailsBean.getState; state starts at -1
   * until a bean is shown, and then neither open nor closed branches match.
   */
  private final static int FLAG_STATE_OPEN = 0;
  private final static int FLAG_STATE_CLOSE = 1;
  /**
   * Set up in onCreate before any request, because every request method calls mHandler.setFlag
   * first.
   */
  private MsgHandler mHandler;
  private View headView;

  private ImageView ivIcon;// 截图
  private TextView tvVersion;// 版本
  private TextView tvUser;// 批注人
  private TextView tvTime;// 时间
  private TextView tvContent;// 批注内容
  private ImageView ivAvatar;// 头像
  private TextView tvCommentNum;// 评论数量
  private LinearLayout layoutComment;// 评论布局

  private Button btnRight;
  private EditText etComment;
  private ImageView ivAddMember;
  private LinearLayout layoutAttach;
  private TextView tvAttachNum;
  private LinearLayout layoutBottom;

  private PullToRefreshListView listview;  // 评论列表
  private ListView lvComment;
  private CustomAdapter adapter;

  private RelativeLayout layoutContent;// 内容区域

  private ImageView ivFile;// 文件icon
  private TextView tvFileName;// 文件名 含后缀

  /**
   * Holds the shown markup; delMarkup and actionMarkup return early while it is null, such as
   * before details have loaded.
   */
  private MarkupBean.MarkupDetailsBean bean;// 传递的参数实体
  private boolean isDel; // 是否可删除
  private String workspaceId; // 当前空间ID
  private String revId; // 版本ID
  private String markId; // 批注ID
  private String modelId;// 模型id

  /**
   * Id of the draft comment created when the user first adds an attachment. While it is set, Send
   * updates and publishes that draft instead of creating a new comment, and attachments are
   * attached to it.
   */
  private String notPublishComId; // 未发布的评论
  private String fileId;// 文件id
  private String fileName;// 文件名称 含后缀
  private int state = -1;// 批注状态 0--打开 1--关闭
  private String path;// 拍照保存路径
  private MarkupCommentBean.AttachmentsBean selectAttach;// 当前添加的附件

  private MarkupService service;
  /**
   * Attachments already added to the draft comment; its size is what setAccachNum shows on the
   * attachment badge.
   */
  private List<MarkupCommentBean.AttachmentsBean> attachs = new ArrayList<MarkupCommentBean.AttachmentsBean>();
  private List<MarkupCommentBean.AtUserBean> users = new ArrayList<MarkupCommentBean.AtUserBean>();
  /**
   * Rebuilt from users by convertExistUser just before the member picker opens, so the picker
   * receives the already-mentioned people as User objects.
   */
  private List<User> existUsers = new ArrayList<User>();// 转换类型
  /**
   * Index into the adapter's data, not a ListView position: it is the clicked position minus 2,
   * and deleteComment and the delete reply both use it.
   */
  private int selectPos = -1; // 被点击的评论位置
  /**
   * Raw intent flags; only the value 10 selects the fetch-by-id path.
   */
  private int flag;// 跳转方式 10--从服务消息列表进入

  /**
   * Shared by the title bar buttons, the header screenshot, the @ and attachment buttons in the
   * bottom bar, and the comment-delete bottom dialog, so the dialog's tv_second id is handled here
   * as delete.
   */
  OnClickListener onClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.common_titlebarleft_btn:
        case R.id.common_titlebarleft_imgv:
        case R.id.common_titlebarleft_layout:
          finish();
          break;
        case R.id.common_titlebarright_btn:
          showMarkupDialog(v);
          break;

        // Opens the screenshot full screen; the URL carries the current access token as a query
        // parameter, the same URL setDataView loads into the header.
        case R.id.iv_icon:
          String picUrl = Constants.http_MARKUP_PIC + workspaceId + "/markups/" + markId + "/screenshot?access_token=" + Constants.currentToken;
          Intent intent = new Intent(MarkupDetailsActivity.this, FullScreenPicActivity.class).putExtra("picUrl", picUrl);
          // The flags field is used as a mode number, as in getIntentData.
          intent.putExtra("fileId", fileId).putExtra("markId", markId).putExtra("fileName", fileName).putExtra("rev", revId).setFlags(FullScreenPicActivity.FLAG_MARKUP);
          startActivity(intent);
          break;
        case R.id.iv_at:// 添加成员
          convertExistUser();
          // The flags field is used as a mode number.
          Intent intent2 = new Intent(MarkupDetailsActivity.this, MemberSelectActivity.class).setFlags(MemberSelectActivity.FLAG_SIGLE_SELECT);
          // The existList extra is sent only when someone is already mentioned.
          if (!StringUtil.isListEmpty(existUsers)) {
            intent2.putExtra("existList", (Serializable) existUsers);
          }
          intent2.putExtra("workspaceId", workspaceId);
          startActivityForResult(intent2, REQUEST_CODE_MEMBER);
          break;
        case R.id.layout_attach:// 添加附件
          // With no draft yet, a draft comment is requested here (content may be empty because
          // isPub is false). The attachment chooser opens at once, and uploadAttach and
          // uploadingImage use notPublishComId, which is only filled in when the draft reply
          // reaches handlernotPublishComment.
          if (TextUtils.isEmpty(notPublishComId)) {
            createComment(false);
          }
          attAttachListener();
          break;
        case R.id.dialog_bottom_list_cancel:// 关闭dialog
          if (mBottomDialog != null) {
            mBottomDialog.dismiss();
          }
          break;
        // tv_second is the delete entry of the dialog built in showDelDialog; selectPos was set by
        // the list click that opened it.
        case R.id.tv_second: // 删除评论
          if (mBottomDialog != null) {
            mBottomDialog.dismiss();
          }
          deleteComment();
          break;
        default:
          break;
      }
    }
  };

  /**
   * First entry of the "more" drop-down; closes the popup and then sends the delete request.
   */
  OnClickListener delMarkupListener = new View.OnClickListener() {
    @Override
    public void onClick(View arg0) {
      DialogUtil.dismissPopupWindow(MarkupDetailsActivity.this);
      delMarkup();
      TrackingUtil.setTrackCollect("12", "1205502");
    }
  };

  /**
   * Second entry of the "more" drop-down; closes the popup and toggles the markup between open and
   * closed.
   */
  OnClickListener actionMarkupListener = new View.OnClickListener() {
    @Override
    public void onClick(View arg0) {
      DialogUtil.dismissPopupWindow(MarkupDetailsActivity.this);
      actionMarkup();
    }
  };

  AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Rows 0 and 1 of the ListView are not comments (headView is one of them), so comment
      // indexes start at position 2; for example position 5 is adapter item 3.
      if (position < 2) {
        return;
      }
      int pos = position - 2;
      MarkupCommentBean item = adapter.getItem(pos);

      if (item == null) {
        return;
      }
      selectPos = pos;
      // Only one comment is highlighted at a time: every flag is cleared before the clicked one
      // may be set.
      for (MarkupCommentBean bean : adapter.getData()) {
        bean.isSelect = false;
      }

      // Comments the user may not delete are not highlighted and open no dialog, but the clear
      // above still redraws the list.
      if (item.isCanDelete()) {
        item.isSelect = true;
        showDelDialog();
      }
      adapter.notifyDataSetChanged();

    }
  };

  /**
   * Clears the highlight whenever the delete dialog closes, whether by delete, cancel or outside
   * touch.
   */
  DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

    @Override
    public void onDismiss(DialogInterface arg0) {
      if (adapter != null) {
        adapter.setAllUnSelect();
      }
    }
  };

  /**
   * Pull-down reloads the comment list without a progress dialog; pull-up has no action and is not
   * enabled by the PULL_FROM_START mode.
   */
  OnRefreshListener2 onRefreshListener = new OnRefreshListener2() {
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
      initData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }
  };

  OnEditorActionListener actionListener = new OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

      if (actionId == EditorInfo.IME_ACTION_SEND) {
        // Send chooses the path by draft state: with no draft id a complete published comment is
        // created; with a draft (after attachments were added) that draft is filled in and then
        // published.
        if (TextUtils.isEmpty(notPublishComId)) {
          createComment(true);
        } else {
          createCommentNotPublish();
        }
        return true;
      }
      return false;
    }
  };

  TextWatcher textWatchListener = new TextWatcher() {

    @Override
    public void afterTextChanged(Editable s) {
      String content = etComment.getText().toString();
      int index = content.length();
      // Setting the selection on every change keeps the cursor at the end, which matters after
      // setAtUsers replaces the whole text.
      etComment.setSelection(index);// 设置光标位置
      // An empty box drops every mention, including the picker's existing-user list.
      if (TextUtils.isEmpty(content)) {
        users.clear();
        existUsers.clear();
      } else {
        // Mentions are removed when their "@name" text is gone; for example with users alpha and
        // beta and text "@alpha hi", beta is removed and alpha kept. Collecting first and then
        // calling removeAll avoids changing users while iterating over it.
        List<AtUserBean> unmentioned = new ArrayList<AtUserBean>();
        for (AtUserBean user : users) {
          if (!content.contains("@" + user.getUserName())) {
            unmentioned.add(user);
          }
        }
        users.removeAll(unmentioned);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
  };

  /**
   * The order matters: views exist after initView, setTitle finds btnRight, and getIntentData runs
   * last because it may start requests that need mHandler and service and call setDataView, which
   * uses btnRight.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.activity_markup_details);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    
    initView();
    mHandler = new MsgHandler();
    service = new MarkupService(this);
    setTitle(this);
    getIntentData();

  }

  /**
   * 设置自定义导航栏
   */
  public void setTitle(Activity activity) {

    // TitleUtil receives one map for the title container and a list of maps, one per view, each
    // naming the view id plus optional text, background and click listener.
    Map<String, Object> f_params = new HashMap<String, Object>();
    f_params.put("layoutId", R.layout.common_titlebar);
    f_params.put("parent_id", R.id.common_titlebar_layout);

    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    Map<String, Object> params2 = new HashMap<String, Object>();
    params2.put("view_id", R.id.common_titlebarleft_btn);
    params2.put("view_text", getString(R.string.app_title_lefttxt2));
    params2.put("view_bg", R.color.transparent);
    params2.put("view_listener", onClickListener);
    list.add(params2);

    Map<String, Object> params1 = new HashMap<String, Object>();
    params1.put("view_id", R.id.common_titlebarcenter_txtv);
    params1.put("view_text", getString(R.string.markup_title));
    list.add(params1);

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("view_id", R.id.common_titlebarright_btn);
    params.put("view_bg", R.drawable.icon_more);
    params.put("view_listener", onClickListener);
    list.add(params);
    TitleUtil.getTitleUtil().setTitle(activity, f_params, list, true);

    // The "more" button is hidden until setDataView shows it for a markup the user may delete.
    btnRight = (Button) findViewById(R.id.common_titlebarright_btn);
    btnRight.setVisibility(View.GONE);
  }

  /**
   * initHearView must run before initListView, because the list adds headView as its header.
   */
  private void initView() {
    initHearView();
    initListView();

    layoutContent = (RelativeLayout) findViewById(R.id.layout_content);
    etComment = (EditText) findViewById(R.id.et_comment);
    ivAddMember = (ImageView) findViewById(R.id.iv_at);
    layoutAttach = (LinearLayout) findViewById(R.id.layout_attach);
    layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);

    tvAttachNum = (TextView) findViewById(R.id.tv_attach_count);

    ivAddMember.setOnClickListener(onClickListener);
    layoutAttach.setOnClickListener(onClickListener);
    etComment.setOnEditorActionListener(actionListener);
    etComment.addTextChangedListener(textWatchListener);
  }

  /**
   * A closed markup hides the whole bottom bar, so no comment can be written; any other state,
   * including -1, shows it.
   */
  private void setCommentLayout() {

    if (FLAG_STATE_CLOSE == state) {
      layoutBottom.setVisibility(View.GONE);
    } else {
      layoutBottom.setVisibility(View.VISIBLE);
    }
  }

  private void initListView() {
    listview = (PullToRefreshListView) findViewById(R.id.listview);
    lvComment = listview.getRefreshableView();

    // The header is added before setAdapter so it sits above the comment rows and takes one of the
    // two positions skipped in onItemClick.
    lvComment.addHeaderView(headView);
    adapter = new CustomAdapter(this);
    listview.setMode(Mode.PULL_FROM_START);
    listview.setAdapter(adapter);

    listview.setOnRefreshListener(onRefreshListener);
    listview.setOnItemClickListener(onItemClickListener);

    // Watches the soft keyboard so the comment list can scroll to its end when the keyboard opens.
    mKeyboardChangeListener = new KeyboardChangeListener(this);
    mKeyboardChangeListener.setKeyBoardListener(keyboardListener);// 键盘弹出监听
  }

  /**
   * fileName and fileId come from extras on both paths; on the bean path fileId is then taken from
   * the bean instead.
   */
  private void getIntentData() {
    Intent intent = getIntent();
    flag = intent.getFlags();
    this.fileName = intent.getStringExtra("fileName");
    this.fileId = intent.getStringExtra("fileId");
    // Only ids are known on this path, so the header stays invisible until handlerMarupDetails
    // receives the markup and calls setDataView.
    if (FLAG_GET_MARK_DETAILS == flag) {// 从服务消息列表进入
      layoutContent.setVisibility(View.INVISIBLE);
      this.markId = intent.getStringExtra("markupId");
      this.workspaceId = intent.getStringExtra("workspaceId");
      getMarkupDetails();
    } else {
      // On this path the bean is required; revId is its numeric rev as text, e.g. rev 3 becomes
      // "3" and shows as "V3".
      bean = (MarkupBean.MarkupDetailsBean) intent.getSerializableExtra("markup");
      workspaceId = bean.getWorkspaceId();
      revId = bean.getRev() + "";
      fileId = bean.getFileId();
      markId = bean.getMarkupId();
      setDataView();
      initData(false);
    }

  }

  /**
   * Fills the header from bean and the current fields; doing nothing when bean is null keeps the
   * header hidden.
   */
  private void setDataView() {
    if (bean != null) {
      layoutContent.setVisibility(View.VISIBLE);
      // modelId is set to the file id and later sent as "revisonId" in each comment's custom data.
      modelId = fileId;
      isDel = bean.isCanDelete();
      state = bean.getState();
      imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + bean.getCreatorId() + "/120", ivAvatar, avatarOptions);
      tvVersion.setText("V" + revId);
      tvUser.setText(bean.getCreatorName());
      tvTime.setText(bean.getCreateTime());
      tvContent.setText(bean.getDescription());
      if (isDel) {
        btnRight.setVisibility(View.VISIBLE);
      } else {
        btnRight.setVisibility(View.GONE);
      }
      // A zero or negative count hides the header's comment count row.
      if (bean.getCommentNum() <= 0) {
        layoutComment.setVisibility(View.GONE);
      } else {
        layoutComment.setVisibility(View.VISIBLE);
        tvCommentNum.setText("评论 " + bean.getCommentNum());
      }

      tvFileName.setText(fileName);

      // The icon key is the lower-cased text after the last dot, e.g. "Plan.DWG" gives "dwg"; with
      // no dot lastIndexOf gives -1 and the whole name is used.
      String subffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
      ivFile.setImageResource(Util.getFileIcon(subffix));
      imageLoader.displayImage(Constants.http_MARKUP_PIC + workspaceId + "/markups/" + markId + "/screenshot?access_token=" + Constants.currentToken, ivIcon,
        picOptions);
      setCommentLayout();
    }
  }

  /**
   * No request is made without a markup id; isSilent skips the progress dialog for pull-down and
   * post-comment refreshes.
   */
  private void initData(boolean isSilent) {
    if (TextUtils.isEmpty(markId)) {
      return;
    }
    if (!isSilent) {
      ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
    }

    mHandler.setFlag(FLAG_COMMENT_LIST);
    service.getMarkupCommentList(workspaceId, markId, mHandler);
  }

  /**
   * Both ids are required; on success MsgHandler passes the body to handlerMarupDetails.
   */
  private void getMarkupDetails() {
    if (TextUtils.isEmpty(workspaceId) || TextUtils.isEmpty(markId)) {
      return;
    }
    ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_wait));
    mHandler.setFlag(FLAG_MARKUP_DETALIS);
    service.getMarkupDetails(workspaceId, markId, mHandler);
  };

  /**
   * The delete reply shows a toast, sets result code 10 for the caller and closes this screen.
   */
  private void delMarkup() {
    if (bean == null) {
      return;
    }
    mHandler.setFlag(FLAG_MARKUP_DEL);
    ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_delete));
    service.delMarkup(workspaceId, markId, mHandler);
  }

  /**
   * The request body carries only the new state: 0 becomes 1 and 1 becomes 0. The local state is
   * flipped only when the success reply reaches handlerMarkupAction.
   */
  private void actionMarkup() {
    if (bean == null || TextUtils.isEmpty(markId)) {
      return;
    }
    mHandler.setFlag(FLAG_MARKUP_ACTION);
    MarkupDetailsBean detailsBean = new MarkupDetailsBean();
    // 0--打开批注；1--关闭批注；
    if (state == FLAG_STATE_OPEN) {
      detailsBean.setState(FLAG_STATE_CLOSE);
    }
    if (FLAG_STATE_CLOSE == state) {
      detailsBean.setState(FLAG_STATE_OPEN);
    }

    ProgressUtil.showProgressDialog(this, getResources().getString(R.string.dialog_doing));
    // The property filter keeps just "state" in the JSON, so no other field of the empty bean is
    // sent; the body goes to the service as a single map under the key "json".
    String json = FastJsonUtils.toJsonPreFilter(detailsBean, new SimplePropertyPreFilter(MarkupBean.MarkupDetailsBean.class, new String[] { "state" }));
    List<Map<String, String>> params = new ArrayList<Map<String, String>>();
    Map<String, String> map = new HashMap<String, String>();
    map.put("json", json);
    params.add(map);
    service.actionMarkup(workspaceId, markId, params, mHandler);
    TrackingUtil.setTrackCollect("12", "1205602");
  };

  /**
   * isPub true creates and publishes a full comment in one request; false asks the server for a
   * draft whose id comes back in the reply.
   */
  private void createComment(boolean isPub) {
    // A null result means publishing was asked with empty text and a toast was already shown.
    MarkupCommentBean commentBean = setCommentBean(isPub);
    if (commentBean == null) {
      return;
    }

    ProgressUtil.showProgressDialog(MarkupDetailsActivity.this, getResources().getString(R.string.dialog_doing));
    String json = FastJsonUtils.toJson(commentBean);
    LogMgr.e("==================" + json);

    List<Map<String, String>> params = new ArrayList<Map<String, String>>();
    Map<String, String> map = new HashMap<String, String>();
    map.put("json", json);
    params.add(map);
    // The flag is set before the call so the reply is routed to the matching case in MsgHandler.
    if (isPub) {
      mHandler.setFlag(FLAG_COMMENT_CREAT);
      service.creatComment(workspaceId, params, mHandler);
      TrackingUtil.setTrackCollect("12", "1205702");
    } else {
      mHandler.setFlag(FLAG_COMMENT_CREAT_NOT_PUB);
      service.creatCommentId(workspaceId, params, mHandler);
    }

  }

  /**
   * 发布带附件的评论
   */
  private void createCommentNotPublish() {
    // Same body as a new comment, but its id is set to the draft id so the server updates that
    // draft; a successful reply then triggers publishComment.
    MarkupCommentBean comment = setCommentBean(true);
    if (comment == null || TextUtils.isEmpty(notPublishComId)) {
      return;
    }

    comment.setId(notPublishComId);
    ProgressUtil.showProgressDialog(MarkupDetailsActivity.this, getResources().getString(R.string.dialog_doing));
    String json = FastJsonUtils.toJson(comment);

    List<Map<String, String>> params = new ArrayList<Map<String, String>>();
    Map<String, String> map = new HashMap<String, String>();
    map.put("json", json);
    params.add(map);
    mHandler.setFlag(FLAG_COMMENT_NOT_PUBLISH);
    service.creatCommentNotPublish(workspaceId, params, mHandler);
  }

  /**
   * 发布评论
   */
  private void publishComment() {
    if (TextUtils.isEmpty(notPublishComId)) {
      return;
    }

    ProgressUtil.showProgressDialog(MarkupDetailsActivity.this, getResources().getString(R.string.dialog_doing));
    mHandler.setFlag(FLAG_COMMENT_PUBLISH);
    service.publishComment(workspaceId, notPublishComId, mHandler);
  }

  /**
   * 为未发布的评论添加云端附件
   * 
   * @param item
   */
  private void uploadAttach(MarkupCommentBean.AttachmentsBean item) {
    // Cloud files are attached by reference: only fileId and workspaceId survive the filter below.
    // The reply's id is stored on selectAttach by handlerAddAttach.
    if (item == null || TextUtils.isEmpty(notPublishComId)) {
      return;
    }

    ProgressUtil.showProgressDialog(MarkupDetailsActivity.this, getResources().getString(R.string.dialog_doing));
    String json = FastJsonUtils.toJsonPreFilter(item, new SimplePropertyPreFilter(MarkupCommentBean.AttachmentsBean.class, new String[] { "fileId", "workspaceId" }));
    List<Map<String, String>> params = new ArrayList<Map<String, String>>();
    Map<String, String> map = new HashMap<String, String>();
    map.put("json", json);
    params.add(map);

    mHandler.setFlag(FLAG_ADD_ATTACH);
    service.addAttach(workspaceId, notPublishComId, params, mHandler);
  }

  /**
   * selectPos comes from the last list click; only the comment id is passed to delComment.
   */
  private void deleteComment() {
    final MarkupCommentBean commentBean = adapter.getItem(selectPos);
    if (commentBean == null) {
      return;
    }

    mHandler.setFlag(FLAG_COMMENT_DEL);
    ProgressUtil.showProgressDialog(MarkupDetailsActivity.this, getResources().getString(R.string.dialog_delete));
    String json = FastJsonUtils.toJson(commentBean);
    LogMgr.e("==================" + json);

    List params = new ArrayList();
    Map map = new HashMap();
    map.put("json", json);
    params.add(map);
    service.delComment(workspaceId, commentBean.getId(), mHandler);
  }

  /**
   * Builds the comment body from the text box and the current markup. Text is trimmed first, so a
   * box of spaces counts as empty when publishing.
   */
  private MarkupCommentBean setCommentBean(boolean isPub) {

    String text = etComment.getText().toString().trim();
    if (isPub && TextUtils.isEmpty(text)) {
      ToastUtils.show(MarkupDetailsActivity.this, "请您输入评论内容！");
      return null;
    }

    MarkupCommentBean commentBean = new MarkupCommentBean();
    commentBean.setAuthorId(Constants.currentUserId);
    commentBean.setAuthorName(Constants.currentUserNikName);
    commentBean.setObjectId(markId);
    commentBean.setWorkspaceId(workspaceId);
    commentBean.setWorkspaceName(Constants.currentWorkspaceName);
    commentBean.setServiceId("markup");
    commentBean.setServiceName("批注服务");
    commentBean.setContent(text);
    // The at field is left unset when nobody is mentioned.
    if (!StringUtil.isListEmpty(users)) {
      commentBean.setAt(users);
    }
    // The link points to the file preview with this markup id as a query parameter.
    String link = "https://docs.example/document/id/file/" + fileId + "?preview&markid=" + markId;
    commentBean.setLink(link);

    // customData stays unset if building the JSON fails, because data then remains empty.
    String data = "";
    try {
      JSONObject json = new JSONObject();
      json.put("fileId", fileId);
      json.put("fileName", fileName);
      json.put("revisonId", modelId);
      json.put("markupId", markId);
      data = json.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (!TextUtils.isEmpty(data)) {
      commentBean.setCustomData(data);
    }
    return commentBean;
  }

  /**
   * 转换成添加成员界面的user类型
   */
  private void convertExistUser() {
    // This rebuilds existUsers from the current mentions.
    existUsers.clear();
    // Only id and display name are copied into each User.
    if (!StringUtil.isListEmpty(users)) {
      for (AtUserBean item : users) {
        User user = new User();
        user.setUserId(item.getUserId());
        user.setName(item.getUserName());
        existUsers.add(user);
      }
    }
  }

  /**
   * 附件列表
   */
  private void attAttachListener() {

    // With no attachments yet the source chooser opens; otherwise the attachment list screen opens
    // with the current list and draft id, and its result replaces attachs.
    if (StringUtil.isListEmpty(attachs)) {
      showAttachDialog();
    } else {
      Intent intent = new Intent();
      intent.setClass(MarkupDetailsActivity.this, AttachListActivity.class).putExtra("typeFlag", AttachListActivity.TYPE_MARKUP_COMMENT);

      intent.putExtra("attachs", (Serializable) attachs).putExtra("comId", notPublishComId).putExtra("workspaceId", workspaceId);
      startActivityForResult(intent, REQUEST_CODE_ATTACH_LIST);
    }
  }

  /**
   * 更多选项
   * 
   * @param view
   */
  private void showMarkupDialog(View view) {
    // The button toggles the popup: a second tap while it shows closes it.
    if (DialogUtil.mPopupWindow != null && DialogUtil.mPopupWindow.isShowing()) {
      DialogUtil.dismissPopupWindow(MarkupDetailsActivity.this);
    } else {
      String action = "";
      // 0--打开批注；1--关闭批注；
      if (state == FLAG_STATE_OPEN) {
        action = getString(R.string.mu_close);
      }

      if (FLAG_STATE_CLOSE == state) {
        action = getString(R.string.mu_open);
      }
      // Labels and listeners are paired by index: delete first, then open/close. The second label
      // reads "close" for an open markup and "open" for a closed one, and is empty when state is
      // neither.
      String[] textes = new String[] { getString(R.string.mu_del), action };
      OnClickListener[] onClickListeners = new OnClickListener[] { delMarkupListener, actionMarkupListener };
      DialogUtil.showDropDownWindow(MarkupDetailsActivity.this, view, R.layout.dialog_dropdown_common, textes, onClickListeners, 2, 0);
    }

  }

  /**
   * Maps the draft's attachments to AttachmentBean with name, fileId and id; returns null rather
   * than an empty list when there are none.
   */
  private List<AttachmentBean> convertAttachs() {
    if (!StringUtil.isListEmpty(attachs)) {
      List<AttachmentBean> attachments = new ArrayList<AttachmentBean>();

      for (MarkupCommentBean.AttachmentsBean item : attachs) {
        AttachmentBean bean = new AttachmentBean();
        bean.setName(item.getName());
        bean.setFileId(item.getFileId());
        bean.setId(item.getId());
        attachments.add(bean);
      }

      return attachments;
    }
    return null;
  }

  /**
   * 删除评论dialog
   */
  public void showDelDialog() {
    // Only the tv_second slot gets a label (delete); clicks reach onClickListener, which handles
    // tv_second as comment delete and the cancel button.
    initImgDialog(onClickListener, null, null, null, getResources().getString(R.string.delete), null);
    mBottomDialog.show();
    // The dismiss listener is attached after show, and it clears the row highlight whenever the
    // dialog closes.
    mBottomDialog.setOnDismissListener(onDismissListener);
  }

  /**
   * 清空已添加的评论
   */
  private void cleanComment() {
    // Clearing the text also fires the text watcher, which empties users and existUsers; users is
    // cleared here as well.
    etComment.setText("");
    notPublishComId = null;
    attachs.clear();
    users.clear();
    setAccachNum();
  }

  /**
   * Used on the fetch-by-id path. Comments are requested here as well, once the details have
   * parsed.
   */
  private void handlerMarupDetails(String data) {
    if (TextUtils.isEmpty(data)) {
      return;
    }
    MarkupBean.MarkupDetailsBean markupDetailBean = FastJsonUtils.fromJson(data, MarkupBean.MarkupDetailsBean.class);
    if (markupDetailBean == null) {
      return;
    }

    initData(false);
    bean = markupDetailBean;
    if (bean != null) {
      // An empty subjectVersion is shown as version "1".
      if (TextUtils.isEmpty(bean.getSubjectVersion())) {
        revId = "1";
      } else {
        revId = bean.getSubjectVersion();
      }
      // The display name is rebuilt from name and type, e.g. "plan" and "dwg" give "plan.dwg",
      // replacing any name from the intent.
      fileName = bean.getName() + "." + bean.getSubjectType();
      if (TextUtils.isEmpty(fileId)) {
        fileId = bean.getFileId();
      }
      setDataView();
    }
  }

  /**
   * Also fed the empty list, so a thread with no comments clears rows left from a previous load.
   * The count shown is the list size, not the bean's commentNum.
   */
  private void handlerCommentList(String data) {
    if (TextUtils.isEmpty(data)) {
      return;
    }
    List<MarkupCommentBean> comments = FastJsonUtils.parseJsonToEntityList(data, MarkupCommentBean.class);
    if (StringUtil.isListEmpty(comments)) {
      layoutComment.setVisibility(View.GONE);
      adapter.setData(comments);
    } else {
      adapter.setData(comments);
      layoutComment.setVisibility(View.VISIBLE);
      tvCommentNum.setText("评论 " + comments.size());
    }
  }

  /**
   * Stores the draft comment id; a reply without an id leaves notPublishComId unchanged.
   */
  private void handlernotPublishComment(String data) {
    if (TextUtils.isEmpty(data)) {
      return;
    }

    MarkupCommentBean commentBean = FastJsonUtils.fromJson(data, MarkupCommentBean.class);

    if (commentBean == null || TextUtils.isEmpty(commentBean.getId())) {
      return;
    }

    notPublishComId = commentBean.getId();
  }

  /**
   * The reply's "id" is set on the cloud file picked in setCloudFile, which is then counted as an
   * attachment. A JSON error is only printed, and nothing is added.
   */
  private void handlerAddAttach(String data) {
    if (TextUtils.isEmpty(data)) {
      return;
    }
    ToastUtils.show(MarkupDetailsActivity.this, "您已添加附件");
    try {
      JSONObject js = new JSONObject(data);
      String id = js.getString("id");
      selectAttach.setId(id);
      attachs.add(selectAttach);

      setAccachNum();
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * The upload reply is parsed as an AttachmentsBean and appended as it is; a reply that does not
   * parse adds nothing.
   */
  private void handlerUploadAttach(String data) {
    if (TextUtils.isEmpty(data)) {
      return;
    }
    ToastUtils.show(MarkupDetailsActivity.this, "您已添加附件");

    if (TextUtils.isEmpty(data) || FastJsonUtils.fromJson(data, MarkupCommentBean.AttachmentsBean.class) == null) {
      return;
    }
    selectAttach = FastJsonUtils.fromJson(data, MarkupCommentBean.AttachmentsBean.class);
    if (selectAttach != null) {
      attachs.add(selectAttach);
      setAccachNum();
    }
  }

  /**
   * Runs only after the server accepted the toggle: flips the local state, shows or hides the
   * comment bar to match, and sets result code 10 so the caller can refresh.
   */
  private void handlerMarkupAction() {
    if (state == FLAG_STATE_OPEN) {
      ToastUtils.show(MarkupDetailsActivity.this, "您已关闭批注");
      state = FLAG_STATE_CLOSE;
    } else if (FLAG_STATE_CLOSE == state) {
      ToastUtils.show(MarkupDetailsActivity.this, "您已打开批注");
      state = FLAG_STATE_OPEN;
    }
    setCommentLayout();
    setResult(RESULT_CODE_UPDATE);
  }

  /**
   * Any RESULT_CANCELED is ignored for every request, so a cancelled camera or picker leaves all
   * state unchanged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_CANCELED) {
      return;
    }

    switch (requestCode) {
      case (REQUEST_CODE_MEMBER):// 添加成员
        // The member picker returns one User under "user"; it is appended to the text and to users
        // by setAtUsers.
        User user = (User) data.getSerializableExtra("user");
        if (user != null) {
          setAtUsers(user);
          TrackingUtil.setTrackCollect("12", "1205802");
        }
        break;
      case REQUEST_CODE_ATTACH_LIST:
        // The returned list replaces attachs entirely.
        if (RESULT_OK == resultCode) {
          attachs = (List<MarkupCommentBean.AttachmentsBean>) data.getSerializableExtra("attachs");
          setAccachNum();
        }
        break;
      case REQUEST_CODE_SELECT_FILE:// 返回云端选择的文件

        // The file picker must answer with Constants.SELECTATTACHMENTRRESULTCODE; other result
        // codes for this request are ignored.
        if (resultCode == Constants.SELECTATTACHMENTRRESULTCODE) {// 返回云端选择的文件
          setCloudFile(data);
        }
        break;

      case PictureUtil.REQUEST_TAKEPHOTO: // 获取拍照数据
        // path was stored when the camera was launched from the chooser; without it there is no
        // photo to handle.
        if (TextUtils.isEmpty(path)) {
          return;
        }
        activityResultPhoto();
        break;

      case PictureUtil.REQUEST_CHOOSEPHOTO: // 选中图片地址进行解转换,选择图片返回值

        if (data != null) {
          activityResultChoosePic(data);
        }
        break;
    }
  }

  /**
   * 转化
   * 
   * @param user 选择的人员
   */
  private void setAtUsers(User user) {
    // setText fires the text watcher before the new entry is added to users, so at that moment
    // only earlier mentions are checked against the new text. The display name is used both in the
    // text and as the stored user name, which keeps the "@name" check in the watcher consistent.
    etComment.setText(etComment.getText() + "@" + user.getDisplayName() + " ");
    MarkupCommentBean.AtUserBean atUser = new MarkupCommentBean.AtUserBean();
    atUser.setUserId(user.getUserId());
    atUser.setUserName(user.getDisplayName());
    users.add(atUser);
  }

  /**
   * Inflates the list header that shows the markup; its views are filled later by setDataView.
   */
  private void initHearView() {
    headView = View.inflate(MarkupDetailsActivity.this, R.layout.layout_markup_details_header, null);

    ivIcon = (ImageView) headView.findViewById(R.id.iv_icon);
    tvVersion = (TextView) headView.findViewById(R.id.tv_version);
    tvUser = (TextView) headView.findViewById(R.id.tv_user);
    tvContent = (TextView) headView.findViewById(R.id.tv_content);
    tvTime = (TextView) headView.findViewById(R.id.tv_time);
    tvCommentNum = (TextView) headView.findViewById(R.id.tv_comment);
    layoutComment = (LinearLayout) headView.findViewById(R.id.layout_comment);
    ivAvatar = (ImageView) headView.findViewById(R.id.iv_avatar);
    ivFile = (ImageView) headView.findViewById(R.id.iv_file_icon);
    tvFileName = (TextView) headView.findViewById(R.id.tv_file_name);
    ivIcon.setOnClickListener(onClickListener);
  }

  /**
   * 设置返回的值
   * 
   * @param data
   */
  private void setCloudFile(Intent data) {

    // The chosen file must arrive as a FileItem extra named "selectFileItem".
    if (data == null || data.getExtras() == null || data.getExtras().get("selectFileItem") == null) {
      return;
    }
    FileItem fileItem = (FileItem) data.getExtras().get("selectFileItem");

    if (fileItem == null) {
      return;
    }

    // selectAttach stays referenced so handlerAddAttach can give it the server id when the reply
    // arrives.
    selectAttach = new MarkupCommentBean.AttachmentsBean();
    selectAttach.setFileId(fileItem.getId());
    selectAttach.setName(fileItem.getFullName());
    selectAttach.setWorkspaceId(workspaceId);

    uploadAttach(selectAttach);
  }

  /**
   * 添加附件后设置数量
   */
  private void setAccachNum() {
    // The badge is hidden for an empty list and otherwise shows the count, e.g. "3".
    if (StringUtil.isListEmpty(attachs)) {
      tvAttachNum.setVisibility(View.GONE);
    } else {
      tvAttachNum.setVisibility(View.VISIBLE);
      tvAttachNum.setText(attachs.size() + "");
    }
  }

  /**
   * Three choices fill slots tv_zero, tv_first and tv_second: cloud file, camera and gallery,
   * handled by accachOnClickListener.
   */
  private void showAttachDialog() {
    initImgDialog(accachOnClickListener, null, getResources().getString(R.string.oneself_from_cloud), getResources().getString(R.string.oneself_take_photo),
      getResources().getString(R.string.oneself_from_gallery), null);
    mBottomDialog.show();
  }

  /**
   * Each choice closes the dialog before starting its picker; the pickers report back through
   * onActivityResult.
   */
  OnClickListener accachOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.tv_zero: // 云端
          if (mBottomDialog != null) {
            mBottomDialog.dismiss();
          }

          Intent intent = new Intent();
          intent.setClass(MarkupDetailsActivity.this, SelectFileActivity.class);
          intent.putExtra("currentSpaceId", workspaceId);
          startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
          break;
        case R.id.tv_first: // 拍照
          if (mBottomDialog != null) {
            mBottomDialog.dismiss();
          }
          // The returned path is kept until the camera result comes back to activityResultPhoto.
          path = PictureUtil.takePhoto(MarkupDetailsActivity.this);
          break;
        case R.id.tv_second: // 添加本地
          if (mBottomDialog != null) {
            mBottomDialog.dismiss();
          }
          // The gallery result arrives as PictureUtil.REQUEST_CHOOSEPHOTO and goes to
          // activityResultChoosePic.
          PictureUtil.chooseDivicePic(MarkupDetailsActivity.this);
          break;
        case R.id.dialog_bottom_list_cancel:// 关闭dialog
          if (mBottomDialog != null) {
            mBottomDialog.dismiss();
          }
          break;
        default:
          break;
      }
    }
  };
  // 待上传的图片路径
  List<String> pathlist = new ArrayList<String>();

  private void activityResultPhoto() {
    // Bimp.selectedPaths holds at most 9 entries; when it is full, the new photo is not stored there but is
    // still uploaded from its own path. Each entry
    // maps to a cache name; for example, ".../DCIM/abc.jpg" becomes the image cache dir +
    // "abc.jpeg".
    if (Bimp.selectedPaths.size() < 9) {
      Bimp.selectedPaths.add(path);
    }

    // The cache name of every entry in Bimp.selectedPaths is appended on each photo, so below the
    // limit the last entry of pathlist is the new photo's cache JPEG, which is the only file
    // uploadingImage sends.
    for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
      String picName = Bimp.selectedPaths.get(i).substring(Bimp.selectedPaths.get(i).lastIndexOf("/") + 1, Bimp.selectedPaths.get(i).lastIndexOf("."));
      pathlist.add(FileCache.getCacheDir("image") + picName + ".jpeg");
    }
    if (!path.equals(Bimp.selectedPaths.get(Bimp.selectedPaths.size() - 1))) {
      pathlist.add(path);
    }

    if (!StringUtil.isListEmpty(pathlist)) {
      uploadingImage();
    }

  }

  /**
   * The picked image's path is appended to pathlist; if it is empty, the last entry already in
   * pathlist is sent again.
   */
  private void activityResultChoosePic(Intent data) {
    String path = PictureUtil.choosePicPath(this, data);
    if (!TextUtils.isEmpty(path)) {
      pathlist.add(path);
    }
    if (!StringUtil.isListEmpty(pathlist)) {
      uploadingImage();
    }

  }

  /**
   * Only the last entry of pathlist is uploaded, attached to the current draft id.
   */
  private void uploadingImage() {
    if (!pathlist.isEmpty()) {
      Map<String, String> params = new HashMap<String, String>();
      File file = new File(pathlist.get(pathlist.size() - 1));
      params.put("fileName", file.getName());
      long fileSize = 0;
      try {
        fileSize = FileUtil.getFileSizes(file);
        params.put("position", "0");
        params.put("size", fileSize + "");
      } catch (Exception e) {
        e.printStackTrace();
      }
      // No upload starts when the size is zero or could not be read.
      if (fileSize > 0) {
        ProgressUtil.showProgressDialog(MarkupDetailsActivity.this, getString(R.string.dialog_doing));
        mHandler.setFlag(FLAG_UPLOAD_ATTACH);
        service.uoloadAttach(workspaceId, notPublishComId, "", file.getName(), fileSize, "", file, mHandler);
      }
    }

  }

  /**
   * Routes every MarkupService reply; the reply is handled according to whichever request last
   * called setFlag.
   */
  class MsgHandler extends Handler {

    /**
     * The kind of the request in flight, one of the activity's FLAG_ constants.
     */
    int flag;

    public void setFlag(int flag) {
      this.flag = flag;
    }

    /**
     * The pull-to-refresh spinner is stopped on every message, whether or not a refresh started
     * it.
     */
    @Override
    public void handleMessage(Message msg) {
      // 关闭加载界面
      listview.onRefreshComplete();
      super.handleMessage(msg);

      // COMMONMETHOD carries ordinary replies, and UPLOADTASKFILE carries file upload replies,
      // which are used only when an upload flag is set. A what of -1 closes the progress dialog
      // and finishes the screen.
      switch (msg.what) {
        case Constants.COMMONMETHOD:// 请求成功
          ProgressUtil.dismissProgressDialog();
          switch (flag) {
            case FLAG_COMMENT_LIST:
              if (msg.obj != null) {
                String responseData = msg.obj.toString();
                Log.i("CP", "xmlData ======================= " + responseData);
                handlerCommentList(responseData);
              }
              break;
            // After a delete there is nothing left to show, so the caller gets result code 10 and
            // the screen closes.
            case FLAG_MARKUP_DEL:
              ToastUtils.show(MarkupDetailsActivity.this, "您已删除批注");
              setResult(RESULT_CODE_UPDATE);
              finish();
              break;
            // The list is reloaded quietly and the input is cleared; result code 10 tells the
            // caller comments changed.
            case FLAG_COMMENT_CREAT:
              ToastUtils.show(MarkupDetailsActivity.this, "您已成功评论批注");
              initData(true);
              cleanComment();
              setResult(RESULT_CODE_UPDATE);
              break;
            // The row is removed locally at selectPos instead of reloading, and the count is taken
            // from what remains.
            case FLAG_COMMENT_DEL:
              ToastUtils.show(MarkupDetailsActivity.this, "您已删除评论");
              adapter.removeData(selectPos);
              tvCommentNum.setText("评论 " + adapter.getCount());
              setResult(RESULT_CODE_UPDATE);
              break;
            case FLAG_MARKUP_ACTION:
              handlerMarkupAction();
              break;
            // Only stores the draft id; the attachment chooser opened earlier does not wait for
            // it.
            case FLAG_COMMENT_CREAT_NOT_PUB:// 评论未发布
              if (msg.obj != null) {
                String responseData = msg.obj.toString();
                handlernotPublishComment(responseData);
              }
              break;
            case FLAG_ADD_ATTACH:
              if (msg.obj != null) {
                String responseData = msg.obj.toString();
                handlerAddAttach(responseData);
              }
              break;
            // Ends the draft flow: the draft id is dropped, the thread reloads and the input is
            // cleared.
            case FLAG_COMMENT_PUBLISH:
              ToastUtils.show(MarkupDetailsActivity.this, "您已成功评论批注");
              notPublishComId = null;
              initData(true);
              cleanComment();
              setResult(RESULT_CODE_UPDATE);
              break;
            // The draft was updated with the text and mentions; publishing is a second request.
            case FLAG_COMMENT_NOT_PUBLISH:
              publishComment();
              break;
            case FLAG_MARKUP_DETALIS:
              if (msg.obj != null) {
                String responseData = msg.obj.toString();
                handlerMarupDetails(responseData);
              }
              break;
          }
          break;
        // 上传文件
        case Constants.UPLOADTASKFILE:
          // Upload replies close the progress dialog even when a different flag is set.
          ProgressUtil.dismissProgressDialog();
          if (flag == FLAG_UPLOAD_ATTACH) {
            if (msg.obj != null) {
              String responseData = msg.obj.toString();
              handlerUploadAttach(responseData);
            }
          }
          break;
        case -1:
          ProgressUtil.dismissProgressDialog();
          finish();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Rows for the comments; each row may hold a nested list of that comment's attachments.
   */
  class CustomAdapter extends XieZhuBaseAdapter<MarkupCommentBean> {

    private Context context;

    public CustomAdapter(Context context) {
      this.context = context;
    }

    /**
     * Used by the delete dialog's dismiss listener to drop the highlight on every comment.
     */
    public void setAllUnSelect() {

      if (!StringUtil.isListEmpty(data)) {
        for (MarkupCommentBean item : data) {
          item.isSelect = false;
        }
        notifyDataSetChanged();
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Rows are recycled through the ViewHolder tag, so each bind must set every field it shows.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(context).inflate(R.layout.item_markup_comment, null);

        holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_avatar);
        holder.tvUser = (TextView) convertView.findViewById(R.id.tv_user);
        holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
        holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        holder.lvAttch = (ListView) convertView.findViewById(R.id.lv_attach);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      MarkupCommentBean commentBean = getItem(position);
      if (commentBean == null) {
        return convertView;
      }

      // A selected row only changes its background and highlights its attachments; the text and
      // attachment list are set in the other branch.
      if (commentBean.isSelect) {
        AttachItemAdapter adapter = (AttachItemAdapter) holder.lvAttch.getAdapter();
        if (adapter != null) {
          adapter.setAllSelect(true);
        }
        convertView.setBackgroundColor(getResources().getColor(R.color.gray_light2));
      } else {
        convertView.setBackgroundColor(getResources().getColor(R.color.background_gray));
        imageLoader.displayImage(Constants.http_AVATAR_BASE_URL + commentBean.getAuthorId() + "/120", holder.ivIcon, avatarOptions);
        holder.tvUser.setText(commentBean.getAuthorName());
        holder.tvTime.setText(commentBean.getCreateTime());
        holder.tvContent.setText(commentBean.getContent());

        // A fresh attachment adapter is created on each bind of a row that has attachments, and
        // its highlight is cleared.
        List<MarkupCommentBean.AttachmentsBean> attachs = commentBean.getAttachments();

        if (StringUtil.isListEmpty(attachs)) {
          holder.lvAttch.setVisibility(View.GONE);
        } else {
          holder.lvAttch.setVisibility(View.VISIBLE);
          AttachItemAdapter itemAdapter = new AttachItemAdapter(context);
          holder.lvAttch.setAdapter(itemAdapter);
          itemAdapter.setData(attachs);
          itemAdapter.setAllSelect(false);
          holder.lvAttch.setOnItemClickListener(new AttachItemClick(itemAdapter));
        }
      }
      return convertView;
    }

    /**
     * Opens a tapped attachment in the in-app browser, using a preview URL chosen by file suffix.
     */
    class AttachItemClick implements AdapterView.OnItemClickListener {
      AttachItemAdapter adapter;

      public AttachItemClick(AttachItemAdapter adapter) {
        this.adapter = adapter;
      }

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
          return;
        }
        MarkupCommentBean.AttachmentsBean item = adapter.getItem(position);

        if (item != null) {
          String fileName = item.getName();
          if (TextUtils.isEmpty(fileName)) {
            return;
          }
          // The suffix is the lower-cased text after the last dot, e.g. "spec.PDF" gives "pdf"; a
          // name ending in a dot gives an empty suffix and nothing opens.
          String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
          if (TextUtils.isEmpty(ext)) {
            return;
          }
          FileSuffixEnum enumBySuffix = FileSuffixEnum.getBySuffix(ext);
          String previewUrl = enumBySuffix.getOnlinePreviewUrl(item.getFileId());
          ModelBrowser.openInInnerBrower(item.getFileId(), fileName, "", "", previewUrl, MarkupDetailsActivity.this, true);
        }

      }
    }

    final class ViewHolder {
      TextView tvUser;
      TextView tvTime;
      TextView tvContent;
      ImageView ivIcon;
      ListView lvAttch;
    }

    /**
     * Rows for one comment's attachments; setAllSelect mirrors the parent comment's highlight.
     */
    class AttachItemAdapter extends XieZhuBaseAdapter<MarkupCommentBean.AttachmentsBean> {

      private Context context;

      public AttachItemAdapter(Context context) {
        this.context = context;
      }

      /**
       * Sets the flag on every attachment and redraws; nothing happens for an empty list.
       */
      public void setAllSelect(boolean isSelect) {
        if (!StringUtil.isListEmpty(data)) {
          for (MarkupCommentBean.AttachmentsBean item : data) {
            if (isSelect) {
              item.isSelect = true;
            } else {
              item.isSelect = false;
            }
          }
          notifyDataSetChanged();
        }
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
          holder = new ViewHolder();
          convertView = LayoutInflater.from(context).inflate(R.layout.item_markup_attach, null);

          holder.tvFilename = (TextView) convertView.findViewById(R.id.tv_file_name);
          holder.ivFile = (ImageView) convertView.findViewById(R.id.iv_file_icon);

          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        MarkupCommentBean.AttachmentsBean attachmentsBean = getItem(position);

        if (attachmentsBean == null) {
          return convertView;
        }

        // A highlighted attachment only changes its background; name and icon are set only in the
        // other branch, and only when a name exists.
        if (attachmentsBean.isSelect) {
          convertView.setBackgroundColor(getResources().getColor(R.color.gray_light2));
        } else {
          convertView.setBackground(getResources().getDrawable(R.drawable.list_item_bg_gray));
          if (!TextUtils.isEmpty(attachmentsBean.getName())) {
            String fileName = attachmentsBean.getName();
            holder.tvFilename.setText(fileName);
            String subffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
            holder.ivFile.setImageResource(Util.getFileIcon(subffix));
          }
        }
        return convertView;
      }

      final class ViewHolder {
        ImageView ivFile;
        TextView tvFilename;

      }

    }

  }

  private KeyboardChangeListener mKeyboardChangeListener;

  /**
   * When the keyboard opens, the last comment is scrolled into view.
   */
  KeyboardChangeListener.KeyBoardListener keyboardListener = new KeyboardChangeListener.KeyBoardListener() {
    @Override
    public void onKeyboardChange(boolean isShow, int keyboardHeight) {
      if (isShow) {
        // Posted so it runs after the layout has resized for the keyboard.
        lvComment.post(new Runnable() {
          @Override
          public void run() {
            lvComment.requestFocusFromTouch();
            // adapter.getCount() + 1 is the last row, because the header rows come before the
            // comments; focus then goes back to the comment box so typing continues.
            lvComment.setSelection(adapter.getCount() + 1);
            etComment.requestFocusFromTouch();
          }
        });
      }
    }
  };

}
