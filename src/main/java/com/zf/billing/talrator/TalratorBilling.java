/*
 * Billing backend built on the MyBilling library. The constructor initialises the library, marks
 * billing ready and registers payCallback, which wraps billingListener. purchase starts a PayInfo
 * payment on the UI thread, and the library's result comes back to billingListener, which turns
 * the result code into a report queued on the GL thread. requestProducts sends no store query; it
 * replays products already added with addProduct. The lifecycle methods pass the activity on to
 * the matching MyBilling calls.
 */
package com.zf.billing.talrator;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.talrator.billing.BillingResult;
import com.talrator.billing.ChinaBillingPayCallback;
import com.talrator.billing.IChinaBillingListener;
import com.talrator.billing.MyBilling;
import com.talrator.billing.PayInfo;
import com.zf.ActivityResultListener;
import com.zf.Lifecycle;
import com.zf.billing.BaseBilling;
import com.zf.util.Logger;

import java.util.Map;
import java.util.Set;

public class TalratorBilling extends BaseBilling implements Lifecycle, ActivityResultListener {

    /**
     * Result code 1 queues a message report, 2 queues an event report with an empty second
     * argument, and any other code queues a failure report. All three are keyed by the PayInfo
     * billing index.
     */
    final IChinaBillingListener billingListener = new IChinaBillingListener() {
        @Override
        public void onChinaBillingResult(BillingResult billingResult) {
            Log.i("MySDK Billing Java", "Billing result received. " + billingResult.toJSON());
            switch (billingResult.getResultCode()) {
                case 1:
                    Logger.info("TalratorBilling", "Purchase item [" + billingResult.getBillingIndex() + "] ok!");
                    queueReportMessage(billingResult.getPayInfo().getBillingIndex());
                    break;
                case 2:
                    Logger.info("TalratorBilling", "Purchase item [" + billingResult.getBillingIndex() + "] failed!");
                    queueReportEvent(billingResult.getPayInfo().getBillingIndex(), "");
                    break;
                default:
                    Logger.info("TalratorBilling", "Purchase item [" + billingResult.getBillingIndex() + "] canceled!");
                    queueReportFailure(billingResult.getPayInfo().getBillingIndex());
                    break;
            }
        }
    };
    /**
     * Field initializers run before the constructor body, so payCallback already exists when
     * setBillingCallback is called below.
     */
    final ChinaBillingPayCallback payCallback = new ChinaBillingPayCallback(billingListener);

    public TalratorBilling(Activity activity, GLSurfaceView glView) {
        super(activity, glView);
        Logger.debug("TalratorBilling", "Initialization");
        MyBilling.initializeApp(activity);
        MyBilling.onCreate(activity);
        Logger.debug("TalratorBilling", "Music is " + MyBilling.isMusicEnabled());
        // Set right after the library calls return, without waiting for any callback.
        billingReady = true;
        MyBilling.setBillingCallback(payCallback);

    }

    public void onNewIntent(Intent intent) {
        MyBilling.onNewIntent(intent);
    }


    @Override
    public void purchase(final String productId) {
        Logger.debug("TalratorBilling", "Requesting purchase for " + productId);
        // The payment starts on the UI thread whatever thread calls purchase; only the log line
        // runs on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PayInfo payInfo = new PayInfo(activity, productId);
                MyBilling.doBilling(payInfo);
            }
        });
    }

    @Override
    public void requestProducts(String[] productIds) {
        Logger.debug("TalratorBilling", "Requesting products data");
        // Reports what is in the products map, not the ids passed in. Every entry must be a
        // ProductDetails, or the cast below throws ClassCastException.
        Set<Map.Entry<String, ProductItem>> productItems = products.entrySet();
        for (Map.Entry<String, ProductItem> entry : productItems) {
            String productId = entry.getKey();
            ProductDetails item = (ProductDetails) entry.getValue();
            // The description and icon are sent empty and the price as 0, whatever the stored
            // details hold.
            reportPurchase(productId, item.name, item.type, item.currencyCode, item.priceText, "", "", 0);
        }
        Logger.debug("TalratorBilling", "Products data request completed");
        // Called on the caller's thread after the loop, including when no products were added.
        reportComplete();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result and then returns false.
        MyBilling.onActivityResult(requestCode, resultCode, data);
        return false;
    }

    @Override
    public void restorePurchases() {
        Log.i("MySDK Billing Java", "Restore Purchases.");
    }

    @Override
    public boolean isPurchaseSupported() {
        return false;
    }

    @Override
    public boolean isBillingAvailable() {
        return false;
    }

    public void onStart() {
        MyBilling.onStart(activity);
    }

    public void onRestart() {
        MyBilling.onRestart(activity);
    }

    public void onStop() {
        MyBilling.onStop(activity);
    }

    @Override
    public void zOnDestroy() {
        MyBilling.onDestroy(activity);
    }

    @Override
    public void zOnPause() {
        MyBilling.onPause(activity);
    }

    @Override
    public void zOnResume() {
        MyBilling.onResume(activity);
    }

}
