/*
 * Runs a face check on one image for an Activity and reports the outcome through DetectBack.
 * startWithFallback stores the callback and rejects an empty path. It then compresses the image
 * with Luban, or uses the original file if compression fails, and hands the file to doDetect.
 * doDetect calls the face detection service with the "mtcnn" detector, shows a loading dialog on
 * start and dismisses it on either result. handleFaceDetectResult then checks for a usable first
 * face and runs validateFaceQuality. It either reports success, asks the user through a dialog, or
 * reports failure. detectBack is set only by startWithFallback, and tipDialog is created in one
 * service callback and dismissed in the later ones.
 */
package com.gartavan.camera.service.mgr;

import android.app.Activity;
import android.text.TextUtils;

import com.gartavan.camera.model.NewFaceDetectData;
import com.gartavan.camera.service.FaceDetectionService;
import com.gartavan.camera.service.callback.ApiCallback;
import com.gartavan.camera.v2.util.ToastUtil;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FaceDetectManager {

    /**
     * Outcome contract: onSuccess carries the image path to use next. onFail carries a message,
     * which is empty when the user chooses to redo after a quality warning.
     */
    public interface DetectBack {
        void onSuccess(String path);

        void onFail(String msg);
    }

    /**
     * Activity used for Luban, dialogs, toasts and posting to the UI thread; its isFinishing state
     * gates each UI step and each reported result.
     */
    private Activity context;
    private DetectBack detectBack;
    /**
     * Path of the original image. It is used for compression, and as the fallback when compression
     * fails or the detection result has no image_path.
     */
    private final String filePath;

    public FaceDetectManager(Activity context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    /**
     * 使用新人脸检测API进行人脸识别
     * 先压缩图片再进行人脸检测
     */
    public void startWithFallback(DetectBack detectBack) {
        // Stored before the empty-path check so the early failure and all later callbacks reach
        // the same listener. A null detectBack is allowed; every report is then skipped.
        this.detectBack = detectBack;

        if (TextUtils.isEmpty(filePath)) {
            if (detectBack != null) {
                detectBack.onFail("图片路径为空");
            }
            return;
        }

        // 先压缩图片
        Luban.with(context)
                .load(filePath)
                .ignoreBy(100) // 小于100KB的图片不压缩
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // 压缩开始
                    }

                    @Override
                    public void onSuccess(File file) {
                        // 使用压缩后的图片进行人脸检测
                        doDetect(file);
                    }

                    // On compression failure detection still runs, on the untouched original file.
                    @Override
                    public void onError(Throwable e) {
                        // 压缩失败，使用原图
                        doDetect(new File(filePath));
                    }
                }).launch();
    }

    /**
     * Loading dialog shared between the onStart callback that creates it and the onSuccess/onError
     * callbacks that dismiss it. It stays null if onStart never ran or the Activity was already
     * finishing.
     */
    QMUITipDialog tipDialog;

    /**
     * Sends the file to the face detection service unless the Activity is gone. In that case the
     * caller gets onFail at once and no request is made.
     */
    private void doDetect(File file) {
        if (context != null && !context.isFinishing()) {
            FaceDetectionService.getInstance().detectFaceWithNewApi(
                    file.getAbsolutePath(),      // 图片路径
                    "mtcnn",                     // detector_type
                    new ApiCallback<NewFaceDetectData>() {
                        @Override
                        public void onStart() {
                            // Service callbacks are moved onto the UI thread because the dialog
                            // and the Activity state are touched there.
                            context.runOnUiThread(() -> {
                                // 在UI线程中显示对话框，并检查Activity状态
                                if (context != null && !context.isFinishing()) {
                                    try {
                                        // Errors while building or showing the dialog are only
                                        // printed, so detection carries on without the dialog.
                                        tipDialog = new QMUITipDialog.Builder(context).setTipWord("人脸检测中...").setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).create();
                                        tipDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(NewFaceDetectData result) {
                            context.runOnUiThread(() -> {
                                // 安全地关闭对话框
                                if (tipDialog != null && !context.isFinishing()) {
                                    try {
                                        tipDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // 优先使用检测结果中的image_path
                                // 如果没有，则使用原始的filePath
                                String imagePathToUse = result.image_path != null ?
                                    result.image_path : filePath;
                                // When the service gives no image_path, the uncompressed original
                                // filePath is reported, even if a compressed copy was sent for
                                // detection. handleFaceDetectResult runs here on the UI thread.
                                handleFaceDetectResult(result, imagePathToUse);
                            });
                        }

                        @Override
                        public void onError(String error) {
                            context.runOnUiThread(() -> {
                                // 安全地关闭对话框
                                if (tipDialog != null && !context.isFinishing()) {
                                    try {
                                        tipDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // 新API失败
                                if (detectBack != null) {
                                    // The service's error text is passed to the caller unchanged.
                                    detectBack.onFail(error);
                                }
                            });
                        }
                    });
        } else {
            // Activity已关闭
            if (detectBack != null) {
                detectBack.onFail("Activity已关闭");
            }
        }
    }

    /**
     * 处理新人脸检测结果
     */
    private void handleFaceDetectResult(NewFaceDetectData result, String imagePathToUse) {
        // 检测Activity状态
        if (context == null || context.isFinishing()) {
            // Activity已关闭
            if (detectBack != null) {
                // A result that arrives after the Activity started finishing is turned into a
                // failure instead of being shown.
                detectBack.onFail("Activity已关闭");
            }
            return;
        }

        // Success needs three levels in turn: a valid result, then a non-null valid first face
        // rectangle, then an empty quality message. The first two levels each fail with their own
        // text.
        if (result.isValid()) {
            NewFaceDetectData.Rectangle rectangle = result.getFirstFaceRectangle();
            if (rectangle != null && rectangle.isValid()) {
                String qualityCheck = validateFaceQuality(rectangle);
                // An empty string from validateFaceQuality means every quality check passed.
                if (TextUtils.isEmpty(qualityCheck)) {
                    // 人脸检测成功，可以继续处理
                    if (detectBack != null) {
                        detectBack.onSuccess(imagePathToUse);
                    }
                } else {
                    // 人脸质量问题，显示警告但允许继续
                    context.runOnUiThread(() -> {
                        if (!context.isFinishing()) {
                            // Nothing is reported until the user taps an action. 是 (redo) reports
                            // onFail with an empty message. 否 (keep) reports onSuccess with the
                            // same path as the no-warning case.
                            new QMUIDialog.MessageDialogBuilder(context)
                                    .addAction("是", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                            if (detectBack != null) {
                                                detectBack.onFail("");
                                            }
                                        }
                                    })
                                    .addAction("否", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                            if (detectBack != null) {
                                                detectBack.onSuccess(imagePathToUse);
                                            }
                                        }
                                    })
                                    .setMessage(qualityCheck + "是否继续重新操作?")
                                    .create().show();
                        }
                    });
                }
            } else {
                // 检测结果无效
                showToastSafely("人脸区域无效");
                // The toast and the callback get the same text, so the caller still sees the
                // reason when the toast is skipped for a finishing Activity.
                if (detectBack != null) {
                    detectBack.onFail("人脸区域无效");
                }
            }
        } else {
            // 未检测到人脸
            showToastSafely("没有检测到人脸");
            if (detectBack != null) {
                detectBack.onFail("没有检测到人脸");
            }
        }
    }

    /**
     * 安全地显示Toast
     */
    private void showToastSafely(String message) {
        // isFinishing is checked both before posting and inside the posted runnable, since the
        // Activity may start finishing in between. When it is finishing, the message is dropped
        // silently.
        if (context != null && !context.isFinishing()) {
            context.runOnUiThread(() -> {
                if (!context.isFinishing()) {
                    ToastUtil.showToast(context, message);
                }
            });
        }
    }

    /**
     * 验证人脸质量
     */
    private String validateFaceQuality(NewFaceDetectData.Rectangle rectangle) {
        // Checks run in order and the first failing one supplies the message: size, then
        // width/height ratio, then distance from the top and left edges. Example: a 120x150 face
        // at left 60, top 80 passes size (both at least 100), ratio 0.8 (within 0.5–1.2) and
        // position, so "" is returned.
        int width = rectangle.width;
        int height = rectangle.height;

        // 检查尺寸
        if (width < 100 || height < 100) {
            return "人脸区域过小，建议靠近拍摄";
        }

        // 检查宽高比
        double aspectRatio = (double) width / height;
        // The cast to double keeps the fraction. For example, 130x100 gives 1.3 and is rejected,
        // where integer division would give 1.
        if (aspectRatio < 0.5 || aspectRatio > 1.2) {
            return "人脸比例异常，请调整拍摄角度";
        }

        // 检查位置
        if (rectangle.left < 50 || rectangle.top < 50) {
            // Only left and top are checked; the right and bottom margins are not examined here.
            return "人脸过于靠近边缘，请调整拍摄位置";
        }

        return "";
    }
}
