/*
 * Adapts the result callback to IChinaBillingListener by forwarding every result unchanged to the
 * listener given at construction.
 */
package com.talrator.billing;

/**
 * Hands a billing result to its listener.
 */
public class ChinaBillingPayCallback extends AbstractChinaBillingPayCallback {
    private final IChinaBillingListener listener;

    public ChinaBillingPayCallback(IChinaBillingListener listener) {
        this.listener = listener;
    }

    @Override
    public void launchResultReceived(BillingResult result) {
        listener.onChinaBillingResult(result);
    }
}
