package com.gartavan.camera.v2.base;

import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

/**
 * Base of the activities that host fragments; subclasses name the container id and the first
 * fragment (@DefaultFirstFragment).
 */
public abstract class BaseFragmentActivity extends QMUIFragmentActivity {
}
