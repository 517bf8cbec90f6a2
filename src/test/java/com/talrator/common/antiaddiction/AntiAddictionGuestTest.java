/*
 * Walks a guest through the anti-addiction flow. The guest sees the rules dialog at game start,
 * and a counting step saves guest time. A jump of 61 minutes on the shadow clock brings the
 * time-over dialog, and its button finishes the activity. Last, after a pause, an adult login must
 * leave the running-time counter unchanged. The message, text and confirm helpers are shared with
 * the other anti-addiction tests.
 */
package com.talrator.common.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionGuestTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    /**
     * Reads the message Robolectric recorded for the dialog, for comparison with string resources.
     */
    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Confirms the dialog the way a player taps its button. */
    static void confirm(AlertDialog dialog) {
        // Idling the main looper after the click runs any work the click queued before the caller
        // asserts on its effects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestsSeeTheRulesThenPlaySixtyMinutes() {
        SdkHarness.await("settings read", Settings.Instance::isJsonRead);
        ActivityController<CTRMActivity> controller = GameHarness.startGame(null);
        CTRMActivity game = controller.get();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.my_aa_dialog_msg_after_login_guest), message(info));
        confirm(info);
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("my_antiaddiction_data", Context.MODE_PRIVATE);
        // The key appears only once a counting step has saved guest time, so the clock jump below
        // comes after counting is under way.
        SdkHarness.await("the first step saves the guest time", () -> saved.contains("guest_running_time"));

        // 61 minutes is one past the 60-minute guest allowance that AntiAddictionRulesTest checks.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        AntiAddictionManager.INSTANCE.get().setGuestMode(true);
        // The new dialog is found by identity: until the time-over dialog shows, the latest dialog
        // is still the rules dialog.
        SdkHarness.await("time over", () -> ShadowAlertDialog.getLatestAlertDialog() != info);
        AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.my_aa_dialog_msg_max_playtime_reached_guest), message(over));
        confirm(over);
        assertTrue("the button closes the task", game.isFinishing());

        // Pausing comes before reading the counter, so the value read is the time counted while
        // the activity ran.
        controller.pause();
        // The counter is looked up by the game activity's canonical class name, the same key the
        // game's counting uses.
        ActivityRunningTimeCounter counter = ActivityRunningTimeCounter.getInstance(CTRMActivity.class.getCanonicalName());
        long played = counter.getRunningTimeMs();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder("xiaomi", 30).build());
        // The five minutes after the pause and the adult login must both add nothing, so the
        // counter still equals the value read right after the pause.
        assertEquals("an adult login after the pause counts no time twice", played, counter.getRunningTimeMs());
    }
}
