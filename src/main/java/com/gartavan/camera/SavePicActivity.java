package com.gartavan.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gartavan.camera.ad.AdSdk;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.callback.ApiCallback;
import com.gartavan.camera.service.mgr.IdPhotoManager;
import com.gartavan.camera.v2.util.ToastUtil;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SavePicActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The current item of this pager chooses the target of every save and share: index 0 is the
     * electronic photo and index 1 is the layout sheet.
     */
    private ViewPager viewPager;
    private QMUITabSegment mTabSegment;
    /**
     * Read from the PICK_IMG extra. The same path goes to the adapter, to the layout service, to
     * the region decoder in the downscale branch and to the last-resort decode when sharing.
     */
    private String filePath;
    private Bitmap originBitmap = null;
    /**
     * Begins equal to originBitmap. Every fallback save path replaces it before calling saveFile,
     * which reads only this field, and sharing falls back to whatever it holds last, which may be
     * a tiled sheet.
     */
    private Bitmap destBitmap;
    /**
     * Both fields hold the decoded source size (0 when the file could not be decoded).
     */
    private float originHeight;
    private float originWidth;
    /**
     * Target pixel width and height; formatImageFallback crops and scales to exactly this size.
     */
    private PicSize picSize;
    private View btnSave;
    /**
     * Set by savePhotoByTabType before each save. formatImageFallback tiles the cropped photo into
     * a sheet only when it is 2.
     */
    private int saveType = -1; // 1 证件照 2 排版照
    /**
     * Written by saveFile after a successful album write and read by shareLastSavedPhoto.
     */
    private String lastSavedImagePath; // 保存的图片路径
    private int clickCnt = 0;
    /**
     * Cleared only inside the reward callback, two seconds after that save starts.
     */
    private boolean isSaving = false; // 防止重复保存
    /**
     * Built on first use and reused, so every save path dismisses the same instance.
     */
    private QMUITipDialog loadingDialog; // 加载提示框
    
    // FloatingActionButton和BottomSheet相关
    private FloatingActionButton fabPaperSize;
    /**
     * Created on the first FAB tap and kept, so the chosen tab and switch state survive closing
     * and reopening the sheet.
     */
    private BottomSheetDialog bottomSheetDialog;
    private QMUITabSegment paperSizeTabs;
    private Switch cropLineSwitch;
    
    // 当前选择的参数
    private String currentPaperSize = "6 inch";
    private boolean withCropLine = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_pic);
        // The page adapter also receives this path and the size below, so both extras must be set
        // by the caller.
        filePath = getIntent().getStringExtra("PICK_IMG");
        picSize = (PicSize) getIntent().getSerializableExtra("SIZE");
        // decodeFile returns null for a missing or undecodable file; the screen still opens, and
        // saving then reports the failure.
        originBitmap = BitmapFactory.decodeFile(filePath);
        // Seeding destBitmap lets sharing and saveFileWithFallback have an image before any save
        // has produced one.
        destBitmap = originBitmap;
        // On a failed decode both sizes stay 0; formatImageFallback checks originBitmap before it
        // divides by them.
        if (originBitmap != null) {
            originWidth = originBitmap.getWidth();
            originHeight = originBitmap.getHeight();
        }
        
        // initView must run first: initTabAndPage uses viewPager, mTabSegment and fabPaperSize,
        // which initView looks up.
        initView();
        initTabAndPage();
        
        // 进入页面时显示插屏广告
        AdSdk.getInstance().showNewInter(this);
    }

    private void initView() {
        QMUITopBarLayout topBar = findViewById(R.id.top_bar);
        topBar.setTitle("电子排版");
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The share button acts on the page showing at the moment of the tap.
        topBar.addRightImageButton(R.drawable.ic_share_black, R.id.btn_share).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareCurrentPhoto();
                    }
                });
        mTabSegment = findViewById(R.id.tab_segment);
        viewPager = findViewById(R.id.pic_viewpager);
        btnSave = findViewById(R.id.btn_save);
        // Its visibility is driven by the tab listener in initTabAndPage.
        fabPaperSize = findViewById(R.id.fab_paper_size);
        
        // 为保存按钮添加点击监听器
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止重复点击
                if (isSaving) {
                    return;
                }
                
                // 按钮点击动效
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
                
                // Set before the ad is shown, so taps during the ad are ignored by the check
                // above.
                isSaving = true;
                btnSave.setEnabled(false); // 禁用按钮
                
                // 显示奖励弹窗
                AdSdk.getInstance().showReward(SavePicActivity.this, "是否解锁次功能?", new AdSdk.OnRewardBack() {
                    @Override
                    public void onReward(int type) {
                        int currentPage = viewPager.getCurrentItem();
                        savePhotoByTabType(currentPage);
                        
                        // 延迟重置状态
                        btnSave.postDelayed(() -> {
                            isSaving = false;
                            btnSave.setEnabled(true);
                        }, 2000);
                    }
                });
            }
        });
        
        // 设置FloatingActionButton点击事件
        fabPaperSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaperSizeBottomSheet();
            }
        });
    }
    
    /**
     * 显示加载提示框
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在生成排版照片...")
                .create();
        }
        loadingDialog.show();
    }
    
    /**
     * 显示纸张尺寸选择BottomSheet
     */
    private void showPaperSizeBottomSheet() {
        // The sheet view is inflated and its listeners are wired only on the first open; later
        // opens only show it again.
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(this);
            View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_paper_size, null);
            bottomSheetDialog.setContentView(bottomSheetView);
            
            initBottomSheetViews(bottomSheetView);
        }
        bottomSheetDialog.show();
    }
    
    /**
     * 初始化BottomSheet中的视图
     */
    private void initBottomSheetViews(View bottomSheetView) {
        paperSizeTabs = bottomSheetView.findViewById(R.id.paper_size_tabs);
        cropLineSwitch = bottomSheetView.findViewById(R.id.crop_line_switch);
        
        // 添加纸张尺寸tabs
        paperSizeTabs.addTab(new QMUITabSegment.Tab("6寸"));
        paperSizeTabs.addTab(new QMUITabSegment.Tab("5寸"));
        paperSizeTabs.addTab(new QMUITabSegment.Tab("A4"));
        paperSizeTabs.addTab(new QMUITabSegment.Tab("3R"));
        paperSizeTabs.addTab(new QMUITabSegment.Tab("4R"));
        // The tab listener is added after this call, so the default selection does not push a
        // preview update.
        paperSizeTabs.selectTab(0); // 默认选择6寸
        paperSizeTabs.setMode(QMUITabSegment.MODE_FIXED);
        
        paperSizeTabs.addOnTabSelectedListener(new QMUITabSegment.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                // Indexes follow the tab order added above; any other index keeps the previous
                // paper size.
                switch (index) {
                    case 0: currentPaperSize = "6 inch"; break;
                    case 1: currentPaperSize = "5 inch"; break;
                    case 2: currentPaperSize = "A4"; break;
                    case 3: currentPaperSize = "3R"; break;
                    case 4: currentPaperSize = "4R"; break;
                }
                
                // 实时更新LayoutFragment
                updateLayoutFragmentPreview();
            }
            
            @Override
            public void onTabUnselected(int index) {}
            
            @Override
            public void onTabReselected(int index) {}
            
            @Override
            public void onDoubleTap(int index) {}
        });
        
        // 添加裁剪线开关监听器
        cropLineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            withCropLine = isChecked;
            
            // 实时更新LayoutFragment
            updateLayoutFragmentPreview();
        });
    }
    
    /**
     * 实时更新LayoutFragment预览
     */
    private void updateLayoutFragmentPreview() {
        // Does nothing while the layout page fragment is not found. The chosen values then reach
        // it only on the next tab or switch change.
        SinglePicFragment layoutFragment = getCurrentLayoutFragment();
        if (layoutFragment != null) {
            layoutFragment.updatePaperSizeAndPreview(currentPaperSize, withCropLine);
        }
    }

    /**
     * 根据Tab类型保存照片
     */
    private void savePhotoByTabType(int tabIndex) {
        // Any other index does nothing and leaves saveType unchanged.
        if (tabIndex == 0) {
            // 第一个Tab：保存电子证件照
            saveType = 1;
            // With saveType 1, a later formatImageFallback would save the single cropped photo
            // without tiling.
            saveElectronicPhoto();
        } else if (tabIndex == 1) {
            // 第二个Tab：保存排版照
            saveType = 2;
            saveLayoutPhoto();
        }
    }
    
    /**
     * 保存电子证件照
     */
    private void saveElectronicPhoto() {
        // Two stages: the page fragment saves its own image, and on error or when the fragment is
        // missing the page bitmap is written through saveFile.
        SinglePicFragment singleFragment = getCurrentSingleFragment();
        if (singleFragment != null) {
            showLoadingDialog();
            singleFragment.saveCurrentImage(new SinglePicFragment.SaveCallback() {
                @Override
                public void onStart() {
                }
                
                @Override
                public void onSuccess(String filePath) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtil.showToast(SavePicActivity.this, "保存成功: " + filePath);
                }
                
                @Override
                public void onError(String error) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtil.showToast(SavePicActivity.this, "保存失败: " + error);
                    // 降级到旧方式
                    saveFileWithFallback();
                }
            });
        } else {
            // 降级到旧方式
            android.util.Log.w("SavePicActivity", "无法获取单张照片Fragment，使用备用方案");
            saveFileWithFallback();
        }
    }
    
    /**
     * 降级保存方式
     */
    private void saveFileWithFallback() {
        // getCurrentTabBitmap returns a found fragment's bitmap even when it is null, so the else
        // branch covers a page whose bitmap is not ready as well as the case where every source is
        // empty.
        Bitmap currentBitmap = getCurrentTabBitmap();
        if (currentBitmap != null) {
            destBitmap = currentBitmap;
            saveFile();
        } else {
            // 最后的降级：使用原始图片
            destBitmap = originBitmap;
            saveFile();
        }
    }

    /**
     * 保存排版照片
     */
    private void saveLayoutPhoto() {
        // 获取LayoutFragment并调用其保存方法
        SinglePicFragment layoutFragment = getCurrentLayoutFragment();
        if (layoutFragment != null) {
            showLoadingDialog();
            layoutFragment.saveCurrentImage(new SinglePicFragment.SaveCallback() {
                @Override
                public void onStart() {
                }
                
                @Override
                public void onSuccess(String filePath) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtil.showToast(SavePicActivity.this, "保存成功: " + filePath);
                }
                
                @Override
                public void onError(String error) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtil.showToast(SavePicActivity.this, "保存失败: " + error);
                    // 降级到新服务方式
                    generateLayoutWithNewService();
                }
            });
        } else {
            // 降级到新服务方式
            android.util.Log.w("SavePicActivity", "无法获取排版照Fragment，使用备用方案");
            generateLayoutWithNewService();
        }
    }
    
    /**
     * 获取排版照Fragment
     */
    private SinglePicFragment getCurrentLayoutFragment() {
        // Positions must match the page order created by PicPreviewFragmentAdapter.
        return getFragmentByPosition(1); // 排版照是第二页，索引为1
    }
    
    /**
     * 获取当前的单张照片Fragment
     */
    private SinglePicFragment getCurrentSingleFragment() {
        return getFragmentByPosition(0); // 电子证件照是第一页，索引为0
    }
    
    /**
     * 根据位置获取Fragment
     */
    private SinglePicFragment getFragmentByPosition(int position) {
        try {
            if (viewPager != null) {
                // 构造Fragment的tag
                String tag = "android:switcher:" + viewPager.getId() + ":" + position;
                
                android.util.Log.d("SavePicActivity", "查找Fragment - position: " + position + ", tag: " + tag);
                
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                android.util.Log.d("SavePicActivity", "找到Fragment: " + (fragment != null ? fragment.getClass().getSimpleName() : "null"));
                
                // instanceof is also false for null, so a missing fragment falls through to the
                // adapter lookup.
                if (fragment instanceof SinglePicFragment) {
                    return (SinglePicFragment) fragment;
                }
                
                // 如果通过tag找不到，尝试通过适配器获取
                if (viewPager.getAdapter() instanceof PicPreviewFragmentAdapter) {
                    PicPreviewFragmentAdapter adapter = (PicPreviewFragmentAdapter) viewPager.getAdapter();
                    android.util.Log.d("SavePicActivity", "尝试通过适配器获取Fragment");
                    
                    // Second lookup for a page the adapter has made but that is not found under
                    // the tag above.
                    SinglePicFragment createdFragment = adapter.getCreatedFragment(position);
                    if (createdFragment != null) {
                        android.util.Log.d("SavePicActivity", "通过适配器找到Fragment");
                        return createdFragment;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure yields null, and every caller treats null as a missing page and takes
            // its fallback.
            android.util.Log.e("SavePicActivity", "获取Fragment失败", e);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 使用新的排版照服务生成排版照
     */
    private void generateLayoutWithNewService() {
        // The service gets the same source path and size as the pages. A Bitmap result is saved as
        // it is, so it is not tiled here, unlike the local path.
        IdPhotoManager.getInstance().generateLayoutPhotoWithFallback(
            this,
            filePath,
            picSize,
            new ApiCallback<android.graphics.Bitmap>() {
                @Override
                public void onStart() {
                    // Shows the same shared dialog; onSuccess and onComplete both dismiss it.
                    showLoadingDialog();
                }
                
                @Override
                public void onSuccess(android.graphics.Bitmap result) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    
                    // The service result replaces destBitmap, so later shares that fall back to
                    // destBitmap get this image.
                    destBitmap = result;
                    saveFile();
                }
                
                @Override
                public void onError(String error) {
                    // 降级到旧方式处理
                    formatImageFallback();
                }
                
                @Override
                public void onComplete() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        );
    }

    /**
     * Replaces destBitmap, which must already hold one cropped photo, with a 4 by 2 grid of copies
     * separated by 20 px gaps and framed by 20 px borders. For a 300 by 400 photo the sheet is
     * 4*300+100 = 1300 wide and 2*400+60 = 860 high.
     */
    private void formatMultiImage() {
        int h = destBitmap.getHeight();
        int w = destBitmap.getWidth();
        int dw = w * 4 + 40 * 2 + 20;
        int dh = h * 2 + 20 + 40;

        Bitmap newBitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        // A new ARGB_8888 bitmap starts transparent; the fill makes the gaps and borders white in
        // the JPEG.
        canvas.drawRect(0, 0, dw, dh, whitePaint);
        for (int i = 0; i < 8; ++i) {
            if (i < 4) {
                Rect srcRect = new Rect(0, 0, w, h);
                // Column i spans from i*w+20*(i+1) to that plus w. With w = 300, column 2 covers
                // 660 to 960 and column 3 ends at 1280, which leaves the last 20 px border.
                Rect destRect = new Rect(i * w + 20 * (i + 1), 20, w + i * w + (i + 1) * 20, h + 20);
                canvas.drawBitmap(destBitmap, srcRect, destRect, whitePaint);
            } else {
                Rect srcRect = new Rect(0, 0, w, h);
                int idx = i - 4;
                // The second row starts at h+40, one 20 px gap below the first row, and ends at
                // 2h+40, so dh leaves a 20 px border at the bottom.
                Rect destRect = new Rect(w * idx + (idx + 1) * 20, h + 40, w * idx + (idx + 1) * 20 + w, 2 * h + 40);
                canvas.drawBitmap(destBitmap, srcRect, destRect, whitePaint);
            }
        }
        destBitmap = newBitmap;
    }

    /**
     * Center-crops the source to the aspect ratio of picSize and scales it to exactly picSize.
     * scale is the smaller ratio of source to target per axis, so the crop is as large as the
     * limiting dimension allows.
     */
    private void formatImageFallback() {
        try {
            // Turning a failed decode into an IOException routes it to the same failure toast as
            // the decoder errors below.
            if (originBitmap == null) throw new IOException("cannot decode " + filePath);
            float scWidth = picSize.width;
            float scHeight = picSize.height;
            float scale = Math.min(originHeight / scHeight, originWidth / scWidth);
            // scale below 1 means the source is smaller than the target on its limiting axis.
            // Source 200x300 with target 300x400 gives min(0.75, 0.667) = 0.667, so the source is
            // enlarged by 1.5 to 300x450 before cropping.
            if (scale < 1.0f) {//low realize
                Matrix matrix = new Matrix();
                // After the 1/scale enlargement the limiting side equals the target and the other
                // side is at least as large, so the target-sized rectangle fits, up to rounding.
                matrix.postScale(1 / scale, 1 / scale);
                Bitmap scaledBitmap = Bitmap
                        .createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                // BitmapRegionDecoder reads from a file path, so the enlarged bitmap is first
                // written to a cache file to obtain one.
                File matrixFile = new File(getCacheDir(), "layout_scaled.jpg");
                // The file has a fixed name, so each call overwrites the previous one.
                ImageUtils.save(scaledBitmap, matrixFile, Bitmap.CompressFormat.JPEG);
                String matrixFilePath = matrixFile.getPath();
                // The enlarged size; the fields keep the decoded source size for later calls.
                float scaledHeight = scaledBitmap.getHeight();
                float scaledWidth = scaledBitmap.getWidth();

                BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(matrixFilePath, true);
                // In the 300x450 example the offsets are 0 and 25, so rows 25 to 425 are kept.
                int leftOffset = Math.round((scaledWidth - scWidth) / 2);
                int topOffset = Math.round((scaledHeight - scHeight) / 2);
                Rect decodeRect = new Rect(0, 0, Math.round(scWidth), Math.round(scHeight));
                decodeRect.offsetTo(leftOffset, topOffset);
                destBitmap = regionDecoder.decodeRegion(decodeRect, new BitmapFactory.Options());
                regionDecoder.recycle();
            } else { // higher realize
                // Source 1000x800 with target 300x400 gives scale = min(2, 3.33) = 2. The region
                // is 600x800 at left offset 200, and the matrix below halves it to 300x400.
                BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(filePath, true);
                float rWidth = scWidth * scale;
                float rHeight = scHeight * scale;
                int leftOffset = Math.round((originWidth - rWidth) / 2);
                int topOffset = Math.round((originHeight - rHeight) / 2);
                Rect decodeRect = new Rect(0, 0, Math.round(rWidth), Math.round(rHeight));
                decodeRect.offsetTo(leftOffset, topOffset);
                destBitmap = regionDecoder.decodeRegion(decodeRect, new BitmapFactory.Options());
                regionDecoder.recycle();

                Matrix matrix = new Matrix();
                // Because the region already has the target aspect ratio, both factors are about
                // equal. Scaling each axis separately forces the exact target size despite
                // rounding.
                matrix.postScale(scWidth / destBitmap.getWidth(), scHeight / destBitmap.getHeight());
                destBitmap = Bitmap
                        .createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), matrix, true);
            }
            // Only the layout path tiles; the electronic photo path saves the single crop.
            if (saveType == 2) {
                formatMultiImage();
            }
            saveFile();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showShort("保存失败，请重试");
        }
    }

    /**
     * Writes whatever destBitmap holds to the system album as JPEG. Every fallback save path ends
     * here.
     */
    private void saveFile() {
        try {
            File file = ImageUtils.save2Album(destBitmap, Bitmap.CompressFormat.JPEG);
            // A null result is turned into an exception so the single catch below shows the
            // failure toast.
            if (file == null) throw new IOException("cannot write to the album");
            // 保存成功后记录文件路径
            lastSavedImagePath = file.getAbsolutePath();
            
            QMUITipDialog tipDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO).setTipWord("保存成功请在相册查找")
                    .create();
            tipDialog.show();
            // The confirmation closes itself after 1.5 s; observeOn delivers the timer on the main
            // thread.
            Observable.timer(1500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    tipDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("保存失败，请重试");
        }
    }

    private void initTabAndPage() {
        // 获取风格相关的参数
        boolean isOriginalStyle = getIntent().getBooleanExtra("IS_ORIGINAL_STYLE", false);
        
        // IS_ORIGINAL_STYLE defaults to false when the extra is absent and is only passed on to
        // the pages.
        PicPreviewFragmentAdapter adapter = new PicPreviewFragmentAdapter(getSupportFragmentManager(), picSize, filePath, isOriginalStyle);
        viewPager.setAdapter(adapter);
        mTabSegment.setHasIndicator(true);
        mTabSegment.setDefaultSelectedColor(getResources().getColor(R.color.home_tab_selected_color));
        // Tabs are added in page order, so tab index and page index mean the same thing throughout
        // this class.
        mTabSegment.addTab(new QMUITabSegment.Tab(getString(R.string.tabSegment_pre_1_title)));
        mTabSegment.addTab(new QMUITabSegment.Tab(getString(R.string.tabSegment_pre_2_title)));
        mTabSegment.setupWithViewPager(viewPager, false);
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);
        
        // 添加Tab切换监听器
        mTabSegment.addOnTabSelectedListener(new QMUITabSegment.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                // 根据Tab索引控制FloatingActionButton的显示/隐藏
                // 排版照Tab是索引1
                if (index == 1) {
                    fabPaperSize.setVisibility(View.VISIBLE);
                } else {
                    fabPaperSize.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onTabUnselected(int index) {
                // Tab未选中时的处理（通常不需要特别处理）
            }
            
            @Override
            public void onTabReselected(int index) {
                // Tab重新选中时的处理（通常不需要特别处理）
            }
            
            @Override
            public void onDoubleTap(int index) {
                // Tab双击时的处理（通常不需要特别处理）
            }
        });
        
        // 初始化时检查当前选中的Tab
        if (viewPager.getCurrentItem() == 1) {
            // 如果当前是排版照Tab，显示FloatingActionButton
            fabPaperSize.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * 获取当前Tab对应的bitmap
     */
    private Bitmap getCurrentTabBitmap() {
        int currentPage = viewPager.getCurrentItem();
        SinglePicFragment fragment;
        if (currentPage == 0) {
            fragment = getCurrentSingleFragment();
        } else if (currentPage == 1) {
            fragment = getCurrentLayoutFragment();
        } else {
            fragment = null;
        }
        if (fragment != null) {
            return fragment.getBitmap();
        }
        return getCurrentDisplayBitmap();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 分享当前照片
     */
    private void shareCurrentPhoto() {
        // The page index is read at tap time, so switching pages just before tapping changes what
        // is shared.
        int currentPage = viewPager.getCurrentItem();
        sharePhotoByTabType(currentPage);
    }
    
    /**
     * 根据Tab类型分享照片
     */
    private void sharePhotoByTabType(int tabIndex) {
        android.util.Log.d("SavePicActivity", "根据Tab类型分享照片 - tabIndex: " + tabIndex);
        
        Bitmap bitmapToShare = null;
        String shareText = "";
        
        if (tabIndex == 0) {
            // 第一个Tab：电子证件照分享
            android.util.Log.d("SavePicActivity", "分享电子证件照");
            bitmapToShare = getElectronicPhotoBitmap();
            shareText = "分享我的电子证件照";
        } else if (tabIndex == 1) {
            // 第二个Tab：排版照分享
            android.util.Log.d("SavePicActivity", "分享排版照");
            bitmapToShare = getLayoutPhotoBitmap();
            shareText = "分享我的排版照";
        } else {
            // 未知Tab，分享失败
            android.util.Log.w("SavePicActivity", "未知的Tab索引: " + tabIndex);
            ToastUtils.showShort("分享失败，未知的照片类型");
            return;
        }
        
        // Both getters end in getCurrentDisplayBitmap, so null here means the fragment,
        // destBitmap, originBitmap and a new decode all gave nothing.
        if (bitmapToShare == null) {
            android.util.Log.e("SavePicActivity", "获取到的bitmap为null");
            ToastUtils.showShort("分享失败，图片未准备好，请稍后重试");
            return;
        }
        
        android.util.Log.d("SavePicActivity", "bitmap信息 - 宽度: " + bitmapToShare.getWidth() + ", 高度: " + bitmapToShare.getHeight());
        
        // 分享bitmap
        sharePhotoWithText(bitmapToShare, shareText);
    }
    
    /**
     * 获取电子证件照的bitmap
     */
    private Bitmap getElectronicPhotoBitmap() {
        android.util.Log.d("SavePicActivity", "获取电子照bitmap");
        
        // 尝试从SinglePicFragment获取bitmap
        SinglePicFragment singleFragment = getCurrentSingleFragment();
        if (singleFragment != null) {
            Bitmap bitmap = singleFragment.getBitmap();
            android.util.Log.d("SavePicActivity", "从Fragment获取bitmap: " + (bitmap != null ? "成功" : "失败"));
            if (bitmap != null) {
                return bitmap;
            }
        }
        
        // 降级方案：从当前显示的bitmap获取
        android.util.Log.d("SavePicActivity", "使用备用方案获取bitmap");
        return getCurrentDisplayBitmap();
    }
    
    /**
     * 获取排版照的bitmap
     */
    private Bitmap getLayoutPhotoBitmap() {
        android.util.Log.d("SavePicActivity", "获取排版照bitmap");
        
        // 尝试从LayoutFragment获取bitmap
        SinglePicFragment layoutFragment = getCurrentLayoutFragment();
        if (layoutFragment != null) {
            Bitmap bitmap = layoutFragment.getBitmap();
            android.util.Log.d("SavePicActivity", "从Fragment获取bitmap: " + (bitmap != null ? "成功" : "失败"));
            if (bitmap != null) {
                return bitmap;
            }
        }
        
        // 降级方案：从当前显示的bitmap获取
        android.util.Log.d("SavePicActivity", "使用备用方案获取bitmap");
        return getCurrentDisplayBitmap();
    }
    
    /**
     * 直接分享bitmap
     */
    private void sharePhotoWithText(Bitmap bitmap, String shareText) {
        try {
            android.util.Log.d("SavePicActivity", "开始分享照片 - shareText: " + shareText);
            
            if (bitmap == null) {
                android.util.Log.e("SavePicActivity", "要分享的bitmap为null");
                ToastUtils.showShort("分享失败，图片为空");
                return;
            }
            
            android.util.Log.d("SavePicActivity", "bitmap信息 - 宽度: " + bitmap.getWidth() + ", 高度: " + bitmap.getHeight());
            
            // 将bitmap保存到临时文件
            File tempFile = createTempShareFile(bitmap);
            if (tempFile != null) {
                shareImageFileWithText(tempFile, shareText);
            } else {
                android.util.Log.e("SavePicActivity", "创建临时分享文件失败");
                ToastUtils.showShort("分享失败，请重试");
            }
            
        } catch (Exception e) {
            android.util.Log.e("SavePicActivity", "分享照片异常", e);
            // The exception message is shown to the user and may be null, which prints as null.
            ToastUtils.showShort("分享失败：" + e.getMessage());
        }
    }
    
    /**
     * 获取当前显示的bitmap
     */
    private Bitmap getCurrentDisplayBitmap() {
        // 优先使用处理过的destBitmap
        if (destBitmap != null) {
            return destBitmap;
        }
        
        // 其次使用原始bitmap
        if (originBitmap != null) {
            return originBitmap;
        }
        
        // 最后从文件路径解码
        if (filePath != null) {
            // Decodes the file again on each call without caching; the result is null if the file
            // cannot be read.
            return BitmapFactory.decodeFile(filePath);
        }
        
        return null;
    }
    
    /**
     * 创建临时分享文件
     */
    private File createTempShareFile(Bitmap bitmap) {
        try {
            android.util.Log.d("SavePicActivity", "开始创建临时分享文件");
            
            // 创建临时文件目录
            File shareDir = new File(getExternalCacheDir(), "share");
            if (!shareDir.exists()) {
                boolean mkdirResult = shareDir.mkdirs();
                android.util.Log.d("SavePicActivity", "创建分享目录: " + shareDir.getAbsolutePath() + ", 结果: " + mkdirResult);
            }
            
            // 生成临时文件名
            String fileName = "share_photo_" + System.currentTimeMillis() + ".jpg";
            File tempFile = new File(shareDir, fileName);
            android.util.Log.d("SavePicActivity", "临时文件路径: " + tempFile.getAbsolutePath());
            
            // 保存bitmap到文件
            boolean saveResult = ImageUtils.save(bitmap, tempFile, Bitmap.CompressFormat.JPEG);
            android.util.Log.d("SavePicActivity", "保存bitmap结果: " + saveResult + ", 文件大小: " + tempFile.length());
            
            // The save result alone is not trusted: the file must also exist and be non-empty
            // before it is shared.
            if (saveResult && tempFile.exists() && tempFile.length() > 0) {
                return tempFile;
            } else {
                android.util.Log.e("SavePicActivity", "保存bitmap失败或文件为空");
                return null;
            }
            
        } catch (Exception e) {
            android.util.Log.e("SavePicActivity", "创建临时分享文件异常", e);
            return null;
        }
    }
    
    /**
     * 使用文件分享图片（带文字说明）
     */
    private void shareImageFileWithText(File imageFile, String shareText) {
        try {
            android.util.Log.d("SavePicActivity", "开始使用FileProvider分享文件: " + imageFile.getAbsolutePath());
            android.util.Log.d("SavePicActivity", "文件存在: " + imageFile.exists() + ", 文件大小: " + imageFile.length());
            
            // 获取FileProvider的Uri
            String authority = getPackageName() + ".fileprovider";
            android.util.Log.d("SavePicActivity", "FileProvider authority: " + authority);
            
            android.net.Uri imageUri = FileProvider.getUriForFile(this, authority, imageFile);
            android.util.Log.d("SavePicActivity", "获取到的Uri: " + imageUri.toString());
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Without this flag the receiving app could not read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(shareIntent, "分享照片到"));
                android.util.Log.d("SavePicActivity", "分享Intent启动成功");
            } else {
                android.util.Log.e("SavePicActivity", "没有找到可以处理分享的应用");
                ToastUtils.showShort("没有找到可以分享的应用");
            }
            
        } catch (Exception e) {
            android.util.Log.e("SavePicActivity", "FileProvider分享失败", e);
            // 降级到文件路径方式
            shareImageWithPathAndText(imageFile.getAbsolutePath(), shareText);
        }
    }
    
    /**
     * 通过图片路径分享（带文字说明）
     */
    private void shareImageWithPathAndText(String imagePath, String shareText) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "分享照片到"));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("分享失败，请检查应用权限");
        }
    }

    /**
     * 分享最近保存的照片
     */
    private void shareLastSavedPhoto() {
        // The album copy is used only while it still exists; otherwise the current page is encoded
        // and shared afresh.
        if (lastSavedImagePath != null && FileUtils.isFileExists(lastSavedImagePath)) {
            // 根据当前页面确定分享文字
            int currentPage = viewPager.getCurrentItem();
            // The text is chosen from the page showing now, not from the type of the file that was
            // saved.
            String shareText = (currentPage == 0) ? "分享我的电子证件照" : "分享我的6寸排版照";
            
            shareImageWithPathAndText(lastSavedImagePath, shareText);
        } else {
            // 如果没有保存的照片路径，使用标准分享方法
            shareCurrentPhoto();
        }
    }

}
