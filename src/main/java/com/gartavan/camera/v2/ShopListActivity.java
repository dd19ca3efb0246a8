/*
 * Hosts ShopFragment as its first fragment through the QMUI annotation, in the container whose id
 * R.id.shop it hands the base class.
 */
package com.gartavan.camera.v2;

import com.gartavan.camera.R;
import com.gartavan.camera.v2.base.BaseFragmentActivity;
import com.gartavan.camera.v2.fragment.ShopFragment;
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment;

@DefaultFirstFragment(ShopFragment.class)
public class ShopListActivity extends BaseFragmentActivity {
    @Override
    protected int getContextViewId() {
        return R.id.shop;
    }
}
