/*
 * Fetches configuration values from a config server by POSTing a JSON request to its external
 * configurations endpoint and turning the JSON array in the reply into a map keyed by
 * configuration key. The constructor checks and normalizes the base URL and API key once.
 * getProperties validates the request, builds the body through buildRequestBody and toJsonValue,
 * sends it with a bearer token and maps each reply element to a ConfigValueDto. A non-200 status,
 * a timeout, a malformed URL and other I/O failures each surface as a different checked exception.
 * Timeouts are read on every call, so the setters take effect on the next request.
 */
package ch.oneo.cs.client;

import ch.oneo.cs.shared.model.ConfigValueDto;
import ch.oneo.cs.shared.model.ConfigurationEntryRequestDto;
import ch.oneo.cs.shared.model.ConfigurationRequestDto;
import ch.oneo.cs.shared.model.ConfigurationValueType;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * This is a simple client to connect to a config server over its external configurations API. There is no auto retry
 * functionality; if a problem occurs on the client side, the exception will be thrown to the calling side.
 */
class ConfigurationValueRestClient {
    private final Logger logger = new Logger(ConfigurationValueRestClient.class);
    /**
     * Appended by getRequestUrl after a single slash, so the base URL is stored without a trailing
     * slash.
     */
    private static final String PATH_TO_EXTERNAL_PROPERTIES = "external/configurations";
    private static final String APPLICATION_JSON = "application/json";
    private final String url;
    /**
     * Both timeouts are in milliseconds and are not final, so the setters can change them between
     * requests.
     */
    private int connectionTimeout;
    private int readTimeout;
    private final String apiKey;

    ConfigurationValueRestClient(final String url, final String apiKey) {
        // Defaults to a 500 ms connect timeout and a 2000 ms read timeout.
        this(url, apiKey, 500, 2000);
    }

