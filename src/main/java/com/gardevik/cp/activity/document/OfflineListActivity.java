/*
 * Hosts two document-list fragments in a tabbed pager, switches the title bar between a normal
 * mode and a multi-select mode, and keeps a local WebServer running on port 5000 from creation
 * until destroy. onCreate must inflate the layout, read the intent, find the views, then build the
 * fragments, because the pager setup uses the views and the intent's mode and file list. Title
 * clicks change the shared isChooseMode and isAllChooseMode flags and push them into the
 * fragments. Storage permissions are asked for first, and location permissions are asked for only
 * after the storage answer arrives.
 */
package com.gardevik.cp.activity.document;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.FragmentViewPagerAdapter;
import com.gardevik.cp.base.XieZhuMapBaseActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.common.http.HttpResponseBody;
import com.gardevik.cp.common.http.IOkHttpResponse;
import com.gardevik.cp.common.realm.RealmHelper;
import com.gardevik.cp.common.webserver.WebServer;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfflineListActivity extends XieZhuMapBaseActivity {
    private WebServer server;
    private String workspaceId;
    /**
     * Request code for the storage request; the location request uses the literal 1, and
     * onRequestPermissionsResult tells the two apart by these codes.
     */
    private static int REQUEST_CODE_PRE = 10;
    /**
     * Falls back to Constants' workspace id when the intent carries no value or an empty one.
     */
    private String currentSpaceId;
    //返还键控制是否批量选择删除
    public boolean isChooseMode;
    /**
     * Set true only by the left title button while in choose mode, and reset only by the right
     * cancel button.
     */
    public boolean isAllChooseMode;
    private boolean isDownloadMode;
    /**
     * Replaced by the intent's list only in download mode; otherwise the empty list is what the
     * offline fragment receives.
     */
    private List<FileItem> files = new ArrayList<>();
    private PullToRefreshListView listview;
    public DocOfflineListFragment offlinedFrag;
    public DocDownloadListFragment downloadFrag;
    private String[] titles;
    private ViewPager viewPager;
    private TabLayout tablayout;
    /**
     * Index order is tab order and must match the order of titles: 0 is the download fragment, 1
     * the offline fragment.
     */
    public List<Fragment> fragmentList = new ArrayList<>();
    private FragmentManager fragmentManager;
    private FragmentViewPagerAdapter adapter;
    private RealmHelper mRealmHleper;
    private LinearLayout layoutBottom;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_doc_offline_list);
        mRealmHleper = new RealmHelper();
        getIntentData();
        initTitle();
        initView();

        // Needs viewPager and tablayout from initView and the mode and files from getIntentData,
        // so it must run after both.
        initFragment();
        server = new WebServer();
        // Permission dialogs are asynchronous, so startServer runs at once without waiting for the
        // user's answer.
        checkPremission();
        startServer();
    }

    public void initTitle() {
        // Also called from the click handler after the mode flags change, which rebuilds the title
        // view for the new mode.
        if (isChooseMode) {
            initChooseTitle();
        } else {
            initCommonTitle();
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        isDownloadMode = intent.getBooleanExtra("isDownloadMode", false);
        currentSpaceId = intent.getStringExtra("currentSpaceId");
        if (TextUtils.isEmpty(currentSpaceId)) {
            currentSpaceId = Constants.getWorkspaceId();
        }
        if (isDownloadMode) {
            // Raw cast; the extra is expected to be a serializable list of FileItem.
            files = (List) intent.getSerializableExtra("fileList");
        }
    }

    private void initCommonTitle() {
        initTitleView(onClickListener);
        titleLeftText.setText(getResources().getText(R.string.back));
        titleLeftImage.setVisibility(View.VISIBLE);
        titleText.setText(getResources().getString(R.string.txt_offline));
        titleRightText.setVisibility(View.GONE);
    }

    private void initChooseTitle() {
        initTitleView(onClickListener);
        titleLeftText.setText(getResources().getText(R.string.title_text_allcheck));
        titleLeftImage.setVisibility(View.GONE);
        titleText.setText(getResources().getString(R.string.txt_offline));
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.cancel));
        titleRightText.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Cancel clears both flags and resets both fragments, whichever page is showing,
                // then rebuilds the normal title.
                case R.id.right_text:
                    isChooseMode = false;
                    isAllChooseMode = false;
                    offlinedFrag.setChooseMode(isAllChooseMode, isChooseMode);
                    downloadFrag.setChooseMode(isAllChooseMode, isChooseMode);
                    initTitle();
                    break;
                case R.id.layout_left:
                    // In choose mode the left text reads as select-all and only the fragment on
                    // the visible page gets it; for example, with page 0 showing,
                    // fragmentList.get(0) is downloadFrag, so the offline fragment keeps its
                    // selection.
                    if (isChooseMode) {
                        isAllChooseMode = true;
                        int currentItem = viewPager.getCurrentItem();
                        Fragment fragment = fragmentList.get(currentItem);
                        if (fragment instanceof DocOfflineListFragment) {
                            offlinedFrag.setChooseMode(isAllChooseMode, isChooseMode);
                        }
                        if (fragment instanceof DocDownloadListFragment) {
                            downloadFrag.setChooseMode(isAllChooseMode, isChooseMode);
                        }
                    } else {
                        finish();
                    }

                    break;
            }
        }
    };

    private void startServer() {
        try {
            // If the port cannot be opened, the IOException is only logged and the activity keeps
            // running without the server.
            server.start(5000, false);
        } catch (IOException e) {
            Log.w("Httpd", "The server could not start.");
        }
    }

    private void initView() {
        layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);
        tablayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.pager);
    }

    private void initFragment() {
        // The first title labels downloadFrag and the second labels offlinedFrag, following the
        // add order below.
        titles = new String[]{getResources().getString(R.string.document_item_text2), getResources().getString(R.string.text_offline)};
        fragmentManager = getSupportFragmentManager();
        offlinedFrag = new DocOfflineListFragment();
        downloadFrag = new DocDownloadListFragment();
        // Only the offline fragment receives the mode, space id and file list.
        offlinedFrag.setParams(isDownloadMode, currentSpaceId, files);
        fragmentList.add(downloadFrag);
        fragmentList.add(offlinedFrag);
        adapter = new FragmentViewPagerAdapter(fragmentManager, fragmentList, titles);
        viewPager.setAdapter(adapter);
        tablayout.setupWithViewPager(viewPager);
        // Download mode opens index 1, the offline fragment that just received the file list;
        // otherwise index 0, the download fragment, is shown.
        if (isDownloadMode) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    private void checkPremission() {
        // Runs only from SDK level 23, where runtime permissions exist. Storage is judged by the
        // write permission alone, but both storage permissions are requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_CODE_PRE);
            } else {
                requestLocationPermission();
            }
        }
    }

    /**
     * checkSelfPermission needs SDK level 23. This is reached only from the SDK-checked branch of
     * checkPremission or from a permission result. A request is made only when both location
     * permissions are missing; either one being granted is enough to skip it.
     */
    private void requestLocationPermission() {
        int accessFinePermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarsePermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (accessFinePermission != PackageManager.PERMISSION_GRANTED && accessCoarsePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the storage outcome, the location request follows, so the two dialogs appear
        // one after another and not at the same time.
        if (requestCode == REQUEST_CODE_PRE) {
            for (int i = 0; i < permissions.length; i++) {
                // only report permissions the user actually refused
                if (i < grantResults.length && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show(this, "您没有授权" + permissions[i]);
                }
            }
            requestLocationPermission();
        }
        // Matches the literal code used in requestLocationPermission.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (i < grantResults.length && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show(this, "您没有授权" + permissions[i]);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The server is stopped before super.onDestroy so the port is released while the activity
        // is still tearing down.
        if (server != null) {
            server.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handlerCaseDetails() {
    }

    public void initData(boolean refresh, PullToRefreshListView view) {
    }

    /**
     * HTTP callback that finishes the refresh and progress UI. Each constructor fills a leading
     * subset of flag, operateCode and rejectFlag, and the fields it does not set stay 0.
     */
    class CustomResponse implements IOkHttpResponse {

        private int flag;
        private int operateCode;//操作码
        private int rejectFlag;

        public CustomResponse(int flag) {
            this.flag = flag;
        }

        public CustomResponse(int flag, int operateCode) {
            this.flag = flag;
            this.operateCode = operateCode;
        }

        public CustomResponse(int flag, int operateCode, int rejectFlag) {
            this.flag = flag;
            this.operateCode = operateCode;
            this.rejectFlag = rejectFlag;
        }

        @Override
        public void onResponseFailed() {
            // listview is checked for null, so the callback works whether or not a pull-to-refresh
            // list is attached; the same steps run on success.
            if (listview != null) {
                listview.onRefreshComplete();
            }
            ProgressUtil.dismissProgressDialog();
            Toast.makeText(OfflineListActivity.this, getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponseSuccess(HttpResponseBody body) {
            if (listview != null) {
                listview.onRefreshComplete();
            }
            ProgressUtil.dismissProgressDialog();
            // Returns early when there is no body, no data, or data whose string form is empty.
            if (body == null || body.getData() == null || TextUtils.isEmpty(body.getData().toString())) {
                return;
            }
        }
    }
}
