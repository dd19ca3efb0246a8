// Stand-in (stubs/) for the Pangle/CSJ ad SDK (not served): called members only; start succeeds, every load answers no fill.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TTAdManager {
    /**
     * Code ids of the load requests that reached this stand-in, so a test can see a position was asked for.
     */
    public static final List<String> requestedCodeIds = new CopyOnWriteArrayList<>();
    /**
     * The slots of those requests, in the same order.
     */
    public static final List<AdSlot> requestedSlots = new CopyOnWriteArrayList<>();

    private static final int NO_FILL = 20001;

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
                noFill(adSlot, () -> listener.onSplashLoadFail(new CSJAdError()));
            }

            @Override
            public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
                noFill(adSlot, () -> listener.onError(NO_FILL, "no fill"));
            }

            @Override
            public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
                noFill(adSlot, () -> listener.onError(NO_FILL, "no fill"));
            }

            @Override
            public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
                noFill(adSlot, () -> listener.onError(NO_FILL, "no fill"));
            }
        };
    }

    private static void noFill(AdSlot adSlot, Runnable errorCallback) {
        requestedCodeIds.add(adSlot.getCodeId());
        requestedSlots.add(adSlot);
        new Handler(Looper.getMainLooper()).post(errorCallback);
    }
}
