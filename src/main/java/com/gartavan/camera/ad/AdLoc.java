package com.gartavan.camera.ad;

import android.app.Activity;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gartavan.camera.R;
import com.gartavan.camera.ad.model.AMapLocationListener;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Rough location from the IP lookup service (api_base_url + /ip, answered as IpModel: data =
 * country, province, city). Always calls back on the main thread; on failure with an empty
 * Address, so the splash can go on.
 */
public class AdLoc {
    private static final String TAG = "AdLoc";

    public static void getLocation(Activity activity, AMapLocationListener listener) {
        String url = activity.getString(R.string.api_base_url) + "/ip";
        new Thread(() -> {
            Address address = new Address(Locale.CHINA);
            try {
                IpModel ipModel = new Gson().fromJson(AdNet.get(url), IpModel.class);
                if (ipModel != null && "ok".equals(ipModel.ret) && ipModel.data != null && ipModel.data.size() >= 3) {
                    address.setCountryName(ipModel.data.get(0));
                    address.setAdminArea(ipModel.data.get(1));
                    address.setLocality(ipModel.data.get(2));
                }
            } catch (Exception e) {
                Log.w(TAG, "IP lookup failed", e);
            }
            new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(address));
        }).start();
    }
}
