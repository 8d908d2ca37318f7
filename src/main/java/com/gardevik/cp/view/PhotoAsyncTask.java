/*
 * Loads an image file off the main thread and installs it in a PhotoActivity. The path is the
 * first execute argument, and doInBackground returns the bitmap from
 * UpdateUI.getPhotoImageThumbnail. On the main thread, onPostExecute shows an unsupported-file
 * toast for null; otherwise it sets the activity's bmp, runs minZoom and center, and rotates by
 * the file's reported degree.
 */
package com.gardevik.cp.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardevik.cp.util.ProgressUtil;
import com.gardevik.cp.util.UpdateUI;

class PhotoAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private PhotoActivity mPhotoActivity;
	private ImageView image;
	private String filePath;

	public PhotoAsyncTask(PhotoActivity photoActivity, ImageView image) {
		super();
		mPhotoActivity = photoActivity;
		this.image = image;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Kept for onPostExecute, which reads the rotation from the same file.
		filePath = params[0];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return UpdateUI.getPhotoImageThumbnail(mPhotoActivity, filePath);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		ProgressUtil.dismissProgressDialog();
		if (result == null) {
			if (mPhotoActivity != null) {
				Toast.makeText(mPhotoActivity, "暂不支持该模型文件！",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (mPhotoActivity != null && image != null) {
				int degree = UpdateUI.readPictureDegree(filePath);
				// Must be set before minZoom and center, which read its width and height.
				mPhotoActivity.bmp = result;
				image.setImageBitmap(mPhotoActivity.bmp);
				mPhotoActivity.minZoom();
				mPhotoActivity.center();
				Matrix matix = mPhotoActivity.matrix;
				// The rotation is added after fitting and centering and pivots on the center of
				// the display area.
				if(degree > 0){
					matix.postRotate(degree, mPhotoActivity.displayWidth/2, mPhotoActivity.displayHeight/2);
				}
				image.setImageMatrix(mPhotoActivity.matrix);
			}
		}
		// Dropping both references keeps the finished task from holding the activity and its view.
		image = null;
		mPhotoActivity = null;
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
