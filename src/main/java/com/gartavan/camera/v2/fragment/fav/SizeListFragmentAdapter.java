/*
 * Supplies the two pages of SizeListFragment. Position 0 builds a SizeFragment for the SIGN
 * catalogue, and any other position builds one for ID. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets
 * only the visible page reach the resumed state.
 */
package com.gartavan.camera.v2.fragment.fav;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SizeListFragmentAdapter extends FragmentPagerAdapter {

    public SizeListFragmentAdapter(FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return SizeFragment.newInstance(SizeFragment.SIGN);
        } else {
            return SizeFragment.newInstance(SizeFragment.ID);
        }
    }

    @Override
    public int getCount() {
        // Must match the number of tabs SizeListFragment adds.
        return 2;
    }
}
