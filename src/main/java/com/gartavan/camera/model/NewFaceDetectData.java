/*
 * Holds a face detection result: the face count, the face boxes, and the image path the caller
 * fills in. It is parsed from JSON by Gson or built by hand in FallbackService.
 */
package com.gartavan.camera.model;

import java.util.List;

/**
 * 人脸检测结果（证件照API与百度备用API共用）
 */
public class NewFaceDetectData {
    // 检测所用图片的路径，服务端不返回，由调用方填写
    public String image_path;
    public int face_count;
    public List<Rectangle> faces;

    /**
     * A positive count alone is not enough; a missing or empty list also makes the result invalid.
     */
    public boolean isValid() {
        return face_count > 0 && faces != null && !faces.isEmpty();
    }

    /**
     * Returns null when the result is invalid; the returned box itself is not checked with
     * Rectangle.isValid.
     */
    public Rectangle getFirstFaceRectangle() {
        return isValid() ? faces.get(0) : null;
    }

    /**
     * 人脸框（像素，相对于检测所用图片）
     */
    public static class Rectangle {
        public int left;
        public int top;
        public int width;
        public int height;

        public boolean isValid() {
            return width > 0 && height > 0 && left >= 0 && top >= 0;
        }
    }
}
