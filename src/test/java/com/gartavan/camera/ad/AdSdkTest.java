/*
 * Exercises AdSdk against the stub server, covering the interstitial's throttling by a timestamp
 * stored under NEW_INTER in SPUtils and the values the reward confirmation dialog reports.
 * Requests are observed through TTAdManager.requestedCodeIds, a static list that setUp clears.
 * AdNet.adLimit starts false and is set again once the service answers. waitFor polls in 20 ms
 * steps, idling the main looper so posted callbacks run, and fails after 10 s. tearDown stops the
 * server, resets both AdNet flags and removes the stored timestamp, so no test sees another's
 * state.
 */
package com.gartavan.camera.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bytedance.sdk.openadsdk.TTAdManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The interstitial's one-hour limit (adLimit from the ad position service) and the reward dialog. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /** TT main positions of TT_NEW_INTER and REWARD in stubs/server/adpos.json. */
    private static final String INTER_MAIN = "887101002";
    private static final String REWARD_MAIN = "887100002";
    private HttpServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // utilcode needs the application before SPUtils can be used.
        Utils.init(RuntimeEnvironment.getApplication());
        TTAdManager.requestedCodeIds.clear();
        AdNet.adLimit = false; // set again by the service's answer
        server = StubServer.start(StubServer.PORT);
        // A plain AppCompatActivity is enough to host the dialogs and ad calls.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        AdNet.adOpen = false;
        AdNet.adLimit = false;
        SPUtils.getInstance().remove("NEW_INTER");
    }

    @Test
    public void interstitialLoadsAtMostOncePerHourWhenLimited() {
        // HOUR / 6 is ten minutes, so this timestamp falls inside the one-hour window.
        long recent = System.currentTimeMillis() - HOUR / 6;
        SPUtils.getInstance().put("NEW_INTER", recent);
        AdSdk.getInstance().showInterAd(activity);
        // Waiting for adLimit means the service's answer has been applied; only then does the
        // absence of an INTER_MAIN request and the unchanged timestamp prove the limit blocked the
        // load.
        waitFor(() -> AdNet.adLimit);
        assertFalse(TTAdManager.requestedCodeIds.contains(INTER_MAIN));
        assertEquals(recent, SPUtils.getInstance().getLong("NEW_INTER"));

        // Two hours ago is outside the window, so showNewInter must request INTER_MAIN and store a
        // fresh time. The check allows that time to be up to ten minutes old.
        SPUtils.getInstance().put("NEW_INTER", System.currentTimeMillis() - 2 * HOUR);
        AdSdk.getInstance().showNewInter(activity);
        waitFor(() -> TTAdManager.requestedCodeIds.contains(INTER_MAIN));
        assertTrue(System.currentTimeMillis() - SPUtils.getInstance().getLong("NEW_INTER") < HOUR / 6);
    }

    @Test
    public void rewardDialogCancelReportsMinusOneUnlockReportsOneBeforeTheAd() {
        List<Integer> results = new ArrayList<>();
        // results::add records every value the callback reports, in order.
        AdSdk.getInstance().showReward(activity, "是否解锁次功能?", results::add);
        clickDialogText("取消");
        // Cancel reports -1 and nothing more.
        assertEquals(List.of(-1), results);

        AdSdk.getInstance().showReward(activity, "是否解锁次功能?", results::add);
        clickDialogText("解锁");
        assertEquals(List.of(-1, 1), results);
        // 1 is already reported when the button is clicked, but REWARD_MAIN is requested only
        // afterwards, so the value comes before the ad load starts.
        assertFalse(TTAdManager.requestedCodeIds.contains(REWARD_MAIN));
        waitFor(() -> TTAdManager.requestedCodeIds.contains(REWARD_MAIN));
        // By the time the ad is requested, the confirmation dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            // The deadline is checked before each pause so that a condition which never comes true
            // fails with "timed out" instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Runs main-thread work posted by background threads before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void clickDialogText(String text) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue(text, button != null);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view in child order whose text matches, or null if
     * none does.
     */
    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text, where
        // String.equals would not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
