package com.talrator.billing;

/**
 * Receives the result of a purchase.
 */
public interface IChinaBillingListener {
    void onChinaBillingResult(BillingResult billingResult);
}
