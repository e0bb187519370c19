/*
 * Reads forecast.csv once, grouping its rows by lower-cased city, and serves /forecast from that
 * map on the JDK HttpServer. An unknown city gets a 404; otherwise the JSON is built by hand, with
 * dates counted from today. When unit is f, temperatures are rounded to whole Fahrenheit, so 21 °C
 * gives 69.8 and is sent as 70.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the weather web service, which cannot be had here: a small HTTP server on this
 * machine that answers GET /forecast?city=NAME&unit=c|f from its own data file, forecast.csv
 * beside this file (temperatures there in Celsius, converted when Fahrenheit is asked for; day 0
 * is today). The answer is JSON: {"city", "pressure", "days": [{"date" (yyyy-MM-dd),
 * "condition", "temp", "high", "low"}]}; a city the file does not hold gets a 404.
 * Run alone with: java stubs/weather/WeatherServer.java [port] (default 8089, the port of the
 * app's weather_service_url setting).
 */
public class WeatherServer {
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    /** Rows of forecast.csv by lower-case city: name, day, condition, temp, high, low, pressure. */
    private final Map<String, List<String[]>> cities = new HashMap<>();

    public WeatherServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] row = line.split(",");
                cities.computeIfAbsent(row[0].toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(row);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/forecast", this::forecast);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void forecast(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String[]> rows = cities.get(query.getOrDefault("city", "").trim().toLowerCase(Locale.ROOT));
        if (rows == null) {
            reply(exchange, 404, "{\"error\":\"unknown city\"}");
            return;
        }
        boolean fahrenheit = "f".equalsIgnoreCase(query.get("unit"));
        StringBuilder days = new StringBuilder();
        for (String[] row : rows) {
            days.append(days.length() == 0 ? "" : ",")
                    .append("{\"date\":\"").append(LocalDate.now().plusDays(Integer.parseInt(row[1])))
                    .append("\",\"condition\":\"").append(row[2])
                    .append("\",\"temp\":").append(unit(row[3], fahrenheit))
                    .append(",\"high\":").append(unit(row[4], fahrenheit))
                    .append(",\"low\":").append(unit(row[5], fahrenheit)).append('}');
        }
        reply(exchange, 200, "{\"city\":\"" + rows.get(0)[0] + "\",\"pressure\":" + rows.get(0)[6]
                + ",\"days\":[" + days + "]}");
    }

    private static long unit(String celsius, boolean fahrenheit) {
        int c = Integer.parseInt(celsius);
        return fahrenheit ? Math.round(c * 9 / 5.0 + 32) : c;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new WeatherServer(port, Paths.get("stubs/weather/forecast.csv")).start();
        System.out.println("weather stand-in on http://localhost:" + port + "/forecast");
    }
}
