package com.talrator.billing;

/**
 * Where a billing flow delivers its result.
 */
public abstract class AbstractChinaBillingPayCallback {
    public abstract void launchResultReceived(BillingResult result);
}
