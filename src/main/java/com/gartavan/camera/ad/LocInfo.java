/*
 * Public-field holder of place strings, two floats and an int cityCode.
 */
package com.gartavan.camera.ad;

public class LocInfo {
    public String country;
    public String province;
    public String city;
    public String district;
    public float l;
    public float a;
    public String address;
    public int cityCode;
    

}
