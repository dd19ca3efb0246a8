/*
 * Drives SplashActivity under Robolectric and checks that it ends by starting MainActivity and
 * finishing, both with the stub ad-position server running and without it. Each test polls the
 * main looper in 20 ms steps until the splash starts its next activity. It then reads the TT code
 * ids and AdSlot objects recorded in TTAdManager's static lists, which setUp empties so each test
 * sees only its own requests. tearDown stops any server a test started and resets AdNet's static
 * adOpen and adLimit flags, because static state outlives a single test.
 */
package com.gartavan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.gartavan.camera.ad.AdNet;
import com.gartavan.camera.v2.MainActivity;
import com.gartavan.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** Launch → location → splash ad (or none) → main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /** TT splash position (SPLASH = 1) in stubs/server/adpos.json; its GDT fallback ends in enterMain. */
    private static final String SPLASH_MAIN = "887100001";
    /**
     * Null unless a test starts the stub server, so tearDown stops it only in that case.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Both lists are static; clearing them keeps ids requested by an earlier test from
        // satisfying a later assertion.
        TTAdManager.requestedCodeIds.clear();
        TTAdManager.requestedSlots.clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // These flags are static and may be set from the service's answer, so they are reset here
        // to keep later tests from inheriting them.
        AdNet.adOpen = false;
        AdNet.adLimit = false;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void withPositionsSplashAdHasNoFillThenFallbackThenMain() throws Exception {
        // Started on StubServer's fixed port so that the splash's ad-position request is answered.
        server = StubServer.start(StubServer.PORT);
        assertTrue(launchAndReachMain().contains(SPLASH_MAIN));
        // the express view is asked for in dp of the whole screen
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // The slot is read at the same index as SPLASH_MAIN in requestedCodeIds, so the two lists
        // are used as parallel records of each request.
        AdSlot slot = TTAdManager.requestedSlots.get(TTAdManager.requestedCodeIds.indexOf(SPLASH_MAIN));
        // The expected value is pixels divided by density; under xxhdpi the density is 3, so a
        // 1080-pixel width would have to give 360. The 0.01 tolerance absorbs float rounding.
        assertEquals(screen.widthPixels / screen.density, slot.getExpressViewAcceptedWidth(), 0.01f);
        assertEquals(screen.heightPixels / screen.density, slot.getExpressViewAcceptedHeight(), 0.01f);
    }

    @Test
    public void withoutServerGoesStraightToMain() {
        // No server is started, so no positions arrive and SPLASH_MAIN is never requested, yet the
        // splash must still reach main.
        assertFalse(launchAndReachMain().contains(SPLASH_MAIN));
    }

    @Test
    public void leavingAndComingBackOpensMainOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // setup() already ran create, start and resume; this cycle simulates leaving the app and
        // returning before navigation happens.
        controller.pause().stop().restart().start().resume();
        reachMain(controller.get());
        // getNextStartedActivity pops the queue, so reachMain has already consumed the first
        // start. Idling another 1.5 s lets any delayed second start fire, and the null check
        // proves MainActivity was opened only once.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** Launches the splash, waits until it starts MainActivity and finishes; returns the TT code ids asked for. */
    private List<String> launchAndReachMain() {
        reachMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // Copied so that the returned list no longer changes when the static list is cleared or
        // appended to later.
        return List.copyOf(TTAdManager.requestedCodeIds);
    }

    private void reachMain(SplashActivity splash) {
        Intent next = null;
        // Gives the splash up to 10 s. The real sleep lets background threads progress, and idle()
        // runs whatever they posted to the main thread.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash never left", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing is true only after the splash has called finish() on itself.
        assertTrue(splash.isFinishing());
    }

    private static void sleep() {
        try {
            // The interruption is rethrown unchecked so that the test fails instead of continuing.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
