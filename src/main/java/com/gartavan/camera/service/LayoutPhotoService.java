/*
 * Builds layout-sheet requests. A photo, its pixel size, a paper-size label and a crop-line flag
 * are put into a form, and the answer is decoded into a Bitmap for an ApiCallback. All four public
 * entry points go through generateLayoutPhotoWithPaperSize; the others only fix its paper and
 * crop-line arguments. The singleton keeps no state between calls.
 */
package com.gartavan.camera.service;

import android.graphics.Bitmap;

import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.callback.ApiCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 排版照：POST {api_base_url}/api/idphoto/layout，表单 image（照片base64）、width、height、
 * paper_size（"6 inch"、"5 inch"、"A4"、"3R"、"4R"）、crop_line（true 画裁切线）；应答为300dpi的排版 PNG。
 */
public class LayoutPhotoService {
    /**
     * These labels go into the form unchanged. generateLayoutPhotoWithPaperSize does not check
     * paperSizeType, so any other string passes through the same way.
     */
    public static final String PAPER_6_INCH = "6 inch";
    public static final String PAPER_A4 = "A4";

    private static LayoutPhotoService instance;

    private LayoutPhotoService() {
    }

    public static synchronized LayoutPhotoService getInstance() {
        if (instance == null) {
            instance = new LayoutPhotoService();
        }
        return instance;
    }

    /**
     * 默认6寸纸，不画裁切线
     */
    public void generateLayoutPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        generateLayoutPhotoWithPaperSize(imagePath, picSize, false, PAPER_6_INCH, callback);
    }

    public void generateLayoutPhotoWithPaperSize(String imagePath, PicSize picSize, boolean isCropped, String paperSizeType, ApiCallback<Bitmap> callback) {
        ApiClient.execute(true, callback, () -> {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("image", ApiClient.fileBase64(imagePath));
            params.put("width", String.valueOf(picSize.width));
            params.put("height", String.valueOf(picSize.height));
            params.put("paper_size", paperSizeType);
            // String.valueOf gives the literal "true" or "false" for crop_line.
            params.put("crop_line", String.valueOf(isCropped));
            return ApiClient.decodeImage(ApiClient.postForm(ApiClient.baseUrl() + "/api/idphoto/layout", params));
        });
    }

    public void generate6InchLayoutPhoto(String imagePath, PicSize picSize, boolean isCropped, ApiCallback<Bitmap> callback) {
        generateLayoutPhotoWithPaperSize(imagePath, picSize, isCropped, PAPER_6_INCH, callback);
    }

    /**
     * A4 sheets are always requested without crop lines.
     */
    public void generateA4LayoutPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        generateLayoutPhotoWithPaperSize(imagePath, picSize, false, PAPER_A4, callback);
    }
}
