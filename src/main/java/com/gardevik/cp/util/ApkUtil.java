/*
 * Checks a server for a newer app version, asks the user whether to update, downloads the package
 * through DownloadApkService and installs it, all through one shared instance. Control runs
 * getUpdateVersion, then onCallback, then showUpdateDialog; the update button calls startDownload
 * and registerDownloadApkReciver, and broadcasts from the service become messages that mHandler
 * turns into progress, install or failure handling. The isUpdating flag is shared by every step
 * and makes checkupdate return at once while a check, dialog or download is running. The outcome
 * of a check is kept in Constants fields, so later checkupdate calls can skip the network and go
 * straight to the dialog or to installing a file already downloaded.
 */
package com.gardevik.cp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.gardevik.cp.Constants;
import com.gardevik.cp.UrlConfig;
import com.gardevik.cp.XieZhuApplication;
import com.gardevik.cp.service.DownloadApkService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.JsonParse;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApkUtil {
    /**
     * Holds the local file path from the Done broadcast's "apkPath" extra, not a web address; it
     * is set only in DOWNLOAD_DONE and lets checkupdate reinstall that file without downloading
     * again.
     */
    private String mDownloadedApkUrl;

    /**
     * Message codes shared by DownloadApkReceiver and mHandler; they only need to be distinct from
     * each other.
     */
    private final int DOWNLOAD_START = 8;
    private final int DOWNLOAD_PROGRESS = 9;
    private final int DOWNLOAD_DONE = 10;
    private final int DOWNLOAD_FAILURE = 11;
    private DownloadApkReceiver mDownloadApkReceiver;// 下载apk广播
    private DownloadImageView mDownloadProsses;// 显示下载进度
    private Dialog mDialog;
    /**
     * Set when a server request starts or the update dialog opens, and cleared by the no-upgrade,
     * request-failure, cancel, missing-permission, download-cancel, done and failure paths.
     */
    private boolean isUpdating = false;
    private Dialog commonDialog;

    private ApkUtil() {

    }

    /**
     * Holder class: sInstance is built when Inner is first loaded, which happens on the first
     * getInstance call, and class initialisation runs only once.
     */
    static class Inner {
        static ApkUtil sInstance = new ApkUtil();
    }

    /**
     * The first caller's thread matters, because building the instance also creates mHandler with
     * the no-argument Handler constructor, which binds to that thread's Looper.
     */
    public static ApkUtil getInstance() {
        return Inner.sInstance;
    }

    /**
     * When an earlier check has already found a newer version, the server is skipped: an existing
     * downloaded file is installed, or else the dialog is shown again with an empty description.
     * Otherwise the server is queried, but only while the network is available.
     */
    public void checkupdate() {
        if (isUpdating) {
            return;
        }
        if (Constants.CHECK_UPDATE && !Constants.NEWESTVERSION) {
            File apkFile = null;
            // mDownloadedApkUrl is empty until a download has finished, so apkFile stays null and
            // the dialog path is taken.
            if (!TextUtils.isEmpty(mDownloadedApkUrl)) {
                apkFile = new File(mDownloadedApkUrl);
            }

            if (null != apkFile && apkFile.exists()) {
                ActivityManagerUtil.installApk(ActivityController.getCurrentActivity(), apkFile);
            } else {
                showUpdateDialog("");
            }

        } else {
            if (Util.isNetworkAvailable(XieZhuApplication.getInstance())) {
                // 发送请求获取最新版本号
                getUpdateVersion();
            }
        }

    }

    @SuppressWarnings("deprecation")
    public void getUpdateVersion() {
        // Set before the request is sent, so a second checkupdate during the request returns
        // early.
        isUpdating = true;
        String url = "";
        String url_ = Constants.SERVER_ADDRESS;
        // The StringBuffer copies the one string it is given, so url ends up equal to
        // SERVER_ADDRESS before UrlConfig.redirect is applied.
        url = new StringBuffer().append(url_).toString();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        try {
            client.get(UrlConfig.redirect(url), params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        // The body must parse as JSON, the first value must be non-null, and its
                        // "data" object is handed to JsonParse. A missing "data" key makes
                        // getJSONObject throw a JSONException, which the catch below reports as
                        // net_error with isSuccess false.
                        if(isJson(content)) {
                            JSONTokener jsonTokener = new JSONTokener(content);
                            if (jsonTokener.more() == true) {
                                Object readObject = jsonTokener.nextValue();
                                if (null != readObject) {
                                    JSONObject map = (JSONObject) readObject;
                                    if (map != null) {
                                        final JSONObject data = map
                                                .getJSONObject("data");
                                        if (data != null) {
                                            Object infoObject = JsonParse.getJsonParse().parse(data.toString(), Constants.GETUPDATEVERISON);
                                            onCallback(infoObject, true, Constants.GETUPDATEVERISON);
                                        }
                                    }
                                } else {
                                    onCallback(XieZhuApplication.getInstance().getString(R.string.net_error), false, Constants.GETUPDATEVERISON);
                                }
                            } else {
                                onCallback(XieZhuApplication.getInstance().getString(R.string.net_error), false, Constants.GETUPDATEVERISON);
                            }
                        } else {
                            onCallback(XieZhuApplication.getInstance().getString(R.string.net_error), false, Constants.GETUPDATEVERISON);
                        }
                    } catch (JSONException e) {
                        onCallback(XieZhuApplication.getInstance().getString(R.string.net_error), false, Constants.GETUPDATEVERISON);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    onCallback(XieZhuApplication.getInstance().getString(R.string.net_error), false,
                            Constants.GETUPDATEVERISON);

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            onCallback(XieZhuApplication.getInstance().getString(R.string.net_response_error),
                    false, Constants.GETUPDATEVERISON);
        }
    }

    /**
     * On failure the result message is not shown; only isUpdating is cleared. On success the
     * result is cast to a Map whose "version" is compared with the installed version name through
     * PackageUtil.isNeedUpgrade.
     */
    public void onCallback(Object result, boolean isSuccess, int methodCode) {
        if (isSuccess) {
            if (methodCode == Constants.GETUPDATEVERISON) {
                Map<String, Object> map = (Map<String, Object>) result;
                // 最新版本号
                String newVersion = map.get("version").toString();
                String currVersion = PackageUtil.getVersionName(XieZhuApplication.getInstance());
                boolean needUpgrade = PackageUtil.isNeedUpgrade(newVersion, currVersion);
                if (needUpgrade) {
                    // Recording needUpgrade here makes the next checkupdate take the local branch:
                    // CHECK_UPDATE becomes true and NEWESTVERSION false, so no new server request
                    // is made.
                    Constants.NEWEST_VERSION = newVersion;
                    Constants.NEWESTVERSION = false;
                    Constants.CHECK_UPDATE = true;

                } else {
                    Constants.NEWESTVERSION = true;
                    Constants.NEWEST_VERSION = currVersion;
                }

                // 需要更新
                if (needUpgrade) {

                    // Used only for the debug log line.
                    String verAppUrl = "verAppUrl = " + map.get("verAppUrl");
                    String verDesc = "";
                    Log.d("", verAppUrl);
                    // Constants.updateUrl is overwritten only when the server sends a non-empty
                    // value; otherwise the earlier value stays. verDesc stays empty unless
                    // "verDesc" is present and non-empty.
                    if (map.get("verAppUrl") != null && !map.get("verAppUrl").equals("")) {
                        Constants.updateUrl = map.get("verAppUrl").toString();
                    }

                    if (map.get("verDesc") != null && !map.get("verDesc").equals("")) {
                        verDesc = map.get("verDesc").toString();
                    }

                    showUpdateDialog(verDesc);
                } else {
                    isUpdating = false;
                }
            }
        } else {
            // 请求失败
            isUpdating = false;
        }
    }

    /**
     * Handler for the update-now button. With install permission it starts the download service
     * and listens for its broadcasts. Without it, permission is requested and isUpdating is
     * cleared, so a later checkupdate can show the dialog again.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            Log.d("", "updateurl = " + Constants.updateUrl);

            if (ActivityManagerUtil.hasInstallPermission(XieZhuApplication.getInstance())) {
                startDownload(Constants.updateUrl);
                registerDownloadApkReciver();
            } else {
                ActivityManagerUtil.requestInstallPermission(ActivityController.getCurrentActivity(), Constants.ACTIVITY_REQUEST_CODE_INSTALL);
                isUpdating = false;
            }
        }
    };

    /**
     * Cancelling clears only isUpdating; the Constants flags stay set, so the next checkupdate
     * shows this dialog again without asking the server.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            commonDialog.dismiss();
            isUpdating = false;
        }
    };

    /**
     * The message is formatted with Constants.NEWEST_VERSION. Any dialog already showing is
     * dismissed before the reference is replaced, so only one is visible. Because the dialog
     * cannot be cancelled, isUpdating is cleared only through one of its two buttons.
     */
    private void showUpdateDialog(String verDesc) {
        isUpdating = true;
        String msg_content = String.format(
                XieZhuApplication.getInstance().getString(R.string.oneself_found_newversion),
                String.valueOf(Constants.NEWEST_VERSION));
        if (null != commonDialog && commonDialog.isShowing()) {
            commonDialog.dismiss();
        }
        commonDialog = DialogUtil.showCommonDialog(ActivityController.getCurrentActivity(),
                XieZhuApplication.getInstance().getString(R.string.reminder), msg_content, verDesc,
                XieZhuApplication.getInstance().getString(R.string.oneself_update_next),
                XieZhuApplication.getInstance().getString(R.string.oneself_update_at_once), cancelListener,
                updateListener);
        commonDialog.setCancelable(false);
    }

    /**
     * Passes the URL and the fixed file name "GCP.apk" to DownloadApkService, started from the
     * current activity, then opens the progress dialog on that same activity.
     */
    private void startDownload(String downloadUrl) {
        Intent serviceIntent = new Intent(XieZhuApplication.getInstance(), DownloadApkService.class);
        serviceIntent.putExtra("url", downloadUrl);
        serviceIntent.putExtra("apkName", "GCP.apk");
        ActivityController.getCurrentActivity().startService(serviceIntent);
        // 显示下载进度对话框
        showDownloadDialog(ActivityController.getCurrentActivity());
    }

    /**
     * The dialog cannot be cancelled and swallows the search key, so its cancel button is the only
     * way to close it; mDownloadProsses is taken from this dialog and refreshed by mHandler.
     */
    private void showDownloadDialog(Activity onwerActivity) {
        // 自定义布局
        LayoutInflater layout = onwerActivity.getLayoutInflater();
        View downloadview = layout.inflate(R.layout.downloaddialog, null);
        mDialog = DialogUtil.showDialog(onwerActivity, downloadview, "");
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

        Button button = (Button)mDialog.findViewById(R.id.downloaddialog_cancel);
        mDownloadProsses = (DownloadImageView)mDialog.findViewById(R.id.downloaddialog_process);

        // Unregisters the receiver before stopping the service, so later broadcasts no longer
        // reach mHandler after the dialog has closed; the partial file is then removed by
        // stopDownload.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mDialog) {
                    mDialog.dismiss();
                }
                // 取消下载
                unregisterDownloadApkReciver();
                stopDownload();
                isUpdating = false;
            }
        });
    }

    private void stopDownload() {
        if (null != mDownloadProsses) {
            mDownloadProsses.invalidate();
            mDownloadProsses = null;
        }
        DownloadApkService.stopDownload();
        deleteTempFile();
    }

    /**
     * For a regular file, listFiles returns null, so only the file itself is deleted. If the path
     * is a directory, its direct children are deleted first, because File.delete cannot remove a
     * non-empty directory.
     */
    public void deleteTempFile() {
        String path = FileCache.getCacheDir("download") + "GCP.apk";
        File file = new File(path);

        if (file.exists()) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    f.delete();
                }
            }
            file.delete();
        }
    }

    // 注册下载apk广播
    private void registerDownloadApkReciver() {
        if (mDownloadApkReceiver == null) {
            mDownloadApkReceiver = new DownloadApkReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardevik.mp.AppFragment.Start");
            filter.addAction("com.gardevik.mp.AppFragment.Progress");
            filter.addAction("com.gardevik.mp.AppFragment.Done");
            filter.addAction("com.gardevik.mp.AppFragment.failure");
            XieZhuApplication.getInstance().registerReceiver(mDownloadApkReceiver, filter);

        }
    }

    /**
     * The null check makes repeated calls harmless, and resetting the field lets
     * registerDownloadApkReciver register a new receiver on the next download.
     */
    private void unregisterDownloadApkReciver() {
        if (mDownloadApkReceiver != null) {
            XieZhuApplication.getInstance().getApplicationContext()
                             .unregisterReceiver(mDownloadApkReceiver);
            mDownloadApkReceiver = null;
        }
    }

    // 下载广播消息，更新UI，安装消息
    class DownloadApkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Message msg = new Message();
            if (intent.getAction().equals("com.gardevik.mp.AppFragment.Start")) {
                // 下载开始
                msg.what = DOWNLOAD_START;
                mHandler.sendMessage(msg);

            } else if (intent.getAction().equals("com.gardevik.mp.AppFragment.Progress")) {
                // 更新下载进度
                msg.what = DOWNLOAD_PROGRESS;
                msg.arg1 = intent.getIntExtra("position", 0);
                msg.arg2 = intent.getIntExtra("totalSize", 0);
                mHandler.sendMessage(msg);

            } else if (intent.getAction().equals("com.gardevik.mp.AppFragment.Done")) {
                // 下载完成，安装
                msg.what = DOWNLOAD_DONE;
                msg.obj = intent.getStringExtra("apkPath");
                mHandler.sendMessage(msg);

            } else if (intent.getAction().equals("com.gardevik.mp.AppFragment.failure")) {
                msg.what = DOWNLOAD_FAILURE;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Overrides dispatchMessage, so the switch receives every message directly; codes other than
     * the four download codes are ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_START:
                    if (null != mDownloadProsses)
                        mDownloadProsses.invalidate();
                    break;
                case DOWNLOAD_PROGRESS:
                    if (null != mDownloadProsses) {
                        mDownloadProsses.refleshProcess(msg.arg1, msg.arg2);
                    }

                    break;

                // Clears the dialog references so stale views are not refreshed, keeps the path
                // for a later checkupdate, starts the install, then ends the update and stops
                // listening.
                case DOWNLOAD_DONE:
                    if (null != mDialog) {
                        mDialog.dismiss();
                        mDialog = null;
                        mDownloadProsses = null;
                    }
                    mDownloadedApkUrl = (String)msg.obj;
                    ActivityManagerUtil.installApk(ActivityController.getCurrentActivity(), new File(mDownloadedApkUrl));
                    isUpdating = false;
                    unregisterDownloadApkReciver();
                    break;

                // Removes the partial file before telling the user the download failed, then
                // resets the flag and receiver so a new attempt can start.
                case DOWNLOAD_FAILURE:
                    if (null != mDialog) {
                        mDialog.dismiss();
                        mDialog = null;
                        mDownloadProsses = null;
                    }
                    deleteTempFile();
                    DialogUtil.showDialog(ActivityController.getCurrentActivity(), 0, XieZhuApplication.getInstance()
                            .getString(R.string.app_dialog_downloadfailed), 0, null);
                    isUpdating = false;
                    unregisterDownloadApkReciver();
                    break;
            }

        }

    };

    /**
     * Gson's JsonParser throws JsonParseException for text it cannot parse, which is mapped to
     * false; the org.json parsing in onSuccess runs only after this check passes.
     */
    private boolean isJson(String value) {
        try {
            new JsonParser().parse(value);
            return true;
        } catch (JsonParseException e) {
            return false;
        }
    }
}
