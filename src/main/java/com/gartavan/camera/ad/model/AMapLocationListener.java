package com.gartavan.camera.ad.model;

import android.location.Address;

/**
 * Told the location found by AdLoc (an empty Address when it could not be found).
 */
public interface AMapLocationListener {
    void onLocationChanged(Address address);
}
