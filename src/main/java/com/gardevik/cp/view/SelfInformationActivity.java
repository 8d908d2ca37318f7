/*
 * Runs one activity that swaps between a profile page, a settings page, an about page, a feedback
 * page and a field-edit state by re-inflating layouts for mCurrentState in changePage. Clicks
 * arrive in onClick, which either changes the state and calls changePage, or starts a request
 * through RequestAPI on ThreadPool or through UserService, with this activity as the callback.
 * onCallback turns each result into a Message for mHandler, which runs on the main looper and
 * updates views, shared preferences and MainTabActivity. A new portrait flows from the camera or
 * gallery into onActivityResult, is resized and saved to iconPath, and that file is uploaded. The
 * update check can lead to a download through DownloadApkService, whose progress the handler shows
 * in a non-cancelable dialog.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.service.AsyncImageLoader;
import com.gardevik.cp.service.DownloadApkService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.RequestAPI;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.ImageUtils;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.util.ThreadPool;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.util.UpdateUI;
import com.gardevik.cp.widget.DownloadImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles clicks for every page itself and implements ThreadCallback, so request results come back
 * through onCallback.
 */
public class SelfInformationActivity extends Activity implements View.OnClickListener, ThreadCallback {
    /**
     * Page codes held in mCurrentState; changePage and setTitle switch on them, and the launching
     * intent may pass one as the "state" extra.
     */
    public static final int STATE_PERSONAL_INFORMATION_PAGE = 0;
    public static final int STATE_ABOUT_PAGE = 4;
    public static final int STATE_SETTING_PAGE = 5;
    public static final int STATE_CHANGENAME_PAGE = 6;
    public static final int STATE_RESPONSE_PAGE = 7;
    /**
     * What codes posted by onCallback through sendMessage. They share one switch in mHandler with
     * the DOWNLOAD_* codes, Constants.PORTRAITUPLOAD and Constants.EDITUSERINFO, and duplicate
     * case labels would not compile, so all these values stay distinct.
     */
    public static final int MESSAGE_SUGGESTION_OK = 1;
    public static final int MESSAGE_NETERROR = 0;
    public static final int MESSAGE_NEWEST_VERSION = 2;
    public static final int MESSAGE_SHOULD_UPDATE = 3;
    /**
     * Current page, changed through setmCurrentState or in onCreate; changePage must follow a
     * change for the layout to match it.
     */
    private int mCurrentState;
    /**
     * Last request started here; it is replaced by each suggestion submit or update check.
     */
    RequestAPI mRequest;
    /**
     * Created in initHandler on the main looper, so messages sent from any thread run their UI
     * work on the main thread.
     */
    private Handler mHandler;
    /**
     * Cached portrait file: saveIcon writes it, portraitUpload sends it, and setIcon and the
     * upload-success branch read it back.
     */
    public static final String iconPath = FileCache.getCacheDir("image") + "icon.png";

    private UserService mUserService;
    /**
     * Resized portrait kept from onActivityResult until the upload reply, when it is shown in
     * mPortraitImageView.
     */
    private Bitmap mPortraitBitmap;
    private ImageView mPortraitImageView;

    /**
     * commonDialog holds whichever of the update prompt or the photo menu was shown last, and its
     * listeners dismiss it, so it must be assigned before they fire; nickNameDialog is the rename
     * dialog built in onClick.
     */
    Dialog commonDialog;
    Dialog nickNameDialog;
    private TextView mNameTextView;
    private TextView mSexTextView;
    private TextView mBirthdayTextView;
    private DatePicker mDatePicker;
    private Spinner mSpinner;

    /**
     * Values for mEditType, which tells changePage, setTitle, reNickname and the EDITUSERINFO
     * reply which field is being edited.
     */
    private final int TYPE_EDIT_NAME = 1;
    private final int TYPE_EDIT_SEX = 2;
    private final int TYPE_EDIT_BIRTHDAY = 3;

    /**
     * Field inside nickNameDialog; its trimmed text is sent by reNickname and saved again when the
     * reply reports success.
     */
    private EditText reNameEditText;

    private AsyncImageLoader asyncImageLoader;
    private int mEditType;

    //Download
    private final int DOWNLOAD_START = 8;
    /**
     * Together with DOWNLOAD_START these drive the progress dialog in mHandler: DOWNLOAD_PROGRESS
     * carries its two values in arg1 and arg2, and DOWNLOAD_DONE carries the apk path in obj.
     */
    private final int DOWNLOAD_PROGRESS = 9;
    private final int DOWNLOAD_DONE = 10;
    private final int DOWNLOAD_FAILURE = 11;
    /**
     * Progress dialog and its progress view; both are set to null when the download ends or fails,
     * so later progress messages are ignored.
     */
    private Dialog mDialog;
    private DownloadImageView mDownloadProsses;

    /**
     * Target of camera captures, passed as EXTRA_OUTPUT in callbackCamera and read back when
     * request code 0 returns.
     */
    String imgPath = FileCache.getCacheDir("image") + "capture.jpg";
    /**
     * Only its class, for the service intent, and a null check are used; stopping goes through the
     * static stopDownload.
     */
    private DownloadApkService mDownloadApkService = new DownloadApkService();

    private void startDownload(String url) {
        Intent intent = new Intent(this, mDownloadApkService.getClass());
        if (!url.startsWith("http://")) {
            if (url.indexOf("/") != 0) {
                url = Constants.SERVER_ADDRESS + "/" + url;
            } else {
                url = Constants.SERVER_ADDRESS + url;
            }
        }
        intent.putExtra("url", url);
        intent.putExtra("apkName", "GCP.apk");
        startService(intent);
        showDownloadDialog(this);
    }

