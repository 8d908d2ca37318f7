/*
 * Lets the user draw a signature, saves it as a PNG at a fixed path and uploads it. The three
 * buttons cancel, clear the drawing, or start the save; saving writes the file, then addSignature
 * uploads it through UserService with a MyHandler that receives the outcome. On success the screen
 * returns RESULT_OK to its caller and closes.
 */
package com.gardevik.cp.activity.member;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.service.UserService;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.FileUtil;
import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.ToastUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.SignatureView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 添加签名
 */
public class AddSignatureActivity extends XieZhuBaseActivity {

    /**
     * Every save overwrites this same file, which addSignature then reads back for upload.
     */
    private static final String PATH = Constants.PATH_SCARD_SIGNATURE + "signature.png";
    private TextView tvCancel;// 取消
    private TextView tvClean;// 清空
    private TextView tvFinish;// 完成
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_member_add_signature);
        initView();
        getIntentData();
        setUmengStatistical("UserSignature");

    }

    /**
     * 获取上个页面传过来的数据
     */
    private void getIntentData() {
        if (getIntent() == null) {
        }
    }

    /**
     * 初始化
     */
    private void initView() {

        tvCancel = (TextView) this.findViewById(R.id.tv_cancel);
        tvClean = (TextView) this.findViewById(R.id.tv_clean);
        tvFinish = (TextView) this.findViewById(R.id.tv_finish);

        signatureView = (SignatureView) this.findViewById(R.id.signature_view);

        tvCancel.setOnClickListener(onClickListener);
        tvClean.setOnClickListener(onClickListener);
        tvFinish.setOnClickListener(onClickListener);

        signatureView.setPaintWidth(20);
    }

    /**
     * Refuses to save when nothing has been drawn. If the directory is missing and cannot be
     * created, nothing is written, and addSignature then stops because the file does not exist.
     */
    private void saveImage() {
        if (!signatureView.getTouched()) {
            ToastUtils.show(AddSignatureActivity.this, "您没有签名");
            return;
        }

        try {
            File file = new File(Constants.PATH_SCARD_SIGNATURE);
            if (!file.exists()) {
                if (file.mkdirs()) {
                    signatureView.save(PATH, true, 2);
                }
            } else {
                signatureView.save(PATH, true, 2);
            }
            // 上传到服务器
            addSignature();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(AddSignatureActivity.this, "签名保存失败");
        }
    }

    //添加签名
    private void addSignature() {
        // Upload needs a drawn bitmap, an existing file and a positive size; if the size lookup
        // throws, fileSize stays 0 and nothing is sent.
        Map<String, String> map = new HashMap<String, String>();
        if (signatureView.getBitMap() == null) {
            return;
        }
        File file = new File(PATH);
        if (!file.exists())
            return;
        long fileSize = 0;
        try {
            fileSize = FileUtil.getFileSizes(file);
            map.put("size", fileSize + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileSize > 0) {
            // The progress dialog opened here is dismissed by MyHandler when the upload reports
            // back.
            ProgressUtil.showProgressDialog(this, getString(R.string.taskdetails_text15));
            UserService service = new UserService(this);
            service.addSignatureImage(fileSize, file, new MyHandler());
        }
    }

    /**
     * Created on the UI thread by addSignature, so its messages are handled there and may touch
     * views. A what of -1 is a failure and shows a toast, plus a dialog when obj is set;
     * Constants.COMMONMETHOD is success.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed first so that every message, including unknown codes, closes the dialog.
            ProgressUtil.dismissProgressDialog();
            switch (msg.what) {
                case -1:

                    if (null != msg.obj) {
                        DialogUtil.showDialog(AddSignatureActivity.this, 0, getString(R.string.request_error), 0, null);
                    }
                    ProgressUtil.dismissProgressDialog();
                    Toast.makeText(AddSignatureActivity.this, AddSignatureActivity.this.getString(R.string.taskdetails_text16), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.COMMONMETHOD:
                    ToastUtils.show(AddSignatureActivity.this, "签名成功");
                    // RESULT_OK tells the calling screen that the upload succeeded.
                    AddSignatureActivity.this.setResult(RESULT_OK);
                    finish();
                default:
                    break;
            }
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Dispatches by view id because one listener serves all three buttons.
            switch (view.getId()) {
                case R.id.tv_cancel:
                    AddSignatureActivity.this.finish();
                    break;
                case R.id.tv_clean:
                    signatureView.clear();
                    break;
                case R.id.tv_finish:
                    saveImage();
                    break;
                default:
                    break;
            }
        }
    };

}
