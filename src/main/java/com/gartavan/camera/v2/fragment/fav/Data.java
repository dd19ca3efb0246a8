/*
 * Holds two fixed catalogues of photo specifications. Each catalogue is a pair of parallel string
 * lists, one of titles and one of print sizes. genSigns and genIDs join a pair by index into a new
 * list of SizeItem objects, which the size fragments copy into their adapters. Each call builds a
 * fresh list, so callers can modify the result without touching the constants.
 */
package com.gartavan.camera.v2.fragment.fav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Data {

    /**
     * Visa photo titles. Entry i pairs with entry i of SIGN_SIZE, so any reordering or insertion
     * here must be mirrored there.
     */
    private static final List<String> SIGN_TITLE = Arrays.asList(
            "美国签证",
            "菲律宾签证",
            "马来西亚签证",
            "泰国签证",
            "俄罗斯签证",
            "冰岛签证",
            "入台证",
            "澳大利亚签证",
            "捷克签证",
            "新加坡签证",
            "韩国签证",
            "日本签证",
            "印度签证",
            "新西兰签证",
            "芬兰签证",
            "比利时签证",
            "奥地利签证",
            "法国签证",
            "越南签证",
            "缅甸签证",
            "老讨签证",
            "尼泊尔签证",
            "文莱签证",
            "阿联首签证",
            "伊朗签证",
            "肯尼亚签证",
            "孟加拉签证",
            "哈萨克斯坦签证",
            "巴基斯坦签证",
            "加拿大签证");

    /**
     * Sizes as width*height in millimetres, matched by index to SIGN_TITLE. There are 30 entries:
     * all are 35*45mm except the last, which belongs to the final title.
     */
    private static final List<String> SIGN_SIZE = Arrays.asList(
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "35*45mm",
            "50*70mm");

    /**
     * Builds one SizeItem per title. The loop is bounded by the title list, so SIGN_SIZE needs at
     * least as many entries or get throws IndexOutOfBoundsException. Example: i = 0 yields the
     * first title with 35*45mm.
     */
    public static List<SizeItem> genSigns() {
        List<SizeItem> data = new ArrayList<>();
        for (int i = 0; i < SIGN_TITLE.size(); i++) {
            data.add(new SizeItem(SIGN_TITLE.get(i), SIGN_SIZE.get(i)));
        }
        return data;
    }


    /**
     * Certificate and exam photo titles, paired by index with ID_SIZE; both lists have 18 entries.
     */
    private static final List<String> ID_TITLE = Arrays.asList(
            "二代身份证",
            "英语四六级考试",
            "公务员国考",
            "护照",
            "社保卡",
            "医保证",
            "会计职称考试",
            "计算机等级考试",
            "二级建造师",
            "一级建造师",
            "普通话水平测试",
            "导游证",
            "司法考试",
            "教师资格证",
            "研究生考试",
            "港澳通行证",
            "驾驶证",
            "健康证");

    private static final List<String> ID_SIZE = Arrays.asList(
            "26*32mm",
            "35*48mm",
            "35*45mm",
            "33*48mm",
            "26*32mm",
            "30*40mm",
            "10*13mm",
            "33*48mm",
            "11*14mm",
            "40*53mm",
            "33*48mm",
            "23*33mm",
            "35*53mm",
            "30*40mm",
            "33*48mm",
            "33*48mm",
            "22*32mm",
            "25*35mm");


    /**
     * Same index join as genSigns but over the ID lists. For example, i = 0 gives the first ID
     * title with 26*32mm, and i = 6 gives 10*13mm.
     */
    public static List<SizeItem> genIDs() {
        List<SizeItem> data = new ArrayList<>();
        for (int i = 0; i < ID_TITLE.size(); i++) {
            data.add(new SizeItem(ID_TITLE.get(i), ID_SIZE.get(i)));
        }
        return data;
    }
}
