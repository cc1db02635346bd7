// Stand-in for the SDK's backend server, for the tests and the example app only; it is NOT the real
// service. It answers packages-list, signals/sdk and signals-alerts-activity over TLS on
// 127.0.0.1:443, using only the JDK.
//
// Usage: java stubs/backend/Backend.java <runDir> [port]   (normally started by stubs/backend/start.sh)
// <runDir> holds config.json (re-read on every request), server.p12 (TLS key, password "changeit"),
// and the files the server writes: events.jsonl and sense-ids.json.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class Backend {
    static final String PREFIX_V1 = "/api/v1/sense/";
    static final String PREFIX_V2 = "/api/v2/sense/";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();

    static Path runDir;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Backend <runDir> [port]");
            System.exit(2);
        }
        runDir = Path.of(args[0]).toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        readConfig(); // fail at start on a broken config

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(runDir.resolve("server.p12"))) {
            ks.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("stand-in backend listening on https://127.0.0.1:" + port + "/ (run dir " + runDir + ")");
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            log(method + " " + path
                    + " x-api-key=" + ex.getRequestHeaders().getFirst("x-api-key")
                    + " x-package-identifier=" + ex.getRequestHeaders().getFirst("x-package-identifier")
                    + " platform=" + ex.getRequestHeaders().getFirst("platform")
                    + " type=" + ex.getRequestHeaders().getFirst("type")
                    + " body=" + body);
            String rel = null;
            if (path.startsWith(PREFIX_V1)) rel = path.substring(PREFIX_V1.length());
            else if (path.startsWith(PREFIX_V2)) rel = path.substring(PREFIX_V2.length());
            synchronized (LOCK) {
                if ("POST".equals(method) && "packages-list".equals(rel)) packagesList(ex, body);
                else if ("POST".equals(method) && "signals/sdk".equals(rel)) signals(ex, body);
                else if ("POST".equals(method) && "signals-alerts-activity".equals(rel)) alertsActivity(ex, body);
                else send(ex, 404, envelope(404, false, "Not found", map(), "not_found"));
            }
        } catch (Exception e) {
            log("error: " + e);
            e.printStackTrace(System.out);
            try {
                send(ex, 500, envelope(500, false, "Internal error: " + e.getMessage(), map(), "internal_error"));
            } catch (Exception ignored) {
                // the response may already have been started
            }
        } finally {
            ex.close();
        }
    }

    /** Checks the SDK headers; returns null when accepted, else {status, message, error code}. */
    static Object[] checkClient(HttpExchange ex, Map<String, Object> cfg, String bodyApiKey) {
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        if (key == null && bodyApiKey != null) key = bodyApiKey;
        Map<String, Object> keys = asMap(cfg.get("apiKeys"));
        if (key == null || keys == null || !keys.containsKey(key)) {
            return new Object[]{401, "Invalid API key", "invalid_api_key"};
        }
        String pkg = ex.getRequestHeaders().getFirst("x-package-identifier");
        Object allowed = keys.get(key);
        if (pkg == null || !(allowed instanceof List) || !((List<?>) allowed).contains(pkg)) {
            return new Object[]{403, "Package not allowed for this API key", "package_not_allowed"};
        }
        if (!"sdk".equals(ex.getRequestHeaders().getFirst("platform"))
                || !"android".equals(ex.getRequestHeaders().getFirst("type"))) {
            return new Object[]{400, "Headers platform must be sdk and type must be android", "invalid_client"};
        }
        return null;
    }

    /** The key that checkClient accepted. */
    static String apiKeyOf(HttpExchange ex, String bodyApiKey) {
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        return key != null ? key : bodyApiKey;
    }

    // ---------------------------------------------------------------- E2 packages-list

    static void packagesList(HttpExchange ex, String body) throws IOException {
        Map<String, Object> cfg = readConfig();
        Map<String, Object> req = null;
        try {
            req = asMap(Json.parse(body));
        } catch (IllegalArgumentException ignored) {
            // handled below, after the key check
        }
        String bodyKey = req != null && req.get("apiKey") instanceof String ? (String) req.get("apiKey") : null;
        Object[] denied = checkClient(ex, cfg, bodyKey);
        if (denied != null) {
            send(ex, (Integer) denied[0], envelope((Integer) denied[0], false, (String) denied[1], map(), (String) denied[2]));
            return;
        }
        if (req == null) {
            send(ex, 400, envelope(400, false, "Body must be a JSON object {apiKey, type, workflow, alerts}", map(), "invalid_request"));
            return;
        }
        Map<String, Object> data = asMap(cfg.get("packageConfig"));
        if (data == null) throw new IllegalStateException("config.json has no packageConfig object");
        if (Boolean.FALSE.equals(req.get("alerts"))) data.remove("customAlerts");
        if (Boolean.FALSE.equals(req.get("workflow"))) data.remove("workFlowId");
        send(ex, 200, envelope(200, true, "ok", data, null));
    }

    // ---------------------------------------------------------------- E1 signals/sdk

    static void signals(HttpExchange ex, String body) throws Exception {
        Map<String, Object> cfg = readConfig();
        Map<String, Object> crypto = asMap(cfg.get("crypto"));
        Object[] denied = checkClient(ex, cfg, null);
        if (denied != null) {
            sendEncryptedError(ex, crypto, (Integer) denied[0], (String) denied[1]);
            return;
        }
        Map<String, Object> req = null;
        try {
            req = asMap(Json.parse(body));
        } catch (IllegalArgumentException ignored) {
            // stays null
        }
        if (req == null || !(req.get("data") instanceof String)) {
            sendEncryptedError(ex, crypto, 400, "Body must be {\"data\": <string>}");
            return;
        }
        String envelopeText = (String) req.get("data");
        String plain;
        try {
            plain = decrypt(crypto, envelopeText);
        } catch (Exception e) {
            log("decrypt failed: " + e);
            sendEncryptedError(ex, crypto, 422, "cannot decrypt");
            return;
        }
        Object payload;
        try {
            payload = Json.parse(plain);
        } catch (IllegalArgumentException e) {
            payload = plain;
        }

        String apiKey = apiKeyOf(ex, null);
        String pkg = ex.getRequestHeaders().getFirst("x-package-identifier");
        Object deviceIdValue = pointer(payload, "/device/device_id");
        String deviceId = deviceIdValue == null ? null
                : deviceIdValue instanceof String ? (String) deviceIdValue : Json.write(deviceIdValue);
        String senseId = senseId(apiKey, pkg, deviceId);
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> risk = map();
        Map<String, Object> rules = asMap(cfg.get("riskRules"));
        for (String name : List.of("vpn", "proxy", "rooted_device")) risk.put(name, false);
        if (rules != null) {
            for (Map.Entry<String, Object> rule : rules.entrySet()) {
                Object v = rule.getValue() instanceof String ? pointer(payload, (String) rule.getValue()) : null;
                risk.put(rule.getKey(), Boolean.TRUE.equals(v));
            }
        }
        risk.put("timezone_mismatch", timezoneMismatch(payload));

        String envelopeHash = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(envelopeText.getBytes(StandardCharsets.UTF_8)));
        boolean replayed = false;
        for (Map<String, Object> e : readEvents()) {
            if (envelopeHash.equals(e.get("envelope_sha256"))) replayed = true;
        }
        String now = Instant.now().toString();
        Map<String, Object> event = map();
        event.put("ts", now);
        event.put("endpoint", "signals/sdk");
        event.put("apiKey", apiKey);
        event.put("package", pkg);
        event.put("sense_id", senseId);
        event.put("request_id", requestId);
        event.put("payload", payload);
        event.put("signal_risk", risk);
        event.put("replayed", replayed);
        event.put("envelope_sha256", envelopeHash);
        appendEvent(event);

        Map<String, Object> inner = map();
        inner.put("sense_id", senseId);
        inner.put("request_id", requestId);
        inner.put("signal_risk", risk);
        inner.put("received_at", now);
        Map<String, Object> answer = map();
        answer.put("data", inner);
        Map<String, Object> out = map();
        out.put("data", encrypt(crypto, Json.write(answer)));
        send(ex, 200, out);
    }

    static void sendEncryptedError(HttpExchange ex, Map<String, Object> crypto, int status, String message) throws IOException {
        Map<String, Object> msg = map();
        msg.put("message", message);
        Map<String, Object> out = map();
        try {
            out.put("data", encrypt(crypto, Json.write(msg)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot encrypt the error answer (check config crypto): " + e, e);
        }
        send(ex, status, out);
    }

    /** sense_id stable per (apiKey, package, device_id or none), stored in sense-ids.json. */
    static String senseId(String apiKey, String pkg, String deviceId) throws IOException {
        Path file = runDir.resolve("sense-ids.json");
        List<Object> records = new ArrayList<>();
        if (Files.exists(file)) {
            Object parsed = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed instanceof List) records.addAll((List<?>) parsed);
        }
        for (Object o : records) {
            Map<String, Object> r = asMap(o);
            if (r != null && apiKey.equals(r.get("apiKey")) && pkg.equals(r.get("package"))
                    && java.util.Objects.equals(deviceId, r.get("device_id")) && r.get("sense_id") instanceof String) {
                return (String) r.get("sense_id");
            }
        }
        Map<String, Object> r = map();
        r.put("apiKey", apiKey);
        r.put("package", pkg);
        r.put("device_id", deviceId);
        r.put("sense_id", UUID.randomUUID().toString());
        records.add(r);
        Path tmp = runDir.resolve("sense-ids.json.tmp");
        Files.writeString(tmp, Json.write(records) + "\n", StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return (String) r.get("sense_id");
    }

    /**
     * True when /device/timezone (a zone id) has a current UTC offset more than 2 hours away from
     * round(/device/location/longitude / 15) hours, compared on the 24-hour clock (so +14 and -10 are
     * 0 hours apart); false when either value is missing or unparsable.
     */
    static boolean timezoneMismatch(Object payload) {
        Object tz = pointer(payload, "/device/timezone");
        Object lon = pointer(payload, "/device/location/longitude");
        if (!(tz instanceof String) || lon == null) return false;
        double longitude;
        try {
            longitude = lon instanceof Number ? ((Number) lon).doubleValue() : Double.parseDouble(((String) lon).trim());
        } catch (ClassCastException | NumberFormatException e) {
            return false;
        }
        if (!Double.isFinite(longitude) || longitude < -180 || longitude > 180) return false;
        double offsetHours;
        try {
            offsetHours = ZoneId.of(((String) tz).trim()).getRules().getOffset(Instant.now()).getTotalSeconds() / 3600.0;
        } catch (Exception e) {
            return false;
        }
        double diff = Math.abs(offsetHours - Math.round(longitude / 15.0)) % 24;
        diff = Math.min(diff, 24 - diff);
        return diff > 2;
    }

    // ---------------------------------------------------------------- E3 signals-alerts-activity

    static void alertsActivity(HttpExchange ex, String body) throws IOException {
        Map<String, Object> cfg = readConfig();
        Object[] denied = checkClient(ex, cfg, null);
        if (denied != null) {
            send(ex, (Integer) denied[0], envelope((Integer) denied[0], false, (String) denied[1], map(), (String) denied[2]));
            return;
        }
        Map<String, Object> req = null;
        try {
            req = asMap(Json.parse(body));
        } catch (IllegalArgumentException ignored) {
            // stays null
        }
        if (req == null || !(req.get("request_id") instanceof String) || !req.containsKey("alerts")) {
            send(ex, 400, envelope(400, false, "Body must be {request_id: string, alerts: ...}", map(), "invalid_request"));
            return;
        }
        String requestId = (String) req.get("request_id");
        boolean known = false;
        for (Map<String, Object> e : readEvents()) {
            if ("signals/sdk".equals(e.get("endpoint")) && requestId.equals(e.get("request_id"))) known = true;
        }
        if (!known) {
            send(ex, 404, envelope(404, false, "Unknown request_id", map(), "unknown_request_id"));
            return;
        }
        Map<String, Object> event = map();
        event.put("ts", Instant.now().toString());
        event.put("endpoint", "signals-alerts-activity");
        event.put("apiKey", apiKeyOf(ex, null));
        event.put("package", ex.getRequestHeaders().getFirst("x-package-identifier"));
        event.put("request_id", requestId);
        event.put("alerts", req.get("alerts"));
        appendEvent(event);
        long count = 0;
        for (Map<String, Object> e : readEvents()) {
            if ("signals-alerts-activity".equals(e.get("endpoint")) && requestId.equals(e.get("request_id"))) count++;
        }
        Map<String, Object> data = map();
        data.put("request_id", requestId);
        data.put("count", count);
        send(ex, 200, envelope(200, true, "recorded", data, null));
    }

    // ---------------------------------------------------------------- envelope (AES-GCM)

    static SecretKeySpec key(Map<String, Object> c) throws Exception {
        byte[] digest = MessageDigest.getInstance((String) c.get("hashAlgorithm"))
                .digest(((String) c.get("secret")).getBytes(StandardCharsets.UTF_8));
        int len = ((Number) c.get("aesKeySize")).intValue() / 8;
        if (len > digest.length) throw new IllegalStateException("hash too short for the key size");
        return new SecretKeySpec(Arrays.copyOf(digest, len), (String) c.get("aesAlgorithm"));
    }

    static String encrypt(Map<String, Object> c, String plain) throws Exception {
        byte[] iv = new byte[((Number) c.get("ivSize")).intValue()];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance((String) c.get("transformation"));
        cipher.init(Cipher.ENCRYPT_MODE, key(c), new GCMParameterSpec(((Number) c.get("tagLengthBit")).intValue(), iv));
        byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    static String decrypt(Map<String, Object> c, String wire) throws Exception {
        // Whitespace is ignored, so an envelope with line breaks (android Base64.DEFAULT) still decodes.
        byte[] all = Base64.getDecoder().decode(wire.replaceAll("\\s", ""));
        int ivSize = ((Number) c.get("ivSize")).intValue();
        int tagBits = ((Number) c.get("tagLengthBit")).intValue();
        if (all.length < ivSize + tagBits / 8) throw new IllegalArgumentException("envelope too short");
        Cipher cipher = Cipher.getInstance((String) c.get("transformation"));
        cipher.init(Cipher.DECRYPT_MODE, key(c), new GCMParameterSpec(tagBits, all, 0, ivSize));
        return new String(cipher.doFinal(all, ivSize, all.length - ivSize), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- files and helpers

    static Map<String, Object> readConfig() throws IOException {
        Map<String, Object> cfg = asMap(Json.parse(Files.readString(runDir.resolve("config.json"), StandardCharsets.UTF_8)));
        if (cfg == null) throw new IllegalStateException("config.json is not a JSON object");
        return cfg;
    }

    static List<Map<String, Object>> readEvents() throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        Path file = runDir.resolve("events.jsonl");
        if (!Files.exists(file)) return out;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            try {
                Map<String, Object> m = asMap(Json.parse(line));
                if (m != null) out.add(m);
            } catch (IllegalArgumentException e) {
                log("events.jsonl: skipping unparsable line");
            }
        }
        return out;
    }

    static void appendEvent(Map<String, Object> event) throws IOException {
        Files.writeString(runDir.resolve("events.jsonl"), Json.write(event) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** RFC 6901 JSON pointer; null when the path does not exist. */
    static Object pointer(Object doc, String ptr) {
        if (ptr.isEmpty()) return doc;
        if (!ptr.startsWith("/")) return null;
        Object cur = doc;
        for (String raw : ptr.substring(1).split("/", -1)) {
            String token = raw.replace("~1", "/").replace("~0", "~");
            if (cur instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) cur;
                if (!m.containsKey(token)) return null;
                cur = m.get(token);
            } else if (cur instanceof List) {
                List<?> l = (List<?>) cur;
                try {
                    // Integer.parseInt also takes tokens such as "01" or "+1", which RFC 6901 does
                    // not allow as an array index, so here they pick an element.
                    int i = Integer.parseInt(token);
                    if (i < 0 || i >= l.size()) return null;
                    cur = l.get(i);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return cur;
    }

    static Map<String, Object> envelope(int code, boolean success, String message, Object data, String error) {
        Map<String, Object> m = map();
        m.put("code", String.valueOf(code));
        m.put("success", success);
        m.put("message", message);
        m.put("data", data);
        m.put("error", error);
        return m;
    }

    static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        log("-> " + status + " " + new String(bytes, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    static Map<String, Object> map() {
        return new LinkedHashMap<>();
    }

    static synchronized void log(String s) {
        System.out.println(Instant.now() + " " + s);
        System.out.flush();
    }

    // ---------------------------------------------------------------- minimal JSON

    /** JSON values map to LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error("trailing characters");
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private Object value() {
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            throw error("unexpected character '" + c + "'");
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
            while (true) {
                ws();
                if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
                String k = string();
                ws();
                if (i >= s.length() || s.charAt(i) != ':') throw error("expected ':'");
                i++;
                ws();
                m.put(k, value());
                ws();
                if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
                if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
                throw error("expected ',' or '}'");
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
            while (true) {
                ws();
                l.add(value());
                ws();
                if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
                if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
                throw error("expected ',' or ']'");
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': b.append('"'); break;
                    case '\\': b.append('\\'); break;
                    case '/': b.append('/'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad \\u escape");
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw error("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default: throw error("bad escape");
                }
            }
        }

        private Object number() {
            int start = i;
            if (s.charAt(i) == '-') i++;
            int digits = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            if (i == digits) throw error("bad number");
            boolean integral = true;
            if (i < s.length() && s.charAt(i) == '.') {
                integral = false;
                i++;
                int f = i;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                if (i == f) throw error("bad number");
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                integral = false;
                i++;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                int e = i;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                if (i == e) throw error("bad number");
            }
            String t = s.substring(start, i);
            if (integral) {
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException ignored) {
                    // too large for a long: fall through to double
                }
            }
            return Double.parseDouble(t);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                quote(b, (String) v);
            } else if (v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                b.append(v);
            } else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
