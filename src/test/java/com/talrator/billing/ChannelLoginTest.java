/*
 * Exercises ChannelLoginActivity, which logs in through XiaomiSwitches, has PublisherServer
 * validate the account's age, stores the user in AntiAddictionManager and then starts
 * CTRMActivity. The tests cover the delayed jump for a minor and for an adult, and how a pause
 * holds that jump. They also cover the guest and retry buttons after a refused validation or a
 * failed login, a retry that succeeds once the server knows the account, and the network dialog
 * that comes before any login while offline.
 */
package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talrator.common.SdkHarness;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.xiaomi.gamecenter.sdk.XiaomiSwitches;
import com.zaldelix.ctrm.CTRMActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelLoginTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    @Before
    public void setUp() {
        // XiaomiSwitches is static, so each test starts from login code 0 whatever an earlier test
        // set.
        XiaomiSwitches.loginCode(0);
        SdkHarness.await("settings read", com.talrator.common.Settings.Instance::isJsonRead);
    }

    private static AntiAddictionManager.AntiAddictionManagerInstance antiAddiction() {
        return AntiAddictionManager.INSTANCE.get();
    }

    private static Intent gameStarted(ChannelLoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        // Returns the intent only when it targets CTRMActivity, and null otherwise, so callers can
        // both test for a started game and read the intent.
        return next != null && next.getComponent().getClassName().equals(CTRMActivity.class.getName()) ? next : null;
    }

    private static ActivityController<ChannelLoginActivity> loginAs(String uid, int age) {
        XiaomiSwitches.account(uid);
        ActivityController<ChannelLoginActivity> controller = Robolectric.buildActivity(ChannelLoginActivity.class).setup();
        // The age comes from PublisherServer for the uid, so waiting for it marks the validated
        // user as stored.
        SdkHarness.await("user of age " + age + " stored", () -> antiAddiction().getUserAge() == age);
        return controller;
    }

    @Test
    public void validatedPlayersAreStoredAndJumpToTheGame() {
        ChannelLoginActivity minor = loginAs("20240002", 12).get();
        assertFalse(antiAddiction().isGuestMode());
        assertNull(gameStarted(minor));
        // There is no jump before 5 seconds have run on the main looper, and after that the
        // activity must both start the game and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the jump after 5 s", gameStarted(minor) != null && minor.isFinishing());
        assertTrue("a minor's time is limited", antiAddiction().getUserRemainingPlaytime() < Long.MAX_VALUE);

        ActivityController<ChannelLoginActivity> adult = loginAs("20240001", 30);
        // Here MAX_VALUE stands for untracked time, in contrast to the finite value asserted for
        // the minor above.
        assertEquals("adults turn tracking off", Long.MAX_VALUE, antiAddiction().getUserRemainingPlaytime());
        adult.pause();
        // Six seconds pass while paused, longer than the 5 second delay, and still nothing starts;
        // resume then starts the game without further idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull("a pause holds the jump", gameStarted(adult.get()));
        adult.resume();
        assertTrue("resume jumps", gameStarted(adult.get()) != null);
    }

    @Test
    public void failuresOfferGuestAndRetry() throws Exception {
        XiaomiSwitches.account("99999999");
        ChannelLoginActivity login = Robolectric.buildActivity(ChannelLoginActivity.class).setup().get();
        View guest = login.findViewById(R.id.btnGuest);
        View retry = login.findViewById(R.id.btnRetry);
        // The server refuses this uid, so the retry button becomes visible once that refusal
        // arrives.
        SdkHarness.await("failure view after the refused validation", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, guest.getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtGuestExplanation).getVisibility());

        XiaomiSwitches.loginCode(-102);
        retry.performClick();
        // The click hides the retry button and sets the logging-in status at once, before the
        // failed login brings the failure view back.
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals("在登录 ...", ((TextView) login.findViewById(R.id.txtRNAStatus)).getText().toString());
        SdkHarness.await("failure view after the failed login", () -> retry.getVisibility() == View.VISIBLE);

        guest.performClick();
        // guestMode is private in the instance class, so it is read by reflection; the game is
        // expected to start with no idling at all.
        Field guestMode = AntiAddictionManager.AntiAddictionManagerInstance.class.getDeclaredField("guestMode");
        guestMode.setAccessible(true);
        assertTrue(guestMode.getBoolean(antiAddiction()));
        assertTrue("guests go straight to the game", gameStarted(login) != null);
    }

    @Test
    public void retryValidatesANewLogin() {
        XiaomiSwitches.account("99999998");
        ChannelLoginActivity login = Robolectric.buildActivity(ChannelLoginActivity.class).setup().get();
        View retry = login.findViewById(R.id.btnRetry);
        SdkHarness.await("failure view for an account the server does not know", () -> retry.getVisibility() == View.VISIBLE);
        // The retry's validation can succeed and store 25 only after the server knows this uid's
        // age.
        PublisherServer.AGES.put("99999998", 25);
        retry.performClick();
        SdkHarness.await("the retried login validated", () -> antiAddiction().getUserAge() == 25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the jump after the retry", gameStarted(login) != null);
    }

    @Test
    public void withoutNetworkADialogComesFirst() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the activity show its network dialog before any login
        // attempt.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        XiaomiSwitches.account("20240003");
        ChannelLoginActivity login = Robolectric.buildActivity(ChannelLoginActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络错误", shadowOf(dialog).getTitle().toString());
        assertFalse("no login before the dialog's button", ((TextView) login.findViewById(R.id.txtRNAStatus)).getText().toString().startsWith("在登录"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work started by the button runs before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("在登录 ...", ((TextView) login.findViewById(R.id.txtRNAStatus)).getText().toString());
        // The server gives uid 20240003 the age 16, so a stored 16 shows that the login went
        // through after the dialog.
        SdkHarness.await("user stored after the dialog", () -> antiAddiction().getUserAge() == 16);
    }
}
