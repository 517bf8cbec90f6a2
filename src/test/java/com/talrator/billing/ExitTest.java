/*
 * Checks the exit prompt from ZTalratorHelper.onExit. Before any channel login it shows its own
 * dialog; after a purchase has triggered a login, it shows a dialog with a different message. In
 * both cases the negative button keeps the activity running and the positive button finishes it.
 */
package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.talrator.common.SdkHarness;
import com.zf.billing.talrator.ZTalratorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    /**
     * Opens the prompt, presses the given button on the latest dialog and idles the main looper,
     * so the button's effect is visible before the dialog is returned.
     */
    private static AlertDialog exitAndAnswer(Activity activity, int button) {
        ZTalratorHelper.onExit(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void exitAsksXiaomiWhenLoggedInElseItsOwnDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyBilling.initializeApp(activity);
        assertEquals("确定要退出游戏吗?", shadowOf(exitAndAnswer(activity, DialogInterface.BUTTON_NEGATIVE)).getMessage().toString());
        assertFalse("cancel leaves the game", activity.isFinishing());
        exitAndAnswer(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue("confirm finishes it", activity.isFinishing());

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MyBilling.initializeApp(game);
        final BillingResult[] result = new BillingResult[1];
        MyBilling.setBillingCallback(new ChinaBillingPayCallback(r -> result[0] = r));
        MyBilling.doBilling(new PayInfo(game, BillingPurchaseTest.HINTS));
        // The purchase logs in first and is then refused because the user is a guest; the test
        // expects result code 2 for that refusal.
        SdkHarness.await("the purchase's Xiaomi login, then its refusal for a guest", () -> result[0] != null);
        assertEquals(2, result[0].getResultCode());
        assertEquals("Exit the game?", shadowOf(exitAndAnswer(game, DialogInterface.BUTTON_NEGATIVE)).getMessage().toString());
        assertFalse(game.isFinishing());
        exitAndAnswer(game, DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }
}
