/*
 * Drives the "talrator" ZTalratorHelper from a running game through login, promo code redemption,
 * gift settings, more games, pause and logout. Along the way it checks engine calls, the started
 * intent, and log lines under the TalratorHelper and MySDK_Billing tags. It ends with a failed
 * login, which is still expected to report an empty user to the engine.
 */
package com.talrator.billing;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.talrator.common.SdkHarness;
import com.xiaomi.gamecenter.sdk.XiaomiSwitches;
import com.zaldelix.ctrm.CTRMActivity;
import com.zaldelix.ctrm.GameHarness;
import com.zf.billing.talrator.ZTalratorHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class TalratorHelperTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    private static void enterPromoCode(ZTalratorHelper helper, String code) {
        // Each call opens a fresh dialog, and its view must be the EditText that receives the code
        // before the positive button is pressed.
        helper.showPromoCode();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("TalratorHelper").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void helperLogsInRedeemsCodesAndLogsOut() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // isChinaTelecom is expected to accept the SIM operator code set here.
        shadowOf(telephony).setSimOperator("46003");
        SdkHarness.serverTime("2026-12-16T10:00:00");
        CTRMActivity game = GameHarness.startGame(null).get();
        ZTalratorHelper helper = (ZTalratorHelper) game.gameView.getJNIManager().get("talrator");
        assertTrue(helper.isChinaTelecom());
        assertFalse(helper.shouldShowLogoutButton());

        helper.setup();
        // The id string handed to the engine is the same one getUserId returns below.
        awaitEngine("ZTalratorHelper.nativeAfterLogin(\"MjAyNDAwMDE\")", 1);
        assertEquals("MjAyNDAwMDE", ZTalratorHelper.getUserId());
        assertTrue(helper.shouldShowLogoutButton());

        enterPromoCode(helper, "GIFT100");
        awaitEngine("ZTalratorHelper.nativeSetReward(\"{\"coins\":100,\"superpower\":1}\")", 1);
        // Enters the code again on every poll until the server's used-code message is logged, so
        // the check does not depend on when the first redemption finished.
        SdkHarness.await("a used code is refused", () -> {
            enterPromoCode(helper, "GIFT100");
            return logged("PromoCode error_message: 兑换码已使用");
        });
        enterPromoCode(helper, "NOPE");
        SdkHarness.await("an invalid code logs the server's error", () -> logged("PromoCode error_message: 无效的兑换码"));

        assertEquals(5, helper.getGiftAmount("com.zaldelix.ctrm.hints_big"));
        assertTrue(helper.getGiftEnabled("com.zaldelix.ctrm.hints_big"));
        assertEquals("多送5个提示", helper.getGiftText("com.zaldelix.ctrm.hints_big"));
        assertTrue(helper.getGiftTime("com.zaldelix.ctrm.hints_big") > 0);
        assertFalse(helper.getGiftShown("com.zaldelix.ctrm.hints_big"));
        helper.setGiftShown("com.zaldelix.ctrm.hints_big", true);
        assertTrue(helper.getGiftShown("com.zaldelix.ctrm.hints_big"));

        helper.onMoreGames();
        Intent more = shadowOf(game).getNextStartedActivity();
        // onMoreGames is expected to start an activity whose data is the more-games address.
        assertEquals("https://games.example/more", more.getDataString());
        helper.onGamePause();
        assertTrue(ShadowLog.getLogsForTag("MySDK_Billing").stream().anyMatch(l -> l.msg.equals("Game paused.")));

        helper.onLogout();
        // Logout hands the engine the departing user's id before that id is cleared, so getUserId
        // reads empty afterwards.
        awaitEngine("ZTalratorHelper.nativeBeforeLogout(\"MjAyNDAwMDE\")", 1);
        assertFalse(helper.shouldShowLogoutButton());
        assertEquals("the old user is gone", "", ZTalratorHelper.getUserId());

        XiaomiSwitches.loginCode(-102);
        helper.setup();
        // Login code -102 makes the login fail, yet the engine still gets nativeAfterLogin, with
        // an empty id.
        awaitEngine("ZTalratorHelper.nativeAfterLogin(\"\")", 1);
        assertFalse("a failed login switched the account, which ended without a user", helper.shouldShowLogoutButton());
        // Put back to 0 because XiaomiSwitches state is static.
        XiaomiSwitches.loginCode(0);
    }
}
