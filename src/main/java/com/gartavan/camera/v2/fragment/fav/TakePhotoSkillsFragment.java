/*
 * Shows a titled top bar above a web view that loads a page bundled in the app's assets.
 * onCreateView inflates the layout and binds both views before initTopBar and initWeb run, since
 * both need the views to be non-null.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartavan.camera.R;
import com.gartavan.camera.v2.base.BaseFragment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.webview.QMUIWebView;

public class TakePhotoSkillsFragment extends BaseFragment {

    @BindView(R.id.tps_topbar)
    QMUITopBarLayout mTopBar;
    @BindView(R.id.tps_web)
    QMUIWebView mWeb;

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_take_photo_skills, null);
        ButterKnife.bind(this, root);
        initTopBar();
        initWeb();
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
        // The title comes from a string resource, so it follows the device locale.
        mTopBar.setTitle(getResources().getString(R.string.take_photo_skills));
    }

    private void initWeb() {
        mWeb.loadUrl("file:///android_asset/tps.html");
    }
}
