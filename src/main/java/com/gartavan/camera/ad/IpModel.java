/*
 * Public-field holder: ip and ret strings plus a data list of strings.
 */
package com.gartavan.camera.ad;

import java.util.List;

public class IpModel {
    public String ip;
    public String ret;
    public List<String> data;
}
