/*
 * Ties a ViewPager to a list of fragments. The constructor installs this object both as the
 * pager's adapter and as its page-change listener. Of the three page callbacks only selection does
 * anything: it forwards the position to an optional OnExtraPageChangeListener.
 */
package com.daltalin.swipe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * The pager's adapter: FragmentAdapter's list-backed pages, set on the pager by the constructor,
 * and every selected page handed to the extra listener.
 */
public class FragmentViewPagerAdapter extends FragmentAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Null until set; pages selected before then are not reported to anyone.
     */
    private OnExtraPageChangeListener onExtraPageChangeListener;

    public FragmentViewPagerAdapter(FragmentManager fm, ViewPager viewPager, ArrayList<Fragment> fragments) {
        super(fm, fragments);
        // Because the constructor registers the adapter, it is already live on the pager when the
        // caller gets it back. A listener set later still catches every later selection, since
        // onPageSelected reads the field each time.
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void setOnExtraPageChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
        this.onExtraPageChangeListener = onExtraPageChangeListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (onExtraPageChangeListener != null) {
            onExtraPageChangeListener.onExtraPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Overridden by the activity, which calls through super.
     */
    public static class OnExtraPageChangeListener {
        /**
         * Being a class and not an interface, a subclass overrides only this one method; the
         * default does nothing.
         */
        public void onExtraPageSelected(int i) {
        }
    }
}
