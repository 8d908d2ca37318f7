/*
 * Receives "page", "mX" and "mY" string extras from the launching intent, shows the test_create
 * layout, and when the OK button is tapped hands the same three values back to the caller as an OK
 * result and closes.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gardevik.cp.view.R;

public class TestCreateAct extends Activity {

    /**
     * Hold the launching extras unchanged; each is null if the caller did not supply it.
     */
    String mPage, mX, mY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_create);

        Intent intent = getIntent();
        mPage = intent.getStringExtra("page");
        mX = intent.getStringExtra("mX");
        mY = intent.getStringExtra("mY");

        Button okBtn = (Button) findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result reuses the launching intent, so any other extras it carried are
                // returned too.
                Intent intent = getIntent();
                intent.putExtra("page", mPage);
                intent.putExtra("mX", mX);
                intent.putExtra("mY", mY);

                // The result must be set before finish() so the caller receives it.
                setResult(RESULT_OK, intent);
                TestCreateAct.this.finish();
            }
        });
    }
}
