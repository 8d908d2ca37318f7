/*
 * Shows one picture full screen with zoom and, in two modes, opens a browser page for the markup
 * or viewpoint the picture belongs to. The mode is read from the launching intent's flags rather
 * than from an extra: FLAG_MARKUP or FLAG_VIEWPOINT, and any other value shows only the picture.
 * onCreate reads the intent before building views, because initView checks the mode to decide
 * whether to show the scan bar. Tapping the picture or the title back button finishes the
 * activity. Tapping the scan bar builds a query URL from the stored ids and the current workspace
 * id and starts MarkupBrowserActivity with it.
 */
package com.gardevik.cp.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.MarkupBrowserActivity;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.photoview.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullScreenPicActivity extends XieZhuBaseActivity {
    private PhotoView photoView;
    private String picUrl, markId, rev, fileId, fileName, viewpointId,title;
    private LinearLayout layoutScan;
    private boolean isPdf;
    /**
     * Callers choose the mode with Intent.setFlags. onCreate compares getFlags with these values
     * for equality, so the intent must carry one of them and no other flag bit for either mode to
     * match.
     */
    public static final int FLAG_MARKUP = 10, FLAG_VIEWPOINT = 11;
    /**
     * revId is the viewpoint revision read as an int. -1 means the extra was absent, and
     * scanViewPoint refuses to build a URL for it.
     */
    private int flag, revId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, which is why it
        // comes first here.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_fullscreen_pic);
        // Must run before initView, which reads flag to show or hide the scan bar.
        getIntentData();
        initView();
        setTitle(FullScreenPicActivity.this);
        setUmengStatistical("MarkupFullPicture");
    }

    /**
     * 设置标题
     */
    public void setTitle(Activity activity) {
        // Describes the title bar as maps for TitleUtil: one map for the bar layout and its parent
        // id, then one map per view with its id, text, background and listener. The left button
        // gets the shared onClickListener, so tapping it finishes the activity.
        Map<String, Object> layoutMap = new HashMap<String, Object>();
        layoutMap.put("layoutId", R.layout.common_titlebar);
        layoutMap.put("parent_id", R.id.common_titlebar_layout);

        List<Map<String, Object>> viewMaps = new ArrayList<Map<String, Object>>();

        Map<String, Object> leftmap = new HashMap<String, Object>();
        leftmap.put("view_id", R.id.common_titlebarleft_btn);
        leftmap.put("view_text", getString(R.string.app_title_lefttxt2));
        leftmap.put("view_bg", R.color.transparent);
        leftmap.put("view_listener", onClickListener);
        viewMaps.add(leftmap);

        Map<String, Object> centerMap = new HashMap<String, Object>();
        centerMap.put("view_id", R.id.common_titlebarcenter_txtv);
        // A missing or empty "title" extra falls back to the generic markup title string.
        if (!TextUtils.isEmpty(title)) {
            centerMap.put("view_text", title);
        } else {
            centerMap.put("view_text", getString(R.string.markup_title));
        }
        viewMaps.add(centerMap);
        TitleUtil.getTitleUtil().setTitle(activity, layoutMap, viewMaps, true);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        flag = intent.getFlags();
        if (intent != null) {
            picUrl = intent.getStringExtra("picUrl");
            title = intent.getStringExtra("title");
            if (FLAG_MARKUP == flag) {
                fileId = intent.getStringExtra("fileId");
                markId = intent.getStringExtra("markId");
                rev = intent.getStringExtra("rev");
                fileName = getIntent().getStringExtra("fileName");
                if (!TextUtils.isEmpty(fileName)) {
                    // Takes the text after the last dot and lowercases it. For example, "Plan.PDF"
                    // gives "pdf" and sets isPdf. A name with no dot gives lastIndexOf -1, so the
                    // whole name is compared.
                    String type = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                    if ("pdf".equalsIgnoreCase(type)) {
                        isPdf = true;
                    }
                }
            }

            if (FLAG_VIEWPOINT == flag) {
                fileId = intent.getStringExtra("fileId");
                viewpointId = intent.getStringExtra("viewpointId");
                // In viewpoint mode "rev" is read as an int. In markup mode the same key is read
                // as a string.
                revId = intent.getIntExtra("rev", -1);
                fileName = getIntent().getStringExtra("fileName");
            }

        }
    }

    private void initView() {
        photoView = (PhotoView) findViewById(R.id.pv_pic);
        layoutScan = (LinearLayout) findViewById(R.id.layout_scan);
        photoView.enable();

        // imageLoader and picOptions are inherited from the base activity.
        imageLoader.displayImage(picUrl, photoView, picOptions);

        // The scan bar stays hidden unless one of the two modes was requested.
        if (FLAG_MARKUP == flag || FLAG_VIEWPOINT == flag) {
            layoutScan.setVisibility(View.VISIBLE);
            layoutScan.setOnClickListener(onClickListener);
        }
        photoView.setOnClickListener(onClickListener);
    }

    private void scanMarkup() {
        // Each of the four values must be non-empty, or the tap does nothing.
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(markId) ||
                TextUtils.isEmpty(rev) || TextUtils.isEmpty(Constants.getWorkspaceId())) {
            return;
        }

        String url = "";
        // Non-PDF files use the common markup endpoint. PDF files use the PDF endpoint, which also
        // needs the file name.
        if (!isPdf) {
            url = Constants.http_MARKUP_FILE_COMMON + "fileid=" + fileId + "&wsid=" + Constants.getWorkspaceId() + "&markid=" + markId + "&rev=" + rev;
        } else {
            if (TextUtils.isEmpty(fileName)) {
                return;
            }
            // Uri.encode escapes characters that are not URL-safe in the name. For example, a
            // space becomes %20.
            url = Constants.http_MARKUP_FILE_PDF + "fileid=" + fileId + "&wsid=" + Constants.getWorkspaceId() + "&markid=" + markId + "&rev=" + rev + "&fileName=" + Uri.encode(fileName);
        }
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(FullScreenPicActivity.this, MarkupBrowserActivity.class)
                    .putExtra("mUrl", url)
                    .putExtra("fileName", fileName));
        }
    }

    private void scanViewPoint() {
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(viewpointId) ||
                revId <= -1 || TextUtils.isEmpty(Constants.getWorkspaceId())) {
            return;
        }
        // Viewpoints share the common endpoint but pass pointid instead of markid, with the
        // numeric revision. For example, revId 3 appends "&rev=3".
        String url = Constants.http_MARKUP_FILE_COMMON + "fileid=" + fileId + "&wsid=" + Constants.getWorkspaceId()
                + "&pointid=" + viewpointId + "&rev=" + revId;
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(FullScreenPicActivity.this, MarkupBrowserActivity.class)
                    .putExtra("mUrl", url)
                    .putExtra("fileName", fileName));
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_titlebarleft_btn:
                case R.id.common_titlebarleft_imgv:
                case R.id.common_titlebarleft_layout://返回
                    finish();
                    break;
                case R.id.pv_pic://返回
                    finish();
                    break;
                // The scan bar opens a markup or a viewpoint URL depending on the mode read from
                // the intent.
                case R.id.layout_scan:
                    if (FLAG_MARKUP == flag) {
                        scanMarkup();
                    }
                    if (FLAG_VIEWPOINT == flag) {
                        scanViewPoint();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
