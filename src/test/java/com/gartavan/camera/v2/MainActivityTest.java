/*
 * Robolectric tests that build MainActivity and check its effects through static state shared
 * across tests. TTAdManager.requestedCodeIds records the ad code ids asked for, and AdNet.adOpen
 * turns the ads on. The NEW_INTER preference is removed both before and after each test, so one
 * test's run cannot change the next. The ad test starts the stub HTTP server and polls, while the
 * Back test works through onBackPressed and whichever dialog was shown last.
 */
package com.gartavan.camera.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.gartavan.camera.R;
import com.gartavan.camera.ad.AdNet;
import com.gartavan.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The main screen's ads (banner, interstitial when the switch is on) and Back → exit sheet. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;

    @Before
    public void setUp() {
        Utils.init(RuntimeEnvironment.getApplication());
        // The list is static, so ids from an earlier test in the same JVM could otherwise satisfy
        // containsAll and hide a missing request.
        TTAdManager.requestedCodeIds.clear();
        SPUtils.getInstance().remove("NEW_INTER");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // These flags are static and live across tests, so they are reset here; otherwise a later
        // test would start with ads switched on.
        AdNet.adOpen = false;
        AdNet.adLimit = false;
        SPUtils.getInstance().remove("NEW_INTER");
    }

    @Test
    public void switchOnRequestsBannerAndInterstitialPositions() throws Exception {
        server = StubServer.start(StubServer.PORT);
        AdNet.adOpen = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // BANNER (4) and TT_NEW_INTER (1002) main positions of stubs/server/adpos.json
        List<String> wanted = List.of("887100004", "887101002");
        // Waits up to 10 s of real time. Each pass sleeps so other threads can progress, then
        // advances the paused main looper by 50 ms so posted callbacks run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !TTAdManager.requestedCodeIds.containsAll(wanted); ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // On failure the message shows the ids that were requested.
        assertTrue(TTAdManager.requestedCodeIds.toString(), TTAdManager.requestedCodeIds.containsAll(wanted));
    }

    @Test
    public void backShowsExitSheetCancelStaysExitFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cancel must close the sheet and leave the activity running.
        assertFalse(backThenClick(activity, R.id.tv_cancel).isShowing());
        assertFalse(activity.isFinishing());

        // A second Back must bring the sheet up again (backThenClick asserts it), and Exit
        // finishes the activity.
        backThenClick(activity, R.id.tv_exit);
        assertTrue(activity.isFinishing());
    }

    /** Presses Back, clicks the view in the exit sheet once it is up, lets the sheet's hiding animation run. */
    private static Dialog backThenClick(MainActivity activity, int id) {
        activity.onBackPressed();
        // One second of looper time lets the sheet finish appearing before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return sheet;
    }
}
