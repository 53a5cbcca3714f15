/*
 * Stand-in for the JPush push API (api.jpush.cn/v3/push), not the real service: a plain stand-in that
 * reaches no device. Checks the Basic authorization (appKey:masterSecret) and that the payload names a
 * platform, an audience with no null or empty alias and a notification; answers the sendno of the
 * options and a new msg_id, or an error JSON as the service does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class JpushStub implements HttpHandler {

    public static final String[] HOSTS = {"api.jpush.cn"};

    private static final AtomicLong MSG_ID = new AtomicLong(1000);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/v3/push".equals(exchange.getRequestURI().getPath())) {
            error(exchange, 404, 1000, "no such API");
            return;
        }
        String[] auth = decodeAuth(exchange.getRequestHeaders().getFirst("Authorization"));
        if (auth.length != 2 || auth[0].isEmpty() || auth[1].isEmpty()) {
            error(exchange, 401, 1004, "Authen failed");
            return;
        }
        Map<?, ?> payload;
        try {
            payload = (Map<?, ?>) StubServer.parseJson(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            error(exchange, 400, 1003, "payload is not a JSON object");
            return;
        }
        String fault = !named(payload.get("platform")) ? "platform"
                : !audience(payload.get("audience")) ? "audience"
                : !(payload.get("notification") instanceof Map) || ((Map<?, ?>) payload.get("notification")).isEmpty() ? "notification"
                : null;
        if (fault != null) {
            error(exchange, 400, 1003, fault + " is missing or invalid");
            return;
        }
        Object options = payload.get("options");
        Object sendno = options instanceof Map && ((Map<?, ?>) options).get("sendno") != null ? ((Map<?, ?>) options).get("sendno") : 0.0;
        StubServer.send(exchange, 200, "application/json", "{\"sendno\":" + StubServer.toJson(sendno)
                + ",\"msg_id\":" + MSG_ID.incrementAndGet() + "}");
    }

    private static String[] decodeAuth(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return new String[0];
        }
        try {
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", -1);
        } catch (IllegalArgumentException e) {
            return new String[0];
        }
    }

    /** "all" or a non-empty list of names. */
    private static boolean named(Object value) {
        return "all".equals(value) || value instanceof List && !((List<?>) value).isEmpty() && !((List<?>) value).contains(null);
    }

    /** "all" or an object of non-empty target lists, whose alias list holds no null or empty entry. */
    private static boolean audience(Object value) {
        if ("all".equals(value)) {
            return true;
        }
        if (!(value instanceof Map) || ((Map<?, ?>) value).isEmpty()) {
            return false;
        }
        for (Object targets : ((Map<?, ?>) value).values()) {
            if (!(targets instanceof List) || ((List<?>) targets).isEmpty()) {
                return false;
            }
        }
        Object alias = ((Map<?, ?>) value).get("alias");
        return alias == null || !((Collection<?>) alias).contains(null) && !((Collection<?>) alias).contains("");
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        StubServer.send(exchange, status, "application/json", "{\"error\":{\"code\":" + code + ",\"message\":"
                + StubServer.json(message) + "}}");
    }
}
