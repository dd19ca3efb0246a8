/*
 * Runs face detection against the server's ID-photo endpoint. The image file is read as Base64 and
 * posted as a form together with the detector type, and the JSON answer is parsed by Gson into
 * NewFaceDetectData. The public methods differ only in whether onStart is sent and which detector
 * is named. All of them go through ApiClient.execute, so results arrive on the main thread.
 */
package com.gartavan.camera.service;

import android.content.Context;

import com.gartavan.camera.model.NewFaceDetectData;
import com.gartavan.camera.service.callback.ApiCallback;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 证件照API的人脸检测：POST {api_base_url}/api/idphoto/face_detect（表单：image = 图片文件的base64，detector_type），
 * 应答 JSON {"face_count":n,"faces":[{"left","top","width","height"}]}；无人脸或无法识别的图片为错误应答。
 */
public class FaceDetectionService {
    public static final String DEFAULT_DETECTOR = "mtcnn";

    /**
     * Created lazily under the class lock in getInstance; the service keeps no state.
     */
    private static FaceDetectionService instance;

    private FaceDetectionService() {
    }

    public static synchronized FaceDetectionService getInstance() {
        if (instance == null) {
            instance = new FaceDetectionService();
        }
        return instance;
    }

    public void detectFaceWithNewApi(String imagePath, String detectorType, ApiCallback<NewFaceDetectData> callback) {
        ApiClient.execute(true, callback, () -> detect(imagePath, detectorType));
    }

    /**
     * The context is not used; this always asks for the mtcnn detector.
     */
    public void detectFace(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        detectFaceWithNewApi(imagePath, DEFAULT_DETECTOR, callback);
    }

    /**
     * 直接检测，不回调 onStart（用于已开始的流程中）
     */
    public void performDirectFaceDetection(String imagePath, ApiCallback<NewFaceDetectData> callback) {
        ApiClient.execute(false, callback, () -> detect(imagePath, DEFAULT_DETECTOR));
    }

    private NewFaceDetectData detect(String imagePath, String detectorType) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("image", ApiClient.fileBase64(imagePath));
        // A null detector type falls back to mtcnn.
        params.put("detector_type", detectorType == null ? DEFAULT_DETECTOR : detectorType);
        byte[] answer = ApiClient.postForm(ApiClient.baseUrl() + "/api/idphoto/face_detect", params);
        // image_path is not in the answer, so it stays null on the returned data.
        NewFaceDetectData data = new Gson().fromJson(new String(answer, StandardCharsets.UTF_8), NewFaceDetectData.class);
        // A 2xx answer without faces is still turned into an error, so onSuccess only ever
        // receives valid data.
        if (data == null || !data.isValid()) {
            throw new ApiClient.ApiException("没有检测到人脸");
        }
        return data;
    }
}
