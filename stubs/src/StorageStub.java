/*
 * Stand-in for the object storages, not the real services: Qiniu form upload on the region's up
 * hosts (POST / multipart token, key, file; the token's form ak:sign:policy, its scope and deadline
 * are checked, the secret key is not known here; a scope of the bucket alone only adds, so other bytes
 * under a stored key are refused with 614), Aliyun OSS and Tencent COS object PUT /<key> on
 * <bucket>.<endpoint>, and COS POST Object (multipart key, policy, q-sign-algorithm, q-ak, q-key-time,
 * q-signature, file on the bucket host; refused when a field is missing or the policy's expiration has
 * passed, the signature is not checked). Objects are kept in memory under bucket/key; GET returns them (Qiniu: GET
 * /<bucket>/<key> on an up host) to a signed URL whose expiry (Expires, e or q-sign-time) is ahead.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StorageStub implements HttpHandler {

    public static final String[] HOSTS = {".qiniup.com", ".aliyuncs.com", ".cos.ap-guangzhou.myqcloud.com"};

    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        boolean qiniu = host.endsWith(".qiniup.com");
        String path = exchange.getRequestURI().getPath();
        String object = qiniu ? path.substring(1) : host.substring(0, host.indexOf('.')) + path;
        String method = exchange.getRequestMethod();
        long now = System.currentTimeMillis() / 1000;
        if ("GET".equals(method)) {
            Map<String, String> p = StubServer.params(exchange.getRequestURI().getRawQuery());
            String expiry = p.getOrDefault("Expires", p.getOrDefault("e", p.getOrDefault("q-sign-time", "0")));
            byte[] stored = OBJECTS.get(object);
            if (Long.parseLong(expiry.replaceFirst(".*;", "")) < now) {
                StubServer.send(exchange, 403, "text/plain", "request has expired or is not signed");
            } else if (stored == null) {
                StubServer.send(exchange, 404, "text/plain", "no such key " + object);
            } else {
                StubServer.send(exchange, 200, "application/octet-stream", stored);
            }
        } else if (qiniu && "POST".equals(method)) {
            exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
            Map<String, String> form = StubServer.multipart(exchange.getRequestHeaders().getFirst("Content-Type"), StubServer.body(exchange));
            String[] token = form.getOrDefault("token", "").split(":");
            Map<?, ?> policy = token.length == 3 ? (Map<?, ?>) StubServer.parseJson(new String(
                    Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8)) : null;
            if (policy == null || !(policy.get("scope") instanceof String) || !(policy.get("deadline") instanceof Double)) {
                StubServer.send(exchange, 401, "application/json", "{\"error\":\"bad token\"}");
            } else if ((Double) policy.get("deadline") < now) {
                StubServer.send(exchange, 401, "application/json", "{\"error\":\"expired token\"}");
            } else {
                byte[] file = form.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
                String key = form.get("key"), scope = (String) policy.get("scope"), name = scope.split(":")[0] + "/" + key;
                byte[] old = OBJECTS.get(name);
                if (!scope.contains(":") && old != null && !Arrays.equals(old, file)) {
                    StubServer.send(exchange, 614, "application/json", "{\"error\":\"file exists\"}");
                    return;
                }
                OBJECTS.put(name, file);
                StubServer.send(exchange, 200, "application/json",
                        "{\"key\":" + StubServer.json(key) + ",\"hash\":" + StubServer.json(qetag(file)) + "}");
            }
        } else if (!qiniu && ("PUT".equals(method) || "POST".equals(method))) {
            byte[] body = StubServer.body(exchange);
            String refusal = exchange.getRequestHeaders().getFirst("Authorization") == null ? "not signed" : null;
            if ("POST".equals(method)) {
                Map<String, String> form = StubServer.multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                refusal = cosPostRefusal(form, now);
                object += form.get("key");
                body = form.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
            }
            if (refusal != null) {
                StubServer.send(exchange, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>"
                        + refusal + "</Message></Error>");
                return;
            }
            OBJECTS.put(object, body);
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest("MD5", body)) {
                md5.append(String.format("%02x", b));
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            StubServer.send(exchange, "PUT".equals(method) ? 200 : 204, "text/plain", new byte[0]);
        } else {
            StubServer.send(exchange, 405, "text/plain", method + " not supported");
        }
    }

    /** Why a COS POST Object form is refused (a missing field, an expired policy), or null. */
    private static String cosPostRefusal(Map<String, String> form, long now) {
        for (String field : new String[]{"key", "policy", "q-sign-algorithm", "q-ak", "q-key-time", "q-signature", "file"}) {
            if (!form.containsKey(field)) {
                return "missing form field " + field;
            }
        }
        Map<?, ?> policy = (Map<?, ?>) StubServer.parseJson(new String(Base64.getDecoder().decode(form.get("policy")), StandardCharsets.UTF_8));
        return Instant.parse(String.valueOf(policy.get("expiration"))).getEpochSecond() < now ? "policy has expired" : null;
    }

    /** Qiniu's hash of the bytes: SHA-1 of the body (or of its 4 MB blocks' SHA-1s), URL-safe Base64. */
    private static String qetag(byte[] data) {
        int block = 4 << 20;
        ByteArrayOutputStream hashes = new ByteArrayOutputStream();
        for (int i = 0; i < data.length || i == 0; i += block) {
            hashes.write(digest("SHA-1", java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + block))), 0, 20);
        }
        byte[] sha1 = data.length <= block ? hashes.toByteArray() : digest("SHA-1", hashes.toByteArray());
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(data.length <= block ? 0x16 : 0x96);
        tag.write(sha1, 0, 20);
        return Base64.getUrlEncoder().encodeToString(tag.toByteArray());
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
