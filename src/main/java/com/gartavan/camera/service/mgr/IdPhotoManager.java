/*
 * Single shared entry point for the ID-photo screens, holding one instance each of the face
 * detection, ID photo, layout and fallback services. Plain methods forward straight to a service.
 * The WithFallback and cropped variants chain steps: Luban compression first, then the primary
 * service, then fallback services after an earlier step reports an error. Face detection
 * compresses only images over 100 KB, tries the primary detector and then the fallback detector,
 * and writes the checked path into the result. Where this class reports a success or error itself
 * it follows it with onComplete; outcomes handed straight to a service callback are left to that
 * service.
 */
package com.gartavan.camera.service.mgr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.gartavan.camera.model.NewFaceDetectData;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.FaceDetectionService;
import com.gartavan.camera.service.FallbackService;
import com.gartavan.camera.service.IdPhotoService;
import com.gartavan.camera.service.LayoutPhotoService;
import com.gartavan.camera.service.callback.ApiCallback;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 证件照精修管理器
 * 统一管理所有API调用和业务逻辑
 */
public class IdPhotoManager {

    /**
     * Created lazily by getInstance and reused on every later call.
     */
    private static IdPhotoManager instance;

    /**
     * Service singletons fetched once in the private constructor and shared by all calls.
     */
    private final FaceDetectionService faceDetectionService;
    private final IdPhotoService idPhotoService;
    private final LayoutPhotoService layoutPhotoService;
    private final FallbackService fallbackService;

    private IdPhotoManager() {
        faceDetectionService = FaceDetectionService.getInstance();
        idPhotoService = IdPhotoService.getInstance();
        layoutPhotoService = LayoutPhotoService.getInstance();
        fallbackService = FallbackService.getInstance();
    }

    /**
     * The unsynchronized null check skips locking once the instance exists. The second check
     * inside the lock stops two threads that both saw null from creating two instances.
     */
    public static IdPhotoManager getInstance() {
        if (instance == null) {
            synchronized (IdPhotoManager.class) {
                if (instance == null) {
                    instance = new IdPhotoManager();
                }
            }
        }
        return instance;
    }

    // ==================== 人脸检测相关方法 ====================

    /**
     * 执行人脸检测
     * @param imagePath 图片路径
     * @param callback 回调
     */
    public void detectFace(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        // Direct pass-through with no compression or fallback; callback events are whatever the
        // service sends.
        faceDetectionService.detectFace(context, imagePath, callback);
    }

    /**
     * 带Fallback的人脸检测（新API + 百度API备用）
     * @param context Android上下文
     * @param imagePath 图片路径
     * @param callback 回调
     */
    public void detectFaceWithFallback(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        android.util.Log.d("IdPhotoManager", "=== 开始人脸检测Fallback流程 ===");
        android.util.Log.d("IdPhotoManager", "输入图片路径: " + imagePath);
        android.util.Log.d("IdPhotoManager", "策略: 统一压缩 → 新API → 百度API");

        // 通知开始
        if (callback != null) {
            // onStart is sent once, before compression, so the caller can show progress for the
            // whole chain. This class does not call it again for this request.
            callback.onStart();
        }

        // 第一步：统一压缩原始图片
        android.util.Log.d("IdPhotoManager", "步骤1: 开始统一图片压缩");
        compressImageForDetection(context, imagePath, new ApiCallback<String>() {
            @Override
            public void onSuccess(String compressedImagePath) {
                android.util.Log.d("IdPhotoManager", "步骤1完成: 图片压缩成功");
                android.util.Log.d("IdPhotoManager", "压缩后路径: " + compressedImagePath);
                android.util.Log.d("IdPhotoManager", "步骤2: 开始Fallback检测流程");
                // Detection runs on the compressed path, or on the original when it was at most
                // 100 KB. A compression failure ends the chain without trying detection.
                performFallbackDetection(context, compressedImagePath, callback);
            }

            @Override
            public void onError(String error) {
                android.util.Log.e("IdPhotoManager", "步骤1失败: 图片压缩失败 - " + error);
                if (callback != null) {
                    // A missing file arrives here as "图片压缩失败: 图片文件不存在".
                    callback.onError("图片压缩失败: " + error);
                    callback.onComplete();
                }
            }
        });
    }

