/*
 * Fills a launch-screen container with a splash ad from TT or GDT and tells the SplashLister when
 * to move on. showSplash fetches the SPLASH position from AdNet and calls enterMain at once if no
 * usable main position comes back; otherwise loadAd sends the main position to its platform.
 * Main-path failures go to loadAdFailBack, which loads the fallback position or enters main when
 * there is none. Fallback-path failures go straight to enterMain. A closed TT splash leads to
 * enterMain, while a dismissed GDT splash calls onADDismissed. errCnt is shared by both TT init
 * paths.
 */
package com.gartavan.camera.ad;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class AdSplash {
    Activity context;
    SplashLister splashLister;
    ViewGroup adContainer;
    /**
     * Counts TT init failures across the main and fallback paths; only the first failure gets a
     * retry.
     */
    int errCnt = 0;

    public AdSplash(Activity context, SplashLister splashLister, ViewGroup adContainer) {
        this.context = context;
        this.splashLister = splashLister;
        this.adContainer = adContainer;
    }


    public void showSplash() {
        AdNet.getAdPos(AdPosConst.SPLASH, new AdNet.AdPos() {
            @Override
            public void adPosId(AdNewConfig adNewConfig) {
                // A null posId also counts as missing here, and the listener is told to enter main
                // so the launch flow moves on.
                if (adNewConfig == null || adNewConfig.mainPosId == null || adNewConfig.mainPosId.posId == null) {
                    splashLister.enterMain();
                    return;
                }
                mainPosId = adNewConfig.mainPosId;
                fallbackPosId = adNewConfig.fallbackPosId;
                loadAd();
            }
        });
    }

    /**
     * Set only by showSplash before loadAd runs; loadAd and loadAdFailBack read these fields
     * instead of taking arguments.
     */
    AdNewConfig.AdPosId mainPosId;
    AdNewConfig.AdPosId fallbackPosId;

    private void loadAd() {
        // A platform other than 1 or 2 loads nothing and calls no listener method.
        if (mainPosId != null) {
            if (mainPosId.platform == 1) {
                loadTTAd(mainPosId.openAppId, mainPosId.posId);
            }
            if (mainPosId.platform == 2) {
                loadQQAd(mainPosId.openAppId, mainPosId.posId);
            }
        }
    }

    /**
     * Called from the main path's failure callbacks; with no fallback configured it ends the
     * splash by entering main.
     */
    private void loadAdFailBack() {
        if (fallbackPosId != null) {
            if (fallbackPosId.platform == 1) {
                loadTTAdFailBack(fallbackPosId.openAppId, fallbackPosId.posId);
            }
            if (fallbackPosId.platform == 2) {
                loadQQAdFailBack(fallbackPosId.openAppId, fallbackPosId.posId);
            }
        } else {
            splashLister.enterMain();
        }
    }

    private void loadQQAdFailBack(String openAppId, String adPositionId) {
        GDTAdSdk.init(context, openAppId);//应用id
        SplashAD splashAD = new SplashAD(context, adPositionId, new SplashADListener() {

            @Override
            public void onADDismissed() {
                splashLister.onADDismissed();
            }

            @Override
            public void onNoAD(AdError adError) {
                // There is no further position to try after the fallback, so a no-ad result enters
                // main.
                splashLister.enterMain();
            }

            @Override
            public void onADPresent() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADLoaded(long l) {

            }
        });
        //拉取并展示全屏广告
        splashAD.fetchFullScreenAndShowIn(adContainer);
    }


    private void loadQQAd(String openAppId, String adPositionId) {
        GDTAdSdk.init(context, openAppId);
        SplashAD splashAD = new SplashAD(context, adPositionId, new SplashADListener() {

            @Override
            public void onADDismissed() {
                // Dismissal on both GDT paths is reported through onADDismissed, not enterMain.
                splashLister.onADDismissed();
            }

            @Override
            public void onNoAD(AdError adError) {
                // A no-ad result on the main GDT request moves on to the fallback position.
                loadAdFailBack();
            }

            @Override
            public void onADPresent() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADLoaded(long l) {

            }
        });
        // fetchFullScreenAndShowIn both loads and displays in adContainer, so no separate show
        // step follows.
        splashAD.fetchFullScreenAndShowIn(adContainer);

    }

    /**
     * The main TT request sizes the express view in dp of the full screen, as the fallback request
     * does.
     */
    private void loadTTAd(String openAppId, String posId) {
        // Sizes are read before init so the anonymous callback can capture them as effectively
        // final locals.
        float splashWidthDp = UIUtils.getScreenWidthDp(context);
        float splashHeightDp = UIUtils.px2dip(context, UIUtils.getScreenHeight(context));
        AdSdk.initTTSDK(context, openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // The trailing 3000 passed to loadSplashAd is the load timeout in milliseconds.
                TTAdSdk.getAdManager().createAdNative(context).loadSplashAd(new AdSlot.Builder().setCodeId(posId)
                        .setExpressViewAcceptedSize(splashWidthDp, splashHeightDp)//单位是dp
                        .build(), new TTAdNative.CSJSplashAdListener() {
                    @Override
                    public void onSplashRenderSuccess(CSJSplashAd ad) {
                        // Skips all view work when there is no container, the activity is
                        // finishing or no ad object came back; no listener method is called in
                        // that case.
                        if (adContainer == null || context.isFinishing() || ad == null) {
                            return;
                        }
                        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                            @Override
                            public void onSplashAdShow(CSJSplashAd csjSplashAd) {

                            }

                            @Override
                            public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {

                                // The close type i is ignored; every close enters main.
                                splashLister.enterMain();
                            }

                            @Override
                            public void onSplashAdClick(CSJSplashAd csjSplashAd) {

                            }
                        });
                        View splashView = ad.getSplashView();
                        // Clears the container and detaches splashView from any old parent first,
                        // since addView throws if the child already has a parent.
                        adContainer.removeAllViews();
                        //把SplashView 添加到ViewGroup中
                        UIUtils.removeFromParent(splashView);
                        adContainer.addView(splashView);
                    }

                    @Override
                    public void onSplashLoadSuccess() {

                    }

                    @Override
                    public void onSplashLoadFail(CSJAdError error) {
                        // Both load and render failures on the main TT request move on to the
                        // fallback position.
                        loadAdFailBack();
                    }

                    @Override
                    public void onSplashRenderFail(CSJSplashAd ad, CSJAdError csjAdError) {
                        loadAdFailBack();
                    }
                }, 3000);
            }

            @Override
            public void fail(int code, String msg) {
                // An init failure retries the same main request once; a second failure enters main
                // without trying the fallback.
                if (errCnt == 0) {
                    errCnt++;
                    loadTTAd(openAppId, posId);
                } else {
                    splashLister.enterMain();
                }
            }
        });
    }

    private void loadTTAdFailBack(String openAppId, String posId) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        float splashWidthDp = UIUtils.getScreenWidthDp(context);
        // Besides the dp express size, this request also passes the screen size in pixels as the
        // accepted image size.
        int splashWidthPx = UIUtils.getScreenWidthInPx(context);//屏幕分辨率的宽
        int splashHeightPx = UIUtils.getScreenHeight(context);//屏幕分辨率的高
        float splashHeightDp = UIUtils.px2dip(context, splashHeightPx);
        AdSdk.initTTSDK(context, openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdSdk.getAdManager().createAdNative(context).loadSplashAd(new AdSlot.Builder().setCodeId(posId)
                        .setExpressViewAcceptedSize(splashWidthDp, splashHeightDp)//单位是dp
                        .setImageAcceptedSize(splashWidthPx, splashHeightPx)
                        .build(), new TTAdNative.CSJSplashAdListener() {
                    @Override
                    public void onSplashRenderSuccess(CSJSplashAd ad) {
                        // On this path an unusable container still ends the splash by entering
                        // main.
                        if (adContainer == null || context.isFinishing()) {
                            //如果adContainer容器为空或者已经finish，不进行android的view操作

                            splashLister.enterMain();
                            return;
                        }
                        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                            @Override
                            public void onSplashAdShow(CSJSplashAd csjSplashAd) {

                            }

                            @Override
                            public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {

                                splashLister.enterMain();
                            }

                            @Override
                            public void onSplashAdClick(CSJSplashAd csjSplashAd) {

                            }
                        });
                        View splashView = ad.getSplashView();
                        adContainer.removeAllViews();
                        //把SplashView 添加到ViewGroup中
                        UIUtils.removeFromParent(splashView);
                        adContainer.addView(splashView);
                    }

                    @Override
                    public void onSplashLoadSuccess() {

                    }

                    @Override
                    public void onSplashLoadFail(CSJAdError error) {
                        // A load or render failure on the fallback has no position left to try, so
                        // it enters main.
                        splashLister.enterMain();
                    }

                    @Override
                    public void onSplashRenderFail(CSJSplashAd ad, CSJAdError csjAdError) {
                        splashLister.enterMain();
                    }
                }, 3000);
            }


            @Override
            public void fail(int code, String msg) {
                // Retries fallback init once only if errCnt is still 0; if the main TT init
                // already failed once, errCnt is 1 and this goes straight to main.
                if (errCnt == 0) {
                    errCnt++;
                    if (fallbackPosId != null) {
                        loadTTAdFailBack(openAppId, posId);
                    } else {
                        splashLister.enterMain();
                    }
                } else splashLister.enterMain();

            }
        });
    }

    /**
     * Lets AdSplash report to the launch screen: enterMain when the splash is closed or given up,
     * onADDismissed when a GDT splash is dismissed.
     */
    public interface SplashLister {
        void enterMain();

        void onADDismissed();
    }
}
