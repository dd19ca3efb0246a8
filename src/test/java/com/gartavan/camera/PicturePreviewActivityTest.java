/*
 * Exercises PicturePreviewActivity against StubServer. A generated portrait must come back as a
 * 295×413 image with a transparent corner, and a picked swatch must show behind it. The next
 * button must then lead to SavePicActivity with a composite file of that size, and an undecodable
 * file must end in a failure toast. The static helpers for starting the server with retry,
 * polling, reading toasts and drawing portraits are also used by SavePicActivityTest.
 */
package com.gartavan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavan.camera.model.PicSize;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePreviewActivityTest {
    /**
     * SavePicActivityTest draws its portraits on this same RGB.
     */
    private static final int BLUE = Color.rgb(67, 142, 219); // the second swatch, 蓝色
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = startStubServer();
    }

    static HttpServer startStubServer() throws Exception {
        // Tries up to 301 times with 200 ms pauses, about a minute, before rethrowing the bind
        // error. Any other exception is thrown at once.
        for (int i = 0; ; i++) {
            try {
                return StubServer.start(StubServer.PORT);
            } catch (BindException e) { // another test run on this machine holds the port
                if (i == 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked first, so one that is already true returns without touching the
        // looper. After 500 rounds, about 10 s of sleeping and 10 s of looper time, the assertion
        // fails and reports the last toast to show why.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out; last toast: " + toastText(), i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The text of the latest toast (ToastUtils shows it in its own view). */
    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast with a custom view keeps its text in that view's android.R.id.message TextView;
        // otherwise the shadow's recorded text is used. Returns null when no toast has been shown.
        return toast == null ? null : toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** A skin-coloured oval on a plain green backdrop, as a camera would hand it over. */
    static File portrait(int width, int height, int backdrop) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backdrop);
        Paint skin = new Paint();
        skin.setColor(Color.rgb(224, 172, 140));
        // The oval spans 30–70 % of the width and 20–60 % of the height; for 600×800 that is x
        // 180–420 and y 160–480.
        canvas.drawOval(width * 0.3f, height * 0.2f, width * 0.7f, height * 0.6f, skin);
        // Every call writes the same cache file, replacing the previous portrait.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private PicturePreviewActivity launch(File photo) {
        Intent intent = new Intent().putExtra(PicturePreviewActivity.PICK_IMG, photo.getAbsolutePath())
                .putExtra("SIZE", new PicSize("一寸", 295, 413));
        return Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void idPhotoTakesChosenColourAndGoesToSave() throws Exception {
        PicturePreviewActivity activity = launch(portrait(600, 800, Color.rgb(40, 160, 90)));
        ImageView image = activity.findViewById(R.id.cropImageView);
        until(() -> image.getDrawable() != null);
        Bitmap cutOut = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(295, cutOut.getWidth());
        assertEquals(413, cutOut.getHeight());
        // The corner pixel is fully transparent, leaving room for the chosen colour.
        assertEquals(0, Color.alpha(cutOut.getPixel(3, 3)));

        RecyclerView colors = activity.findViewById(R.id.rv_colors);
        colors.getChildAt(1).performClick();
        // Picking swatch 1 must show as a ColorDrawable of that colour behind the image view.
        assertEquals(BLUE, ((ColorDrawable) image.getBackground()).getColor());

        activity.findViewById(R.id.btn_next).performClick();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SavePicActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(413, ((PicSize) next[0].getSerializableExtra("SIZE")).height);
        // The selection must still be on swatch 1 after the move to the next screen.
        assertTrue(colors.getChildAt(1).isSelected());
        Bitmap composite = BitmapFactory.decodeFile(next[0].getStringExtra(PicturePreviewActivity.PICK_IMG));
        assertEquals(295, composite.getWidth());
        assertEquals(413, composite.getHeight());
        // In the saved composite, the transparent corner is filled with BLUE.
        assertEquals(BLUE, composite.getPixel(3, 3));
        int face = composite.getPixel(147, 206);
        // (147, 206) is about the centre of 295×413. Red above 200 and blue below 170 fit the skin
        // colour (224, 172, 140) and rule out BLUE, whose red is 67.
        assertTrue(Color.red(face) > 200 && Color.blue(face) < 170);
    }

    @Test
    public void undecodablePhotoShowsToast() throws Exception {
        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.jpg");
        // Plain text bytes in a .jpg file cannot be decoded as an image.
        Files.write(bad.toPath(), "not a picture".getBytes());
        launch(bad);
        until(() -> "图片处理失败，请重新选择照片".equals(toastText()));
    }
}
