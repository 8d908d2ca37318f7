/*
 * Starts the system image picker once and, on a successful pick, replaces the contents of the
 * shared Bimp.selectedPaths with the single chosen path before setting the result and finishing.
 */
package com.gardevik.cp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.util.PictureUtil;

/**
 * 给已有任务添加图片：打开系统的图片选择界面，选中的图片路径放入 Bimp.selectedPaths，以结果码 10000056 返回。
 * 任务详情(TaskDetailsActivity)收到后会上传 Bimp.selectedPaths 里的全部图片，所以先清空之前留下的图片。
 * 没有选图时不返回结果。
 */
public class TaskAddImageActivity extends Activity {

	private static final int REQUEST_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not repeated on recreation, so a rotation does not open a second picker.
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
			Bimp.selectedPaths.clear();
			Bimp.selectedPaths.add(path);
			setResult(Constants.NEW_TASK_ADD_IMAGE_RESULTCODE, new Intent());
		}
		// Finishes on cancel too, leaving selectedPaths untouched.
		finish();
	}
}
