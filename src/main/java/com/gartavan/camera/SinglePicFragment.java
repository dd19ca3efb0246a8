/*
 * Shows one result image for a picked photo and saves it to the album. newInstance supplies the
 * file path, a position kept as saveType, and a PicSize. onViewCreated decodes the file; when
 * saveType is 2 it asks IdPhotoManager for a printed layout sheet at the current paper size and
 * crop-line setting. If that request fails, formatImage crops and scales the decoded photo to the
 * PicSize locally, and for saveType 2 formatMultiImage tiles eight copies. destBitmap holds the
 * image last put on screen, which getBitmap returns and saveCurrentImage writes.
 */
package com.gartavan.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.callback.ApiCallback;
import com.gartavan.camera.service.mgr.IdPhotoManager;
import com.gartavan.camera.v2.base.BaseFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.File;
import java.io.IOException;

public class SinglePicFragment extends BaseFragment {

    /**
     * Decoded for display, and read again by BitmapRegionDecoder in the cropping branch of
     * formatImage.
     */
    private String filePath;
    private ImageView cropImageView;
    private Bitmap originBitmap = null;
    private PicSize picSize;
    /**
     * Comes from the POS argument; only the value 2 changes behaviour here, selecting the
     * layout-sheet preview and the 90° rotation.
     */
    private int saveType = -1;
    /**
     * Starts as originBitmap and is replaced by the API sheet or by the local crop or tile.
     */
    private Bitmap destBitmap;
    /**
     * Pixel size of the decoded file, stored as floats so the ratios in formatImage divide in
     * floating point; both stay 0 when decoding fails.
     */
    private float originWidth;
    private float originHeight;

    private boolean isImageProcessing = false;
    private boolean isImageReady = false;
    private boolean isOriginalStyle = false; // 是否为原始样式包
    /**
     * Sent with every layout request; updatePaperSizeAndPreview changes it.
     */
    private String currentPaperSize = "6 inch"; // 当前纸张尺寸
    private boolean withCropLine = false; // 是否添加裁切线

    /**
     * Stores position, path and size under POS, PICK_IMG and SIZE, the keys onCreate reads back.
     */
    public static SinglePicFragment newInstance(int position, String filePath, PicSize picSize) {
        Bundle args = new Bundle();
        args.putInt("POS", position);
        args.putString("PICK_IMG", filePath);
        args.putSerializable("SIZE", picSize);
        SinglePicFragment fragment = new SinglePicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the three-argument form, plus a boolean under IS_ORIGINAL_STYLE.
     */
    public static SinglePicFragment newInstance(int position, String filePath, PicSize picSize, boolean isOriginalStyle) {
        Bundle args = new Bundle();
        args.putInt("POS", position);
        args.putString("PICK_IMG", filePath);
        args.putSerializable("SIZE", picSize);
        args.putBoolean("IS_ORIGINAL_STYLE", isOriginalStyle);
        SinglePicFragment fragment = new SinglePicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance.
        filePath = getArguments().getString("PICK_IMG");
        saveType = getArguments().getInt("POS");
        picSize = (PicSize) getArguments().getSerializable("SIZE");

        Log.d("SinglePicFragment", "Fragment创建 - saveType: " + saveType + ", filePath: " + filePath);
    }

    @Override
    protected View onCreateView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_layout_single_pic, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // decodeFile gives null for a missing or undecodable file; the page then shows nothing and
        // saving reports that there is no image.
        originBitmap = BitmapFactory.decodeFile(filePath);
        destBitmap = originBitmap;
        if (originBitmap != null) {
            originWidth = originBitmap.getWidth();
            originHeight = originBitmap.getHeight();
        }

        cropImageView = view.findViewById(R.id.crop_image);
        // Shows the decoded photo at once; for saveType 2 the layout sheet replaces it when ready.
        cropImageView.setImageBitmap(originBitmap);

        // saveType == 2 时使用API生成排版预览
        if (saveType == 2) {
            generatePreviewWithApi();
        }
    }

    // 支持纸张尺寸和裁切线设置
    public void updatePaperSizeAndPreview(String paperSize, boolean withCropLine) {
        this.currentPaperSize = paperSize;
        this.withCropLine = withCropLine;

        if (saveType == 2) {
            generatePreviewWithApi();
        }
    }

