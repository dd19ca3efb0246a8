/*
 * Singleton front end to the ads. The switch reads what AdNet last stored, interstitials and the
 * reward dialog are handed to AdNewInter and AdReward, and banners are loaded here. A banner first
 * asks AdNet for the BANNER position, then loads the main position through the TT or GDT SDK
 * chosen by its platform number, and after the first failure it tries the fallback position once.
 * The TT SDK is initialized on first use with the first app id it is given.
 */
package com.gartavan.camera.ad;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * The screens' entry to the ads: the switch, interstitial, reward dialog and banner.
 */
public class AdSdk {
    private static final AdSdk instance = new AdSdk();

    public static AdSdk getInstance() {
        return instance;
    }

    /**
     * The ad switch as last answered by the ad position service; off while unknown.
     */
    public boolean isAdOpen() {
        // Reads a static that AdNet.getAdPos writes on the main thread; it stays false until a
        // position request has succeeded.
        return AdNet.adOpen;
    }

    /**
     * Same as showInterAd; each call builds a new AdNewInter.
     */
    public void showNewInter(Activity activity) {
        new AdNewInter(activity).show();
    }

    public void showInterAd(Activity activity) {
        new AdNewInter(activity).show();
    }

    /**
     * Asks with title first; onRewardBack gets -1 for 取消 and 1 for 解锁.
     */
    public void showReward(Activity activity, String title, OnRewardBack onRewardBack) {
        new AdReward(activity).show(onRewardBack, title);
    }

    /**
     * Loads the BANNER position into container: the main position, then the fallback once.
     */
    public void showBanner(Activity activity, FrameLayout container) {
        // The position arrives on the main thread, so the container can be changed directly in
        // this callback.
        AdNet.getAdPos(AdPosConst.BANNER, new AdNet.AdPos() {
            @Override
            public void adPosId(AdNewConfig adNewConfig) {
                // No answer or no main position means no banner, and the container is left
                // untouched.
                if (adNewConfig == null || adNewConfig.mainPosId == null) {
                    return;
                }
                new Banner(activity, container, adNewConfig.fallbackPosId).load(adNewConfig.mainPosId);
            }
        });
    }

    /**
     * One banner request: errCnt allows a single switch from the main position to the fallback, so
     * a failing fallback does not loop.
     */
    private static class Banner {
        private final Activity activity;
        private final FrameLayout container;
        private final AdNewConfig.AdPosId fallbackPosId;
        private int errCnt = 0;

        Banner(Activity activity, FrameLayout container, AdNewConfig.AdPosId fallbackPosId) {
            this.activity = activity;
            this.container = container;
            this.fallbackPosId = fallbackPosId;
        }

        void load(AdNewConfig.AdPosId adPosId) {
            if (adPosId == null) {
                return;
            }
            // Platform 1 goes to the TT SDK and 2 to GDT; any other number, or a null fallback,
            // loads nothing.
            if (adPosId.platform == 1) {
                loadTTBanner(adPosId.openAppId, adPosId.posId);
            }
            if (adPosId.platform == 2) {
                loadQQBanner(adPosId.openAppId, adPosId.posId);
            }
        }

        /**
         * The first failure bumps errCnt to 1 and loads fallbackPosId; a later failure, which
         * comes from the fallback, stops here.
         */
        private void loadFallback() {
            if (errCnt == 0) {
                errCnt++;
                load(fallbackPosId);
            }
        }

        private void loadQQBanner(String openAppId, String posId) {
            // GDTAdSdk.init is called on every GDT banner load with that position's app id.
            GDTAdSdk.init(activity, openAppId);
            UnifiedBannerView bannerView = new UnifiedBannerView(activity, posId, new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError adError) {
                    // Removes the view added before loading, so no empty banner stays in the
                    // container.
                    container.removeAllViews();
                    loadFallback();
                }

                @Override
                public void onADReceive() {

                }
            });
            // The view is added before loadAD, so the ad shows in place once it is received.
            container.removeAllViews();
            container.addView(bannerView);
            bannerView.loadAD();
        }

        private void loadTTBanner(String openAppId, String posId) {
            initTTSDK(activity, openAppId, new TTAdSdk.InitCallback() {
                @Override
                public void success() {
                    // The accepted width is the full screen width in dp; for example 1080 px at
                    // density 2.75 gives about 392.7 dp.
                    TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(new AdSlot.Builder()
                            .setCodeId(posId)
                            .setExpressViewAcceptedSize(UIUtils.getScreenWidthDp(activity), 0)
                            .build(), new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            loadFallback();
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            if (ads == null || ads.isEmpty()) {
                                loadFallback();
                                return;
                            }
                            // Only the first returned ad is shown.
                            View bannerView = ads.get(0).getExpressAdView();
                            container.removeAllViews();
                            // Detaches the express view from any earlier parent first, since
                            // addView throws for a view that already has one.
                            UIUtils.removeFromParent(bannerView);
                            container.addView(bannerView);
                        }
                    });
                }

                @Override
                public void fail(int code, String msg) {
                    loadFallback();
                }
            });
        }
    }

    /**
     * 初始化sdk. Once initialized, the SDK is not re-initialized, so a later openAppId is ignored
     * and the first one stays in effect. The ad request runs only after start() reports success.
     */
    static void initTTSDK(Activity activity, String openAppId, TTAdSdk.InitCallback initCallback) {
        if (TTAdSdk.isInitSuccess()) {
            initCallback.success();
            return;
        }
        TTAdSdk.init(activity, new TTAdConfig.Builder()
                .appId(openAppId)
                .useMediation(false)
                .supportMultiProcess(true)
                .appName("免费证件照片").useTextureView(true).build());

        // start reports asynchronously, and either outcome is forwarded; for a banner, fail leads
        // to the fallback position.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                initCallback.success();
            }

            @Override
            public void fail(int code, String msg) {
                initCallback.fail(code, msg);
            }
        });
    }

    public interface OnRewardBack {
        void onReward(int type);
    }
}
