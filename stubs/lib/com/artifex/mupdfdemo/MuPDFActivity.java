// Stand-in for MuPDF's viewer activity (com.artifex.mupdfdemo.MuPDFActivity), which needs its
// native library and is not served. Plain: it shows the name of the document it was opened for
// (the "bluePrint" extra's name, else the last part of the "downloadUrl" extra or of the intent's
// data), not the document's pages. Like the app's viewer it is registered as "MuPDFActivity" in
// ActivityManagerUtil while open. Opened for a blueprint (a "/scene/id/" download address), a tap on
// the page area marks a construction problem there: ProblemCreateActivity opens with the blueprint,
// the page (0) and the tapped point; a problem it creates is listed under the page with its
// priority, which the problem screens update through onActivityResult (request and result code 3).
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.ProblemCreateActivity;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class MuPDFActivity extends Activity {

    /** Request code of ProblemCreateActivity. */
    private static final int CREATE_PROBLEM = 1;
    /** Request and result code with which a problem's new priority is handed over. */
    private static final int EDIT_PROBLEM = 3;

    private LinearLayout marks;
    /** The problems marked while open: id -> its line under the page. */
    private final Map<String, TextView> markViews = new LinkedHashMap<>();
    private final Map<String, String> markTexts = new LinkedHashMap<>();
    private float touchX = -1;
    private float touchY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManagerUtil.putObject("MuPDFActivity", this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        TextView name = new TextView(this);
        name.setTextColor(Color.BLACK);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setGravity(Gravity.CENTER);
        name.setText(documentName(getIntent()));
        root.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isBlueprint(getIntent())) {
            TextView page = new TextView(this);
            page.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
            page.setTextColor(Color.GRAY);
            page.setGravity(Gravity.CENTER);
            page.setText("轻点页面，在该处标记问题");
            page.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchX = event.getX();
                    touchY = event.getY();
                    return false;
                }
            });
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // a click without a touch (keyboard, accessibility) marks the page's centre
                    float x = touchX >= 0 ? touchX : v.getWidth() / 2f;
                    float y = touchY >= 0 ? touchY : v.getHeight() / 2f;
                    touchX = touchY = -1;
                    createProblem(x, y);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            lp.setMargins(24, 24, 24, 24);
            root.addView(page, lp);
            marks = new LinearLayout(this);
            marks.setOrientation(LinearLayout.VERTICAL);
            root.addView(marks, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
    }

    private void createProblem(float x, float y) {
        Intent intent = new Intent(this, ProblemCreateActivity.class);
        intent.putExtra("bluePrint", getIntent().getSerializableExtra("bluePrint"));
        intent.putExtra("page", "0");
        intent.putExtra("mX", String.valueOf(x));
        intent.putExtra("mY", String.valueOf(y));
        startActivityForResult(intent, CREATE_PROBLEM);
    }

    /** Public as in the app's viewer: the problem screens hand it a problem's new priority. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || marks == null) {
            return;
        }
        String id = data.getStringExtra("problemId");
        if (id == null) {
            return;
        }
        if (requestCode == CREATE_PROBLEM && resultCode == RESULT_OK) {
            TextView line = new TextView(this);
            line.setTextColor(Color.BLACK);
            line.setPadding(24, 8, 24, 8);
            marks.addView(line);
            markViews.put(id, line);
            markTexts.put(id, "问题 (" + data.getStringExtra("mX") + ", " + data.getStringExtra("mY") + ")："
                    + data.getStringExtra("desc"));
            showMark(id, data.getStringExtra("priority"));
        } else if (requestCode == EDIT_PROBLEM && resultCode == EDIT_PROBLEM && markViews.containsKey(id)) {
            showMark(id, data.getStringExtra("priority"));
        }
    }

    private void showMark(String id, String priority) {
        String level = "1".equals(priority) ? "紧急" : "2".equals(priority) ? "重要" : "一般";
        markViews.get(id).setText(markTexts.get(id) + "  [" + level + "]");
    }

    @Override
    protected void onDestroy() {
        if (ActivityManagerUtil.getObject("MuPDFActivity") == this) {
            ActivityManagerUtil.remove("MuPDFActivity");
        }
        super.onDestroy();
    }

    /** Opened for a blueprint of the blueprint list or of its create screen (not a document's PDF). */
    private static boolean isBlueprint(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra("downloadUrl");
        return url != null && url.contains("/scene/id/") && intent.getSerializableExtra("bluePrint") != null;
    }

    private static String documentName(Intent intent) {
        if (intent == null) {
            return "";
        }
        Serializable bean = intent.getSerializableExtra("bluePrint");
        if (bean != null) {
            try {
                Method getName = bean.getClass().getMethod("getName");
                Object value = getName.invoke(bean);
                if (value != null && value.toString().length() > 0) {
                    return value.toString();
                }
            } catch (Exception e) {
                // no name on the bean: fall back to the address
            }
        }
        String url = intent.getStringExtra("downloadUrl");
        if (url == null && intent.getData() != null) {
            url = intent.getData().toString();
        }
        if (url == null) {
            return "";
        }
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        return Uri.decode(last);
    }
}
