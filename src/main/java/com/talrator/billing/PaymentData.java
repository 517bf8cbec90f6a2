/*
 * Carries the fields of the initialisation message. getInitializationMessage fills them with the
 * message type, the order id as receipt, the biller name, the installation id and the personal
 * topic as reply topic. payload is the only field set afterwards, through setPayload.
 */
package com.talrator.billing;

import java.util.Map;

/**
 * The payment initialisation message sent to the publisher's server.
 */
public class PaymentData {
    private final String message_type;
    private final String receipt;
    private final String biller;
    private final String installation_id;
    private final String reply_topic;
    private Map<String, Object> payload;

    public PaymentData(String messageType, String receipt, String biller, String installationId, String replyTopic) {
        this.message_type = messageType;
        this.receipt = receipt;
        this.biller = biller;
        this.installation_id = installationId;
        this.reply_topic = replyTopic;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }
}
