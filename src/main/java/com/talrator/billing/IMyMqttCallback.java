package com.talrator.billing;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message on the payment's MQTT topic, with the payment it belongs to.
 */
public interface IMyMqttCallback {
    void mqttMessageArrived(String topic, MqttMessage mqttMessage, PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) throws Exception;
}
