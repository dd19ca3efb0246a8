/*
 * Shows an ID photo made from the picked image and lets the user choose a background colour, then
 * saves the result and passes it on. onCreate reads the image path from the launching intent,
 * shows a loading dialog and asks IdPhotoManager for a processed bitmap, which becomes
 * originBitmap on success. Picking a colour only changes the view's background. The next button
 * composes a full-size bitmap on a worker thread, writes it with FileUtils and starts
 * SavePicActivity with the saved path and the same SIZE extra. currentColor, originBitmap and
 * destBitmap are shared by the picker, the service callbacks and that worker.
 */
package com.gartavan.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.gartavan.camera.ad.AdSdk;
import com.gartavan.camera.adapter.ColorPickerAdapter;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.callback.ApiCallback;
import com.gartavan.camera.service.mgr.IdPhotoManager;
import com.gartavan.camera.utils.FileUtils;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.List;

public class PicturePreviewActivity extends AppCompatActivity {
    /**
     * Intent extra key used both to receive the picked image path and to hand the saved path to
     * SavePicActivity.
     */
    public static final String PICK_IMG = "PICK_IMG";

    /**
     * Set only by the generation service's success callback; while it is null, drawImage shows a
     * toast and does nothing.
     */
    private Bitmap originBitmap = null;
    /**
     * Holds the last bitmap composed by drawImage's save path; onDestroy recycles it.
     */
    private Bitmap destBitmap = null;

    private ImageView cropImageView;

    private QMUITipDialog tipsDialog = null;
    private View btnNext;
    private RecyclerView rvColors;
    private ColorPickerAdapter colorAdapter;
    private String resultPath;
    /**
     * Colour for both the preview background and the saved image; initColorPicker resets it to the
     * first list entry, which is also white.
     */
    private int currentColor = Color.WHITE;

    // ==== 防止重复点击的标志 ====
    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        cropImageView = findViewById(R.id.cropImageView);

        initView();
        initColorPicker();
        // resultPath has to be read before the generation call below, which passes it to the
        // manager; getNext also decodes this path when no composed bitmap exists.
        resultPath = getIntent().getStringExtra(PICK_IMG);

        tipsDialog = new QMUITipDialog.Builder(this)
                .setTipWord("处理中...")
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .create();
        // The dialog stays up until one of the service callbacks dismisses it.
        tipsDialog.show();

        // 使用新的证件照生成服务
        generateIdPhotoWithNewService();

