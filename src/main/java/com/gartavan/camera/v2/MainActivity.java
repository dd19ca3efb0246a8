/*
 * Main fragment host that starts on HomeFragment, initialises Umeng analytics when created and, if
 * AdSdk reports ads as enabled, shows an interstitial half a second later. A back press while
 * HomeFragment is current shows an interstitial together with a bottom sheet asking whether to
 * leave; any other fragment gets the normal back handling of the base class.
 */
package com.gartavan.camera.v2;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.gartavan.camera.R;
import com.gartavan.camera.ad.AdSdk;
import com.gartavan.camera.v2.base.BaseFragmentActivity;
import com.gartavan.camera.v2.fragment.HomeFragment;
import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.umeng.commonsdk.UMConfigure;

@DefaultFirstFragment(HomeFragment.class)
public class MainActivity extends BaseFragmentActivity {

    /**
     * Supplies the container view id that the base fragment activity asks its subclasses for.
     */
    @Override
    protected int getContextViewId() {
        return R.id.zjz;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registers as a phone device type; the last argument, the push secret, is passed as null.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "huawei免费证件照片",
                UMConfigure.DEVICE_TYPE_PHONE, null);

        if (AdSdk.getInstance().isAdOpen()) {
            // The Handler is created on the main thread here, so the delayed ad call runs on the
            // UI thread 500 ms after onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdSdk.getInstance().showNewInter(MainActivity.this);
                }
            }, 500);

        }
    }


    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentFragment();
        // Exact class comparison, not instanceof: a subclass of HomeFragment would fall through to
        // normal back handling.
        if (currentFragment.getClass() == HomeFragment.class) {
            //展示插屏广告  然后点击退出 退出应用
            showInterstitialAdWhenExit();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The interstitial and the sheet are requested together; the app only closes if the user taps
     * the exit view, while the cancel view just dismisses the sheet.
     */
    private void showInterstitialAdWhenExit() {
        AdSdk.getInstance().showInterAd(this);
        QMUIBottomSheet bottomSheet = new QMUIBottomSheet(this);
        bottomSheet.addContentView(R.layout.header_layout);
        bottomSheet.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismiss();
            }
        });
        bottomSheet.findViewById(R.id.tv_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismiss();
                // The sheet is dismissed before finishing, and finishAfterTransition lets any exit
                // transition play before the activity finishes.
                ActivityCompat.finishAfterTransition(MainActivity.this);
            }
        });
        bottomSheet.show();
    }


}
