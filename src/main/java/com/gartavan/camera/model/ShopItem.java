/*
 * A fixed list of shop entries built once in a static block, each with a name, a drawable resource
 * id and a search link.
 */
package com.gartavan.camera.model;

import com.gartavan.camera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop entry of the Shop tab: its name, icon (drawable resource) and the link it opens.
 */
public class ShopItem {

    public String name;
    public int icon;
    public String path;

    public ShopItem(String name, int icon, String path) {
        this.name = name;
        this.icon = icon;
        this.path = path;
    }

    /**
     * Filled once when the class loads; getAllItem hands out this same mutable list, so any change
     * a caller makes is seen by all later callers.
     */
    private static final List<ShopItem> ALL_ITEMS = new ArrayList<>();

    static {
        // All four entries use the same placeholder icon, and each path is a percent-encoded
        // search URL.
        ALL_ITEMS.add(new ShopItem("证件照冲印", R.drawable.ic_shop_placeholder, "https://s.taobao.com/search?q=%E8%AF%81%E4%BB%B6%E7%85%A7%E5%86%B2%E5%8D%B0"));
        ALL_ITEMS.add(new ShopItem("相纸", R.drawable.ic_shop_placeholder, "https://s.taobao.com/search?q=%E7%9B%B8%E7%BA%B8"));
        ALL_ITEMS.add(new ShopItem("照片打印机", R.drawable.ic_shop_placeholder, "https://s.taobao.com/search?q=%E7%85%A7%E7%89%87%E6%89%93%E5%8D%B0%E6%9C%BA"));
        ALL_ITEMS.add(new ShopItem("拍照背景布", R.drawable.ic_shop_placeholder, "https://s.taobao.com/search?q=%E6%8B%8D%E7%85%A7%E8%83%8C%E6%99%AF%E5%B8%83"));
    }

    public static List<ShopItem> getAllItem() {
        return ALL_ITEMS;
    }
}
