/*
 * Checks a photo for a single, properly posed person before handing it back through DetectBack.
 * start passes the path to Luban for compression. The compressed file's path then goes to a token
 * request. The token and a base64 copy of the image are posted as a form to the body_analysis
 * endpoint. If that reply has person_num of -1, the same file goes once more through getTokenMoney
 * and detectBodyMoney, which use getTokenUrl(false) and do not retry again. One QMUITipDialog,
 * built during compression, is shared by every step and closed by the outcome handlers.
 */
package com.gartavan.camera.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.gartavan.camera.model.BodyData;
import com.gartavan.camera.model.TokenData;
import com.gartavan.camera.v2.util.ToastUtil;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;

import rxhttp.wrapper.param.RxHttp;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * One instance holds one image path; each start call replaces detectBack, and each compression
 * replaces tipDialog.
 */
public class DetectTask {
    /**
     * Used to build dialogs and toasts and as Luban's context; the reply handlers use it on the
     * main thread after the network calls return.
     */
    private Activity context;
    /**
     * Set only in start, so start must run before any compression or network callback can report a
     * result.
     */
    private DetectBack detectBack;
    private final String filePath;

    public DetectTask(Activity ct, String file) {
        this.context = ct;
        this.filePath = file;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one skips compression and the network,
     * and a non-null callback gets onFail at once.
     */
    public void start(DetectBack back) {
        this.detectBack = back;
        if (!TextUtils.isEmpty(filePath)) {
            compressImage(filePath);
        } else {
            if (detectBack != null) {
                detectBack.onFail("图片不能为空");
            }
        }
    }

    /**
     * Shared loading dialog: shown in Luban's onStart and closed in the error handlers and in the
     * detection reply handlers.
     */
    QMUITipDialog tipDialog;

    /**
     * The loading dialog is created here and every path below must dismiss it; on compression
     * failure it closes and the caller gets onFail.
     */
    private void compressImage(String file) {
        tipDialog = new QMUITipDialog.Builder(context)
                .setTipWord("图片检测中")
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .create();
        // Luban compresses asynchronously after launch, and the compressed file, not the original,
        // is what later steps decode and return to the caller.
        Luban.with(context).load(new File(file)).setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
                tipDialog.show();
            }

            @Override
            public void onSuccess(File file) {
                // The dialog stays open here; the token or detection handlers close it later.
                getToken(file.getAbsolutePath());
            }

            @Override
            public void onError(Throwable e) {
                tipDialog.dismiss();
                detectBack.onFail("图片压缩失败");
            }
        }).launch();
    }

    /**
     * getTokenUrl(true) serves the first attempt; token failures close the dialog and call onFail.
     */
    private void getToken(String file) {
        // setUrl replaces the empty string given to get, and observeOn moves both consumers to the
        // main thread so they can touch the dialog and the callback.
        RxHttp.get("")
                .setUrl(Url.getTokenUrl(true))
                .asClass(TokenData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TokenData>() {
                    @Override
                    public void accept(TokenData data) throws Exception {
                        detectBody(data.access_token, file);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tipDialog.dismiss();
                        detectBack.onFail("网络异常，请重试");
                    }
                });
    }

    /**
     * Second token fetch, reached only when the first analysis reply has person_num -1; it differs
     * from getToken only in getTokenUrl(false) and in handing off to detectBodyMoney.
     */
    private void getTokenMoney(String file) {
        RxHttp.get("")
                .setUrl(Url.getTokenUrl(false))
                .asClass(TokenData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TokenData>() {
                    @Override
                    public void accept(TokenData data) throws Exception {
                        detectBodyMoney(data.access_token, file);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tipDialog.dismiss();
                        detectBack.onFail("网络异常，请重试");
                    }
                });
    }

    /**
     * First analysis attempt: decodes the compressed file and sends it with the token. The reply
     * becomes a callback, a toast, a confirm dialog or a second attempt.
     */
    private void detectBody(String token, String file) {
        // decodeFile returns null for an unreadable file; then a toast with the path is shown, the
        // dialog closes and the flow stops here.
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        if (bitmap == null) {
            ToastUtils.showShort(file + "获取图片数据失败");
            tipDialog.dismiss();
            return;
        }
        // The image travels as base64 text in the form field image, so the request body is about a
        // third larger than the compressed file.
        String base64Image = Base64Utils.convertBitmapToBase64(bitmap);
        RxHttp.postForm("https://aip.baidubce.com/rest/2.0/image-classify/v1/body_analysis?access_token=" + token)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .add("image", base64Image)
                .asClass(BodyData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BodyData>() {
                    @Override
                    public void accept(BodyData data) throws Exception {
                        // A person_num of -1 sends the file to the second token; the dialog stays
                        // open because getTokenMoney carries the flow on.
                        if (data.person_num == -1) {
                            getTokenMoney(file);
                            return;
                        }
                        // Any reply other than -1 ends the loading state here, before any result
                        // is shown.
                        tipDialog.dismiss();
                        // More than one person: only a toast is shown, and neither callback method
                        // runs.
                        if (data.person_num > 1) {
                            ToastUtil.showToast(context, "检测到多张人脸");
                        } else if (data.person_num == 1) {
                            // Only the first entry of person_info is read, matching person_num ==
                            // 1.
                            BodyData.BodyPart part = data.person_info.get(0).body_parts;
                            String msg = "";
                            // Eyes pass when both scores are at least 0.8 and their y values
                            // differ by at most 20; scores 0.9 and 0.85 with y 310 and 335 give a
                            // gap of 25, so the eye message is set.
                            if (part.left_eye.score < 0.8 || part.right_eye.score < 0.8 || Math.abs(part.left_eye.y - part.right_eye.y) > 20) {
                                msg = "眼部姿态不正确";
                            }
                            // Checked after the eyes, so a low nose score replaces an eye message;
                            // when both fail, the body-pose message is the one shown.
                            if (part.nose.score < 0.8) {
                                msg = "人体姿态不正确";
                            }
                            if (TextUtils.isEmpty(msg)) {
                                detectBack.onSuccess(file);
                            } else {
                                // A failed pose check asks the user: 是 reports onFail with an
                                // empty message, and 否 accepts the photo anyway through onSuccess.
                                new QMUIDialog.MessageDialogBuilder(context)
                                        .addAction("是", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                                detectBack.onFail("");
                                            }
                                        })
                                        .addAction("否", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                                detectBack.onSuccess(file);
                                            }
                                        }).setMessage(msg.concat("是否继续重新操作?")).create().show();
                            }
                        } else {
                            // Any person_num below 1 except -1 lands here, for example 0 when no
                            // person is found.
                            ToastUtil.showToast(context, "没有检测到人脸");
                            detectBack.onFail("没有检测到人脸");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tipDialog.dismiss();
                        detectBack.onFail("网络异常，请重试");
                    }
                });
    }

    /**
     * Same decode, post and pose rules as detectBody, but -1 is not retried. It falls into the
     * no-person branch, so the flow ends after this second attempt.
     */
    private void detectBodyMoney(String token, String file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        if (bitmap == null) {
            ToastUtils.showShort(file + "获取图片数据失败");
            tipDialog.dismiss();
            return;
        }
        String base64Image = Base64Utils.convertBitmapToBase64(bitmap);
        RxHttp.postForm("https://aip.baidubce.com/rest/2.0/image-classify/v1/body_analysis?access_token=" + token)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .add("image", base64Image)
                .asClass(BodyData.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BodyData>() {
                    @Override
                    public void accept(BodyData data) throws Exception {
                        // Closed before any other step, since no further request follows this
                        // reply.
                        tipDialog.dismiss();
                        if (data.person_num > 1) {
                            ToastUtil.showToast(context, "检测到多张人脸");
                        } else if (data.person_num == 1) {
                            BodyData.BodyPart part = data.person_info.get(0).body_parts;
                            String msg = "";
                            if (part.left_eye.score < 0.8 || part.right_eye.score < 0.8 || Math.abs(part.left_eye.y - part.right_eye.y) > 20) {
                                msg = "眼部姿态不正确";
                            }
                            if (part.nose.score < 0.8) {
                                msg = "人体姿态不正确";
                            }
                            if (TextUtils.isEmpty(msg)) {
                                detectBack.onSuccess(file);
                            } else {
                                new QMUIDialog.MessageDialogBuilder(context)
                                        .addAction("是", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                                detectBack.onFail("");
                                            }
                                        })
                                        .addAction("否", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                                detectBack.onSuccess(file);
                                            }
                                        }).setMessage(msg.concat("是否继续重新操作?")).create().show();
                            }
                        } else {
                            ToastUtil.showToast(context, "没有检测到人脸");
                            detectBack.onFail("没有检测到人脸");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tipDialog.dismiss();
                        detectBack.onFail("网络异常，请重试");
                    }
                });
    }

    /**
     * onSuccess receives the compressed file's path; onFail's message is empty when the user chose
     * 是 in the pose dialog.
     */
    public interface DetectBack {
        void onSuccess(String file);

        void onFail(String msg);
    }

}
