// Stand-in (stubs/) for the Pangle/CSJ ad SDK (not served): called members only; start succeeds, every load answers no fill.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTRewardVideoAd {
    void showRewardVideoAd(Activity activity);
}
