/*
 * Checks SplashAdActivity under Robolectric. With an ad allowed, it shows one view in its
 * container and moves on to CTRMActivity either when the view is clicked or after a delay. With
 * the ad disallowed by the server settings or its metadata id removed, it goes straight to the
 * game. With the configured game activity class missing, it finishes without starting anything.
 */
package com.talrator.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.talrator.common.SdkHarness;
import com.talrator.common.Settings;
import com.zaldelix.ctrm.CTRMActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    @Before
    public void readSettings() {
        SdkHarness.await("settings read", Settings.Instance::isJsonRead);
    }

    private static Bundle metaData() {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // The manifest metadata bundle held by Robolectric's package manager; edits to it change
        // what the app reads on its next lookup.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).applicationInfo.metaData;
    }

    private static boolean startedGame(SplashAdActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Counts as moving on only if the next started activity is CTRMActivity and the splash is
        // already finishing.
        return next != null && next.getComponent().getClassName().equals(CTRMActivity.class.getName()) && splash.isFinishing();
    }

    @Test
    public void splashShowsTheAdThenGoesToTheGame() {
        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        ViewGroup container = (ViewGroup) splash.findViewById(R.id.splash_ad_container);
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).performClick();
        assertEquals("a click dismisses the ad", 0, container.getChildCount());
        assertTrue(startedGame(splash));

        splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        // Nothing has started after 2 seconds, but the game has started after 4, so the
        // self-dismiss delay lies past 2 seconds and at most 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the ad dismisses itself", startedGame(splash));
    }

    @Test
    public void withoutAnAllowedAdTheSplashGoesStraightToTheGame() {
        PublisherServer.settings.put("splash_ad_allowed", false);
        SdkHarness.serverTime("2026-12-16T10:00:00");
        PublisherServer.settings.remove("splash_ad_allowed");
        assertTrue(startedGame(Robolectric.buildActivity(SplashAdActivity.class).setup().get()));

        // Calls serverTime again after the flag has been removed, so the skip below comes from the
        // missing metadata id alone.
        SdkHarness.serverTime("2026-12-16T10:00:00");
        metaData().remove("ads_splash_id");
        assertTrue("no splash id", startedGame(Robolectric.buildActivity(SplashAdActivity.class).setup().get()));

        metaData().putString("com_talrator_game_activity", "com.zaldelix.ctrm.Missing");
        // Reads the metadata into Settings again so the changed game activity name takes effect.
        Settings.Instance.init(RuntimeEnvironment.getApplication());
        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue("a missing game activity ends the splash", splash.isFinishing());
    }
}
