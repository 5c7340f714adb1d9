// Stand-in for the Open-Meteo forecast service, which no machine here can reach. A forecast can't
// be computed here, so it answers GET /v1/forecast from readings that whoever starts it hands it.
// Not compiled into the app: the tests and the start example run it in-process, and it runs on its
// own with org.json on the class path: java -cp <jar with org.json> ForecastStubServer.java PORT READINGS.json
package openmeteo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ForecastStubServer {
    private static final String[] CURRENT_KEYS =
        {"temperature_2m", "relative_humidity_2m", "is_day", "weather_code", "wind_speed_10m"};
    private static final String[] DAILY_KEYS = {"weather_code", "temperature_2m_max", "temperature_2m_min"};

    private final HttpServer server;
    private final JSONObject readings;
    private volatile String lastQuery;

    /**
     * readings: {"current": {the five CURRENT_KEYS}, "daily": [{the three DAILY_KEYS}, ...]}; day i
     * of the answer takes entry i of "daily", starting over when the list runs out.
     */
    public ForecastStubServer(int port, JSONObject readings) throws IOException {
        this.readings = readings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/forecast", this::answer);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The raw query of the last request. */
    public String lastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        lastQuery = query;
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String body;
        try {
            double lat = Double.parseDouble(params.get("latitude"));
            double lon = Double.parseDouble(params.get("longitude"));
            int days = Integer.parseInt(params.getOrDefault("forecast_days", "7"));
            body = forecast(lat, lon, days).toString();
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "{\"error\":true,\"reason\":\"latitude and longitude must be numbers\"}";
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":true,\"reason\":\"bad readings\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject forecast(double lat, double lon, int days) throws JSONException {
        JSONObject now = readings.getJSONObject("current");
        JSONObject current = new JSONObject();
        for (String key : CURRENT_KEYS) {
            current.put(key, now.get(key));
        }
        JSONArray given = readings.getJSONArray("daily");
        JSONArray time = new JSONArray();
        JSONObject daily = new JSONObject().put("time", time);
        for (String key : DAILY_KEYS) {
            daily.put(key, new JSONArray());
        }
        LocalDate today = LocalDate.now();
        for (int i = 0; i < days; i++) {
            JSONObject day = given.getJSONObject(i % given.length());
            time.put(today.plusDays(i).toString());
            for (String key : DAILY_KEYS) {
                daily.getJSONArray(key).put(day.get(key));
            }
        }
        return new JSONObject().put("latitude", lat).put("longitude", lon)
            .put("current", current).put("daily", daily);
    }

    public static void main(String[] args) throws Exception {
        JSONObject readings = new JSONObject(Files.readString(Path.of(args[1])));
        ForecastStubServer stub = new ForecastStubServer(Integer.parseInt(args[0]), readings);
        System.out.println("Forecast stand-in on " + stub.baseUrl() + "/v1/forecast");
    }
}