    /**
     * @param url The base url of the config server. A trailing slash is removed.
     */
    ConfigurationValueRestClient(final String url, final String apiKey, final int connectionTimeout, int readTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;

        if (url == null) {
            throw new IllegalArgumentException("URL should not be null");
        }

        if (!url.startsWith("http")) {
            throw new IllegalArgumentException("URL '" + url + "' seems not be a valid url");
        }

        if (url.endsWith("/")) {
            this.url = url.substring(0, url.length() - 1);
        } else {
            this.url = url;
        }

        // Runs after the URL checks, so if both the URL and the key are bad, the URL error is
        // reported.
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API should not be null");
        }
        this.apiKey = apiKey;
    }

    /**
     * Tries to fetch the properties for the parameter from the config server.
     *
     * @return The fetched properties, keyed by their configuration key.
     */
    Map<String, ConfigValueDto> getProperties(final ConfigurationRequestDto configurationRequest)
            throws InvalidConfigurationException, RequestTimedOutException,
            TechnicalException, ConfigurationValueServerHttpStatusException {

        // Validating first means an invalid request fails before any connection is opened.
        configurationRequest.validate();

        final String requestUrl = getRequestUrl();
        final String requestBody = buildRequestBody(configurationRequest);

        logger.debug("Get properties from '{}'", requestUrl);
        final Map<String, ConfigValueDto> configValueDtoMap;
        try {
            // A MalformedURLException thrown here is reported as InvalidConfigurationException by
            // the catch block below.
            final URL siteUrl = new URL(requestUrl);

            final HttpURLConnection httpConnection = (HttpURLConnection) siteUrl.openConnection();

            httpConnection.setRequestMethod("POST");
            httpConnection.setConnectTimeout(connectionTimeout);
            httpConnection.setReadTimeout(readTimeout);
            httpConnection.setDefaultUseCaches(false);
            httpConnection.setRequestProperty("Accept", APPLICATION_JSON);
            httpConnection.setRequestProperty("Content-Type", APPLICATION_JSON + "; charset=UTF-8");
            httpConnection.setRequestProperty("Authorization", "Bearer " + apiKey);
            // Output must be enabled before getOutputStream can be used to send the request body.
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);
            httpConnection.connect();

            // The body is written as UTF-8 to match the Content-Type header; try-with-resources
            // closes the writer once the reply has been read.
            try (final OutputStreamWriter streamWriter = new OutputStreamWriter(httpConnection.getOutputStream(), StandardCharsets.UTF_8)) {
                streamWriter.write(requestBody);
                streamWriter.flush();

                // Only exactly 200 counts as success, so a 204, for example, also throws. The
                // logged text includes the full request body.
                if (httpConnection.getResponseCode() != 200) {
                    final String msg = String.format("Failed to load configurations from '%s' with request object\n%s\nError %d: %s", requestUrl, requestBody, httpConnection.getResponseCode(), httpConnection.getResponseMessage());
                    logger.info(msg);
                    throw new ConfigurationValueServerHttpStatusException(httpConnection.getResponseCode(), httpConnection.getResponseMessage());
                }

                // The "\A" delimiter makes the Scanner return the whole stream as one token. An
                // empty body makes next() throw NoSuchElementException, which none of the catch
                // blocks below handle.
                final String content = new Scanner(httpConnection.getInputStream(), "UTF-8").useDelimiter("\\A").next();

                final JsonValue jsonValue = Json.parse(content);

                // The top-level JSON value must be an array; any other shape fails with an
                // unchecked exception from the JSON library.
                final JsonArray rootArray = jsonValue.asArray();
                // A LinkedHashMap keeps the server's order. For a duplicate key, the later
                // element's value replaces the earlier one but stays in the first position.
                configValueDtoMap = new LinkedHashMap<>();
                for (final JsonValue jsonArrayValue : rootArray.values()) {
                    final JsonObject jsonObject = jsonArrayValue.asObject();
                    final ConfigValueDto configValueDto = new ConfigValueDto();
                    // Every element must carry value, type, lastUpdateAsString and key as JSON
                    // strings.
                    configValueDto.setValue(jsonObject.get("value").asString());
                    // valueOf needs the exact name of an enum constant; any other text throws
                    // IllegalArgumentException.
                    configValueDto.setType(ConfigurationValueType.valueOf(jsonObject.get("type").asString()));
                    configValueDto.setLastUpdateAsString(jsonObject.get("lastUpdateAsString").asString());
                    configValueDto.setKey(jsonObject.get("key").asString());

                    configValueDtoMap.put(configValueDto.getKey(), configValueDto);
                }
            }
            logger.debug("Get properties successfully");
            return configValueDtoMap;
        } catch (final UnsupportedCharsetException e) {
            throw new TechnicalException("Could not encode to UTF-8", e);
        } catch (final MalformedURLException e) {
            throw new InvalidConfigurationException("URL '" + requestUrl + "' is invalid", e);
        } catch (final SocketTimeoutException e) {
            throw new RequestTimedOutException(e);
        } catch (final IOException e) {
            throw new TechnicalException("Could not connect and fetch values", e);
        }
    }

    String getRequestUrl() {
        return String.format("%s/%s", url, PATH_TO_EXTERNAL_PROPERTIES);
    }

    private String buildRequestBody(final ConfigurationRequestDto configurationRequest) {
        final JsonObject object = Json.object();
        // The tenant key is always sent. String.valueOf turns a null tenant key into the text
        // "null" instead of leaving the field out.
        object.add("tenantKey", String.valueOf(configurationRequest.getTenantKey()));
        object.add("configurations", toJsonValue(configurationRequest.getConfigurations()));

        // Optional fields are left out of the body when null, rather than sent as JSON null.
        if (configurationRequest.getEnvironmentKey() != null) {
            object.add("environmentKey", configurationRequest.getEnvironmentKey());
        }

        if (configurationRequest.getVersion() != null) {
            object.add("version", configurationRequest.getVersion());
        }

        if (configurationRequest.getContext() != null) {
            object.add("context", configurationRequest.getContext());
        }

        if (configurationRequest.getDateTime() != null) {
            // The date and time are sent as the text returned by their toString.
            object.add("dateTime", String.valueOf(configurationRequest.getDateTime()));
        }

        return object.toString();
    }

    /**
     * Each entry becomes an object holding only its non-null fields, so an entry with every field
     * null becomes {} and an empty list becomes []. The list itself must not be null, because
     * forEach is called on it directly.
     */
    private JsonArray toJsonValue(final List<ConfigurationEntryRequestDto> configurations) {
        final JsonArray jsonArray = new JsonArray();

        configurations.forEach(config -> {
            final JsonObject configEntry = Json.object();
            if (config.getConfigurationGroupKey() != null) {
                configEntry.add("configurationGroupKey", config.getConfigurationGroupKey());
            }
            if (config.getConfigurationGroupVersionNumber() != null) {
                // The version number is sent as a JSON number, not as a string.
                configEntry.add("configurationGroupVersionNumber", config.getConfigurationGroupVersionNumber().intValue());
            }
            if (config.getSelectionMode() != null) {
                configEntry.add("selectionMode", String.valueOf(config.getSelectionMode()));
            }
            jsonArray.add(configEntry);
        });

        return jsonArray;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getUrl() {
        return url;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Takes effect from the next getProperties call. A negative value makes HttpURLConnection
     * throw IllegalArgumentException, and zero means no timeout.
     */
    public void setConnectionTimeout(final int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
