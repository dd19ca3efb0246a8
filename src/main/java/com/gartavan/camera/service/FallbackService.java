/*
 * Backup processing: portrait segmentation and face detection through a token-protected API on the
 * same base URL, and plain local decoding of the image. Each network call first fetches an access
 * token and then posts the image as a Base64 form field. A missing token or a non-zero error_code
 * in the answer becomes an ApiException with the server's message where one is given. All three
 * public methods run through ApiClient.execute without onStart and call back on the main thread.
 */
package com.gartavan.camera.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.gartavan.camera.R;
import com.gartavan.camera.model.NewFaceDetectData;
import com.gartavan.camera.service.callback.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 备用方案：百度式API（先取 /oauth/2.0/token，再以表单提交base64图片：人像分割 body_seg、人脸检测 face/v3/detect），
 * 以及本地处理（直接解码原图）。这些方法用在已开始的流程中，不回调 onStart。
 */
public class FallbackService {
    /**
     * Created lazily under the class lock; it keeps no state between calls.
     */
    private static FallbackService instance;

    private FallbackService() {
    }

    public static synchronized FallbackService getInstance() {
        if (instance == null) {
            instance = new FallbackService();
        }
        return instance;
    }

    /**
     * 百度人像分割，返回透明背景上的人像
     */
    public void baiduBodySegmentation(Context context, String imagePath, ApiCallback<Bitmap> callback) {
        ApiClient.execute(false, callback, () -> {
            Map<String, String> params = new LinkedHashMap<>();
            // The image is decoded and re-encoded as JPEG, so any transparency in the source is
            // lost before upload.
            params.put("image", imageBase64(imagePath));
            params.put("type", "foreground");
            JSONObject answer = baiduPost(context, "/rest/2.0/image-classify/v1/body_seg", params);
            // The foreground field holds a Base64 PNG; if the field is missing, getString throws a
            // JSONException, which reaches onError with the generic network prefix.
            byte[] png = Base64.decode(answer.getString("foreground"), Base64.DEFAULT);
            return ApiClient.decodeImage(png);
        });
    }

    /**
     * 百度人脸检测，结果转换为 NewFaceDetectData
     */
    public void performDirectBaiduFaceDetection(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        ApiClient.execute(false, callback, () -> {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("image", imageBase64(imagePath));
            params.put("image_type", "BASE64");
            // optJSONObject gives null for a missing result, which is then handled the same way as
            // finding no face.
            JSONObject result = baiduPost(context, "/rest/2.0/face/v3/detect", params).optJSONObject("result");
            JSONArray list = result == null ? null : result.optJSONArray("face_list");
            if (list == null || list.length() == 0) {
                throw new ApiClient.ApiException("没有检测到人脸");
            }
            NewFaceDetectData data = new NewFaceDetectData();
            // face_count is set from the list length, so isValid holds for any non-empty list.
            data.face_count = list.length();
            data.faces = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject location = list.getJSONObject(i).getJSONObject("location");
                NewFaceDetectData.Rectangle rectangle = new NewFaceDetectData.Rectangle();
                // left and top can be fractional and are rounded, e.g. 120.6 becomes 121, while
                // getInt truncates a fractional width or height.
                rectangle.left = (int) Math.round(location.getDouble("left"));
                rectangle.top = (int) Math.round(location.getDouble("top"));
                rectangle.width = location.getInt("width");
                rectangle.height = location.getInt("height");
                data.faces.add(rectangle);
            }
            return data;
        });
    }

    /**
     * 本地处理：解码原图，解码失败回调 onError
     */
    public void localImageProcessing(String imagePath, ApiCallback<Bitmap> callback) {
        ApiClient.execute(false, callback, () -> {
            // A null path gives the same error as a file that cannot be decoded.
            Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                throw new ApiClient.ApiException("图片解码失败");
            }
            return bitmap;
        });
    }

    private String imageBase64(String imagePath) throws ApiClient.ApiException {
        // The whole image is decoded at full size in memory before it is compressed at quality 90.
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            throw new ApiClient.ApiException("获取图片数据失败");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 先取 access_token，再提交表单；应答里有 error_code 时作为失败
     */
    private JSONObject baiduPost(Context context, String api, Map<String, String> params) throws Exception {
        String base = context.getString(R.string.api_base_url);
        // The package name is sent as client_id, escaped with Uri.encode.
        String tokenUrl = base + "/oauth/2.0/token?grant_type=client_credentials&client_id="
                + Uri.encode(context.getPackageName());
        JSONObject token = new JSONObject(new String(ApiClient.get(tokenUrl), StandardCharsets.UTF_8));
        String accessToken = token.optString("access_token");
        // A missing token fails here, with the server's message if the answer carries one.
        if (accessToken.isEmpty()) {
            throw new ApiClient.ApiException(ApiClient.errorMessage(token.toString(), "获取token失败"));
        }
        // The token travels in the query string, and the image parameters go in the form body.
        byte[] body = ApiClient.postForm(base + api + "?access_token=" + Uri.encode(accessToken), params);
        JSONObject answer = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // An error can arrive with HTTP 200, so the body's error_code is checked as well; a
        // missing code counts as 0, which means success.
        if (answer.optInt("error_code", 0) != 0) {
            throw new ApiClient.ApiException(ApiClient.errorMessage(answer.toString(), "百度API错误"));
        }
        return answer;
    }
}
