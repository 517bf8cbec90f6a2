/*
 * Runs purchases through the "billing" BillingWrapper while XiaomiSwitches and PublisherServer
 * steer the outcome, then reads the engine lines for a success or failure report per product. It
 * covers the guest refusal, each purchase entry point for an adult, a payment switched off, two
 * login codes and an unknown product. It also covers an unconfirmed payment and a payment
 * confirmed only by the status lookup.
 */
package com.talrator.billing;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;

import com.talrator.common.SdkHarness;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.xiaomi.gamecenter.sdk.XiaomiSwitches;
import com.zaldelix.ctrm.CTRMActivity;
import com.zaldelix.ctrm.GameHarness;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.bridge.BillingWrapper;
import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class BillingPurchaseTest {
    static final String HINTS = "com.zaldelix.ctrm.hints_small";
    static final String BIG = "com.zaldelix.ctrm.hints_big";
    static final String SUPER = "com.zaldelix.ctrm.superpowers";

    @BeforeClass
    public static void startServers() throws Exception {
        PublisherServer.start();
    }

    /**
     * A success is reported as bk with the product id alone, and a failure as bk with an extra
     * empty string.
     */
    static String succeeded(String product) {
        return "NativeBridge.bk(\"" + product + "\")";
    }

    static String failed(String product) {
        return "NativeBridge.bk(\"" + product + "\", \"\")";
    }

    @Test
    public void purchasesNeedXiaomiAndThePublishersServerToConfirm() {
        SdkHarness.await("settings read", Settings.Instance::isJsonRead);
        CTRMActivity game = GameHarness.startGame(null).get();
        BillingWrapper billing = (BillingWrapper) game.gameView.getJNIManager().get("billing");
        XiaomiSwitches.paid(true);
        billing.purchase(HINTS);
        awaitEngine(failed(HINTS), 1);
        // A guest may not pay; an adult may.
        AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder("xiaomi", 30).build());
        billing.purchase(HINTS);
        awaitEngine(succeeded(HINTS), 1);
        billing.purchase(BIG, 30f, 0);
        awaitEngine(succeeded(BIG), 1);
        billing.purchaseWithDetails(SUPER, 68f, 0, "超能力礼包", "四种超能力");
        awaitEngine(succeeded(SUPER), 1);
        billing.purchaseWithPayload(HINTS, "eyJsZXZlbCI6M30=");
        // The counts climb because the same product succeeds again; the payload string is passed
        // through as it stands.
        awaitEngine(succeeded(HINTS), 2);
        billing.subscribe(BIG, 30f, 0, "subs", "提示月卡");
        awaitEngine(succeeded(BIG), 2);

        XiaomiSwitches.paid(false);
        billing.purchase(HINTS);
        awaitEngine(failed(HINTS), 2);
        XiaomiSwitches.loginCode(-12);
        billing.purchase(HINTS);
        // Login code -12 does not end in the failure report; instead it gives a bl call carrying
        // the product id.
        awaitEngine("NativeBridge.bl(\"" + HINTS + "\")", 1);
        XiaomiSwitches.loginCode(-102);
        billing.purchase(HINTS);
        awaitEngine(failed(HINTS), 3);
        XiaomiSwitches.loginCode(0);
        billing.purchase("com.zaldelix.ctrm.unknown");
        awaitEngine(failed("com.zaldelix.ctrm.unknown"), 1);

        XiaomiSwitches.paid(true);
        PublisherServer.confirmPayments = false;
        billing.purchase(HINTS);
        // The payment is paid but left unconfirmed by the server, so the purchase fails.
        awaitEngine(failed(HINTS), 4);
        PublisherServer.confirmPayments = true;
        // No answer on MQTT: after the timeout the payment's status is asked over HTTPS.
        PublisherServer.answerPayments = false;
        double spent = AntiAddictionManager.INSTANCE.get().getUserMonthlyPurchaseAmount();
        billing.purchase(HINTS);
        awaitEngine(succeeded(HINTS), 3);
        // One HINTS purchase is expected to add 6 to the month's total, within 0.01.
        assertEquals("counted towards the month", spent + 6, AntiAddictionManager.INSTANCE.get().getUserMonthlyPurchaseAmount(), 0.01);
        // PublisherServer's switches are static, so they are put back for whatever runs next.
        PublisherServer.answerPayments = true;
    }
}
