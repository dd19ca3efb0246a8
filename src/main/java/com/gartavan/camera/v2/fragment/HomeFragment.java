/*
 * Builds the home screen as a two-page ViewPager driven by a tab bar. Page 0 is PhotoFragment
 * under the 首页 tab and page 1 is ShopFragment under 商家. Tabs and pages are matched by position, so
 * the order of the addTab calls must follow the order in getItem.
 */
package com.gartavan.camera.v2.fragment;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gartavan.camera.R;
import com.gartavan.camera.v2.base.BaseFragment;
import com.qmuiteam.qmui.widget.QMUITabSegment;

/**
 * MainActivity's first fragment: the Home tab (PhotoFragment) and the Shop tab (ShopFragment)
 * in a pager under a tab bar.
 */
public class HomeFragment extends BaseFragment {

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home, null);
        ViewPager viewPager = root.findViewById(R.id.home_view_pager);
        QMUITabSegment tabSegment = root.findViewById(R.id.home_tab_segment);
        // The child fragment manager ties the pages to this fragment's lifecycle. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new PhotoFragment() : new ShopFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        tabSegment.setHasIndicator(true);
        tabSegment.setDefaultSelectedColor(getResources().getColor(R.color.home_tab_selected_color));
        tabSegment.addTab(new QMUITabSegment.Tab("首页"));
        tabSegment.addTab(new QMUITabSegment.Tab("商家"));
        // Passing false keeps the two tabs added above instead of taking titles from the adapter,
        // which defines none.
        tabSegment.setupWithViewPager(viewPager, false);
        // MODE_FIXED makes the two tabs share the bar's width.
        tabSegment.setMode(QMUITabSegment.MODE_FIXED);
        return root;
    }
}
