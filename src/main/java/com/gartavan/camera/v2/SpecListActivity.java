/*
 * Lists every photo size in Const.allPicList and, when a row's album or camera choice is tapped,
 * obtains the needed runtime permission and then either opens a single-image gallery picker or
 * starts CameraActivity. The chosen size is stored in selectSize before any permission step, so it
 * is still there when the permission callback, the camera start or the preview launch reads it.
 * All permission requests go through one launcher, and the two isRequesting flags record which
 * flow asked, so the shared callback knows whether to continue to the gallery or the camera, or
 * which denial message to show. A picked image passes through face detection before
 * PicturePreviewActivity opens with its path and size.
 */
package com.gartavan.camera.v2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.AppUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.gartavan.camera.CameraActivity;
import com.gartavan.camera.Const;
import com.gartavan.camera.PicturePreviewActivity;
import com.gartavan.camera.R;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.mgr.FaceDetectManager;
import com.gartavan.camera.utils.GlideEngine;
import com.gartavan.camera.v2.util.ToastUtil;
import com.gartavan.camera.view.HomeItemView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.ArrayList;
import java.util.List;

public class SpecListActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_CHOOSE = 23;


    private QMUITopBar topBar;
    private RecyclerView rvList;
    /**
     * Set by requestAlbumPermissions and read by the launcher callback to resume the gallery flow
     * once the grant arrives.
     */
    private boolean isRequestingAlbumPermission = false;
    /**
     * Set by requestCameraPermissions so a grant resumes the camera flow; like the album flag it
     * is cleared after every result.
     */
    private boolean isRequestingCameraPermission = false;
    /**
     * Size chosen from the list, written by openAlbum or openCamera and sent as the SIZE extra to
     * CameraActivity or PicturePreviewActivity.
     */
    private PicSize selectSize;
    /**
     * Registered as a field initializer so registration happens during construction, before the
     * activity starts, as the Activity Result API requires; this one launcher serves camera, album
     * and storage requests alike.
     */
    private final ActivityResultLauncher<String[]> requestMultiplePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grantResults -> {
                boolean allGranted = true;
                // The request counts as granted only if every permission in the result is granted.
                // An empty result map leaves allGranted true.
                for (boolean granted : grantResults.values()) {
                    if (!granted) {
                        allGranted = false; break;
                    }
                }
                // On a grant the album flag is checked first, then the camera flag; if neither is
                // set, as after requestStoragePermissions, nothing further happens.
                if (allGranted) {
                    if (isRequestingAlbumPermission)
                        startGallerySelector();
                    else if (isRequestingCameraPermission)
                        startCameraActivity();
                }  else {
                    // Called before the flags are reset below, because showPermissionDeniedDialog
                    // reads them to choose its message.
                    showPermissionDeniedDialog();
                }
                // Both flags are cleared after every result so the next request starts with no
                // stale flow marker.
                isRequestingAlbumPermission = false;
                isRequestingCameraPermission = false;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spec);
        initTopBar();
        initList();
    }

    /**
     * Plain vertical list; the adapter needs nothing from the activity because it reads
     * Const.allPicList itself.
     */
    private void initList() {
        rvList = findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.setAdapter(new SpecAdapter());
    }

    private void initTopBar() {
        topBar = findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topBar.setTitle("全部尺寸");
    }



    /**
     * Runs face detection on the picked image, and only on success opens the preview, passing the
     * path handed to onSuccess rather than the input path, along with the current selectSize.
     */
    public void openPreview(String path) {
        FaceDetectManager faceDetectManager = new FaceDetectManager(this, path);
        faceDetectManager.startWithFallback(new FaceDetectManager.DetectBack() {
            @Override
            public void onSuccess(String path) {
                Intent intent = new Intent(SpecListActivity.this, PicturePreviewActivity.class);
                intent.putExtra("PICK_IMG", path);
                intent.putExtra("SIZE", selectSize);
                startActivity(intent);
            }

            @Override
            public void onFail(String msg) {
                // A null or empty failure message fails silently, with no toast.
                if (!TextUtils.isEmpty(msg))
                    ToastUtil.showToast(SpecListActivity.this, msg);
            }
        });

    }

    /**
     * Static, so it keeps no activity reference; each holder reaches the activity by casting its
     * row view's context.
     */
    public static class SpecAdapter extends RecyclerView.Adapter<SpecAdapter.SpecHolder> {
        /**
         * A reference to the shared list, not a copy, so getItemCount always reports that list's
         * current size.
         */
        private List<PicSize> sizes = Const.allPicList;
        @NonNull
        @Override
        public SpecHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SpecHolder(new HomeItemView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull SpecHolder holder, int position) {
            holder.initView(sizes.get(position));
        }

        @Override
        public int getItemCount() {
            return sizes.size();
        }

        public static class SpecHolder extends RecyclerView.ViewHolder {
            private HomeItemView itemView;
            public SpecHolder(@NonNull View view) {
                super(view);
                itemView = (HomeItemView)view;
            }

            /**
             * The first listener starts the album flow and the second the camera flow, each
             * dismissing the dialog first; the casts rely on the row's context, taken from the
             * RecyclerView in onCreateViewHolder, being this activity.
             */
            public void initView(PicSize size) {
                itemView.setItemData(size, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SpecListActivity activity = ((SpecListActivity)itemView.getContext());
                        activity.openAlbum(size);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SpecListActivity activity = ((SpecListActivity)itemView.getContext());
                        activity.openCamera(size);
                    }
                });
            }
        }
    }

    /**
     * True only when both external storage read and write are granted.
     */
    private boolean checkStoragePermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkCameraPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks the same permission requestAlbumPermissions asks for: READ_MEDIA_IMAGES on API 33
     * (TIRAMISU) and above, READ_EXTERNAL_STORAGE below.
     */
    private boolean checkAlbumPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Explains the camera permission before the system prompt; only the allow action calls
     * requestCameraPermissions, and the dialog cannot be dismissed by touching outside it.
     */
    private void showCameraPermissionDialog() {
        // 相机权限用于拍照
        QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(this)
                .setMessage("此功能需要相机权限来拍照，是否允许获取相机权限？")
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
                        requestCameraPermissions();
                    }
                }))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same pattern as the camera dialog, but allow launches the read and write storage request,
     * which sets no flow flag.
     */
    private void showStoragePermissionDialog() {
        // 存储权限用于保存拍摄的照片
        new QMUIDialog.MessageDialogBuilder(this)
                .setMessage("此功能需要存储权限来保存照片，是否允许获取存储权限？")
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
                        requestStoragePermissions();
                    }
                }))
                .setCanceledOnTouchOutside(false).create().show();
    }

    private void showAlbumPermissionDialog() {
        // The message follows the same API 33 split as checkAlbumPermissions and
        // requestAlbumPermissions, so it names the permission that will actually be requested.
        String permissionMsg = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "此功能需要存储权限来访问相册，是否允许获取存储权限？" : "此功能需要读取相册权限来选择图片，是否允许获取相册权限？";
        new QMUIDialog.MessageDialogBuilder(this)
                .setMessage(permissionMsg)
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
                        requestAlbumPermissions();
                    }
                }))
                .setCanceledOnTouchOutside(false).create().show();
    }

    private void requestCameraPermissions() {
        // 请求相机权限
        isRequestingCameraPermission = true;
        // The flag set just above makes the launcher callback start the camera once the grant
        // comes back.
        requestMultiplePermissionsLauncher.launch(new String[]{Manifest.permission.CAMERA});
    }

    private void requestAlbumPermissions() {
        // 根据 Android 版本请求相册权限
        isRequestingAlbumPermission = true;
        // Asks for the one image-read permission that applies at this API level; the flag set
        // above routes a grant to the gallery picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestMultiplePermissionsLauncher.launch(new String[]{Manifest.permission.READ_MEDIA_IMAGES});
        } else {
            requestMultiplePermissionsLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    private void requestStoragePermissions() {
        // 请求存储权限
        isRequestingAlbumPermission = false;
        isRequestingCameraPermission = false;
        // With both flags cleared first, a grant here continues no flow and a denial shows the
        // generic message.
        requestMultiplePermissionsLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Passes the selectSize that openCamera stored before any permission step.
     */
    private void startCameraActivity() {

        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("SIZE", selectSize);
        startActivity(intent);
    }

    /**
     * Reads the flags to choose the message, so it must run before they are reset; the generic
     * text covers the storage request, and confirm opens this app's details page in system
     * settings.
     */
    private void showPermissionDeniedDialog() {
        String message = "请打开相关权限";
        if (isRequestingCameraPermission) {
            message = "请打开相机权限";
        } else if (isRequestingAlbumPermission) {
            message = "请打开相册权限";
        }
        new QMUIDialog.MessageDialogBuilder(this)
                .setMessage(message)
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction("确定", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        AppUtils.launchAppDetailsSettings();
                    }
                })
                .setCanceledOnTouchOutside(false).create().show();
    }

    /**
     * The size is stored first so it survives the permission round trip; with permission already
     * held it goes straight to the picker, otherwise the explaining dialog comes first.
     */
    private void openAlbum(PicSize size) {
        this.selectSize = size;
        //start select
        if (checkAlbumPermissions()) {
            startGallerySelector();
        } else {
            showAlbumPermissionDialog();
        }

    }


    /**
     * Single-image picker with no camera tile, loading images through Glide; the first result's
     * real file path goes to openPreview, and cancelling does nothing.
     */
    private void startGallerySelector() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setMaxSelectNum(1)
                .isDisplayCamera(false)
                .setImageEngine(GlideEngine.Companion.createGlideEngine()).forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        LocalMedia media = result.get(0);
                        String path = media.getRealPath();
                        openPreview(path);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }


    /**
     * Same shape as openAlbum for the camera: store the size, then either start the camera or show
     * the explaining dialog.
     */
    private void openCamera(PicSize size) {
        //open camera
        this.selectSize = size;
        if (checkCameraPermissions()) {
            startCameraActivity();
        } else {
            showCameraPermissionDialog();
        }

    }

}
