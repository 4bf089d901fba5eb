// Stand-in for the hub (a device that cannot be had here), for Robolectric tests and the app's start.
// It is not a real implementation: it answers the wire protocol described in the README from in-memory state
// seeded from a JSON file (stubs/data/hub.json), and while running it announces itself over UDP.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * start uppercases the seed MAC and device ids and rejects a MAC not of the form
 * 00-04-A3-XX-XX-XX. It then serves one HTTP path and, until stop, sends `<name> <MAC>` datagrams
 * to loopback port 30303 from a daemon thread. Each request's method parameter is checked against
 * LEVELS: login is open, user-level methods are open only while the seed's frauth is 0, and
 * otherwise the SESSION cookie's stored level must reach the method's level. The dispatch reads
 * and rewrites the shared JSON state in place, and handle and the accessors are synchronized on
 * the instance. Replies go out with HTTP status 200 even for errors, with the error code, message
 * and optional data in the JSON body.
 */
public final class HubStandIn {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final int NONE = 0, USER = 1, ADMIN = 2;
    /** Auth level of every method answered (from the app's Method table). */
    private static final Map<String, Integer> LEVELS = new HashMap<>();
    static {
        LEVELS.put("login", NONE);
        for (String m : new String[] {"webappinit", "getalldev", "refreshdevstatus", "getdevstatus", "sendcmd", "getrooms",
                "getscenelist", "getscene", "playscene", "modsceneen", "getthermallist", "getthermalstatus",
                "setthermalparam", "getdatetime"}) LEVELS.put(m, USER);
        for (String m : new String[] {"savedev", "saveroom", "saveroomorder", "clearrfbuf", "getrfbuf", "savescene",
                "delscene", "savethermal"}) LEVELS.put(m, ADMIN);
    }
    /** Columns of the getalldev table, in the DevicesParser / Device.fromString spelling. */
    private static final String[] COLUMNS = {"rid:int", "id:string", "aid:string", "trigger:int", "sid:int", "model:int",
            "type:string", "btv:int", "fwv:int", "l:int", "h:int", "lact:int", "hact:int", "order:int", "an:int", "fa:int",
            "vs:int", "em:int", "name:encodedstring"};
    private static final String NO_DEVICE = "0000000000";
    private static final String THERMOSTAT_PREFIX = "FFFFFFE9";
    private static final int DISCOVERY_PORT = 30303;

    private final JsonObject st;
    private final List<Integer> played = new ArrayList<>();
    private int rfBufferReads;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private DatagramSocket udp;
    private ScheduledExecutorService announcer;

