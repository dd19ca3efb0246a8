/*
 * Robolectric tests of SpecListActivity that use native graphics and a stub server started fresh
 * for each test. They click rows, pick dialog entries by their visible text, and feed image files
 * from IdPhotoManagerTest.face or notImage to openPreview. The outcome is read from the activity
 * starts, dialogs and toasts that Robolectric records. Results arrive after the main thread has
 * moved on, so the helpers poll: they sleep in real time, then idle the main looper until a
 * condition holds or 15 s pass.
 */
package com.gartavan.camera.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.gartavan.camera.CameraActivity;
import com.gartavan.camera.Const;
import com.gartavan.camera.PicturePreviewActivity;
import com.gartavan.camera.R;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.IdPhotoManagerTest;
import com.gartavan.stubserver.StubServer;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Size list → album → face check on the stub server → preview, toast, or the framing dialog; the camera permission on the size list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecListActivityTest {
    private HttpServer server;
    private SpecListActivity activity;

    @Before
    public void setUp() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(StubServer.PORT);
        // Granted before the activity is built, so choosing the album leads straight to a recorded
        // gallery start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity = Robolectric.buildActivity(SpecListActivity.class).setup().get();
        // Runs work posted during setup before any test reads views from the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void albumPickWithGoodFaceOpensPreview() {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // PictureSelector ignores "double clicks" within 600 ms
        // Row 0 is clicked, and the preview's SIZE extra is expected to be
        // Const.allPicList.get(0), so the rows follow allPicList order.
        list.getChildAt(0).performClick();
        clickDialogText("从相册选择");
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // Only the gallery library's package prefix is checked, not a specific activity.
        assertTrue(gallery.getComponent().getClassName().startsWith("com.luck.picture.lib"));

        String path = IdPhotoManagerTest.face(400, 500, 125, 155, 150, 190);
        activity.openPreview(path); // what the gallery's onResult calls
        // Polls until a start is recorded, because the face check does not finish within this
        // call.
        Intent preview = waitStarted();
        assertEquals(PicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("PICK_IMG"));
        // The size passed on is the PicSize of the row clicked first.
        assertEquals(Const.allPicList.get(0).name, ((PicSize) preview.getSerializableExtra("SIZE")).name);
    }

    @Test
    public void badFramingAsksAndMissingFaceToasts() {
        // face too small: 是 (retake) stays on the list
        activity.openPreview(IdPhotoManagerTest.face(400, 500, 170, 210, 60, 80));
        // waitDialog returns every text in the dialog, so the reason line can be matched.
        assertTrue(waitDialog().contains("人脸区域过小"));
        clickDialogText("是");
        // After 是 nothing is started; the activity stays on the list.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // too wide: 否 goes on to the preview
        activity.openPreview(IdPhotoManagerTest.face(400, 500, 90, 190, 220, 120));
        assertTrue(waitDialog().contains("人脸比例异常"));
        clickDialogText("否");
        // After 否 the preview opens despite the warning.
        assertEquals(PicturePreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // at the edge: 是 stays
        activity.openPreview(IdPhotoManagerTest.face(400, 500, 10, 155, 150, 190));
        assertTrue(waitDialog().contains("人脸过于靠近边缘"));
        clickDialogText("是");
        // no skin at all, then no image at all
        activity.openPreview(IdPhotoManagerTest.face(400, 500, 0, 0, 0, 0));
        // Failures show only a toast, so the latest toast text is polled instead of a dialog.
        waitFor(() -> "没有检测到人脸".equals(ShadowToast.getTextOfLatestToast()));
        activity.openPreview(IdPhotoManagerTest.notImage());
        waitFor(() -> "图片无法识别".equals(ShadowToast.getTextOfLatestToast()));
        // getNextStartedActivity removes what it returns, so null covers everything after the
        // preview taken above: the edge case with 是 and both toasts started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraDenialAsksForSettingsAndGrantOpensCamera() {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // Two rounds on row 1: the first denies the camera, the second grants it.
        for (boolean grant : new boolean[]{false, true}) {
            list.getChildAt(1).performClick();
            clickDialogText("拍照");
            // 允许 is clicked in an in-app dialog, and only then does the activity request the
            // permission, as the next lines check.
            clickDialogText("允许");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
            if (grant) {
                // The shadow application's permission state is updated too, so it agrees with the
                // result array passed below.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            }
            // Robolectric does not answer permission requests, so the result is delivered here by
            // hand.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first recorded start is the camera, so the denied round started no activity.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(Const.allPicList.get(1).name, ((PicSize) camera.getSerializableExtra("SIZE")).name);
        StringBuilder denied = new StringBuilder();
        // Every shown dialog is searched, because the denial dialog is no longer the latest one
        // after the second round.
        for (Dialog d : ShadowDialog.getShownDialogs()) collect(d.getWindow().getDecorView(), denied, null);
        assertTrue(denied.toString().contains("请打开相机权限"));
    }

    // ---- helpers ----

    private Intent waitStarted() {
        Intent[] started = new Intent[1];
        // A one-element array holds the intent, because a lambda cannot assign a local variable.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a showing dialog with a message and returns its texts. */
    private static String waitDialog() {
        StringBuilder texts = new StringBuilder();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Cleared on each poll, so the texts come only from the dialog showing now.
            texts.setLength(0);
            if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), texts, null);
            // This question line marks the framing dialog; other dialogs keep the wait going.
            return texts.indexOf("是否继续重新操作?") >= 0;
        });
        return texts.toString();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 15 s of real time have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs the tasks posted to the main looper so the next check sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void clickDialogText(String text) {
        View[] found = new View[1];
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder(), v -> {
            // Keeps the first TextView whose text matches exactly. The cast holds because collect
            // calls the consumer only for TextViews.
            if (found[0] == null && text.contentEquals(((TextView) v).getText())) found[0] = v;
        });
        View v = found[0];
        while (!v.hasOnClickListeners() && !(v instanceof QMUIDialogMenuItemView)) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a newline, and passes each
     * TextView to the consumer when one is given.
     */
    private static void collect(View root, StringBuilder texts, Consumer<View> each) {
        if (root instanceof TextView) {
            texts.append(((TextView) root).getText()).append('\n');
            if (each != null) each.accept(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), texts, each);
            }
        }
    }
}
