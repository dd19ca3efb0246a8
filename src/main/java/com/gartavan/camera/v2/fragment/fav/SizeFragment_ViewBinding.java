/*
 * Looks up the fragment's RecyclerView by id into mList on construction and sets it to null on
 * unbind; a second unbind throws IllegalStateException.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartavan.camera.R;

public class SizeFragment_ViewBinding implements Unbinder {
  private SizeFragment target;

  public SizeFragment_ViewBinding(SizeFragment target, View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.size_recycler_view, "field 'mList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SizeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mList = null;
  }
}
