/*
 * Fetches the REWARD position from AdNet and plays a rewarded video through TT or GDT according to
 * the position's platform. A first load failure retries once with the fallback position. The
 * two-argument show first asks the user in a QMUI dialog: cancel reports -1 to the callback, while
 * unlock reports 1 and then starts the load. The no-argument show loads straight away. Both paths
 * write mainPosId and fallbackPosId before loadAd reads them, and reward events from either SDK
 * are not passed on to the caller.
 */
package com.gartavan.camera.ad;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class AdReward {
    private final Activity activity;
    private AdNewConfig.AdPosId mainPosId;
    private AdNewConfig.AdPosId fallbackPosId;
    private RewardVideoAD mRewardVideoAD;

    public AdReward(Activity activity) {
        this.activity = activity;
    }

    public void show(AdSdk.OnRewardBack onRewardBack, String title) {
        new QMUIDialog.MessageDialogBuilder(activity)
                .setMessage(title)
                .addAction(new QMUIDialogAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // Reports -1 before dismissing; no ad is requested on this path.
                        onRewardBack.onReward(-1);
                        dialog.dismiss();
                    }
                })).addAction(new QMUIDialogAction("解锁", new QMUIDialogAction.ActionListener() {
            @Override
            public void onClick(final QMUIDialog dialog, int index) {
                dialog.dismiss();
                // The callback gets 1 as soon as unlock is pressed, before the position is
                // fetched; the outcome of the ad load does not change it.
                onRewardBack.onReward(1);
                AdNet.getAdPos(AdPosConst.REWARD, new AdNet.AdPos() {
                    @Override
                    public void adPosId(AdNewConfig adNewConfig) {
                        // A missing config or main position ends quietly, after the callback has
                        // already run.
                        if (adNewConfig == null || adNewConfig.mainPosId == null) {
                            return;
                        }
                        mainPosId = adNewConfig.mainPosId;
                        fallbackPosId = adNewConfig.fallbackPosId;
                        loadAd(mainPosId);
                    }
                });
            }
        })).create().show();

    }

    public void show() {
        AdNet.getAdPos(AdPosConst.REWARD, new AdNet.AdPos() {
            @Override
            public void adPosId(AdNewConfig adNewConfig) {
                if (adNewConfig == null || adNewConfig.mainPosId == null) {
                    return;
                }
                mainPosId = adNewConfig.mainPosId;
                fallbackPosId = adNewConfig.fallbackPosId;
                loadAd(mainPosId);
            }
        });
    }


    private void loadQQReward(String openAppId, String posId) {
        // Initialises GDT with the app id carried by this position before building the ad object.
        GDTAdSdk.init(activity, openAppId); //初始化sdk

        mRewardVideoAD = new RewardVideoAD(activity, //context对象
                posId, // 广告位id
                new RewardVideoADListener() {
                    @Override
                    public void onADLoad() {
                        // Shows as soon as the ad loads; mRewardVideoAD is a field so the listener
                        // can reach the object being built.
                        mRewardVideoAD.showAD(activity);
                    }

                    @Override
                    public void onVideoCached() {

                    }

                    @Override
                    public void onADShow() {

                    }

                    @Override
                    public void onADExpose() {

                    }

                    @Override
                    public void onReward(Map<String, Object> map) {

                    }

                    @Override
                    public void onADClick() {

                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onADClose() {

                    }

                    @Override
                    public void onError(AdError adError) {

                        // The first error sets errCnt to 1 and loads the fallback; errors after
                        // that, including the fallback's, are dropped.
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }
                });
        mRewardVideoAD.loadAD();

    }

    /**
     * Shared by the GDT and TT error callbacks and never reset, so the fallback runs at most once
     * per instance, even across repeated show calls.
     */
    private int errCnt = 0;

    private void loadAd(AdNewConfig.AdPosId adPosId) {
        if (adPosId == null) {
            return;
        }
        // 1 selects TT and 2 selects GDT; other values or a null position load nothing.
        if (adPosId.platform == 1) {
            loadTTReward(adPosId.openAppId, adPosId.posId);
        }
        if (adPosId.platform == 2) {
            loadQQReward(adPosId.openAppId, adPosId.posId);
        }
    }

    private void loadTTReward(String openAppId, String posId) {
        // The reward request is made only after TT init succeeds; fail is empty, so no fallback
        // follows an init failure.
        AdSdk.initTTSDK(activity, openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(new AdSlot.Builder()
                        .setCodeId(posId)
                        .setOrientation(TTAdConstant.VERTICAL)
                        .build(), new TTAdNative.RewardVideoAdListener() {

                    @Override
                    public void onError(int code, String message) {
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                        // Plays the video on load without attaching an interaction listener.
                        ad.showRewardVideoAd(activity);
                    }

                    @Override
                    public void onRewardVideoCached() {

                    }

                    @Override
                    public void onRewardVideoCached(TTRewardVideoAd ad) {

                    }
                });
            }

            @Override
            public void fail(int code, String msg) {

            }
        });
    }
}
