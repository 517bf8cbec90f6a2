/*
 * Runs an in-app purchase as a Xiaomi SDK payment combined with an MQTT handshake with a billing
 * server, with each purchase tracked by order ID in the inherited currentIaps map. doBilling may
 * run the CMCC module first, then logs the user in on the UI thread and hands over to the
 * inherited doBilling. The callbacks built here drive the exchange: once connected the personal
 * topic is subscribed, once subscribed an initialisation message is published under a 10-second
 * countdown, and once that is delivered the Xiaomi payment screen opens. The Xiaomi pay result and
 * a SUCCESS result from the server each set their own flag and call checkConfirmations.
 * miAccountInfo, set by login, also decides which exit dialog exit() shows.
 */
package com.talrator.billing;

import android.app.Activity;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.talrator.common.Log;
import com.talrator.common.MyMqttConnector;
import com.talrator.common.Settings;
import com.talrator.modules.cmcc.CMCCModuleSingleton;
import com.talrator.services.utils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class BillingWrapperXiaomi extends AbstractMqttBillingWrapper {

    /**
     * Set only by a successful login. While it is non-null, exit() uses the SDK's exit dialog
     * instead of the app's own.
     */
    private MiAccountInfo miAccountInfo = null;
    /**
     * The endpoint that checkUncompletedPayment posts the order's receipt JSON to.
     */
    private String checkUncompletedPaymentBaseURI = "https://billing.example/xiaomi/results";

    BillingWrapperXiaomi() {
        // Sets the inherited mqttHost field to the broker address for this channel.
        mqttHost = "tcp://mqtt.example";
    }

    /**
     * Returns true only when the CMCC module class can be loaded, so doBilling can skip the module
     * in builds that leave it out.
     */
    private static boolean isCMCCAvailable() {
        try {
            Class.forName("com.talrator.modules.cmcc.CMCCModuleSingleton");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Logs the outcome of a login and stores the account on success (code 0). Codes other than 0,
     * -12 and -102 are passed over without a log entry, and no billing step follows from this
     * method.
     */
    private void doLogin(Activity activity){
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {

            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                switch(code)
                {
                    case 0:
                    {
                        Log.i("MySDK_Billing", "Xiaomi: Logged in successfully.");
                        miAccountInfo = accountInfo;
                        break;
                    }
                    case -12:
                    {
                        Log.e("MySDK_Billing", "Xiaomi: Login cancelled.");
                        break;
                    }
                    case -102:
                    {
                        Log.e("MySDK_Billing", "Xiaomi: Login failed.");
                        break;
                    }
                }
            }});
    }

    @Override
    Map<String, Object> getBillingInitialisationMessagePayload(PayInfo payInfo){
        // Builds the Xiaomi-specific payload, with every value stored as a string: the billing
        // point's trimmed name as body, the price converted by getPriceInFens as total_fee, and
        // the app ID from meta-data.
        BillingPoint bp = getBillingPoint(payInfo.getBillingIndex());
        Map<String, Object> payloadMap = new HashMap<String, Object>();
        payloadMap.put("body", bp.getName().trim());
        payloadMap.put("spbill_create_ip", utils.getLocalIpAddress());
        payloadMap.put("appid", utils.getMetaData(payInfo.getContext(), "XIAOMI_APP_ID"));
        payloadMap.put("mch_id", "");
        payloadMap.put("total_fee", "" + getPriceInFens(bp.getPrice()));
        // The MQTT callback matches incoming messages by comparing their receipt field to this
        // same order ID.
        payloadMap.put("out_trade_no", payInfo.getOrderID());

        return payloadMap;
    }

    @Override
    IMyMqttCallback getMyMqttCallback() {
        return new IMyMqttCallback() {
            @Override
            public void mqttMessageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage mqttMessage, PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) throws Exception {
                Log.i("MySDK_Billing", "Xiaomi Mqtt callback: messageArrived");
                Log.i("MySDK_Billing", "Xiaomi Mqtt callback, messageArrived: topic is '"+topic+"'");
                Log.i("MySDK_Billing", "Xiaomi Mqtt callback, messageArrived: mqttMessage = '"+new String(mqttMessage.getPayload())+"'");

                // The payload bytes are decoded with the platform default charset. A missing
                // receipt or message_type makes getString throw a JSONException, which the
                // callback declares and lets propagate.
                JSONObject jsonObject = new JSONObject(new String(mqttMessage.getPayload()));

                // Only a message whose receipt equals this purchase's order ID is acted on; any
                // other message is just logged.
                if(payInfo.getOrderID().equals(jsonObject.getString("receipt")))
                {
                    // Defaults to -1, so a message without return_code is treated as a server-side
                    // failure.
                    int return_code = -1;
                    if(jsonObject.has("return_code"))
                        return_code = jsonObject.getInt("return_code");

                    if(return_code == 0)
                    {
                        String messageType = jsonObject.getString("message_type");
                        // Only RESULT messages are handled. A message of another type with
                        // return_code 0 causes no action at all.
                        if(MyMqttConnector.MqttMessageTypes.RESULT.getJsonKey().equals(messageType))
                        {
                            String tx_status = jsonObject.getString("tx_status");
                            // Only the exact string SUCCESS counts as confirmation. Any other
                            // status fails the purchase with that status in the message.
                            if(tx_status != null && tx_status.equals("SUCCESS"))
                            {
                                // If the order is no longer in currentIaps, the server's
                                // confirmation cannot be recorded, so the purchase fails.
                                IAPPaymentStatus currentPaymentStatus = currentIaps.get(payInfo.getOrderID());
                                if(currentPaymentStatus != null)
                                {
                                    currentPaymentStatus.setTalraTorConfirmed(true);
                                    checkConfirmations(payInfo, payCallback);
                                }
                                else
                                {
                                    paymentFailed(payInfo, payCallback, "paymentStatus was null");
                                }
                            }
                            else
                            {
                                paymentFailed(payInfo, payCallback, "TalraTor server did not confirm payment. Payment status is "+tx_status);
                            }
                        }
                    }
                    else
                    {
                        //Something must have failed on server side
                        paymentFailed(payInfo, payCallback, "Something failed on server side.");
                    }
                }
                else
                {
                    Log.i("MySDK_Billing", "Received message from other IAP. This IAP orderID is "+payInfo.getOrderID()+", other IAP orderID is "+jsonObject.getString("receipt"));
                }
            }
        };
    }

    @Override
    MqttCallback getMqttCallback(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback, IMyMqttCallback myMqttCallback) {
        return new MqttCallback() {
            // The base class callback is created once per wrapper, and every event is forwarded to
            // it first.
            private final MqttCallback callback = BillingWrapperXiaomi.super.getMqttCallback(payInfo, payCallback, myMqttCallback);

            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
                callback.messageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                callback.deliveryComplete(token);

                // Proceeds only for a completed delivery without an exception, and only while the
                // order is still tracked. The inherited timer is then cancelled and cleared before
                // the Xiaomi payment screen is opened.
                if(token.isComplete() && token.getException() == null) {
                    if(currentIaps.containsKey(payInfo.getOrderID()))
                    {
                        timer.cancel();
                        timer = null;

                        doXiaomiBilling(payInfo, payCallback);
                    }
                    else Log.i("MySDK_Billing", "DeliveryComplete: There is currently no IAP active for this orderID");

                }
                else Log.e("MySDK_Billing", "DeliveryComplete: the token was not complete or there was an exception: + "+token.getException());
            }
        };
    }

    @Override
    IMqttActionListener getConnectionActionListener(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback) {
        return new IMqttActionListener(){

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // Subscribing is all that happens on connect; the initialisation message is
                // published by the subscription listener.
                Log.i("MySDK_Billing", "Connect to MQTT server successful!");
                //Now connected
                connector.subscribeToTopic(mqttPersonalTopic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken,
                                  Throwable exception) {
                // A failed broker connection fails the whole purchase.
                paymentFailed(payInfo, payCallback, "Failed to connect to MQTT server");
            }
        };
    }

    @Override
    IMyMqttActionListener getMySubcribtionActionListener() {
        return new IMyMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken, PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) throws MqttException, UnsupportedEncodingException {

                // The generic initialisation message gets the Xiaomi payload in place of its own,
                // and the same Gson serialisation is both logged and published.
                PaymentData paymentData = getInitializationMessage(payInfo);
                paymentData.setPayload(getBillingInitialisationMessagePayload(payInfo));

                Log.i("MySDK_Billing", "Payment initialisation JSON: "+new GsonBuilder().create().toJson(paymentData, PaymentData.class));

                IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());

                // The status is set to Initializing before publishing. The 10000 ms countdown is
                // tagged with that phase, so a timeout can tell which step stalled.
                if(paymentStatus != null) {
                    paymentStatus.setPaymentStatus(MyMqttConnector.MqttPaymentStatus.Initializing);
                    connector.publishMessage(new GsonBuilder().create().toJson(paymentData, PaymentData.class), mqttPublishTopic);

                    startTimeOutCountdown(10000, payInfo, payCallback, MyMqttConnector.MqttPaymentStatus.Initializing);
                }
                else
                {
                    paymentFailed(payInfo, payCallback, "paymentStatus was null");
                }
            }
        };
    }

    @Override
    public void doBilling(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback) {
        // CMCC result codes 0, 2, 3 and 4 continue to the Xiaomi login, code 1 is reported
        // straight to the caller and ends the purchase there, and any other code is dropped with
        // no callback.
        if (isCMCCAvailable()) {
            //Run the CMCC module first, then continue with Xiaomi login and billing
            CMCCModuleSingleton.getModule().doBilling(payInfo, billingPoints, new ChinaBillingPayCallback(new IChinaBillingListener() {
                @Override
                public void onChinaBillingResult(BillingResult result) {
                    switch (result.getResultCode()) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            doLoginBeforeBilling(payInfo, payCallback);
                            break;
                        case 1:
                            payCallback.launchResultReceived(result);
                            break;
                        default:
                            break;
                    }
                }
            }));
        } else {
            doLoginBeforeBilling(payInfo, payCallback);
        }
    }

    private void doLoginBeforeBilling(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback){
        // The cast throws ClassCastException if the PayInfo context is not an Activity. The login
        // itself is posted to the UI thread.
        final Activity activity = (Activity) payInfo.getContext();
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {

                    @Override
                    public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                        // Code 0 stores the account and starts the inherited billing flow. -12
                        // reports result code 3 to the caller, -102 fails the purchase, and any
                        // other code produces no callback.
                        switch(code)
                        {
                            case 0:
                            {
                                Log.i("MySDK_Billing", "Xiaomi: Logged in successfully.");
                                miAccountInfo = accountInfo;
                                BillingWrapperXiaomi.super.doBilling(payInfo, payCallback);
                                break;
                            }
                            case -12:
                            {
                                Log.e("MySDK_Billing", "Xiaomi: Login cancelled.");
                                payCallback.launchResultReceived(new BillingResult(payInfo, 3, "Xiaomi: Login cancelled."));
                                break;
                            }
                            case -102:
                            {
                                Log.e("MySDK_Billing", "Xiaomi: Login failed.");
                                paymentFailed(payInfo, payCallback, "Xiaomi: Login failed.");
                                break;
                            }
                        }
                    }});
            }
        });

    }

    private void doXiaomiBilling(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) {

        // An undefined billing index fails the purchase before any status is touched.
        BillingPoint billPoint = billingPoints.get(payInfo.getBillingIndex());

        if(billPoint == null)
        {
            String errorMessage = "Billing Point '"+payInfo.getBillingIndex()+"' is null. Please check Billing Point definitions.";
            Log.e("MySDK_Billing", errorMessage);
            paymentFailed(payInfo, payCallback, errorMessage);
            return;
        }

        IAPPaymentStatus paymentStatus = null;
        // An order that is missing from currentIaps and one mapped to null both end up failing
        // here.
        if(currentIaps.containsKey(payInfo.getOrderID()))
        {
            paymentStatus = currentIaps.get(payInfo.getOrderID());
        }
        if(paymentStatus == null)
        {
            Log.i("MySDK_Billing", "There was no IAP currently active for orderId "+payInfo.getOrderID());
            paymentFailed(payInfo, payCallback, "No IAP currently active for this orderId");
            return;
        }

        Log.i("MySDK_Billing", billPoint.toString());

        Double.parseDouble(billPoint.getPrice().replaceAll("[^0-9.]", ""));

        // A billing point without billing data is taken to mean SDK initialisation was refused.
        if (billPoint.getBilling() == null) {
            //something went wrong during initialization
            Log.i("MySDK_Billing", "Channel SDK initialisation was denied.");
            paymentFailed(payInfo, payCallback, "SDK not initialized");
            return;
        }
        if(payInfo.getContext() instanceof Activity) {
            Activity activity = (Activity) payInfo.getContext();
            MiBuyInfo miBuyInfo = new MiBuyInfo();

            //订单号
            //order ID
            miBuyInfo.setCpOrderId(payInfo.getOrderID());

            // The device's Android ID is sent to the SDK as the app's user info for this order.
            String cpUserInfo = Settings.Instance.getAndroidID();

            //应用相关信息
            //App-related information
            miBuyInfo.setCpUserInfo(cpUserInfo);

            //商品编码
            //commodity code
            miBuyInfo.setProductCode(billPoint.getXiaomiBillingId());

            //计费点个数
            //purchase count
            miBuyInfo.setCount(1);

            // The phase moves to Paying before miUniPay, so the pay listener's countdown and any
            // timeout see the payment step.
            paymentStatus.setPaymentStatus(MyMqttConnector.MqttPaymentStatus.Paying);

            Log.i("MySDK_Billing", "Going to do Xiaomi payment");
            MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, getOnPayProcessListener(payInfo, payCallback));
        }
        else
        {
            Log.e("MySDK_Billing", "Failed to do billing, context in payInfo was not an Activity!");
            paymentFailed(payInfo, payCallback, "Context in payInfo was not an Activity.");
        }
    }

    private OnPayProcessListener getOnPayProcessListener(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback) {
        return new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code)
            {
                // -18006 is ignored with no callback, -18003 fails, 0 records the vendor
                // confirmation, -18004 reports result code 3 as login cancellation does, and any
                // other code fails with the code in the message.
                Log.i("MySDK_Billing", "Received Xiaomi payment code: "+code);
                switch(code)
                {
                    case -18006:
                    {
                        break;
                    }
                    case -18003:
                    {
                        paymentFailed(payInfo, payCallback, "Xiaomi payment failure");
                        break;
                    }
                    case 0:
                    {
                        IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());

                        if(paymentStatus != null) {
                            // A new 10000 ms countdown is started for the current phase before the
                            // vendor flag is set and checkConfirmations is called.
                            startTimeOutCountdown(10000, payInfo, payCallback, paymentStatus.getPaymentStatus());
                            paymentStatus.setVendorSDKConfirmed(true);
                            checkConfirmations(payInfo, payCallback);
                        }
                        else
                        {
                            paymentFailed(payInfo, payCallback, "paymentStatus was null");
                        }

                        break;
                    }
                    case -18004:
                    {
                        payCallback.launchResultReceived(new BillingResult(payInfo, 3, ""));
                        break;
                    }
                    default:
                    {
                        paymentFailed(payInfo, payCallback, "Mystery error, code: "+code);
                    }

                }
            }};
    }

    /**
     * Used as the exit dialog, should launch a confirmation to exit
     */
    @Override
    public void exit(Context context, final TalraTorExitCallback callback) {
        if(context instanceof Activity)
        {
            Activity activity = (Activity) context;

            // After a login the SDK exit dialog is used, and only code 10001 confirms the exit;
            // any other code cancels. Without a login the app's own dialog is shown. A
            // non-Activity context only logs, and the callback is never called.
            if(miAccountInfo != null) {
                MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
                    @Override
                    public void onExit(int i) {
                        if (i == 10001) {
                            callback.launchOnConfirmExit();
                        } else {
                            callback.launchOnCancelExit();
                        }
                    }
                });
            }
            else
            {
                StaticHelper.showMySDKExitConfirmDialog(activity, callback.getTalraTorCallback());
            }
        }
        else
            Log.e("MySDK_Billing", "Failed to show exit dialog, context was not an Activity!");
    }

    @Override
    public void checkUncompletedPayment(PayInfo payInfo, AbstractChinaBillingPayCallback payCallback, boolean billingInProgress) {
        // A null callback or PayInfo returns after logging, without reporting anything to the
        // caller.
        if(payCallback == null)
        {
            Log.e("MySDK_Billing", "BillingWrapperXiaomi: callback was null!!!");
            return;
        }
        if(payInfo == null)
        {
            Log.e("MySDK_Billing", "BillingWrapperXiaomi: PayInfo was null!!!");
            return;
        }

        // Built by string concatenation, so order ID ab12 gives {"receipt": "ab12"}.
        String postString = "{\"receipt\": \""+payInfo.getOrderID()+"\"}";

        // The request body and the fixed endpoint are handed to CheckPayment, along with whether
        // billing is still in progress.
        new CheckPayment(payCallback, payInfo, billingInProgress).execute(postString, checkUncompletedPaymentBaseURI);
    }

    @Override
    String checkIfOkToContinuePaymentPaymentSpecificRequirements() {
        return "";
    }

    @Override
    String getBillerName() {
        return "xiaomi";
    }

    /**
     * Xiaomi SDK setup is done by Biller.onApplicationCreate rather than here.
     */
    @Override
    void initBilling(Activity context) {
    }


}
