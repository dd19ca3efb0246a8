package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in (stubs/) for UMeng's statistics SDK entry point. The served com.umeng.umsdk:common cannot run under
 * Robolectric (its bytecode fails the JVM's verifier), and no statistics service is reachable here: init only
 * keeps the key and channel it was given.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;
    private static String channel;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appkey;
        UMConfigure.channel = channel;
    }
}
