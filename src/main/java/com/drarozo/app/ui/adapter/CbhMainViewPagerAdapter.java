/*
 * Serves a fixed list of fragments as pager pages, and keeps a parallel list of tab ids so a page
 * position can be mapped back to the tab that shows it.
 */
package com.drarozo.app.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面的页面，每页对应一个Tab的id
 */
public class CbhMainViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    /**
     * Filled by addTab in page order, so position i maps to the i-th id added. After addTab(7) and
     * addTab(9), position 1 gives 9 and position 2 gives null. Its length does not depend on the
     * fragment count.
     */
    private List<Integer> tabIds = new ArrayList<>();

    public CbhMainViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public void addTab(int id) {
        tabIds.add(id);
    }

    /**
     * @return 该位置的Tab id，位置无效时为null
     */
    public Integer getIdForPosition(int position) {
        if (position < 0 || position >= tabIds.size()) {
            return null;
        }
        return tabIds.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
