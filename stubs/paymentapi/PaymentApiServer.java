/*
 * Stand-in for the payment and sign-in API server that ApiRequestProcessor.baseUrl names: a small
 * local HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1. Every payment path answers
 * unpaid unless a test's own call to approve(path) has approved the next payment on that path;
 * generate_passcode_bmd "sends" a passcode (logged like an SMS) and verify_passcode_bmd_ke accepts
 * only that passcode, answering with a sign-in token. Unknown paths answer 404.
 */
package paymentapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PaymentApiServer {

    private static final Logger LOG = Logger.getLogger("PaymentApiServer");
    private static final String[] PAYMENT_PATHS = {
            "collections_production/merchant_mobile_requests/", "dusupay_zmpdtn", "dusupay_kepdtn",
            "kecollect2", "example_pay/", "acme_pay/", "acme_trade/", "example_merchant/", "acme_merchant/"};

    /** One request as the server received it. */
    public static class Request {
        public final String path;
        public final String contentType;
        public final String authorization;
        public final JSONObject body;

        Request(String path, String contentType, String authorization, JSONObject body) {
            this.path = path;
            this.contentType = contentType;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passcodes = new HashMap<>();
    private final Set<String> approved = new HashSet<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public PaymentApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give ApiRequestProcessor.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last passcode "sent" to this phone number, or null. */
    public synchronized String passcodeSentTo(String phoneNumber) {
        return passcodes.get(phoneNumber);
    }

    /** A test's own call: the next payment on a path starting with this prefix is paid. */
    public synchronized void approve(String pathPrefix) {
        approved.add(pathPrefix);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v1/", "").replaceFirst("/$", "");
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body;
        try {
            body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            body = new JSONObject();
        }
        requests.add(new Request(path, exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestHeaders().getFirst("Authorization"), body));
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("generate_passcode_bmd")) {
                String code = String.format("%06d", random.nextInt(1000000));
                synchronized (this) {
                    passcodes.put(body.optString("phonenumber"), code);
                }
                LOG.info("SMS to " + body.optString("phonenumber") + ": your passcode is " + code);
                answer.put("status_code", "100").put("response", "success");
            } else if (path.equals("verify_passcode_bmd_ke")) {
                String phone = body.optString("phonenumber");
                String sent = passcodeSentTo(phone);
                if (sent != null && sent.equals(body.optString("passcode"))) {
                    answer.put("status_code", "100").put("response", "success")
                            .put("token", phone);
                } else {
                    answer.put("status_code", "101").put("response", "error").put("message", "Invalid passcode");
                }
            } else if (isPaymentPath(path)) {
                answer = paymentAnswer(path, body);
            } else {
                status = 404;
                answer.put("status_code", "404").put("response", "error").put("message", "Unknown path " + path);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isPaymentPath(String path) {
        for (String prefix : PAYMENT_PATHS) {
            if (path.startsWith(prefix)) return true;
        }
        return false;
    }

    private synchronized JSONObject paymentAnswer(String path, JSONObject body) throws JSONException {
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"ref_id", "txRef", "transaction_id"}) {
            if (body.has(key)) answer.put(key, body.get(key));
        }
        String prefix = null;
        for (String p : approved) {
            if (path.startsWith(p)) prefix = p;
        }
        if (prefix != null) {
            approved.remove(prefix);
            return answer.put("status_code", "100").put("response", "success").put("status", "successful")
                    .put("message", "Payment received");
        }
        return answer.put("status_code", "103").put("response", "declined").put("status", "unpaid")
                .put("message", "Payment not received");
    }
}
