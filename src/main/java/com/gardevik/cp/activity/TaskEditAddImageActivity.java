/*
 * The grid is built from the ImageItem list passed in the intent, and ImageGridAdapter tracks
 * which images are picked. When the adapter reaches its own limit it messages mHandler, which
 * shows a toast. The right title-bar button copies the picked paths into Bimp.selectedPaths and
 * closes the screen, while the left controls close it with no change.
 */
package com.gardevik.cp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.adapter.ImageGridAdapter;
import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.bean.ImageItem;
import com.gardevik.cp.util.AlbumHelper;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.TitleUtil;
import com.gardevik.cp.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick images from a grid and appends the chosen paths to the shared Bimp.selectedPaths list.
 */
public class TaskEditAddImageActivity extends XieZhuBaseActivity implements View.OnClickListener {
	/**
	 * Callers must store a Serializable List of ImageItem under this key, because onCreate reads
	 * dataList from it.
	 */
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	private GridView newtask_image_gridView;
	
	List<ImageItem> dataList;
	GridView gridView;
	ImageGridAdapter adapter;// 自定义的适配器
	AlbumHelper helper;
	TextView bt;

	/**
	 * Passed to the adapter. A message with ADD_IMAGE_LIMIT_COUNTS shows the limit toast, and
	 * every other message is ignored.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.ADD_IMAGE_LIMIT_COUNTS:
				Toast.makeText(TaskEditAddImageActivity.this, TaskEditAddImageActivity.this.getResources().getText(R.string.tasktab_title_addimage_limit), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newtask_add_image_layout);
		setTitle();
		
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		
		// Must be read before initView, since the adapter is built from this list.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);
		initView();
	}
	
	private void initView() {
		gridView = (GridView) findViewById(R.id.newtask_image_gridView);
		// The transparent selector hides the grid's default press highlight, leaving selection
		// display to the adapter.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(TaskEditAddImageActivity.this, dataList, mHandler);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each tap redraws the grid so the adapter's current selection state shows.
				adapter.notifyDataSetChanged();
			}

		});

	}

	private void setTitle() {
		TitleUtil titleUtil = TitleUtil.getTitleUtil();
		// This activity is passed as the click listener for both title-bar sides, so onClick
		// handles the cancel and confirm controls.
		titleUtil.setCommonTitle(this, getString(R.string.app_title_lefttxt_cancle), this, getString(R.string.tasktab_title_addimage), getString(R.string.app_title_righttxt2), this, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		adapter = null;
		helper = null;
		System.gc();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_titlebarleft_btn:
		case R.id.common_titlebarleft_imgv:
		case R.id.common_titlebarleft_layout:{
			finish();
			break;
		}
		case R.id.common_titlebarright_btn:{
			ArrayList<String> selectedImgs = new ArrayList<String>();
			// The values of adapter.map are cast to String, so the adapter must store image paths
			// there.
			if(adapter.map.values().size() > 0){
				for (Object selectedImg : adapter.map.values()) {
					selectedImgs.add((String) selectedImg);
				}
				// The result code is sent only while Bimp.resultPending is set. The flag is then
				// cleared, so it is sent once.
				if (Bimp.resultPending) {
					setResult(Constants.NEW_TASK_ADD_IMAGE_RESULTCODE, new Intent());
					Bimp.resultPending = false;
				}

				// 最多保留9张图片
				for (int i = 0; i < selectedImgs.size(); i++) {
					// The cap of 9 counts images already in Bimp.selectedPaths. With 7 there and 4 selected,
					// only the first 2 are added, and the rest are dropped without notice.
					if (Bimp.selectedPaths.size() < 9) {
						Bimp.selectedPaths.add(selectedImgs.get(i));
					}
				}
				Log.e("newtaskadd", Bimp.selectedPaths.size() + "<<<");
				finish();
			}else{
				// With nothing selected, a dialog is shown and the screen stays open, so
				// Bimp.selectedPaths is left unchanged.
				DialogUtil.showDialog(TaskEditAddImageActivity.this, 0, getString(R.string.createtask_text1), 0, null);
			}
			break;
		}
		default:
			break;
		}
	}
}
