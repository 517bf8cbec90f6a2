/*
 * Checks that settings fetched from PublisherServer reach every place that reads them: the
 * China-time calendar, the ad and time-limit switches, the game activity name and orientation, the
 * music mapping and per-product gift offers. It waits for the first read, pins the server clock,
 * then changes two server settings and pins the clock again so the app reads them anew.
 */
package com.talrator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrator.billing.MyBilling;
import com.zf.ZSoundPlayer;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    @Test
    public void settingsComeFromTheServerAtStart() {
        // This wait only ensures the start-up read has finished, so serverTime below can tell its
        // own read apart from that one.
        SdkHarness.await("settings read at the SDK's start", Settings.Instance::isJsonRead);
        SdkHarness.serverTime("2026-12-19T21:30:00");
        Calendar china = Settings.Instance.getCurrentChinaCalendar();
        // The pinned time is a Saturday at 21:30 in Shanghai, so the calendar must carry the
        // server's instant in that zone, whatever the device's zone is.
        assertEquals(Calendar.SATURDAY, china.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, china.get(Calendar.HOUR_OF_DAY));
        assertEquals("Asia/Shanghai", china.getTimeZone().getID());
        assertTrue(Settings.Instance.isSplashAdAllowed());
        assertTrue(Settings.Instance.isInterstitialAllowed() && Settings.Instance.isRewardedVideoAllowed());
        assertFalse(Settings.Instance.isIgnoreTimeLimits());
        assertEquals("com.zaldelix.ctrm.CTRMActivity", Settings.Instance.getGameActivityName());
        assertTrue(Settings.Instance.isGameLandscape());
        assertEquals("the channel's music setting maps to the engine's", 7,
                new ZSoundPlayer(Robolectric.buildActivity(Activity.class).get().getAssets()).loadState(3));

        assertTrue(MyBilling.isIAPGiftEnabledForBillingIndex("com.zaldelix.ctrm.hints_big"));
        assertEquals(5, MyBilling.getIAPGiftAmountForBillingIndex("com.zaldelix.ctrm.hints_big"));
        // Seven days in milliseconds is 7 × 24 × 60 × 60 × 1000 = 604,800,000; the 60,000 delta
        // allows for time passing between the read and this check.
        assertEquals(7L * 24 * 60 * 60 * 1000, MyBilling.getIAPGiftRemainingTimeForBillingIndex("com.zaldelix.ctrm.hints_big"), 60000);
        assertFalse(MyBilling.isIAPGiftEnabledForBillingIndex("com.zaldelix.ctrm.hints_small"));

        PublisherServer.settings.put("music_enabled", 0);
        PublisherServer.settings.put("ignore_time_limits", true);
        // Pinning the same clock again still forces a new read, because serverTime waits for a
        // different JSON object, not a different time. Without it the two changed settings would
        // not be seen.
        SdkHarness.serverTime("2026-12-19T21:30:00");
        assertEquals(0, MyBilling.isMusicEnabled());
        assertTrue(Settings.Instance.isIgnoreTimeLimits());
    }
}
