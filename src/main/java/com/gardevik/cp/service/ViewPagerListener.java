package com.gardevik.cp.service;

import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabWidget;

/**
 *
 * This ViewPagerListener is used to listen the viewpager for cloud fragment on page changed.
 *
 */
public class ViewPagerListener implements ViewPager.OnPageChangeListener, Runnable {

    // the index of current cloud fragment
    private int mCurrentIndex;

    // the handler used to post the page change.
    private Handler mHandler;

    // the instance of fragment tab host.
    private FragmentTabHost mTabHost;

    // the instance of image view.
    private ImageView mAnimImageView;

    // the place where animation anchor begin to move.
    private int mOffset;
    private int mOne, mTwo;

    // the place where animation anchor end to move.
    private int mThree;

    // the index of before fragment.
    private int mBeforeIndex;

    public ViewPagerListener(FragmentTabHost tabhost, ImageView iv, int imageViewWidth,
            int defaultWidth) {
        super();
        mTabHost = tabhost;
        mHandler = new Handler();
        mAnimImageView = iv;
        mOne = mOffset = imageViewWidth;
        mOne = 3 * mOffset + defaultWidth;
        mTwo = 2 * mOne - mOffset;
        mThree = 3 * mOne - 2 * mOffset;
        Animation animation = new TranslateAnimation(mOffset, mOffset, 0, 0);
        startAnimation(animation);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentIndex = position;
        mHandler.postDelayed(this, 0);
    }

    @Override
    public void run() {
        calculate(mCurrentIndex);
    }

    /** calculate the animation start point and end point.
     * @param index the selected page index
     */
    public void calculate(int index) {
        Animation animation = null;
        // set the current tab. every tab is represent the different
        // fragment.
        setCurrentTab(index);
        switch (index) {
            case 0:
                if (mBeforeIndex == 1) {
                    animation = new TranslateAnimation(mOne, mOffset, 0, 0);
                } else if (mBeforeIndex == 2) {
                    animation = new TranslateAnimation(mTwo, mOffset, 0, 0);
                } else if (mBeforeIndex == 3) {
                    animation = new TranslateAnimation(mThree, mOffset, 0, 0);
                }
                break;

            case 1:
                if (mBeforeIndex == 0) {
                    animation = new TranslateAnimation(mOffset, mOne, 0, 0);
                } else if (mBeforeIndex == 2) {
                    animation = new TranslateAnimation(mTwo, mOne, 0, 0);
                } else if (mBeforeIndex == 3) {
                    animation = new TranslateAnimation(mThree, mOne, 0, 0);
                }
                break;

            case 2:
                if (mBeforeIndex == 0) {
                    animation = new TranslateAnimation(mOffset, mTwo, 0, 0);
                } else if (mBeforeIndex == 1) {
                    animation = new TranslateAnimation(mOne, mTwo, 0, 0);
                } else if (mBeforeIndex == 3) {
                    animation = new TranslateAnimation(mThree, mTwo, 0, 0);
                }
                break;

            case 3:
                if (mBeforeIndex == 0) {
                    animation = new TranslateAnimation(mOffset, mThree, 0, 0);
                } else if (mBeforeIndex == 1) {
                    animation = new TranslateAnimation(mOne, mThree, 0, 0);
                } else if (mBeforeIndex == 2) {
                    animation = new TranslateAnimation(mTwo, mThree, 0, 0);
                }
                break;

            default:
                break;
        }
        mBeforeIndex = index;
        startAnimation(animation);
    }

    /**
     * Sets the current tab.
     *
     * @param index the index
     */
    private void setCurrentTab(int index) {
        if (mTabHost.getCurrentTab() != index) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(index);
            widget.setDescendantFocusability(oldFocusability);
        }
    }

    /**
     * Start animation where moving the image view to the specify place.
     *
     * @param animation the animation object.
     */
    private void startAnimation(Animation animation) {
        if (animation != null) {
            animation.setFillAfter(true);
            animation.setDuration(300);
            mAnimImageView.startAnimation(animation);
        }
    }

}
