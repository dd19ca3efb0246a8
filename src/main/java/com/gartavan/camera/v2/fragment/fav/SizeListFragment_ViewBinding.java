/*
 * Fills SizeListFragment's top bar, tab segment and pager fields from the inflated layout by
 * resource id. It fails at once if any required view is missing or has another type. unbind sets
 * all three fields and its own target to null, so calling it twice throws IllegalStateException.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartavan.camera.R;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class SizeListFragment_ViewBinding implements Unbinder {
  private SizeListFragment target;

  public SizeListFragment_ViewBinding(SizeListFragment target, View source) {
    this.target = target;

    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.size_list_topbar, "field 'mTopBar'", QMUITopBarLayout.class);
    target.mTabSegment = Utils.findRequiredViewAsType(source, R.id.size_list_tab_segment, "field 'mTabSegment'", QMUITabSegment.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.size_list_view_pager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    SizeListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, which marks this binding as used up for any later
    // unbind call.
    this.target = null;

    target.mTopBar = null;
    target.mTabSegment = null;
    target.viewPager = null;
  }
}
