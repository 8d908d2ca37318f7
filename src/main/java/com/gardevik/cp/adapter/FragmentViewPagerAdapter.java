/*
 * Supplies a ViewPager with pages backed by a fixed list of fragments, using each fragment's root
 * view as the page, and also serves as the pager's page-change listener. instantiateItem adds a
 * fragment to the FragmentManager on first use and attaches its view. destroyItem only detaches
 * the view, so fragments stay added. onPageSelected pauses the previous fragment, resumes the new
 * one, tracks the current index and forwards page events to an optional OnExtraPageChangeListener.
 */
package com.gardevik.cp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 碎片ViewPager适配器
 */
public class FragmentViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Changed only in onPageSelected. It starts at 0, so the first switch pauses fragment 0.
     */
    private int currentPageIndex = 0;//当前索引位置
    private List<Fragment> fragments; // 每个Fragment对应一个Page
    private FragmentManager fragmentManager;
    /**
     * Indexed by position in getPageTitle, so it needs at least as many entries as there are
     * fragments.
     */
    private final String[] titles;
    private OnExtraPageChangeListener onExtraPageChangeListener; // ViewPager扩展功能

    public FragmentViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, String[] tities) {
        this.fragments = fragments;
        this.fragmentManager = fragmentManager;
        this.titles = tities;
    }


    @Override
    public int getCount() {
        return fragments.size();
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; the fragment stays added, and instantiateItem reattaches the
        // same view later.
        container.removeView(fragments.get(position).getView());
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = fragments.get(position);
        if (!fragment.isAdded()) { // 如果fragment还没有added
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Added with no container id, tagged with its simple class name, so two fragments of
            // one class share a tag.
            ft.add(fragment, fragment.getClass().getSimpleName());
            ft.commit();
            // Runs the add immediately, so the fragment's view is expected to exist on the next
            // step.
            fragmentManager.executePendingTransactions();
        }
        // Skips addView when the view already has a parent, such as a page that was not destroyed.
        if (fragment.getView().getParent() == null) {
            container.addView(fragment.getView());
        }
        // The view itself is the page key, matched by identity in isViewFromObject.
        return fragment.getView();
    }



    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * ViewPager扩展功能
     */
    static class OnExtraPageChangeListener {
        /**
         * Every callback is empty, so a subclass overrides only the ones it needs.
         */
        public void onExtraPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onExtraPageSelected(int position) {
        }

        public void onExtraPageScrollStateChanged(int state) {
        }
    }

    public OnExtraPageChangeListener getOnExtraPageChangeListener() {
        return onExtraPageChangeListener;
    }

    public void setOnExtraPageChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
        this.onExtraPageChangeListener = onExtraPageChangeListener;
    }

    /**
     * ViewPager.OnPageChangeListener
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (onExtraPageChangeListener != null) {
            onExtraPageChangeListener.onExtraPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {

        // onPause and onResume are called directly on the fragments, not through the
        // FragmentManager. The new page is resumed only if it is already added.
        fragments.get(currentPageIndex).onPause(); // 调用切换前Fragment的onPause()
        if (fragments.get(position).isAdded()) {
            fragments.get(position).onResume(); // 调用切换后Fragment的onResume()
        }
        // Updated after the pause, so the next selection pauses this page.
        currentPageIndex = position;
        if (onExtraPageChangeListener != null) {
            onExtraPageChangeListener.onExtraPageSelected(position);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (onExtraPageChangeListener != null) {
            onExtraPageChangeListener.onExtraPageScrollStateChanged(state);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }
}
