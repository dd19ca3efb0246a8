/*
 * Turns a photo file and a target pixel size into a server-made image delivered as a Bitmap
 * through an ApiCallback. Both public methods share one form builder and differ only in the
 * endpoint path. The form is built inside the lambda given to ApiClient.execute, so the file is
 * read only when execute runs that lambda, not in the caller.
 */
package com.gartavan.camera.service;

import android.graphics.Bitmap;

import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.callback.ApiCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 证件照生成：POST {api_base_url}/api/idphoto/idphoto（抠出人像放在透明背景上）或 /api/idphoto/crop（只裁剪），
 * 表单 image（图片文件base64）、width、height；应答为按人脸裁剪、缩放到尺寸像素的 PNG。
 */
public class IdPhotoService {
    private static IdPhotoService instance;

    private IdPhotoService() {
    }

    /**
     * Creates the single instance lazily. The method is synchronized so two first calls at the
     * same moment cannot create two instances. The instance holds no state.
     */
    public static synchronized IdPhotoService getInstance() {
        if (instance == null) {
            instance = new IdPhotoService();
        }
        return instance;
    }

    public void generateIdPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        ApiClient.execute(true, callback, () -> request("/api/idphoto/idphoto", imagePath, picSize));
    }

    public void generateCroppedIdPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        ApiClient.execute(true, callback, () -> request("/api/idphoto/crop", imagePath, picSize));
    }

    private Bitmap request(String api, String imagePath, PicSize picSize) throws Exception {
        // LinkedHashMap keeps the form fields in insertion order: image, width, then height.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("image", ApiClient.fileBase64(imagePath));
        params.put("width", String.valueOf(picSize.width));
        params.put("height", String.valueOf(picSize.height));
        return ApiClient.decodeImage(ApiClient.postForm(ApiClient.baseUrl() + api, params));
    }
}
