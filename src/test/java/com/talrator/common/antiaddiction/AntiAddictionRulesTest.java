/*
 * Checks the manager's numbers directly, without dialogs. First come remaining playtime for
 * guests, then for minors by weekday, weekend and hour, and the ignore_time_limits switch. Then it
 * checks single-payment caps and monthly balances by age, and the unlimited values for an adult.
 * Each serverTime call makes the manager compute against a new China time.
 */
package com.talrator.common.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrator.common.SdkHarness;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager.AntiAddictionManagerInstance;
import com.talrator.common.antiaddiction.AntiAddictionManager.AntiAddictionManagerInstance.UserData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionRulesTest {
    private static final long MINUTE = 60 * 1000;

    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    private static void age(AntiAddictionManagerInstance rules, int age) {
        rules.setUserData(new UserData.Builder("xiaomi", age).build());
    }

    @Test
    public void playtimeAndPaymentsFollowAgeAndChinaTime() {
        SdkHarness.await("settings read", Settings.Instance::isJsonRead);
        AntiAddictionManagerInstance rules = AntiAddictionManager.INSTANCE.get();
        // Seeds 45 minutes of guest time; with no user data set the manager is in guest mode, so
        // remaining time is 60 − 45 = 15 minutes.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_antiaddiction_data", Context.MODE_PRIVATE).edit()
                .putLong(AntiAddictionManagerInstance.PREFS_KEY_GUEST_RUNNING_TIME, 45 * MINUTE).commit();
        assertTrue(rules.isGuestMode());
        assertEquals("guests: 60 minutes less the saved guest time", 15 * MINUTE, rules.getUserRemainingPlaytime());

        SdkHarness.serverTime("2026-12-16T10:00:00");
        age(rules, 12);
        assertFalse(rules.isGuestMode());
        assertEquals("minors: 90 minutes on a weekday", 90 * MINUTE, rules.getUserRemainingPlaytime());
        // The same hour on a Saturday doubles a minor's allowance from 90 to 180 minutes.
        SdkHarness.serverTime("2026-12-19T10:00:00");
        assertEquals("minors: 180 minutes on a weekend", 180 * MINUTE, rules.getUserRemainingPlaytime());
        // From 22:00 through 07:59 no play is allowed, whatever is left of the daily allowance.
        SdkHarness.serverTime("2026-12-16T22:00:00");
        assertEquals("none from 22:00", 0, rules.getUserRemainingPlaytime());
        SdkHarness.serverTime("2026-12-17T07:59:00");
        assertEquals("none before 08:00", 0, rules.getUserRemainingPlaytime());
        // The switch is removed right after the read; the app keeps the value it read until the
        // next serverTime, so the assertion below still sees unlimited time.
        PublisherServer.settings.put("ignore_time_limits", true);
        SdkHarness.serverTime("2026-12-17T07:59:00");
        PublisherServer.settings.remove("ignore_time_limits");
        assertEquals(Long.MAX_VALUE, rules.getUserRemainingPlaytime());

        age(rules, 7);
        assertEquals(0, rules.getUserMaxSinglePaymentAmount());
        assertEquals(0, rules.getRemainingBalance(), 0);
        age(rules, 12);
        assertEquals(50, rules.getUserMaxSinglePaymentAmount());
        // At age 12 a 150 purchase leaves 50, so that age's monthly limit is 200. At 17 the same
        // purchase leaves 250, so that limit is 400. A new month restores the full 400.
        rules.registerPurchase(150);
        assertEquals(50, rules.getRemainingBalance(), 0.01);
        age(rules, 17);
        assertEquals(100, rules.getUserMaxSinglePaymentAmount());
        assertEquals(250, rules.getRemainingBalance(), 0.01);
        SdkHarness.serverTime("2027-01-05T10:00:00");
        assertEquals("a new month resets the balance", 400, rules.getRemainingBalance(), 0.01);

        // An adult gets Long.MAX_VALUE playtime and Integer.MAX_VALUE as single-payment cap.
        age(rules, 30);
        assertFalse(rules.isGuestMode());
        assertEquals(Long.MAX_VALUE, rules.getUserRemainingPlaytime());
        assertEquals(Integer.MAX_VALUE, rules.getUserMaxSinglePaymentAmount());
    }
}
