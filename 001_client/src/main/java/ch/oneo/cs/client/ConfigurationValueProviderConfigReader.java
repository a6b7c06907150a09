/*
 * Builds a ConfigurationValueProviderConfig from a JSON object read from the classpath, a file or
 * a string, or from classpath YAML converted to JSON. Each public entry point ends in
 * readClientProviderConfiguration, which fills the client builder and a nested
 * ConfigurationRequestDto builder field by field through fetchConfig. There a non-null
 * ParameterUtil.getParameter value for the dotted key wins over the JSON field, and a default
 * applies when both are absent. Group keys come from a plain string array or from an array of
 * objects. The result is not validated here, so callers run validate() themselves.
 */
package ch.oneo.cs.client;

import ch.oneo.cs.client.util.ParameterUtil;
import ch.oneo.cs.shared.model.ConfigurationEntryRequestDto;
import ch.oneo.cs.shared.model.ConfigurationRequestDto;
import ch.oneo.cs.shared.model.IllegalConfigurationException;
import ch.oneo.cs.shared.model.VersionedConfigurationGroupSelectionMode;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ConfigurationValueProviderConfigReader {

  /**
   * Resolves the path with Class.getResourceAsStream on ConfigurationValueProviderConfig, so a
   * name without a leading slash is looked up relative to that class's package. Try-with-resources
   * closes the stream, and read failures are wrapped in IllegalConfigurationException.
   */
  public static ConfigurationValueProviderConfig fromClassPathFile(final String pathInClasspath) {
    try (final InputStream jsonResource = ConfigurationValueProviderConfig.class.getResourceAsStream(pathInClasspath)) {
      if (jsonResource == null) {
        throw new IllegalConfigurationException("Could not find configuration located at " + pathInClasspath);
      }
      final JsonValue jsonValue = Json.parse(new InputStreamReader(jsonResource));
      return readClientProviderConfiguration(jsonValue);
    } catch (final IOException e) {
      throw new IllegalConfigurationException("Could not load configuration located at " + pathInClasspath, e);
    }
  }

  /**
   * The same settings as fromClassPathFile, written as YAML: the document is turned into JSON and
   * read like a JSON file.
   */
  public static ConfigurationValueProviderConfig fromYaml(final String pathInClasspath) {
    try (final InputStream yamlResource = ConfigurationValueProviderConfig.class.getResourceAsStream(pathInClasspath)) {
      if (yamlResource == null) {
        throw new IllegalConfigurationException("Could not find configuration located at " + pathInClasspath);
      }
      // Jackson parses the YAML into a tree whose toString() is JSON text, which then goes through
      // the JSON path, so keys and overrides behave the same as for a JSON file.
      return fromJsonString(new ObjectMapper(new YAMLFactory()).readTree(yamlResource).toString());
    } catch (final IOException e) {
      throw new IllegalConfigurationException("Could not load configuration located at " + pathInClasspath, e);
    }
  }

  public static ConfigurationValueProviderConfig fromFile(final String filePath) {
    final byte[] bytes;
    try {
      final Path path = Paths.get(filePath);
      // This IllegalArgumentException is not an IOException, so it leaves the method as is instead
      // of being wrapped by the catch below.
      if (!Files.exists(path)) {
        throw new IllegalArgumentException("No file exists at '" + filePath + "'");
      }
      bytes = Files.readAllBytes(path);
    } catch (final IOException e) {
      throw new IllegalConfigurationException("Could not read file from path '" + filePath + "'");
    }
    // The bytes are decoded as UTF-8 before parsing.
    return fromJsonString(new String(bytes, StandardCharsets.UTF_8));
  }

  public static ConfigurationValueProviderConfig fromJsonString(final String jsonString) {
    final JsonValue rootNode = Json.parse(jsonString);
    return readClientProviderConfiguration(rootNode);
  }

  private static ConfigurationValueProviderConfig readClientProviderConfiguration(final JsonValue jsonValue) {
    // A top-level array or scalar is refused up front because every lookup below needs an object.
    if (jsonValue == null || !jsonValue.isObject()) {
      throw new IllegalConfigurationException("invalid config json. object expected, but was: " + jsonValue);
    }
    final JsonObject jsonObject = jsonValue.asObject();

    final ConfigurationValueProviderConfig.ConfigurationValueProviderConfigBuilder configBuilder = ConfigurationValueProviderConfig.builder();
    // Modes fall back to EAGER_ASYNC and TIMER when neither JSON nor a parameter gives one. A
    // given name must match an enum constant exactly, or valueOf throws IllegalArgumentException.
    configBuilder.initializationMode(
        fetchConfig(jsonObject, "initializationMode", "configclient.initialization-mode", InitializationMode.EAGER_ASYNC, InitializationMode::valueOf));
    configBuilder.refreshMode(fetchConfig(jsonObject, "refreshMode", "configclient.refresh-mode", RefreshMode.TIMER, RefreshMode::valueOf));

    configBuilder.serverUrl(fetchConfig(jsonObject, "serverUrl", "configclient.server-url"));
    configBuilder.apiKey(fetchConfig(jsonObject, "apiKey", "configclient.api-key"));
    configBuilder.refreshCylcle(fetchIntConfig(jsonObject, "refreshCycle", "configclient.refresh-cycle"));
    configBuilder.retryWaitTime(fetchIntConfig(jsonObject, "retryWaitTime", "configclient.retry-wait-time"));
    configBuilder.maxRetries(fetchIntConfig(jsonObject, "maxRetries", "configclient.max-retries"));

    // The JSON key read here is "connectionTimout". The two timeouts default to 500 and 2000,
    // matching the builder defaults.
    configBuilder.connectionTimeout(fetchIntConfig(jsonObject, "connectionTimout", "configclient.connection-timeout", 500));
    configBuilder.readTimeout(fetchIntConfig(jsonObject, "readTimeout", "configclient.read-timeout", 2000));

    final ConfigurationRequestDto.ConfigurationRequestDtoBuilder configDtoBuilder = ConfigurationRequestDto.builder();
    configDtoBuilder.environmentKey(fetchConfig(jsonObject, "environmentKey", "configclient.environment-key"));
    configDtoBuilder.tenantKey(fetchConfig(jsonObject, "tenantKey", "configclient.tenant-key"));
    configDtoBuilder.version(fetchConfig(jsonObject, "version", "configclient.version"));
    configDtoBuilder.context(fetchConfig(jsonObject, "context", "configclient.context"));
    // dateTime is parsed with LocalDateTime.parse, so it must be ISO local date-time text, and it
    // stays null when absent.
    configDtoBuilder.dateTime(fetchConfig(jsonObject, "dateTime", "configclient.date-time", null, LocalDateTime::parse));

    // Both list forms feed the same configurations property. When a file has both
    // "configurationGroupKeys" and "configurations", the second call replaces the first list.
    final JsonValue simpleConfigurationGroupKeys = jsonObject.get("configurationGroupKeys");
    if (simpleConfigurationGroupKeys != null) {
      configDtoBuilder.configurations(readSimpleConfigurationRequestEntities(simpleConfigurationGroupKeys));
    }
    final JsonValue fullConfigurationGroupKeys = jsonObject.get("configurations");
    if (fullConfigurationGroupKeys != null) {
      configDtoBuilder.configurations(readConfigurationRequestEntities(fullConfigurationGroupKeys));
    }

    // The request DTO is always attached, even when all its fields are null, so a config built
    // here always passes the requestConfiguration check in validate().
    configBuilder.requestConfiguration(configDtoBuilder.build());
    return configBuilder.build();
  }

  private static List<ConfigurationEntryRequestDto> readSimpleConfigurationRequestEntities(final JsonValue jsonValue) {
    if (jsonValue == null || !jsonValue.isArray()) {
      throw new IllegalConfigurationException("invalid config json. array expected, but was: " + jsonValue);
    }
    final JsonArray jsonArray = jsonValue.asArray();

    return jsonArray.values().stream()
        .map(ConfigurationValueProviderConfigReader::readSimpleConfigurationRequestEntity)
        .collect(Collectors.toList());
  }

  private static ConfigurationEntryRequestDto readSimpleConfigurationRequestEntity(final JsonValue jsonValue) {
    // Only objects are rejected here. Arrays, numbers and booleans reach asString, which fails for
    // any non-string value, so each entry must be a JSON string; "database", for example, becomes
    // an entry with just that group key.
    if (jsonValue == null || jsonValue.isObject()) {
      throw new IllegalConfigurationException("invalid config json, simple string expected, but was: " + jsonValue);
    }
    final ConfigurationEntryRequestDto.ConfigurationEntryRequestDtoBuilder configBuilder = ConfigurationEntryRequestDto.builder();
    configBuilder.configurationGroupKey(jsonValue.asString());

    return configBuilder.build();
  }

  private static List<ConfigurationEntryRequestDto> readConfigurationRequestEntities(final JsonValue jsonValue) {
    if (jsonValue == null || !jsonValue.isArray()) {
      throw new IllegalConfigurationException("invalid config json. array expected, but was: " + jsonValue);
    }
    final JsonArray jsonArray = jsonValue.asArray();

    return jsonArray.values().stream()
        .map(ConfigurationValueProviderConfigReader::readConfigurationRequestEntity)
        .collect(Collectors.toList());
  }

  private static ConfigurationEntryRequestDto readConfigurationRequestEntity(final JsonValue jsonValue) {
    if (jsonValue == null || !jsonValue.isObject()) {
      throw new IllegalConfigurationException("invalid config json, object expected, but was: " + jsonValue);
    }

    final JsonObject jsonObject = jsonValue.asObject();
    final ConfigurationEntryRequestDto.ConfigurationEntryRequestDtoBuilder configBuilder = ConfigurationEntryRequestDto.builder();
    // configurationGroupKey is read without a null check, so every object needs it as a string.
    // selectionMode and configurationGroupVersionNumber are optional and stay unset on the builder
    // when missing.
    configBuilder.configurationGroupKey(jsonObject.get("configurationGroupKey").asString());

    final JsonValue selectionMode = jsonObject.get("selectionMode");
    if (selectionMode != null) {
      configBuilder.selectionMode(VersionedConfigurationGroupSelectionMode.valueOf(selectionMode.asString()));
    }

    final JsonValue configurationGroupVersionNumber = jsonObject.get("configurationGroupVersionNumber");
    if (configurationGroupVersionNumber != null) {
      configBuilder.configurationGroupVersionNumber(configurationGroupVersionNumber.asInt());
    }
    return configBuilder.build();
  }


  /**
   * Picks the raw text: a JSON string is used as is, a JSON number is turned into text via asLong
   * and String.valueOf, and other JSON types are ignored. A non-null parameter value then replaces
   * either one. For example, "refreshCycle": 30 gives "30", but a parameter "60" for
   * configclient.refresh-cycle gives "60", which Integer.valueOf turns into 60. Converter
   * exceptions, such as NumberFormatException for "abc", propagate to the caller.
   */
  private static <V> V fetchConfig(final JsonObject jsonObject, final String jsonField, final String parameterKey, final V defaultValue, Function<String, V> stringConverter) {
    final JsonValue jsonFieldValue = jsonObject.get(jsonField);
    String value = null;
    if (jsonFieldValue != null && jsonFieldValue.isString()) {
      value = jsonFieldValue.asString();
    }
    if (jsonFieldValue != null && jsonFieldValue.isNumber()) {
      value = String.valueOf(jsonFieldValue.asLong());
    }
    final String parameterOrEnvironmentValue = ParameterUtil.getParameter(parameterKey);
    if (parameterOrEnvironmentValue != null) {
      value = parameterOrEnvironmentValue;
    }

    if (value != null) {
      return stringConverter.apply(value);
    }
    // default value
    return defaultValue;
  }

  /**
   * Text setting with no default: returns the raw string, or null when unset.
   */
  private static String fetchConfig(final JsonObject jsonObject, final String jsonField, final String parameterKey) {
    return fetchConfig(jsonObject, jsonField, parameterKey, null, Function.identity());
  }

  /**
   * Integer setting that stays null when neither source gives a value.
   */
  private static Integer fetchIntConfig(final JsonObject jsonObject, final String jsonField, final String parameterKey) {
    return fetchConfig(jsonObject, jsonField, parameterKey, null, Integer::valueOf);
  }

  /**
   * Integer setting with a fallback. The int default is boxed, so the result is never null.
   */
  private static Integer fetchIntConfig(final JsonObject jsonObject, final String jsonField, final String parameterKey, int defaultValue) {
    return fetchConfig(jsonObject, jsonField, parameterKey, defaultValue, Integer::valueOf);
  }

}
