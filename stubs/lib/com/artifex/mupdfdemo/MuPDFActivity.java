// Stand-in for MuPDF's viewer activity (com.artifex.mupdfdemo.MuPDFActivity), which needs its
// native library and is not served. Plain: it shows the name of the document it was opened for
// (the "bluePrint" extra's name, else the last part of the "downloadUrl" extra or of the intent's
// data), not the document's pages.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.reflect.Method;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        setContentView(root);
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
