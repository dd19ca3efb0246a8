package com.gartavan.camera.v2.base;

import com.qmuiteam.qmui.arch.QMUIFragment;

/**
 * Base of every fragment in the app; each builds its view in onCreateView().
 */
public abstract class BaseFragment extends QMUIFragment {
}
