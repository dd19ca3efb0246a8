/*
 * Mutable holder with public fields for address, region and code strings, two doubles and an
 * isAccuracy flag that starts false.
 */
package com.gartavan.camera.ad;

public class GDInfo {
    public String cityCode;
    public String adcode;
    public String province;
    public String city;
    public String district;
    public String country;
    public String address;
    public double o;
    public double a;
    public String rectangle;
    public boolean isAccuracy=false;
}
