/*
 * Drives SavePicActivity through its two pager pages: the single photo on page 0 and the layout
 * sheet on page 1, with StubServer answering layout requests. The tests cover saving after the
 * reward dialog's 解锁, paper-size and crop-line changes that swap page 1's bitmap, a locally tiled
 * sheet when the server is down, a missing input file, and sharing either page through a chooser.
 * Pages are found by the tag FragmentPagerAdapter gives them, and clickText finds controls by
 * their visible text.
 */
package com.gartavan.camera;

import static com.gartavan.camera.PicturePreviewActivityTest.portrait;
import static com.gartavan.camera.PicturePreviewActivityTest.startStubServer;
import static com.gartavan.camera.PicturePreviewActivityTest.toastText;
import static com.gartavan.camera.PicturePreviewActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gartavan.camera.model.PicSize;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePicActivityTest {
    private HttpServer server;
    private SavePicActivity activity;

    @Before
    public void startServer() throws Exception {
        server = startStubServer();
        // FileProvider caches its roots statically; each Robolectric test has new data dirs
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // save2Album inserts MIME image/*, which a device's MediaStore takes; Robolectric's
        // FakeMediaProvider wants an extension for it
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/*");
    }

    @After
    public void stopServer() {
        // The field is null when layoutIsTiledLocallyWhenServerIsDown has already stopped the
        // server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen with the composite the preview screen hands over; waits for the layout page. */
    private void launch() throws Exception {
        launch(295, 413);
    }

    private void launch(int width, int height) throws Exception {
        // The portrait is drawn on the same blue as swatch 1 in PicturePreviewActivityTest. SIZE
        // stays 295×413 whatever width and height are drawn.
        Intent intent = new Intent()
                .putExtra(PicturePreviewActivity.PICK_IMG, portrait(width, height, Color.rgb(67, 142, 219)).getAbsolutePath())
                .putExtra("SIZE", new PicSize("一寸", 295, 413));
        activity = Robolectric.buildActivity(SavePicActivity.class, intent).setup().get();
        // Waiting ends once page 1 exists and its bitmap is not 295 px wide, the width of a single
        // photo at this size.
        until(() -> page(1) != null && page(1).getBitmap().getWidth() != 295);
    }

    private SinglePicFragment page(int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + item id, and
        // the item id defaults to the position.
        return (SinglePicFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pic_viewpager + ":" + position);
    }

    /**
     * Searches depth-first for a TextView whose text equals the given string exactly, and returns
     * true only if its performClick ran a click listener. If a matching view has no listener, the
     * search goes on to later siblings.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 保存 → the reward dialog's 解锁 → the album file named in the toast. */
    private Bitmap saveAndUnlock() throws Exception {
        activity.findViewById(R.id.btn_save).performClick();
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(clickText(reward.getWindow().getDecorView(), "解锁"));
        until(() -> toastText() != null && toastText().startsWith("保存成功: "));
        // The toast text after the prefix is read as a file path and decoded.
        return BitmapFactory.decodeFile(toastText().substring("保存成功: ".length()));
    }

    @Test
    public void savesElectronicPhotoAfterUnlock() throws Exception {
        launch();
        Bitmap saved = saveAndUnlock();
        assertEquals(295, saved.getWidth());
        assertEquals(413, saved.getHeight());
    }

    @Test
    public void layoutSheetFollowsPaperSizeAndCropLines() throws Exception {
        launch();
        Bitmap sixInch = page(1).getBitmap();
        // The sizes are compared as a product so either orientation passes; 1200×1800 px is 4×6 in
        // at 300 dpi.
        assertEquals(1200 * 1800, sixInch.getWidth() * sixInch.getHeight());

        View fab = activity.findViewById(R.id.fab_paper_size);
        // The paper-size button is hidden on the 电子照 tab and shown once 排版照 is selected.
        assertEquals(View.GONE, fab.getVisibility());
        assertTrue(clickText(activity.findViewById(R.id.tab_segment), "排版照"));
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(clickText(sheet.findViewById(R.id.paper_size_tabs), "A4"));
        // Waits for a new Bitmap object on page 1, compared by reference rather than by pixels.
        until(() -> page(1).getBitmap() != sixInch);
        Bitmap a4 = page(1).getBitmap();
        // An A4 sheet must cover more than twice the six-inch pixel area.
        assertTrue(a4.getWidth() * a4.getHeight() > 2 * sixInch.getWidth() * sixInch.getHeight());

        // Toggling the crop-line switch must redraw the sheet at the same width with different
        // pixels.
        sheet.findViewById(R.id.crop_line_switch).performClick();
        until(() -> page(1).getBitmap() != a4);
        Bitmap lined = page(1).getBitmap();
        assertEquals(a4.getWidth(), lined.getWidth());
        assertFalse(lined.sameAs(a4));

        Bitmap saved = saveAndUnlock();
        // The saved file must be as wide as the crop-lined sheet now on page 1.
        assertEquals(lined.getWidth(), saved.getWidth());
    }

    @Test
    public void layoutIsTiledLocallyWhenServerIsDown() throws Exception {
        // With no server listening, layout requests fail and the screen must tile the sheet
        // itself.
        server.stop(0);
        server = null;
        // a photo smaller than the size is enlarged, then cropped to the size
        launch(200, 300);
        // 2 rows of 4 photos with 20 px gaps
        assertEquals(4 * 295 + 100, page(1).getBitmap().getWidth());
        // Width 1280 is 4 photos of 295 plus 5 gaps of 20, counting both edges and the spaces
        // between. Height 886 is 2 × 413 plus 3 gaps of 20.
        assertEquals(2 * 413 + 60, page(1).getBitmap().getHeight());
        // another paper size: the service fails again, and the second local run tiles the same photo
        Bitmap first = page(1).getBitmap();
        assertTrue(clickText(activity.findViewById(R.id.tab_segment), "排版照"));
        activity.findViewById(R.id.fab_paper_size).performClick();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.paper_size_tabs), "A4"));
        until(() -> page(1).getBitmap() != first);
        // A4 gives the same pixels as the first sheet, so the local tiling does not depend on the
        // paper size.
        assertTrue(page(1).getBitmap().sameAs(first));
    }

    @Test
    public void missingPhotoOpensScreenAndSaveSaysItFailed() throws Exception {
        Intent intent = new Intent()
                .putExtra(PicturePreviewActivity.PICK_IMG, new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png").getPath())
                .putExtra("SIZE", new PicSize("一寸", 295, 413));
        // setup must succeed even though gone.png does not exist.
        activity = Robolectric.buildActivity(SavePicActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "解锁"));
        // The failure is reported by a toast starting with 保存失败.
        until(() -> toastText() != null && toastText().startsWith("保存失败"));
    }

    @Test
    public void shareOffersEachTabsPhotoThroughChooser() throws Exception {
        ComponentName receiver = new ComponentName("com.example.share", "com.example.share.Send");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(receiver, filter);
        launch();
        // Tab 0 is 电子照 and tab 1 is 排版照. Each share must wrap an ACTION_SEND whose FileProvider
        // content URI holds an image as wide as that tab's page bitmap.
        for (int tab = 0; tab < 2; tab++) {
            clickText(activity.findViewById(R.id.tab_segment), tab == 0 ? "电子照" : "排版照");
            activity.findViewById(R.id.btn_share).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("com.gartavan.camera.fileprovider", uri.getAuthority());
            Bitmap shared = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
            assertEquals(page(tab).getBitmap().getWidth(), shared.getWidth());
        }
    }
}
