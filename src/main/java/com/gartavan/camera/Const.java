/*
 * Holds two fixed lists of ID-photo sizes as a name plus width and height in pixels, and
 * picSizeList holds a subset of allPicList. For example 一寸 is 295 by 413 px, which at 300 dpi is
 * about 25 by 35 mm.
 */
package com.gartavan.camera;

import com.gartavan.camera.model.PicSize;

import java.util.Arrays;
import java.util.List;

/**
 * The photo sizes: the presets on the home screen and every size of the size list (pixels at 300 dpi).
 */
public class Const {
    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws, and the PicSize
     * objects are shared mutable instances.
     */
    public static final List<PicSize> picSizeList = Arrays.asList(
            new PicSize("一寸", 295, 413),
            new PicSize("二寸", 413, 579),
            new PicSize("小一寸", 260, 378),
            new PicSize("小二寸", 413, 531),
            new PicSize("大一寸", 390, 567),
            new PicSize("身份证", 358, 441));

    /**
     * Several entries share a pixel size (身份证 and 社保卡 are both 358 by 441), so a size alone does
     * not identify a name.
     */
    public static final List<PicSize> allPicList = Arrays.asList(
            new PicSize("一寸", 295, 413),
            new PicSize("二寸", 413, 579),
            new PicSize("小一寸", 260, 378),
            new PicSize("小二寸", 413, 531),
            new PicSize("大一寸", 390, 567),
            new PicSize("大二寸", 413, 626),
            new PicSize("身份证", 358, 441),
            new PicSize("社保卡", 358, 441),
            new PicSize("驾驶证", 260, 378),
            new PicSize("护照", 390, 567),
            new PicSize("港澳通行证", 390, 567),
            new PicSize("美国签证", 600, 600),
            new PicSize("日本签证", 531, 531),
            new PicSize("教师资格证", 295, 413),
            new PicSize("英语四六级", 144, 192),
            new PicSize("计算机等级考试", 144, 192));
}
