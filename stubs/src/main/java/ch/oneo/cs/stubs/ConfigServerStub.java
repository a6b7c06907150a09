/*
 * Serves a single route. It checks the method and path (404), then the Bearer key against the data
 * file's apiKey (401 if missing, 403 if wrong), then that the body is a JSON object that names the
 * file's tenantKey and has a non-empty configurations array (400). Each entry picks one version of
 * its group by number or selection mode; an unknown group, an unknown mode or a version that does
 * not match also gives 400. The values of the chosen versions are merged by key, with later
 * entries overwriting earlier ones. They are returned as key, value, type and lastUpdateAsString,
 * and the type is always STRING.
 */
package ch.oneo.cs.stubs;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the config server, which is not part of this project. It answers the client's
 * POST /external/configurations from a JSON data file (see stubs/sample-data.json), read again on
 * each request so an edit shows on the next fetch.
 *
 * <p>Usage: {@code ConfigServerStub <port> <data file>}; tests call {@link #start} with port 0.
 */
public final class ConfigServerStub {
    private static final String PATH = "/external/configurations";

    private ConfigServerStub() {
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Config server stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static HttpServer start(final int port, final Path dataFile) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, dataFile));
        server.start();
        return server;
    }

    private static void handle(final HttpExchange exchange, final Path dataFile) throws IOException {
        try (exchange) {
            int status = 200;
            String body;
            try {
                body = answer(exchange, dataFile);
            } catch (final StatusException e) {
                status = e.status;
                body = e.getMessage();
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String answer(final HttpExchange exchange, final Path dataFile) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            throw new StatusException(404, "not found");
        }
        final JsonObject data = Json.parse(Files.readString(dataFile)).asObject();
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw new StatusException(401, "missing api key");
        }
        if (!authorization.substring("Bearer ".length()).equals(data.getString("apiKey", null))) {
            throw new StatusException(403, "api key refused");
        }
        final JsonObject request;
        try {
            request = Json.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).asObject();
        } catch (final ParseException | UnsupportedOperationException e) {
            throw new StatusException(400, "request body is no JSON object");
        }
        if (!data.getString("tenantKey", "").equals(request.getString("tenantKey", null))) {
            throw new StatusException(400, "unknown tenant");
        }
        final JsonValue configurations = request.get("configurations");
        if (configurations == null || !configurations.isArray() || configurations.asArray().isEmpty()) {
            throw new StatusException(400, "no configurations");
        }

        // A value tied to the requested environment wins over the untied value of the same key.
        final String environment = request.getString("environmentKey", null);
        final Map<String, JsonObject> values = new LinkedHashMap<>();
        final Map<String, JsonObject> environmentValues = new LinkedHashMap<>();
        for (final JsonValue entry : configurations.asArray()) {
            for (final JsonValue valueJson : selectVersion(data, entry.asObject()).get("values").asArray()) {
                final JsonObject value = valueJson.asObject();
                final String valueEnvironment = value.getString("environment", null);
                if (valueEnvironment == null) {
                    values.put(value.getString("key", null), value);
                } else if (valueEnvironment.equals(environment)) {
                    environmentValues.put(value.getString("key", null), value);
                }
            }
        }
        values.putAll(environmentValues);

        final JsonArray result = new JsonArray();
        values.forEach((key, value) -> result.add(Json.object()
                .add("key", key)
                .add("value", value.getString("value", null))
                .add("type", "STRING")
                .add("lastUpdateAsString", value.getString("lastUpdate", ""))));
        return result.toString();
    }

    /** VERSION_NUMBER picks the given number, LATEST the highest, LATEST_RELEASED the highest released. */
    private static JsonObject selectVersion(final JsonObject data, final JsonObject entry) {
        final String groupKey = entry.getString("configurationGroupKey", null);
        final JsonObject group = data.get("groups").asArray().values().stream()
                .map(JsonValue::asObject)
                .filter(candidate -> candidate.getString("key", "").equals(groupKey))
                .findFirst()
                .orElseThrow(() -> new StatusException(400, "unknown group " + groupKey));
        final JsonValue number = entry.get("configurationGroupVersionNumber");
        final String mode = entry.getString("selectionMode", number != null ? "VERSION_NUMBER" : "LATEST");
        JsonObject selected = null;
        for (final JsonValue versionJson : group.get("versions").asArray()) {
            final JsonObject version = versionJson.asObject();
            final int versionNumber = version.getInt("number", 0);
            final boolean candidate;
            switch (mode) {
                case "VERSION_NUMBER":
                    candidate = number != null && number.isNumber() && number.asInt() == versionNumber;
                    break;
                case "LATEST":
                    candidate = true;
                    break;
                case "LATEST_RELEASED":
                    candidate = version.getBoolean("released", false);
                    break;
                default:
                    throw new StatusException(400, "unknown selection mode " + mode);
            }
            if (candidate && (selected == null || versionNumber > selected.getInt("number", 0))) {
                selected = version;
            }
        }
        if (selected == null) {
            throw new StatusException(400, "no version of group " + groupKey + " matches " + mode + " " + number);
        }
        return selected;
    }

    private static final class StatusException extends RuntimeException {
        private final int status;

        StatusException(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }
}
