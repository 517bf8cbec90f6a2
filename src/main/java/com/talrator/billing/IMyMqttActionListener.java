package com.talrator.billing;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.io.UnsupportedEncodingException;

/**
 * A finished MQTT action, with the payment it belongs to.
 */
public interface IMyMqttActionListener {
    void onSuccess(IMqttToken asyncActionToken, PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) throws MqttException, UnsupportedEncodingException;
}
