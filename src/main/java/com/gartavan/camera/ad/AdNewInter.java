/*
 * Picks an interstitial ad source for the TT_NEW_INTER position and shows it once it loads. show()
 * stores the main and fallback positions AdNet returns and may apply a one-hour throttle kept in
 * SPUtils. loadAd then sends a position to the TT SDK full-screen video or the GDT unified
 * interstitial according to its platform. A load or render failure on either path retries once
 * with the fallback position. errCnt is an instance field, so that one retry is spent once per
 * AdNewInter object, not once per show() call.
 */
package com.gartavan.camera.ad;

import android.app.Activity;

import com.blankj.utilcode.util.SPUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class AdNewInter {

    private final Activity activity;
    /**
     * Position tried after the first failure; when null, loadAd returns and nothing is shown.
     */
    AdNewConfig.AdPosId fallbackPosId;
    AdNewConfig.AdPosId mainPosId;
    UnifiedInterstitialAD iad;

    public AdNewInter(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        AdNet.getAdPos(AdPosConst.TT_NEW_INTER, new AdNet.AdPos() {
            @Override
            public void adPosId(AdNewConfig adNewConfig) {
                // Without a config or a main position this call shows nothing; the fallback is
                // never tried on its own.
                if (adNewConfig == null || adNewConfig.mainPosId == null) {
                    return;
                }
                mainPosId = adNewConfig.mainPosId;
                fallbackPosId = adNewConfig.fallbackPosId;
                // When AdNet.adLimit is set, the time stored under "NEW_INTER" gates loading: 0
                // means never recorded, otherwise more than 1*60*60*1000 = 3,600,000 ms must have
                // passed. Example: stored at 1,000,000 and now 4,500,000 gives 3,500,000, so the
                // call returns.
                if (AdNet.adLimit) {
                    long mtime = SPUtils.getInstance().getLong("NEW_INTER", 0L);
                    boolean check = mtime == 0 || System.currentTimeMillis() - mtime > 1 * 60 * 60 * 1000;
                    if (!check) {
                        return;
                    }
                    // The time is saved before loading, so a load that later fails still starts a
                    // new hour.
                    SPUtils.getInstance().put("NEW_INTER", System.currentTimeMillis());
                    loadAd(mainPosId);
                } else {
                    loadAd(mainPosId);
                }
            }
        });
    }

    private void loadAd(AdNewConfig.AdPosId adPosId) {
        if (adPosId == null) {
            return;
        }
        // Platform 1 goes to TT and 2 goes to GDT; any other value loads nothing.
        if (adPosId.platform == 1) {
            loadTTAd(adPosId.openAppId, adPosId.posId);
        }
        if (adPosId.platform == 2) {
            loadQQAd(adPosId.openAppId, adPosId.posId);
        }
    }

    private void loadQQAd(String openAppId, String posId) {
        GDTAdSdk.init(activity, openAppId); //初始化sdk
        // Kept in a field so onADReceive can call show on the same object that is loading.
        iad = new UnifiedInterstitialAD(activity, posId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                iad.show(activity);
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onNoAD(AdError adError) {
                // The first failure sets errCnt to 1 and loads the fallback; later failures,
                // including the fallback's own, are ignored. onRenderFail shares this guard.
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }

            @Override
            public void onADOpened() {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {

            }

            @Override
            public void onRenderSuccess() {

            }

            @Override
            public void onRenderFail() {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });
        iad.loadAD();
    }

    /**
     * Shared by the failure callbacks of both SDK paths and never reset here.
     */
    int errCnt = 0;

    private void loadTTAd(String openAppId, String posId) {
        // The request is made only inside the init success callback; an init failure ends the
        // attempt with no fallback.
        AdSdk.initTTSDK(activity, openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // Asks for a vertical full-screen video with a 500 by 500 accepted express size
                // and shows it as soon as onFullScreenVideoAdLoad delivers it.
                TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(new AdSlot.Builder()
                        .setCodeId(posId)
                        .setSupportDeepLink(true)
                        .setOrientation(TTAdConstant.VERTICAL)
                        .setExpressViewAcceptedSize(500, 500)
                        .build(), new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {

                            }

                            @Override
                            public void onAdVideoBarClick() {

                            }

                            @Override
                            public void onAdClose() {

                            }

                            @Override
                            public void onVideoComplete() {

                            }

                            @Override
                            public void onSkippedVideo() {

                            }
                        });
                        ad.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                    }

                    @Override
                    public void onFullScreenVideoCached() {

                    }

                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {

                    }
                });
            }

            @Override
            public void fail(int code, String msg) {

            }
        });
    }
}
