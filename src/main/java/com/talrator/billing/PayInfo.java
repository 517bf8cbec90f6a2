package com.talrator.billing;

import android.content.Context;

/**
 * One purchase: the billing point bought and the order id the biller made for it.
 */
public class PayInfo {
    private final Context context;
    private final String billingIndex;
    private final String orderID;

    public PayInfo(Context context, String billingIndex) {
        this.context = context;
        this.billingIndex = billingIndex;
        this.orderID = MyBilling.getBiller().getOrderId();
    }

    public Context getContext() {
        return context;
    }

    public String getBillingIndex() {
        return billingIndex;
    }

    public String getOrderID() {
        return orderID;
    }
}