        AdSdk.getInstance().showInterAd(this);
    }

    private void initColorPicker() {
        rvColors = findViewById(R.id.rv_colors);
        rvColors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        List<ColorPickerAdapter.ColorItem> colors = new ArrayList<>();
        // The twelve entries appear in this order in the horizontal list, and index 0 (white) is
        // the starting selection.
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0xff, 0xff, 0xff), "白色"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(67, 142, 219), "蓝色"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0xff, 0, 0), "红色"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0x67, 0x9b, 0xc9), "浅蓝"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0x00, 0x54, 0xa6), "深蓝"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0x90, 0xc3, 0xd4), "淡蓝"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0xbe, 0x00, 0x00), "深红"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0xff, 0x5a, 0x5a), "浅红"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(245, 245, 245), "灰白"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0, 128, 128), "青色"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(128, 128, 128), "灰色"));
        colors.add(new ColorPickerAdapter.ColorItem(Color.rgb(0, 100, 0), "深绿"));

        colorAdapter = new ColorPickerAdapter(colors);
        // A pick only repaints the preview background because isSave is false; nothing is composed
        // until the next button is pressed.
        colorAdapter.setOnColorSelectedListener((color, position) -> {
            currentColor = color;
            drawImage(currentColor, false);
        });
        rvColors.setAdapter(colorAdapter);
        currentColor = colors.get(0).color;
    }

    // 使用新的证件照生成服务
    private void generateIdPhotoWithNewService() {
        // 获取图片大小信息
        PicSize picSize = (PicSize) getIntent().getSerializableExtra("SIZE");

        // 使用带降级机制的生成方法，确保兼容性
        IdPhotoManager.getInstance().generateIdPhotoWithFallback(
                this,
                resultPath,
                picSize,
                new ApiCallback<Bitmap>() {
                    @Override
                    public void onStart() {
                        // 服务开始处理
                    }

                    @Override
                    public void onSuccess(Bitmap result) {
                        // 处理成功，显示结果
                        originBitmap = result;
                        // Shows the generated bitmap, then drawImage with isSave false puts the
                        // current colour behind it, so any transparent pixels show that colour.
                        cropImageView.setImageBitmap(originBitmap);
                        drawImage(currentColor, false);

                        // onSuccess, onError and onComplete all dismiss the dialog, so whichever
                        // outcome the manager reports closes it.
                        if (tipsDialog != null) {
                            tipsDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // 处理失败
                        if (tipsDialog != null) {
                            tipsDialog.dismiss();
                        }

                        // originBitmap stays null after an error, so colour picks hit drawImage's
                        // null check and getNext falls back to decoding resultPath.
                        ToastUtils.showShort("图片处理失败，请重新选择照片");
                    }

                    @Override
                    public void onComplete() {
                        // 确保对话框关闭
                        if (tipsDialog != null) {
                            tipsDialog.dismiss();
                        }
                    }
                }
        );
    }

    /**
     * With isSave false, only the ImageView background behind the bitmap changes. With isSave true
     * it builds a new bitmap the size of originBitmap and shows it in the view.
     */
    public void drawImage(int color, boolean isSave) {
        if (originBitmap == null) {
            ToastUtils.showShort("数据解析失败");
            return;
        }
        currentColor = color;

        if (!isSave) {
            cropImageView.setBackgroundColor(color);
            return;
        }

        // ✅ 保存高质量图片（保持原尺寸）
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // The fill covers the whole canvas before the photo is drawn over it, so the colour
        // survives only where originBitmap is transparent; for a 295x413 source, srcRect and
        // dstRect are both 0,0 to 295,413, so the copy is 1:1 with no scaling.
        canvas.drawRect(0, 0, width, height, paint);
        Rect srcRect = new Rect(0, 0, width, height);
        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(originBitmap, srcRect, dstRect, paint);

        // getNext calls this from its worker thread, and views change only on the main thread.
        runOnUiThread(() -> cropImageView.setImageBitmap(resultBitmap));
        // Assigned on the calling thread, so getNext sees the new bitmap as soon as this call
        // returns.
        destBitmap = resultBitmap;
    }

    /**
     * Wires the top bar's back button to onBackPressed and the next button to a short press
     * animation plus getNext.
     */
    private void initView() {
        QMUITopBar topBar = findViewById(R.id.top_bar);
        topBar.setTitle("调整背景颜色");
        topBar.addLeftBackImageButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        // 获取按钮引用，设置点击事件
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(v -> {
            // 添加点击动画效果
            v.animate()
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        v.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(100)
                                .start();
                    })
                    .start();

            // getNext starts right away; the 100 ms shrink and 100 ms restore only animate the
            // button and do not delay the save.
            getNext();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 回收Bitmap
        if (destBitmap != null && !destBitmap.isRecycled()) {
            destBitmap.recycle();
        }
    }

    /**
     * Saves the coloured image and opens SavePicActivity. isProcessing and the disabled button
     * stop a second press from starting another worker. Each failure branch and the exception
     * handler clear both at once on the main thread; the success path clears them 1000 ms after
     * starting the next screen.
     */
    private void getNext() {
        // ==== 防止重复点击 ====
        if (isProcessing) {
            return;
        }

        isProcessing = true;

        // ==== 禁用按钮 ====
        btnNext.setEnabled(false);

        // ==== 显示"处理中"提示 ====
        QMUITipDialog processingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("处理中...")
                .create();
        processingDialog.show();

        // 使用线程处理耗时操作
        new Thread(() -> {
            try {
                // 保存颜色调整后的图片
                drawImage(currentColor, true);

                // 获取要保存的bitmap
                Bitmap bitmapToSave = destBitmap;
                // destBitmap can be null here only when drawImage returned early because
                // originBitmap was never set.
                if (bitmapToSave == null && resultPath != null) {
                    // 如果destBitmap为空，尝试加载原始图片
                    bitmapToSave = BitmapFactory.decodeFile(resultPath);
                }

                // A recycled bitmap is treated the same as a missing one and ends this run with a
                // toast.
                if (bitmapToSave == null || bitmapToSave.isRecycled()) {
                    runOnUiThread(() -> {
                        processingDialog.dismiss();
                        ToastUtils.showShort("图片数据异常，请重试");
                        isProcessing = false;
                        btnNext.setEnabled(true);
                    });
                    return;
                }

                // ✅ 使用FileUtils保存图片
                String colorPreviewPath = FileUtils.saveBitmap(this, bitmapToSave);

                if (colorPreviewPath != null && !colorPreviewPath.isEmpty()) {
                    // 保存成功，在主线程跳转到SavePicActivity
                    runOnUiThread(() -> {
                        processingDialog.dismiss();

                        // The SIZE extra this activity received is forwarded unchanged, so
                        // SavePicActivity gets the same photo size.
                        PicSize picSize = (PicSize) getIntent().getSerializableExtra("SIZE");
                        Intent intent = new Intent(PicturePreviewActivity.this, SavePicActivity.class);
                        intent.putExtra(PICK_IMG, colorPreviewPath);
                        intent.putExtra("SIZE", picSize);
                        startActivity(intent);

                        // ==== 延迟重置标志，防止意外重复点击 ====
                        btnNext.postDelayed(() -> {
                            isProcessing = false;
                            btnNext.setEnabled(true);
                        }, 1000);
                    });
                } else {
                    // 保存失败，在主线程显示错误提示
                    runOnUiThread(() -> {
                        processingDialog.dismiss();
                        ToastUtils.showShort("保存图片失败，请重试");
                        isProcessing = false;
                        btnNext.setEnabled(true);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from composing, decoding or saving ends here, and the button is
                // given back at once.
                runOnUiThread(() -> {
                    processingDialog.dismiss();
                    ToastUtils.showShort("处理失败，请重试");
                    isProcessing = false;
                    btnNext.setEnabled(true);
                });
            }
        }).start();
    }
}
