// Stand-in (stubs/) for the Tencent GDT ad SDK (not served): called members only; init succeeds, every load answers no ad.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    public static void init(Context context, String appId) {
    }
}
