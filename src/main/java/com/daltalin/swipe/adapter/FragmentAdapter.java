/*
 * Serves a caller-supplied list of fragments as pager pages, with both page count and page content
 * read straight from that list, which is kept by reference.
 */
package com.daltalin.swipe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentPagerAdapter {

    ArrayList<Fragment> fragments;

    public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> list) {
        super(fm);
        this.fragments = list;
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be within 0 to size minus one, or the list throws.
        Fragment fragment = fragments.get(position);
        Log.e("Fragment", position + "");

        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


}
