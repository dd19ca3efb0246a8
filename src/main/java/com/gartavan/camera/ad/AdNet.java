package com.gartavan.camera.ad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.gartavan.camera.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the ad position service (api_base_url + /ad/pos?type=N) for the position of an AdPosConst
 * type. Its answer also carries the ad switch (adOpen) and adLimit, which are kept here for later
 * callers.
 */
public class AdNet {
    private static final String TAG = "AdNet";
    /**
     * Limits the interstitial to one request per hour (AdNewInter); as last told by the service.
     */
    public static boolean adLimit = false;
    /**
     * The ad switch (AdSdk.isAdOpen); off until the service has said otherwise.
     */
    public static boolean adOpen = false;

    /**
     * Calls back on the main thread with the position, or null when the request fails or no
     * position is set for the type.
     */
    public static void getAdPos(int type, AdPos adPos) {
        String url = Utils.getApp().getString(R.string.api_base_url) + "/ad/pos?type=" + type;
        new Thread(() -> {
            Answer answer = null;
            try {
                answer = new Gson().fromJson(get(url), Answer.class);
            } catch (Exception e) {
                Log.w(TAG, "ad position request failed", e);
            }
            Answer result = answer;
            new Handler(Looper.getMainLooper()).post(() -> {
                AdNewConfig config = null;
                if (result != null) {
                    adOpen = result.adOpen;
                    adLimit = result.adLimit;
                    if (result.mainPosId != null) {
                        config = new AdNewConfig();
                        config.mainPosId = result.mainPosId;
                        config.fallbackPosId = result.fallbackPosId;
                    }
                }
                adPos.adPosId(config);
            });
        }).start();
    }

    /**
     * Plain GET; throws on a failed connection or a status other than 200.
     */
    static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static class Answer extends AdNewConfig {
        boolean adOpen;
        boolean adLimit;
    }

    public interface AdPos {
        void adPosId(AdNewConfig adNewConfig);
    }
}
