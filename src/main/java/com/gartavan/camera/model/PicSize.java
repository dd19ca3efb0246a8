package com.gartavan.camera.model;

import java.io.Serializable;

/**
 * One ID-photo size: its name and its pixel size at 300 dpi.
 */
public class PicSize implements Serializable {
    public String name;
    public int width;
    public int height;

    public PicSize(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
