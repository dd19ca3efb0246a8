/*
 * The home screen: it builds a two-column grid of photo-size entries from Const.picSizeList, and
 * each entry offers a gallery pick or a camera shot. The chosen size is kept in selectSize and
 * passed as the "SIZE" extra to CameraActivity or PicturePreviewActivity. Each permission path
 * shows an explanatory dialog first, then calls one of the two launchers registered in onCreate.
 * The result callbacks of those launchers open the camera or the gallery.
 */
package com.gartavan.camera.v2.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.gartavan.camera.CameraActivity;
import com.gartavan.camera.Const;
import com.gartavan.camera.PicturePreviewActivity;
import com.gartavan.camera.R;
import com.gartavan.camera.ad.AdSdk;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.utils.GlideEngine;
import com.gartavan.camera.v2.GuideActivity;
import com.gartavan.camera.v2.SpecListActivity;
import com.gartavan.camera.v2.base.BaseFragment;
import com.gartavan.camera.view.HomeItemView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.ArrayList;

public class PhotoFragment extends BaseFragment {


    private static final int REQUEST_CODE_CHOOSE = 23;
    /**
     * Null until a grid entry's dialog callback sets it. Those callbacks assign it before
     * chooseImage or openCamera runs, so every later launch reads the size that was just tapped.
     */
    private PicSize selectSize = null;
    private ActivityResultLauncher<String> requestCameraPermissionLauncher;
    private ActivityResultLauncher<String> requestStoragePermissionLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AndroidX requires launchers to be registered before the fragment is started, which is
        // why this happens in onCreate. A grant goes straight to startCameraActivity; a denial
        // only shows a long toast.
        requestCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                startCameraActivity();
            } else {
                ToastUtils.showLong("请打开相机权限");
            }
        });

        // 注册请求存储权限的回调
        requestStoragePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                openGallery();
            } else {
                ToastUtils.showLong("请允许获取相关授权");
            }
        });
    }

    @Override
    protected View onCreateView() {
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        FrameLayout mainView = (FrameLayout) inflate.inflate(R.layout.fragment_photo, null);
        ButterKnife.bind(this, mainView);
        LinearLayout mLlContent = mainView.findViewById(R.id.content);
        ((TextView) mainView.findViewById(R.id.tv_app_name)).setText("免费证件照片");
        mainView.findViewById(R.id.section_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SpecListActivity.class);
                startActivity(i);
            }
        });
        FrameLayout adContainer = mainView.findViewById(R.id.ad_container);
        // The banner ad is rendered into the ad_container frame of the inflated layout.
        AdSdk.getInstance().showBanner(getActivity(), adContainer);
        mainView.findViewById(R.id.banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), GuideActivity.class);
                startActivity(i);
            }
        });
        // curIndex counts entries, and each even index starts a new horizontal row. For example, 5
        // sizes give indices 0 to 4, so rows begin at 0, 2 and 4 and hold 2, 2 and 1 items.
        int curIndex = 0;
        LinearLayout item = null;
        for (PicSize size : Const.picSizeList) {
            if (curIndex % 2 == 0) {
                item = new LinearLayout(getActivity());
                item.setOrientation(LinearLayout.HORIZONTAL);
                // The weight sum of 2, with weight 1 per item, gives each item half the row. A
                // lone item in the last row therefore still takes only half the width.
                item.setWeightSum(2);
                mLlContent.addView(item);
            }
            HomeItemView itemView = new HomeItemView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            itemView.setLayoutParams(params);
            // The first callback is the gallery choice and the second is the camera choice. Each
            // one captures its own loop's size, so tapping any entry records that entry's size.
            itemView.setItemData(size, (dialog, index) -> {
                selectSize = size;
                chooseImage();
                dialog.dismiss();
            }, (dialog, which) -> {
                selectSize = size;
                openCamera();
                dialog.dismiss();
            });
            // The row is never null here, because index 0 always creates the first row before any
            // item is added.
            item.addView(itemView);
            curIndex++;
        }
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Called from the gallery result with the picked file's path. The path goes out as "PICK_IMG",
     * together with the size chosen earlier.
     */
    public void openPreview(String path) {
        Intent intent = new Intent(getActivity(), PicturePreviewActivity.class);
        intent.putExtra("PICK_IMG", path);
        intent.putExtra("SIZE", selectSize);
        startActivity(intent);
    }


    /**
     * A confirmation dialog comes first. On confirm, the "reject" flag is read from the default
     * SPUtils store, where an absent key reads as false. When the flag is false the normal
     * permission check runs; otherwise the app's system settings page opens so the permission can
     * be granted by hand.
     */
    private void openCamera() {
        QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(getActivity())
                .setMessage("此功能需要相机权限拍照,是否允许获取相机权限?")
                .addAction(new QMUIDialogAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                }))
                .addAction(new QMUIDialogAction("确定", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        boolean reject = SPUtils.getInstance().getBoolean("reject");
                        if (!reject) {
                            checkCameraPermission();
                        } else {
                            AppUtils.launchAppDetailsSettings();
                        }
                    }
                }))
                .create();
        // Outside taps are ignored, so only the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // 已经获得摄像头权限
            startCameraActivity();
        } else {
            // 提示用户需要摄像头权限
            showCameraPermissionDialog();
        }
    }


    /**
     * This explanation is shown before the system prompt. Only the confirm button goes on to
     * launch the camera permission request.
     */
    private void showCameraPermissionDialog() {
        QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(getActivity())
                .setMessage("此功能需要相机权限拍照，是否允许获取相机权限？")
                .addAction(new QMUIDialogAction("不允许", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                }))
                .addAction(new QMUIDialogAction("允许", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        requestCameraPermission();
                    }
                }))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    private void requestCameraPermission() {
        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Whatever size is current at the moment of the call is forwarded, so selectSize must have
     * been set first.
     */
    private void startCameraActivity() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.putExtra("SIZE", selectSize);
        startActivity(intent);
    }


    private void chooseImage() {
        // Below API 33 the check uses READ_EXTERNAL_STORAGE. From API 33 on it uses
        // READ_MEDIA_IMAGES, which is written as a string literal.
        boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ? ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(getActivity(),
                "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            openGallery();
        } else {
            String tip = "选择图片需要获取您存储权限是否允许？";
            // On API 33 and above, the tip text switches to wording about album access, to match
            // the permission requested there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                tip = "选择图片需要获取您的读取相册权限是否允许？";
            }
            QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(getActivity()).setMessage(tip).addAction(new QMUIDialogAction("不允许", new QMUIDialogAction.ActionListener() {
                @Override
                public void onClick(QMUIDialog dialog, int index) {
                    dialog.dismiss();
                }
            })).addAction(new QMUIDialogAction("允许", new QMUIDialogAction.ActionListener() {
                @Override
                public void onClick(QMUIDialog dialog, int index) {
                    dialog.dismiss();
                    requestStoragePermission();
                }
            })).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void requestStoragePermission() {
        // The same API split as chooseImage is used here, so the permission requested is always
        // the one that was checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            requestStoragePermissionLauncher.launch("android.permission.READ_MEDIA_IMAGES");
        }
    }

    private void openGallery() {
        // Opens the image-only picker, limited to one selection and using the Glide engine. Its
        // result takes the first item's real path and passes it to openPreview; a cancel does
        // nothing.
        PictureSelector.create(this).openGallery(SelectMimeType.ofImage())
                .setMaxSelectNum(1).setImageEngine(GlideEngine.Companion.createGlideEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> list) {
                        String path = list.get(0).getRealPath();
                        openPreview(path);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

}
