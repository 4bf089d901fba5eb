// Stand-in for the cloud (a server that cannot be had here), for Robolectric tests and the app's start.
// It is not a real implementation: it checks logins against the accounts of a JSON file (stubs/data/cloud.json),
// hands out random tokens and lists the hubs of the token's account.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * start reads the account file once and binds an HttpServer to a fixed loopback address and port.
 * It routes every path to one synchronized handler, so the token map and the request counter are
 * only touched under the instance lock. A successful /auth stores the matched account object under
 * a fresh 48-hex-digit token. /api/get/device looks that token up from the X-Auth-Token header and
 * returns a copy of the account's devices array. Every request, rejected ones included, adds to
 * the count that requests() reports.
 */
public final class CloudStandIn {
    private static final String DEFAULT_ADDRESS = "127.0.0.1";
    private static final int DEFAULT_PORT = 18080;
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>(); // token -> account
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int requests;

    private CloudStandIn(JsonObject data) { this.data = data; }

    /** Serves POST /auth and GET /api/get/device on 127.0.0.1:18080, accounts from dataFile. */
    public static CloudStandIn start(Path dataFile) throws IOException {
        JsonObject data;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        CloudStandIn cloud = new CloudStandIn(data);
        cloud.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(DEFAULT_ADDRESS), DEFAULT_PORT), 0);
        cloud.server.createContext("/", cloud::handle);
        cloud.server.start();
        return cloud;
    }

    public void stop() { server.stop(0); }

    /** How many requests it has been asked so far. */
    public synchronized int requests() { return requests; }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        requests++;
        if (path.equals("/auth")) {
            if (!method.equals("POST")) { send(ex, 405, error(405, "METHOD_NOT_ALLOWED")); return; }
            String username, password;
            try {
                JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                username = text(req, "username");
                password = text(req, "password");
            } catch (RuntimeException e) {
                send(ex, 400, error(400, "BAD_REQUEST"));
                return;
            }
            JsonObject account = account(username, password);
            if (account == null) { send(ex, 401, error(401, "BAD_CREDENTIALS")); return; }
            byte[] b = new byte[24];
            random.nextBytes(b);
            String token = HexFormat.of().formatHex(b);
            tokens.put(token, account);
            JsonObject reply = new JsonObject();
            reply.addProperty("token", token);
            send(ex, 200, reply);
        } else if (path.equals("/api/get/device")) {
            if (!method.equals("GET")) { send(ex, 405, error(405, "METHOD_NOT_ALLOWED")); return; }
            JsonObject account = tokens.get(ex.getRequestHeaders().getFirst("X-Auth-Token"));
            if (account == null) { send(ex, 401, error(401, "BAD_TOKEN")); return; }
            JsonObject reply = new JsonObject();
            reply.add("devices", account.get("devices").deepCopy());
            send(ex, 200, reply);
        } else {
            send(ex, 404, error(404, "NOT_FOUND"));
        }
    }

    /** The account with this login and password, or null. */
    private JsonObject account(String username, String password) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("username").getAsString().equalsIgnoreCase(username)
                    && MessageDigest.isEqual(a.get("password").getAsString().getBytes(StandardCharsets.UTF_8),
                                             password.getBytes(StandardCharsets.UTF_8))) {
                return a;
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject reply) throws IOException {
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