    // ==================== 证件照生成相关方法 ====================

    /**
     * 生成证件照
     * @param imagePath 图片路径
     * @param picSize 照片尺寸信息
     * @param callback 回调
     */
    public void generateIdPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Pass-through to the ID photo service with no compression or fallback.
        idPhotoService.generateIdPhoto(imagePath, picSize, callback);
    }

    /**
     * 生成证件照（带百度API fallback）
     * @param context Android上下文
     * @param imagePath 原始图片路径
     * @param picSize 照片尺寸信息
     * @param callback 回调
     */
    public void generateIdPhotoWithFallback(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // The 800 KB threshold is higher than the 100 KB used for detection, so mid-sized photos
        // go to the ID photo service uncompressed.
        Luban.with(context)
                .load(imagePath)
                .ignoreBy(800) // 小于800KB的图片不压缩
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // 压缩开始
                        if (callback != null) {
                            // Luban's onStart is where the caller's onStart fires in this chain;
                            // the service's own start event is not forwarded.
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(File file) {
                        // 使用压缩后的图片进行精修
                        generateIdPhotoWithFallbackOrigin(context, file.getAbsolutePath(), picSize, callback);
                    }

                    // Compression failure is not reported; the chain continues on the original
                    // path.
                    @Override
                    public void onError(Throwable e) {
                        // 压缩失败，使用原图
                        generateIdPhotoWithFallbackOrigin(context, imagePath, picSize, callback);
                    }
                }).launch();
    }

    /**
     * Three-tier chain on an already chosen path: the ID photo service, then the fallback body
     * segmentation, then fallback local processing. Each tier runs only after the previous one
     * reports onError, and earlier error texts are discarded.
     */
    public void generateIdPhotoWithFallbackOrigin(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        generateIdPhoto(imagePath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                // With a null callback the result is dropped; otherwise onComplete follows
                // onSuccess at once.
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {

                // 新API失败，尝试百度API fallback
                fallbackService.baiduBodySegmentation(context, imagePath, new ApiCallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                            callback.onComplete();
                        }
                    }

                    // The last tier receives the caller's callback directly, so its success, error
                    // and completion events come from the fallback service unchanged.
                    @Override
                    public void onError(String error) {

                        // 百度API也失败，使用本地处理
                        fallbackService.localImageProcessing(imagePath, callback);
                    }
                });
            }

            // Empty like the default, so the service's start event does not reach the caller.
            // Through generateIdPhotoWithFallback the caller sees only the onStart sent during
            // compression.
            @Override
            public void onStart() {
                // 不传递开始事件
            }
        });
    }

    // ==================== 排版照片相关方法 ====================

    /**
     * 生成排版照片
     * @param imagePath 图片路径
     * @param picSize 照片尺寸信息
     * @param callback 回调
     */
    public void generateLayoutPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Pass-through to the layout service with no fallback.
        layoutPhotoService.generateLayoutPhoto(imagePath, picSize, callback);
    }

    /**
     * 生成排版照片（失败时使用本地处理）
     * @param context Android上下文
     * @param imagePath 图片路径
     * @param picSize 照片尺寸信息
     * @param callback 回调
     */
    public void generateLayoutPhotoWithFallback(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // Unlike the ID photo chain there is no compression here. The service's start event is
        // forwarded, and a service error switches to local processing.
        generateLayoutPhoto(imagePath, picSize, new ApiCallback<Bitmap>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(Bitmap result) {
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {

                // 尝试本地排版处理
                generateLocalLayoutPhoto(context, imagePath, picSize, callback);
            }
        });
    }

    /**
     * 本地排版处理
     */
    private void generateLocalLayoutPhoto(Context context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {

        // Wraps local processing so that a failure is reported with a prefix, e.g. "所有排版方案都失败了:
        // <error>", followed by onComplete.
        fallbackService.localImageProcessing(imagePath, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError("所有排版方案都失败了: " + error);
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * 生成指定纸张尺寸的排版照片
     * @param imagePath 图片路径
     * @param picSize 照片尺寸信息
     * @param paperSizeType 纸张尺寸类型
     * @param isCropped 是否裁剪
     * @param callback 回调
     */
    public void generateLayoutPhotoWithPaperSize(String imagePath, PicSize picSize, String paperSizeType, boolean isCropped, ApiCallback<Bitmap> callback) {
        // The argument order differs from this method's signature: paperSizeType and isCropped are
        // passed in the service's (isCropped, paperSizeType) order.
        layoutPhotoService.generateLayoutPhotoWithPaperSize(imagePath, picSize, isCropped, paperSizeType, callback);
    }

    /**
     * 生成6寸纸张排版照片
     * @param imagePath 图片路径
     * @param picSize 照片尺寸信息
     * @param isCropped 是否裁剪
     * @param callback 回调
     */
    public void generate6InchLayoutPhoto(String imagePath, PicSize picSize, boolean isCropped, ApiCallback<Bitmap> callback) {
        // Forwards to the 6-inch variant; the caller's callback receives the service's events
        // directly.
        layoutPhotoService.generate6InchLayoutPhoto(imagePath, picSize, isCropped, callback);
    }

    /**
     * 生成A4纸张排版照片
     * @param imagePath 图片路径
     * @param picSize 照片尺寸信息
     * @param callback 回调
     */
    public void generateA4LayoutPhoto(String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        layoutPhotoService.generateA4LayoutPhoto(imagePath, picSize, callback);
    }

    /**
     * 裁剪证件照
     * @param context Android Activity上下文
     * @param imagePath 图片路径
     * @param picSize 照片尺寸信息
     * @param callback 回调
     */
    public void generateCroppedIdPhoto(Activity context, String imagePath, PicSize picSize, ApiCallback<Bitmap> callback) {
        // 压缩图片
        Luban.with(context)
                .load(imagePath)
                .ignoreBy(800) // 小于800KB的图片不压缩
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // 压缩开始
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    // Same compression step as generateIdPhotoWithFallback, but the cropped
                    // request has no fallback tier; its outcome and onComplete come from the ID
                    // photo service.
                    @Override
                    public void onSuccess(File file) {
                        // 使用压缩后的图片进行精修
                        idPhotoService.generateCroppedIdPhoto(file.getAbsolutePath(), picSize, callback);
                    }

                    // On compression failure the original path is used.
                    @Override
                    public void onError(Throwable e) {
                        // 压缩失败，使用原图
                        idPhotoService.generateCroppedIdPhoto(imagePath, picSize, callback);
                    }
                }).launch();
    }

    // ==================== 内部辅助方法 ====================

    /**
     * 执行人脸检测的Fallback逻辑
     * 策略：新API → 百度API fallback
     */
    private void performFallbackDetection(Context context, String imagePath, ApiCallback<NewFaceDetectData> callback) {
        android.util.Log.d("IdPhotoManager", "步骤2.1: 尝试新API人脸检测");
        android.util.Log.d("IdPhotoManager", "使用图片: " + imagePath);

        // 首先尝试新人脸检测API
        faceDetectionService.performDirectFaceDetection(imagePath, new ApiCallback<NewFaceDetectData>() {
            @Override
            public void onSuccess(NewFaceDetectData result) {
                // The path that was actually checked, compressed or original, replaces any
                // image_path already on the result, so callers reuse that same file.
                result.image_path = imagePath;
                if (callback != null) {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(String error) {
                // The primary error text is only logged; the fallback detector runs on the same
                // path.
                android.util.Log.w("IdPhotoManager", "步骤2.1失败: 新API人脸检测失败 - " + error);
                android.util.Log.d("IdPhotoManager", "步骤2.2: 启用百度API备用方案");

                // 新API失败，回退到百度API
                fallbackService.performDirectBaiduFaceDetection(context, imagePath, new ApiCallback<NewFaceDetectData>() {
                    @Override
                    public void onSuccess(NewFaceDetectData result) {
                        android.util.Log.d("IdPhotoManager", "步骤2.2成功: 百度API人脸检测成功");
                        android.util.Log.d("IdPhotoManager", "检测到人脸数量: " + result.face_count);
                        android.util.Log.d("IdPhotoManager", "=== Fallback流程完成（使用备用方案） ===");
                        // Same path stamping as on the primary success.
                        result.image_path = imagePath;
                        if (callback != null) {
                            callback.onSuccess(result);
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onError(String baiduError) {
                        android.util.Log.e("IdPhotoManager", "步骤2.2失败: 百度API人脸检测失败 - " + baiduError);
                        android.util.Log.e("IdPhotoManager", "=== Fallback流程失败：所有检测方案都失败 ===");
                        if (callback != null) {
                            // Both error texts are dropped in favour of one fixed message asking
                            // the user to check the network or retry.
                            callback.onError("人脸检测失败，请检查网络连接或重试");
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * 压缩图片用于人脸检测（统一处理）
     * @param context Android上下文
     * @param imagePath 原始图片路径
     * @param callback 压缩完成回调
     */
    private void compressImageForDetection(Context context, String imagePath, ApiCallback<String> callback) {
        // Chooses the path detection uses: a missing file gives onError, a file of at most 100 KB
        // gives the original path, and any other file gives the Luban output. onComplete is never
        // sent here; the calling chain sends it.
        android.util.Log.d("IdPhotoManager", "开始统一压缩图片用于检测: " + imagePath);

        // 检查原始图片是否存在
        File originalFile = new File(imagePath);
        if (!originalFile.exists()) {
            android.util.Log.e("IdPhotoManager", "原始图片文件不存在: " + imagePath);
            if (callback != null) {
                callback.onError("图片文件不存在");
            }
            return;
        }

        // 记录原始文件大小
        long originalSize = originalFile.length();
        android.util.Log.d("IdPhotoManager", "原始图片大小: " + formatFileSize(originalSize));

        // 获取原始图片尺寸
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile read only the width and height for logging, without
        // loading the pixels into memory.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(imagePath, options);
        android.util.Log.d("IdPhotoManager", "原始图片尺寸: " + options.outWidth + "x" + options.outHeight);

        // 不超过100KB的图片直接使用原图
        if (originalSize <= 102400L) {
            // 102400 bytes is exactly 100 KB, so a 102400-byte file is used as is and a
            // 102401-byte file goes to Luban.
            android.util.Log.d("IdPhotoManager", "图片小于100KB，跳过压缩直接使用原图");
            if (callback != null) {
                callback.onSuccess(imagePath);
            }
            return;
        }

        // Luban's own 100 KB threshold repeats the check above; files that reach this point are
        // already over it.
        Luban.with(context)
                .load(imagePath)
                .ignoreBy(100) // 小于100KB的图片不压缩
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        android.util.Log.d("IdPhotoManager", "Luban压缩开始");
                    }

                    @Override
                    public void onSuccess(File file) {
                        long compressedSize = file.length();
                        android.util.Log.d("IdPhotoManager", "压缩完成: " + file.getAbsolutePath());
                        android.util.Log.d("IdPhotoManager", "压缩后大小: " + formatFileSize(compressedSize));
                        // originalSize is above 102400 here, so the division never sees zero. For
                        // example, 500000 bytes compressed to 125000 logs "25.00%".
                        android.util.Log.d("IdPhotoManager", "压缩比例: " +
                                String.format("%.2f%%", (double) compressedSize / originalSize * 100));

                        // 获取压缩后图片尺寸
                        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        android.util.Log.d("IdPhotoManager", "压缩后尺寸: " + options.outWidth + "x" + options.outHeight);

                        if (callback != null) {
                            callback.onSuccess(file.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        android.util.Log.e("IdPhotoManager", "图片压缩失败", e);
                        if (callback != null) {
                            // A Luban failure is reported as an error instead of falling back to
                            // the original, unlike the ID photo chains.
                            callback.onError("图片压缩失败: " + e.getMessage());
                        }
                    }
                }).launch();
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long size) {
        // Uses 1024-based units with two decimals: 512 gives "512 B", 1536 gives "1.50 KB" and
        // 2621440 gives "2.50 MB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else {
            return String.format("%.2f MB", size / (1024.0 * 1024.0));
        }
    }
}