    /** An error reply: error code and message. */
    private static final class HubError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        HubError(int code, String message) { super(message); this.code = code; }
    }

    private HubStandIn(JsonObject state) { st = state; }

    /** Loads the seed data, serves /cgi-bin/api.cgi on address:port and announces `<name> <MAC>` every 500 ms. */
    public static HubStandIn start(String address, int port, Path dataFile) throws IOException {
        JsonObject state;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(r).getAsJsonObject();
        }
        String mac = state.get("mac").getAsString().toUpperCase();
        if (!mac.matches("00-04-A3(-[0-9A-F]{2}){3}")) throw new IllegalArgumentException("bad hub mac " + mac);
        for (JsonElement d : state.getAsJsonArray("devices")) {
            JsonObject o = d.getAsJsonObject();
            o.addProperty("id", o.get("id").getAsString().toUpperCase());
        }
        HubStandIn hub = new HubStandIn(state);
        InetAddress ip = InetAddress.getByName(address);
        hub.server = HttpServer.create(new InetSocketAddress(ip, port), 0);
        hub.server.createContext("/cgi-bin/api.cgi", hub::handle);
        hub.server.start();
        hub.udp = new DatagramSocket(new InetSocketAddress(ip, 0));
        byte[] hello = (state.get("name").getAsString() + " " + mac).getBytes(StandardCharsets.US_ASCII);
        InetSocketAddress app = new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT);
        hub.announcer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hub-stand-in-discovery");
            t.setDaemon(true);
            return t;
        });
        hub.announcer.scheduleAtFixedRate(() -> {
            try {
                hub.udp.send(new DatagramPacket(hello, hello.length, app));
            } catch (IOException ignored) {
                // nobody listening yet, or the socket is closing
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
        return hub;
    }

    public void stop() {
        announcer.shutdownNow();
        udp.close();
        server.stop(0);
    }

    /** Puts a captured RF frame (hex, as RFBuffer.fromRawBuffer reads it) where getrfbuf finds it; null or "" empties it. */
    public synchronized void setRfBuffer(String hex) { st.addProperty("rfbuf", hex == null ? "" : hex.toUpperCase()); }

    /** How many getrfbuf calls were answered: an add screen that polls is waiting for a frame. */
    public synchronized int rfBufferReads() { return rfBufferReads; }

    /** Scenario ids played with playscene, oldest first. */
    public synchronized List<Integer> playedScenarios() { return List.copyOf(played); }

    /** A copy of the whole current state (same shape as hub.json, with live device status, scenes, thermostats...). */
    public synchronized JsonObject state() { return st.deepCopy(); }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            Map<String, String> p = params(ex);
            String method = p.getOrDefault("method", "");
            Integer need = LEVELS.get(method);
            if (need == null) throw new HubError(12, "UNKNOWN_METHOD");
            boolean free = need == NONE || (need == USER && st.get("frauth").getAsInt() == 0);
            if (!free && sessionLevel(ex) < need) throw new HubError(5, "API_NOT_AUTHED");
            JsonElement data = call(method, p, ex);
            reply = new JsonObject();
            reply.addProperty("error", 0);
            reply.addProperty("message", "OK");
            if (data != null) reply.add("data", data);
        } catch (HubError e) {
            reply = new JsonObject();
            reply.addProperty("error", e.code);
            reply.addProperty("message", e.getMessage());
        } catch (RuntimeException e) { // a stand-in bug or odd seed data: still answer, and say so
            e.printStackTrace();
            reply = new JsonObject();
            reply.addProperty("error", 1);
            reply.addProperty("message", "INTERNAL: " + e);
        }
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The form body, URL-decoded ('+' is a space). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8).trim());
        }
        return p;
    }

    private String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SESSION")) return kv[1];
            }
        }
        return null;
    }

    private int sessionLevel(HttpExchange ex) {
        String id = sessionId(ex);
        return id == null ? NONE : sessions.getOrDefault(id, NONE);
    }

    // ---------------------------------------------------------------- methods

    private JsonElement call(String m, Map<String, String> p, HttpExchange ex) {
        switch (m) {
            case "login": return login(p, ex);
            case "webappinit": return st.get("info").deepCopy();
            case "getalldev": return obj("devices", deviceTable());
            case "refreshdevstatus": device(req(p, "devid")); return null;
            case "getdevstatus": return deviceStatus(device(req(p, "devid")));
            case "sendcmd": return sendCmd(req(p, "rfbuf"));
            case "savedev": saveDevice(p); return null;
            case "getrooms": return obj("rooms", st.get("rooms").deepCopy());
            case "saveroom": saveRoom(p); return null;
            case "saveroomorder": saveRoomOrder(req(p, "order")); return null;
            case "clearrfbuf": st.addProperty("rfbuf", ""); return null;
            case "getrfbuf": rfBufferReads++; return obj("rfbuf", st.get("rfbuf"));
            case "getscenelist": return sceneList();
            case "getscene": return sceneDetail(scene(intParam(p, "sid")));
            case "savescene": saveScene(p); return null;
            case "delscene": st.getAsJsonArray("scenes").remove(scene(intParam(p, "sid"))); return null;
            case "playscene": playScene(scene(intParam(p, "sid"))); return null;
            case "modsceneen": scene(intParam(p, "sid")).addProperty("en", flag(req(p, "en"))); return null;
            case "getthermallist": return thermalList();
            case "getthermalstatus": return thermalStatus(thermal(intParam(p, "id")));
            case "setthermalparam": setThermalParam(p); return null;
            case "savethermal": saveThermal(p); return null;
            case "getdatetime": {
                JsonObject o = new JsonObject();
                o.addProperty("timestamp", System.currentTimeMillis() / 1000);
                o.add("timezone", st.get("timezone"));
                o.add("tzoffset", st.get("tzoffset"));
                o.addProperty("auitime", true);
                return o;
            }
            default: throw new HubError(12, "UNKNOWN_METHOD");
        }
    }

    private JsonElement login(Map<String, String> p, HttpExchange ex) {
        String level = req(p, "level");
        int granted;
        String expected;
        if (level.equals("front")) { granted = USER; expected = st.get("usrpass").getAsString(); }
        else if (level.equals("setup")) { granted = ADMIN; expected = st.get("setpass").getAsString(); }
        else throw new HubError(1, "BAD_PARAMS: level");
        if (!expected.equals(p.getOrDefault("password", ""))) throw new HubError(6, "BAD_PASSWORD");
        String id = sessionId(ex);
        if (id == null || !sessions.containsKey(id)) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            id = HexFormat.of().formatHex(b);
        }
        sessions.merge(id, granted, Math::max); // an existing session keeps its higher level
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/");
        return null;
    }

    // ---- devices

    private String deviceTable() {
        StringBuilder sb = new StringBuilder("HDR,").append(String.join(",", COLUMNS));
        for (JsonElement e : st.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            sb.append('|');
            for (int i = 0; i < COLUMNS.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(d.get(COLUMNS[i].substring(0, COLUMNS[i].indexOf(':'))).getAsString());
            }
        }
        return sb.toString();
    }

    private JsonObject deviceStatus(JsonObject d) {
        JsonObject o = new JsonObject();
        o.add("devid", d.get("id"));
        o.add("status", d.get("status"));
        o.add("temp", d.has("temp") ? d.get("temp") : null);
        o.addProperty("last_update", d.has("last_update") ? d.get("last_update").getAsLong() : System.currentTimeMillis() / 1000);
        o.addProperty("active", true);
        return o;
    }

    /** Frame: 10-hex id, model, battery, max repeat, repeat count, opcode, [data]. */
    private JsonElement sendCmd(String frame) {
        byte[] b = hex(frame, "rfbuf");
        if (b.length < 10) throw new HubError(1, "BAD_PARAMS: rfbuf too short");
        String id = frame.substring(0, 10).toUpperCase();
        if (!id.startsWith(THERMOSTAT_PREFIX)) device(id); // unknown device -> NOT_FOUND
        apply(id, b[9] & 0xFF, java.util.Arrays.copyOfRange(b, 10, b.length));
        return null;
    }

    /** What a command does to the status: two bytes per channel (on/motor, level/position). */
    private void apply(String id, int op, byte[] data) {
        if (id.startsWith(THERMOSTAT_PREFIX)) { // thermostat pseudo-device: id byte 4 = thermostat id + 1
            int mode = switch (op) { case 0x60 -> 0; case 0x61 -> 5; case 0x62 -> 2; case 0x63 -> 3; case 0x64 -> 4; default -> -1; };
            if (mode >= 0) thermal(hex(id, "devid")[4] - 1).addProperty("mode", mode);
            return;
        }
        JsonObject d = device(id);
        byte[] s = hex(d.get("status").getAsString(), "status");
        int i = 2 * Math.max(0, Math.min(3, hex(id, "devid")[4] - 1));
        boolean shutter = d.get("type").getAsString().equals("EMV--400") || d.get("type").getAsString().equals("DIO1132A");
        int level = s[i + 1];
        switch (op) {
            case 0x01 -> { s[i] = 1; if (level <= 0) s[i + 1] = 100; }                     // ON
            case 0x02 -> s[i] = 0;                                                           // OFF
            case 0x03 -> {                                                                   // TOGGLE
                if (shutter) { s[i] = 0; s[i + 1] = (byte) (level >= 50 ? 0 : 100); }
                else { s[i] = (byte) (s[i] >= 1 ? 0 : 1); if (s[i] == 1 && level <= 0) s[i + 1] = 100; }
            }
            case 0x04 -> { if (data.length > 0) setLevel(s, i, data[0]); }                   // DIM <level>
            case 0x09 -> { s[i] = 0; s[i + 1] = 100; }                                       // SHUTTER_OPEN
            case 0x0A -> { s[i] = 0; s[i + 1] = 0; }                                         // SHUTTER_CLOSE
            case 0x0B -> s[i] = 0;                                                           // SHUTTER_STOP
            default -> { if (op >= 0xF1 && op <= 0xFA) setLevel(s, i, (op - 0xF0) * 10); } // DIM_TO_10..100
        }
        d.addProperty("status", HexFormat.of().withUpperCase().formatHex(s));
        d.addProperty("last_update", System.currentTimeMillis() / 1000);
    }

    private static void setLevel(byte[] s, int i, int level) {
        level = Math.max(0, Math.min(100, level));
        s[i] = (byte) (level > 0 ? 1 : 0);
        s[i + 1] = (byte) level;
    }

    private void saveDevice(Map<String, String> p) {
        String id = req(p, "id").toUpperCase();
        if (hex(id, "id").length < 5) throw new HubError(1, "BAD_PARAMS: id");
        JsonObject d = findBy("devices", "id", id);
        boolean fresh = d == null;
        if (fresh) {
            d = new JsonObject();
            d.addProperty("status", "0000000000000000");
        }
        JsonObject n = new JsonObject(); // validate everything before touching the stored device
        for (String col : COLUMNS) {
            String key = col.substring(0, col.indexOf(':'));
            String v = p.get(key);
            if (key.equals("name") && v != null) v = v.replace(' ', '_');
            if (v == null || v.isEmpty()) {
                if (!fresh) continue;
                v = switch (key) { case "aid" -> NO_DEVICE; case "vs" -> "1"; case "type" -> ""; case "name" -> id; default -> "0"; };
            }
            if (v.contains(",") || v.contains("|")) throw new HubError(1, "BAD_PARAMS: " + key);
            if (col.endsWith(":int")) {
                try {
                    n.addProperty(key, key.equals("model") ? Byte.parseByte(v) : Integer.parseInt(v));
                } catch (NumberFormatException e) {
                    throw new HubError(1, "BAD_PARAMS: " + key);
                }
            } else {
                n.addProperty(key, key.equals("name") || key.equals("type") ? v : v.toUpperCase());
            }
        }
        n.addProperty("id", id);
        for (String k : n.keySet()) d.add(k, n.get(k));
        if (fresh) st.getAsJsonArray("devices").add(d);
    }

    // ---- rooms

    private void saveRoom(Map<String, String> p) {
        int rid = intParam(p, "rid");
        if (rid < 1 || rid > 127) throw new HubError(1, "BAD_PARAMS: rid");
        String name = req(p, "name").replace(' ', '_');
        JsonArray rooms = st.getAsJsonArray("rooms");
        JsonObject r = findBy("rooms", "rid", String.valueOf(rid));
        if (r == null) {
            r = new JsonObject();
            r.addProperty("rid", rid);
            r.addProperty("name", name);
            r.addProperty("order", rooms.size());
            rooms.add(r);
        }
        r.addProperty("name", name);
        if (p.containsKey("order") && !p.get("order").isEmpty()) r.addProperty("order", intParam(p, "order"));
    }

    private void saveRoomOrder(String order) {
        List<JsonObject> rooms = new ArrayList<>();
        for (String rid : order.split(",")) {
            if (rid.isBlank()) continue;
            JsonObject r = findBy("rooms", "rid", rid.trim());
            if (r == null) throw new HubError(8, "NOT_FOUND");
            rooms.add(r);
        }
        for (int i = 0; i < rooms.size(); i++) rooms.get(i).addProperty("order", i);
    }

    // ---- scenes

    private JsonObject sceneList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : st.getAsJsonArray("scenes")) {
            JsonObject s = e.getAsJsonObject(), o = new JsonObject();
            for (String k : new String[] {"sid", "en", "name"}) o.add(k, s.get(k));
            list.add(o);
        }
        return obj("scenes", list);
    }

    private JsonObject sceneDetail(JsonObject s) {
        JsonObject scene = s.deepCopy();
        JsonElement actions = scene.remove("actions");
        JsonObject o = new JsonObject();
        o.add("scene", scene);
        o.add("actions", actions);
        return o;
    }

    private void saveScene(Map<String, String> p) {
        JsonArray scenes = st.getAsJsonArray("scenes");
        int sid = p.containsKey("sid") && !p.get("sid").isEmpty() ? intParam(p, "sid") : 0;
        if (sid <= 0) { // no id: take the first free one
            sid = 1;
            while (findBy("scenes", "sid", String.valueOf(sid)) != null) sid++;
        }
        if (sid > 127) throw new HubError(1, "BAD_PARAMS: sid");
        JsonObject s = new JsonObject();
        s.addProperty("sid", sid);
        s.addProperty("en", flag(p.getOrDefault("en", "0")));
        s.addProperty("name", req(p, "name").replace(' ', '_'));
        String day = p.getOrDefault("day", "0000000");
        if (!day.matches("[01]{0,7}")) throw new HubError(1, "BAD_PARAMS: day");
        s.addProperty("day", day);
        s.addProperty("hr", p.containsKey("hr") ? intParam(p, "hr") : 0);
        s.addProperty("mt", p.containsKey("mt") ? intParam(p, "mt") : 0);
        s.addProperty("tg", flag(p.getOrDefault("tg", "0")));
        s.addProperty("tp", p.containsKey("tp") ? intParam(p, "tp") : 0);
        s.addProperty("em", flag(p.getOrDefault("em", "0")));
        String dt = p.getOrDefault("dt", "").isEmpty() ? "0000000000000000" : p.get("dt").toUpperCase();
        hex(dt, "dt");
        s.addProperty("dt", dt);
        JsonArray actions = new JsonArray();
        for (String a : p.getOrDefault("dev", "").split("\\|")) {
            if (a.isBlank()) continue;
            String[] f = a.split(",");
            int op;
            try {
                op = Integer.parseInt(f[1].trim());
            } catch (RuntimeException e) {
                throw new HubError(1, "BAD_PARAMS: dev");
            }
            if (f.length != 2 || hex(f[0].trim(), "dev").length < 5 || op < -128 || op > 255) throw new HubError(1, "BAD_PARAMS: dev");
            JsonObject act = new JsonObject();
            act.addProperty("devid", f[0].trim().toUpperCase());
            act.addProperty("action", (int) (byte) op); // signed, as the app sends it
            actions.add(act);
        }
        s.add("actions", actions);
        JsonObject old = findBy("scenes", "sid", String.valueOf(sid));
        if (old != null) scenes.set(indexOf(scenes, old), s); else scenes.add(s);
    }

    private void playScene(JsonObject s) {
        played.add(s.get("sid").getAsInt());
        for (JsonElement e : s.getAsJsonArray("actions")) {
            JsonObject a = e.getAsJsonObject();
            try {
                apply(a.get("devid").getAsString().toUpperCase(), a.get("action").getAsInt() & 0xFF, new byte[0]);
            } catch (HubError ignored) {
                // an action on a device that no longer exists is skipped, as a hub would
            }
        }
    }

    // ---- thermostats

    private JsonObject thermalList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : st.getAsJsonArray("thermals")) {
            JsonObject t = e.getAsJsonObject(), o = new JsonObject();
            for (String k : new String[] {"id", "name", "type", "sensor", "delay", "adjust", "receivers"}) o.add(k, t.get(k).deepCopy());
            list.add(o);
        }
        return obj("thermals", list);
    }

    private JsonObject thermalStatus(JsonObject t) {
        long now = System.currentTimeMillis() / 1000;
        int mode = t.get("mode").getAsInt();
        if ((mode == 5 || mode == 6) && t.get("m_timeout").getAsLong() > 0 && now >= t.get("m_timeout").getAsLong()) {
            mode = 4; // holiday / manual override over: back to the schedule
            t.addProperty("mode", mode);
        }
        JsonObject sensor = findBy("devices", "id", t.get("sensor").getAsString().toUpperCase());
        if (sensor != null && sensor.has("temp")) t.add("t_sensor", sensor.get("temp"));
        double target = t.get("t_target").getAsDouble(), temp = t.get("t_sensor").getAsDouble();
        int workmode = t.get("workmode").getAsInt();
        int state = t.get("type").getAsInt() == 0 || t.getAsJsonArray("receivers").isEmpty() ? 0 // OFFLINE
                : mode == 0 ? 1                                                                  // OFF
                : workmode == 1 && temp < target ? 2                                             // HEATING
                : workmode == 2 && temp > target ? 3                                             // COOLING
                : 4;                                                                             // IDLE
        JsonObject status = new JsonObject();
        status.add("id", t.get("id"));
        status.addProperty("mode", mode);
        status.addProperty("state", state);
        for (String k : new String[] {"t_target", "t_sensor", "m_timeout", "m_delay"}) status.add(k, t.get(k));
        JsonObject o = new JsonObject();
        o.addProperty("workmode", workmode);
        o.add("status", status);
        return o;
    }

    private void setThermalParam(Map<String, String> p) {
        JsonObject t = thermal(intParam(p, "id"));
        int mode = intParam(p, "mode");
        if (mode < 0 || mode > 6) throw new HubError(1, "BAD_PARAMS: mode");
        double target = doubleParam(p, "t_target");
        int timeout = p.containsKey("m_timeout") ? intParam(p, "m_timeout") : 0;
        int delay = p.containsKey("m_delay") ? intParam(p, "m_delay") : 0;
        t.addProperty("mode", mode);
        t.addProperty("t_target", target);
        t.addProperty("m_timeout", timeout);
        t.addProperty("m_delay", delay);
    }

    private void saveThermal(Map<String, String> p) {
        int id = intParam(p, "id");
        if (id < 0 || id > 126) throw new HubError(1, "BAD_PARAMS: id");
        JsonObject t = findBy("thermals", "id", String.valueOf(id));
        boolean fresh = t == null;
        JsonObject n = new JsonObject();
        n.addProperty("name", req(p, "name"));
        n.addProperty("type", p.containsKey("type") ? intParam(p, "type") : 1);
        String sensor = p.getOrDefault("sensor", "").isEmpty() || p.get("sensor").equals("null") ? NO_DEVICE : p.get("sensor").toUpperCase();
        hex(sensor, "sensor");
        n.addProperty("sensor", sensor);
        n.addProperty("delay", p.containsKey("delay") ? intParam(p, "delay") : 0);
        n.addProperty("adjust", p.containsKey("adjust") ? doubleParam(p, "adjust") : 0.0);
        JsonArray receivers = new JsonArray();
        for (String r : p.getOrDefault("receivers", "").split(",")) {
            if (r.isBlank()) continue;
            hex(r.trim(), "receivers");
            receivers.add(r.trim().toUpperCase());
        }
        n.add("receivers", receivers);
        n.addProperty("plans", p.getOrDefault("plans", ""));
        if (fresh) {
            t = new JsonObject();
            t.addProperty("id", id);
            t.addProperty("workmode", 1);
            t.addProperty("mode", 4);
            t.addProperty("t_target", 20.0);
            t.addProperty("t_sensor", 20.0);
            t.addProperty("m_timeout", 0);
            t.addProperty("m_delay", 0);
            st.getAsJsonArray("thermals").add(t);
        }
        for (String k : n.keySet()) t.add(k, n.get(k));
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject device(String id) { return found(findBy("devices", "id", id.toUpperCase())); }
    private JsonObject scene(int sid) { return found(findBy("scenes", "sid", String.valueOf(sid))); }
    private JsonObject thermal(int id) { return found(findBy("thermals", "id", String.valueOf(id))); }

    private static JsonObject found(JsonObject o) {
        if (o == null) throw new HubError(8, "NOT_FOUND");
        return o;
    }

    /** The element of st[list] whose field key, as a string, equals value; null if none. */
    private JsonObject findBy(String list, String key, String value) {
        for (JsonElement e : st.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static int indexOf(JsonArray a, JsonElement e) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == e) return i;
        return -1;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new HubError(1, "BAD_PARAMS: missing " + key);
        return v;
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(req(p, key));
        } catch (NumberFormatException e) {
            throw new HubError(1, "BAD_PARAMS: " + key);
        }
    }

    private static double doubleParam(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(req(p, key));
        } catch (NumberFormatException e) {
            throw new HubError(1, "BAD_PARAMS: " + key);
        }
    }

    private static int flag(String v) { return v.equals("1") || v.equalsIgnoreCase("true") ? 1 : 0; }

    private static byte[] hex(String s, String what) {
        try {
            return HexFormat.of().parseHex(s);
        } catch (IllegalArgumentException e) {
            throw new HubError(1, "BAD_PARAMS: " + what);
        }
    }
}
