/*
 * Takes one photo with the system camera into a new cache file shared through a FileProvider. On
 * success it forwards the file path and the SIZE extra this activity was started with to
 * PicturePreviewActivity; in every case it then closes. onCreate picks the file and launches the
 * TakePicture contract, and onSaveInstanceState keeps the path so a recreated activity can still
 * forward it when the result arrives.
 */
package com.gartavan.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ToastUtils;
import com.gartavan.camera.model.PicSize;

import java.io.File;

/**
 * 调用系统相机拍照，拍好后进入背景颜色调整页；取消则关闭
 */
public class CameraActivity extends AppCompatActivity {
    private static final String KEY_PHOTO_PATH = "PHOTO_PATH";

    /**
     * Absolute path of the file the camera writes into; the result callback only reports success,
     * so this field is the only link to the photo.
     */
    private String photoPath;

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                if (Boolean.TRUE.equals(success)) {
                    PicSize picSize = (PicSize) getIntent().getSerializableExtra("SIZE");
                    Intent intent = new Intent(this, PicturePreviewActivity.class);
                    intent.putExtra(PicturePreviewActivity.PICK_IMG, photoPath);
                    intent.putExtra("SIZE", picSize);
                    startActivity(intent);
                }
                // Runs on both success and cancel, so this activity never stays on the stack
                // behind the preview.
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 相机返回前本页被回收时，恢复照片路径等待结果
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
            // Returning here avoids launching the camera a second time and replacing photoPath
            // with a new file name.
            return;
        }
        // The millisecond timestamp gives each shot its own name; getUriForFile below needs a
        // provider with authority <package>.fileprovider whose paths cover the cache directory.
        File photoFile = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        photoPath = photoFile.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        try {
            takePictureLauncher.launch(uri);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShort("没有可用的相机");
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHOTO_PATH, photoPath);
    }
}
