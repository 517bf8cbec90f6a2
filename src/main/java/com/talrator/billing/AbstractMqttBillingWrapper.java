/*
 * Runs one paid purchase through a vendor SDK and an MQTT session with the publisher's server.
 * doBilling checks the anti-addiction caps and the subclass's requirements, records an
 * IAPPaymentStatus under the order id, builds a connector for a personal topic and connects.
 * Subclasses supply the connection, subscription and message listeners that move the payment on.
 * checkConfirmations reports success once both confirmations are in, and finish ends the session,
 * so that success and failure are each reported at most once per order. connector, timer and
 * mqttPersonalTopic are shared fields that the latest doBilling sets.
 */
package com.talrator.billing;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.talrator.common.Log;
import com.talrator.common.MyMqttConnector;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A payment confirmed twice: the app connects to the publisher's MQTT broker, subscribes to its
 * personal topic and publishes the payment's initialisation; the vendor SDK then takes the money,
 * and the payment succeeds once both the vendor SDK and the publisher's server confirmed it.
 */
public abstract class AbstractMqttBillingWrapper {
    private static final String TAG = "MySDK_Billing";

    protected String mqttHost;
    protected MyMqttConnector connector;
    protected String mqttPersonalTopic;
    protected String mqttPublishTopic = "talrator/payments";
    /**
     * Running payments by order id. An entry exists from doBilling until finish removes it, so its
     * presence marks a live session.
     */
    protected final Map<String, IAPPaymentStatus> currentIaps = new ConcurrentHashMap<>();
    /** Orders whose result was reported, so that none is reported twice. */
    private final Set<String> endedIaps = ConcurrentHashMap.newKeySet();
    /**
     * Filled by init from the assets file and keyed by billing index; later it is only read.
     */
    protected final Map<String, BillingPoint> billingPoints = new HashMap<>();
    /**
     * Only one countdown runs at a time, because each new one cancels the previous timer.
     */
    protected Timer timer;

    abstract Map<String, Object> getBillingInitialisationMessagePayload(PayInfo payInfo);

    abstract IMyMqttCallback getMyMqttCallback();

    abstract IMqttActionListener getConnectionActionListener(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback);

    abstract IMyMqttActionListener getMySubcribtionActionListener();

    public abstract void exit(Context context, TalraTorExitCallback callback);

    public abstract void checkUncompletedPayment(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback, boolean billingInProgress);

    abstract String checkIfOkToContinuePaymentPaymentSpecificRequirements();

    abstract String getBillerName();

    abstract void initBilling(Activity context);

    /**
     * Loads the billing points from assets/billing_points.json.
     */
    void init(Activity activity) {
        // The file is read as UTF-8 and is closed by try-with-resources. Any failure is logged and
        // keeps the points loaded so far, and initBilling still runs.
        try (InputStreamReader reader = new InputStreamReader(activity.getAssets().open("billing_points.json"), "UTF-8")) {
            for (BillingPoint point : new Gson().fromJson(reader, BillingPoint[].class)) {
                // If a billing index is repeated in the file, its last entry wins.
                billingPoints.put(point.getBillingIndex(), point);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load billing points: " + e);
        }
        initBilling(activity);
    }

    BillingPoint getBillingPoint(String billingIndex) {
        return billingPoints.get(billingIndex);
    }

    /**
     * A price in yuan as text, e.g. "6.00" or "¥6", in fens: 600.
     */
    static int getPriceInFens(String price) {
        // Strips everything except digits and dots, then rounds yuan times 100: "¥6" becomes "6"
        // and gives 600, and "1.999" gives 199.9, which rounds to 200. Text with no digits left,
        // or with two dots, throws NumberFormatException.
        return (int) Math.round(Double.parseDouble(price.replaceAll("[^0-9.]", "")) * 100);
    }

    PaymentData getInitializationMessage(PayInfo payInfo) {
        // The order id is passed as the receipt and the personal topic as the reply topic.
        // mqttPersonalTopic must therefore be set before this call, as doBilling does.
        return new PaymentData(MyMqttConnector.MqttMessageTypes.INITIALIZATION.getJsonKey(), payInfo.getOrderID(),
                getBillerName(), Settings.Instance.getInstallationID(), mqttPersonalTopic);
    }

    MqttCallback getMqttCallback(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback, final IMyMqttCallback myMqttCallback) {
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                // A lost connection fails the payment at any step; paymentFailed reports it only
                // if the order has not already ended.
                paymentFailed(payInfo, payCallback, "Connection to MQTT server lost: " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // Messages go to the subclass handler together with this payment's info and
                // callback, because the connector carries no payment context of its own.
                myMqttCallback.mqttMessageArrived(topic, message, payInfo, payCallback);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.i(TAG, "MQTT message delivered.");
            }
        };
    }

