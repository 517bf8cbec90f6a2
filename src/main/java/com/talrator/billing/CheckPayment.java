/*
 * Posts the receipt JSON to the URL off the main thread, then reads tx_status from the answer on
 * the main thread. A status of "SUCCESS" reports result 1. Any other status, a parse error or a
 * failed request reports result 2 only when billingInProgress is set, and nothing otherwise.
 */
package com.talrator.billing;

import android.os.AsyncTask;

import com.talrator.common.Log;
import com.talrator.services.utils;

import org.json.JSONObject;

/**
 * Asks the publisher's server whether a payment went through: execute(receiptJson, url). A paid
 * order reports success; otherwise a payment still in progress reports failure.
 */
public class CheckPayment extends AsyncTask<String, Void, String> {
    private final AbstractChinaBillingPayCallback payCallback;
    private final PayInfo payInfo;
    private final boolean billingInProgress;

    public CheckPayment(AbstractChinaBillingPayCallback payCallback, PayInfo payInfo, boolean billingInProgress) {
        this.payCallback = payCallback;
        this.payInfo = payInfo;
        this.billingInProgress = billingInProgress;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // params[0] is the body and params[1] is the URL; this call passes them in reverse
            // order.
            return utils.postJson(params[1], params[0]);
        } catch (Exception e) {
            Log.e("MySDK_Billing", "Payment check failed: " + e);
            // null stands for a failed request, so onPostExecute then sees no status.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        String status = null;
        try {
            if (answer != null) {
                // An answer without tx_status also leaves the status null.
                status = new JSONObject(answer).optString("tx_status", null);
            }
        } catch (Exception e) {
            Log.e("MySDK_Billing", "Bad payment check answer: " + answer);
        }
        Log.i("MySDK_Billing", "Payment " + payInfo.getOrderID() + " status: " + status);
        if ("SUCCESS".equals(status)) {
            payCallback.launchResultReceived(new BillingResult(payInfo, 1, ""));
        } else if (billingInProgress) {
            payCallback.launchResultReceived(new BillingResult(payInfo, 2, "Payment not completed, status " + status));
        }
    }
}
