/*
 * Drives the interstitial and rewarded-video providers against PublisherServer under Robolectric
 * and checks that each load, show, press, close and failure reaches the engine, using the engine
 * call lines that GameHarness collects. A ThreadDispatcher subclass registered in the
 * ServiceLocator catches the ad object each provider posts to the game thread, so the test calls
 * show on the same object the engine would get. The main test runs in a fixed order: an
 * interstitial is shown and clicked, a request is cancelled, a video is shown, reused and failed,
 * and then both formats are switched off through the server settings.
 */
package com.ixvotix.talrator.interstitial;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixvotix.talrator.debug.TalratorDebugSettings;
import com.talrator.advertising.XiaomiVideoAd;
import com.talrator.common.SdkHarness;
import com.talrator.common.Settings;
import com.zaldelix.ctrm.CTRMActivity;
import com.zaldelix.ctrm.GameHarness;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    /** Keeps the last ad the providers hand the engine, as the engine would. */
    static class EngineSide extends ThreadDispatcher {
        /**
         * Volatile because it is written on whatever thread posts to the game thread and read by
         * the test thread.
         */
        volatile Object handed;

        EngineSide(CTRMActivity game) {
            super(game, game.gameView);
        }

        @Override
        public void runOnGameThread(Runnable runnable) {
            // Captured locals of an anonymous Runnable appear as fields named "val$" plus the
            // variable name, so a field starting with "val$new" holds the object the provider
            // passes on. The last match wins, and the runnable is still queued on the view
            // afterwards.
            for (Field field : runnable.getClass().getDeclaredFields()) {
                if (field.getName().startsWith("val$new")) {
                    field.setAccessible(true);
                    try {
                        handed = field.get(runnable);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            super.runOnGameThread(runnable);
        }
    }

    private static View adView(CTRMActivity game) {
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        // The ad is expected to be the newest child of the decor view. Anything whose class is not
        // named exactly TextView gives null, which the polls below treat as not shown yet.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last.getClass().getSimpleName().equals("TextView") ? last : null;
    }

    @Test
    public void interstitialsAndVideosReachTheEngine() throws Exception {
        SdkHarness.await("settings read", Settings.Instance::isJsonRead);
        CTRMActivity game = GameHarness.startGame(null).get();
        EngineSide engine = new EngineSide(game);
        // Replaces the registered dispatcher so that the providers' game-thread posts pass through
        // EngineSide.
        ServiceLocator.getInstance().register(ThreadDispatcher.class, engine);

        TalratorInterstitialProvider interstitials = TalratorInterstitialProvider.create();
        interstitials.request();
        // The count is a running total for that exact line, so the same call awaited again later
        // in the test uses 2.
        awaitEngine("TalratorInterstitialProvider.notifyInterstitialRequestSucceeded(object)", 1);
        TalratorInterstitial interstitial = (TalratorInterstitial) engine.handed;
        assertTrue(interstitial.show());
        SdkHarness.await("the ad shows", () -> adView(game) != null);
        awaitEngine("TalratorInterstitial.notifyInterstitialWillBeShown()", 1);
        adView(game).performClick();
        awaitEngine("TalratorInterstitial.notifyInterstitialWasPressed()", 1);
        awaitEngine("TalratorInterstitial.notifyInterstitialWasClosed(true)", 2);

        interstitials.request();
        // Polls for up to 5 seconds until the request is in flight, so the cancel below hits a
        // live request and must surface as a failed request.
        for (long end = System.currentTimeMillis() + 5000; !interstitials.m_requestIsActive && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        interstitials.cancel();
        awaitEngine("TalratorInterstitialProvider.notifyInterstitialRequestFailed()", 1);

        TalratorVideoProvider videos = TalratorVideoProvider.create();
        videos.request();
        awaitEngine("TalratorVideoProvider.notifyInterstitialRequestSucceeded(object)", 1);
        TalratorVideo video = (TalratorVideo) engine.handed;
        assertTrue(video.show());
        awaitEngine("TalratorVideo.notifyInterstitialWasClosed(true)", 1);
        String lines = GameHarness.engineLines();
        assertTrue("shown, then closed:\n" + lines, lines.indexOf("TalratorVideo.notifyInterstitialWillBeShown()") >= 0
                && lines.indexOf("TalratorVideo.notifyInterstitialWillBeShown()") < lines.indexOf("TalratorVideo.notifyInterstitialWasClosed(true)"));
        video.m_talratorVideoAd.show();
        // Shown once, the video is used up: showing it again cancels.
        awaitEngine("TalratorVideo.notifyInterstitialWasClosed(false)", 1);
        videos.request();
        awaitEngine("TalratorVideoProvider.notifyInterstitialRequestSucceeded(object)", 2);
        ((XiaomiVideoAd) ((TalratorVideo) engine.handed).m_talratorVideoAd).onAdFailed("playback error");
        // An error on a loaded video closes it unrewarded; one before loading fails the request.
        awaitEngine("TalratorVideo.notifyInterstitialWasClosed(false)", 2);
        videos.request();
        // A set timer marks a load under way. The failure below lands before the ad has loaded, so
        // it must fail the request rather than close a video.
        for (long end = System.currentTimeMillis() + 5000; videos.m_timer == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        ((XiaomiVideoAd) videos.m_talratorVideoAd).onAdFailed("no fill");
        awaitEngine("TalratorVideoProvider.notifyInterstitialRequestFailed()", 1);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, show is expected to refuse even the video that has already been
        // shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse("offline", video.show());
        video.invalidate();
        assertFalse(video.isValid());

        // The flags sit in the map only around the serverTime call. The requests below are still
        // expected to fail after the map is cleared, so the values read during that call stay in
        // force.
        PublisherServer.settings.put("interstitial_allowed", false);
        PublisherServer.settings.put("rewarded_video_allowed", false);
        SdkHarness.serverTime("2026-12-16T10:00:00");
        PublisherServer.settings.clear();
        interstitials.request();
        awaitEngine("TalratorInterstitialProvider.notifyInterstitialRequestFailed()", 2);
        videos.request();
        awaitEngine("TalratorVideoProvider.notifyInterstitialRequestFailed()", 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugSettingsKeepFlagsPerFormat() {
        // Format 0 starts enabled, and the calls below show that each format index keeps its own
        // enabled and loading flags.
        assertTrue(TalratorDebugSettings.isFormatEnabled(0));
        TalratorDebugSettings.setFormatEnabled(0, false);
        TalratorDebugSettings.setFormatLoading(1, true);
        assertFalse(TalratorDebugSettings.isFormatEnabled(0));
        assertTrue(TalratorDebugSettings.isFormatEnabled(1));
        assertTrue(TalratorDebugSettings.isFormatLoading(1));
        assertFalse(TalratorDebugSettings.isFormatLoading(0));
        assertNotNull(TalratorDebugSettings.instance());
    }
}
