/*
 * Stand-in for the Tencent map geocoder (apis.map.qq.com/ws/geocoder/v1/), not the real service:
 * answers from the small gazetteer stubs/gazetteer.tsv. location=lat,lng gives the nearest place's
 * address_component; address=... gives the location of the first place whose address contains it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class MapStub implements HttpHandler {

    public static final String[] HOSTS = {"apis.map.qq.com"};

    private static final String[] PARTS = {"nation", "province", "city", "district", "street", "street_number"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        List<String> places = Files.readAllLines(Paths.get("gazetteer.tsv"), StandardCharsets.UTF_8);
        places.removeIf(line -> line.startsWith("#"));
        String answer;
        if (params.getOrDefault("key", "").trim().isEmpty()) {
            answer = error(311, "key格式错误");
        } else if (params.containsKey("location")) {
            String[] latLng = params.get("location").split(",");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String line : places) {
                String[] place = line.split("\t");
                double d = Math.pow(Double.parseDouble(place[0]) - lat, 2) + Math.pow(Double.parseDouble(place[1]) - lng, 2);
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
            StringBuilder component = new StringBuilder();
            for (int i = 0; i < PARTS.length; i++) {
                component.append(i == 0 ? "" : ",").append(StubServer.json(PARTS[i])).append(':').append(StubServer.json(nearest[i + 2]));
            }
            answer = ok("{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "},\"address\":"
                    + StubServer.json(address(nearest)) + ",\"address_component\":{" + component + "}}");
        } else {
            String query = params.getOrDefault("address", "").replaceAll("\\s", "");
            answer = error(347, "查询无结果");
            for (String line : places) {
                String[] place = line.split("\t");
                if (!query.isEmpty() && address(place).contains(query)) {
                    answer = ok("{\"title\":" + StubServer.json(address(place)) + ",\"location\":{\"lat\":"
                            + place[0] + ",\"lng\":" + place[1] + "}}");
                    break;
                }
            }
        }
        StubServer.send(exchange, 200, "application/json; charset=UTF-8", answer);
    }

    /** Province, city, district and street number of a gazetteer line, as one text. */
    private static String address(String[] place) {
        return (place[3].equals(place[4]) ? "" : place[3]) + place[4] + place[5] + place[7];
    }

    private static String ok(String result) {
        return "{\"status\":0,\"message\":\"query ok\",\"result\":" + result + "}";
    }

    private static String error(int status, String message) {
        return "{\"status\":" + status + ",\"message\":" + StubServer.json(message) + "}";
    }
}
