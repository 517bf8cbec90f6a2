/*
 * Holds a purchase's outcome and renders it as JSON text with billing_index, order_id, result_code
 * and message. The billing index and the order id come from the PayInfo, so getBillingIndex and
 * toJSON need it to be non-null.
 */
package com.talrator.billing;

import org.json.JSONObject;

/**
 * Outcome of a purchase: result code 1 success, 2 failure, 3 cancel.
 */
public class BillingResult {
    private final PayInfo payInfo;
    private final int resultCode;
    private final String message;

    public BillingResult(PayInfo payInfo, int resultCode, String message) {
        this.payInfo = payInfo;
        this.resultCode = resultCode;
        this.message = message;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public String getBillingIndex() {
        return payInfo.getBillingIndex();
    }

    public String toJSON() {
        try {
            return new JSONObject().put("billing_index", getBillingIndex()).put("order_id", payInfo.getOrderID())
                    .put("result_code", resultCode).put("message", message).toString();
        } catch (Exception e) {
            // If building the JSON throws, an empty object text is returned instead of an
            // exception.
            return "{}";
        }
    }
}