    /**
     * The anti-addiction caps for the player's age: the single payment and the month's balance.
     */
    String checkIfOkToContinuePayment(PayInfo payInfo) {
        BillingPoint point = getBillingPoint(payInfo.getBillingIndex());
        AntiAddictionManager.AntiAddictionManagerInstance antiAddiction = AntiAddictionManager.INSTANCE.get();
        // When the point or the anti-addiction state is missing, the caps are skipped and only the
        // subclass's check decides.
        if (point != null && antiAddiction != null) {
            // The price is compared in yuan. "68.00" gives 6800 fens and then 68.0, which fails
            // when the single payment cap is 50.
            double price = getPriceInFens(point.getPrice()) / 100.0;
            if (price > antiAddiction.getUserMaxSinglePaymentAmount()) {
                return "Price " + price + " is over the single payment limit for the player's age.";
            }
            if (price > antiAddiction.getRemainingBalance()) {
                return "Price " + price + " is over the monthly balance left for the player's age.";
            }
        }
        return checkIfOkToContinuePaymentPaymentSpecificRequirements();
    }

    public void doBilling(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback) {
        String problem = checkIfOkToContinuePayment(payInfo);
        // An empty text means the payment may go on. Otherwise it ends with result 2 before any
        // state or connection exists, so nothing needs finishing.
        if (!problem.isEmpty()) {
            Log.e(TAG, problem);
            payCallback.launchResultReceived(new BillingResult(payInfo, 2, problem));
            return;
        }
        // The order is registered before connecting, so every later failure path finds it and
        // finish can end it.
        currentIaps.put(payInfo.getOrderID(), new IAPPaymentStatus());
        // The topic is per biller and installation, "talrator/<biller>/<installation id>";
        // getInitializationMessage reads it.
        mqttPersonalTopic = "talrator/" + getBillerName() + "/" + Settings.Instance.getInstallationID();
        try {
            connector = new MyMqttConnector(mqttHost, payInfo.getOrderID(), getMqttCallback(payInfo, payCallback, getMyMqttCallback()),
                    new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            try {
                                // The subscription succeeded and the subclass's listener takes
                                // over. Any exception it throws fails the payment.
                                getMySubcribtionActionListener().onSuccess(asyncActionToken, payInfo, payCallback);
                            } catch (Exception e) {
                                paymentFailed(payInfo, payCallback, "Payment initialisation failed: " + e);
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            paymentFailed(payInfo, payCallback, "Failed to subscribe to " + mqttPersonalTopic);
                        }
                    });
            // The countdown starts before connect, so a connect that never calls back still ends
            // the payment after 10 seconds if it is still Connecting.
            startTimeOutCountdown(10000, payInfo, payCallback, MyMqttConnector.MqttPaymentStatus.Connecting);
            connector.connect(getConnectionActionListener(payInfo, payCallback));
        } catch (MqttException e) {
            // The order is already in currentIaps, so paymentFailed finishes it and reports the
            // failure once.
            paymentFailed(payInfo, payCallback, "Failed to connect to MQTT server: " + e);
        }
    }

    /**
     * Fails the payment, or for a payment the vendor SDK may have taken, asks the server, when it
     * is still at the given step after the delay.
     */
    synchronized void startTimeOutCountdown(long delayMs, final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback,
                                            final MyMqttConnector.MqttPaymentStatus status) {
        // Cancelling the previous timer drops its pending check, so only the latest step is timed.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());
                // The task does nothing when the order has already ended or has moved past the
                // step it was timing. A late timer therefore never fails a payment that has
                // progressed.
                if (paymentStatus == null || paymentStatus.getPaymentStatus() != status) {
                    return;
                }
                Log.e(TAG, "Payment " + payInfo.getOrderID() + " timed out while " + status);
                // At Paying the vendor SDK may already hold the money, so the session is ended and
                // the server is asked instead of failing. A result of 1 is counted as a purchase
                // before it is passed on.
                if (status == MyMqttConnector.MqttPaymentStatus.Paying) {
                    finish(payInfo);
                    checkUncompletedPayment(payInfo, new AbstractChinaBillingPayCallback() {
                        @Override
                        public void launchResultReceived(BillingResult result) {
                            if (result.getResultCode() == 1) {
                                registerPurchase(payInfo);
                            }
                            payCallback.launchResultReceived(result);
                        }
                    }, true);
                } else {
                    paymentFailed(payInfo, payCallback, "Timed out while " + status);
                }
            }
        }, delayMs);
    }

    /**
     * Succeeds once both the vendor SDK and the publisher's server confirmed the payment.
     */
    void checkConfirmations(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) {
        IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());
        // finish is evaluated last, so it runs only when both confirmations are in. It returns
        // false when a timeout or a failure has already ended the order, and success is then not
        // reported.
        if (paymentStatus != null && paymentStatus.isVendorSDKConfirmed() && paymentStatus.isTalraTorConfirmed() && finish(payInfo)) {
            paymentStatus.setPaymentStatus(MyMqttConnector.MqttPaymentStatus.Completed);
            registerPurchase(payInfo);
            payCallback.launchResultReceived(new BillingResult(payInfo, 1, ""));
        }
    }

    /**
     * Counts a successful payment towards the player's monthly sum.
     */
    private void registerPurchase(PayInfo payInfo) {
        BillingPoint point = getBillingPoint(payInfo.getBillingIndex());
        AntiAddictionManager.AntiAddictionManagerInstance antiAddiction = AntiAddictionManager.INSTANCE.get();
        if (point != null && antiAddiction != null) {
            // The purchase is registered in yuan, using the same fens conversion as the caps.
            antiAddiction.registerPurchase(getPriceInFens(point.getPrice()) / 100.0);
        }
    }

    /**
     * Reports the failure once, also for an order that never reached the MQTT session.
     */
    void paymentFailed(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback, String message) {
        // finish returns true for an order that is still running. Otherwise adding to endedIaps is
        // true only the first time, for example for an order whose doBilling never registered it.
        // A second failure for the same order finds both false and reports nothing.
        if (finish(payInfo) || endedIaps.add(payInfo.getOrderID())) {
            Log.e(TAG, "Payment " + payInfo.getOrderID() + " failed: " + message);
            payCallback.launchResultReceived(new BillingResult(payInfo, 2, message));
        }
    }

    /**
     * Ends the payment's MQTT session; false when it had already ended.
     */
    private synchronized boolean finish(PayInfo payInfo) {
        // A missing entry means the order has already ended, so callers skip reporting their
        // result.
        if (currentIaps.remove(payInfo.getOrderID()) == null) {
            return false;
        }
        // Recorded so that paymentFailed will not report this order again.
        endedIaps.add(payInfo.getOrderID());
        if (timer != null) {
            timer.cancel();
        }
        // Copied to a local so the thread disconnects this connector even if a new doBilling
        // replaces the field.
        final MyMqttConnector ended = connector;
        if (ended != null) {
            // Disconnecting runs on its own thread, so callers on the timer or MQTT callback
            // threads return at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ended.disconnect();
                }
            }, "MqttDisconnect").start();
        }
        return true;
    }
}
