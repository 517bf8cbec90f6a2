/*
 * Runs a 12-year-old through a weekday. Start the game and the under-16 rules dialog shows. 91
 * minutes on the shadow clock passes the 90-minute weekday allowance, so confirming that dialog
 * leads to the time-over dialog. The test then checks the daily and total playtime saved in
 * preferences, and that confirming the time-over dialog finishes the activity.
 */
package com.talrator.common.antiaddiction;

import static com.talrator.common.antiaddiction.AntiAddictionGuestTest.confirm;
import static com.talrator.common.antiaddiction.AntiAddictionGuestTest.message;
import static com.talrator.common.antiaddiction.AntiAddictionGuestTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.talrator.common.SdkHarness;
import com.talrator.common.Settings;
import com.talrator.core.R;
import com.zaldelix.ctrm.CTRMActivity;
import com.zaldelix.ctrm.GameHarness;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionMinorTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    @Test
    public void minorsSeeTheirRulesAndStopAfterNinetyMinutesOnAWeekday() {
        SdkHarness.await("settings read", Settings.Instance::isJsonRead);
        // A weekday at 10:00 Shanghai time is inside the allowed hours, so only the 90-minute
        // daily allowance limits play.
        SdkHarness.serverTime("2026-12-16T10:00:00");
        // The user data is set before the game starts, so the first dialog carries the under-16
        // text rather than the guest text.
        AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder("xiaomi", 12).build());
        CTRMActivity game = GameHarness.startGame(null).get();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.my_aa_dialog_msg_after_login_under_16), message(info));

        // The clock moves while the rules dialog is still open; confirming it lets the main looper
        // run, and the wait below expects the time-over dialog next.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(91));
        confirm(info);
        SdkHarness.await("time over", () -> ShadowAlertDialog.getLatestAlertDialog() != info);
        AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.my_aa_dialog_msg_max_playtime_reached), message(over));
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("my_antiaddiction_data", Context.MODE_PRIVATE);
        // 91 × 60 × 1000 = 5,460,000 ms; the comparison is at least, not equal, so time counted
        // beyond the jump still passes.
        assertTrue("the step saved today's time", saved.getLong("daily_running_time", 0) >= 91 * 60 * 1000);
        assertTrue(saved.getLong("total_running_time", 0) >= 91 * 60 * 1000);
        confirm(over);
        assertTrue(game.isFinishing());
    }
}
