/*
 * Wraps one Paho MqttAsyncClient. The constructor builds the client with in-memory persistence and
 * sets the message callback, connect opens the session asynchronously, and subscribeToTopic and
 * publishMessage then use that session. Subscription outcomes, whether success or failure, reach
 * the single listener given at construction. disconnect ends the session and closes the client,
 * after which this connector cannot be used again.
 */
package com.talrator.common;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.UnsupportedEncodingException;

/**
 * One MQTT connection to the publisher's broker for a payment.
 */
public class MyMqttConnector {
    public enum MqttMessageTypes {
        /**
         * Each type carries the JSON key its messages use, e.g. RESULT gives "result" through
         * getJsonKey.
         */
        INITIALIZATION("initialization"), RESULT("result");

        private final String jsonKey;

        MqttMessageTypes(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    public enum MqttPaymentStatus {
        Connecting, Initializing, Paying, Completed, Failed
    }

    private final MqttAsyncClient client;
    private final IMqttActionListener subscriptionListener;

    public MyMqttConnector(String host, String clientId, MqttCallback callback, IMqttActionListener subscriptionListener) throws MqttException {
        // MemoryPersistence keeps in-flight delivery state only in memory, so nothing survives a
        // process restart. The client is not connected yet, so connect must run before subscribing
        // or publishing.
        client = new MqttAsyncClient(host, clientId, new MemoryPersistence());
        client.setCallback(callback);
        this.subscriptionListener = subscriptionListener;
    }

    public void connect(IMqttActionListener listener) throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions from earlier connections, so
        // topics must be subscribed again after each connect. The timeout is given in seconds.
        options.setCleanSession(true);
        options.setConnectionTimeout(5);
        client.connect(options, null, listener);
    }

    public void subscribeToTopic(String topic) {
        try {
            // QoS 1 means the broker delivers each matching message at least once, so the callback
            // may see duplicates.
            client.subscribe(topic, 1, null, subscriptionListener);
        } catch (MqttException e) {
            Log.e("MySDK_Mqtt", "Subscribe to " + topic + " failed: " + e);
            // A subscribe that cannot even start reaches the same listener with a null token, so
            // callers handle every subscription failure in onFailure.
            subscriptionListener.onFailure(null, e);
        }
    }

    public void publishMessage(String message, String topic) throws MqttException, UnsupportedEncodingException {
        client.publish(topic, new MqttMessage(message.getBytes("UTF-8")));
    }

    public void disconnect() {
        try {
            // Disconnect is skipped when the connection is already down, but close runs either
            // way. Errors are logged and not thrown.
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            Log.e("MySDK_Mqtt", "Disconnect failed: " + e);
        }
    }
}
