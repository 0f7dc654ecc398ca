/*
 * Stand-in for the MyGames sign-in server, which is not rebuilt here. It serves the two paths that
 * the request classes call, /token and /check, on loopback at a free port, from its own memory:
 * one client (id and secret) and one user (id and name). signIn() does what the login page does
 * when the player signs in: it issues a one-time authorization code. Anything it refuses gets a
 * 200 reply whose JSON body holds an "error" key.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {

    private static final int EXPIRES_IN = 3600;

    private final String authorization;
    private final int userId;
    private final String userName;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public SignInServer(String clientId, String clientSecret, int userId, String userName) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        this.userId = userId;
        this.userName = userName;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The scheme, host and port to point requests at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String signIn() {
        String code = UUID.randomUUID().toString();
        codes.add(code);
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            body = error("invalid_client");
        } else if (path.equals("/check") && accessTokens.contains(query.get("access_token"))) {
            body = "{\"user_id\":" + userId + ",\"username\":\"" + userName + "\"}";
        } else if (path.equals("/token") && "authorization_code".equals(query.get("grant_type")) && codes.remove(query.get("code"))) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.add(refreshToken);
            body = "{\"access_token\":\"" + newAccessToken() + "\",\"refresh_token\":\"" + refreshToken + "\",\"expires_in\":" + EXPIRES_IN + "}";
        } else if (path.equals("/token") && "refresh_token".equals(query.get("grant_type")) && refreshTokens.contains(query.get("refresh_token"))) {
            body = "{\"access_token\":\"" + newAccessToken() + "\",\"expires_in\":" + EXPIRES_IN + "}";
        } else {
            body = error("invalid_request");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String newAccessToken() {
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        return token;
    }

    private static String error(String error) {
        return "{\"error\":\"" + error + "\"}";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
