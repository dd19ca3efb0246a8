// Stand-in (stubs/) for the Tencent GDT ad SDK (not served): called members only; init succeeds, every load answers no ad.
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onNoAD(AdError adError);

    void onADReceive();
}