    // 使用API生成预览
    private void generatePreviewWithApi() {
        // 显示加载对话框
        QMUITipDialog dialog = new QMUITipDialog.Builder(getContext())
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在生成预览...")
                .create();
        dialog.show();

        IdPhotoManager.getInstance().generateLayoutPhotoWithPaperSize(
                filePath,
                picSize,
                currentPaperSize,
                withCropLine,
                new ApiCallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap resultBitmap) {
                        dialog.dismiss();
                        cropImageView.setImageBitmap(resultBitmap);
                        destBitmap = resultBitmap;

                        if (saveType == 2) {
                            cropImageView.setRotation(90);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        dialog.dismiss();
                        // 降级到原始方法
                        formatImageFallback();
                    }
                }
        );
    }

    // 降级方案：使用原始的本地处理
    private void formatImageFallback() {
        formatImage(); // 调用原始方法
    }

    /**
     * Needs destBitmap to hold the single cropped photo from formatImage.
     */
    private void formatMultiImage(){
        // 在本地把同一张图按两行、每行四张合并排版
        int imgHeight = destBitmap.getHeight();
        int imgWidth = destBitmap.getWidth();

        // Four photos across plus five 20 px gaps make the extra 100, and two rows plus three 20
        // px gaps make the extra 60; a 295x413 photo gives a 1280x886 sheet.
        int destWidth = imgWidth * 4 + 100;
        int destHeight = imgHeight * 2 + 60;

        Bitmap outBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // 绘制白色背景
        canvas.drawRect(0, 0, destWidth, destHeight, paint);

        // Slots 0 to 3 form the top row starting at y 20, and slots 4 to 7 the second row starting
        // at imgHeight + 40. Column c starts at c*imgWidth + (c+1)*20; with width 295 the lefts
        // are 20, 335, 650 and 965, and the last right edge is 1260, leaving a 20 px margin.
        for (int i = 0; i < 8; i++) {
            if (i < 4) {
                canvas.drawBitmap(destBitmap, new Rect(0, 0, imgWidth, imgHeight), new Rect(i * imgWidth + (i + 1) * 20, 20, imgWidth + i * imgWidth + (i + 1) * 20, imgHeight + 20), paint);
            } else {
                canvas.drawBitmap(destBitmap, new Rect(0, 0, imgWidth, imgHeight), new Rect((i - 4) * imgWidth + (i - 3) * 20, imgHeight + 40, imgWidth + (i - 4) * imgWidth + (i - 3) * 20, imgHeight * 2 + 40), paint);
            }
        }
        cropImageView.setImageBitmap(outBitmap);
        destBitmap = outBitmap;
        // The sheet is wider than it is tall, so it is shown turned 90°.
        cropImageView.setRotation(90);
    }

    /**
     * Cuts a centred region with the PicSize aspect ratio from the decoded photo and scales it to
     * the PicSize. Because rate is the smaller of the two source-to-target ratios, the region fits
     * inside the photo in both directions.
     */
    private void formatImage() {
        try {
            if (originBitmap == null) throw new IOException("cannot decode " + filePath);
            float width = picSize.width;
            float height = picSize.height;
            // Example: a 1000x1500 source and a 295x413 target give 1500/413 ≈ 3.63 and 1000/295 ≈
            // 3.39, so rate is 3.39 and the width is the limiting side.
            float rate = Math.min(originHeight / height, originWidth / width);// 计算出两者的比例 取小
            // A rate below 1 means the photo is smaller than the target on its limiting side; for
            // a 200x300 source, rate ≈ 0.678, the enlarged image is about 295x442, and the 295x413
            // crop starts about 15 px down.
            if (rate < 1) {
                //如果比例小于1,则需要放大图片,上面的步骤已经计算出比例,这里只需要进行一次放大
                Matrix matrix = new Matrix();
                matrix.postScale(1 / rate, 1 / rate);
                Bitmap bitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                // The enlarged bitmap is written to a cache file because BitmapRegionDecoder reads
                // from a path.
                File scaledFile = new File(getContext().getCacheDir(), "layout_scaled.jpg");
                ImageUtils.save(bitmap, scaledFile, Bitmap.CompressFormat.JPEG);
                String path = scaledFile.getPath();
                // The enlarged size; the fields keep the decoded source size for later runs.
                float scaledHeight = bitmap.getHeight();
                float scaledWidth = bitmap.getWidth();
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, true);
                // The enlarged image holds the target size at scale 1, so the crop is the target
                // size, centred in it.
                int left = Math.round((scaledWidth - width) / 2);
                int top = Math.round((scaledHeight - height) / 2);
                Rect rect = new Rect(0, 0, Math.round(width), Math.round(height));
                rect.offsetTo(left, top);
                destBitmap = decoder.decodeRegion(rect, new BitmapFactory.Options());
                decoder.recycle();
                cropImageView.setImageBitmap(destBitmap);
            } else {
                // 按裁剪比例把原图裁剪小一些
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);
                // Continuing the 1000x1500 example, the crop is 1000x1400 at left 0 and top 50,
                // and is then scaled by 295/1000 and 413/1400 down to 295x413.
                float newWidth = width * rate; // 裁剪区域基于原图的宽
                float newHeight = height * rate;
                int left = Math.round((originWidth - newWidth) / 2);
                int top = Math.round((originHeight - newHeight) / 2);
                Rect rect = new Rect(0, 0, Math.round(newWidth), Math.round(newHeight));
                rect.offsetTo(left, top);
                destBitmap = decoder.decodeRegion(rect, new BitmapFactory.Options());
                decoder.recycle();
                // 把裁剪的图再缩放
                Matrix matrix = new Matrix();
                // Separate x and y factors take up the rounding of the crop, bringing the output
                // to the target size.
                matrix.postScale(width / destBitmap.getWidth(), height / destBitmap.getHeight());
                destBitmap = Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), matrix, true);
                cropImageView.setImageBitmap(destBitmap);
                cropImageView.setRotation(0);
            }
            // Runs after either branch, so the tiling uses the freshly cropped destBitmap.
            if (saveType == 2) formatMultiImage();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showShort("排版照生成失败");
        }
    }

    /**
     * Returns what is on screen: the original, the API sheet, or the local crop or tile; null if
     * decoding failed and no sheet arrived.
     */
    public Bitmap getBitmap() {
        return destBitmap;
    }

    // 获取当前设置信息
    public String getCurrentPaperSize() {
        return currentPaperSize;
    }

    public boolean isWithCropLine() {
        return withCropLine;
    }


    /**
     * 获取结果图并保存到相册，返回保存成功后的存储路径
     */
    public void saveCurrentImage(SaveCallback callback) {
        // Runs on the calling thread, and each use of the callback is null-guarded. Success
        // requires save2Album to return a file that exists; its absolute path goes to onSuccess.
        Log.d("SinglePicFragment", "saveCurrentImage调用 - saveType: " + saveType +
                ", destBitmap: " + (destBitmap != null ? "存在" : "null") +
                ", originBitmap: " + (originBitmap != null ? "存在" : "null"));

        // 如果destBitmap为null，先检查originBitmap
        if (destBitmap == null) {
            if (originBitmap != null) {
                Log.d("SinglePicFragment", "destBitmap为null，使用originBitmap作为备用");
                // From here on getBitmap also returns the original.
                destBitmap = originBitmap;
            } else {
                Log.e("SinglePicFragment", "destBitmap和originBitmap都为null");
                if (callback != null) {
                    callback.onError("没有可保存的图片，请重新加载");
                }
                return;
            }
        }

        File saveFile = ImageUtils.save2Album(destBitmap, Bitmap.CompressFormat.JPEG);
        if (saveFile != null && saveFile.exists()) {
            if (callback != null) {
                callback.onSuccess(saveFile.getAbsolutePath());
            }
        } else if (callback != null) {
            callback.onError("照片保存失败！");
        }
    }

    /**
     * Receives the outcome of saveCurrentImage: the album file's absolute path, or an error
     * message.
     */
    public interface SaveCallback {

        void onStart();
        void onSuccess(String filePath);
        void onError(String errorMsg);
    }
}
