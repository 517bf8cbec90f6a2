/*
 * Starts the game and takes the "billing" BillingWrapper from the JNI manager. It registers two
 * products and queries one, then reads the engine lines to check the product reports and the
 * loaded signal. Finally it checks formatPrice under two default locales.
 */
package com.talrator.billing;

import static com.talrator.billing.BillingPurchaseTest.BIG;
import static com.talrator.billing.BillingPurchaseTest.HINTS;
import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldelix.ctrm.CTRMActivity;
import com.zaldelix.ctrm.GameHarness;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.bridge.BillingWrapper;

@RunWith(RobolectricTestRunner.class)
public class BillingProductsTest {
    @Test
    public void productsAreReportedThenLoadedAndPricesFormatted() {
        CTRMActivity game = GameHarness.startGame(null).get();
        BillingWrapper billing = (BillingWrapper) game.gameView.getJNIManager().get("billing");
        assertTrue(billing.isReady());
        assertFalse(billing.isSupported() || billing.isPurchasing() || billing.isRestoring());

        billing.purchase(HINTS, 0.99f, 2);
        billing.subscribe(BIG, 5f, 1, "subs", "提示月卡");
        billing.queryProducts(new String[] {HINTS});
        awaitEngine("NativeBridge.bl()", 1);
        String lines = GameHarness.engineLines();
        assertTrue(lines.contains("NativeBridge.bk(\"" + HINTS + "\", \"$ 0.99\", 2, \"0.99\", \"USD\", \"\", \"\", 0.00)"));
        // Only HINTS was queried, yet BIG's report is expected too, and it must come before the
        // bl() line that follows the reports.
        assertTrue("every registered product, then loaded",
                lines.indexOf("NativeBridge.bk(\"" + BIG + "\", \"提示月卡 5\", 1, \"5.0\", \"subs\"") < lines.indexOf("NativeBridge.bl()"));

        Locale.setDefault(Locale.US);
        assertEquals("$1.50", BillingWrapper.formatPrice("USD", 1.5));
        Locale.setDefault(Locale.GERMANY);
        // The German format puts the symbol after the amount and uses a comma as the decimal mark;
        // the non-breaking space before the symbol is turned into a plain one for the comparison.
        assertEquals("6,00 €", BillingWrapper.formatPrice("EUR", 6).replace('\u00a0', ' '));
    }
}
