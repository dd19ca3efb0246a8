/*
 * Resolves the top bar and web view of TakePhotoSkillsFragment by id on construction, throwing if
 * either is missing or has the wrong type. On unbind it sets both fields and its own target to
 * null.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gartavan.camera.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.webview.QMUIWebView;

public class TakePhotoSkillsFragment_ViewBinding implements Unbinder {
  private TakePhotoSkillsFragment target;

  public TakePhotoSkillsFragment_ViewBinding(TakePhotoSkillsFragment target, View source) {
    this.target = target;

    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.tps_topbar, "field 'mTopBar'", QMUITopBarLayout.class);
    target.mWeb = Utils.findRequiredViewAsType(source, R.id.tps_web, "field 'mWeb'", QMUIWebView.class);
  }

  @Override
  public void unbind() {
    TakePhotoSkillsFragment target = this.target;
    // Guards against a repeated unbind, since target is already null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mWeb = null;
  }
}
