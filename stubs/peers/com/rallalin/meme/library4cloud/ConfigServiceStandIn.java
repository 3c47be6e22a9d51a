/*
 * Stand-in for the config service that library4cloud signs in to (POST /v1/oauth/token) and reads
 * its cloud config from (GET /v1/configurations/lib4cloud): a sign-in service, so only a plain
 * one on the JDK's HttpServer on localhost, for the tests.
 */
package com.rallalin.meme.library4cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issues a token to the client key and secret it is given, and serves the config it is given to
 * a request that carries one of its tokens.
 */
public final class ConfigServiceStandIn {
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final AtomicInteger tokensIssued = new AtomicInteger();
    public final AtomicInteger configsServed = new AtomicInteger();

    public ConfigServiceStandIn(int port, String clientKey, String clientSecret, int expiresIn, String config) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/oauth/token", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"client_credentials".equals(form.get("grant_type"))
                    || !clientKey.equals(form.get("client_id"))
                    || !clientSecret.equals(form.get("client_secret"))) {
                reply(exchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            // Tokens stay valid for the server's whole life. expiresIn is only reported in the
            // reply and never checked, so a token is still accepted after it would have run out,
            // unlike a real OAuth service, which answers an expired token with invalid_token.
            String token = "token-" + tokensIssued.incrementAndGet();
            tokens.add(token);
            reply(exchange, 200, String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}", token, expiresIn));
        });
        server.createContext("/v1/configurations/lib4cloud", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !tokens.contains(authorization.substring("Bearer ".length()))) {
                reply(exchange, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            configsServed.incrementAndGet();
            reply(exchange, 200, config);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
