/*
 * Runs the app's launch path under Robolectric. StubServer is started on its fixed port,
 * SplashActivity is created, and the main looper is driven until the splash asks to start another
 * activity. MainActivity is then built from that intent. Each screen is rendered to a PNG by shot,
 * and the server is stopped in finally whether or not the run succeeds.
 */
package com.gartavan.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.gartavan.camera.v2.MainActivity;
import com.gartavan.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (README): starts the replacement server, launches SplashActivity as the launcher
 * does, follows it to MainActivity and saves a PNG of each screen it shows under target/screens/.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = StubServer.start(StubServer.PORT);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = null;
            // Runs up to 500 rounds. Each round sleeps 20 ms of real time so work on other threads
            // can progress, then runs main-looper tasks due within the next 20 ms. The splash
            // therefore gets about 10 s of each kind of time.
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                next = shadowOf(splash).getNextStartedActivity();
            }
            // The splash is captured before the check, so a failed run still leaves its picture.
            shot(splash, "1-splash");
            if (next == null) {
                throw new AssertionError("the splash did not lead to the main screen");
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shot(main, "2-main");
            System.out.println("App started: " + main.getClass().getSimpleName() + "; screens in target/screens/");
        } finally {
            server.stop(0);
        }
    }

    private static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 1080×1920 makes every shot match the bitmap it is
        // drawn into. The class's NATIVE graphics mode is what lets the canvas produce real
        // pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
