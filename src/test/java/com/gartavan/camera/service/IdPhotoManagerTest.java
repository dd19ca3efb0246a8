/*
 * Calls each public method of the IdPhotoManager singleton with generated images. It checks
 * results from the stub server first, then from the fallbacks once the server answers with errors
 * or is stopped. Every call goes through run, which passes a Rec callback, waits for onComplete,
 * and requires onStart first and the expected outcome just before onComplete, all on the main
 * thread; ok and error then unwrap the result or the message. Test images are written to the app's
 * cache dir: PNGs with a skin-coloured oval on the blue BACKGROUND, a noisy PNG over 100 KB, a
 * TIFF over 800 KB and a text file named .jpg. NATIVE graphics mode gives real bitmap pixels,
 * which the pixel and size assertions depend on.
 */
package com.gartavan.camera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.gartavan.camera.model.NewFaceDetectData;
import com.gartavan.camera.model.PicSize;
import com.gartavan.camera.service.callback.ApiCallback;
import com.gartavan.camera.service.mgr.IdPhotoManager;
import com.gartavan.camera.v2.SpecListActivityTest;
import com.gartavan.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** IdPhotoManager's public calls, and those the preview and save fallbacks rest on, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdPhotoManagerTest {
    /**
     * 295 × 413 px is the size every ID-photo result at this size must match exactly.
     */
    private static final PicSize ONE_INCH = new PicSize("一寸", 295, 413);
    /**
     * The same colour must come back unchanged wherever a result keeps the background, in the
     * cropped and local forms.
     */
    private static final int BACKGROUND = Color.rgb(70, 130, 200);
    private HttpServer server;
    /**
     * A singleton, so both tests share one manager.
     */
    private final IdPhotoManager manager = IdPhotoManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(StubServer.PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void everyPublicCallGivesItsResult() throws Exception {
        // The image is 400 × 500 with an oval at (125, 155) of 150 × 190; detection must report
        // that box within 2 px on each value.
        String face = face(400, 500, 125, 155, 150, 190);
        assertBox(ok(cb -> manager.detectFace(activity, face, cb)), 125, 155, 150, 190);
        // above 100 KB: detection runs on the compressed copy and names it
        String big = noisyFace();
        NewFaceDetectData onCopy = ok(cb -> manager.detectFaceWithFallback(activity, big, cb));
        assertBox(onCopy, 125, 155, 150, 190);
        // The result names a different, smaller file, which shows detection ran on the compressed
        // copy and not on the original.
        assertNotEquals(big, onCopy.image_path);
        assertTrue(new File(onCopy.image_path).length() < new File(big).length());

        // ID photo: the person on transparency at the size's pixels; cropped form keeps the background
        for (Bitmap photo : new Bitmap[]{ok(cb -> manager.generateIdPhoto(face, ONE_INCH, cb)),
                ok(cb -> manager.generateIdPhotoWithFallback(activity, face, ONE_INCH, cb))}) {
            // The corner at (2, 2) must be fully transparent, and the centre (147, 206) of the 295
            // × 413 photo, which lies on the person, fully opaque.
            assertSize(photo, 295, 413);
            assertEquals(0, Color.alpha(photo.getPixel(2, 2)));
            assertEquals(255, Color.alpha(photo.getPixel(147, 206)));
        }
        Bitmap cropped = ok(cb -> manager.generateCroppedIdPhoto(activity, face, ONE_INCH, cb));
        assertSize(cropped, 295, 413);
        // Unlike the plain form, the corner keeps the exact BACKGROUND colour.
        assertEquals(BACKGROUND, cropped.getPixel(2, 2));

        // layouts at 300 dpi: 6 inch 1200x1800, A4 2481x3507; crop lines only when asked
        Bitmap six = ok(cb -> manager.generateLayoutPhoto(face, ONE_INCH, cb));
        assertSize(six, 1200, 1800);
        // Without the crop-line flag, row 2 of the sheet stays white.
        assertFalse(hasLines(six));
        assertSize(ok(cb -> manager.generateLayoutPhotoWithFallback(activity, face, ONE_INCH, cb)), 1200, 1800);
        Bitmap sixLines = ok(cb -> manager.generate6InchLayoutPhoto(face, ONE_INCH, true, cb));
        assertSize(sixLines, 1200, 1800);
        assertTrue(hasLines(sixLines));
        Bitmap a4Lines = ok(cb -> manager.generateLayoutPhotoWithPaperSize(face, ONE_INCH, "A4", true, cb));
        assertSize(a4Lines, 2481, 3507);
        assertTrue(hasLines(a4Lines));
        Bitmap a4 = ok(cb -> manager.generateA4LayoutPhoto(face, ONE_INCH, cb));
        assertSize(a4, 2481, 3507);
        assertFalse(hasLines(a4));
    }

    @Test
    public void failuresFallBackThenEndInOnError() {
        String face = face(400, 500, 125, 155, 150, 190);
        String plain = face(400, 500, 0, 0, 0, 0);
        // An image with no oval yields generateIdPhoto's no-face error. detectFaceWithFallback on
        // the same image ends in its detection-failed message once its fallback also finds
        // nothing.
        assertEquals("没有检测到人脸", IdPhotoManagerTest.<Bitmap>error(cb -> manager.generateIdPhoto(plain, ONE_INCH, cb)));
        assertEquals("人脸检测失败，请检查网络连接或重试",
                IdPhotoManagerTest.<NewFaceDetectData>error(cb -> manager.detectFaceWithFallback(activity, plain, cb)));
        // the ID-photo API answers an error (no valid size): the Baidu-style segmentation's foreground
        Bitmap foreground = ok(cb -> manager.generateIdPhotoWithFallback(activity, face, new PicSize("?", 0, 0), cb));
        // No size is applied on this path, so the result keeps the source's 400 × 500.
        assertSize(foreground, 400, 500);
        assertEquals(0, Color.alpha(foreground.getPixel(2, 2)));
        assertEquals(255, Color.alpha(foreground.getPixel(200, 250)));
        // compression fails (a TIFF over 800 KB, which Android does not decode): the cropped form from the original
        Bitmap cropped = ok(cb -> manager.generateCroppedIdPhoto(activity, tiffFace(), ONE_INCH, cb));
        assertSize(cropped, 295, 413);
        assertEquals(BACKGROUND, cropped.getPixel(2, 2));

        server.stop(0);
        // Cleared so that tearDown does not stop the server a second time.
        server = null;
        // server down: local processing gives the decoded photo; an undecodable file ends in onError
        for (Bitmap local : new Bitmap[]{ok(cb -> manager.generateIdPhotoWithFallback(activity, face, ONE_INCH, cb)),
                ok(cb -> manager.generateLayoutPhotoWithFallback(activity, face, ONE_INCH, cb))}) {
            // Locally processed results keep the source's 400 × 500 and its opaque background
            // colour at the corner.
            assertSize(local, 400, 500);
            assertEquals(BACKGROUND, local.getPixel(2, 2));
        }
        // A file that cannot be decoded ends in the decode-failure error even on the fallback
        // path.
        assertEquals("图片解码失败", IdPhotoManagerTest.<Bitmap>error(cb -> manager.generateIdPhotoWithFallback(activity, notImage(), ONE_INCH, cb)));
        assertEquals("人脸检测失败，请检查网络连接或重试",
                IdPhotoManagerTest.<NewFaceDetectData>error(cb -> manager.detectFaceWithFallback(activity, face, cb)));
    }

    // ---- helpers ----

    /** Records the callbacks; each must come on the main thread, onStart first, onComplete last. */
    private static class Rec<T> implements ApiCallback<T> {
        /**
         * Records events in arrival order; an event from another thread gets an "off-main" prefix,
         * so the equality checks on "start" and the outcome fail and the wait for "complete" times
         * out.
         */
        final List<String> events = new ArrayList<>();
        T result;
        String error;

        private void add(String e) {
            events.add(Looper.myLooper() == Looper.getMainLooper() ? e : "off-main " + e);
        }

        @Override public void onStart() { add("start"); }
        @Override public void onSuccess(T r) { result = r; add("success"); }
        @Override public void onError(String e) { error = e; add("error"); }
        @Override public void onComplete() { add("complete"); }
    }

    /**
     * The outcome is read from the second-to-last event because onComplete must be last. The
     * failure message includes the error and the full event list.
     */
    private static <T> Rec<T> run(Consumer<ApiCallback<T>> call, String outcome) {
        Rec<T> rec = new Rec<>();
        call.accept(rec);
        SpecListActivityTest.waitFor(() -> rec.events.contains("complete"));
        assertEquals("start", rec.events.get(0));
        assertEquals(rec.error + " " + rec.events, outcome, rec.events.get(rec.events.size() - 2));
        return rec;
    }

    private static <T> T ok(Consumer<ApiCallback<T>> call) {
        return run(call, "success").result;
    }

    private static <T> String error(Consumer<ApiCallback<T>> call) {
        Rec<T> rec = run(call, "error");
        // A null result on the error path shows that onSuccess was never called alongside onError.
        assertNull(rec.result);
        return rec.error;
    }

    private static void assertBox(NewFaceDetectData d, int l, int t, int w, int h) {
        // Each value may differ by up to 2 px: for an expected left of 125, 123 to 127 pass and
        // 128 fails.
        NewFaceDetectData.Rectangle r = d.getFirstFaceRectangle();
        assertTrue(d.face_count + " " + r.left + "," + r.top + " " + r.width + "x" + r.height,
                Math.abs(r.left - l) <= 2 && Math.abs(r.top - t) <= 2
                        && Math.abs(r.width - w) <= 2 && Math.abs(r.height - h) <= 2);
    }

    private static void assertSize(Bitmap b, int w, int h) {
        // Comparing "WxH" strings makes a failure show both dimensions at once.
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /** Any non-white pixel on row 2, in the top margin above every photo, is a crop line. */
    private static boolean hasLines(Bitmap sheet) {
        // Scans every pixel of row 2; any colour other than pure white counts as a line.
        for (int x = 0; x < sheet.getWidth(); x++) {
            if (sheet.getPixel(x, 2) != Color.WHITE) return true;
        }
        return false;
    }

    /** A PNG with a skin-coloured oval (none when width is 0) on a plain blue background. */
    public static String face(int w, int h, int left, int top, int fw, int fh) {
        // An ARGB_8888 bitmap filled with the opaque background colour, so only the oval differs
        // from it.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BACKGROUND);
        return save(oval(bitmap, left, top, fw, fh));
    }

    /** Over 100 KB: a noisy blue background (no skin tones) with the oval. */
    private static String noisyFace() {
        // The fixed seed 7 makes the noise, and so the file size, the same on every run.
        Random random = new Random(7);
        int[] pixels = new int[400 * 500];
        for (int i = 0; i < pixels.length; i++) {
            // The channels stay in R 40–79, G 110–149 and B 180–219, all blue shades, so the noise
            // contains no skin tones that detection could pick up.
            pixels[i] = Color.rgb(40 + random.nextInt(40), 110 + random.nextInt(40), 180 + random.nextInt(40));
        }
        // A bitmap built from a pixel array is immutable, so it is copied as mutable before Canvas
        // draws the oval. The noise defeats PNG compression, which pushes the 400 × 500 file past
        // 100 KB.
        String path = save(oval(Bitmap.createBitmap(pixels, 400, 500, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true), 125, 155, 150, 190));
        assertTrue(new File(path).length() > 100 * 1024);
        return path;
    }

    private static Bitmap oval(Bitmap bitmap, int left, int top, int fw, int fh) {
        // A width of 0 draws nothing, giving a plain image with no face.
        if (fw > 0) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 180, 150));
            new Canvas(bitmap).drawOval(new RectF(left, top, left + fw, top + fh), paint);
        }
        return bitmap;
    }

    private static String save(Bitmap bitmap) {
        // The nanoTime name gives each call a new file, so paths returned earlier keep their
        // content.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the pixels read back are
            // the ones drawn.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }

    /** The plain face as an uncompressed TIFF of over 800 KB, written with the JDK's image I/O. */
    private static String tiffFace() {
        // At 3 bytes per pixel, 600 × 800 RGB is 1,440,000 bytes of raw data, well above the 800
        // KB the test requires.
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(BACKGROUND));
        g.fillRect(0, 0, 600, 800);
        g.setColor(new java.awt.Color(230, 180, 150));
        g.fillOval(190, 230, 220, 280);
        g.dispose();
        // A fixed name, so each call overwrites the previous TIFF.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.tif");
        try {
            ImageIO.write(image, "tiff", file);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(file.length() > 800 * 1024);
        return file.getAbsolutePath();
    }

    /** A file that is no image. */
    public static String notImage() {
        // The .jpg name suggests an image, but the content is plain text, so decoding fails.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "no_image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }
}
