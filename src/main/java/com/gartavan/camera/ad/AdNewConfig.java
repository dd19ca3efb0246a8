package com.gartavan.camera.ad;

/**
 * One ad position's config as the ad position service answers it: the main position and the
 * fallback tried once when the main one has no ad.
 */
public class AdNewConfig {
    public AdPosId mainPosId;
    public AdPosId fallbackPosId;

    /**
     * platform 1 = TT (Pangle/CSJ), 2 = GDT (Tencent).
     */
    public static class AdPosId {
        public int platform;
        public String openAppId;
        public String posId;
    }
}
