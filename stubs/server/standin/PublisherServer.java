/*
 * Stand-in for the publisher's servers (not part of this project), on loopback only. One HTTPS
 * server on 127.0.0.1:443 answers for the hosts that stubs/hosts maps there: the settings the SDK
 * reads at start (with the server's time), real-name validation of the Xiaomi stand-in's accounts,
 * payment status, and promo codes. On MQTT, a real broker (Moquette) on 127.0.0.1:1883 and a
 * client that answers each payment initialisation on the player's topic, confirming SUCCESS only
 * for orders the Xiaomi stand-in recorded as paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import io.moquette.broker.Server;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherServer {
    /** The ages of the Xiaomi stand-in's accounts; the default account is an adult. */
    public static final Map<String, Integer> AGES = new ConcurrentHashMap<>(Map.of(
            "20240001", 30, "20240002", 12, "20240003", 16, "20240004", 7));
    /** Valid promo codes and their rewards as JSON. */
    static final Map<String, String> PROMO_CODES = Map.of(
            "WELCOME2024", "[{\"type\":\"hints\",\"amount\":3}]",
            "GIFT100", "[{\"type\":\"coins\",\"amount\":100},{\"type\":\"superpower\",\"amount\":1}]");
    private static final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    /** Settings that differ from the defaults. */
    public static final Map<String, Object> settings = new ConcurrentHashMap<>();
    /** The server's time; 0 for this machine's clock. */
    public static volatile long time;
    /** Whether payment initialisations are answered, and whether paid orders are confirmed. */
    public static volatile boolean answerPayments = true;
    public static volatile boolean confirmPayments = true;

    private static HttpsServer https;
    private static Server broker;
    private static MqttClient publisher;

    public static long now() {
        return time != 0 ? time : System.currentTimeMillis();
    }

    public static synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "1883");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(config);
        publisher = new MqttClient("tcp://127.0.0.1:1883", "publisher-server", new MemoryPersistence());
        publisher.connect();
        publisher.subscribe("talrator/payments", 1, (topic, message) -> onPaymentMessage(new String(message.getPayload(), StandardCharsets.UTF_8)));

        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        route("/v1/settings", e -> settings());
        route("/v1/validate", e -> validate(body(e)));
        route("/xiaomi/results", e -> paymentStatus(body(e).getString("receipt")));
        route("/v1/promo/check", e -> checkPromoCode(body(e).getString("promo_code")));
        route("/v1/promo/use", e -> {
            String code = body(e).getString("promo_code");
            if (PROMO_CODES.containsKey(code)) {
                usedCodes.add(code);
            }
            return new JSONObject().put("promo_code", code);
        });
        https.start();
        System.out.println("server: publisher servers up on 127.0.0.1:443 and MQTT 127.0.0.1:1883");
    }

    private interface Route {
        JSONObject answer(HttpExchange exchange) throws Exception;
    }

    /** Answers requests to path with the route's JSON; a bad request gets status 400. */
    private static void route(String path, Route route) {
        https.createContext(path, exchange -> {
            int status = 200;
            String text;
            try {
                text = route.answer(exchange).toString();
            } catch (Exception e) {
                status = 400;
                text = String.valueOf(e);
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            System.out.println("server: " + path + " -> " + status + " " + text);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONObject settings() throws Exception {
        JSONObject json = new JSONObject()
                .put("server_time", now())
                .put("splash_ad_allowed", true)
                .put("interstitial_allowed", true)
                .put("rewarded_video_allowed", true)
                .put("ignore_time_limits", false)
                .put("music_enabled", 1)
                .put("more_games_url", "https://games.example/more")
                .put("iap_gifts", new JSONObject().put("com.zaldelix.ctrm.hints_big", new JSONObject()
                        .put("enabled", true).put("amount", 5).put("text", "多送5个提示")
                        .put("end_time", now() + 7L * 24 * 60 * 60 * 1000)));
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            json.put(setting.getKey(), setting.getValue());
        }
        return json;
    }

    static JSONObject validate(JSONObject request) throws Exception {
        Integer age = AGES.get(request.optString("uid"));
        if (age == null || request.optString("session").isEmpty()) {
            return new JSONObject().put("error", 1516).put("message", "invalid uid");
        }
        return new JSONObject().put("message", "success").put("payload", new JSONObject()
                .put("errcode", 200).put("adult", age >= 18 ? 407 : 408).put("age", age));
    }

    static JSONObject paymentStatus(String receipt) throws Exception {
        return new JSONObject().put("receipt", receipt)
                .put("tx_status", Boolean.TRUE.equals(MiCommplatform.isOrderPaid(receipt)) ? "SUCCESS" : "NOTPAID");
    }

    static JSONObject checkPromoCode(String code) throws Exception {
        JSONObject result = new JSONObject().put("promo_code", code);
        if (!PROMO_CODES.containsKey(code)) {
            return result.put("error_message", "无效的兑换码").put("rewards", new JSONArray());
        }
        if (usedCodes.contains(code)) {
            return result.put("error_message", "兑换码已使用").put("rewards", new JSONArray());
        }
        return result.put("rewards", new JSONArray(PROMO_CODES.get(code)));
    }

    /** Answers a payment initialisation once the Xiaomi stand-in recorded the order. */
    private static void onPaymentMessage(String text) throws Exception {
        final JSONObject message = new JSONObject(text);
        System.out.println("server: MQTT payment message " + message);
        if (!answerPayments || !"initialization".equals(message.optString("message_type"))) {
            return;
        }
        final String receipt = message.getString("receipt");
        final String replyTopic = message.getString("reply_topic");
        new Thread(() -> {
            long end = System.currentTimeMillis() + 8000;
            while (MiCommplatform.isOrderPaid(receipt) == null && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Boolean paid = MiCommplatform.isOrderPaid(receipt);
            if (paid == null) {
                return;
            }
            try {
                JSONObject result = new JSONObject().put("receipt", receipt).put("return_code", 0).put("message_type", "result")
                        .put("tx_status", paid && confirmPayments ? "SUCCESS" : "NOTPAID");
                publisher.publish(replyTopic, new MqttMessage(result.toString().getBytes(StandardCharsets.UTF_8)));
                System.out.println("server: MQTT result " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "PaymentAnswer").start();
    }
}
