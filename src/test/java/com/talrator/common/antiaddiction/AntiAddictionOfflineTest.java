/*
 * Starts the game without server settings: this class does not start PublisherServer, and the test
 * expects settings never to be read. After the rules dialog is confirmed, the no-connection dialog
 * shows. Its button finishes the activity and calls System.exit, which is trapped here. It also
 * checks that a counting step without server time leaves the saved daily timestamp as seeded.
 */
package com.talrator.common.antiaddiction;

import static com.talrator.common.antiaddiction.AntiAddictionGuestTest.confirm;
import static com.talrator.common.antiaddiction.AntiAddictionGuestTest.message;
import static com.talrator.common.antiaddiction.AntiAddictionGuestTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.talrator.common.SdkHarness;
import com.talrator.common.Settings;
import com.talrator.core.R;
import com.zaldelix.ctrm.CTRMActivity;
import com.zaldelix.ctrm.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionOfflineTest {
    @Test
    public void withoutServerSettingsTheGameAsksToClose() {
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("my_antiaddiction_data", Context.MODE_PRIVATE);
        // The timestamp is seeded with the device's current time, so a day reset would show up as
        // a changed value.
        long today = System.currentTimeMillis();
        saved.edit().putLong(AntiAddictionManager.AntiAddictionManagerInstance.PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP, today).commit();
        CTRMActivity game = GameHarness.startGame(null).get();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        confirm(info);
        SdkHarness.await("the no-connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != info);
        assertFalse(Settings.Instance.isJsonRead());
        // The guest-time key marks the end of a counting step; only after it does the timestamp
        // check below say anything.
        SdkHarness.await("the step's end", () -> saved.contains(AntiAddictionManager.AntiAddictionManagerInstance.PREFS_KEY_GUEST_RUNNING_TIME));
        assertEquals("a step without server time resets no day", today,
                saved.getLong(AntiAddictionManager.AntiAddictionManagerInstance.PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP, 0));
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.my_aa_dialog_msg_no_connection), message(offline));
        // trapExit turns System.exit into ExitTrapped, so the click throws instead of ending the
        // JVM; the finally removes the security manager whatever happens.
        GameHarness.trapExit();
        try {
            confirm(offline);
            // Reached only if confirm returned normally, meaning no exit was attempted.
            fail("closing the game ends the process");
        } catch (GameHarness.ExitTrapped expected) {
            assertTrue(game.isFinishing());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
