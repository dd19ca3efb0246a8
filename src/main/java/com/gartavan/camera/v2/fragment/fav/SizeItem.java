/*
 * One list row: a display title and its print size text, both public and mutable.
 */
package com.gartavan.camera.v2.fragment.fav;

public class SizeItem {

	public String title;
	public String size;

    public SizeItem(String title, String size) {
        this.title = title;
        this.size = size;
    }
}
