package com.gartavan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

import java.util.List;

/** J1: launch → location → splash ad (or none) → main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /** TT splash position (SPLASH = 1) in stubs/server/adpos.json; its GDT fallback ends in enterMain. */
    private static final String SPLASH_MAIN = "887100001";
    private HttpServer server;

    @Before
    public void setUp() {
        TTAdManager.requestedCodeIds.clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        AdNet.adOpen = false;
        AdNet.adLimit = false;
    }

    @Test
    public void withPositionsSplashAdHasNoFillThenFallbackThenMain() throws Exception {
        server = StubServer.start(StubServer.PORT);
        assertTrue(launchAndReachMain().contains(SPLASH_MAIN));
    }

    @Test
    public void withoutServerGoesStraightToMain() {
        assertFalse(launchAndReachMain().contains(SPLASH_MAIN));
    }

    /** Launches the splash, waits until it starts MainActivity and finishes; returns the TT code ids asked for. */
    private List<String> launchAndReachMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash never left", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return List.copyOf(TTAdManager.requestedCodeIds);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
