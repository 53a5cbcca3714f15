/*
 * Stand-in for Tencent's image OCR service (recognition.image.myqcloud.com, the qcloud image SDK's
 * /ocr/* paths), not the real service: every /ocr/* path (general print and the card calls alike)
 * takes the posted image (multipart part "image" or "image[0]") or downloads the url of its JSON body
 * ("url" or "url_list"[0]), runs Debian's `tesseract <file> stdout` and answers
 * {"code":0,"message":"OK","data":{"items":[{"itemstring":line},...]}}, one item per non-blank line
 * of the recognised text. No Authorization header, no image, or an image without readable text
 * answers a non-zero code and a message.
 * It also stands in for the tests' image host images.hn.test: PUT keeps an image in memory under its
 * path, and urls on that host are read from there (the name resolves only in the tests' JVM).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OcrStub implements HttpHandler {

    public static final String[] HOSTS = {"recognition.image.myqcloud.com", "images.hn.test"};

    private static final String IMAGE_HOST = "images.hn.test";

    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (exchange.getRequestHeaders().getFirst("Host").startsWith(IMAGE_HOST) && "PUT".equals(method)) {
            IMAGES.put(path, StubServer.body(exchange));
            StubServer.send(exchange, 201, "text/plain", "");
            return;
        }
        if (!"POST".equals(method) || !path.startsWith("/ocr/")) {
            StubServer.send(exchange, 404, "text/plain", "no such path " + path);
            return;
        }
        String answer;
        byte[] image;
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            answer = error(-1, "no Authorization");
        } else if ((image = image(exchange)) == null) {
            answer = error(-1300, "image empty or not downloadable");
        } else {
            List<String> lines = tesseract(image);
            StringBuilder items = new StringBuilder();
            for (String line : lines) {
                items.append(items.length() == 0 ? "" : ",").append("{\"itemstring\":").append(StubServer.json(line)).append('}');
            }
            answer = lines.isEmpty() ? error(-9003, "no text recognised")
                    : "{\"code\":0,\"message\":\"OK\",\"data\":{\"items\":[" + items + "]}}";
        }
        StubServer.send(exchange, 200, "application/json; charset=UTF-8", answer);
    }

    /** The posted image, or the one downloaded from the url of a JSON body; null when there is none. */
    private static byte[] image(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = StubServer.body(exchange);
        if (type.startsWith("multipart/form-data")) {
            Map<String, String> form = StubServer.multipart(type, body);
            String image = form.containsKey("image") ? form.get("image") : form.get("image[0]");
            return image == null ? null : image.getBytes(StandardCharsets.ISO_8859_1);
        }
        Map<?, ?> json = (Map<?, ?>) StubServer.parseJson(new String(body, StandardCharsets.UTF_8));
        Object url = json.containsKey("url_list") ? ((List<?>) json.get("url_list")).get(0) : json.get("url");
        if (url == null) {
            return null;
        }
        URI uri = URI.create(url.toString());
        if (IMAGE_HOST.equals(uri.getHost())) {
            return IMAGES.get(uri.getPath());
        }
        try (InputStream in = uri.toURL().openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** The non-blank lines tesseract reads in the image; none when it cannot read it. */
    private static List<String> tesseract(byte[] image) throws IOException {
        Path file = Files.createTempFile("ocr", ".img");
        List<String> lines = new ArrayList<>();
        try {
            Files.write(file, image);
            Process process = new ProcessBuilder("tesseract", file.toString(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() == 0) {
                for (String line : text.split("\n")) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            Files.delete(file);
        }
        return lines;
    }

    private static String error(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + StubServer.json(message) + "}";
    }
}
