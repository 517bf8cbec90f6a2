/*
 * Holds one order's progress across the threads that touch it, such as the timeout timer and the
 * MQTT callbacks. Each field is volatile, so a write by one thread is seen by the next read on
 * another. A new status starts at Connecting with neither confirmation set, and checkConfirmations
 * needs both flags to be true.
 */
package com.talrator.billing;

import com.talrator.common.MyMqttConnector;

/**
 * State of one running payment: its step, and which of the vendor SDK and the publisher's server
 * confirmed it.
 */
public class IAPPaymentStatus {
    private volatile MyMqttConnector.MqttPaymentStatus paymentStatus = MyMqttConnector.MqttPaymentStatus.Connecting;
    private volatile boolean vendorSDKConfirmed;
    private volatile boolean talraTorConfirmed;

    public MyMqttConnector.MqttPaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(MyMqttConnector.MqttPaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public boolean isVendorSDKConfirmed() {
        return vendorSDKConfirmed;
    }

    public void setVendorSDKConfirmed(boolean vendorSDKConfirmed) {
        this.vendorSDKConfirmed = vendorSDKConfirmed;
    }

    public boolean isTalraTorConfirmed() {
        return talraTorConfirmed;
    }

    public void setTalraTorConfirmed(boolean talraTorConfirmed) {
        this.talraTorConfirmed = talraTorConfirmed;
    }
}
