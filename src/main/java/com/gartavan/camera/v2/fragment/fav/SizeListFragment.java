/*
 * Presents the two size catalogues as swipeable pages below a top bar with a back button and a
 * two-tab strip. onCreateView binds the views, then runs initTopBar and initTabAndPage. The pager
 * gets its adapter before the starting page is chosen, and the tab segment is linked to the pager
 * last, so tabs track page changes. The argument given to newInstance picks which page shows
 * first.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartavan.camera.R;
import com.gartavan.camera.v2.base.BaseFragment;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class SizeListFragment extends BaseFragment {

    /**
     * Page selectors. They have the same values as SizeFragment's constants but are declared
     * separately.
     */
    public static final int SIGN = 0;
    public static final int ID = 1;
    private static final String ARG_PARAMS = "arg_params";

    @BindView(R.id.size_list_topbar)
    QMUITopBarLayout mTopBar;
    @BindView(R.id.size_list_tab_segment)
    QMUITabSegment mTabSegment;
    @BindView(R.id.size_list_view_pager)
    ViewPager viewPager;

    /**
     * Stays SIGN, the first page, when no arguments bundle was set.
     */
    private int arg = SIGN;

    public static SizeListFragment newInstance(int arg) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PARAMS, arg);
        SizeListFragment fragment = new SizeListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_size_list, null);
        ButterKnife.bind(this, root);
        initTopBar();
        initTabAndPage();
        return root;
    }

    private void initTopBar() {
        //返回按钮
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
    }

    private void initTabAndPage() {
        // The child fragment manager is used because the pages are nested inside this fragment,
        // which ties their lifecycle to this one.
        SizeListFragmentAdapter adapter = new SizeListFragmentAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        Bundle bundle = getArguments();
        if (null != bundle) {
            arg = bundle.getInt(ARG_PARAMS, SIGN);
        }
        // Any argument other than SIGN opens the second page; false skips the scroll animation on
        // first show.
        if (arg != SIGN) {
            viewPager.setCurrentItem(1, false);
        } else {
            viewPager.setCurrentItem(0, false);
        }

        mTabSegment.setHasIndicator(true);
        mTabSegment.setDefaultSelectedColor(getResources().getColor(R.color.home_tab_selected_color));
        // Tabs are added in the adapter's page order: the first tab maps to position 0 (SIGN) and
        // the second to position 1 (ID). Passing false to setupWithViewPager keeps these tabs
        // instead of taking titles from the adapter.
        mTabSegment.addTab(new QMUITabSegment.Tab(getString(R.string.tabSegment_item_1_title)));
        mTabSegment.addTab(new QMUITabSegment.Tab(getString(R.string.tabSegment_item_2_title)));
        mTabSegment.setupWithViewPager(viewPager, false);
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);
    }
}
