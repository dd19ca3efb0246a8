/*
 * Binds the two TextViews of a SizeAdapter.VH from its row view by resource id and clears them
 * again on unbind. If a view is missing or has the wrong type, findRequiredViewAsType fails during
 * construction.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartavan.camera.R;

public class SizeAdapter$VH_ViewBinding implements Unbinder {
  private SizeAdapter.VH target;

  public SizeAdapter$VH_ViewBinding(SizeAdapter.VH target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.size_item_title, "field 'title'", TextView.class);
    target.size = Utils.findRequiredViewAsType(source, R.id.size_item_size, "field 'size'", TextView.class);
  }

  @Override
  public void unbind() {
    SizeAdapter.VH target = this.target;
    // A second unbind is rejected because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.size = null;
  }
}
