/*
 * Stand-in for the one route of the API server that the app calls without the web layer:
 * POST /public/calls/decline. The real server is not part of this project. This one remembers each
 * declined call and answers 204; 409 for a call declined before; 400 for a body that lacks a field
 * and 410 when exp (Unix seconds) has passed. The real signature scheme is not known here, so sig
 * need only be present.
 *
 * Start: java stubs/DeclineServer.java PORT KEYSTORE PASSWORD (a PKCS12 key store, see README).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DeclineServer {
    private static final String[] FIELDS = {"call_id", "channel_id", "user_id", "device_id", "exp", "sig"};
    /** One member of a flat JSON object: a string or a whole number. */
    private static final Pattern MEMBER =
            Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");

    private final Set<String> declined = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public DeclineServer(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/public/calls/decline", this::decline);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public boolean declined(String callId) {
        return declined.contains(callId);
    }

    public void stop() {
        server.stop(0);
    }

    private void decline(HttpExchange exchange) throws IOException {
        Map<String, String> body = new HashMap<>();
        Matcher member = MEMBER.matcher(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (member.find()) {
            body.put(member.group(1), member.group(2) != null ? member.group(2) : member.group(3));
        }
        exchange.sendResponseHeaders(status(exchange.getRequestMethod(), body), -1);
        exchange.close();
    }

    private int status(String method, Map<String, String> body) {
        if (!"POST".equals(method)) return 405;
        for (String field : FIELDS) {
            if (body.getOrDefault(field, "").isEmpty()) return 400;
        }
        try {
            if (System.currentTimeMillis() / 1000L > Long.parseLong(body.get("exp"))) return 410;
        } catch (NumberFormatException badExp) {
            return 400;
        }
        return declined.add(body.get("call_id")) ? 204 : 409;
    }

    public static void main(String[] args) throws Exception {
        DeclineServer server = new DeclineServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("decline stand-in on https://localhost:" + server.port() + "/");
    }
}