    /**
     * Builds mDialog from the downloaddialog layout and keeps mDownloadProsses for progress
     * messages. setCancelable(false) stops back presses from closing it, and the key listener
     * consumes the search key, so only the cancel button closes it, and that button also stops the
     * download.
     */
    private void showDownloadDialog(Activity activity) {
        mDialog = DialogUtil.showDialog(activity, activity.getLayoutInflater().inflate(R.layout.downloaddialog, null), "");
        mDialog.setCancelable(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        Button cancel = (Button) mDialog.findViewById(R.id.downloaddialog_cancel);
        mDownloadProsses = (DownloadImageView) mDialog.findViewById(R.id.downloaddialog_process);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDialog may already be null if a done or failure message cleared it first.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                stopDownload();
            }
        });
    }

    /**
     * Drops the progress view so later DOWNLOAD_PROGRESS messages do nothing, asks the service to
     * stop, then clears the download cache.
     */
    private void stopDownload() {
        if (mDownloadProsses != null) {
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }
        if (mDownloadApkService != null) {
            DownloadApkService.stopDownload();
        }
        deleteTempFile();
    }

    /**
     * 取消下载，清空缓存目录
     */
    public void deleteTempFile() {
        // Deletes each entry that listFiles returns for this cache path; when listFiles gives
        // null, nothing is removed.
        String fileName = FileCache.getCacheDir("download") + "GCP.apk";
        File f1 = new File(fileName);
        if (f1.exists()) {
            File[] fs = f1.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    f.delete();
                }
            } else {
                return;
            }
        }
    }

    /**
     * 在线更新对话框
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses whichever dialog commonDialog currently holds, here the update prompt.
            commonDialog.dismiss();
        }
    };
    View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The prompt closes before the download starts, because startDownload opens its own
            // progress dialog.
            commonDialog.dismiss();
            startDownload(Constants.updateUrl);
        }
    };
    /**
     * 修改头像菜单
     */
    View.OnClickListener takePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            // The photo comes back to onActivityResult with request code 0 and is stored in
            // imgPath.
            callbackCamera(imgPath);
        }
    };
    View.OnClickListener gallaryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            // The chosen image comes back to onActivityResult with request code 1.
            switchGarrery();
        }
    };
    /**
     * 编辑昵称对话框
     */
    View.OnClickListener nickNameDialogCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nickNameDialog.dismiss();
        }
    };
    View.OnClickListener reNicknameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Edit type and state must be set before reNickname, which only sends when the state
            // is STATE_CHANGENAME_PAGE and reads mEditType to pick the field.
            mEditType = TYPE_EDIT_NAME;
            setmCurrentState(STATE_CHANGENAME_PAGE);
            reNickname();
            nickNameDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before changePage calls setContentView, since
        // window features cannot be requested once content is added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        if (mUserService == null) {
            mUserService = new UserService(this);
        }
        // Page to open comes from the "state" extra and defaults to the personal information page.
        mCurrentState = getIntent().getIntExtra("state", STATE_PERSONAL_INFORMATION_PAGE);
        changePage(true);
        // The handler is built after the first page; it is first used when a request reply or
        // download message is posted.
        initHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The name view exists only on the personal information page, so on other pages the null
        // check skips this.
        TextView nameText = (TextView) findViewById(R.id.oneself_setting_information_name);
        if (nameText != null) {
            String name = getStringValue("fullname");
            // Names longer than four characters are cut to four plus "...", e.g. "Alexander" shows
            // as "Alex...".
            if (name != null && name.length() > 4) {
                name = name.substring(0, 4) + "...";
            }
            nameText.setText(name);
        }
        setIcon();
    }

    /**
     * Shows the portrait, if this page has the icon view, as a rounded image with corner setting 5
     * and #bebebe paint colors. The cached iconPath file is used only when it exists and
     * Constants.currentLoginState is true; otherwise the app_item_default drawable is shown. If
     * reading the file returns null, the view keeps its current image.
     */
    private void setIcon() {
        File icon = new File(iconPath);
        mPortraitImageView = (ImageView) findViewById(R.id.oneself_information_icon);
        if (mPortraitImageView != null) {
            asyncImageLoader = new AsyncImageLoader();
            asyncImageLoader.setRoundCornerDip(5);
            asyncImageLoader.setPaintColor("#bebebe");
            asyncImageLoader.setOutSidePaintColor("#bebebe");
            if (icon.exists() && Constants.currentLoginState) {
                byte[] bytes = getFileStream(iconPath);
                if (bytes != null) {
                    Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    mPortraitImageView.setImageBitmap(asyncImageLoader.getRoundCornerImage(b));
                    mPortraitImageView.setBackgroundDrawable(null);
                }
            } else {
                mPortraitImageView.setImageBitmap(asyncImageLoader.getRoundCornerImage(BitmapFactory.decodeResource(getResources(),
                        R.drawable.app_item_default)));
            }
        }
    }

    private void initHandler() {
        mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                // Each case runs on the main thread; messages from sendMessage carry a String in
                // obj, which the error and reply cases show as toasts.
                switch (msg.what) {
                case MESSAGE_NETERROR:
                    // The progress dialog may already be gone, because onCallback dismisses it
                    // before posting.
                    if (ProgressUtil.isShow()) {
                        ProgressUtil.dismissProgressDialog();
                    }
                    DialogUtil.showToast(SelfInformationActivity.this, msg.obj.toString(), false);
                    break;
                case MESSAGE_SUGGESTION_OK:
                    // Accepted suggestion: the activity closes with result code 1, and the toast
                    // still shows because it belongs to the application window.
                    finishMySelf();
                    DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_submit_ok), false);
                    break;
                case MESSAGE_NEWEST_VERSION:
                    DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_newest), false);
                    break;
                case MESSAGE_SHOULD_UPDATE:
                    String newestversion = getString(R.string.oneself_newestversion);
                    // The prompt text fills the version format resource with
                    // Constants.NEWEST_VERSION; its two buttons go to cancelListener and
                    // updateListener.
                    String realNewestversion = String.format(newestversion, String.valueOf(Constants.NEWEST_VERSION));
                    commonDialog = DialogUtil.showCommonDialog(SelfInformationActivity.this, getString(R.string.reminder),
                            getString(R.string.oneself_found_newversion), realNewestversion,
                            getString(R.string.oneself_update_next), getString(R.string.oneself_update_at_once), cancelListener,
                            updateListener);
                    break;
                case DOWNLOAD_START:
                    if (mDownloadProsses != null) {
                        mDownloadProsses.invalidate();
                    }
                    break;
                case DOWNLOAD_PROGRESS:
                    if (mDownloadProsses != null) {
                        // arg1 and arg2 are handed to the progress view unchanged.
                        mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
                    }
                    break;
                case DOWNLOAD_DONE:
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                        mDownloadProsses = null;
                    }
                    // obj holds the downloaded apk path, which is passed to the installer.
                    ActivityManagerUtil.installApk(SelfInformationActivity.this, new File((String) msg.obj));
                    break;
                case DOWNLOAD_FAILURE:
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                        mDownloadProsses = null;
                    }
                    deleteTempFile();
                    DialogUtil.showDialog(SelfInformationActivity.this, 0, getString(R.string.app_dialog_downloadfailed), 0, null);

                    break;
                // Upload reply: the text is always shown as a toast. Only when it equals the
                // oneself_change_icon_success resource is the new bitmap applied here, and the
                // file read back from iconPath applied to the side menu header of the
                // MainTabActivity registered with ActivityManagerUtil.
                case Constants.PORTRAITUPLOAD:
                    ProgressUtil.dismissProgressDialog();
                    DialogUtil.showToast(SelfInformationActivity.this, msg.obj.toString(), false);
                    if (msg.obj.toString().equals(getString(R.string.oneself_change_icon_success))) {
                        mPortraitImageView.setImageBitmap(mPortraitBitmap);
                        MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
                        AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
                        mainTabActivity.mSlidingmenu_lefthead_imgv.setImageBitmap(asyncImageLoader.getRoundCornerImage(BitmapFactory
                                .decodeFile(iconPath)));
                        mainTabActivity.clearDynamicImg();
                    }
                    break;
                case Constants.EDITUSERINFO:
                    ProgressUtil.dismissProgressDialog();
                    DialogUtil.showToast(SelfInformationActivity.this, msg.obj.toString(), false);
                    // Success is judged by the reply text matching oneself_toast_edit3. A name
                    // edit then updates Constants.currentUserNikName, the stored "fullname" and
                    // MainTabActivity. A spinner gender edit stores "m" for position 0 and "f"
                    // otherwise. The profile page is then rebuilt, which reads the stored values
                    // again.
                    if (msg.obj.toString().equals(getString(R.string.oneself_toast_edit3))) {
                        if (mEditType == TYPE_EDIT_NAME) {
                            Constants.currentUserNikName = reNameEditText.getText().toString().trim();
                            SharedPrefUtil.saveState(
                                    SelfInformationActivity.this,
                                    Constants.currentUsername,
                                    "fullname",
                                    reNameEditText.getText().toString().trim());
                            MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil.getObject("MainTabActivity");
                            mainTabActivity.editName();
                        } else if (mEditType == TYPE_EDIT_SEX) {
                            SharedPrefUtil.saveState(SelfInformationActivity.this, Constants.currentUsername, "gender",
                                    mSpinner.getSelectedItemPosition() == 0 ? "m" : "f");
                        }
                        setmCurrentState(STATE_PERSONAL_INFORMATION_PAGE);
                        changePage(false);
                    }
                    break;
                default:
                    break;
                }
            }
        };

    }

    /**
     * Rebuilds the screen for mCurrentState. Every page except the edit state inflates its own
     * layout, wires its clickable rows to onClick and sets the title bar. STATE_CHANGENAME_PAGE
     * keeps the current layout and only adjusts the rename dialog or the picker widgets for
     * mEditType.
     */
    private void changePage(boolean onCreate) {
        switch (getmCurrentState()) {
        case STATE_PERSONAL_INFORMATION_PAGE:
            setContentView(R.layout.oneselfinformaion);
            setTitle(SelfInformationActivity.this, onCreate);
            RelativeLayout changeIconLayout = (RelativeLayout) findViewById(R.id.oneself_information_icon_layout);
            changeIconLayout.setOnClickListener(this);
            RelativeLayout changeNameLayout = (RelativeLayout) findViewById(R.id.oneself_information_name_layout);
            changeNameLayout.setOnClickListener(this);
            RelativeLayout changeSexLayout = (RelativeLayout) findViewById(R.id.oneself_information_vocation_layout);
            changeSexLayout.setOnClickListener(this);
            RelativeLayout changeBirthdayLayout = (RelativeLayout) findViewById(R.id.oneself_information_company_layout);
            changeBirthdayLayout.setOnClickListener(this);
            mPortraitImageView = (ImageView) findViewById(R.id.oneself_information_icon);
            mPortraitImageView.setOnClickListener(this);

            mNameTextView = (TextView) findViewById(R.id.oneself_setting_information_name);
            String name = getStringValue("fullname");
            if (name != null && name.length() > 4) {
                name = name.substring(0, 4) + "...";
            }
            mNameTextView.setText(name);
            setIcon();
            mSexTextView = (TextView) findViewById(R.id.oneself_setting_information_vocation);
            // Only a stored "f" shows the second label; any other value, including empty, shows
            // the first.
            if (getStringValue("gender") != null && getStringValue("gender").equals("f")) {
                mSexTextView.setText("女");
            } else {
                mSexTextView.setText("男");
            }

            mBirthdayTextView = (TextView) findViewById(R.id.oneself_setting_information_company);
            // A stored literal "null" shows the no-data string; any other value, including empty,
            // is shown as it is.
            mBirthdayTextView.setText(getStringValue("birthday").equals("null") ? getString(R.string.onself_nomsg) : getStringValue("birthday"));
            break;
        case STATE_ABOUT_PAGE:
            setContentView(R.layout.about);
            setTitle(SelfInformationActivity.this, onCreate);
            TextView textAboutVersion = (TextView) findViewById(R.id.oneself_about_verison);
            String versionData = getString(R.string.oneself_about_verison);
            String realVerisonData = String.format(versionData, NetworkUtil.getVersionName(this));
            textAboutVersion.setText(realVerisonData);
            break;
        case STATE_SETTING_PAGE:
            setContentView(R.layout.setting);
            RelativeLayout clearCacheLayout = (RelativeLayout) findViewById(R.id.setting_clearcache_layout);
            clearCacheLayout.setOnClickListener(this);
            RelativeLayout responseLayout = (RelativeLayout) findViewById(R.id.setting_response_layout);
            responseLayout.setOnClickListener(this);
            RelativeLayout checkUpdateLayout = (RelativeLayout) findViewById(R.id.setting_checkupdate_layout);
            checkUpdateLayout.setOnClickListener(this);
            RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.setting_about_layout);
            aboutLayout.setOnClickListener(this);

            TextView tv = (TextView) findViewById(R.id.onself_setting_receintversion);
            // Shows the newest known version with a "V " prefix; the update marker is hidden when
            // Constants.NEWESTVERSION is true.
            tv.setText("V " + Constants.NEWEST_VERSION);
            if (Constants.NEWESTVERSION) {
                findViewById(R.id.onself_setting_update).setVisibility(View.GONE);
            }
            setTitle(SelfInformationActivity.this, onCreate);
            break;
        case STATE_CHANGENAME_PAGE:
            if (mEditType == TYPE_EDIT_NAME) {
                // Rename: the field's text is set to itself and the dialog closed; the request
                // itself is sent by reNickname.
                EditText et = (EditText) nickNameDialog.findViewById(R.id.filerenamedialog_editetext);
                et.setText(et.getText().toString());
                nickNameDialog.dismiss();
            } else if (mEditType == TYPE_EDIT_SEX) {
                // For gender the spinner is shown and the date picker hidden; the birthday case
                // does the reverse.
                mSpinner.setVisibility(View.VISIBLE);
                mDatePicker.setVisibility(View.GONE);
                // Spinner position 0 stands for "m" and position 1 for any other value, the same
                // mapping used when the reply is saved.
                if (getStringValue("gender") != null && getStringValue("gender").equals("m")) {
                    mSpinner.setSelection(0);
                } else {
                    mSpinner.setSelection(1);
                }
            } else if (mEditType == TYPE_EDIT_BIRTHDAY) {
                mSpinner.setVisibility(View.GONE);
                mDatePicker.setVisibility(View.VISIBLE);
                String[] birthday = null;
                // A stored "1990-5-3" splits into three parts, and because DatePicker months are
                // 0-based, month 5 becomes index 4. Without a dash, or with fewer than three
                // parts, the picker shows today.
                if (getStringValue("birthday").indexOf("-") != -1) {
                    birthday = getStringValue("birthday").split("-");
                }
                if (birthday != null && birthday.length > 2) {
                    int month = Integer.parseInt(birthday[1]) - 1;
                    mDatePicker.init(Integer.parseInt(birthday[0]), month, Integer.parseInt(birthday[2]), null);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    mDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
                }
            }
            setTitle(SelfInformationActivity.this, onCreate);
            break;
        case STATE_RESPONSE_PAGE:
            setContentView(R.layout.suggestion);
            EditText suggestionText = (EditText) findViewById(R.id.setting_suggestion_et);
            final TextView sizeText = (TextView) findViewById(R.id.oneself_characters);
            // The counter starts at 0/100 and follows the field length on every change, so 42
            // characters show "42/100".
            sizeText.setText("0/100");
            suggestionText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    sizeText.setText(s == null ? "0/100" : s.length() + "/100");
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            setTitle(SelfInformationActivity.this, onCreate);
            break;
        }
    }

    /**
     * 获取userInfo数据
     */
    public String getStringValue(String name) {
        // Reads the key from the current user's preferences; a missing value comes back as an
        // empty string.
        Object strObj = SharedPrefUtil.getState(this, String.class, Constants.currentUsername, name);
        String nameagain;
        if (strObj != null) {
            nameagain = strObj.toString();
        } else {
            nameagain = "";
        }
        return nameagain;
    }

    /**
     * 设置标题
     * 
     * @param context
     */
    private void setTitle(Activity context, boolean isSystemTitle) {
        // Resource ids start at 0 and stay 0 for buttons a page does not use; the switch fills
        // them per page, and only the edit and feedback pages get right button values.
        int mLeftButtonText = 0;
        int mRightButtonText = 0;
        int mTitleText = 0;
        int mLeftButtonBg = 0;
        int mRightButtonBg = 0;
        switch (mCurrentState) {
        case STATE_PERSONAL_INFORMATION_PAGE:
            mTitleText = R.string.oneself_information_title;
            mLeftButtonText = R.string.app_title_lefttxt2;
            mLeftButtonBg = R.color.transparent;
            break;
        case STATE_ABOUT_PAGE:
            mTitleText = R.string.oneself_information_about;
            mLeftButtonText = R.string.app_title_lefttxt2;
            mLeftButtonBg = R.color.transparent;
            break;
        case STATE_SETTING_PAGE:
            mTitleText = R.string.oneself_information_setting;
            mLeftButtonText = R.string.app_title_lefttxt2;
            mLeftButtonBg = R.color.transparent;
            break;
        case STATE_CHANGENAME_PAGE:
            // In the edit state the title names the field held in mEditType.
            if (mEditType == TYPE_EDIT_NAME) {
                mTitleText = R.string.oneself_information_setting_name;
            } else if (mEditType == TYPE_EDIT_SEX) {
                mTitleText = R.string.oneself_information_setting_vocation;
            } else if (mEditType == TYPE_EDIT_BIRTHDAY) {
                mTitleText = R.string.oneself_information_setting_company;
            }
            mLeftButtonText = R.string.app_title_lefttxt2;
            mLeftButtonBg = R.color.transparent;
            mRightButtonBg = R.color.transparent;
            mRightButtonText = R.string.oneself_setting_save;
            break;
        case STATE_RESPONSE_PAGE:
            mTitleText = R.string.oneself_response_title;
            mLeftButtonText = R.string.app_title_lefttxt2;
            mLeftButtonBg = R.color.transparent;
            mRightButtonBg = R.color.transparent;
            mRightButtonText = R.string.oneself_submit;
            break;
        }
        // TitleUtil receives the title layout plus a list of per-view maps keyed by view_id,
        // view_bg, view_text and view_listener. The left button and centre text always get their
        // values.
        Map<String, Object> titleDatas = new HashMap<String, Object>();
        titleDatas.put("layoutId", R.layout.common_titlebar);
        titleDatas.put("parent_id", R.id.common_titlebar_layout);

        List<Map<String, Object>> viewDatas = new ArrayList<Map<String, Object>>();
        Map<String, Object> leftMap = new HashMap<String, Object>();
        leftMap.put("view_id", R.id.common_titlebarleft_btn);
        leftMap.put("view_bg", mLeftButtonBg);
        leftMap.put("view_text", getString(mLeftButtonText));
        leftMap.put("view_listener", this);

        viewDatas.add(leftMap);
        Map<String, Object> centerMap = new HashMap<String, Object>();
        centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        centerMap.put("view_text", getString(mTitleText));
        viewDatas.add(centerMap);

        Map<String, Object> rightRoot = new HashMap<String, Object>();
        // The root button entry carries only its id.
        rightRoot.put("view_id", R.id.common_titlebarroot_btn);
        viewDatas.add(rightRoot);

        Map<String, Object> rightMap = new HashMap<String, Object>();
        rightMap.put("view_id", R.id.common_titlebarright_btn);

        // Only the feedback and edit pages give the right button a background, text and this
        // activity as listener; on other pages its map holds just the id.
        if (getmCurrentState() == STATE_RESPONSE_PAGE || getmCurrentState() == STATE_CHANGENAME_PAGE) {
            rightMap.put("view_bg", mRightButtonBg);
            rightMap.put("view_text", getString(mRightButtonText));
            rightMap.put("view_listener", this);
        }
        viewDatas.add(rightMap);
        TitleUtil.getTitleUtil().setTitle(context, titleDatas, viewDatas, isSystemTitle);
    }

    @Override
    public void onClick(View v) {
        // Title bar first: the left button hides the keyboard, then goes back to the profile page
        // from the edit state, or from any other page closes the activity with result 1.
        if (v.getId() == R.id.common_titlebarleft_btn) {
            hideInputMethod();
            if (getmCurrentState() == STATE_PERSONAL_INFORMATION_PAGE || getmCurrentState() == STATE_SETTING_PAGE) {
                finishMySelf();
            } else if (getmCurrentState() == STATE_RESPONSE_PAGE || getmCurrentState() == STATE_ABOUT_PAGE) {
                finishMySelf();
            } else if (getmCurrentState() == STATE_CHANGENAME_PAGE) {
                setmCurrentState(STATE_PERSONAL_INFORMATION_PAGE);
                changePage(false);
            }
        } else if (v.getId() == R.id.common_titlebarright_btn) {
            // On the feedback page the right button sends the suggestion once the text has at
            // least 3 characters and the contact field is empty or passes NetworkUtil's mobile,
            // phone or email check. Otherwise a dialog or toast explains what is missing.
            if (getmCurrentState() == STATE_RESPONSE_PAGE) {
                EditText suggestionText = (EditText) findViewById(R.id.setting_suggestion_et);
                EditText emailText = (EditText) findViewById(R.id.setting_suggestion_email);
                if (suggestionText.getText() != null && !suggestionText.getText().equals("") && suggestionText.getText().length() >= 3) {
                    if (emailText.getText().toString().equals("") || NetworkUtil.isMobile(emailText.getText().toString()) || NetworkUtil.isPhone(emailText.getText().toString())
                            || NetworkUtil.isEmail(emailText.getText().toString())) {
                        ProgressUtil.showProgressDialog(SelfInformationActivity.this, getString(R.string.request_wait));
                        ProgressUtil.setCancelable();
                        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                        Map<String, String> variables = new HashMap<String, String>();
                        variables.put("token", Constants.currentToken);
                        variables.put("content", suggestionText.getText().toString());
                        // Along with the text and contact, the request carries the token, app
                        // version, device model and Android release; its reply returns through
                        // onCallback.
                        variables.put("contact", emailText.getText() == null ? " " : emailText.getText().toString());
                        variables.put("appVer", NetworkUtil.getVersionName(SelfInformationActivity.this));
                        variables.put("deviceType", "Android");
                        variables.put("deviceModel", android.os.Build.MODEL);
                        variables.put("systemVersion", android.os.Build.VERSION.RELEASE + "");
                        variables.put("appId", "com.gardevik.cp.view");
                        list.add(variables);
                        // The request runs on the shared thread pool, with this activity as its
                        // callback.
                        mRequest = new RequestAPI(SelfInformationActivity.this, "suggestion", Constants.SERVER_ADDRESS, list,
                                SelfInformationActivity.this);
                        ThreadPool.getThreadPool().execute(mRequest);
                    } else {
                        DialogUtil.showDialog(SelfInformationActivity.this, 0, getString(R.string.oneself_email_text1), 0, null);
                    }
                } else {
                    DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_needmoretext), false);
                }
            }
        }
        // Row and icon clicks are checked separately from the title bar branch; a view id matches
        // at most one of the two chains.
        if (v.getId() == R.id.setting_about_layout) {
            setmCurrentState(STATE_ABOUT_PAGE);
            changePage(false);
        } else if (v.getId() == R.id.setting_checkupdate_layout) {
            ProgressUtil.showProgressDialog(this, getString(R.string.request_wait));
            ProgressUtil.setCancelable();
            // The update check sends no parameters; onCallback compares the reply's "version"
            // field.
            mRequest = new RequestAPI(this, "update", Constants.SERVER_ADDRESS, null, this);
            ThreadPool.getThreadPool().execute(mRequest);
        } else if (v.getId() == R.id.setting_response_layout) {
            setmCurrentState(STATE_RESPONSE_PAGE);
            changePage(false);
        } else if (v.getId() == R.id.oneself_information_icon) {
            commonDialog = DialogUtil.showPhotoDialog(this, takePhotoListener, gallaryListener);
        } else if (v.getId() == R.id.oneself_information_icon_layout) {
            commonDialog = DialogUtil.showPhotoDialog(this, takePhotoListener, gallaryListener);
        } else if (v.getId() == R.id.oneself_information_name_layout) {
            // The rename dialog opens only when NetworkUtil reports a connection. It is filled
            // with the stored name, and the cursor is placed at its end.
            if (NetworkUtil.isAvailable(this)) {
                nickNameDialog = DialogUtil.showFileRenameDialog(this, getString(R.string.oneself_changenickname_title),
                        getString(R.string.cancel), getString(R.string.document_confirm), nickNameDialogCancelListener, reNicknameListener);
                reNameEditText = (EditText) nickNameDialog.findViewById(R.id.filerenamedialog_editetext);
                reNameEditText.setText(getStringValue("fullname"));
                reNameEditText.setSelection(reNameEditText.length());
            }
        } else if (v.getId() == R.id.oneself_information_vocation_layout) {
            showSexDialog();
        } else if (v.getId() == R.id.oneself_information_company_layout) {
            showDateDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public int getmCurrentState() {
        return mCurrentState;
    }

    public void setmCurrentState(int mCurrentState) {
        this.mCurrentState = mCurrentState;
    }

    /**
     * Turns a request result into a handler message after closing the progress dialog. A Map
     * result with a non-zero "status" is reported as an error with the map's text. A failed
     * network call reports the object's text the same way.
     */
    @Override
    public void onCallback(Object object, boolean isNetSuccess, int requestId) {
        Map map = null;
        ProgressUtil.dismissProgressDialog();
        if (isNetSuccess) {
            if (object instanceof Map) {
                map = (Map) object;
                if (Integer.parseInt(map.get("status").toString()) != 0) {
                    sendMessage(MESSAGE_NETERROR, object.toString());
                    return;
                }
            }
            switch (requestId) {
            // A suggestion counts as sent only when "errorDesc" reads "success" after lowercasing
            // and trimming, so " Success " also passes.
            case Constants.GETSUGGESTION:
                String message = map.get("errorDesc").toString();
                if (message != null && message.toLowerCase().trim().equals("success")) {
                    sendMessage(MESSAGE_SUGGESTION_OK, "");
                } else {
                    sendMessage(MESSAGE_NETERROR, getString(R.string.net_error));
                }
                break;
            // Versions are compared as floats. Server "1.3" against installed "1.2" gives 1.2 <
            // 1.3, so the update prompt is posted. An equal or lower server version gives the
            // newest-version toast.
            case Constants.GETUPDATEVERISON:
                String version = map.get("version").toString();
                float verison = Float.parseFloat(version);
                float receintVerison = Float.parseFloat(NetworkUtil.getVersionName(this));
                if (receintVerison < verison) {
                    sendMessage(MESSAGE_SHOULD_UPDATE, "");
                } else {
                    sendMessage(MESSAGE_NEWEST_VERSION, "");
                }
                break;
            // Upload and profile-edit results are passed on as text; their handler cases decide
            // success by comparing that text with string resources.
            case Constants.PORTRAITUPLOAD:
                sendMessage(Constants.PORTRAITUPLOAD, object.toString());
                break;
            case Constants.EDITUSERINFO:
                sendMessage(Constants.EDITUSERINFO, object.toString());
                break;
            }
        } else {
            sendMessage(MESSAGE_NETERROR, object.toString());
        }
    }

    /**
     * Wraps the code and text in a Message for mHandler, so initHandler must have run before any
     * callback arrives.
     */
    private void sendMessage(int what, String msg) {
        Message message = new Message();
        message.what = what;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    private void hideInputMethod() {
        // Without a focused view there is no window token to hide the keyboard from.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /***
     * 调用摄像头 path为照片存储路径
     * 
     * @param path
     */

    public void callbackCamera(String path) {
        // 设置图片存储路径
        File file = new File(path);
        // The parent directory is created and any old capture removed, so the file read after
        // RESULT_OK is the one this capture wrote.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }

        // 将保存图片保存路径
        Uri uri = Uri.fromFile(new File(path));

        // 调用摄像头
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // 设置请求码为0
        startActivityForResult(intent, 0);
    }

    public void switchGarrery() {
        // Asks for any openable image; the choice returns to onActivityResult with request code 1.
        Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.addCategory(Intent.CATEGORY_OPENABLE);

        mIntent.setType("image/*");
        startActivityForResult(mIntent, 1);
    }

    /**
     * Builds a cache image path named by the current time in the yyyyMMdd_hhmmss pattern plus the
     * extension of filepath from its last dot, e.g. "a.png" keeps ".png". The parent directory is
     * created if it is missing.
     */
    public String generatePath(String filepath) {
        String ext = null;
        if (filepath.lastIndexOf(".") != -1) {
            ext = filepath.substring(filepath.lastIndexOf("."));
        }
        // 图片名称 时间命名
        DateFormat format = new DateFormat();
        String name = format.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ext;

        // 图片保存路径
        String path = FileCache.getCacheDir("image") + name;

        // 判断文件路径是否存在
        File f = new File(path);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        return path;
    }

    private FileInputStream imgFis;

    /**
     * 读取文件内容
     * 
     * @return
     */
    private byte[] getFileStream(String path) {
        // Reads the whole file into memory in 1024-byte chunks. It returns null when the file is
        // missing, after a toast, or when reading throws.
        byte[] bs = null;
        File imgFile = new File(path);
        if (!imgFile.exists()) {
            DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_icon_null), false);
        } else {
            try {
                imgFis = new FileInputStream(imgFile);
                byte[] bytes = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int length = 0;
                while (true) {
                    length = imgFis.read(bytes);
                    if (length == -1) {
                        break;
                    }
                    baos.write(bytes, 0, length);
                }
                baos.flush();
                baos.close();
                return baos.toByteArray();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bs;
    }

    /**
     * 图片选择后回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the camera, code 1 the gallery, and code 2 a file path given in the
        // "filepath" extra.
        super.onActivityResult(requestCode, resultCode, data);

        // 相机拍摄照片后回调
        if ( requestCode == 0 && resultCode == Activity.RESULT_OK ) {
            // The bytes serve to confirm the capture exists and to measure its size; the bitmap
            // itself is decoded from the file.
            byte[] bytes = getFileStream(imgPath);
            if (bytes == null) {
                DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_icon_null), false);
            } else {
                int len = bytes.length;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4. Captures over 200000 bytes decode
                // at half width and height, e.g. 3000x4000 becomes 1500x2000, before the resize to
                // 80dp.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inJustDecodeBounds = false;
                //长度超过200K进行压缩
                if (len > 200000) {
                    options.inSampleSize = 2;
                }
                Bitmap b = BitmapFactory.decodeFile(imgPath, options);
                // The resized bitmap is written to iconPath, and that file is uploaded with this
                // activity as the callback.
                mPortraitBitmap = resizeBitmap(b, imgPath);
                saveIcon(mPortraitBitmap);
                ProgressUtil.showProgressDialog(SelfInformationActivity.this, getString(R.string.oneself_toast_edit1));
                mUserService.portraitUpload(new File(iconPath), this);
            }
        }

        // 图片选择后的回调（通过本地相册）
        if ( requestCode == 1 && data != null ) {
            Uri originalUri = data.getData();
            String path = null;
            String[] proj = { MediaStore.Images.Media.DATA };
            // Content URIs are resolved to a file path through the DATA column; managedQuery
            // leaves the cursor to the activity.
            if ( originalUri != null && originalUri.toString().startsWith("content:/") ) {
                Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                if ( cursor != null ) {
                    try {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        path = cursor.getString(column_index);
                        // When the provider gives no file path, the image is loaded through the
                        // content resolver and written out by ImageUtils.saveAlumeBitmap to get
                        // one.
                        if ( path == null || path.equals("") ) {
                            Bitmap bitMap = null;
                            try {
                                bitMap = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            File file = ImageUtils.saveAlumeBitmap(bitMap);
                            path = file.getPath();
                        }
                        if ( !new File(path).exists() ) {
                            DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_icon_null), false);
                        } else {
                            // Only paths ending in jpg, jpeg, png, bmp or gif after the last dot
                            // are accepted. The comparison is case-sensitive, so "a.JPG" gets the
                            // unsupported-file toast.
                            if ( path != null && path.indexOf(".") != -1
                                    && ( "jpg".equals(path.substring(path.lastIndexOf(".") + 1))
                                    || "jpeg".equals(path.substring(path.lastIndexOf(".") + 1))
                                    || "png".equals(path.substring(path.lastIndexOf(".") + 1))
                                    || "bmp".equals(path.substring(path.lastIndexOf(".") + 1))
                                    || "gif".equals(path.substring(path.lastIndexOf(".") + 1)) ) ) {
                                byte[] bytes = getFileStream(path);
                                if (bytes == null) {
                                    DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_icon_null),
                                            false);
                                } else {
                                    // Unlike the camera path, gallery images are decoded at full
                                    // size before the resize.
                                    Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    mPortraitBitmap = resizeBitmap(b, path);
                                    saveIcon(mPortraitBitmap);
                                    ProgressUtil.showProgressDialog(SelfInformationActivity.this, getString(R.string.oneself_toast_edit1));
                                    mUserService.portraitUpload(new File(iconPath), this);
                                }
                            } else {
                                DialogUtil.showToast(SelfInformationActivity.this, getString(R.string.oneself_noSupportFile), false);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in this lookup is only printed, and the portrait stays as it
                        // was.
                        e.printStackTrace();
                    }
                }
            } else if ( originalUri != null && originalUri.toString().startsWith("file://") ) {
                if ( originalUri.getPath() != null ) {
                    path = originalUri.getPath();
                }
            }
        }

        // 图片选择后的回调（通过get类型的返回值）
        if ( requestCode == 2 && data != null ) {
            String filepath = data.getStringExtra("filepath");
            File file = new File(filepath);
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[1280];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int length = 0;
                while ( true ) {
                    length = fis.read(buffer);
                    if ( length == -1 ) {
                        break;
                    } else {
                        baos.write(buffer, 0, length);
                    }
                }
                fis.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales each side separately so the result is 80dp square whatever the source shape, then
     * rotates by the angle UpdateUI.readPictureDegree reads for path. With 80dp = 160px, a 400x300
     * image scales by 0.4 and about 0.533; the float cast keeps these from becoming 0 through
     * integer division. Rotation is applied after scaling, so a 90 degree turn still gives
     * 160x160.
     */
    private Bitmap resizeBitmap(Bitmap b, String path) {
        // 图片旋转
        int degree = UpdateUI.readPictureDegree(path);
        Matrix matrix = new Matrix();
        float scaleWidth = UpdateUI.dip2px(this, 80) / (float) b.getWidth();
        float scaleHeight = UpdateUI.dip2px(this, 80) / (float) b.getHeight();
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(degree);
        Bitmap resizeBitmap = Bitmap.createBitmap( b, 0, 0, b.getWidth(), b.getHeight(), matrix, true );
        return resizeBitmap;
    }

    private void saveIcon(Bitmap bm) {
        // Replaces the iconPath file with the bitmap as PNG, for which the quality value 100 has
        // no effect. Failures are only printed.
        File iconFile = new File(iconPath);
        if (!iconFile.getParentFile().exists()) {
            iconFile.getParentFile().mkdirs();
        }
        if (iconFile.exists()) {
            iconFile.delete();
        }
        try {
            iconFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(iconFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void finishMySelf() {
        // The launching activity sees result code 1 whether the page was left by the title button
        // or after a sent suggestion.
        setResult(1);
        finish();
    }

    /**
     * Sends the edit for the current state. In the edit state that is the name or spinner gender,
     * as a one-field JSON string through UserService.editUserInfo. On the feedback page it is a
     * suggestion built like onClick's, without the contact check.
     */
    private void reNickname() {
        if (getmCurrentState() == STATE_CHANGENAME_PAGE) {
            List<Map<String, String>> params = new ArrayList<Map<String, String>>();
            Map<String, String> map = new HashMap<String, String>();
            if (mEditType == TYPE_EDIT_NAME) {
                String text = reNameEditText.getText().toString().trim();
                // Empty names and names NetworkUtil.isName rejects each get their own toast and no
                // request.
                if (!text.equals("") && NetworkUtil.isName(text)) {
                    // Escape characters that would break the JSON string
                    String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"");
                    // For a"b\c the two replaces give a\"b\\c, so the JSON reads
                    // {"fullname":"a\"b\\c"}. Backslashes are handled first so the escapes added
                    // for quotes are not doubled.
                    String json = "{\"fullname\":\"" + escaped + "\"}";
                    map.put("json", json);
                    params.add(map);
                    ProgressUtil.showProgressDialog(this, getString(R.string.oneself_toast_edit1));
                    mUserService.editUserInfo(params, this);
                } else if (text.equals("")) {
                    DialogUtil.showToast(this, getString(R.string.oneself_toast_edit6), false);
                } else if (!text.equals("") && !NetworkUtil.isName(text)) {
                    DialogUtil.showToast(this, getString(R.string.oneself_toast_edit5), false);
                }
            } else if (mEditType == TYPE_EDIT_SEX) {
                // Spinner position 0 sends "m", any other position "f".
                String json = "{\"gender\":\"" + (mSpinner.getSelectedItemPosition() == 0 ? "m" : "f") + "\"}";
                map.put("json", json);
                params.add(map);
                ProgressUtil.showProgressDialog(this, getString(R.string.oneself_toast_edit1));
                mUserService.editUserInfo(params, this);
            }
        } else if (getmCurrentState() == STATE_RESPONSE_PAGE) {
            EditText suggestionText = (EditText) findViewById(R.id.setting_suggestion_et);
            EditText emailText = (EditText) findViewById(R.id.setting_suggestion_email);
            if (suggestionText.getText() != null && !suggestionText.getText().equals("") && suggestionText.getText().length() >= 3) {

                ProgressUtil.showProgressDialog(this, getString(R.string.request_wait));
                ProgressUtil.setCancelable();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Map<String, String> variables = new HashMap<String, String>();
                variables.put("token", Constants.currentToken);
                variables.put("content", suggestionText.getText().toString());
                variables.put("contact", emailText.getText() == null ? " " : emailText.getText().toString());
                variables.put("appVer", NetworkUtil.getVersionName(this));
                variables.put("deviceType", "Android");
                variables.put("deviceModel", android.os.Build.MODEL);
                variables.put("systemVersion", android.os.Build.VERSION.RELEASE + "");
                variables.put("appId", "com.gardevik.cp.view");
                list.add(variables);
                mRequest = new RequestAPI(this, "suggestion", Constants.SERVER_ADDRESS, list, this);
                ThreadPool.getThreadPool().execute(mRequest);
            } else {
                DialogUtil.showToast(this, getString(R.string.oneself_needmoretext), false);
            }
        }
    }

    /**
     * 选择日期对话框
     */
    private void showDateDialog() {
        // Opens a date picker seeded from the birthday text, or today when the text is the no-data
        // string. Confirm sends the date as JSON, then updates the text view and the stored
        // "birthday" without waiting for the reply.
        final Dialog dialog = DialogUtil
                .showDialog(this, getLayoutInflater().inflate(R.layout.taskdate, null), "other");
        dialog.setCanceledOnTouchOutside(true);
        TextView taskdatetime = (TextView) dialog.findViewById(R.id.taskdetails_text1);
        taskdatetime.setText(R.string.oneself_changenickdate_title);
        ImageView title_exit = (ImageView) dialog.findViewById(R.id.taskdate_title_exit);
        title_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button cancelBtn = (Button) dialog.findViewById(R.id.taskdate_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.taskdate_datepicker);
        String birthday = mBirthdayTextView.getText().toString();
        if (!"".equals(birthday) && birthday != null && !getString(R.string.onself_nomsg).equals(birthday)) {
            // Expects year-month-day such as "1990-5-3", with the month made 0-based for the
            // picker.
            String[] time = birthday.split("-");
            datePicker.init(Integer.parseInt(time[0]), Integer.parseInt(time[1]) - 1, Integer.parseInt(time[2]), null);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        }
        Button okBtn = (Button) dialog.findViewById(R.id.taskdate_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.clearFocus();
                Map<String, String> map = new HashMap<String, String>();
                List<Map<String, String>> params = new ArrayList<Map<String, String>>();
                // Picker months are 0-based, so one is added back, and parts are not zero-padded:
                // year 1990, month index 4 and day 3 give "1990-5-3".
                int month = datePicker.getMonth() + 1;
                String json = "{\"birthday\":\"" + datePicker.getYear() + "-" + month + "-" + datePicker.getDayOfMonth() + "\"}";
                map.put("json", json);
                params.add(map);
                ProgressUtil.showProgressDialog(SelfInformationActivity.this, getString(R.string.oneself_toast_edit1));
                mUserService.editUserInfo(params, SelfInformationActivity.this);
                mBirthdayTextView.setText(datePicker.getYear() + "-" + month + "-" + datePicker.getDayOfMonth());
                dialog.dismiss();
                SharedPrefUtil.saveState(SelfInformationActivity.this, Constants.currentUsername, "birthday",
                        (datePicker.getYear() + "-" + month + "-" + datePicker.getDayOfMonth()));
            }
        });

    }

    /**
     * 编辑性别选择
     */
    private void showSexDialog() {
        // Shows two radio buttons seeded from the stored gender: only "m" checks the first, and
        // any other value checks the second. Confirm sends the choice as JSON and saves it locally
        // before the reply. Each button's click listener unchecks the other, so exactly one stays
        // checked.
        Dialog dialog = DialogUtil.showDialog(this, getLayoutInflater().inflate(R.layout.dialog_sex_choose, null), "other");
        dialog.setCanceledOnTouchOutside(true);
        final RadioButton manRtb = (RadioButton) dialog.findViewById(R.id.rtb_man);
        final RadioButton womanRtb = (RadioButton) dialog.findViewById(R.id.rtb_woman);
        Button cancelBtn = (Button) dialog.findViewById(R.id.oneself_changesex_cancel);
        Button confirmBtn = (Button) dialog.findViewById(R.id.oneself_changesex_confirm);
        if (getStringValue("gender") != null && getStringValue("gender").equals("m")) {
            manRtb.setChecked(true);
            womanRtb.setChecked(false);
        } else {
            manRtb.setChecked(false);
            womanRtb.setChecked(true);
        }
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Map<String, String> map = new HashMap<String, String>();
                List<Map<String, String>> params = new ArrayList<Map<String, String>>();
                // Stays empty only if neither button is checked.
                String change_resultString = "";
                if (manRtb.isChecked()) {
                    change_resultString = "m";
                } else if (womanRtb.isChecked()) {
                    change_resultString = "f";
                }
                String json = "{\"gender\":\"" + change_resultString + "\"}";
                map.put("json", json);
                params.add(map);
                ProgressUtil.showProgressDialog(SelfInformationActivity.this, getString(R.string.oneself_toast_edit1));
                mUserService.editUserInfo(params, SelfInformationActivity.this);
                SharedPrefUtil.saveState(SelfInformationActivity.this, Constants.currentUsername, "gender", change_resultString);
                dialog.dismiss();
            }
        });
        manRtb.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manRtb.setChecked(true);
                womanRtb.setChecked(false);
                
            }
        });
        
        womanRtb.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manRtb.setChecked(false);
                womanRtb.setChecked(true);
            }
        });
    }
}
