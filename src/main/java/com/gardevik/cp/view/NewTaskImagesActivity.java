/*
 * Acts as a short-lived relay: it starts the system image picker, then on the picker's result
 * appends the path to the shared Bimp.selectedPaths list, sets the result and finishes. When the
 * caller is ProblemDetailsActivity the result is also handed straight to the registered
 * ProblemBasicActivity instance.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.PictureUtil;

/**
 * 从相册选择一张图片：打开系统的图片选择界面，选中的图片路径加入 Bimp.selectedPaths(最多 9 张)，
 * 以结果码 10000056 返回。问题详情中的基本信息页(ProblemDetailsActivity 的子页面)收不到结果，
 * 选中后直接交给登记的 ProblemBasicActivity。没有选图时不返回结果。
 */
public class NewTaskImagesActivity extends Activity {

	private static final int REQUEST_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, e.g. after rotation, so the picker is not launched twice; the
		// pending result still arrives here.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK) {
			return;
		}
		String path = (resultCode == RESULT_OK && data != null) ? PictureUtil.choosePicPath(this, data) : null;
		if (path != null) {
			// 已有 9 张时不再加入
			if (Bimp.selectedPaths.size() < 9) {
				Bimp.selectedPaths.add(path);
			}
			Intent result = new Intent();
			// The result is set even when the list was already full, so the caller refreshes
			// without a new image.
			setResult(Constants.NEW_TASK_ADD_IMAGE_RESULTCODE, result);
			ComponentName caller = getCallingActivity();
			ProblemBasicActivity basic = (ProblemBasicActivity) ActivityManagerUtil.getObject("ProblemBasicActivity");
			if (basic != null && caller != null && ProblemDetailsActivity.class.getName().equals(caller.getClassName())) {
				basic.onActivityResult(Constants.NEW_TASK_ADD_IMAGE_RESULTCODE, result);
			}
		}
		// Finishes on cancel or an empty pick too.
		finish();
	}
}
