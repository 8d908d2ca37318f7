/*
 * A vertical pull-to-refresh container that inflates one layout holding a scroll view, a
 * collapsible header, a content area, an empty-state panel and a progress panel. It watches
 * touches without consuming them: a downward drag grows the header, and crossing a threshold flips
 * the arrow and its text. On release, a daemon timer steps the header height toward zero or toward
 * the threshold every 10 ms. Reaching the threshold starts a refresh that calls the listener's
 * onRefresh. The caller then calls done, and the handler collapses the header and shows either the
 * content or the empty panel.
 */
package com.gardevik.cp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PullDownLinearLayout extends LinearLayout {
	private final int SET_HEADER_HEIGHT = 101;
	private final int SHOW_REFRESH = 102;
	private final int HIDE_REFRESH = 103;
	/**
	 * Used three ways: pixels removed per timer tick, the tick period in milliseconds, and an
	 * offset added to the dragged height.
	 */
	private final int INCREMENTAL = 10;
	/**
	 * Header height at which a release triggers a refresh; set once in initHeader from the screen
	 * height.
	 */
	private int DEFAULT_HEADERVIEW_HEIGHT;

	private Context mContext;
	private LinearLayout mContentLayout;
	private RelativeLayout mHeaderLayout;
	private LinearLayout.LayoutParams mHeaderParams, mContentParams;
	/**
	 * Y of the last ACTION_DOWN; each move measures the drag from it.
	 */
	private float mDownY;
	private ImageView mHeader_arrow;
	private TextView mHeader_txtv, mHeader_date;
	private RotateAnimation mRotateOTo180Animation, mRotate180To0Animation;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private ProgressBar mHeader_probar;
	/**
	 * True from the moment the show task reaches the threshold until HIDE_REFRESH; while set,
	 * drags and releases are ignored. It is written from both the timer thread and the UI thread.
	 */
	private boolean mIsRefresh;
	private OnPullDownListener mOnPullDownListener;
	private LinearLayout mEmpty_layout, mProgress_layout;
	private TextView mEmpty_textv;
	private ScrollView mScrollView;
	private ImageView mAnimation;
	/**
	 * Written by done just before it posts HIDE_REFRESH, which reads it to choose between the
	 * content and the empty panel.
	 */
	private boolean isEmpty;
	private String emptyText = "";

	public PullDownLinearLayout(final Context context) {
		super(context);
		mContext = context;
		initHeader(context);
	}

	public PullDownLinearLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initHeader(context);
	}

	private void initHeader(final Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		View headerview = LayoutInflater.from(context).inflate(R.layout.pulldownlayout, null);
		addView(headerview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The context must be an Activity or this cast throws. Example thresholds: a 1920 px
		// screen gives 240, which is over 200, so 180; a 1280 px screen gives 160.
		WindowManager manager = ((Activity) context).getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		int height = outMetrics.heightPixels;
		if ((height / 8) > 200) {
			DEFAULT_HEADERVIEW_HEIGHT = 180;
		} else {
			DEFAULT_HEADERVIEW_HEIGHT = (height / 8);
		}

		mScrollView = (ScrollView) headerview.findViewById(R.id.pulldownlayout_scrollview);
		mScrollView.setOnTouchListener(new OnTouchListener() {// keeps this layout allowed to intercept the scroll view's touches

					@Override public boolean onTouch(View v, MotionEvent event) {
						requestDisallowInterceptTouchEvent(false);
						return false;
					}
				});

		mHeaderLayout = (RelativeLayout) headerview.findViewById(R.id.pulldown_header_layout);
		mContentLayout = (LinearLayout) headerview.findViewById(R.id.pulldownlayout_content_layout);
		// Content stays hidden until done(false) reveals it.
		mContentLayout.setVisibility(View.GONE);

		mHeaderParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mHeaderParams.height = 0;
		mHeaderLayout.setLayoutParams(mHeaderParams);

		mHeader_arrow = (ImageView) headerview.findViewById(R.id.pulldown_header_arrow);
		mHeader_arrow.setVisibility(View.VISIBLE);
		mHeader_txtv = (TextView) headerview.findViewById(R.id.pulldown_header_text);
		mHeader_txtv.setText(mContext.getString(R.string.pulldown_text1));
		mHeader_date = (TextView) headerview.findViewById(R.id.pulldown_header_date);
		mHeader_date.setVisibility(View.VISIBLE);
		mHeader_date.setText(mContext.getString(R.string.pulldown_text3) + mDateFormat.format(new Date(System.currentTimeMillis())));
		mHeader_probar = (ProgressBar) headerview.findViewById(R.id.pulldown_header_loading);
		mHeader_probar.setVisibility(View.GONE);

		mRotateOTo180Animation = new RotateAnimation(0.0f, 180.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateOTo180Animation.setDuration(250);
		// fillAfter keeps the arrow at its final angle after the rotation ends, so it stays
		// flipped while the user holds the drag.
		mRotateOTo180Animation.setFillAfter(true);

		mRotate180To0Animation = new RotateAnimation(180.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotate180To0Animation.setDuration(250);
		mRotate180To0Animation.setFillAfter(true);

		mEmpty_layout = (LinearLayout) headerview.findViewById(R.id.pulldownlayout_empty_layout);
		mEmpty_textv = (TextView) headerview.findViewById(R.id.pulldownlayout_empty_textv);
		mProgress_layout = (LinearLayout) headerview.findViewById(R.id.pulldownlayout_progress_layout);
		mAnimation = (ImageView) headerview.findViewById(R.id.pulldownlayout_animation);
		Button refresh = (Button) headerview.findViewById(R.id.pulldownlayout_refresh_btn);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// With a network, this starts the same loading state as execute. Without one,
				// execute re-checks, and while still offline it shows the empty panel with the
				// network error text before the dialog.
				if (NetworkUtil.isAvailable(mContext)) {
					mProgress_layout.setVisibility(View.VISIBLE);
					mEmpty_layout.setVisibility(View.GONE);
					startOrStopAnim();
					if (mOnPullDownListener != null) {
						mOnPullDownListener.onRefresh();
					}
				} else {
					execute();
					DialogUtil.showDialog((Activity) mContext, 0, mContext.getString(R.string.networkerror), 0, null);
				}
			}
		});
		setHeaderViewHeight();
	}

	private void startOrStopAnim() {
		// The background must be an AnimationDrawable. Stopping before starting makes the
		// animation restart from its first frame even if it was already running.
		AnimationDrawable anim = (AnimationDrawable) mAnimation.getBackground();
		if (mProgress_layout.getVisibility() == View.VISIBLE) {
			anim.stop();
			anim.start();
		} else {
			anim.stop();
		}
	}

	private void setHeaderViewHeight() {
		// Applying the params again is what makes the layout pick up a height changed elsewhere;
		// negative heights are floored to zero first.
		if (mHeaderParams.height < 0) {
			mHeaderParams.height = 0;
		}
		mHeaderLayout.setLayoutParams(mHeaderParams);
	}

	private void checkHeaderViewState() {
		// Comparing against the current text means each rotation starts only once per threshold
		// crossing, not on every move event.
		if (mHeaderParams.height >= DEFAULT_HEADERVIEW_HEIGHT) {
			if (!mHeader_txtv.getText().toString().equals(mContext.getString(R.string.pulldown_text2))) {
				mHeader_txtv.setText(mContext.getString(R.string.pulldown_text2));
				mHeader_arrow.startAnimation(mRotateOTo180Animation);
			}
		} else {
			if (!mHeader_txtv.getText().toString().equals(mContext.getString(R.string.pulldown_text1))) {
				mHeader_txtv.setText(mContext.getString(R.string.pulldown_text1));
				mHeader_arrow.startAnimation(mRotate180To0Animation);
			}
		}
	}

	/**
	 * Every branch returns false, so children such as the scroll view still receive the whole
	 * gesture; this method only observes it.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A third of the drag plus 10. For example, a 300 px drag gives 100 + 10 = 110; with a
			// 180 threshold a drag of about 510 px is needed. Upward drags give negative values
			// that are clamped to 0.
			int offy = (int) ((ev.getY() - mDownY) / 3);
			if (offy != 0 && !mIsRefresh) {
				mHeaderParams.height = offy + INCREMENTAL;
				if (mHeaderParams.height < 0) {
					mHeaderParams.height = 0;
				}
				if (mHeaderParams.height < 0) {
					return false;
				}
				setHeaderViewHeight();
				checkHeaderViewState();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release with a collapsed header, or during a refresh, starts no animation.
			if (mHeaderParams.height <= 0) {
				return false;
			}
			if (mIsRefresh) {
				return false;
			}

			Timer timer;
			// Below the threshold the header slides shut; at or above it, the header settles at
			// the threshold and starts a refresh.
			int off = mHeaderParams.height - DEFAULT_HEADERVIEW_HEIGHT;
			if (off < 0) {
				timer = new Timer(true);
				timer.scheduleAtFixedRate(new HideHeaderViewTask(), 0, INCREMENTAL);// 开启定时器
			} else {
				timer = new Timer(true);
				timer.scheduleAtFixedRate(new ShowHeaderViewTask(), 0, INCREMENTAL);// 开启定时器
			}
			break;
		}
		return false;
	}

	/**
	 * Runs on the timer thread and only changes the params; the handler applies them. Example with
	 * threshold 180 and height 215: 205, 195, 185, then 175 is clamped to 180, and the refresh
	 * starts on that fourth tick.
	 */
	class ShowHeaderViewTask extends TimerTask {
		@Override public void run() {
			mHeaderParams.height -= INCREMENTAL;
			if (mHeaderParams.height < DEFAULT_HEADERVIEW_HEIGHT) {
				mHeaderParams.height = DEFAULT_HEADERVIEW_HEIGHT;
			}
			mHandler.sendEmptyMessage(SET_HEADER_HEIGHT);
			if (mHeaderParams.height == DEFAULT_HEADERVIEW_HEIGHT) {
				if (!mIsRefresh) {
					// The flag is set here, before SHOW_REFRESH is handled, so drags during the
					// slide-in cannot restart it.
					mIsRefresh = true;
					mHandler.sendEmptyMessage(SHOW_REFRESH);
				}
				cancel();
			}
		}
	}

	/**
	 * Example: height 95 goes 85, 75 and so on down to 5, then -5 is clamped to 0 and the task
	 * cancels after ten ticks.
	 */
	class HideHeaderViewTask extends TimerTask {
		@Override public void run() {
			mHeaderParams.height -= INCREMENTAL;
			if (mHeaderParams.height < 0) {
				mHeaderParams.height = 0;
			}
			mHandler.sendEmptyMessage(SET_HEADER_HEIGHT);
			if (mHeaderParams.height == 0) {
				cancel();
			}
		}
	}

	/**
	 * Created during construction, so it runs messages on the thread that built the view; the
	 * timer tasks and done reach the UI through it.
	 */
	private Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_REFRESH:
				// Clearing the fill-after rotation before hiding lets the arrow reappear unrotated
				// after the refresh.
				mHeader_arrow.clearAnimation();
				mHeader_arrow.setVisibility(View.INVISIBLE);
				mHeader_probar.setVisibility(View.VISIBLE);
				if (mOnPullDownListener != null) {
					mOnPullDownListener.onRefresh();
				}
				break;
			case HIDE_REFRESH:
				mProgress_layout.setVisibility(View.GONE);
				startOrStopAnim();
				if (isEmpty) {
					mContentLayout.setVisibility(View.GONE);
					mEmpty_layout.setVisibility(View.VISIBLE);
					mEmpty_textv.setText(emptyText);
				} else {
					mEmpty_layout.setVisibility(View.GONE);
					mContentLayout.setVisibility(View.VISIBLE);
				}
				// Collapses the header directly, without the stepped animation.
				mHeaderParams.height = 0;
				setHeaderViewHeight();
				mHeader_arrow.setVisibility(View.VISIBLE);
				mHeader_probar.setVisibility(View.GONE);
				mHeader_date.setText(mContext.getString(R.string.pulldown_text3) + mDateFormat.format(new Date(System.currentTimeMillis())));
				mHeader_txtv.setText(mContext.getString(R.string.pulldown_text1));
				// Only after this is cleared do pulls start new refreshes again.
				mIsRefresh = false;
				break;
			case SET_HEADER_HEIGHT:
				// Applies a height computed on the timer thread.
				setHeaderViewHeight();
				break;
			default:
				break;
			}
		}
	};

	public View setContentView(int id) {
		// Each call adds another inflated view to the content area. Because the parent is null,
		// the root's own layout attributes are not applied.
		View viewContent = LayoutInflater.from(mContext).inflate(id, null);
		mContentLayout.addView(viewContent);
		mContentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mContentLayout.setLayoutParams(mContentParams);
		return viewContent;
	}

	public interface OnPullDownListener {

		void onRefresh();
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	public void setEmptyText(String str) {
		emptyText = str;
	}

	public void execute() {
		// Loading begins only when a listener is set. Offline, the empty panel shows the network
		// error text instead of the custom empty text.
		if (NetworkUtil.isAvailable(mContext)) {
			if (mOnPullDownListener != null) {
				mProgress_layout.setVisibility(View.VISIBLE);
				mEmpty_layout.setVisibility(View.GONE);
				startOrStopAnim();
				if (mOnPullDownListener != null) {
					mOnPullDownListener.onRefresh();
				}
			}
		} else {
			mProgress_layout.setVisibility(View.GONE);
			mEmpty_layout.setVisibility(View.VISIBLE);
			mEmpty_textv.setText(mContext.getString(R.string.networkerror));
		}
	}

	/**
	 * Ends a refresh. The work is posted to the handler, so this may be called off the UI thread;
	 * until it is called after a pull, mIsRefresh stays true and further pulls are ignored.
	 */
	public void done(boolean empty) {
		isEmpty = empty;
		mHandler.sendEmptyMessage(HIDE_REFRESH);
	}
}
